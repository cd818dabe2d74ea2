/*
 * Implements the network interface for the simulator by storing virtual networks only as database
 * rows, with no cloud calls. Peering is never needed, deletions return empty message lists, and
 * only unmanaged networks can be created; managed creation throws. The AWS or Azure setting passed
 * to the constructor decides which network fields are filled and which fixed default identifiers
 * are returned.
 */
package com.daltetra.fm.simulator;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.fm.cloud.CloudNetworkServiceInterface;
import com.daltetra.fm.cloud.VirtualNetworkMetadata;
import com.daltetra.fm.model.db.CloudAccount;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.db.VirtualNetwork;
import com.daltetra.fm.model.published.ProtoVirtualNetworkDTO;
import com.daltetra.fm.model.settings.Cloud;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.accounts.CloudAccountsService;
import com.daltetra.fm.server.db.DatabaseAccessService;

import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class CloudSimulatorNetworkService implements CloudNetworkServiceInterface {
    
    /**
     * Fixed at construction; it selects the AWS or Azure branch in both network creation and the
     * default values.
     */
    private final Cloud cloud;
    
    @Autowired
    private DatabaseAccessService dbService;
    
    @Autowired
    private CloudAccountsService cloudAccountsService;
    
    public CloudSimulatorNetworkService(Cloud cloud) {
        this.cloud = cloud;
    }
    
    /**
     * Simulated networks are database rows only: none needs or has a peering.
     */
    @Override
    public boolean needsPeering(String tenantId, VirtualNetwork vn) {
        return false;
    }
    
    @Override
    public Optional<String> getPeeringId(String tenantId, VirtualNetwork vn) {
        return Optional.empty();
    }    
    
    @Override
    public VirtualNetwork createManagedVirtualNetwork(String tenantId, ProtoVirtualNetworkDTO input, DKUtils.SmartLogTailBuilder smartLogTail) {
        throw new NotImplementedException("createManagedVirtualNetwork is not implemented");
    }

    @Override
    public VirtualNetwork createUnmanagedVirtualNetwork(String tenantId, final ProtoVirtualNetworkDTO input, DKUtils.SmartLogTailBuilder smartLogTail) {

        // The tenant must exist; the assert only checks this when Java assertions are enabled.
        final Tenant tenant = dbService.getSingleResult(Tenant.class, "SELECT t FROM tenant t where t.id=?1", tenantId);
        assert(tenant != null);

        // An explicit account id is looked up for the tenant; without one the tenant's virtual
        // cloud account is used instead.
        final CloudAccount account = (input.accountId != null)
            ? cloudAccountsService.getAccountMandatory(tenant, input.accountId)
            : tenant.getVirtualCloudAccount(FMApp.getFMSettingsUnsafe());
            
        // A caller-supplied forcedID is kept as it is; otherwise the id is "vn-" followed by
        // SecretKeyGenerator.generate(12).
        String id = (input.forcedID != null) ? input.forcedID : "vn-" + SecretKeyGenerator.generate(12);
        String awsSecurityGroups = "";
        if (cloud == Cloud.AWS) {
            if (input.awsAutoCreateSecurityGroups) {
                // When auto-creation is requested on AWS, two fixed comma-separated group names
                // are stored; otherwise the field stays an empty string.
                awsSecurityGroups = "securityGroup1,securityGroup2"; 
            }
        } else {
            if (input.azureAutoUpdateSecurityGroups) {
            }
        }
        
        // Try-with-resources closes the transaction on every path; if persist throws, commit is
        // skipped.
        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            final VirtualNetwork newVN = new VirtualNetwork();
            newVN.setId(id);
            newVN.setMode(input.mode);
            newVN.setLabel(input.label);
            newVN.setTenant(tenant);
            // The account is only attached when a non-empty account id was supplied, so the
            // virtual account fallback is never stored on the network.
            if (StringUtils.isNotEmpty(input.accountId)) {
                newVN.setCloudAccount(account);
            }
            
            // Only the current cloud's fields are copied from the input; the other cloud's fields
            // stay unset.
            if (cloud == Cloud.AWS) {
                newVN.setAwsVpcId(input.awsVpcId);
                newVN.setAwsSubnetId(input.awsSubnetId);
                newVN.setAwsSecondSubnetId(input.awsSecondSubnetId);                
                newVN.setAwsAvailabilityZone("eu-west1"); // fix when simulator becomes interesting
                newVN.setAwsSecurityGroups(awsSecurityGroups);                
            } else if (cloud == Cloud.AZURE) {
                newVN.setAzureVnId(input.azureVnId);
                newVN.setAzureSubnet(input.azureSubnetId);
                newVN.setAzureSecondSubnet(input.azureSecondSubnetId);                
                newVN.setAzureRgName("fake-resource-group"); // fix when simulator becomes interesting
            }

            rwt.getThreadEM().persist(newVN);

            rwt.commit();
            
            return newVN;
        }
    }



    @Override
    public InfoMessage.InfoMessages deleteVirtualNetworkSecurityGroups(VirtualNetwork vn) {
        // Nothing is deleted because simulated networks have no security groups, so the result is
        // always an empty message list.
        return new InfoMessage.InfoMessages();
    }


    @Override
    public InfoMessage.InfoMessages deleteVirtualNetwork(VirtualNetwork vn, boolean deletePeering) {
        // The database row is not touched here and the peering flag is ignored; the result is
        // always an empty message list.
        return new InfoMessage.InfoMessages();
    }

    @Override
    public VirtualNetworkMetadata getDefaultCreationValues(String tenanId) {
        // For a cloud other than AWS or Azure the metadata is returned with no fields set.
        VirtualNetworkMetadata result = new VirtualNetworkMetadata();
        
        if (cloud == Cloud.AWS) {
            // Fixed fake identifiers are returned for every tenant; the tenant id argument is not
            // used.
            result.awsVpcId = "vpc-fake-0001";
            result.awsSubnetId = "subnet-fake-0002";
        } else if (cloud == Cloud.AZURE) {
            result.azureVNId = "vn-fake-0001";
            result.azureSubnetName = "subnet-fake-0002";            
        }
            
        return result;
    }

}
