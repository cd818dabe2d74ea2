/*
 * Simulates a cloud network service that records virtual networks only in the database and does
 * not call any real provider. createUnmanagedVirtualNetwork loads the tenant, chooses an id, fills
 * either the AWS fields or the Azure fields depending on the cloud setting given at construction,
 * and persists the network in one read-write transaction. getDefaultCreationValues returns fixed
 * identifiers for the configured cloud.
 */
package com.daltetra.fm.simulator;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.fm.cloud.CloudNetworkServiceInterface;
import com.daltetra.fm.cloud.VirtualNetworkMetadata;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.db.VirtualNetwork;
import com.daltetra.fm.model.published.ProtoVirtualNetworkDTO;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.server.db.DatabaseAccessService;

import org.springframework.beans.factory.annotation.Autowired;

public class CloudSimulatorNetworkService implements CloudNetworkServiceInterface {
	/**
	 * Chooses which provider's fields are filled. The security-group branch treats every non-AWS
	 * value as Azure, while the field-setting branch sets Azure fields only for AZURE.
	 */
	private final FMSettings.Cloud cloud;
	@Autowired
	private DatabaseAccessService dbService;

	public CloudSimulatorNetworkService(FMSettings.Cloud cloud) {
		this.cloud = cloud;
	}

	@Override
	public VirtualNetwork createManagedVirtualNetwork(String tenantId, ProtoVirtualNetworkDTO input) {
		throw new NotImplementedException("createManagedVirtualNetwork is not implemented");
	}
	
	@Override
	public VirtualNetwork createUnmanagedVirtualNetwork(String tenantId, ProtoVirtualNetworkDTO input) {
		Tenant tenant = dbService.getSingleResult(Tenant.class, "SELECT t FROM tenant t where t.id=?1", tenantId);
		assert tenant != null;
		// A caller-supplied forcedID takes priority; otherwise the id is "vn-" followed by a key
		// from SecretKeyGenerator.generate(12).
		String id = input.forcedID != null ? input.forcedID : "vn-"+ SecretKeyGenerator.generate(12);
		// The security groups stay empty unless the cloud is AWS and auto-creation was requested.
		String awsSecurityGroups = "";
		if (cloud == FMSettings.Cloud.AWS) {
			if (input.awsAutoCreateSecurityGroups) {
				awsSecurityGroups = "securityGroup1,securityGroup2";
			}
		} else {	// Azure
			if (input.azureAutoUpdateSecurityGroups) {
			}
		}

		// Try-with-resources closes the transaction on every exit path, so an exception thrown by
		// persist leaves without reaching commit.
		try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
			VirtualNetwork newVN = new VirtualNetwork();
			newVN.setId(id);
			newVN.setMode(input.mode);
			newVN.setLabel(input.label);
			newVN.setTenant(tenant);
			if (cloud == FMSettings.Cloud.AWS) {
				newVN.setAwsVpcId(input.awsVpcId);
				newVN.setAwsSubnetId(input.awsSubnetId);
				// The availability zone is a fixed value and is not taken from the input.
				newVN.setAwsAvailabilityZone("eu-west1");
				newVN.setAwsSecurityGroups(awsSecurityGroups);
			} else if (cloud == FMSettings.Cloud.AZURE) {
				newVN.setAzureVnId(input.azureVnId);
				newVN.setAzureSubnet(input.azureSubnetId);
				newVN.setAzureRgName("fake-resource-group");				
			}
			rwt.getThreadEM().persist(newVN);
			rwt.commit();

			return newVN;
		}
	}

	@Override
	public InfoMessage.InfoMessages deleteVirtualNetworkSecurityGroups(VirtualNetwork vn) {
		return new InfoMessage.InfoMessages();
	}

	@Override
	public VirtualNetworkMetadata getDefaultCreationValues(String tenanId) {
		VirtualNetworkMetadata result = new VirtualNetworkMetadata();
		if (cloud == FMSettings.Cloud.AWS) {
			result.awsVpcId = "vpc-fake-0001";
			result.awsSubnetId = "subnet-fake-0002";
		} else if (cloud == FMSettings.Cloud.AZURE) {
			result.azureVNId = "vn-fake-0001";
			result.azureSubnetName = "subnet-fake-0002";
		}
		return result;
	}
}
