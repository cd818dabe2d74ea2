/*
 * JPA entity for a tenant's user, exposed to the rest of the platform through DkuUser. The email
 * address doubles as the login, the password is kept only as the value returned by
 * PasswordUtils.encryptPassword, and group membership lives in the user_to_group join table. API
 * keys and sessions are the other side of associations owned by those entities' user field, and
 * removing one from these sets deletes it. Both constructors start groups as an empty set, while
 * apiKeys and sessions stay null until JPA loads them or a setter fills them.
 */
package com.daltetra.fm.model.db;

import com.daltetra.dip.dao.DkuUser;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.security.auth.UserSourceType;
import com.daltetra.dip.util.PasswordUtils;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.SequenceGenerator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

@Entity(name="fmuser")
public class FMUser implements DkuUser {

    /**
     * Filled from the fmuser_sequence sequence when the user is persisted; until then it reads 0.
     */
    @Id
    @GeneratedValue(strategy=GenerationType.SEQUENCE, generator="fmuser_sequence")
    @SequenceGenerator(name = "fmuser_sequence", sequenceName = "fmuser_sequence")
    private int id;

    @ManyToOne(fetch=FetchType.EAGER)
    private Tenant tenant;

    /**
     * Defaults to LOCAL; both getters below also turn a null value loaded from the database into
     * LOCAL.
     */
    private UserSourceType sourceType = UserSourceType.LOCAL;

    private String emailAddress;
    private String displayName;

    /**
     * Null means no password was ever set, and verifyPassword then returns false for any input.
     */
    private String passwordHash;

    private String createdBy;
    private long creationDate;

    /**
     * Owning side of the user_to_group join table. Persisting, merging, refreshing or detaching a
     * user applies the same operation to its groups. Removing a user does not remove its groups.
     */
    @ManyToMany(cascade={CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH, CascadeType.DETACH})
    @JoinTable(
            name="user_to_group",
            joinColumns=@JoinColumn(name="user_id"),
            inverseJoinColumns=@JoinColumn(name="group_id")
    )
    private Set<FMGroup> groups;

    @OneToMany(mappedBy="user", orphanRemoval=true, fetch=FetchType.LAZY)
    private Set<FMPersonalAPIKey> apiKeys;

    @OneToMany(mappedBy="user", orphanRemoval=true, fetch=FetchType.LAZY)
    private Set<FMUserSession> sessions;

    /**
     * Constructor for JPA; creationDate stays 0 and tenant null until set.
     */
    public FMUser() {
        this.groups = new HashSet<>();
    }

    public int getId() {
        return id;
    }

    /**
     * Stamps creationDate with the current epoch milliseconds; createdBy and the password are left
     * unset.
     */
    public FMUser(Tenant tenant, String email, String displayName) {
        this.groups = new HashSet<>();
        this.tenant = tenant;
        setDisplayName(displayName);
        setEmailAddress(email);
        this.creationDate = System.currentTimeMillis();
    }

    public void setSecurePassword(String unencryptedPassword) {
        this.passwordHash = PasswordUtils.encryptPassword(unencryptedPassword);
    }

    /**
     * Skips PasswordUtils entirely when no hash is stored; otherwise its verification decides and
     * may throw CodedException.
     */
    public boolean verifyPassword(String unencryptedPassword) throws CodedException {
        if (passwordHash == null) {
            return false;
        } else {
            return PasswordUtils.verifyPassword(unencryptedPassword, passwordHash);
        }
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

    /**
     * Login and email both return emailAddress, so setEmailAddress changes the login too.
     */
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

    public void setEmail(String email) {
        // Not implemented
    }

    public String getUserProfile() {
        return "";
    }

    public void setUserProfile(String profile) {
        // Not implemented
    }

    /**
     * Writes LOCAL back into the field when it was null, so a managed entity may have that value
     * saved on the next flush; getSourceType does the same.
     */
    @Override
    public UserSourceType getUserSourceType() {
        if (sourceType == null) {
            this.sourceType = UserSourceType.LOCAL;
        }
        return sourceType;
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
     * Names only, in no defined order; throws NullPointerException if setGroups was given null.
     */
    public List<String> getGroups() {
        return groups.stream().map(FMGroup::getName).collect(Collectors.toList());
    }

    /**
     * The live set: adding or removing entries changes the memberships saved with the user.
     */
    public Set<FMGroup> getFMGroups(){
        return groups;
    }

    public void addGroupMembership(String group) {
        //TODO: implement me
    }

    public void removeGroupMembership(String group) {
        //TODO: implement me
    }

    public boolean isEnabled() {
        return true;
    }

    @Override
    public void setEnabled(boolean enabled) {
        //TODO: implement me
    }

    public boolean isWelcomeEmailSent() {
        return false;
    }

    public void setGroups(Set<FMGroup> groups) {
        this.groups = groups;
    }

    public UserSourceType getSourceType() {
        if (sourceType == null) {
            this.sourceType = UserSourceType.LOCAL;
        }
        return sourceType;
    }

    public void setSourceType(UserSourceType sourceType) {
        this.sourceType = sourceType;
    }

    /**
     * Leaves out id, password hash, groups, API keys and sessions; the tenant is printed through
     * its own toString.
     */
    @Override
    public String toString() {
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
