/*
 * Sublicense record: id, label and its StandardSublicense content.
 */
package com.daltetra.fm.model.published;

import com.daltetra.dip.server.services.licensing.SublicenseEnforcer;

public class SublicenseDTO {
    public String id;
    public String label;
    public SublicenseEnforcer.StandardSublicense sublicense;
}
