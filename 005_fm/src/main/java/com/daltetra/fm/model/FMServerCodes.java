/*
 * Defines the message codes the FM server attaches to InfoMessage entries, grouped into errors,
 * warnings and informations by their ERR_, WARN_ and INFO_ prefixes. Each constant carries a
 * human-readable title and a fixability category, and every constant shown uses IRRELEVANT. The
 * three overridden accessors expose the constant name, the title and the category through the
 * InfoMessage.MessageCode contract.
 */
package com.daltetra.fm.model;

import com.daltetra.dip.coremodel.InfoMessage;

public enum FMServerCodes implements InfoMessage.MessageCode {
    //
    // Errors
    //
    ERR_INVALID_INSTANCE_NOT_DEPLOYED("Instance does not exist", InfoMessage.FixabilityCategory.IRRELEVANT),
    /**
     * Separate from the constant above: its title covers an instance that exists but is not
     * deployed, while the one above covers an instance that does not exist.
     */
    ERR_INSTANCE_NOT_DEPLOYED("Instance is not currently deployed", InfoMessage.FixabilityCategory.IRRELEVANT),
    ERR_TEMPLATE_IN_USE("Template is referenced by one or more instances", InfoMessage.FixabilityCategory.IRRELEVANT),
    ERR_VIRTUAL_NETWORK_IN_USE("Virtual Network is used by one or more instances", InfoMessage.FixabilityCategory.IRRELEVANT),
    ERR_DIAGNOSIS("FM diagnosis failed", InfoMessage.FixabilityCategory.IRRELEVANT),
    ERR_ENCRYPTION("Encryption/Decryption failed", InfoMessage.FixabilityCategory.IRRELEVANT),
    ERR_INSTANCE_LABEL_DUPLICATE("Duplicate instance label", InfoMessage.FixabilityCategory.IRRELEVANT),
    ERR_INSTANCE_LABEL_CHANGE("Change instance label", InfoMessage.FixabilityCategory.IRRELEVANT),
    ERR_INSTANCE_SNAPSHOT_NOTFOUND("Unable to find snapshot", InfoMessage.FixabilityCategory.IRRELEVANT),
    ERR_INVALID_EXTERNAL_URL("Invalid external URL", InfoMessage.FixabilityCategory.IRRELEVANT),
    ERR_FLEET_LABEL_DUPLICATE_RESOURCES("Fleet label would create duplicate resources ids", InfoMessage.FixabilityCategory.IRRELEVANT),
    //
    // Warnings
    //
    WARN_SECURITY_GROUP_NOT_DELETED("Security Group cannot be deleted", InfoMessage.FixabilityCategory.IRRELEVANT),
    WARN_PEERING_NOT_DELETED("Peering cannot be deleted", InfoMessage.FixabilityCategory.IRRELEVANT),
    WARN_DATA_VOLUME_CANNOT_GROW("The data volume cannot be grown", InfoMessage.FixabilityCategory.IRRELEVANT),
    WARN_NEED_INSTANCE_RESTART("Instance needs restart", InfoMessage.FixabilityCategory.IRRELEVANT),
    //
    // Informations
    //
    INFO_NEED_REPROVISION("Instance needs reprovision", InfoMessage.FixabilityCategory.IRRELEVANT),
    INFO_NEED_REBOOT("Instance needs reboot", InfoMessage.FixabilityCategory.IRRELEVANT),
    INFO_NEED_REPLAY_SETUP_ACTIONS("Instance needs replay setup actions", InfoMessage.FixabilityCategory.IRRELEVANT),
    ;

    /**
     * Runs once per constant when the enum is initialized; both fields are final, so a constant's
     * title and fixability cannot change afterwards.
     */
    private FMServerCodes(String title, InfoMessage.FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }

    @Override
    public String getCode() {
        // The code is the constant's Java name, so ERR_TEMPLATE_IN_USE yields
        // "ERR_TEMPLATE_IN_USE" and renaming a constant changes the code that callers see.
        return name();
    }

    @Override
    public String getCodeTitle() {
        return title;
    }

    @Override
    public InfoMessage.FixabilityCategory getFixability() {
        return fixability;
    }

    private final String title;
    private final InfoMessage.FixabilityCategory fixability;
}
