/*
 * JPA entity for a tenant's user, adapted to the shared DkuUser interface. The email address
 * serves as identity and is returned as both login and email. The password is kept only as a hash,
 * written by setSecurePassword and checked by verifyPassword. Group membership is a many-to-many
 * set of FMGroup that getGroups flattens into names, while API keys and sessions hang off the user
 * and are deleted as orphans. Several DkuUser setters do nothing here, and the user always reports
 * itself enabled.
 */
package com.daltetra.fm.model.db;

import com.daltetra.dip.dao.DkuUser;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.security.auth.UserSourceType;
import com.daltetra.dip.util.PasswordUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;

@Entity(name = "fmuser")
public class FMUser implements DkuUser {
    public FMUser() {}

    public int getId() {
        return id;
    }

    /**
     * Stamps the creation date with the current epoch milliseconds. It leaves createdBy and the
     * password hash null, so verifyPassword returns false until setSecurePassword is called.
     */
    public FMUser(Tenant tenant, String email, String displayName) {
        this.tenant = tenant;
        setDisplayName(displayName);
        setEmailAddress(email);
        this.creationDate = System.currentTimeMillis();
    }

    /**
     * This surrogate key comes from the fmuser_sequence database sequence. Login does not use it;
     * login uses emailAddress.
     */
    @Id
    @GeneratedValue(strategy= GenerationType.SEQUENCE, generator="fmuser_sequence")
    @SequenceGenerator(name="fmuser_sequence", sequenceName="fmuser_sequence")
    private int id;

    /**
     * The tenant loads together with the user, so getTenant needs no further query.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    private Tenant tenant;

    /**
     * Defaults to LOCAL. If the stored value is null, both getUserSourceType and getSourceType
     * write LOCAL back into this field and return it.
     */
    private UserSourceType sourceType = UserSourceType.LOCAL;
    private String emailAddress;
    private String displayName;
    private String passwordHash;
    private String createdBy;
    private long creationDate;

    /**
     * Owning side of the user–group link through the user_to_group table. Every persistence
     * operation except removal cascades from a user to its groups.
     */
    @ManyToMany(cascade = { CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH, CascadeType.DETACH })
    @JoinTable(name = "user_to_group",
        joinColumns = { @JoinColumn(name = "user_id") },
        inverseJoinColumns = { @JoinColumn(name = "group_id") })
    private Set<FMGroup> groups = new HashSet<>();

    /**
     * With orphanRemoval, removing a key from this set, or a session from the sessions set,
     * deletes that row when changes are flushed. Both sets start as null, unlike groups, until the
     * persistence provider or a setter fills them.
     */
    @OneToMany(mappedBy="user", orphanRemoval=true, fetch = FetchType.LAZY)
    private Set<FMPersonalAPIKey> apiKeys;

    @OneToMany(mappedBy="user", orphanRemoval=true, fetch = FetchType.LAZY)
    private Set<FMUserSession> sessions;

    /**
     * Only the output of PasswordUtils.encryptPassword is stored, and the plain password is never
     * kept in a field.
     */
    public void setSecurePassword(String unencryptedPassword) {
        this.passwordHash = PasswordUtils.encryptPassword(unencryptedPassword);
    }

    public boolean verifyPassword(String unencryptedPassword) throws CodedException {
        // A user who never had a password set has no hash, so every check fails without calling
        // PasswordUtils.
        if (passwordHash == null)
            return false;
        return PasswordUtils.verifyPassword(unencryptedPassword, passwordHash);
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public Set<FMUserSession> getSessions() {
        return sessions;
    }

    public void setSessions(Set<FMUserSession> sessions) {
        this.sessions = sessions;
    }

    @Override
    public String getLogin() {
        return emailAddress;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String getEmail() {
        return emailAddress;
    }

    /**
     * This does nothing: the email can only be changed through setEmailAddress, and getEmail and
     * getLogin both read that field.
     */
    @Override
    public void setEmail(String email) {
    }

    @Override
    public String getUserProfile() {
        // Users here carry no profile, so this always returns an empty string and setUserProfile
        // ignores its argument.
        return "";
    }

    @Override
    public void setUserProfile(String profile) {
    }

    @Override
    public UserSourceType getUserSourceType() {
        if(this.sourceType == null) {
            this.sourceType = UserSourceType.LOCAL;
        }
        return this.sourceType;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public long getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(long creationDate) {
        this.creationDate = creationDate;
    }

    public Tenant getTenant() {
        return tenant;
    }

    public void setTenant(Tenant tenant) {
        this.tenant = tenant;
    }


    /**
     * Maps each group to its groupId. For example, groups "ops" and "dev" yield both names, in the
     * HashSet's iteration order, which is not fixed.
     */
    public List<String> getGroups() {
        return groups.stream().map(FMGroup::getName).collect(Collectors.toList());
    }

    public Set<FMGroup> getFMGroups() {
        return groups;
    }

    /**
     * Changing membership by name does nothing here. Membership changes go through setGroups or by
     * editing the set that getFMGroups returns.
     */
    @Override
    public void addGroupMembership(String group) {
    }

    @Override
    public void removeGroupMembership(String group) {
    }

    @Override
    public boolean isEnabled() {
        // Always true, and setEnabled ignores its argument, so a user of this type cannot be
        // disabled through the interface.
        return true;
    }

    @Override
    public void setEnabled(boolean enabled) {
    }

    public void setGroups(Set<FMGroup> groups) {
        this.groups = groups;
    }

    public UserSourceType getSourceType() {
		if(this.sourceType == null) {
			this.sourceType = UserSourceType.LOCAL;
		}
        return sourceType;
    }

    public void setSourceType(UserSourceType sourceType) {
        this.sourceType = sourceType;
    }

    @Override
    public String toString() {
        // Leaves out the id, the password hash and the group, key and session collections.
        return "FMUser{" +
                "tenant=" + tenant +
                ", sourceType=" + sourceType +
                ", emailAddress='" + emailAddress + '\'' +
                ", displayName='" + displayName + '\'' +
                ", createdBy='" + createdBy + '\'' +
                ", creationDate=" + creationDate +
                '}';
    }
}
