/*
 * Persisted record of per-provider image ids, a generic imageId, a cloud instance type and an
 * optional settings template. PhysicalInstance and PhysicalDataVolume each refer to a record of
 * this type through a one-to-one link.
 */
package com.daltetra.fm.model.db;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

@Entity(name = "physicalinstancecreationstate")
public class PhysicalInstanceCreationState {
    /**
     * The persistence provider assigns this id on persist, and a new object reads 0 until then.
     */
    @Id
    @GeneratedValue
    private int id;

    private String awsAMIId;
    private String azureImageId;
    private String gcpCIId;
    private String imageId;
    private String cloudInstanceType;

    /**
     * Optional and lazy, so it may be null and is loaded on first access.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = true)
    private InstanceSettingsTemplate instanceSettingsTemplate;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getAwsAMIId() {
        return awsAMIId;
    }

    public void setAwsAMIId(String awsAMIId) {
        this.awsAMIId = awsAMIId;
    }

    public String getAzureImageId() {
        return azureImageId;
    }

    public void setAzureImageId(String azureImageId) {
        this.azureImageId = azureImageId;
    }

    public String getGcpCIId() {
        return gcpCIId;
    }

    public void setgcpCIId(String gcpCIId) {
        this.gcpCIId = gcpCIId;
    }

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public String getCloudInstanceType() {
        return cloudInstanceType;
    }

    public void setCloudInstanceType(String cloudInstanceType) {
        this.cloudInstanceType = cloudInstanceType;
    }

    public InstanceSettingsTemplate getInstanceSettingsTemplate() {
        return instanceSettingsTemplate;
    }

    public void setInstanceSettingsTemplate(InstanceSettingsTemplate instanceSettingsTemplate) {
        this.instanceSettingsTemplate = instanceSettingsTemplate;
    }
}
