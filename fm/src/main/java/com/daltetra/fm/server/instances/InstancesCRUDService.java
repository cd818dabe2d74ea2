/*
 * Answers tenant-scoped questions about instances by loading logical and physical instance rows
 * through DatabaseAccessService and deriving from them setup actions, license text and decrypted
 * secrets. Nearly every lookup goes through getLogicalInstanceMand, and the physical-instance
 * methods then query the physical row attached to that logical instance. Secrets stored with
 * tenant encryption are decrypted by CloudCryptoService using the owning tenant. Agent logs arrive
 * in two steps: a SEND_LOGS command is queued for a live agent, and uploaded logs are saved as
 * timestamped files under a per-physical-instance directory and purged by size.
 */
package com.daltetra.fm.server.instances;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.license.License;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.fm.cloud.CloudCryptoService;
import com.daltetra.fm.model.FMServerCodes;
import com.daltetra.fm.model.SetupAction;
import com.daltetra.fm.model.agent.ExpandedInstanceSettings;
import com.daltetra.fm.model.db.InstanceSettingsTemplate;
import com.daltetra.fm.model.db.LogicalInstance;
import com.daltetra.fm.model.db.PhysicalInstance;
import com.daltetra.fm.model.db.PhysicalInstanceCreationState;
import com.daltetra.fm.model.db.Sublicense;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.security.FMAuthCtx;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * A service to access logical instances
 */
@Service
public class InstancesCRUDService {

    /**
     * Set once by the constructor: dbService supplies the thread's entity manager and query
     * helpers, cryptoService the tenant-keyed encryption, and the queue service carries commands
     * to instance agents.
     */
    private final DatabaseAccessService dbService;
    private final CloudCryptoService cryptoService;
    private final InstanceAgentActionsQueueService instanceAgentActionsQueueService;

    @Autowired
    public InstancesCRUDService(DatabaseAccessService dbService,
                                CloudCryptoService cryptoService,
                                InstanceAgentActionsQueueService instanceAgentActionsQueueService) {
        this.dbService = dbService;
        this.cryptoService = cryptoService;
        this.instanceAgentActionsQueueService = instanceAgentActionsQueueService;
    }

    /**
     * @return the list of instances for the given tenant
     */
    public List<LogicalInstance> listInternal(String tenantId) {
        // The Tenant entity is loaded, not just the id, because the query below binds the entity
        // itself against the instance's tenant relation.
        Tenant tenant = dbService.getThreadEM().find(Tenant.class, tenantId);
        assert tenant != null;
        return dbService.listResults(LogicalInstance.class, "SELECT li from logicalinstance li where li.tenant=?1", tenant);
    }

    /**
     * @return the details of a given instance
     */
    public LogicalInstance getInternal(String tenantId, String instanceId) {
        // Going through the mandatory lookup makes an unknown instance raise IllegalStateException
        // instead of returning null.
        return getLogicalInstanceMand(tenantId, instanceId);
    }

    /**
     * Moves the stored SSL key from the current tenant's encryption setup to the updated one and
     * only mutates li, leaving persistence to the caller. The key is decrypted when the current
     * tenant can encrypt (else treated as plain), then re-encrypted if the updated tenant can,
     * else stored plain; e.g. encrypting to non-encrypting leaves plaintext. Returns true when li
     * changed and false for a null or empty key.
     */
    public boolean updateEncryption(LogicalInstance li, Tenant current, Tenant updated) {
        String key = li.getSslCertificateKeyPEM();
        if (StringUtils.isNotEmpty(key)) {
            String plainKey = cryptoService.isAbleToEncrypt(current) ? cryptoService.decrypt(current, key) : key;
            if (cryptoService.isAbleToEncrypt(updated)) {
                li.setSslCertificateKeyPEM(cryptoService.encrypt(updated, plainKey));
            } else {
                li.setSslCertificateKeyPEM(plainKey);
            }
            return true;
        } else return false;
    }

    /**
     * Without a settings template the result keeps its default setupActions untouched.
     */
    public ExpandedInstanceSettings getExpandedInstanceSettings(String tenantId, String instanceId) {
        ExpandedInstanceSettings ret = new ExpandedInstanceSettings();
        LogicalInstance li = getLogicalInstanceMand(tenantId, instanceId);
        if (li.getInstanceSettingsTemplate() != null) {
            InstanceSettingsTemplate instanceSettingsTemplate = li.getInstanceSettingsTemplate();
            // Disabled actions from the template are dropped before anything is added.
            ret.setupActions = filterEnabledActions(JSonHelper
                .parseJsonSetupActions(instanceSettingsTemplate.getSetupActions()));
            // Hidden actions for the node type are inserted at index 0, ahead of the template's
            // enabled actions.
            ret.setupActions.addAll(0, InstanceSettingsTemplateCRUDService.getHiddenSetupActions(li.getDssNodeType()));

            // Add SETUP_NONE_K8S_AND_SPARK if SETUP_K8S_AND_SPARK is not planned
            if (ret.setupActions.stream().noneMatch(t -> t.type.equals(SetupAction.SetupActionType.SETUP_K8S_AND_SPARK))) {
                ret.setupActions.add(new SetupAction(SetupAction.SetupActionType.SETUP_NONE_K8S_AND_SPARK));
            }
        }
        return ret;
    }

    /**
     * The collector's supplier keeps the result a SetupActionList, preserving order; e.g.
     * [A(enabled), B(disabled), C(enabled)] gives [A, C].
     */
    private static SetupAction.SetupActionList filterEnabledActions(SetupAction.SetupActionList setupActionList) {
        return setupActionList.stream()
            .filter(action -> action.enabled)
            .collect(SetupAction.SetupActionList::new, ArrayList::add, ArrayList::addAll);
    }

    public String getSSLCertificateKey(String tenantId, String instanceId) {
        LogicalInstance li = getLogicalInstanceMand(tenantId, instanceId);
        // Only INLINE_ENCRYPTED mode holds a key this service encrypted, so every other mode is
        // rejected.
        if (li.getSslCertificateKeyStorageMode() != LogicalInstance.CustomCertificateKeyStorageMode.INLINE_ENCRYPTED) {
            throw new IllegalArgumentException("There is no certificate key to retrieve, storage mode is not FM encryption.");
        }
        // The tenant is needed as the decryption context for its own key material.
        Tenant tenant = dbService.getSingleResult(Tenant.class, "SELECT tn from tenant tn where tn.id=?1", tenantId);
        return cryptoService.decrypt(tenant, li.getSslCertificateKeyPEM());
    }

    /**
     * Result of getLicense; the sublicense fields are set only when a sublicense was merged into
     * license.
     */
    public static class InstanceLicense {
        public boolean hasLicense;
        public String license;
        public boolean usesSublicense;
        public String sublicenseId;
        public String sublicenseLabel;
    }

    public InstanceLicense getLicense(String tenantId, String instanceId) {
        logger.info("getting license for " + tenantId + "." + instanceId);
        LogicalInstance li = getLogicalInstanceMand(tenantId, instanceId);
        InstanceLicense ret = new InstanceLicense();

        // Precedence: a non-blank template license wins; the tenant license is used only when its
        // mode is not NONE and it is non-blank.
        if (StringUtils.isNotBlank(li.getInstanceSettingsTemplate().getLicense())) {
            ret.license = li.getInstanceSettingsTemplate().getLicense();
        } else if (li.getTenant().getLicenseMode() != Tenant.LicenseMode.NONE
                && StringUtils.isNotBlank(li.getTenant().getLicense())) {
            ret.license = li.getTenant().getLicense();
        }
        // Null or blank license means hasLicense is false and no sublicense is considered.
        ret.hasLicense = !StringUtils.isBlank(ret.license);

        // A sublicense is merged only in EXPLICIT_SUBLICENSE mode; if the sublicense row or its
        // content is null, the base license is returned unchanged and usesSublicense stays false.
        if (ret.hasLicense && li.getLicenseSelectionMode() == LogicalInstance.InstanceLicenseSelectionMode.EXPLICIT_SUBLICENSE) {
            Sublicense sl = li.getSublicense();
            if (sl != null && sl.getSublicense() != null) {
                ret.usesSublicense = true;
                ret.sublicenseId = sl.getId();
                ret.sublicenseLabel = sl.getLabel();
                // The license is parsed, the sublicense JSON object is attached as its sublicense
                // field, and the whole thing is re-serialized pretty, so the returned text is
                // reformatted even apart from the merge.
                License licenseObj = JSON.parse(ret.license, License.class);
                licenseObj.sublicense = JSON.parse(sl.getSublicense(), JsonObject.class);
                ret.license = JSON.pretty(licenseObj);
                logger.info("Applied sublicense " + JSON.log(licenseObj.sublicense));
            }
        }
        return ret;
    }

    /**
     * Creates a snapshot of the instance type, image and settings
     */
    public PhysicalInstanceCreationState createStateSnapshot(DatabaseAccessService.ReadWriteTransaction rwt, LogicalInstance li) {
        // The snapshot freezes instance type, image and settings so later edits to the logical
        // instance do not change what a physical instance was created from.
        PhysicalInstanceCreationState pics = new PhysicalInstanceCreationState();
        pics.setCloudInstanceType(li.getCloudInstanceType());
        pics.setImageId(li.getImageId());
        InstanceSettingsTemplate ist = li.getInstanceSettingsTemplate();
        if (ist != null) {
            // A copy of the template is persisted under a new id ("ist-snap-" plus 12 generated
            // characters), labelled with the local time and linked back through copiedFromId; it
            // is written inside the caller's transaction, which must commit it.
            InstanceSettingsTemplate istSnapshot = ist.copyWithoutId();
            istSnapshot.setId("ist-snap-" + SecretKeyGenerator.generate(12));
            istSnapshot.setLabel(String.format("Snapshot of %s at %s", ist.getLabel(), DKUDateUtils.isoFormatLocalNow()));
            istSnapshot.setCopiedFromId(ist.getId());
            istSnapshot.setForSnapshot(true);
            rwt.getThreadEM().persist(istSnapshot);
            pics.setInstanceSettingsTemplate(istSnapshot);
        }
        return pics;
    }

    public FutureResponse<JsonObject> fetchAgentLogs(FMAuthCtx authCtx, String instanceId) throws Exception {
        PhysicalInstance pi = getPhysicalInstanceMand(authCtx.getTenantId(), instanceId);
        PhysicalInstance.LifecycleStage lifecycleStage = pi.getLifecycleStage();
        // Logs are requested only in RUNNING, NOT_RESPONDING, FAILED or DEPROVISIONING; any other
        // stage is refused before a command is queued.
        if (lifecycleStage != PhysicalInstance.LifecycleStage.RUNNING
                && lifecycleStage != PhysicalInstance.LifecycleStage.NOT_RESPONDING
                && lifecycleStage != PhysicalInstance.LifecycleStage.FAILED
                && lifecycleStage != PhysicalInstance.LifecycleStage.DEPROVISIONING) {
            throw new IllegalStateException("Agent on this instance is not ready and cannot send its logs");
        }
        InstanceAgentActionsQueueService.AgentCommand ac = new InstanceAgentActionsQueueService.AgentCommand();
        // Each request gets a fresh command id of "ac-" plus 8 generated characters.
        ac.commandId = "ac-" + SecretKeyGenerator.generate(8);
        ac.type = InstanceAgentActionsQueueService.AgentCommandType.SEND_LOGS;

        return instanceAgentActionsQueueService.enqueueAndStartWait(authCtx, instanceId, ac);
    }

    public File getAgentLogFile(String tenantId, String instanceId) {
        PhysicalInstance pi = getPhysicalInstanceMand(tenantId, instanceId);
        logger.infoV("Read agent logs tenantId=%s liId=%s phId=%s", tenantId, instanceId, pi.getId());

        File agentLogFilesDirectory = getAgentLogDirectory(tenantId, instanceId, pi.getId());
        // A missing directory means no upload has been saved for this physical instance yet, so
        // null is returned.
        if (agentLogFilesDirectory.exists() && agentLogFilesDirectory.isDirectory()) {
            // Picks the newest by name among agent_logs_*.log files; names carry the save time in
            // milliseconds, so name order follows save order.
            return DKUFileUtils.newestByNameFile(agentLogFilesDirectory, "^agent_logs_.*\\.log$");
        } else {
            logger.infoV("No logs found for tenantId=%s liId=%s phId=%s", tenantId, instanceId, pi.getId());
        }
        return null;
    }

    public void saveAgentLogs(final String tenantId, final String instanceId, final InputStream inputStream) throws IOException {
        PhysicalInstance pi = getPhysicalInstanceMand(tenantId, instanceId);
        logger.infoV("Save agent logs tenantId=%s liId=%s phId=%s", tenantId, instanceId, pi.getId());

        // The millisecond timestamp keeps successive uploads distinct and sortable by name.
        String agentFilename = "agent_logs_" + System.currentTimeMillis() + ".log";
        File agentLogDirectory = getAgentLogDirectory(tenantId, instanceId, pi.getId());
        File agentLogFile = new File(agentLogDirectory, agentFilename);

        // The directory is created first because the copy below writes into it.
        DKUFileUtils.mkdirs(agentLogFile.getParentFile());
        FileUtils.copyInputStreamToFile(inputStream, agentLogFile);

        // Purging is on unless the parameter is explicitly false.
        if (!DKUApp.getParams().getBoolParam("dku.agent.logs.purge.enabled", true)) {
            logger.info("Agent logs purge disabled by configuration, skipping");
        } else {
            // Default cap is 200 MiB, i.e. 200 * 1024 * 1024 = 209,715,200 bytes.
            long purgeThreshold = DKUApp.getParams().getLongParam("dku.agent.logs.purge.maxSize", 200 * 1024 * 1024L);
            // Passes the name of the file just written along with the prefix, suffix and size cap.
            DKUFileUtils.compressAndKeepLastFilesUpToSize(agentLogDirectory, "agent_logs_", ".log", purgeThreshold, agentFilename);
        }
    }

    private File getAgentLogDirectory(final String tenantId, final String instanceId, final String physicalInstanceId) {
        // Path is tmp/agent-logs/<instanceId>/<physicalInstanceId> under the FM data area, so each
        // physical instance of a logical instance keeps its own log set.
        return FMApp.getFile("tmp", "agent-logs", instanceId, physicalInstanceId);
    }

    public static class AWSKeypair {
        public String awsAccessKeyId;
        public String awsSecretAccessKey;
    }
    /**
     * The access key id is stored in clear and returned as is; only the secret key is decrypted
     * with the tenant.
     */
    public AWSKeypair getDaltetraAwsKeypair(String tenantId, String instanceId) {
        LogicalInstance li = getLogicalInstanceMand(tenantId, instanceId);
        // Java assertions run only when enabled, so this mode check is not enforced in normal
        // runs.
        assert li.getInstanceSettingsTemplate().getDaltetraAwsKeypairStorageMode() == InstanceSettingsTemplate.DaltetraAWSKeypairStorageMode.INLINE_ENCRYPTED;
        Tenant tenant = dbService.getSingleResult(Tenant.class, "SELECT tn from tenant tn where tn.id=?1", tenantId);
        AWSKeypair ret = new AWSKeypair();
        ret.awsAccessKeyId = li.getInstanceSettingsTemplate().getDaltetraAwsAccessKeyId();
        ret.awsSecretAccessKey = cryptoService.decrypt(tenant, li.getInstanceSettingsTemplate().getDaltetraAwsSecretAccessKey());
        return ret;
    }

    public static class AdminAPIKey {
        public String adminAPIKey;
    }
    public AdminAPIKey getAdminAPIKey(String tenantId, String instanceId) {
        LogicalInstance li = InstancesHelper.getInstance(dbService, tenantId, instanceId);
        AdminAPIKey ret = new AdminAPIKey();
        // Decrypts with the instance's own tenant relation instead of querying the tenant
        // separately.
        ret.adminAPIKey = cryptoService.decrypt(li.getTenant(), li.getPossiblyEncryptedAdminAPIKey());
        return ret;
    }

    /**
     * Get the physical instance.
     * @throws IllegalStateException if no physical instance is attached
     */
    public PhysicalInstance getPhysicalInstanceMand(String tenantId, String instanceId) {
        // Unknown logical instances already fail inside getPhysicalInstance; this adds the case of
        // a logical instance with no physical row.
        PhysicalInstance pi = getPhysicalInstance(tenantId, instanceId);
        if (pi == null) {
            throw new IllegalStateException(String.format("No physical instance attached to instance %s.%s", tenantId, instanceId));
        }
        return pi;
    }

    /**
     * @return the physical instance or null if no physical instance is attached
     */
    public PhysicalInstance getPhysicalInstance(String tenantId, String instanceId) {
        // Throws for an unknown logical instance, so null here means only that no physical
        // instance is attached.
        LogicalInstance li = getLogicalInstanceMand(tenantId, instanceId);
        return dbService.getSingleResult(PhysicalInstance.class, "SELECT pi from physicalinstance pi where pi.logicalInstance=?1", li);
    }

    /**
     * Get the logical instance.
     * @throws IllegalStateException if no matching instance
     */
    public LogicalInstance getLogicalInstanceMand(String tenantId, String instanceId) {
        LogicalInstance li = InstancesHelper.getInstance(dbService, tenantId, instanceId);
        if (li == null) {
            throw new IllegalStateException(String.format("Unknown or missing logical instance: %s.%s", tenantId, instanceId));
        }
        return li;
    }

    /**
     * Removes blank entries from the caller's list in place, then returns its JSON, or null when
     * the list is null or ends up empty; e.g. ["a", " ", ""] leaves ["a"] in the list and returns
     * its JSON.
     */
    private String arrayToStringCleaned(List<String> array) {
        if (array == null) return null;
        ListIterator<String> listIterator = array.listIterator();
        while (listIterator.hasNext()) {
            String next = listIterator.next();
            if (StringUtils.isBlank(next)) listIterator.remove();
        }
        return array.isEmpty() ? null : JSON.json(array);
    }

    public void checkIfInstanceCreatedAndLabelChanges(String tenantId, String instanceId, String instanceLabel) throws CodedException {
        // All of the tenant's instances are loaded and filtered in memory; no match means the
        // instance is new and any label is accepted.
        LogicalInstance existingInstance = listInternal(tenantId).stream()
                // find instance with this ID
                .filter(p -> p.getId().equals(instanceId))
                // the first that matches
                .findFirst()
                // else null
                .orElse(null);
        // The comparison is exact and case-sensitive, so only an identical label passes for an
        // existing instance.
        if (existingInstance != null && !existingInstance.getLabel().equals(instanceLabel)) {
            // if instance label was changed, reject update
            throw new CodedException(FMServerCodes.ERR_INSTANCE_LABEL_CHANGE, "You cannot change the instance label once the instance has been created.");
        }
    }

    public void checkIfExternalURLIsValid(String externalURL) throws CodedException {
        String externalURLPattern = "^(http|https)://.*$";
        // Null or blank URLs skip validation entirely.
        if (StringUtils.isNotBlank(externalURL) && !externalURL.matches(externalURLPattern)) {
            throw new CodedException(FMServerCodes.ERR_INVALID_EXTERNAL_URL, "External URL needs to start with http(s)://.");
        }
    }

    /**
     * Shared by all instances of the service under the "dku.fm.instances" category.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.fm.instances");
}
