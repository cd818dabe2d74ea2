/*
 * Stores, lists, updates and deletes each tenant's instance settings templates, and re-encrypts
 * their secrets when a tenant's key changes. Create and update pass the incoming DTO through
 * encryptAddSSHKeyPrivateKey before InstanceSettingsTemplateUpdater copies it onto the entity, so
 * SSH private keys in setup actions are stored encrypted with the tenant's key. Every DTO returned
 * is enriched with a count of the logical instances that use the template and of how many of them
 * have a current physical instance. Update asks the cloud service which running machines are
 * affected by the change. Delete refuses while any instance, creation state or snapshot still
 * references the template. Create and delete open their own read-write transaction, while the
 * other methods work through the thread's entity manager.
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
import com.daltetra.fm.model.SetupAction.SetupActionList;
import com.daltetra.fm.model.SetupAction.SetupActionType;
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
import com.daltetra.fm.server.db.DatabaseAccessService.ReadWriteTransaction;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.intellij.lang.annotations.PrintFormat;
import org.springframework.beans.factory.annotation.Autowired;

public class InstanceSettingsTemplateCRUDService {

	/**
	 * Keys and values inside the params JSON of an ADD_SSH_KEY setup action. A storageMode equal
	 * to INLINE_ENCRYPTED marks a private key held encrypted in the params themselves, and only
	 * those keys are decrypted or re-encrypted below.
	 */
	public static final String SETUP_ACTION_ADD_SSH_KEY_PARAM_KEY_PRIVATE_KEY = "privateKey";
	public static final String SETUP_ACTION_ADD_SSH_KEY_PARAM_KEY_ALIAS = "alias";
	public static final String SETUP_ACTION_ADD_SSH_KEY_PARAM_KEY_STORAGE_MODE = "storageMode";
	public static final String SETUP_ACTION_ADD_SSH_KEY_PARAM_VALUE_STORAGE_MODE_INLINE = "INLINE_ENCRYPTED";

	/**
	 * Gives the thread's entity manager, read-write transactions and the JPQL helpers used by
	 * every query here.
	 */
	@Autowired
	private DatabaseAccessService dbService;

	/**
	 * Encrypts and decrypts with a tenant's key, and is also handed to each
	 * InstanceSettingsTemplateUpdater.
	 */
	@Autowired
	private CloudCryptoService cryptoService;

	/**
	 * Used only to fetch cloud machine state when working out which instances an update affects.
	 */
	@Autowired
	private CloudInstanceService cloudInstanceService;


	
	/**
	 * The query filters by tenant, so templates of other tenants never appear. Each template costs
	 * one extra instance query during enrichment, and an empty list is returned when the tenant
	 * has none. The assert is checked only when JVM assertions are enabled.
	 */
	public List<InstanceSettingsTemplateDTO> list(String tenantId) {
		Tenant tenant = dbService.getThreadEM().find(Tenant.class, tenantId);
		assert(tenant != null);
		List<InstanceSettingsTemplateDTO> result = new ArrayList<>();
		List<InstanceSettingsTemplate> templates = dbService.listResults(InstanceSettingsTemplate.class, "SELECT ist from instancesettingstemplate ist where ist.tenant=?1", tenant);
		for (InstanceSettingsTemplate ist : templates) {
			result.add(convertToDTOAndEnrich(ist));
		}
		return result;
	}

	/**
	 * Both tenant and id appear in the query, so an id that belongs to another tenant is reported
	 * as missing, just like a deleted one.
	 */
	public InstanceSettingsTemplateDTO get(String tenantId, String istId) {
		Tenant tenant = dbService.getThreadEM().find(Tenant.class, tenantId);
		assert(tenant != null);
		InstanceSettingsTemplate ist = dbService.getSingleResult(InstanceSettingsTemplate.class, "SELECT ist from instancesettingstemplate ist where ist.tenant=?1 AND ist.id=?2", tenant, istId);
		if(ist == null){
			throw new IllegalArgumentException("Instance template does not exists. It may have been deleted.");
		}
		return convertToDTOAndEnrich(ist);
	}

	/**
	 * Builds a new list on each call: seven actions for the "apideployer" node type in any letter
	 * case, and eight otherwise, with graphics export first. A null node type gets all eight,
	 * because equalsIgnoreCase(null) is false.
	 */
	public static List<SetupAction> getHiddenSetupActions(String dssNodeType){
		List<SetupAction> ret = new ArrayList<>();
		if(!"apideployer".equalsIgnoreCase(dssNodeType)) {
			ret.add(new SetupAction(SetupActionType.SETUP_GRAPHICS_EXPORT));
		}
		ret.add(new SetupAction(SetupActionType.SETUP_RUNTIME_DATABASE));
		ret.add(new SetupAction(SetupActionType.SETUP_MEMORY_SETTINGS));
		ret.add(new SetupAction(SetupActionType.SETUP_MUS_AUTOCREATE));
		ret.add(new SetupAction(SetupActionType.SETUP_UI_CUSTOMIZATION));
		ret.add(new SetupAction(SetupActionType.SETUP_INSTANCE_NAME));
		ret.add(new SetupAction(SetupActionType.SETUP_SECURE_COOKIES));
		ret.add(new SetupAction(SetupActionType.UPDATE_DSS_PORT));
		return ret;
	}

	public InstanceSettingsTemplateDTO create(AuthCtx authCtx, String tenantId, InstanceSettingsTemplateDTO dto) {
		try (ReadWriteTransaction rwt = dbService.rwTransaction()) {
			Tenant tenant = dbService.getThreadEM().find(Tenant.class, tenantId);
			assert(tenant != null);
			InstanceSettingsTemplate ist = new InstanceSettingsTemplate();
			// Without a forced id, the id is "ist-" followed by 12 generated characters. A forced
			// id is used as given, with no check for an existing template.
			if (dto.forcedID == null) {
				ist.setId("ist-" + SecretKeyGenerator.generate(12));
			} else {
				ist.setId(dto.forcedID);
			}
			ist.setTenant(tenant);

			InstanceSettingsTemplateUpdater instanceSettingsTemplateUpdater = new InstanceSettingsTemplateUpdater(cryptoService, ist);

			// Must run before the updater so that it copies ciphertext onto the entity. This
			// rewrites the caller's DTO in place.
			encryptAddSSHKeyPrivateKey(dto, tenant);
			instanceSettingsTemplateUpdater.update(authCtx, tenant, dto);

			// Persisted only after the updater has filled every field, then committed. The
			// enriched DTO is built afterwards from the same entity.
			rwt.getThreadEM().persist(ist);
			rwt.commit();
			return convertToDTOAndEnrich(ist);
		}
	}

	/**
	 * Unlike create, this opens no transaction of its own and persists through the thread's entity
	 * manager. An unknown id or one from another tenant throws IllegalArgumentException.
	 */
	public UpdateInstanceSettingsTemplateResult update(AuthCtx authCtx, String tenantId, InstanceSettingsTemplateDTO dto) {
		Tenant tenant = dbService.getThreadEM().find(Tenant.class, tenantId);
		assert(tenant != null);
		InstanceSettingsTemplate ist = dbService.getSingleResult(InstanceSettingsTemplate.class, "SELECT ist from instancesettingstemplate ist where ist.tenant=?1 AND ist.id=?2", tenant, dto.id);
		if(ist == null){
			throw new IllegalArgumentException("Unknown IST: " + dto.id);
		}
		InstanceSettingsTemplateUpdater updater = new InstanceSettingsTemplateUpdater(cryptoService, ist);
		encryptAddSSHKeyPrivateKey(dto, tenant);
		updater.update(authCtx, tenant, dto);
		dbService.getThreadEM().persist(ist);

		UpdateInstanceSettingsTemplateResult result = new UpdateInstanceSettingsTemplateResult();
		result.ist = convertToDTOAndEnrich(ist);

		// requiredAction and impactedInstances are set only when at least one instance is really
		// affected. Otherwise the result keeps its default values even if the updater asked for an
		// action.
		if(updater.requiresAction != UpdateAction.NO_ACTION_REQUIRED) {
			List<UpdateInstanceSettingsTemplateResult.LogicalInstanceRef> impactedInstances = computeImpactedInstances(updater.requiresAction, ist);
			if(!impactedInstances.isEmpty()) {
				result.requiredAction = updater.requiresAction;
				result.impactedInstances = impactedInstances;
			}			
		}

		return result;
	}

	/**
	 * Collects the current physical instance of each logical instance built on the template and
	 * fetches their cloud state in a single call. Machines that no longer exist are skipped. A
	 * reboot or setup-action replay counts only machines that are up, whereas reprovisioning
	 * counts every existing machine. For example, with one stopped and one running machine,
	 * REQUIRES_REBOOT reports one instance and REQUIRES_REPROVISION reports two.
	 */
	private List<UpdateInstanceSettingsTemplateResult.LogicalInstanceRef> computeImpactedInstances(UpdateAction requiresAction, InstanceSettingsTemplate ist) {
		List<PhysicalInstance> impactedInstances = new ArrayList<>();
		for(LogicalInstance li : dbService.listResults(LogicalInstance.class, "SELECT li from logicalinstance li where li.instanceSettingsTemplate=?1", ist)) {
			if (li.getCurrentPhysicalInstance() != null) {
				impactedInstances.add(li.getCurrentPhysicalInstance());
			}
		}
		List<UpdateInstanceSettingsTemplateResult.LogicalInstanceRef> result = new ArrayList<>();
		// The cloud service is not called when no logical instance has a current physical
		// instance.
		if(!impactedInstances.isEmpty()) {
			for(PhysicalInstanceCloudState impactedInstanceState : cloudInstanceService.getPhysicalInstancesCloudState(ist.getTenant(), impactedInstances)) {
				if(impactedInstanceState.cloudMachineExists) {
					LogicalInstance li = impactedInstanceState.physicalInstance.getLogicalInstance();
					switch (requiresAction) {
						case REQUIRES_REBOOT:
						case REQUIRES_REPLAY_SETUP_ACTIONS:
							if(impactedInstanceState.cloudMachineIsUp) {
								result.add(new UpdateInstanceSettingsTemplateResult.LogicalInstanceRef(li.getId(), li.getLabel()));
							}
							break;
						case REQUIRES_REPROVISION:
							result.add(new UpdateInstanceSettingsTemplateResult.LogicalInstanceRef(li.getId(), li.getLabel()));
							break;
						case NO_ACTION_REQUIRED:
						default:
							break;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Usage is checked in a fixed order, and only the first reason found is reported: a logical
	 * instance built on the template, then a physical instance created with it, then a snapshot
	 * from that creation. The template is removed only when nothing references it.
	 */
	public CommandResult delete(String tenantId, String istId) {
		try (ReadWriteTransaction rwt = dbService.rwTransaction()) {
			Tenant tenant = rwt.getThreadEM().find(Tenant.class, tenantId);
			assert (tenant != null);
			InstanceSettingsTemplate ist = dbService.getSingleResult(InstanceSettingsTemplate.class, "SELECT ist from instancesettingstemplate ist where ist.tenant=?1 AND ist.id=?2", tenant, istId);
			if (ist == null) {
				throw new IllegalArgumentException("Instance template does not exists. It may have already been deleted.");
			}

			List<LogicalInstance> instanceList = dbService.listResults(LogicalInstance.class, "SELECT li from logicalinstance li where li.instanceSettingsTemplate=?1", ist);
			if (instanceList.size() > 0) {
				String culpritInstance = instanceList.get(0).getLabel();
				return templateInUseError("The instance \"%s\" is based on this template. Only templates without any usage can be deleted.", culpritInstance);
			}

			// check if some pics are still pointing at that instance template
			List<PhysicalInstanceCreationState> picsList = dbService.listResults(PhysicalInstanceCreationState.class, "SELECT pics from physicalinstancecreationstate pics where pics.instanceSettingsTemplate=?1", ist);
			// Only the first creation state found is examined for physical instances and
			// snapshots. The others only lead to the generic message below.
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
					// The creation date is shown in UTC with milliseconds and a zone offset.
					String snapshotDate = DKUDateUtils.formatUTC(snapshot.getCreationDate(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
					return templateInUseError("The instance \"%s\" has a snapshot that references it (\"%s\" created on %s). Only templates without any usage can be deleted.", culpritInstance, snapshotDescription, snapshotDate);
				}

				// Reached when a creation state still references the template but no physical
				// instance or snapshot points at it.
				int culpridId = picsList.get(0).getId();
				return templateInUseError("The PhysicalInstanceCreationState id=%d references this template. Contact an administrator to delete it.", culpridId);
			}

			rwt.getThreadEM().remove(ist);
			rwt.commit();
			return CommandResult.withSuccess(true);
		}
	}


	/**
	 * Replaces every non-blank privateKey of each ADD_SSH_KEY action with its ciphertext under the
	 * tenant's key, whatever the action's storageMode. Absent or blank keys are left untouched.
	 * Callers must pass plaintext, because a key that is already encrypted would be encrypted
	 * again.
	 */
	public void encryptAddSSHKeyPrivateKey(InstanceSettingsTemplateDTO dto, Tenant tenant) {
		if (dto.setupActions != null) {
			dto.setupActions.stream()
					.filter(s -> s.type == SetupActionType.ADD_SSH_KEY)
					.forEach(s -> {
						JsonElement privateKey = s.params.get(SETUP_ACTION_ADD_SSH_KEY_PARAM_KEY_PRIVATE_KEY);
						if (privateKey != null && StringUtils.isNotBlank(privateKey.getAsString())) {
							s.params.remove(SETUP_ACTION_ADD_SSH_KEY_PARAM_KEY_PRIVATE_KEY);
							s.params.add(SETUP_ACTION_ADD_SSH_KEY_PARAM_KEY_PRIVATE_KEY, new JsonPrimitive(cryptoService.encrypt(tenant, privateKey.getAsString())));
						}
					});
		}
	}

	/**
	 * Reverses the encryption, but only for actions whose storageMode is INLINE_ENCRYPTED. Each
	 * ADD_SSH_KEY action must carry a storageMode member, since Gson returns null for a missing
	 * member and getAsString would then throw.
	 */
	public void decryptSecrets(InstanceSettingsTemplateDTO dto, Tenant tenant) {
		if (dto.setupActions != null) {
			dto.setupActions.stream()
					.filter(s -> s.type == SetupActionType.ADD_SSH_KEY)
					.filter(s -> SETUP_ACTION_ADD_SSH_KEY_PARAM_VALUE_STORAGE_MODE_INLINE.equals(s.params.get(SETUP_ACTION_ADD_SSH_KEY_PARAM_KEY_STORAGE_MODE).getAsString()))
					.forEach(s -> {
						JsonElement privateKey = s.params.get(SETUP_ACTION_ADD_SSH_KEY_PARAM_KEY_PRIVATE_KEY);
						s.params.remove(SETUP_ACTION_ADD_SSH_KEY_PARAM_KEY_PRIVATE_KEY);
						s.params.add(SETUP_ACTION_ADD_SSH_KEY_PARAM_KEY_PRIVATE_KEY, new JsonPrimitive(cryptoService.decrypt(tenant, privateKey.getAsString())));
					});
		}
	}

	/**
	 * Update the encryption of all the encrypted variables
	 * @param template The instance settings template to process
	 * @param current The current tenant which used to encrypt/decrypt values
	 * @param updated The updated tenant which will used to encrypt values with its key
	 * @return true if an update was done
	 */
	public boolean updateEncryption(InstanceSettingsTemplate template, Tenant current, Tenant updated) {

		// Computed once and reused for the SSH keys. When the current tenant cannot encrypt,
		// stored values are taken to be plaintext.
		boolean currentAbleToEncrypt = cryptoService.isAbleToEncrypt(current);
		boolean updatedAny = false;

		// Encryption of the AWS secret
		String key = template.getDaltetraAwsSecretAccessKey();
		// A null or empty AWS secret is skipped and does not count as an update.
		if (StringUtils.isNotEmpty(key)) {
			String plainKey = currentAbleToEncrypt ? cryptoService.decrypt(current, key) : key;

			if (cryptoService.isAbleToEncrypt(updated)) {
				template.setDaltetraAwsSecretAccessKey(cryptoService.encrypt(updated, plainKey));
			} else {
				template.setDaltetraAwsSecretAccessKey(plainKey);
			}
			updatedAny = true;
		}

		// Encryption of the inline encrypted SSH setup action
		SetupActionList actions = JSonHelper.parseJsonSetupActions(template.getSetupActions());
		List<SetupAction> inlineActions = actions.stream()
				.filter(s -> s.type == SetupActionType.ADD_SSH_KEY)
				.filter(s -> SETUP_ACTION_ADD_SSH_KEY_PARAM_VALUE_STORAGE_MODE_INLINE.equals(s.params.get(SETUP_ACTION_ADD_SSH_KEY_PARAM_KEY_STORAGE_MODE).getAsString()))
				.collect(Collectors.toList());
		inlineActions.forEach(s -> updateEncryption(s.params, current, updated, currentAbleToEncrypt));
		template.setSetupActions(JSonHelper.toJsonString(actions));

		// For example, a template with no AWS secret and one inline SSH key returns true, while
		// one with only non-inline keys returns false, although its setup-action JSON was still
		// rewritten.
		return updatedAny || !inlineActions.isEmpty();
	}

	/**
	 * Covers four cases: the key is decrypted only if the current tenant can encrypt, and
	 * encrypted again only if the updated tenant can. For example, when the current tenant cannot
	 * encrypt and the updated one can, a stored plaintext key ends up encrypted with the updated
	 * tenant's key.
	 */
	private void updateEncryption(JsonObject params, Tenant current, Tenant updated, boolean currentAbleToEncrypt) {
		String key = params.get(SETUP_ACTION_ADD_SSH_KEY_PARAM_KEY_PRIVATE_KEY).getAsString();
		String plainKey = currentAbleToEncrypt ? cryptoService.decrypt(current, key) : key;
		params.remove(SETUP_ACTION_ADD_SSH_KEY_PARAM_KEY_PRIVATE_KEY);

		key = cryptoService.isAbleToEncrypt(updated) ? cryptoService.encrypt(updated, plainKey) : plainKey;
		params.add(SETUP_ACTION_ADD_SSH_KEY_PARAM_KEY_PRIVATE_KEY, new JsonPrimitive(key));
	}

	/**
	 * Copies the entity's fields one by one. The AWS secret access key is not copied, only its
	 * secret name. Setup actions are parsed from JSON as stored, so inline SSH private keys stay
	 * encrypted in the DTO.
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
		dto.dssPort = ist.getDssPort();
		dto.storiesEnabled = ist.getStoriesEnabled();
		return dto;
	}

	/**
	 * Uses one query for the template's logical instances. nbInstances counts all of them, and
	 * nbInstancesProvisioned counts those that currently have a physical instance.
	 */
	private InstanceSettingsTemplateDTO convertToDTOAndEnrich(InstanceSettingsTemplate ist) {
		InstanceSettingsTemplateDTO dto = convertToDTO(ist);
		List<LogicalInstance> instanceList = dbService.listResults(LogicalInstance.class, "SELECT li from logicalinstance li where li.instanceSettingsTemplate=?1", ist);
		dto.nbInstances = instanceList.size();
		dto.nbInstancesProvisioned = filterProvisioned(instanceList).size();
		return dto;
	}
	
	private static List<LogicalInstance> filterProvisioned(List<LogicalInstance> instanceList) {
		List<LogicalInstance> result = new ArrayList<>();
		for(LogicalInstance li : instanceList) {
			if (li.getCurrentPhysicalInstance() != null) {
				result.add(li);
			}
		}
		return result;
	}
	
	/**
	 * Builds an unsuccessful CommandResult carrying one fatal ERR_TEMPLATE_IN_USE message
	 * formatted with String.format. The PrintFormat annotation lets the IDE check that the
	 * arguments match the format placeholders.
	 */
	private static CommandResult templateInUseError(@PrintFormat String errMsgFormat, Object... args) {
		CommandResult result = CommandResult.withSuccess(false);
		result.statusMessages.withFatal(FMServerCodes.ERR_TEMPLATE_IN_USE, String.format(errMsgFormat, args));
		return result;
	}

	
}
