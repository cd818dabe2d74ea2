/*
 * Group record: numeric id, group id, and admin, write, read flags.
 */
package com.daltetra.fm.model.published;

public class FMGroupDTO {
	public int id;
	public String groupId;
	public boolean admin;
	public boolean write;
	public boolean read;
}
