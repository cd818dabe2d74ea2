/*
 * Enumerates the security-related message codes, each pairing a human-readable title with a
 * fixability category that the MessageCode getters hand back unchanged. The constant's own name
 * serves as the code string, so the three getters need no other state.
 */
package com.daltetra.dip.security;

import static com.daltetra.dip.coremodel.InfoMessage.FixabilityCategory.ADMIN_SETTINGS_SECURITY;
import static com.daltetra.dip.coremodel.InfoMessage.FixabilityCategory.IRRELEVANT;
import static com.daltetra.dip.coremodel.InfoMessage.FixabilityCategory.USER_CONFIG;

import com.daltetra.dip.coremodel.InfoMessage.FixabilityCategory;
import com.daltetra.dip.coremodel.InfoMessage.MessageCode;

/**
 * Error codes related to security service
 */
public enum SecurityCodes implements MessageCode {
	
	// only ADMIN_SETTINGS_SECURITY, USER_CONFIG, IRRELEVANT are used for now
	ERR_SECURITY_INVALID_LOGIN("Invalid login", IRRELEVANT),
    ERR_SECURITY_INVALID_NEW_PASSWORD("Invalid password", IRRELEVANT),
    ERR_SECURITY_CRUD_INVALID_SETTINGS("Invalid settings", IRRELEVANT),
    ERR_SECURITY_WRONG_PASSWORD("Wrong password", IRRELEVANT),
    ERR_SECURITY_INVALID_PASSWORD("Invalid stored password", IRRELEVANT),
    ERR_SECURITY_DECRYPTION_FAILED("Decryption failed", IRRELEVANT),
    ERR_SECURITY_USER_EXISTS("User already exists", IRRELEVANT),
    ERR_SECURITY_GROUP_EXISTS("Group already exists", IRRELEVANT),
    ERR_SECURITY_PATH_ESCAPE("Trying to access a file outside the allowed directory", IRRELEVANT),
    /**
     * The codes from here to ERR_SECURITY_MUS_USER_UNMATCHED are the only ones carrying
     * ADMIN_SETTINGS_SECURITY, and ERR_SECURITY_ILLEGAL_URL is the only one with USER_CONFIG.
     */
    ERR_SECURITY_INCOMPLETE_SETUP("Missing values in the security settings", ADMIN_SETTINGS_SECURITY),
    ERR_SECURITY_WEBAPP_ACCESS_DENIED_BY_POLICY("Your site's policy does not allow you to view this webapp", ADMIN_SETTINGS_SECURITY),
    ERR_SECURITY_MUS_USER_UNMATCHED("No impersonation rules matched for user", ADMIN_SETTINGS_SECURITY),
    ERR_SECURITY_ILLEGAL_URL("Illegal URL", USER_CONFIG),
    WARN_SECURITY_SUPPLIER_SYNC_ABORTED("Incomplete sync", IRRELEVANT),
    ERR_SECURITY_SUPPLIER_SYNC_NOT_ELIGIBLE("User not eligible for syncing", IRRELEVANT),
    ERR_SECURITY_SUPPLIER_SYNC_USER_NOT_FOUND("User not found in supplier", IRRELEVANT),
	ERR_SECURITY_SUPPLIER_SYNC_USER_NOT_AUTHORIZED_ANYMORE("User not authorized anymore", IRRELEVANT),
    ERR_SECURITY_SUPPLIER_SYNC_FAILED("User synchronization failed", IRRELEVANT),
    ERR_SECURITY_SUPPLIER_PROVISIONING_FAILED("User provisioning failed", IRRELEVANT),
    /**
     * The last constant ends with the semicolon; new codes go before it, each with a title and one
     * of the imported categories.
     */
    INFO_SECURITY_SUPPLIER_PROVISIONING_SUMMARY("User provisioning success", IRRELEVANT);
	
	private final String title;
	private final FixabilityCategory fixability;
	
	/**
	 * Enum constructors are implicitly private; both arguments are stored as given, with no null
	 * check.
	 */
	private SecurityCodes(String t, FixabilityCategory f){
		this.title = t;
		this.fixability = f;
	}

	/**
	 * Returns name(), so the code string is exactly the constant's identifier, for example
	 * "ERR_SECURITY_ILLEGAL_URL"; renaming a constant changes the code that callers receive.
	 */
	@Override
    public String getCode() {
        return name();
    }

    @Override
    public String getCodeTitle() {
        return title;
    }

    @Override
    public FixabilityCategory getFixability() {
        return fixability;
    }
	
}
