/*
 * Lists the node kinds, each with a lowercase reference string that getRef returns.
 */
package com.daltetra.fm.model;

/**
 * Type of DSS node
 */
public enum NodeType {
	DESIGN("design"),
	AUTOMATION("automation"),
	DEPLOYER("deployer"),
	ADMIN("admin");
	
	private final String ref;
	private NodeType(String ref) {
	    this.ref = ref;
    }
	
	public String getRef() {
	    return ref;
	}
}
