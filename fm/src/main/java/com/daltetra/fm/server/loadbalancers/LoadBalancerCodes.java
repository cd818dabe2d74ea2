/*
 * Defines the message codes that load balancer operations attach to failed command results, each
 * pairing a readable title with a fixability category.
 */
package com.daltetra.fm.server.loadbalancers;

import com.daltetra.dip.coremodel.InfoMessage;

/**
 * All seven constants use FixabilityCategory IRRELEVANT, and the code each one reports is its own
 * constant name.
 */
public enum LoadBalancerCodes implements InfoMessage.MessageCode {
    LOAD_BALANCER_PROVISIONING_ERROR                ("Load balancer provisioning failed.", InfoMessage.FixabilityCategory.IRRELEVANT),
    LOAD_BALANCER_DEPROVISIONING_ERROR              ("Load balancer deprovisioning failed.", InfoMessage.FixabilityCategory.IRRELEVANT),
    LOAD_BALANCER_REPROVISIONING_ERROR              ("Load balancer reprovisioning failed.", InfoMessage.FixabilityCategory.IRRELEVANT),
    LOAD_BALANCER_UPDATE_ERROR                      ("Load balancer update failed.", InfoMessage.FixabilityCategory.IRRELEVANT),
    LOAD_BALANCER_DELETE_ERROR                      ("Load balancer delete failed.", InfoMessage.FixabilityCategory.IRRELEVANT),
    LOAD_BALANCER_CONFIGURATION_INVALID             ("Load balancer configuration is invalid.", InfoMessage.FixabilityCategory.IRRELEVANT),
    LOAD_BALANCER_CONFLICTING_CONFIGURATION         ("Load balancer configuration conflicts with the configuration of another load balancer.", InfoMessage.FixabilityCategory.IRRELEVANT)
    ;

    private final String title;
    private final InfoMessage.FixabilityCategory fixability;

    LoadBalancerCodes(String title, InfoMessage.FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }

    @Override
    public String getCode() {
        // name() ties the code to the identifier: LOAD_BALANCER_UPDATE_ERROR yields
        // "LOAD_BALANCER_UPDATE_ERROR", so renaming a constant changes the code string returned.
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
}
