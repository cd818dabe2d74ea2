/*
 * JPA entity for a personal API key: a key id, its owning user loaded eagerly, and a hash of the
 * key's secret. verifySecret checks a presented secret against that hash through PasswordUtils.
 */
package com.daltetra.fm.model.db;

import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.util.PasswordUtils;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity(name = "fmpersonalapikey")
public class FMPersonalAPIKey {
	@Id
	private String keyId;

	@ManyToOne(fetch = FetchType.EAGER)
	private FMUser user;

	private String secretHash;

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

	public void setSecretHash(String secretHash) {
		this.secretHash = secretHash;
	}

	public boolean verifySecret(String unencryptedSecret) throws CodedException {
		// A key with no stored hash never verifies, and PasswordUtils is not called in that case.
		if (secretHash == null)
			return false;
		return PasswordUtils.verifyPassword(unencryptedSecret, secretHash);
	}
}
