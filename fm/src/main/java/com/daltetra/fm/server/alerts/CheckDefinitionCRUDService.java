/*
 * Manages a tenant's check definitions and the rows tied to them: links to check reporters, and
 * one element check per logical instance. Creating a definition persists it, links it to its
 * reporters from both sides, and adds an element check for each of the tenant's instances that has
 * a current physical instance. Deleting reverses this: it unlinks the reporters, removes the
 * element checks, then removes the definition. Public methods open and commit their own read-write
 * transaction, except bulkUpsert, which works inside the caller's transaction and never commits
 * it. The two instance hooks keep element checks in step as instances are provisioned and
 * deprovisioned.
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

@Service
public class CheckDefinitionCRUDService {

	private static final DKULogger logger = DKULogger.getLogger("dku.fm.alerting.checkDefinitionCRUDService");

	private final static String MSG_TENANT_ID_MISSING = "The tenant ID is missing.";
	private static final String MSG_CHECK_DEFINITION_CONFIGURATION_EMPTY = "The supplied check definition configuration is empty.";
	private static final String MSG_INCORRECT_JSON_SYNTAX_ERROR = "The JSON structure of the configuration supplied for a check definition does not match this alert group type.";
	private static final String MSG_INVALID_CHECK_DEFINITION_TYPE = "The type of one check definition is invalid";
	private static final String MSG_CHECK_TYPE_DOES_NOT_EXIST = "The supplied check type does not exist";
	private static final String MSG_CHECK_DEFINITION_CONFIGURATION_NULL = "The configuration associated with a check definition cannot be null.";
	private final static String MSG_CHECK_DEFINITIONS_EMPTY = "The supplied check definitions configuration is empty";

	@Autowired
	private AlertingDBService dbService;
	@Autowired
	private InstancesCRUDService instancesCRUDService;
	@Autowired
	private CheckDefinitionService checkDefinitionService;

	/**
	 * Builds and persists a new definition inside the given transaction without committing it. The
	 * id always comes from the generator, so any id on the proto is ignored.
	 */
	private CheckDefinition create(Tenant tenant, ProtoCheckDefinition protoCheckDefinition, ReadWriteTransaction rwt) {

		// The validator checks that the proto, its type and its configuration are set.
		validateProto(protoCheckDefinition, true);

		// A check definition can't reference any check reporter from another tenant.
		// Such a check reporter would not be found.
		CheckDefinition checkDefinition = new CheckDefinition();
		checkDefinition.setTenant(tenant);
		checkDefinition.setType(protoCheckDefinition.type);
		// Type must be set before sanitizing, because the checker and the default configuration
		// version are both chosen by type.
		setDefaultedProperties(protoCheckDefinition, checkDefinition);
		setSanitizedConfiguration(protoCheckDefinition, checkDefinition);

		String newId = "cd-" + SecretKeyGenerator.generate(12);
		checkDefinition.setId(newId);

		// Persisted before reporters are linked, so the definition that the merged reporters point
		// to is already managed by the entity manager.
		rwt.getThreadEM().persist(checkDefinition);
		validateAndSetCheckReporters(checkDefinition, tenant.getId(), protoCheckDefinition.checkReporterIds, rwt);

		// Only instances with a current physical instance get an element check now; the rest get
		// theirs later through onAfterInstanceProvision.
		List<LogicalInstance> provisionedInstances = 
				instancesCRUDService
				.listInternal(tenant.getId())
				.stream()
				.filter(i -> i.getCurrentPhysicalInstance() != null)
				.toList();
		
		for (LogicalInstance instance : provisionedInstances) {
			persistElementCheckForInstance(rwt, instance.getId(), checkDefinition);
		}
 
		return checkDefinition;
	}

	private void validateInput(String tenantId)
	{
		APIInputValidator.checkNotBlank(tenantId, MSG_TENANT_ID_MISSING);
	}
	
	/**
	 * Pass false for updates, where a null type keeps the stored one.
	 */
	private void validateProto(ProtoCheckDefinition protoCheckDefinition, boolean validateImmutableFields) {
		APIInputValidator.checkNotNull(protoCheckDefinition, MSG_CHECK_DEFINITION_CONFIGURATION_EMPTY);
		if (validateImmutableFields) {
			APIInputValidator.checkNotNull(protoCheckDefinition.type, MSG_CHECK_TYPE_DOES_NOT_EXIST);
		}
		APIInputValidator.checkNotEmpty(protoCheckDefinition.configuration, MSG_CHECK_DEFINITION_CONFIGURATION_NULL);
	}

	/**
	 * A null field on the proto leaves the entity's current value: on create the entity's initial
	 * value, on update the stored one.
	 */
	private void setDefaultedProperties(ProtoCheckDefinition protoCheckDefinition, CheckDefinition checkDefinition) {
		if (protoCheckDefinition.gracePeriodInSec != null) {
			checkDefinition.setGracePeriodInSec(protoCheckDefinition.gracePeriodInSec);
		}
		if (protoCheckDefinition.resendNotificationPeriodInSec != null) {
			checkDefinition.setResendNotificationPeriodInSec(protoCheckDefinition.resendNotificationPeriodInSec);
		}
	}

	/**
	 * Resets the configuration version to the type's default on every call, updates included, then
	 * stores the configuration as returned by that version's checker. A JsonSyntaxException from
	 * the checker is logged and rethrown as an invalid-argument error.
	 */
	private void setSanitizedConfiguration(ProtoCheckDefinition protoCheckDefinition, CheckDefinition checkDefinition) {
		checkDefinition.setConfigurationVersion(AlertingUtils.getCheckDefinitionConfigurationDefaultVersion(checkDefinition.getType()));
		try {
			checkDefinition.setConfiguration(
					checkDefinitionService.getChecker(checkDefinition.getType(), checkDefinition.getConfigurationVersion())
					.sanitizeConfiguration(protoCheckDefinition.configuration));
		} catch (JsonSyntaxException e) {
			logger.errorV(e, MSG_INCORRECT_JSON_SYNTAX_ERROR);
			APIInputValidator.throwInvalidArgumentException(MSG_INCORRECT_JSON_SYNTAX_ERROR);
		}
	}

	/**
	 * Replaces the definition's reporter set and adds the definition to each reporter's own set,
	 * so both sides of the link agree before the reporters are merged. A null or empty id list is
	 * rejected.
	 */
	private void validateAndSetCheckReporters(CheckDefinition checkDefinition, String tenantId, List<String> checkReporterIds, ReadWriteTransaction rwt) {
		APIInputValidator.checkCollectionNotEmpty(checkReporterIds, "There should be at least a check reporter associated to the check definition.");

		List<CheckReporter> checkReporters = dbService.getMultipleCheckReporters(tenantId, checkReporterIds);
		// Reporters are looked up within the tenant only, so an id from another tenant counts as
		// missing: ids [r1, r2] with only r1 found gives 1 < 2 and the call fails.
		if (checkReporters.size() < checkReporterIds.size()) {
			APIInputValidator.throwInvalidArgumentException("At least one of the specified check reporters does not exist.");
		}
		checkDefinition.setCheckReporters(new HashSet<>(checkReporters));
		for (CheckReporter checkReporter : checkDefinition.getCheckReporters()) {
			checkReporter.getCheckDefinitions().add(checkDefinition);
			rwt.getThreadEM().merge(checkReporter);
		} 
	}

	/**
	 * Adds the element check that ties a definition to one logical instance; both timestamps start
	 * at the current time. Runs in the caller's transaction and does not commit.
	 */
	private void persistElementCheckForInstance(ReadWriteTransaction rwt, String logicalInstanceId, CheckDefinition checkDefinition) {
		ElementCheck elementCheck = new ElementCheck();
		elementCheck.setId("ec-" + SecretKeyGenerator.generate(12));
		elementCheck.setCheckDefinition(checkDefinition);
		elementCheck.setElementType(CheckElementType.LOGICAL_INSTANCE);
		elementCheck.setElementId(logicalInstanceId);
		elementCheck.setLastStatusChangeTimestamp(System.currentTimeMillis());
		elementCheck.setLastKoNotificationTimestamp(System.currentTimeMillis());
		rwt.getThreadEM().persist(elementCheck);
		
	}

	protected CheckDefinitionDTO convertToDTO(CheckDefinition checkDefinition) {
		CheckDefinitionDTO checkDefinitionDTO = new CheckDefinitionDTO();
		checkDefinitionDTO.id = checkDefinition.getId();
		checkDefinitionDTO.type = checkDefinition.getType();
		// Reporter ids follow the iteration order of the definition's reporter set.
		checkDefinitionDTO.checkReporterIds = checkDefinition.getCheckReporters().stream().map(CheckReporter::getId).collect(Collectors.toList());
		checkDefinitionDTO.gracePeriodInSec = checkDefinition.getGracePeriodInSec();
		checkDefinitionDTO.resendNotificationPeriodInSec = checkDefinition.getResendNotificationPeriodInSec();
		checkDefinitionDTO.configuration = checkDefinition.getConfiguration();
		checkDefinitionDTO.configurationVersion = checkDefinition.getConfigurationVersion();
		return checkDefinitionDTO;
	}

	/**
	 * The tenant is loaded before the transaction opens; the DTO is built after the commit, from
	 * the entity returned by the private upsert.
	 */
	public CheckDefinitionDTO upsert(String tenantId, ProtoCheckDefinition protoCheckDefinition) {
		validateInput(tenantId);
		Tenant tenant = dbService.getMandatoryTenant(tenantId);
		try (ReadWriteTransaction rwt = dbService.rwTransaction()) {
			CheckDefinition checkDefinition = upsert(tenant, protoCheckDefinition, rwt);
			rwt.commit();
			return convertToDTO(checkDefinition);
		}
	}

	/**
	 * Updates the definition found by the proto's id, or falls back to create when none exists for
	 * this tenant. In that case the new definition gets a generated id, not the proto's.
	 */
	private CheckDefinition upsert(Tenant tenant, ProtoCheckDefinition protoCheckDefinition, ReadWriteTransaction rwt) {

		// The validator checks that the proto and its configuration are set, but not the type.
		validateProto(protoCheckDefinition, false);
		
		// A check definition can't reference any check reporter from another tenant.
		// Such a check reporter would not be found and the update would fail.

		CheckDefinition checkDefinition = dbService.getSingleCheckDefinition(tenant.getId(), protoCheckDefinition.id);
		if (checkDefinition == null) {
			return create(tenant, protoCheckDefinition, rwt);
		}

		checkDefinition.setTenant(tenant);
		if (protoCheckDefinition.type != null) {
			checkDefinition.setType(protoCheckDefinition.type);
		}
		setDefaultedProperties(protoCheckDefinition, checkDefinition);
		setSanitizedConfiguration(protoCheckDefinition, checkDefinition);
		validateAndSetCheckReporters(checkDefinition, tenant.getId(), protoCheckDefinition.checkReporterIds, rwt);

		// Merges the changes into the transaction; the caller decides whether to commit.
		rwt.getThreadEM().merge(checkDefinition);
		return checkDefinition;
	}

	public CheckDefinitionDTO get(String tenantId, String checkDefinitionId) {
		APIInputValidator.checkNotBlank(checkDefinitionId, "The check definition ID is missing");
		// The result is unused; the call is made only for the tenant lookup.
		dbService.getMandatoryTenant(tenantId);
		
		CheckDefinition checkDefinition = dbService.getSingleCheckDefinition(tenantId, checkDefinitionId);

		// An unknown id yields null rather than an error.
		return checkDefinition != null ? convertToDTO(checkDefinition) : null;
	}

	public void delete(String tenantId, String checkDefinitionId) {
		APIInputValidator.checkNotBlank(checkDefinitionId, "The check definition ID is missing");
		dbService.getMandatoryTenant(tenantId);
		
		try (ReadWriteTransaction rwt = dbService.rwTransaction()) {
			CheckDefinition checkDefinition = dbService.getSingleCheckDefinition(tenantId, checkDefinitionId);
			// When nothing matches, the transaction closes without a commit and nothing is
			// written.
			if (checkDefinition != null) {
				delete(checkDefinition, rwt);
				rwt.commit();
			}
		}
	}

	/**
	 * Steps run in this order so nothing still points at the definition when it is removed: first
	 * the reporter links, then its element checks, then the definition itself.
	 */
	private void delete(CheckDefinition checkDefinition, ReadWriteTransaction rwt) {
		for (CheckReporter checkReporter : checkDefinition.getCheckReporters()) {
			checkReporter.getCheckDefinitions().remove(checkDefinition);
			rwt.getThreadEM().merge(checkReporter);
		}

		List<ElementCheck> elementChecks = dbService.getAllElementChecksForCheckDefinition(checkDefinition.getId());
		for (ElementCheck elementCheck : elementChecks) {
			rwt.getThreadEM().remove(elementCheck);
		}

		rwt.getThreadEM().remove(checkDefinition);
	}

	public List<CheckDefinitionDTO> bulkCreate(String tenantId, List<ProtoCheckDefinition> protoCheckDefinitions) {
		APIInputValidator.checkNotBlank(tenantId, MSG_TENANT_ID_MISSING);
		APIInputValidator.checkNotNull(protoCheckDefinitions, MSG_CHECK_DEFINITIONS_EMPTY);
		Tenant tenant = dbService.getMandatoryTenant(tenantId);
		
		List<CheckDefinition> checkDefinitions = new ArrayList<>();

		// An empty list returns early, so no transaction is opened.
		if(protoCheckDefinitions.isEmpty()) {
			return new ArrayList<>();
		}
		
		try (ReadWriteTransaction rwt = dbService.rwTransaction()) {
			for (ProtoCheckDefinition protoCheckDefinition : protoCheckDefinitions) {
				// A null type on any proto stops the loop before commit, so definitions created
				// earlier in the same call are not committed.
				APIInputValidator.checkNotNull(protoCheckDefinition.type, MSG_INVALID_CHECK_DEFINITION_TYPE);
				CheckDefinition checkDefinition = create(tenant, protoCheckDefinition, rwt);
				checkDefinitions.add(checkDefinition);
			}
			rwt.commit();
		}
		return convertToDTO(checkDefinitions);
	}

	/**
	 * Makes the tenant's definitions match the list. Existing ones whose ids are absent are
	 * deleted first, then each proto is updated or created. For example, stored cd-a and cd-b with
	 * protos cd-b and cd-c: cd-a is deleted, cd-b is updated, and cd-c is created under a new
	 * generated id. The caller owns the transaction and must commit it.
	 */
	public List<CheckDefinitionDTO> bulkUpsert(String tenantId, List<ProtoCheckDefinition> protoCheckDefinitions, ReadWriteTransaction rwt) {
		APIInputValidator.checkNotBlank(tenantId, MSG_TENANT_ID_MISSING);
		APIInputValidator.checkNotNull(protoCheckDefinitions, MSG_CHECK_DEFINITIONS_EMPTY);
		Tenant tenant = dbService.getMandatoryTenant(tenantId);  
		
		List<CheckDefinition> checkDefinitions = new ArrayList<>();
		List<CheckDefinition> existingCheckDefinitions = dbService.getAllCheckDefinitions(tenantId);
		Set<String> protoCheckDefinitionIds = protoCheckDefinitions.stream().map(protoCheckDefinition -> protoCheckDefinition.id).collect(Collectors.toSet());
		for (CheckDefinition existingCheckDefinition : existingCheckDefinitions) {
			if (!protoCheckDefinitionIds.contains(existingCheckDefinition.getId())) {
				delete(existingCheckDefinition, rwt);
			}
		}
		
		for (ProtoCheckDefinition protoCheckDefinition : protoCheckDefinitions) {
			// Unlike the single upsert, a null type is rejected here even when the definition
			// already exists.
			APIInputValidator.checkNotNull(protoCheckDefinition.type, MSG_INVALID_CHECK_DEFINITION_TYPE);
			CheckDefinition checkDefinition = upsert(tenant, protoCheckDefinition, rwt);
			checkDefinitions.add(checkDefinition);
		}
		
		return convertToDTO(checkDefinitions);
	}

	public void bulkDelete(String tenantId) {
		APIInputValidator.checkNotBlank(tenantId, MSG_TENANT_ID_MISSING);
		dbService.getMandatoryTenant(tenantId);

		// Definitions are read before the transaction opens, then each is deleted inside it. One
		// commit covers all of them.
		List<CheckDefinition> checkDefinitions = dbService.getAllCheckDefinitions(tenantId);
		
		try (ReadWriteTransaction rwt = dbService.rwTransaction()) {
			for (CheckDefinition checkDefinition : checkDefinitions) {
				delete(checkDefinition, rwt);
			}
			rwt.commit();
		}
	}

	private List<CheckDefinitionDTO> convertToDTO(List<CheckDefinition> checkDefinitions) {
		List<CheckDefinitionDTO> checkDefinitionsDTO = new ArrayList<>();

		// Null and empty input both give a new empty list.
		if (checkDefinitions == null || checkDefinitions.isEmpty()) return checkDefinitionsDTO;

		for (CheckDefinition checkDefinition : checkDefinitions) {
			checkDefinitionsDTO.add(convertToDTO(checkDefinition));
		}
		return checkDefinitionsDTO;
	}

	/**
	 * Unlike the other public methods, this does not look up the tenant, so an unknown tenant
	 * gives an empty list instead of going through getMandatoryTenant.
	 */
	public List<CheckDefinitionDTO> list(String tenantId) {
		APIInputValidator.checkNotBlank(tenantId, MSG_TENANT_ID_MISSING);

		List<CheckDefinition> checkDefinitions = dbService.getAllCheckDefinitions(tenantId);
		return checkDefinitions.stream().map(this::convertToDTO).collect(Collectors.toList());
	}

	
	/**
	 * Adds an element check for this instance to each of the tenant's definitions that lacks one.
	 * Grouping the instance's existing checks by definition id makes repeat calls add nothing new.
	 * With definitions cd-1 and cd-2, and one existing check for cd-1, only cd-2 gets a new check.
	 */
	public void onAfterInstanceProvision(String tenantId, String logicalInstanceId) {
		List<CheckDefinition> checkDefinitions = dbService.getAllCheckDefinitions(tenantId);
		List<ElementCheck> elementChecks = dbService.getAllElementChecksForLogicalInstance(logicalInstanceId);
		Map<String, List<ElementCheck>> elementCheckByCheckDefinitionId = elementChecks.stream().collect(Collectors.groupingBy(elementCheck -> elementCheck.getCheckDefinition().getId()));
		
		try (ReadWriteTransaction rwt = dbService.rwTransaction()) { 
			for(CheckDefinition checkDefinition : checkDefinitions) {
				if (CollectionUtils.isEmpty(elementCheckByCheckDefinitionId.get(checkDefinition.getId()))) {
					persistElementCheckForInstance(rwt, logicalInstanceId, checkDefinition);
				}
			}
			rwt.commit();
		}
	}

	/**
	 * Removes every element check for the instance, whatever its definition. The checks are read
	 * before the transaction opens, and the definitions themselves are left untouched.
	 */
	public void onAfterInstanceDeprovision(String logicalInstanceId) {
		List<ElementCheck> elementChecks = dbService.getAllElementChecksForLogicalInstance(logicalInstanceId);
		try (ReadWriteTransaction rwt = dbService.rwTransaction()) {
			for (ElementCheck elementCheck : elementChecks) {
				rwt.getThreadEM().remove(elementCheck);
			}
			rwt.commit();
		}	

	}
}
