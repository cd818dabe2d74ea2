/*
 * JPA entity for a user group within a tenant, carrying admin, write and read flags and presented
 * to the shared DkuGroup interface as a local group. toPermissions copies the three flags into a
 * Permissions object. The text identifier groupId doubles as the group's name and description, and
 * the group reports no external group names.
 */
package com.daltetra.fm.model.db;

import com.daltetra.dip.dao.DkuGroup;
import com.daltetra.dip.security.auth.UserSourceType;
import com.daltetra.fm.security.model.Permissions;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;

@Entity(name = "fmgroup")
public class FMGroup implements DkuGroup {

	public FMGroup() {
	}

    public Permissions toPermissions() {
        return new Permissions().withAdmin(admin).withRead(read).withWrite(write);
    }

	/**
	 * This surrogate key comes from the fmgroup_sequence database sequence. It is separate from
	 * groupId, and setId's parameter sets this numeric id, not groupId.
	 */
	@Id
	@GeneratedValue(strategy= GenerationType.SEQUENCE, generator="fmgroup_sequence")
	@SequenceGenerator(name="fmgroup_sequence", sequenceName="fmgroup_sequence")
	private int id;

	@ManyToOne(fetch = FetchType.LAZY)
	private Tenant tenant;
	/**
	 * Text identifier returned by both getName and getDescription. FMUser.getGroups lists it as
	 * the user's group name.
	 */
	private String groupId;

	/**
	 * The three flags are stored independently, and nothing here makes one imply another.
	 * toPermissions passes them through exactly as set.
	 */
	private boolean admin;
	private boolean write;
	private boolean read;


	@OneToMany(mappedBy="groups", fetch=FetchType.LAZY)
	private Set<FMUser> users = new HashSet<>();

	public int getId() {
		return id;
	}

	public void setId(int groupId) {
		this.id = groupId;
	}

	public Tenant getTenant() {
		return tenant;
	}

	public void setTenant(Tenant tenant) {
		this.tenant = tenant;
	}


	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public boolean isAdmin() {
		return admin;
	}

	public void setAdmin(boolean admin) {
		this.admin = admin;
	}

	public boolean isWrite() {
		return write;
	}

	public void setWrite(boolean write) {
		this.write = write;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public Set<FMUser> getUsers() {
		return users;
	}

	public void setUsers(Set<FMUser> users) {
		this.users = users;
	}

	@Override
	public Set<String> getExternalGroupNames() {
		// A local group maps to no external group names, so this always returns an empty set.
		return Collections.emptySet();
	}

	@Override
	public UserSourceType getUserSourceType() {
		return UserSourceType.LOCAL;
	}

	@Override
	public String getName() {
		return groupId;
	}

	@Override
	public String getDescription() {
		return groupId;
	}
}
