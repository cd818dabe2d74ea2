package com.daltetra.dip.dao;

import com.daltetra.dip.security.auth.UserSourceType;

import java.util.Set;

/**
 * A read-only view of a group: its name, its description, the source type that defines it and the
 * source groups mapped to it.
 */
public interface DkuGroup {

	String getName();

	String getDescription();

	UserSourceType getUserSourceType();

	/**
	 * Names of the source groups whose members belong to this group.
	 */
	Set<String> getExternalGroupNames();

}
