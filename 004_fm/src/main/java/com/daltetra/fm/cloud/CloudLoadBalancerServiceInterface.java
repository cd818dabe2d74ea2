/*
 * Declares the operations that a cloud-specific load balancer service must provide;
 * CloudLoadBalancerService forwards each one to the provider chosen for the configured cloud.
 */
package com.daltetra.fm.cloud;

import com.daltetra.dip.utils.DKUtils;
import com.daltetra.fm.model.db.LoadBalancerNodeMapping;
import com.daltetra.fm.model.db.LogicalInstance;
import com.daltetra.fm.model.db.LogicalLoadBalancer;
import com.daltetra.fm.model.db.PhysicalLoadBalancer;
import com.daltetra.fm.model.published.LoadBalancerPhysicalStatus;
import com.daltetra.fm.server.db.DatabaseAccessService;

public interface CloudLoadBalancerServiceInterface {
    /**
     * The create, delete and update calls take the caller's read-write transaction and a log-tail
     * builder. They may throw InterruptedException, so callers must propagate or handle
     * interruption.
     */
    PhysicalLoadBalancer createPhysicalLoadBalancer(LogicalLoadBalancer lb, DatabaseAccessService.ReadWriteTransaction rwt, DKUtils.SmartLogTailBuilder smartLogTail) throws InterruptedException ;

    boolean deletePhysicalLoadBalancer(LogicalLoadBalancer lb, DatabaseAccessService.ReadWriteTransaction rwt, DKUtils.SmartLogTailBuilder smartLogTail) throws InterruptedException ;

    void updatePhysicalLoadBalancer(LogicalLoadBalancer lb, DatabaseAccessService.ReadWriteTransaction rwt, DKUtils.SmartLogTailBuilder smartLogTail, PhysicalLoadBalancer physicalLoadBalancer) throws InterruptedException ;

    LoadBalancerPhysicalStatus getPhysicalLoadBalancerStatus(LogicalLoadBalancer loadBalancer);
    boolean isLoadBalancerProvisioning(LogicalLoadBalancer loadBalancer);


    /**
     * The event hooks receive the caller's read-write transaction together with the load balancer
     * and the affected instance, and they return nothing.
     */
    void onInstancePhysicalStateChange(DatabaseAccessService.ReadWriteTransaction rwt, LogicalLoadBalancer currentLoadBalancer, LogicalInstance logicalInstance);


    boolean isLoadBalancerNodeMappingProvisioned(LogicalLoadBalancer loadBalancer, LoadBalancerNodeMapping nodeMappingOfDeletedNode);

    void onInstanceDeleteEvent(DatabaseAccessService.ReadWriteTransaction rwt, LogicalLoadBalancer loadBalancer, LoadBalancerNodeMapping nodeMappingOfDeletedNode, LogicalInstance logicalInstance);

    String getLoadBalancerLink(LogicalLoadBalancer loadBalancer);

}
