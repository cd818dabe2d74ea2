/*
 * Catalogue of server message codes that plug into InfoMessage through the MessageCode interface.
 * Each constant carries a human-readable title and a fixability category. Its code string is the
 * constant's own name. The constant names begin with ERR_, WARN_ or INFO_, but nothing in the enum
 * uses that prefix. The only thing that separates constants is what callers do with them.
 */
package com.daltetra.fm.model;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.InfoMessage.FixabilityCategory;

public enum FMServerCodes implements InfoMessage.MessageCode {
    /**
     * Every constant here uses FixabilityCategory.IRRELEVANT, so getFixability returns the same
     * value for all of them.
     */
    ERR_INVALID_INSTANCE_NOT_DEPLOYED("Instance does not exist", FixabilityCategory.IRRELEVANT),
    ERR_INSTANCE_NOT_DEPLOYED("Instance is not currently deployed", FixabilityCategory.IRRELEVANT),
    ERR_TEMPLATE_IN_USE("Template is referenced by one or more instances", FixabilityCategory.IRRELEVANT),
    ERR_VIRTUAL_NETWORK_IN_USE("Virtual Network is used by one or more instances", FixabilityCategory.IRRELEVANT),
    ERR_DIAGNOSIS("FM diagnosis failed", FixabilityCategory.IRRELEVANT),
    ERR_ENCRYPTION("Encryption/Decryption failed", FixabilityCategory.IRRELEVANT),
    ERR_INSTANCE_LABEL_DUPLICATE("Duplicate instance label", FixabilityCategory.IRRELEVANT),
    ERR_INSTANCE_LABEL_CHANGE("Change instance label", FixabilityCategory.IRRELEVANT),
    ERR_INSTANCE_SNAPSHOT_NOTFOUND("Unable to find snapshot", FixabilityCategory.IRRELEVANT),
    ERR_INVALID_EXTERNAL_URL("Invalid external URL", FixabilityCategory.IRRELEVANT),
    ERR_FLEET_LABEL_DUPLICATE_RESOURCES("Fleet label would create duplicate resources ids", FixabilityCategory.IRRELEVANT),
    WARN_SECURITY_GROUP_NOT_DELETED("Security Group cannot be deleted", FixabilityCategory.IRRELEVANT),
    WARN_PEERING_NOT_DELETED("Peering cannot be deleted", FixabilityCategory.IRRELEVANT),
    WARN_DATA_VOLUME_CANNOT_GROW("The data volume cannot be grown", FixabilityCategory.IRRELEVANT),

    /**
     * The blank line before this constant has no effect; the constants still form one ordered
     * list.
     */
    WARN_NEED_INSTANCE_RESTART("Instance needs restart", FixabilityCategory.IRRELEVANT),
    INFO_NEED_REPROVISION("Instance needs reprovision", FixabilityCategory.IRRELEVANT),
    INFO_NEED_REBOOT("Instance needs reboot", FixabilityCategory.IRRELEVANT),
    INFO_NEED_REPLAY_SETUP_ACTIONS("Instance needs replay setup actions", FixabilityCategory.IRRELEVANT),
    ERR_INSTANCE_DEPENDENCIES_DELETION_IMPOSSIBLE("Unable to delete dependency of the instance.", FixabilityCategory.IRRELEVANT),
    /**
     * This is the last constant. The lone semicolon below ends the constant list before the fields
     * and constructor.
     */
    ERR_INSTANCE_CURRENTLY_PROVISIONED("Instance is currently provisioned.", FixabilityCategory.IRRELEVANT)

    ;

    /**
     * Both fields are final and set once by the constructor from the constant's arguments.
     */
    private final String title;
    private final InfoMessage.FixabilityCategory fixability;

    FMServerCodes(String title, InfoMessage.FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }

    /**
     * Returns name(). Renaming a constant therefore changes the code string that clients receive,
     * while editing a title changes only getCodeTitle.
     */
    public String getCode() {
        return this.name();
    }

    public String getCodeTitle() {
        return title;
    }

    public InfoMessage.FixabilityCategory getFixability() {
        return fixability;
    }
}
