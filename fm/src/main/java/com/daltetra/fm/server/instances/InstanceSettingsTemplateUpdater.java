/*
 * Applies the edits from a template DTO onto an existing instance settings template entity, and
 * records in requiresAction how disruptive the change is for running instances. update copies each
 * field through process, which compares the old and new values and folds the field's impact level
 * into requiresAction with UpdateAction.max instead of overwriting it. Setup actions are stored as
 * JSON. They are decoded and split into SSH keys, system packages, Ansible tasks per stage, and
 * all remaining actions, and each group is compared by its own rule. requiresAction is only
 * meaningful after update has run on this instance.
 */
package com.daltetra.fm.server.instances;

import static com.daltetra.fm.model.published.UpdateAction.REQUIRES_REBOOT;
import static com.daltetra.fm.model.published.UpdateAction.REQUIRES_REPLAY_SETUP_ACTIONS;
import static com.daltetra.fm.model.published.UpdateAction.REQUIRES_REPROVISION;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dss.shadelib.com.google.common.annotations.VisibleForTesting;
import com.daltetra.dss.shadelib.com.google.common.collect.HashMultimap;
import com.daltetra.dss.shadelib.com.google.common.collect.Multimap;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormat;
import com.daltetra.fm.cloud.CloudCryptoService;
import com.daltetra.fm.model.SetupAction;
import com.daltetra.fm.model.SetupAction.SetupActionList;
import com.daltetra.fm.model.SetupAction.SetupActionType;
import com.daltetra.fm.model.db.InstanceSettingsTemplate;
import com.daltetra.fm.model.db.InstanceSettingsTemplate.DaltetraAWSKeypairStorageMode;
import com.daltetra.fm.model.published.InstanceSettingsTemplateDTO;
import com.daltetra.fm.model.published.UpdateAction;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Determines reprovisioning/reboot action, if any, based on changes made to an instance settings template
 */
class InstanceSettingsTemplateUpdater {
    /**
     * Used only to encrypt an inline AWS secret access key with the tenant's master key before it
     * is compared and stored.
     */
    private final CloudCryptoService cryptoService;
    /**
     * The entity is mutated in place by update, so callers read the new values from this same
     * object.
     */
    public InstanceSettingsTemplate ist;

    // At each process call below, requiresAction may be increased
    public UpdateAction requiresAction = UpdateAction.NO_ACTION_REQUIRED;

    public InstanceSettingsTemplateUpdater(CloudCryptoService cryptoService, InstanceSettingsTemplate ist) {
        this.cryptoService = cryptoService;
        this.ist = ist;
    }

    /**
     * Every processed field takes the DTO value even when it is null, so a null in the DTO clears
     * the stored value and counts as a change. Label and description bypass process and never
     * affect requiresAction.
     */
    public void update(AuthCtx authCtx, InstanceSettingsTemplateDTO dto) {
        // a default label is attributed when none is given
        ist.setLabel(withDefaultInstanceSettingsTemplateLabel(authCtx, dto.label));
        ist.setDescription(dto.description);

        // The stored JSON string is compared against the DTO's action list, and the result is
        // re-serialized from the DTO list.
        ist.setSetupActions(processSetupActions(ist.getSetupActions(), dto.setupActions));
        ist.setAwsKeyPairName(process(ist.getAwsKeyPairName(), dto.awsKeyPairName, REQUIRES_REPROVISION));
        ist.setAzureSshKey(process(ist.getAzureSshKey(), dto.azureSshKey, REQUIRES_REPROVISION));
        ist.setLicense(process(ist.getLicense(), dto.license, REQUIRES_REBOOT));

        ist.setStartupInstanceProfileArn(process(ist.getStartupInstanceProfileArn(), dto.startupInstanceProfileArn, REQUIRES_REPROVISION));
        ist.setRuntimeInstanceProfileArn(process(ist.getRuntimeInstanceProfileArn(), dto.runtimeInstanceProfileArn, REQUIRES_REPROVISION));
        ist.setStartupManagedIdentity(process(ist.getStartupManagedIdentity(), dto.startupManagedIdentity, REQUIRES_REPROVISION));
        ist.setRuntimeManagedIdentity(process(ist.getRuntimeManagedIdentity(), dto.runtimeManagedIdentity, REQUIRES_REPROVISION));
        ist.setStartupServiceAccount(process(ist.getStartupServiceAccount(), dto.startupServiceAccount, REQUIRES_REPROVISION));

        ist.setRestrictAwsMetadataServerAccess(process(ist.isRestrictAwsMetadataServerAccess(), dto.restrictAwsMetadataServerAccess, REQUIRES_REPROVISION));
        ist.setRestrictGcpMetadataServerAccess(process(ist.isRestrictGcpMetadataServerAccess(), dto.restrictGcpMetadataServerAccess, REQUIRES_REPROVISION));
        ist.setGcpSshKey(process(ist.getGcpSshKey(), dto.gcpSshKey, REQUIRES_REPROVISION));
        ist.setGcpBlockProjectWideKeys(process(ist.isGcpBlockProjectWideKeys(), dto.gcpBlockProjectWideKeys, REQUIRES_REPROVISION));
        ist.setRestrictAzureMetadataServerAccess(process(ist.isRestrictAzureMetadataServerAccess(), dto.restrictAzureMetadataServerAccess, REQUIRES_REPROVISION));

        ist.setDaltetraAWSAPIAccessMode(process(ist.getDaltetraAWSAPIAccessMode(), dto.daltetraAwsAPIAccessMode, REQUIRES_REPROVISION));
        ist.setDaltetraAwsKeypairStorageMode(process(ist.getDaltetraAwsKeypairStorageMode(), dto.daltetraAwsKeypairStorageMode, REQUIRES_REPROVISION));
        ist.setDaltetraAwsAccessKeyId(process(ist.getDaltetraAwsAccessKeyId(), dto.daltetraAwsAccessKeyId, REQUIRES_REPROVISION));
        // The secret is replaced only when a non-blank secret is supplied in INLINE_ENCRYPTED
        // mode. Otherwise the stored value is left untouched and no action is recorded for it.
        if (StringUtils.isNotBlank(dto.daltetraAwsSecretAccessKey)
                && dto.daltetraAwsKeypairStorageMode == DaltetraAWSKeypairStorageMode.INLINE_ENCRYPTED) {
            String encryptedKey = cryptoService.encryptUsingTenantMasterKey(ist.getTenant(), dto.daltetraAwsSecretAccessKey);
            // The comparison is between the stored ciphertext and the freshly encrypted value, not
            // between plaintexts.
            ist.setDaltetraAwsSecretAccessKey(process(ist.getDaltetraAwsSecretAccessKey(), encryptedKey, REQUIRES_REPROVISION));
        }
        // Unlike the secret itself, the secret name is always overwritten from the DTO.
        ist.setDaltetraAwsSecretAccessKeyAwsSecretName(process(ist.getDaltetraAwsSecretAccessKeyAwsSecretName(),
                dto.daltetraAwsSecretAccessKeyAwsSecretName, REQUIRES_REPROVISION));

    }

    /**
     * Compares the current setup actions with the new ones and returns the new actions serialized as JSON.
     *
     * Note: may update requiresAction
     */
    @VisibleForTesting
    String processSetupActions(String currentSetupActions, SetupActionList newActions) {
        // The collectors and the filter below all accept a null list, which they treat as empty,
        // so a missing current or new list compares as having no actions.
        SetupActionList currentActions = JSonHelper.parseJsonSetupActions(currentSetupActions);

        // The keys, packages and Ansible tasks are compared as sets, so their order and duplicates
        // are ignored.
        processSshKeys(currentActions, newActions);
        processSystemPackages(currentActions, newActions);
        processAnsibleTasks(currentActions, newActions);

        // Everything not handled above falls through to a whole-list comparison.
        processOtherActions(currentActions, newActions);

        // Keep actions for further processing in the caller
        return JSonHelper.toJsonString(newActions);
    }

    /**
     * Compare all setup action while ignoring specific action types.
     *
     * Any change to another action will return the REQUIRES_REPROVISION update action level.
     */
    private void processOtherActions(SetupActionList currentActions, SetupActionList newActions) {
        // Filtering keeps the original order of the remaining actions.
        final SetupActionList currentOtherActions = filterOtherActions(currentActions);
        final SetupActionList newOtherActions = filterOtherActions(newActions);
        // The lists are compared as serialized text, so any difference in the remaining actions or
        // their parameters that shows up in the JSON raises the level to reprovisioning. The
        // return value is discarded because only the side effect on requiresAction is wanted here.
        process(JSonHelper.toJsonString(currentOtherActions), JSonHelper.toJsonString(newOtherActions), REQUIRES_REPROVISION);
    }

    /**
     * Returns newValue and update the required action if it differs from currentValue
     */
    private <T> T process(T currentValue, T newValue, UpdateAction impactOfChange) {
        // Objects.equals handles nulls: null against null is no change, while null against an
        // empty string is a change.
        if (!Objects.equals(currentValue, newValue)) {
            requiresAction = requiresAction.max(impactOfChange);
        }
        return newValue;
    }

    /**
     * Update requiresAction based on changes made to ssh keys in setup actions
     */
    private void processSshKeys(SetupActionList currentActions, SetupActionList newActions) {
        processSets(collectSshKeys(currentActions), collectSshKeys(newActions), REQUIRES_REPLAY_SETUP_ACTIONS);
    }

    /**
     * Update requiresAction based on changes made to system packages in setup actions
     */
    private void processSystemPackages(SetupActionList currentActions, SetupActionList newActions) {
        processSets(collectSystemPackages(currentActions), collectSystemPackages(newActions), REQUIRES_REPLAY_SETUP_ACTIONS);
    }

    /**
     * Updates requiresAction: reprovisioning if items were removed, impactAddition if items were only added
     */
    private void processSets(Set<String> currentItems, Set<String> newItems, UpdateAction impactAddition) {
        // A removal wins over an addition. For example, current {a,b} and new {a,c} gives
        // REQUIRES_REPROVISION because b is missing. Current {a} and new {a,b} gives
        // impactAddition. Equal sets leave requiresAction unchanged.
        if (!newItems.containsAll(currentItems)) {
            // Item was deleted, reprovisioning is required
            requiresAction = requiresAction.max(REQUIRES_REPROVISION);
        } else if (!currentItems.containsAll(newItems)) {
            // Items were added, set has been enlarged
            requiresAction = requiresAction.max(impactAddition);
        }
    }

    /**
     * Update requiresAction based on changes made to ansible tasks in setup actions
     */
    private void processAnsibleTasks(SetupActionList currentActions, SetupActionList newActions) {
        // Tasks are keyed by stage, and the same text under two stages counts once per stage.
        final Multimap<String, String> currentAnsibleTasks = collectAnsibleTasks(currentActions);
        final Multimap<String, String> newAnsibleTasks = collectAnsibleTasks(newActions);

        // If ansible tasks have been added in the *before_install* stage, this requires a reprovisioning to take effect
        processSets(tasksForStage(currentAnsibleTasks, "before_install"), tasksForStage(newAnsibleTasks, "before_install"),
                REQUIRES_REPROVISION);

        // If ansible tasks have been added to *after_install* or *after_service_open* stages, this requires a reboot
        processSets(tasksForStage(currentAnsibleTasks, "after_install"), tasksForStage(newAnsibleTasks, "after_install"), REQUIRES_REBOOT);
        processSets(tasksForStage(currentAnsibleTasks, "after_service_open"), tasksForStage(newAnsibleTasks, "after_service_open"),
                REQUIRES_REBOOT);

        // If ansible tasks have been added to *after_dss_startup* stages, this requires a replay of setup actions
        processSets(tasksForStage(currentAnsibleTasks, "after_dss_startup"), tasksForStage(newAnsibleTasks, "after_dss_startup"),
                REQUIRES_REPLAY_SETUP_ACTIONS);
    }

    /**
     * Guava's Multimap.get returns an empty collection for an absent key, so a stage with no tasks
     * compares as an empty set.
     */
    private static Set<String> tasksForStage(Multimap<String, String> ansibleTasks, String stage) {
        return new HashSet<>(ansibleTasks.get(stage));
    }

    /**
     * Actions without an sshKey parameter, or with a blank one, are ignored. A key repeated across
     * actions collapses into one entry, so adding a duplicate of an existing key is not a change.
     */
    private static Set<String> collectSshKeys(SetupActionList setupActions) {
        Set<String> result = new HashSet<>();
        if (setupActions != null) {
            for (SetupAction action : setupActions) {
                if (action.type == SetupActionType.ADD_AUTHORIZED_KEY) {
                    JsonPrimitive jsonSshKey = action.params.getAsJsonPrimitive("sshKey");
                    String sshKey = jsonSshKey == null ? "" : jsonSshKey.getAsString();
                    if (StringUtils.isNotBlank(sshKey)) {
                        result.add(sshKey);
                    }
                }
            }
        }
        return result;
    }

    private static Set<String> collectSystemPackages(SetupActionList setupActions) {
        Set<String> result = new HashSet<>();
        if (setupActions != null) {
            for (SetupAction action : setupActions) {
                // Blank package names are skipped, so adding an empty entry to a package list is
                // not seen as a change.
                if (action.type == SetupActionType.INSTALL_SYSTEM_PACKAGES) {
                    JsonArray jsonPackages = action.params.getAsJsonArray("packages");
                    for (JsonElement jsonPackage : jsonPackages) {
                        String packageName = jsonPackage.getAsString();
                        if (StringUtils.isNotBlank(packageName)) {
                            result.add(packageName);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Each task body is compared as one whole string. Editing a task's text therefore shows up as
     * one removal plus one addition, which forces reprovisioning through processSets.
     */
    private static Multimap<String, String> collectAnsibleTasks(SetupActionList setupActions) {
        Multimap<String, String> result = HashMultimap.create();
        if (setupActions != null) {
            for (SetupAction action : setupActions) {
                if (action.type == SetupActionType.RUN_ANSIBLE_TASKS) {
                    JsonPrimitive jsonStage = action.params.getAsJsonPrimitive("stage");
                    JsonPrimitive jsonAnsibleTask = action.params.getAsJsonPrimitive("ansibleTasks");
                    // An action without a stage parameter is filed under after_dss_startup.
                    String stage = jsonStage == null ? "after_dss_startup" : jsonStage.getAsString();
                    String content = jsonAnsibleTask == null ? "" : jsonAnsibleTask.getAsString();
                    // Actions with empty task content are dropped, so they never influence the
                    // stage sets.
                    if (StringUtils.isNotBlank(content)) {
                        result.put(stage, content);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Return a filtered SetupActionList without actions for which we have additional logic.
     */
    private static SetupActionList filterOtherActions(SetupActionList setupActions) {
        SetupActionList result = new SetupActionList();
        if (setupActions != null) {
            for (SetupAction action : setupActions) {
                // These three types are excluded because they are already compared by their
                // dedicated set rules.
                if (action.type != SetupActionType.INSTALL_SYSTEM_PACKAGES //
                        && action.type != SetupActionType.ADD_AUTHORIZED_KEY //
                        && action.type != SetupActionType.RUN_ANSIBLE_TASKS) {
                    result.add(action);
                }
            }
        }
        return result;
    }

    private static String withDefaultInstanceSettingsTemplateLabel(AuthCtx authCtx, String label) {
        // A blank label is replaced on every update, not just on creation. The text is built from
        // the server clock formatted with the pattern MMM dd yyyy and the caller's identifier.
        return StringUtils.isNotBlank(label) ? label
                : "Instance template created on " + DateTimeFormat.forPattern("MMM dd yyyy").print(DateTime.now()) + " by "
                        + authCtx.getIdentifier();
    }

}
