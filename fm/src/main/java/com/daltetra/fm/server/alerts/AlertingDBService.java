/*
 * Gathers the JPA reads and the single write used by the alerting code, all going through
 * DatabaseAccessService and its thread-bound EntityManager. Queries for messaging channels, check
 * reporters and check definitions are scoped by tenant id, while the element-check and
 * logical-instance lookups match only on their own ids, element type or enabled flag. The
 * getMandatory methods turn a missing tenant, channel or instance into an error instead of a null,
 * and the transaction helpers delegate so callers can group several operations in one transaction.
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

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AlertingDBService {
    public static final String MSG_TENANT_ID_MISSING = "The tenant ID is missing.";
    private static final String MSG_TENANT_NOT_EXISTING = "The specified tenant does not exist.";
    private static final String MSG_MESSAGING_CHANNEL_DOES_NOT_EXIST = "The specified messaging channel does not exist.";

    @Autowired
    private DatabaseAccessService dbService;

    /********************************************************
     ********************** Transactions ********************
     ********************************************************/

    public DatabaseAccessService.ReadWriteTransaction rwTransaction() {
        // These three methods delegate straight to dbService, so callers can open transactions or
        // reach the current thread's EntityManager without injecting DatabaseAccessService.
        return dbService.rwTransaction();
    }
    public void close() {
        dbService.close();
    }
    public EntityManager getThreadEM() {
        return dbService.getThreadEM();
    }

    /********************************************************
     ************************ Tenants ***********************
     ********************************************************/

    public @NonNull Tenant getMandatoryTenant(String tenantId) {
        // The blank check comes first, so a blank id is reported with MSG_TENANT_ID_MISSING
        // instead of reaching find; an id that matches no row is reported with
        // MSG_TENANT_NOT_EXISTING.
        APIInputValidator.checkNotBlank(tenantId, MSG_TENANT_ID_MISSING);
        Tenant tenant = dbService.getThreadEM().find(Tenant.class, tenantId);
        APIInputValidator.checkNotNull(tenant, MSG_TENANT_NOT_EXISTING);
        return tenant;
    }

    /********************************************************
     ******************** Messaging channels ****************
     ********************************************************/

    public MessagingChannel getSingleMessagingChannel(String tenantId, String messagingChannelId) {
        // Tenant id and channel id must both match, so a channel owned by another tenant is not
        // returned for this one.
        return dbService.getSingleResult(
                MessagingChannel.class,
                "select mc from messagingchannel mc where mc.tenant.id = ?1 and mc.id = ?2",
                tenantId, messagingChannelId);
    }
    public @NonNull MessagingChannel getMandatoryMessagingChannel(String tenantId, String messagingChannelId) {
        MessagingChannel messagingChannel = getSingleMessagingChannel(tenantId, messagingChannelId);
        // A missing channel, including one owned by a different tenant, is reported as an invalid
        // argument with MSG_MESSAGING_CHANNEL_DOES_NOT_EXIST.
        if (messagingChannel == null)
            APIInputValidator.throwInvalidArgumentException(MSG_MESSAGING_CHANNEL_DOES_NOT_EXIST);
        return messagingChannel;
    }
    public List<MessagingChannel> getAllMessagingChannels(String tenantId) {
        return dbService.listResults(
                MessagingChannel.class,
                "select mc from messagingchannel mc where mc.tenant.id = ?1",
                tenantId);
    }

    /********************************************************
     ********************** Check Reporters *****************
     ********************************************************/

    public CheckReporter getSingleCheckReporter(String tenantId, String checkReporterId) {
        return dbService.getSingleResult(
                CheckReporter.class,
                "select cr from checkreporter cr where cr.tenant.id = ?1 and cr.id = ?2",
                tenantId, checkReporterId);
    }
    public List<CheckReporter> getMultipleCheckReporters(String tenantId, List<String> checkReporterIds) {
        // an empty IN list is not valid on every database
        if (checkReporterIds.isEmpty())
            return new ArrayList<>();
        // Ids not found for this tenant are dropped rather than reported, so the result can be
        // shorter than checkReporterIds: ids [a, b] where only a belongs to the tenant yield one
        // reporter. A null list fails at isEmpty.
        return dbService.listResults(
                CheckReporter.class,
                "select cr from checkreporter cr where cr.tenant.id = ?1 and cr.id in (?2)",
                tenantId, checkReporterIds);
    }
    public List<CheckReporter> getAllCheckReporters(String tenantId) {
        return dbService.listResults(
                CheckReporter.class,
                "select cr from checkreporter cr where cr.tenant.id = ?1",
                tenantId);
    }

    /********************************************************
     ************************ Checks ************************
     ********************************************************/
    public CheckDefinition getSingleCheckDefinition(String tenantId, String checkDefinitionId) {
        return dbService.getSingleResult(
                CheckDefinition.class,
                "select cd from checkdefinition cd where cd.tenant.id = ?1 and cd.id = ?2",
                tenantId, checkDefinitionId);
    }
    public List<CheckDefinition> getAllCheckDefinitions(String tenantId) {
        return dbService.listResults(
                CheckDefinition.class,
                "select cd from checkdefinition cd where cd.tenant.id = ?1",
                tenantId);
    }

    /********************************************************
     ********************** ElementCheck ********************
     ********************************************************/
    public List<ElementCheck> getAllElementChecksForCheckDefinition(String checkDefinitionId) {
        // Matches on the check definition id alone, with no tenant condition in the query.
        return dbService.listResults(
                ElementCheck.class,
                "select ec from elementcheck ec where ec.checkDefinition.id = ?1",
                checkDefinitionId);
    }
    public List<ElementCheck> getAllElementChecksForLogicalInstance(String logicalInstanceId) {
        // elementId is paired with elementType, so only checks attached to a logical instance
        // match even if another element type uses the same id.
        return dbService.listResults(
                ElementCheck.class,
                "select ec from elementcheck ec where ec.elementType = ?1 and ec.elementId = ?2",
                CheckElementType.LOGICAL_INSTANCE, logicalInstanceId);
    }
    public List<ElementCheck> getAllElementChecksByStatus(boolean enabled) {
        // No tenant condition here: the result spans every tenant's element checks with the given
        // flag.
        return dbService.listResults(
                ElementCheck.class,
                "select ec from elementcheck ec where ec.enabled = ?1",
                enabled);
    }

    public void saveElementCheck(ElementCheck elementCheck) {
        // Runs in its own read-write transaction that try-with-resources closes whether or not
        // commit is reached; if merge throws, commit is skipped. merge returns a managed instance
        // that is discarded here, so later changes to the argument are tracked only if it was
        // already managed.
        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            rwt.getThreadEM().merge(elementCheck);
            rwt.commit();
        }
    }

    /********************************************************
     *********************** Elements ***********************
     ********************************************************/

    public @Nullable LogicalInstance getLogicalInstanceById(String logicalInstanceId) {
        // Looks up by id across all tenants and may return null when nothing matches.
        return dbService.getSingleResult(
                LogicalInstance.class,
                "select li from logicalinstance li where li.id = ?1",
                logicalInstanceId);
    }
    public @NonNull LogicalInstance getMandatoryLogicalInstanceById(String logicalInstanceId) {
        LogicalInstance logicalInstance = getLogicalInstanceById(logicalInstanceId);
        // The assert is the only check here, and Java evaluates it only with assertions enabled.
        assert logicalInstance != null;
        return logicalInstance;
    }
}
