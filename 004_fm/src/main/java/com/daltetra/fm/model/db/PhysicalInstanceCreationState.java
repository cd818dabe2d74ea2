/*
 * Holds, as a JPA entity, one record of per-cloud image identifiers, a generic image id and an
 * instance type string, optionally tied to a single InstanceSettingsTemplate through a many-to-one
 * link. The class has no logic of its own. Each of its seven fields has only a plain getter and
 * setter, so any choice between the image fields is made by the code that reads them.
 */
package com.daltetra.fm.model.db;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity(name = "physicalinstancecreationstate")
public class PhysicalInstanceCreationState {

    /**
     * The key uses the provider's default generation strategy. Because it is a primitive int, a
     * new object reads 0 until the entity is persisted and flushed.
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
     * optional = true lets the link column be null. LAZY is only a fetch hint, so the provider may
     * load the template on first access instead of together with this row.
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
