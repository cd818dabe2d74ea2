/*
 * Abstract APIKeyBase subtype adding only a no-argument constructor and a copy constructor
 * delegating to the base.
 */
package com.daltetra.dip.security.model;

import com.daltetra.common.server.APIKeyBase;
import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public abstract class PublicAPIKey extends APIKeyBase {
	public PublicAPIKey() {
	}
	
	public PublicAPIKey(PublicAPIKey copy) {
		super(copy);
	}
}
