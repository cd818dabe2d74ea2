/*
 * Static helpers that look up tenant-scoped logical instances, their attached data volume, virtual
 * networks and physical instances through JPQL queries on DatabaseAccessService, and judge
 * liveness from heartbeats. The nullable lookups return null when no row matches. The Mandatory
 * variants wrap them and throw IllegalArgumentException instead. getLifeCycleStage chains the
 * logical lookup into the physical one. computeLifeCycleStage and isLogicalInstanceInTimeout share
 * isInTimeOut, which compares the last heartbeat with HEARTBEAT_TIMEOUT.
 */
package com.daltetra.fm.server.instances;

import com.daltetra.fm.model.db.LogicalInstance;
import com.daltetra.fm.model.db.PhysicalDataVolume;
import com.daltetra.fm.model.db.PhysicalInstance;
import com.daltetra.fm.model.db.PhysicalInstance.LifecycleStage;
import com.daltetra.fm.model.db.VirtualNetwork;
import com.daltetra.fm.server.db.DatabaseAccessService;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

import static com.daltetra.fm.model.db.PhysicalInstance.LifecycleStage.DEPROVISIONING;
import static com.daltetra.fm.model.db.PhysicalInstance.LifecycleStage.NOT_RESPONDING;
import static com.daltetra.fm.model.db.PhysicalInstance.LifecycleStage.RUNNING;
import static java.lang.Math.max;

@NullMarked
public class InstancesHelper {
    /**
     * If we don't have a heartbeat for this many milliseconds, we consider the instance isn't responding.
     */
    private final static long HEARTBEAT_TIMEOUT = 2 * 60 * 1000; // 2 minutes


    /**
     * The private constructor blocks instantiation, since every member is static.
     */
    private InstancesHelper() {}

    @Nullable
    public static LogicalInstance getInstance(DatabaseAccessService dbService, String tenantId, String instanceId) {
        return dbService.getSingleResult(LogicalInstance.class,
            "SELECT li from logicalinstance li where li.tenant.id = ?1 AND li.id = ?2",
            tenantId, instanceId);
    }

    @Nullable
    public static PhysicalDataVolume getVolume(DatabaseAccessService dbService, LogicalInstance li) {
        // A volume whose detached flag is null counts as attached, so older rows that never set
        // the flag still match alongside rows with detached = FALSE.
        return dbService.getSingleResult(PhysicalDataVolume.class,
            "SELECT pdv from physicaldatavolume pdv WHERE pdv.logicalInstance=?1 AND (pdv.detached = FALSE OR pdv.detached IS NULL)",
            li);
    }

    @Nullable
    public static VirtualNetwork getVirtualNetwork(DatabaseAccessService dbService, String tenantId, String virtualNetworkId) {
        return dbService.getSingleResult(VirtualNetwork.class,
            "SELECT vn from virtualnetwork vn WHERE vn.tenant.id=?1 AND vn.id=?2",
            tenantId, virtualNetworkId);
    }


    //region Physical instance

    @Nullable
    public static PhysicalInstance getPhysicalInstance(DatabaseAccessService dbService, String physicalInstanceId) {
        return dbService.getSingleResult(PhysicalInstance.class,
            "SELECT pi from physicalinstance pi WHERE pi.id=?1", physicalInstanceId);
    }

    /**
     * Throws IllegalArgumentException if DSS or physical instance doesn't exist
     */
    public static LifecycleStage getLifeCycleStage(DatabaseAccessService dbService, String tenantId, String instanceId) {
        // The logical instance must be resolved first, because the physical instance is queried by
        // its logicalInstance reference rather than by id; either missing row raises
        // IllegalArgumentException.
        LogicalInstance li = getInstanceMandatory(dbService, tenantId, instanceId);
        PhysicalInstance pi = getPhysicalInstanceMandatory(dbService, li);
        return pi.getLifecycleStage();
    }

    /**
     * Throws if the instance isn't in RUNNING or DEPROVISIONING stage
     */
    public static void assertInstanceRunning(LifecycleStage stage) {
        // DEPROVISIONING passes here as well as RUNNING, so an instance being torn down still
        // accepts operations; every other stage throws IllegalStateException.
        if (stage != RUNNING && stage != DEPROVISIONING) {
            throw new IllegalStateException("Instance is not currently running or not responding. Please wait or start it manually.");
        }
    }
    
    /**
     * Gets the logical instance object or throws an IllegalArgumentException
     */
    public static LogicalInstance getInstanceMandatory(DatabaseAccessService dbService, String tenantId, String instanceId) {
        LogicalInstance li = InstancesHelper.getInstance(dbService, tenantId, instanceId);
        if (li == null) {
            throw new IllegalArgumentException("Instance %s in tenant %s does not exist. It may have been deleted.".formatted(instanceId, tenantId));
        }
        return li;
    }

    public static PhysicalInstance getPhysicalInstanceMandatory(
        DatabaseAccessService dbService,
        LogicalInstance li) {
        // This uses the LogicalInstance overload, and the error message reads labels from li and
        // its tenant, so li's tenant must be non-null.
        PhysicalInstance pi = getPhysicalInstance(dbService, li);
        if (pi == null) {
            throw new IllegalArgumentException("Physical instance for logical instance %s in tenant %s does not exist. It may have been deprovisioned.".formatted(li.getLabel(), li.getTenant().getLabel()));
        }
        return pi;
    }

    @Nullable
    public static PhysicalInstance getPhysicalInstance(DatabaseAccessService dbService, LogicalInstance li) {
        return dbService.getSingleResult(PhysicalInstance.class,
            "SELECT pi from physicalinstance pi where pi.logicalInstance=?1", li);
    }

    /**
     * Throws IllegalArgumentException if DSS or physical instance doesn't exist. Use with care!
     */
    @Nullable
    public static PhysicalInstance getPhysicalInstance(DatabaseAccessService dbService, String tenantId, String instanceId) {
        // A missing logical instance throws through getInstanceMandatory, but a missing physical
        // instance still returns null, hence the @Nullable.
        return getPhysicalInstance(dbService,
            InstancesHelper.getInstanceMandatory(dbService, tenantId, instanceId));
    }


    private static boolean isInTimeOut(long lastHeartbeatTimestamp) {
        // Elapsed time is clamped at zero, so a heartbeat stamped in the future never counts as
        // timed out. For example, with now = 1,000,000 and last = 880,000, the elapsed 120,000
        // equals the timeout, and the comparison uses >=, so this reports a timeout.
        return max(0, System.currentTimeMillis() - lastHeartbeatTimestamp) >= HEARTBEAT_TIMEOUT;
    }

    public static LifecycleStage computeLifeCycleStage(PhysicalInstance instance) {
        LifecycleStage result = instance.getLifecycleStage();
        // Only RUNNING and DEPROVISIONING are downgraded to NOT_RESPONDING; other stages are
        // returned as stored, and the instance itself is not modified.
        if ((result == RUNNING || result == DEPROVISIONING) && isInTimeOut(instance.getLastHeartbeatTimestamp())) {
            result = NOT_RESPONDING;
        }
        return result;
    }

    public static boolean isLogicalInstanceInTimeout(LogicalInstance logicalInstance) {
        // A logical instance with no current physical instance reports false rather than a
        // timeout; the && keeps the second getCurrentPhysicalInstance call from running in that
        // case.
        return logicalInstance.getCurrentPhysicalInstance() != null
            && InstancesHelper.isInTimeOut(logicalInstance.getCurrentPhysicalInstance().getLastHeartbeatTimestamp());
    }
    //endregion
}
