/*
 * Creates, updates, lists and deletes a tenant's check definitions, and keeps two kinds of related
 * rows in step: the check reporters linked to each definition (updated on both sides of the link)
 * and the element checks that tie a definition to each provisioned logical instance. Public
 * methods validate input, look up the tenant, open a read-write transaction, delegate to private
 * create, upsert and delete methods that all write through that same transaction, commit once and
 * convert the entities to DTOs. bulkUpsert instead works inside a transaction supplied by its
 * caller and does not commit it. The two instance hooks add or remove element checks when an
 * instance is provisioned or deprovisioned.
 */
package com.daltetra.fm.server.alerts;

import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.fm.model.db.CheckDefinition;
import com.daltetra.fm.model.db.CheckElementType;
import com.daltetra.fm.model.db.CheckReporter;
import com.daltetra.fm.model.db.ElementCheck;
import com.daltetra.fm.model.db.LogicalInstance;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.published.CheckDefinitionDTO;
import com.daltetra.fm.model.published.ProtoCheckDefinition;
import com.daltetra.fm.server.db.DatabaseAccessService.ReadWriteTransaction;
import com.daltetra.fm.server.instances.InstancesCRUDService;
import com.daltetra.fm.utils.APIInputValidator;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Service to manipulate CheckDefinition entity
 */
@Service
public class CheckDefinitionCRUDService {
    private static final DKULogger logger = DKULogger.getLogger("dku.fm.alerting.checkDefinitionCRUDService");

    /**
     * Messages passed to APIInputValidator when a check fails and returned to the API caller.
     */
    private static final String MSG_TENANT_ID_MISSING = "The tenant ID is missing.";
    private static final String MSG_CHECK_DEFINITION_CONFIGURATION_EMPTY = "The supplied check definition configuration is empty.";
    private static final String MSG_INCORRECT_JSON_SYNTAX_ERROR = "The JSON structure of the configuration supplied for a check definition does not match this alert group type.";
    private static final String MSG_INVALID_CHECK_DEFINITION_TYPE = "The type of one check definition is invalid";
    private static final String MSG_CHECK_TYPE_DOES_NOT_EXIST = "The supplied check type does not exist";
    private static final String MSG_CHECK_DEFINITION_CONFIGURATION_NULL = "The configuration associated with a check definition cannot be null.";
    private static final String MSG_CHECK_DEFINITIONS_EMPTY = "The supplied check definitions configuration is empty";

    @Autowired
    private AlertingDBService dbService;

    @Autowired
    private InstancesCRUDService instancesCRUDService;

    @Autowired
    private CheckDefinitionService checkDefinitionService;

    private void validateInput(String tenantId) {
        APIInputValidator.checkNotBlank(tenantId, MSG_TENANT_ID_MISSING);
    }

    /**
     * When validateImmutableFields is false (updates), type may be null and the stored type is
     * kept; create passes true because a new definition cannot be built without a type.
     */
    private void validateProto(ProtoCheckDefinition protoCheckDefinition, boolean validateImmutableFields) {
        APIInputValidator.checkNotNull(protoCheckDefinition, MSG_CHECK_DEFINITION_CONFIGURATION_EMPTY);

        if (validateImmutableFields) {
            APIInputValidator.checkNotNull(protoCheckDefinition.type, MSG_CHECK_TYPE_DOES_NOT_EXIST);
        }

        APIInputValidator.checkNotEmpty(protoCheckDefinition.configuration, MSG_CHECK_DEFINITION_CONFIGURATION_NULL);
    }

    private void setDefaultedProperties(ProtoCheckDefinition protoCheckDefinition, CheckDefinition checkDefinition) {
        // Only override the defaults when a value is supplied
        if (protoCheckDefinition.gracePeriodInSec != null) {
            checkDefinition.setGracePeriodInSec(protoCheckDefinition.gracePeriodInSec);
        }
        if (protoCheckDefinition.resendNotificationPeriodInSec != null) {
            checkDefinition.setResendNotificationPeriodInSec(protoCheckDefinition.resendNotificationPeriodInSec);
        }
    }

    /**
     * The type must already be set on the entity, because both the default version and the
     * sanitizer are chosen by it. The version is always reset to the type's default, so an update
     * also rewrites an older stored version. Only JSON syntax errors are turned into an
     * invalid-argument error; other exceptions from the sanitizer propagate unchanged.
     */
    private void setSanitizedConfiguration(ProtoCheckDefinition protoCheckDefinition, CheckDefinition checkDefinition) {

        checkDefinition.setConfigurationVersion(AlertingUtils.getCheckDefinitionConfigurationDefaultVersion(checkDefinition.getType()));

        try {
            // Get right sanitizer according to the type and version of the configuration
            checkDefinition.setConfiguration(checkDefinitionService
                            .getChecker(checkDefinition.getType(), checkDefinition.getConfigurationVersion())
                            .sanitizeConfiguration(protoCheckDefinition.configuration));
        } catch (JsonSyntaxException e) {
            logger.errorV(e, MSG_INCORRECT_JSON_SYNTAX_ERROR);
            APIInputValidator.throwInvalidArgumentException(MSG_INCORRECT_JSON_SYNTAX_ERROR);
        }
    }

    /**
     * Replaces the definition's reporter set with the reporters named in checkReporterIds and
     * updates the reverse side of each link, merging every touched reporter into the transaction.
     */
    private void validateAndSetCheckReporters(CheckDefinition checkDefinition,
                                              String tenantId,
                                              List<String> checkReporterIds,
                                              ReadWriteTransaction rwt) {

        APIInputValidator.checkListNotEmpty(checkReporterIds, "There should be at least a check reporter associated to the check definition.");

        List<CheckReporter> checkReporters = dbService.getMultipleCheckReporters(tenantId, checkReporterIds);
        // Fewer rows than requested ids means some id is unknown for this tenant: ids [a, b, c]
        // with only a and b found gives 2 < 3, so the request is rejected.
        if (checkReporters.size() < checkReporterIds.size()) {
            APIInputValidator.throwInvalidArgumentException("At least one of the specified check reporters does not exist.");
        }

        // Unlink this definition from reporters that are no longer associated to it
        if (checkDefinition.getCheckReporters() != null) {
            // Only reporters dropped from the new id list are unlinked; reporters still listed are
            // re-added below, which is harmless for a set.
            for (CheckReporter previousCheckReporter : checkDefinition.getCheckReporters()) {
                if (!checkReporterIds.contains(previousCheckReporter.getId())) {
                    previousCheckReporter.getCheckDefinitions().remove(checkDefinition);
                    rwt.getThreadEM().merge(previousCheckReporter);
                }
            }
        }

        // A fresh HashSet is used so the entity does not hold the list returned by the lookup.
        checkDefinition.setCheckReporters(new HashSet<>(checkReporters));

        // Add new checkDefinition to the related check reporters
        for (CheckReporter checkReporter : checkDefinition.getCheckReporters()) {
            checkReporter.getCheckDefinitions().add(checkDefinition);
            rwt.getThreadEM().merge(checkReporter);
        }
    }

    /**
     * Builds one element check linking the definition to a logical instance and persists it in the
     * caller's transaction; both timestamps start at the creation time.
     */
    private void persistElementCheckForInstance(ReadWriteTransaction rwt, String logicalInstanceId, CheckDefinition checkDefinition) {
        // Populate element checks mapping by default
        ElementCheck elementCheck = new ElementCheck();
        elementCheck.setId("ec-" + SecretKeyGenerator.generate(12));
        elementCheck.setCheckDefinition(checkDefinition);
        elementCheck.setElementType(CheckElementType.LOGICAL_INSTANCE);
        elementCheck.setElementId(logicalInstanceId);
        elementCheck.setLastStatusChangeTimestamp(System.currentTimeMillis());
        elementCheck.setLastKoNotificationTimestamp(System.currentTimeMillis());
        rwt.getThreadEM().persist(elementCheck);
    }

    /**
     * Reporter links are flattened to their ids; getCheckReporters must be non-null here, which
     * create and update guarantee by always setting it.
     */
    protected CheckDefinitionDTO convertToDTO(CheckDefinition checkDefinition) {
        CheckDefinitionDTO checkDefinitionDTO = new CheckDefinitionDTO();
        checkDefinitionDTO.id = checkDefinition.getId();
        checkDefinitionDTO.type = checkDefinition.getType();
        checkDefinitionDTO.checkReporterIds = checkDefinition.getCheckReporters().stream().map(CheckReporter::getId).collect(Collectors.toList());
        checkDefinitionDTO.gracePeriodInSec = checkDefinition.getGracePeriodInSec();
        checkDefinitionDTO.resendNotificationPeriodInSec = checkDefinition.getResendNotificationPeriodInSec();
        checkDefinitionDTO.configuration = checkDefinition.getConfiguration();
        checkDefinitionDTO.configurationVersion = checkDefinition.getConfigurationVersion();
        return checkDefinitionDTO;
    }

    /**
     * The tenant is resolved before the transaction opens. The DTO is built only after commit, so
     * it reflects what was stored, and any exception thrown earlier leaves the transaction
     * uncommitted.
     */
    public CheckDefinitionDTO upsert(String tenantId, ProtoCheckDefinition protoCheckDefinition) {
        validateInput(tenantId);

        //
        // PHASE 2: Compute
        //

        Tenant tenant = dbService.getMandatoryTenant(tenantId);

        try (ReadWriteTransaction rwt = dbService.rwTransaction()) {

            CheckDefinition checkDefinition = upsert(tenant, protoCheckDefinition, rwt);

            //
            // PHASE 3: Populate Database
            //
            rwt.commit();

            return convertToDTO(checkDefinition);
        }
    }

    /**
     * The order matters here. Type is set before the configuration is sanitized, because the
     * sanitizer is looked up by type. The entity is persisted before reporters are linked to it
     * and element checks are created that reference it.
     */
    private CheckDefinition create(Tenant tenant, ProtoCheckDefinition protoCheckDefinition, ReadWriteTransaction rwt) {
        validateProto(protoCheckDefinition, true);

        CheckDefinition checkDefinition = new CheckDefinition();
        checkDefinition.setTenant(tenant);
        checkDefinition.setType(protoCheckDefinition.type);
        setDefaultedProperties(protoCheckDefinition, checkDefinition);
        setSanitizedConfiguration(protoCheckDefinition, checkDefinition);

        // The identifier is always generated here, so any id carried by the proto is ignored on
        // creation.
        String newId = "cd-" + SecretKeyGenerator.generate(12);
        checkDefinition.setId(newId);

        rwt.getThreadEM().persist(checkDefinition);

        // Only instances that currently have a physical instance get an element check; others
        // receive theirs later through onAfterInstanceProvision.
        validateAndSetCheckReporters(checkDefinition, tenant.getId(), protoCheckDefinition.checkReporterIds, rwt);

        // Retrieve the tenant's provisioned instances
        List<LogicalInstance> provisionedInstances = instancesCRUDService.listInternal(tenant.getId())
                .stream()
                .filter(i -> i.getCurrentPhysicalInstance() != null)
                .toList();

        // Add related element checks
        for (LogicalInstance instance : provisionedInstances){
            persistElementCheckForInstance(rwt, instance.getId(), checkDefinition);
        }

        return checkDefinition;
    }

    /**
     * Looks the definition up by tenant and proto id. When none is found, it falls through to
     * create, which requires a type and assigns a new generated id. On update, element checks are
     * left untouched, and only type, periods, configuration and reporters change.
     */
    private CheckDefinition upsert(Tenant tenant, ProtoCheckDefinition protoCheckDefinition, ReadWriteTransaction rwt) {
        validateProto(protoCheckDefinition, false);

        CheckDefinition checkDefinition = dbService.getSingleCheckDefinition(tenant.getId(), protoCheckDefinition.id);
        if (checkDefinition == null) {
            return create(tenant, protoCheckDefinition, rwt);
        }

        // Update checkDefinition
        checkDefinition.setTenant(tenant);
        // A null type keeps the stored one; a non-null type replaces it before the configuration
        // is sanitized for it.
        if (protoCheckDefinition.type != null) {
            checkDefinition.setType(protoCheckDefinition.type);
        }
        setDefaultedProperties(protoCheckDefinition, checkDefinition);
        setSanitizedConfiguration(protoCheckDefinition, checkDefinition);

        validateAndSetCheckReporters(checkDefinition, tenant.getId(), protoCheckDefinition.checkReporterIds, rwt);

        rwt.getThreadEM().merge(checkDefinition);

        return checkDefinition;
    }

    /**
     * Returns null rather than failing when the definition does not exist for this tenant.
     */
    public CheckDefinitionDTO get(String tenantId, String checkDefinitionId) {
        APIInputValidator.checkNotBlank(checkDefinitionId, "The check definition ID is missing");
        dbService.getMandatoryTenant(tenantId);
        CheckDefinition checkDefinition = dbService.getSingleCheckDefinition(tenantId, checkDefinitionId);
        return checkDefinition != null ? convertToDTO(checkDefinition) : null;
    }

    /**
     * An unknown id is a no-op: nothing is deleted and the transaction is not committed.
     */
    public void delete(String tenantId, String checkDefinitionId) {
        APIInputValidator.checkNotBlank(checkDefinitionId, "The check definition ID is missing");
        dbService.getMandatoryTenant(tenantId);
        try (ReadWriteTransaction rwt = dbService.rwTransaction()) {
            CheckDefinition checkDefinition = dbService.getSingleCheckDefinition(tenantId, checkDefinitionId);
            if (checkDefinition != null) {
                delete(checkDefinition, rwt);
                rwt.commit();
            }
        }
    }

    /**
     * Reporter links are removed first, then the element checks that reference the definition, and
     * the definition itself is removed last. Removing it first would leave those rows pointing at
     * a deleted entity.
     */
    private void delete(CheckDefinition checkDefinition, ReadWriteTransaction rwt) {
        // Remove the link between this check definition and its check reporters
        for (CheckReporter checkReporter : checkDefinition.getCheckReporters()) {
            checkReporter.getCheckDefinitions().remove(checkDefinition);
            rwt.getThreadEM().merge(checkReporter);
        }

        // Remove the associated checks to the target of the check definition
        List<ElementCheck> elementChecks = dbService.getAllElementChecksForCheckDefinition(checkDefinition.getId());
        for (ElementCheck elementCheck : elementChecks) {
            rwt.getThreadEM().remove(elementCheck);
        }

        // Delete the check definition itself
        rwt.getThreadEM().remove(checkDefinition);
    }

    /**
     * Creates every entry in one transaction, so one invalid entry stops the commit and none are
     * stored. An empty list returns an empty result without opening a transaction.
     */
    public List<CheckDefinitionDTO> bulkCreate(String tenantId, List<ProtoCheckDefinition> protoCheckDefinitions) {
        APIInputValidator.checkNotBlank(tenantId, MSG_TENANT_ID_MISSING);
        APIInputValidator.checkNotNull(protoCheckDefinitions, MSG_CHECK_DEFINITIONS_EMPTY);

        //
        // PHASE 2: Compute
        //

        Tenant tenant = dbService.getMandatoryTenant(tenantId);
        List<CheckDefinition> checkDefinitions = new ArrayList<>();

        // No need to open the transaction here.
        if (protoCheckDefinitions.isEmpty()) {
            return new ArrayList<>();
        }

        //
        // PHASE 3: Populate Database
        //

        try (ReadWriteTransaction rwt = dbService.rwTransaction()) {

            for (ProtoCheckDefinition protoCheckDefinition : protoCheckDefinitions) {
                // This runs before create, so a missing type is reported with this message instead
                // of the one from validateProto.
                APIInputValidator.checkNotNull(protoCheckDefinition.type, MSG_INVALID_CHECK_DEFINITION_TYPE);
                CheckDefinition checkDefinition = create(tenant, protoCheckDefinition, rwt);
                checkDefinitions.add(checkDefinition);
            }

            rwt.commit();
        }

        return convertToDTO(checkDefinitions);
    }

    /**
     * Makes the tenant's definitions match the supplied list inside the caller's transaction,
     * which the caller must commit. With existing cd-1 and cd-2 and protos cd-2 and cd-9, cd-1 is
     * deleted, cd-2 is updated, and cd-9 is not found, so it is created under a newly generated
     * id. An empty list deletes every existing definition.
     */
    public List<CheckDefinitionDTO> bulkUpsert(String tenantId, List<ProtoCheckDefinition> protoCheckDefinitions, ReadWriteTransaction rwt) {
        APIInputValidator.checkNotBlank(tenantId, MSG_TENANT_ID_MISSING);
        APIInputValidator.checkNotNull(protoCheckDefinitions, MSG_CHECK_DEFINITIONS_EMPTY);

        Tenant tenant = dbService.getMandatoryTenant(tenantId);
        List<CheckDefinition> checkDefinitions = new ArrayList<>();
        // The existing definitions are read before any change, so definitions created by the loop
        // below are never considered for deletion.
        List<CheckDefinition> existingCheckDefinitions = dbService.getAllCheckDefinitions(tenantId);
        Set<String> protoCheckDefinitionIds = protoCheckDefinitions.stream()
                                                                   .map(protoCheckDefinition -> protoCheckDefinition.id)
                                                                   .collect(Collectors.toSet());

        for (CheckDefinition existingCheckDefinition : existingCheckDefinitions) {
            if (!protoCheckDefinitionIds.contains(existingCheckDefinition.getId())) {
                delete(existingCheckDefinition, rwt);
            }
        }

        for (ProtoCheckDefinition protoCheckDefinition : protoCheckDefinitions) {
            APIInputValidator.checkNotNull(protoCheckDefinition.type, MSG_INVALID_CHECK_DEFINITION_TYPE);
            CheckDefinition checkDefinition = upsert(tenant, protoCheckDefinition, rwt);
            checkDefinitions.add(checkDefinition);
        }

        return convertToDTO(checkDefinitions);
    }

    /**
     * Definitions are loaded before the transaction opens; all of them are then deleted and
     * committed together.
     */
    public void bulkDelete(String tenantId) {
        APIInputValidator.checkNotBlank(tenantId, MSG_TENANT_ID_MISSING);
        dbService.getMandatoryTenant(tenantId);
        List<CheckDefinition> checkDefinitions = dbService.getAllCheckDefinitions(tenantId);

        try (ReadWriteTransaction rwt = dbService.rwTransaction()) {
            for (CheckDefinition checkDefinition : checkDefinitions) {
                delete(checkDefinition, rwt);
            }
            rwt.commit();
        }
    }

    /**
     * A null or empty input yields an empty list, never null.
     */
    private List<CheckDefinitionDTO> convertToDTO(List<CheckDefinition> checkDefinitions) {
        List<CheckDefinitionDTO> checkDefinitionsDTO = new ArrayList<>();

        if (checkDefinitions != null && !checkDefinitions.isEmpty()) {
            for (CheckDefinition checkDefinition : checkDefinitions) {
                checkDefinitionsDTO.add(convertToDTO(checkDefinition));
            }
            return checkDefinitionsDTO;
        }

        return checkDefinitionsDTO;
    }

    /**
     * Unlike the other entry points, this does not look the tenant up; an unknown tenant simply
     * yields whatever getAllCheckDefinitions returns for it.
     */
    public List<CheckDefinitionDTO> list(String tenantId) {
        APIInputValidator.checkNotBlank(tenantId, MSG_TENANT_ID_MISSING);
        List<CheckDefinition> checkDefinitions = dbService.getAllCheckDefinitions(tenantId);
        return checkDefinitions.stream()
                               .map(this::convertToDTO)
                               .collect(Collectors.toList());
    }

    /**
     * After an instance is provisioned, adds an element check for every check definition of the tenant
     * that does not have one for this instance yet.
     */
    public void onAfterInstanceProvision(String tenantId, String logicalInstanceId) {
        // Existing element checks are grouped by definition id, so running the hook twice creates
        // no duplicates. With definitions cd-1 and cd-2, and a check for cd-1 already present,
        // only cd-2 gets a new one.
        List<CheckDefinition> checkDefinitions = dbService.getAllCheckDefinitions(tenantId);
        List<ElementCheck> elementChecks = dbService.getAllElementChecksForLogicalInstance(logicalInstanceId);
        Map<String, List<ElementCheck>> elementCheckByCheckDefinitionId = elementChecks.stream()
                                                                                       .collect(Collectors.groupingBy(
                                                                                               elementCheck -> elementCheck.getCheckDefinition().getId()));

        try (ReadWriteTransaction rwt = dbService.rwTransaction()) {
            for (CheckDefinition checkDefinition : checkDefinitions) {
                if (CollectionUtils.isEmpty(elementCheckByCheckDefinitionId.get(checkDefinition.getId())))
                    persistElementCheckForInstance(rwt, logicalInstanceId, checkDefinition);
            }
            rwt.commit();
        }
    }

    /**
     * After an instance is deprovisioned, removes the element checks related to this instance.
     */
    public void onAfterInstanceDeprovision(String logicalInstanceId) {
        // Removes every element check for the instance, whatever its definition, and commits them
        // in one transaction.
        List<ElementCheck> elementChecks = dbService.getAllElementChecksForLogicalInstance(logicalInstanceId);
        try (ReadWriteTransaction rwt = dbService.rwTransaction()) {
            for (ElementCheck elementCheck : elementChecks) {
                rwt.getThreadEM().remove(elementCheck);
            }
            rwt.commit();
        }
    }
}
