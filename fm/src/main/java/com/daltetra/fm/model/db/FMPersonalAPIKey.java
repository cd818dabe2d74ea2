/*
 * JPA entity for a user's personal API key: a caller-assigned key id, the owning user loaded
 * eagerly, the stored secret hash and an optional creation date. It is the owning side of FMUser's
 * apiKeys, and verifySecret checks a presented secret with the same PasswordUtils check used for
 * user passwords, returning false when no hash is stored.
 */
package com.daltetra.fm.model.db;

import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.util.PasswordUtils;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

import java.util.Date;

import javax.annotation.CheckForNull;

@Entity(name="fmpersonalapikey")
public class FMPersonalAPIKey {

    @Id
    private String keyId;

    @ManyToOne(fetch = FetchType.EAGER)
    private FMUser user;

    private String secretHash;

    private Date creationDate;

    public String getKeyId() {
        return keyId;
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    public FMUser getUser() {
        return user;
    }

    public void setUser(FMUser user) {
        this.user = user;
    }

    public String getSecretHash() {
        return secretHash;
    }

    /**
     * Stored as given; unlike FMUser.setSecurePassword, which runs PasswordUtils.encryptPassword,
     * nothing here transforms the value, so callers pass the hash itself.
     */
    public void setSecretHash(String secretHash) {
        this.secretHash = secretHash;
    }

    @CheckForNull
    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public boolean verifySecret(String unencryptedSecret) throws CodedException {
        if (secretHash == null) {
            return false;
        } else {
            return PasswordUtils.verifyPassword(unencryptedSecret, secretHash);
        }
    }
}
