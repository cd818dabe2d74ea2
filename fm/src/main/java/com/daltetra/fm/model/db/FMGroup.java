/*
 * JPA entity for a tenant-owned group whose three permission flags become a Permissions object
 * through toPermissions. Membership links to FMUser through a many-to-many association owned by
 * the FMUser side. The DkuGroup methods at the end expose the group as a local group.
 */
package com.daltetra.fm.model.db;

import com.daltetra.dip.dao.DkuGroup;
import com.daltetra.dip.security.auth.UserSourceType;
import com.daltetra.fm.security.model.Permissions;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.SequenceGenerator;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Local group exposed through DkuGroup. Its name and description are both groupId, it always
 * reports source LOCAL, and it has no external group names.
 */
@Entity(name="fmgroup")
public class FMGroup implements DkuGroup {

    /**
     * Ids come from the database sequence fmgroup_sequence, so leave id unset on new groups.
     */
    @Id
    @GeneratedValue(strategy=GenerationType.SEQUENCE, generator="fmgroup_sequence")
    @SequenceGenerator(name = "fmgroup_sequence", sequenceName = "fmgroup_sequence")
    private int id;

    /**
     * Fetched lazily, so getTenant may return a proxy whose fields load only on first access,
     * which needs an open persistence context.
     */
    @ManyToOne(fetch=FetchType.LAZY)
    private Tenant tenant;

    private String groupId;
    /**
     * The three flags are stored as separate columns and are set independently through their
     * setters.
     */
    private boolean admin;
    private boolean write;
    private boolean read;

    /**
     * Because of mappedBy, FMUser.groups owns the join, so a user added only to this set does not
     * persist the link; also update the user's groups.
     */
    @ManyToMany(mappedBy="groups", fetch=FetchType.LAZY)
    private Set<FMUser> users = new HashSet<>();

    /**
     * Copies the three flags as they are. No flag implies another here.
     */
    public Permissions toPermissions() {
        return new Permissions()
               .withAdmin(admin)
               .withRead(read)
               .withWrite(write);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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
        // Swapping the whole set changes only this in-memory inverse side and writes no join rows.
        this.users = users;
    }

    public Set<String> getExternalGroupNames() {
        // Collections.emptySet is immutable, so callers that try to add to the returned set get
        // UnsupportedOperationException.
        return Collections.emptySet();
    }

    public UserSourceType getUserSourceType() {
        return UserSourceType.LOCAL;
    }

    public String getName() {
        return groupId;
    }

    public String getDescription() {
        return groupId;
    }

}
