/*
 * Manages each tenant's instance settings templates: listing, fetching, creating, updating and
 * deleting them, and re-encrypting their stored secrets. Reads go through the thread entity
 * manager of dbService. Create and delete open a read-write transaction and commit it themselves.
 * Create and update first encrypt SSH private keys inside the DTO's ADD_SSH_KEY setup actions with
 * the tenant master key, then hand the DTO to InstanceSettingsTemplateUpdater. Each DTO that list,
 * get, create and update return is built by convertToDTOAndEnrich, which adds usage counts. Update
 * also reports which live instances need action, and delete refuses while anything still
 * references the template.
 */
package com.daltetra.fm.server.instances;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.fm.cloud.CloudCryptoService;
import com.daltetra.fm.cloud.CloudInstanceService;
import com.daltetra.fm.cloud.PhysicalInstanceCloudState;
import com.daltetra.fm.model.FMServerCodes;
import com.daltetra.fm.model.SetupAction;
import com.daltetra.fm.model.db.DataVolumeSnapshot;
import com.daltetra.fm.model.db.InstanceSettingsTemplate;
import com.daltetra.fm.model.db.LogicalInstance;
import com.daltetra.fm.model.db.PhysicalInstance;
import com.daltetra.fm.model.db.PhysicalInstanceCreationState;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.published.CommandResult;
import com.daltetra.fm.model.published.InstanceSettingsTemplateDTO;
import com.daltetra.fm.model.published.UpdateAction;
import com.daltetra.fm.model.published.UpdateInstanceSettingsTemplateResult;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class InstanceSettingsTemplateCRUDService {
    /**
     * Keys and values read from the JSON params object of an ADD_SSH_KEY setup action. The
     * INLINE_ENCRYPTED storage mode is the only one that decryptSecrets and updateEncryption act
     * on.
     */
    public static final String SETUP_ACTION_ADD_SSH_KEY_PARAM_KEY_PRIVATE_KEY = "privateKey";
    public static final String SETUP_ACTION_ADD_SSH_KEY_PARAM_KEY_ALIAS = "alias";
    public static final String SETUP_ACTION_ADD_SSH_KEY_PARAM_KEY_STORAGE_MODE = "storageMode";
    public static final String SETUP_ACTION_ADD_SSH_KEY_PARAM_VALUE_STORAGE_MODE_INLINE = "INLINE_ENCRYPTED";

    @Autowired
    private DatabaseAccessService dbService;
    @Autowired
    private CloudCryptoService cryptoService;
    @Autowired
    private CloudInstanceService cloudInstanceService;

    /**
     * Returns the tenant's templates as DTOs. Each one is enriched, which runs one more instance
     * query per template. The assert only checks the tenant when assertions are enabled.
     */
    public List<InstanceSettingsTemplateDTO> list(String tenantId)  {
        Tenant tenant = dbService.getThreadEM().find(Tenant.class, tenantId);
        assert tenant != null;
        List<InstanceSettingsTemplateDTO> result = new ArrayList<>();
        List<InstanceSettingsTemplate> templates = dbService.listResults(InstanceSettingsTemplate.class, "SELECT ist from instancesettingstemplate ist where ist.tenant=?1",tenant);
        for(InstanceSettingsTemplate ist : templates) {
            result.add(convertToDTOAndEnrich(ist));
        }
        return result;
    }

    /**
     * Matches on both tenant and id, so an id that belongs to another tenant is reported as
     * missing with an IllegalArgumentException.
     */
    public InstanceSettingsTemplateDTO get(String tenantId, String istId)  {
        Tenant tenant = dbService.getThreadEM().find(Tenant.class, tenantId);
        assert tenant != null;
        InstanceSettingsTemplate ist = dbService.getSingleResult(InstanceSettingsTemplate.class, "SELECT ist from instancesettingstemplate ist where ist.tenant=?1 AND ist.id=?2", tenant, istId);
        if (ist == null) {
            throw new IllegalArgumentException("Instance template does not exists. It may have been deleted.");
        }
        return convertToDTOAndEnrich(ist);
    }

    /**
     * Builds a new list on every call. Any node type except "apideployer" (compared ignoring case,
     * with null counting as a mismatch) gets SETUP_GRAPHICS_EXPORT first. For example,
     * "APIDeployer" yields six actions and "design" yields seven.
     */
    public static List<SetupAction> getHiddenSetupActions(String dssNodeType) {
        List<SetupAction> ret = new ArrayList<>();
        if (! "apideployer".equalsIgnoreCase(dssNodeType)) {
            ret.add(new SetupAction(SetupAction.SetupActionType.SETUP_GRAPHICS_EXPORT));
        }
        ret.add(new SetupAction(SetupAction.SetupActionType.SETUP_RUNTIME_DATABASE));
        ret.add(new SetupAction(SetupAction.SetupActionType.SETUP_MEMORY_SETTINGS));
        ret.add(new SetupAction(SetupAction.SetupActionType.SETUP_MUS_AUTOCREATE));
        ret.add(new SetupAction(SetupAction.SetupActionType.SETUP_UI_CUSTOMIZATION));
        ret.add(new SetupAction(SetupAction.SetupActionType.SETUP_INSTANCE_NAME));
        ret.add(new SetupAction(SetupAction.SetupActionType.SETUP_SECURE_COOKIES));


        return ret;
    }

    /**
     * Runs inside its own read-write transaction. The DTO is mutated in place, because
     * encryptAddSSHKeyPrivateKey rewrites its private keys.
     */
    public InstanceSettingsTemplateDTO create(AuthCtx authCtx, String tenantId, InstanceSettingsTemplateDTO dto) {
        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            Tenant tenant = dbService.getThreadEM().find(Tenant.class, tenantId);
            assert tenant != null;

            InstanceSettingsTemplate ist = new InstanceSettingsTemplate();
            // A forcedID lets the caller choose the id. Otherwise the id is "ist-" followed by
            // SecretKeyGenerator.generate(12). Neither path checks for an existing template with
            // that id.
            if (dto.forcedID == null) {
                ist.setId("ist-" + SecretKeyGenerator.generate(12));
            } else {
               ist.setId(dto.forcedID);
            }
            ist.setTenant(tenant);


            InstanceSettingsTemplateUpdater instanceSettingsTemplateUpdater = new InstanceSettingsTemplateUpdater(cryptoService, ist);
            // Encryption must come before updater.update so the updater copies ciphertext rather
            // than plaintext keys into the entity.
            encryptAddSSHKeyPrivateKey(dto, tenant);
            instanceSettingsTemplateUpdater.update(authCtx, dto);

            // Commits before enriching, so the DTO is built from the stored state.
            rwt.getThreadEM().persist(ist);
            rwt.commit();

            return convertToDTOAndEnrich(ist);
        }
    }

    /**
     * Unlike create, this opens no transaction and does not commit. It only persists through the
     * thread entity manager.
     */
    public UpdateInstanceSettingsTemplateResult update(AuthCtx authCtx, String tenantId, InstanceSettingsTemplateDTO dto) {
        Tenant tenant = dbService.getThreadEM().find(Tenant.class, tenantId);
        assert tenant != null;
        InstanceSettingsTemplate ist = dbService.getSingleResult(InstanceSettingsTemplate.class, "SELECT ist from instancesettingstemplate ist where ist.tenant=?1 AND ist.id=?2", tenant, dto.id);
        if (ist == null) {
            throw new IllegalArgumentException("Unknown IST: " + dto.id);
        }
        InstanceSettingsTemplateUpdater updater = new InstanceSettingsTemplateUpdater(cryptoService, ist);

        encryptAddSSHKeyPrivateKey(dto, tenant);
        updater.update(authCtx, dto);

        dbService.getThreadEM().persist(ist);

        UpdateInstanceSettingsTemplateResult result = new UpdateInstanceSettingsTemplateResult();
        result.ist = convertToDTOAndEnrich(ist);
        // requiredAction and impactedInstances are set only when the updater flagged an action and
        // at least one instance actually needs it. Otherwise they keep the result object's
        // defaults.
        if (updater.requiresAction != UpdateAction.NO_ACTION_REQUIRED) {
            List<UpdateInstanceSettingsTemplateResult.LogicalInstanceRef> impactedInstances = computeImpactedInstances(updater.requiresAction, ist);
            if (! impactedInstances.isEmpty()) {
                result.requiredAction = updater.requiresAction;
                result.impactedInstances = impactedInstances;
            }
        }

        return result;
    }

    /**
     * Collects the current physical instance of each logical instance that uses the template,
     * fetches their cloud state in one call, and ignores machines that no longer exist. Reboot and
     * replay matter only for machines that are up, while reprovision counts every existing
     * machine. For example, with three instances (one unprovisioned, one stopped, one running),
     * REQUIRES_REBOOT yields one ref and REQUIRES_REPROVISION yields two.
     */
    private List<UpdateInstanceSettingsTemplateResult.LogicalInstanceRef> computeImpactedInstances(UpdateAction requiresAction, InstanceSettingsTemplate ist) {
        List<PhysicalInstance> impactedInstances = new ArrayList<>();
        for(LogicalInstance li : dbService.listResults(LogicalInstance.class, "SELECT li from logicalinstance li where li.instanceSettingsTemplate=?1", ist)) {
            if (li.getCurrentPhysicalInstance() != null) {
                impactedInstances.add(li.getCurrentPhysicalInstance());
            }
        }

        List<UpdateInstanceSettingsTemplateResult.LogicalInstanceRef> result = new ArrayList<>();
        // Skips the cloud call entirely when no instance is provisioned.
        if (! impactedInstances.isEmpty()) {
            for (PhysicalInstanceCloudState impactedInstanceState : cloudInstanceService.getPhysicalInstancesCloudState(ist.getTenant(), impactedInstances)) {
                if (impactedInstanceState.cloudMachineExists) {
                    LogicalInstance li = impactedInstanceState.physicalInstance.getLogicalInstance();
                    switch (requiresAction) {
                        case REQUIRES_REPLAY_SETUP_ACTIONS:
                        case REQUIRES_REBOOT:
                            if (impactedInstanceState.cloudMachineIsUp) {
                                result.add(new UpdateInstanceSettingsTemplateResult.LogicalInstanceRef(li.getId(), li.getLabel()));
                            }
                            break;
                        case REQUIRES_REPROVISION:
                            result.add(new UpdateInstanceSettingsTemplateResult.LogicalInstanceRef(li.getId(), li.getLabel()));
                            break;
                        // Any other action value, such as NO_ACTION_REQUIRED, adds nothing.
                        default:
                            break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * A missing template throws, but usage is reported as a failed CommandResult. The checks run
     * in a fixed order, and only the first culprit found is named.
     */
    public CommandResult delete(String tenantId,String istId) {
        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            Tenant tenant = rwt.getThreadEM().find(Tenant.class, tenantId);
            assert tenant != null;

            InstanceSettingsTemplate ist = dbService.getSingleResult(InstanceSettingsTemplate.class, "SELECT ist from instancesettingstemplate ist where ist.tenant=?1 AND ist.id=?2", tenant, istId);
            if (ist == null) {
                throw new IllegalArgumentException("Instance template does not exists. It may have already been deleted.");
            }

            // Any logical instance based on the template blocks deletion.
            List<LogicalInstance> instanceList = dbService.listResults(LogicalInstance.class, "SELECT li from logicalinstance li where li.instanceSettingsTemplate=?1", ist);
            if (instanceList.size() > 0) {
                String culpritInstance = instanceList.get(0).getLabel();
                return templateInUseError("The instance \"%s\" is based on this template. Only templates without any usage can be deleted.", culpritInstance);
            }
            // Only the first creation state that references the template is examined. It blocks
            // deletion as a physical instance's state, as a snapshot's state, or, failing both, as
            // an orphan reported by its id.
            List<PhysicalInstanceCreationState> picsList = dbService.listResults(PhysicalInstanceCreationState.class, "SELECT pics from physicalinstancecreationstate pics where pics.instanceSettingsTemplate=?1", ist);
            if (picsList.size() > 0) {
                PhysicalInstanceCreationState picsCulprit = picsList.get(0);
                List<PhysicalInstance> piList = dbService.listResults(PhysicalInstance.class, "SELECT pi from physicalinstance pi where pi.creationState=?1", picsCulprit);
                if (piList.size() > 0) {
                    String culpritInstance = piList.get(0).getLogicalInstance().getLabel();
                    return templateInUseError("The instance \"%s\" is currently provisioned using this template. Only templates without any usage can be deleted.", culpritInstance);
                }
                List<DataVolumeSnapshot> dvsList = dbService.listResults(DataVolumeSnapshot.class, "SELECT dvs from DataVolumeSnapshot dvs where dvs.creationState=?1", picsCulprit);
                if (dvsList.size() > 0) {
                    DataVolumeSnapshot snapshot = dvsList.get(0);
                    String culpritInstance = snapshot.getLogicalInstance().getLabel();
                    String snapshotDescription = snapshot.getDescription();
                    // Formats the snapshot date in UTC with milliseconds and a zone offset so the
                    // message gives an exact creation time.
                    String snapshotDate = DKUDateUtils.formatUTC(snapshot.getCreationDate(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                    return templateInUseError("The instance \"%s\" has a snapshot that references it (\"%s\" created on %s). Only templates without any usage can be deleted.",
                            culpritInstance, snapshotDescription, snapshotDate);
                }

                int culpridId = picsList.get(0).getId();
                return templateInUseError("The PhysicalInstanceCreationState id=%d references this template. Contact an administrator to delete it.", culpridId);
            }
            // Reached only when nothing references the template. Every earlier return leaves the
            // try block without committing.
            rwt.getThreadEM().remove(ist);
            rwt.commit();
            return CommandResult.withSuccess(true);
        }
    }

    /**
     * Formats the message with String.format and attaches it as a fatal ERR_TEMPLATE_IN_USE status
     * to a result whose success flag is false.
     */
    private static CommandResult templateInUseError(String errMsgFormat, Object... args) {
        CommandResult result = CommandResult.withSuccess(false);
        result.statusMessages.withFatal(FMServerCodes.ERR_TEMPLATE_IN_USE, String.format(errMsgFormat, args));
        return result;
    }

    /**
     * Replaces each non-blank privateKey of an ADD_SSH_KEY action, in place, with its encryption
     * under the tenant master key. Missing or blank keys are left alone. The storage mode is not
     * checked, so every action that carries a key is encrypted. Running it twice on the same DTO
     * would encrypt the ciphertext again, so create and update each call it once.
     */
    public void encryptAddSSHKeyPrivateKey(InstanceSettingsTemplateDTO dto, Tenant tenant) {
        if (dto.setupActions != null) {
            dto.setupActions.stream()
                    .filter(s->  s.type == SetupAction.SetupActionType.ADD_SSH_KEY)
                    .forEach(s -> {
                        JsonElement privateKey = s.params.get(SETUP_ACTION_ADD_SSH_KEY_PARAM_KEY_PRIVATE_KEY);
                        if (privateKey != null && StringUtils.isNotBlank(privateKey.getAsString())) {
                            s.params.remove(SETUP_ACTION_ADD_SSH_KEY_PARAM_KEY_PRIVATE_KEY);
                            s.params.add(SETUP_ACTION_ADD_SSH_KEY_PARAM_KEY_PRIVATE_KEY, new JsonPrimitive(cryptoService.encryptUsingTenantMasterKey(tenant, privateKey.getAsString())));
                        }
            });
        }
    }

    /**
     * The inverse of encryptAddSSHKeyPrivateKey, but only for actions whose storageMode is
     * INLINE_ENCRYPTED. Each ADD_SSH_KEY action must carry a storageMode param, because it is read
     * with getAsString.
     */
    public void decryptSecrets(InstanceSettingsTemplateDTO dto, Tenant tenant) {
        if (dto.setupActions != null) {
            dto.setupActions.stream()
                    .filter(s ->  s.type == SetupAction.SetupActionType.ADD_SSH_KEY)
                    // only decrypt if storage mode is inline
                    .filter(s -> SETUP_ACTION_ADD_SSH_KEY_PARAM_VALUE_STORAGE_MODE_INLINE.equals(s.params.get(SETUP_ACTION_ADD_SSH_KEY_PARAM_KEY_STORAGE_MODE).getAsString()))
                    .forEach(s -> {
                        JsonElement privateKey = s.params.get(SETUP_ACTION_ADD_SSH_KEY_PARAM_KEY_PRIVATE_KEY);
                        s.params.remove(SETUP_ACTION_ADD_SSH_KEY_PARAM_KEY_PRIVATE_KEY);
                        s.params.add(SETUP_ACTION_ADD_SSH_KEY_PARAM_KEY_PRIVATE_KEY, new JsonPrimitive(cryptoService.decryptUsingTenantMasterKey(tenant, privateKey.getAsString())));
                    });
        }
    }

    /**
     * Moves the template's secrets from the current tenant's encryption setup to the updated one.
     * A value is decrypted only when the current tenant can encrypt, and is otherwise taken as
     * plaintext. It is then encrypted for the updated tenant if that tenant can encrypt, or else
     * stored as plaintext. For example, with current unable and updated able, a stored "abc"
     * becomes encrypt(updated, "abc"). Returns true whenever anything was rewritten.
     */
    public boolean updateEncryption(InstanceSettingsTemplate template, Tenant current, Tenant updated) {
        // Encryption of the AWS secret
        String key = template.getDaltetraAwsSecretAccessKey();
        boolean currentAbleToEncrypt = cryptoService.isAbleToEncrypt(current);
        boolean changed = false;
        // A null or empty AWS secret is skipped and does not count as a change.
        if (StringUtils.isNotEmpty(key)) {
            String plainKey = currentAbleToEncrypt ? cryptoService.decrypt(current, key) : key;
            if (cryptoService.isAbleToEncrypt(updated)) {
                template.setDaltetraAwsSecretAccessKey(cryptoService.encrypt(updated, plainKey));
            } else {
                template.setDaltetraAwsSecretAccessKey(plainKey);
            }
            changed = true;
        }

        // Encryption of the inline encrypted SSH setup action
        SetupAction.SetupActionList actions = JSonHelper.parseJsonSetupActions(template.getSetupActions());
        // Same filter as decryptSecrets, so every ADD_SSH_KEY action must have a storageMode
        // param.
        List<SetupAction> inlineSshActions = actions.stream()
                .filter(s -> s.type == SetupAction.SetupActionType.ADD_SSH_KEY)
                .filter(s -> SETUP_ACTION_ADD_SSH_KEY_PARAM_VALUE_STORAGE_MODE_INLINE.equals(s.params.get(SETUP_ACTION_ADD_SSH_KEY_PARAM_KEY_STORAGE_MODE).getAsString()))
                .collect(Collectors.toList());
        inlineSshActions.forEach(s -> updateEncryption(s.params, current, updated, currentAbleToEncrypt));
        // Setup actions are re-serialized whenever the AWS secret changed or any inline SSH action
        // exists, even if only one of the two was touched.
        if (changed || !inlineSshActions.isEmpty()) {
            template.setSetupActions(JSonHelper.toJsonString(actions));
            return true;
        }
        return false;
    }

    /**
     * Applies the same decrypt-then-re-encrypt rule to a single SSH action. The current tenant's
     * ability is computed once by the caller, while the updated tenant's ability is checked on
     * each call.
     */
    private void updateEncryption(JsonObject params, Tenant current, Tenant updated, boolean currentAbleToEncrypt) {
        String key = params.get(SETUP_ACTION_ADD_SSH_KEY_PARAM_KEY_PRIVATE_KEY).getAsString();
        String plainKey = currentAbleToEncrypt ? cryptoService.decrypt(current, key) : key;
        params.remove(SETUP_ACTION_ADD_SSH_KEY_PARAM_KEY_PRIVATE_KEY);
        key = cryptoService.isAbleToEncrypt(updated) ? cryptoService.encrypt(updated, plainKey) : plainKey;
        params.add(SETUP_ACTION_ADD_SSH_KEY_PARAM_KEY_PRIVATE_KEY, new JsonPrimitive(key));
    }

    /**
     * Copies the entity's fields into a new DTO. The AWS secret access key value itself is not
     * copied, only its secret name. Setup actions are parsed from stored JSON, so SSH keys stay in
     * their stored form. The usage counts are left for convertToDTOAndEnrich.
     */
    private InstanceSettingsTemplateDTO convertToDTO(InstanceSettingsTemplate ist) {
        InstanceSettingsTemplateDTO dto = new InstanceSettingsTemplateDTO();
        dto.id = ist.getId();
        dto.label = ist.getLabel();
        dto.description = ist.getDescription();
        dto.setupActions = JSonHelper.parseJsonSetupActions(ist.getSetupActions());
        dto.license = ist.getLicense();
        dto.awsKeyPairName = ist.getAwsKeyPairName();
        dto.azureSshKey = ist.getAzureSshKey();
        dto.startupInstanceProfileArn = ist.getStartupInstanceProfileArn();
        dto.runtimeInstanceProfileArn = ist.getRuntimeInstanceProfileArn();
        dto.startupManagedIdentity = ist.getStartupManagedIdentity();
        dto.runtimeManagedIdentity = ist.getRuntimeManagedIdentity();
        dto.startupServiceAccount = ist.getStartupServiceAccount();
        dto.restrictAwsMetadataServerAccess = ist.isRestrictAwsMetadataServerAccess();
        dto.restrictGcpMetadataServerAccess = ist.isRestrictGcpMetadataServerAccess();
        dto.gcpBlockProjectWideKeys = ist.isGcpBlockProjectWideKeys();
        dto.gcpSshKey = ist.getGcpSshKey();
        dto.restrictAzureMetadataServerAccess = ist.isRestrictAzureMetadataServerAccess();
        dto.daltetraAwsAPIAccessMode = ist.getDaltetraAWSAPIAccessMode();
        dto.daltetraAwsKeypairStorageMode = ist.getDaltetraAwsKeypairStorageMode();
        dto.daltetraAwsAccessKeyId = ist.getDaltetraAwsAccessKeyId();
        dto.daltetraAwsSecretAccessKeyAwsSecretName = ist.getDaltetraAwsSecretAccessKeyAwsSecretName();
        return dto;
    }

    /**
     * nbInstances counts every logical instance referencing the template, and
     * nbInstancesProvisioned counts those with a current physical instance. For example, four
     * referencing instances with one provisioned give 4 and 1.
     */
    private InstanceSettingsTemplateDTO convertToDTOAndEnrich(InstanceSettingsTemplate ist) {
        InstanceSettingsTemplateDTO dto = convertToDTO(ist);

        List<LogicalInstance> instanceList = dbService.listResults(LogicalInstance.class, "SELECT li from logicalinstance li where li.instanceSettingsTemplate=?1", ist);
        dto.nbInstances = instanceList.size();
        dto.nbInstancesProvisioned = filterProvisioned(instanceList).size();
        return dto;
    }

    /**
     * Returns a new list in input order, so the caller's list is unchanged.
     */
    private static List<LogicalInstance> filterProvisioned(List<LogicalInstance> instanceList) {
        List<LogicalInstance> result = new ArrayList<>();
        for (LogicalInstance li : instanceList) {
            if (li.getCurrentPhysicalInstance() != null) {
                result.add(li);
            }
        }
        return result;
    }
}
