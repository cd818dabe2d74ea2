/*
 * Default GCP project, zone, network and subnetwork, all null unless set.
 */
package com.daltetra.fm.model.settings;

public class GCPSettings {
    public String projectId;
    public String zone;
    public String network;
    public String subnetwork;
}
