/*
 * Runs JPQL lookups for the alerting entities through DatabaseAccessService, mostly scoped by a
 * tenant id matched against each entity's tenant.id. It passes through that service's read-write
 * transaction, close and thread-bound EntityManager so callers can group several writes.
 * getMandatoryTenant and getMandatoryMessagingChannel turn a blank id or a missing row into an
 * APIInputValidator error. Element checks and logical instances are fetched without a tenant
 * filter. saveElementCheck is the only write and runs in its own transaction.
 */
package com.daltetra.fm.server.alerts;

import com.daltetra.fm.model.db.CheckDefinition;
import com.daltetra.fm.model.db.CheckElementType;
import com.daltetra.fm.model.db.CheckReporter;
import com.daltetra.fm.model.db.ElementCheck;
import com.daltetra.fm.model.db.LogicalInstance;
import com.daltetra.fm.model.db.MessagingChannel;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.daltetra.fm.utils.APIInputValidator;

import jakarta.persistence.EntityManager;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * DB service to fetch alerting configuration entities.
 */
@Service
public class AlertingDBService {

    // Shared error messages
    public static final String MSG_TENANT_ID_MISSING = "The tenant ID is missing.";
    /**
     * Used once a well-formed id finds no Tenant row; MSG_TENANT_ID_MISSING is public so other
     * classes can reuse it.
     */
    private static final String MSG_TENANT_NOT_EXISTING = "The specified tenant does not exist.";
    private static final String MSG_MESSAGING_CHANNEL_DOES_NOT_EXIST = "The specified messaging channel does not exist.";

    @Autowired
    private DatabaseAccessService dbService;

    /**
     * Exposes the wrapped transaction so a caller such as AlertingUIService.update can run several
     * bulk upserts and commit them together.
     */
    public DatabaseAccessService.ReadWriteTransaction rwTransaction() {
        return dbService.rwTransaction();
    }

    public void close() {
        dbService.close();
    }

    public EntityManager getThreadEM() {
        return dbService.getThreadEM();
    }

    // Tenant
    @Nonnull
    public Tenant getMandatoryTenant(String tenantId) {
        // Checked before the lookup, so a blank id reports the missing-id message instead of
        // reaching find.
        APIInputValidator.checkNotBlank(tenantId, MSG_TENANT_ID_MISSING);
        // find goes by primary key, so tenantId must be the Tenant id itself.
        Tenant tenant = dbService.getThreadEM().find(Tenant.class, tenantId);
        APIInputValidator.checkNotNull(tenant, MSG_TENANT_NOT_EXISTING);
        return tenant;
    }

    // Messaging channel
    public MessagingChannel getSingleMessagingChannel(String tenantId, String messagingChannelId) {
        // Matching on both tenant and id means a channel owned by another tenant is treated as
        // absent, just like an unknown id.
        return dbService.getSingleResult(MessagingChannel.class,
                "select mc from messagingchannel mc where mc.tenant.id = ?1 and mc.id = ?2",
                tenantId, messagingChannelId);
    }

    @Nonnull
    public MessagingChannel getMandatoryMessagingChannel(String tenantId, String messagingChannelId) {
        MessagingChannel messagingChannel = getSingleMessagingChannel(tenantId, messagingChannelId);
        if (messagingChannel == null) {
            // Turns an absent channel into an invalid-argument error carrying
            // MSG_MESSAGING_CHANNEL_DOES_NOT_EXIST.
            APIInputValidator.throwInvalidArgumentException(MSG_MESSAGING_CHANNEL_DOES_NOT_EXIST);
        }
        return messagingChannel;
    }

    public List<MessagingChannel> getAllMessagingChannels(String tenantId) {
        return dbService.listResults(MessagingChannel.class,
                "select mc from messagingchannel mc where mc.tenant.id = ?1",
                tenantId);
    }

    // Check reporters
    public CheckReporter getSingleCheckReporter(String tenantId, String checkReporterId) {
        return dbService.getSingleResult(CheckReporter.class,
                "select cr from checkreporter cr where cr.tenant.id = ?1 and cr.id = ?2",
                tenantId, checkReporterId);
    }

    /**
     * Ids that do not exist or belong to another tenant are left out, so the result can be shorter
     * than checkReporterIds. For example, ids [a, b, x] with x unknown give two reporters.
     */
    public List<CheckReporter> getMultipleCheckReporters(String tenantId, List<String> checkReporterIds) {
        // An empty IN list matches nothing
        if (checkReporterIds.isEmpty()) {
            return new ArrayList<>();
        }
        // The whole list is bound as one collection parameter to the IN clause.
        return dbService.listResults(CheckReporter.class,
                "select cr from checkreporter cr where cr.tenant.id = ?1 and cr.id in (?2)",
                tenantId, checkReporterIds);
    }

    public List<CheckReporter> getAllCheckReporters(String tenantId) {
        return dbService.listResults(CheckReporter.class,
                "select cr from checkreporter cr where cr.tenant.id = ?1",
                tenantId);
    }

    // Check definitions
    public CheckDefinition getSingleCheckDefinition(String tenantId, String checkDefinitionId) {
        return dbService.getSingleResult(CheckDefinition.class,
                "select cd from checkdefinition cd where cd.tenant.id = ?1 and cd.id = ?2",
                tenantId, checkDefinitionId);
    }

    public List<CheckDefinition> getAllCheckDefinitions(String tenantId) {
        return dbService.listResults(CheckDefinition.class,
                "select cd from checkdefinition cd where cd.tenant.id = ?1",
                tenantId);
    }

    // Element checks
    public List<ElementCheck> getAllElementChecksForCheckDefinition(String checkDefinitionId) {
        // No tenant filter: the check definition id alone selects the rows.
        return dbService.listResults(ElementCheck.class,
                "select ec from elementcheck ec where ec.checkDefinition.id = ?1",
                checkDefinitionId);
    }

    public List<ElementCheck> getAllElementChecksForLogicalInstance(String logicalInstanceId) {
        // An element check points to its target through elementType plus elementId, so both are
        // matched to pick out logical-instance checks.
        return dbService.listResults(ElementCheck.class,
                "select ec from elementcheck ec where ec.elementType = ?1 and ec.elementId = ?2",
                CheckElementType.LOGICAL_INSTANCE, logicalInstanceId);
    }

    public List<ElementCheck> getAllElementChecksByStatus(boolean enabled) {
        // Returns enabled or disabled checks across all tenants, since no tenant is filtered.
        return dbService.listResults(ElementCheck.class,
                "select ec from elementcheck ec where ec.enabled = ?1",
                enabled);
    }

    public void saveElementCheck(ElementCheck elementCheck) {
        // Opens its own read-write transaction; try-with-resources closes it on every exit,
        // including when merge or commit throws.
        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            // merge copies the state onto a managed instance, inserting or updating by id, and
            // does not make the passed object itself managed.
            rwt.getThreadEM().merge(elementCheck);
            rwt.commit();
        }
    }

    // Logical instance
    @Nullable
    public LogicalInstance getLogicalInstanceById(String logicalInstanceId) {
        // Looks up by id with no tenant filter, returning null when nothing matches.
        return dbService.getSingleResult(LogicalInstance.class,
                "select li from logicalinstance li where li.id = ?1",
                logicalInstanceId);
    }

    @Nonnull
    public LogicalInstance getMandatoryLogicalInstanceById(String logicalInstanceId) {
        LogicalInstance logicalInstance = getLogicalInstanceById(logicalInstanceId);
        // Absence is checked with a Java assert, which runs only when the JVM enables assertions.
        assert logicalInstance != null;
        return logicalInstance;
    }
}
