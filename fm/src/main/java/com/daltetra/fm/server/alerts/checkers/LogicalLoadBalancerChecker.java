/*
 * Adapts the generic id-based check to load balancers by loading the LogicalLoadBalancer through
 * the DB service's thread entity manager and passing the entity to the subclass's check.
 */
package com.daltetra.fm.server.alerts.checkers;

import com.daltetra.fm.model.db.LogicalLoadBalancer;
import com.daltetra.fm.server.alerts.AlertingDBService;
import com.daltetra.fm.server.alerts.CheckResult;

public abstract class LogicalLoadBalancerChecker extends Checker {
    @Override
    public CheckResult check(String configuration, String elementId, AlertingDBService dbService) {
        return check(configuration, dbService.getThreadEM().find(LogicalLoadBalancer.class, elementId));
    }

    protected abstract CheckResult check(String configuration, LogicalLoadBalancer logicalLoadBalancer);
}
