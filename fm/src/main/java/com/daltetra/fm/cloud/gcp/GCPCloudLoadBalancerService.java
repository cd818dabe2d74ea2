/*
 * Implements the load-balancer service contract for one cloud back end without calling any cloud
 * API or writing through the transactions it is given. Creation and status queries throw
 * NotImplementedException, while deletion, updates, provisioning checks, links and the event
 * callbacks return fixed values or do nothing. No state is kept, so calls may come in any order.
 */
package com.daltetra.fm.cloud.gcp;

import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.fm.cloud.CloudLoadBalancerServiceInterface;
import com.daltetra.fm.model.db.LoadBalancerNodeMapping;
import com.daltetra.fm.model.db.LogicalInstance;
import com.daltetra.fm.model.db.LogicalLoadBalancer;
import com.daltetra.fm.model.db.PhysicalLoadBalancer;
import com.daltetra.fm.model.published.LoadBalancerPhysicalStatus;
import com.daltetra.fm.server.db.DatabaseAccessService;

public class GCPCloudLoadBalancerService implements CloudLoadBalancerServiceInterface {
	@Override
	public void createPhysicalLoadBalancer(String logicalLoadBalancerId, DKUtils.SmartLogTailBuilder smartLogTail) {
		throw new NotImplementedException();
	}

	public PhysicalLoadBalancer createPhysicalLoadBalancer(LogicalLoadBalancer lb,
			DatabaseAccessService.ReadWriteTransaction rwt,
			DKUtils.SmartLogTailBuilder smartLogTail) {
		throw new NotImplementedException();
	}

	@Override
	public boolean deletePhysicalLoadBalancer(LogicalLoadBalancer lb, DatabaseAccessService.ReadWriteTransaction rwt, DKUtils.SmartLogTailBuilder smartLogTail) {
		// Returns true for any input, including null, because no argument is read and nothing is
		// released.
		return true;
	}

	@Override
	public void updatePhysicalLoadBalancer(LogicalLoadBalancer lb,
			DatabaseAccessService.ReadWriteTransaction rwt,
			DKUtils.SmartLogTailBuilder smartLogTail,
			PhysicalLoadBalancer physicalLoadBalancer) {
	}

	@Override
	public LoadBalancerPhysicalStatus getPhysicalLoadBalancerStatus(LogicalLoadBalancer loadBalancer) {
		throw new NotImplementedException();
	}

	@Override
	public boolean isLoadBalancerProvisioning(LogicalLoadBalancer loadBalancer) {
		throw new NotImplementedException();
	}

	@Override
	public void onInstancePhysicalStateChange(LogicalLoadBalancer currentLoadBalancer, LogicalInstance logicalInstance) {
	}

	/**
	 * Transaction-taking form of the state-change callback; like the form without a transaction,
	 * it reads no argument and changes nothing.
	 */
	public void onInstancePhysicalStateChange(DatabaseAccessService.ReadWriteTransaction rwt,
											  LogicalLoadBalancer currentLoadBalancer,
											  LogicalInstance logicalInstance) {
	}

	@Override
	public boolean isLoadBalancerNodeMappingProvisioned(LogicalLoadBalancer loadBalancer, LoadBalancerNodeMapping node) {
		// Returns false for every mapping, so a node is never reported as provisioned here.
		return  false;
	}

	@Override
	public void deleteNodeMapping(LogicalLoadBalancer loadBalancer, LoadBalancerNodeMapping nodeMapping) {
	}

	/**
	 * Takes a delete event for a node mapping but reads none of its arguments, so no mapping or
	 * instance record is changed.
	 */
	public void onInstanceDeleteEvent(DatabaseAccessService.ReadWriteTransaction rwt,
									  LogicalLoadBalancer loadBalancer,
									  LoadBalancerNodeMapping nodeMapping,
									  LogicalInstance logicalInstance) {
	}

	@Override
	public String getLoadBalancerLink(LogicalLoadBalancer loadBalancer) {
		// Returns the same constant for any load balancer without reading the argument.
		return "";
	}
}
