package com.daltetra.fm.cloud;

import com.daltetra.dip.utils.DKUtils;
import com.daltetra.fm.model.db.LoadBalancerNodeMapping;
import com.daltetra.fm.model.db.LogicalInstance;
import com.daltetra.fm.model.db.LogicalLoadBalancer;
import com.daltetra.fm.model.db.PhysicalLoadBalancer;
import com.daltetra.fm.model.published.LoadBalancerPhysicalStatus;
import com.daltetra.fm.server.db.DatabaseAccessService;

/**
 * Interface for the cloud load balancer service class. Enables us to hide the cloud complexity
 */
public interface CloudLoadBalancerServiceInterface {

    /**
     * Provisions a physical load balancer to bind the specified logical load balancer. Note that this
     * method is transaction-less and most operations on the cloud side are spread over several cloud API
     * calls, as such it is absolutely expected that we have created resources that will need to be updated
     * immediately.
     */
    void createPhysicalLoadBalancer(String logicalLoadBalancerId, DKUtils.SmartLogTailBuilder smartLogTail) throws InterruptedException;

    /**
     * Delete the physical load balancer associated with this load balancer. Once this call is performed we expect
     * the load balancer to be unassociated with the physical load balancer. Note that we need to do the unlinking
     * as we performed the calls to the cloud API to ensure we always delete it from our side but it might
     * fail on the cloud side resulting in unused and unattached cloud resources (for the time being, the
     * drift checker will only clean up the physical load balancer directly attached to the lb).
     *
     * @return true if the load balancer has been deleted, false if it should be retried because
     *         some cleaning work happened.
     */
    boolean deletePhysicalLoadBalancer(LogicalLoadBalancer lb, DatabaseAccessService.ReadWriteTransaction rwt, DKUtils.SmartLogTailBuilder smartLogTail) throws InterruptedException;

    /**
     * Update the physical load balancer associated with this loadbalancer. The logical load balancer must have a physical
     * load balancer already associated already. This method is transactionless and it will unlink resources directly
     * from the physical load balancer whenever we detects that it has been deleted, it will then save the database state.
     */
    void updatePhysicalLoadBalancer(LogicalLoadBalancer lb, DatabaseAccessService.ReadWriteTransaction rwt, DKUtils.SmartLogTailBuilder smartLogTail, PhysicalLoadBalancer currentPhysicalLoadBalancer) throws InterruptedException;

    /**
     * Called by the Drift Checker or UI to know the current status of the physical load balancer
     * associated with the logical load balancer parameter, or if it does not (yet?) have one.
     */
    LoadBalancerPhysicalStatus getPhysicalLoadBalancerStatus(LogicalLoadBalancer loadBalancer);

    /**
     * Test if the physical load balancer is in a provisional/tech state (creating or deleting)
     */
    boolean isLoadBalancerProvisioning(LogicalLoadBalancer lb);

    /**
     * To be called when the state of a physical instance associated to a logical instance created or deleted. In effect
     * means that we need to de/register instances on the target group
     */
    void onInstancePhysicalStateChange(LogicalLoadBalancer clb, LogicalInstance logicalInstance);

    /**
     * Tests whether the node mapping is provisioned and associated with the requested load balancer.
     */
    boolean isLoadBalancerNodeMappingProvisioned(LogicalLoadBalancer lb, LoadBalancerNodeMapping node);

    /**
     * Detach and delete the target group mapping on the cloud side
     */
    void deleteNodeMapping(LogicalLoadBalancer loadBalancer, LoadBalancerNodeMapping nodeMapping);

    /**
     * Get the link to access the underlying load balancer
     */
    String getLoadBalancerLink(LogicalLoadBalancer loadBalancer);
}
