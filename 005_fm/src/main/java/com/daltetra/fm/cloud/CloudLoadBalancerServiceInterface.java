/*
 * Defines the per-cloud load balancer contract that CloudLoadBalancerService delegates to and that
 * the AWS, Azure and GCP adapters implement. Create, delete and update take the logical load
 * balancer, a read-write database transaction and a log-tail builder, and may throw
 * InterruptedException. Status, provisioning checks and link lookups take no transaction.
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

    PhysicalLoadBalancer createPhysicalLoadBalancer(
            LogicalLoadBalancer lb,
            DatabaseAccessService.ReadWriteTransaction rwt,
            DKUtils.SmartLogTailBuilder smartLogTail) throws InterruptedException;

    boolean deletePhysicalLoadBalancer(
            LogicalLoadBalancer lb,
            DatabaseAccessService.ReadWriteTransaction rwt,
            DKUtils.SmartLogTailBuilder smartLogTail) throws InterruptedException;

    /**
     * Receives the existing physical load balancer alongside the logical one, unlike create and
     * delete, which take only the logical one.
     */
    void updatePhysicalLoadBalancer(
            LogicalLoadBalancer loadBalancer,
            DatabaseAccessService.ReadWriteTransaction rwt,
            DKUtils.SmartLogTailBuilder smartLogTail,
            PhysicalLoadBalancer physicalLoadBalancer) throws InterruptedException;

    LoadBalancerPhysicalStatus getPhysicalLoadBalancerStatus(LogicalLoadBalancer loadBalancer);

    /**
     * Both instance event hooks run inside the caller's read-write transaction and declare no
     * checked exception.
     */
    void onInstancePhysicalStateChange(DatabaseAccessService.ReadWriteTransaction rwt, LogicalLoadBalancer currentLoadBalancer,
            LogicalInstance logicalInstance);

    boolean isLoadBalancerNodeMappingProvisioned(
            LogicalLoadBalancer loadBalancer,
            LoadBalancerNodeMapping node);

    void onInstanceDeleteEvent(DatabaseAccessService.ReadWriteTransaction rwt, LogicalLoadBalancer loadBalancer,
            LoadBalancerNodeMapping nodeMapping, LogicalInstance logicalInstance);

    String getLoadBalancerLink(LogicalLoadBalancer loadBalancer);
}
