/*
 * Two security flags, both false unless set.
 */
package com.daltetra.fm.model.settings;

public class SecuritySettings {
    public boolean hideErrorStacks;
    public boolean secureCookies;
}
