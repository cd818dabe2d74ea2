package com.daltetra.fm.model.db;

import com.daltetra.dip.dao.DkuUser;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.auth.UserSourceType;
import com.daltetra.dip.util.PasswordUtils;
import com.daltetra.fm.model.dbconverters.UserSourceTypeIntConverter;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Convert;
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
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The User entity is the class used to represent a user.
 */
@Entity(name = "fmuser")
public class FMUser implements DkuUser {

    /**
     * Filled from fmuser_sequence when the user is persisted; it stays 0 on an object that has not
     * been saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "fmuser_sequence")
    @SequenceGenerator(name = "fmuser_sequence", sequenceName = "fmuser_sequence")
    private int id;

    /**
     * Loaded eagerly, so getTenant and toString can read the tenant outside an open session.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    private Tenant tenant;

    /**
     * LOCAL by default, specifies where the user is managed.
     */
    @Convert(converter = UserSourceTypeIntConverter.class)
    private UserSourceType sourceType = UserSourceType.LOCAL;

    private String emailAddress;

    private String displayName;

    private String passwordHash;

    /**
     * Who created that item.
     */
    private String createdBy;

    /**
     * When the item was created (millis since the epoch).
     */
    private long creationDate;

    /**
     * This is the owning side of the user_to_group join table, so membership changes are saved
     * only through this set. Persist, merge, refresh and detach pass from the user on to its
     * groups; remove does not, as the groups are shared with other users.
     */
    @ManyToMany(cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH, CascadeType.DETACH})
    @JoinTable(
            name = "user_to_group",
            joinColumns = @JoinColumn(name = "user_id"),
            inverseJoinColumns = @JoinColumn(name = "group_id"))
    private Set<FMGroup> groups = new HashSet<>();

    // Not used at the moment, but useful to cascade on user deletion
    @OneToMany(mappedBy = "user", orphanRemoval = true, fetch = FetchType.LAZY)
    private Set<FMPersonalAPIKey> apiKeys;

    /**
     * With orphanRemoval, a session taken out of this set is deleted on the next flush.
     */
    @OneToMany(mappedBy = "user", orphanRemoval = true, fetch = FetchType.LAZY)
    private Set<FMUserSession> sessions;

    /**
     * Constructor required by Hibernate - should not be called otherwise.
     */
    public FMUser() {
    }

    public int getId() {
        return id;
    }

    /**
     * creationDate is set to the current time. sourceType keeps its LOCAL default, and createdBy
     * stays null until it is set.
     */
    public FMUser(Tenant tenant, String email, String displayName) {
        this.tenant = tenant;
        setDisplayName(displayName);
        setEmailAddress(email);
        this.creationDate = System.currentTimeMillis();
    }

    /**
     * Set the new password for the User.
     * This method will generate the stored password hash.
     *
     * @param unencryptedPassword of the User
     */
    public void setSecurePassword(String unencryptedPassword) {
        passwordHash = PasswordUtils.encryptPassword(unencryptedPassword);
    }

    /**
     * Check that the password entered by the user is valid
     *
     * @param unencryptedPassword to verify
     * @return true if the passwords match
     */
    public boolean verifyPassword(String unencryptedPassword) throws CodedException {
        // A user with no stored hash, such as one never given a password, never verifies.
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

    /*
     * DkuUser implementing methods
     */

    @Override
    public String getLogin() {
        // The login is the email address, so changing the email also changes the login.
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
    }

    public String getUserProfile() {
        // Always an empty string, never null.
        return "";
    }

    public void setUserProfile(String profile) {
    }

    @Override
    public UserSourceType getUserSourceType() {
        // A row with a null source type reads as LOCAL. The field itself is also set, so a later
        // flush may write LOCAL back.
        if(sourceType == null) {
            sourceType = UserSourceType.LOCAL;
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

    public List<String> getGroups() {
        // Returns a new list of group names on each call. Use getFMGroups for the live mapped set.
        return groups.stream().map(FMGroup::getName).collect(Collectors.toList());
    }

    public Set<FMGroup> getFMGroups() {
        return groups;
    }

    public void addGroupMembership(String group) {
    }

    public void removeGroupMembership(String group) {
    }

    public boolean isEnabled() {
        return true;
    }

    public void setEnabled(boolean enabled) {
    }

    public boolean isWelcomeEmailSent() {
        return false;
    }

    /**
     * Secrets are not stored for FM users; this does nothing.
     */
    public void upsertSecrets(AuthCtx authCtx, PasswordEncryptionService symetricCryptoService, Map<String, String> secretsMap) {
    }

    public void setGroups(Set<FMGroup> groups) {
        this.groups = groups;
    }

    public UserSourceType getSourceType() {
        if (sourceType == null) {
            sourceType = UserSourceType.LOCAL;
        }
        return sourceType;
    }

    public void setSourceType(UserSourceType sourceType) {
        this.sourceType = sourceType;
    }

    @Override
    public String toString() {
        // The password hash, id and collections are left out of the output.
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
