/*
 * Reads the data volume snapshots of one logical instance, scoped to a tenant, and converts each
 * entity into a DataVolumeSnapshotDTO. Both lookups first resolve the logical instance by tenant
 * id and instance id together. An instance id that belongs to another tenant is therefore rejected
 * as unknown. convertToDTO is public and static, and it copies the entity's fields one by one.
 */
package com.daltetra.fm.server.snapshots;

import com.daltetra.fm.model.db.DataVolumeSnapshot;
import com.daltetra.fm.model.db.LogicalInstance;
import com.daltetra.fm.model.published.DataVolumeSnapshotDTO;
import com.daltetra.fm.server.db.DatabaseAccessService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SnapshotsCRUDService {
	@Autowired
	private DatabaseAccessService dbService;
	
	public List<DataVolumeSnapshotDTO> list(String tenantId, String logicalInstanceId) {
		List<DataVolumeSnapshotDTO> result = new ArrayList<>();

		LogicalInstance li = dbService.getSingleResult(LogicalInstance.class, "SELECT li from logicalinstance li where li.tenant.id = ?1 AND li.id = ?2", tenantId, logicalInstanceId);
		// Throws an Error, not an Exception, when the tenant has no instance with this id.
		if (li == null) throw new Error("unknown instance");
		
		// The query has no ORDER BY, so the list comes back in whatever order the database
		// returns.
		List<DataVolumeSnapshot> in = dbService.listResults(DataVolumeSnapshot.class, "SELECT dvs from datavolumesnapshot dvs where dvs.logicalInstance=?1",li);
		for(DataVolumeSnapshot dvs : in) {
			result.add(convertToDTO(dvs));
		}
		return result;
	}

	public DataVolumeSnapshotDTO get(String tenantId, String logicalInstanceId, String snapshotId) {
		LogicalInstance li = dbService.getSingleResult(LogicalInstance.class, "SELECT li from logicalinstance li where li.tenant.id = ?1 AND li.id = ?2", tenantId, logicalInstanceId);
		if (li == null) throw new Error("unknown instance");
		
		// The snapshot must belong to the resolved instance, so a snapshot id from another
		// instance is not matched.
		DataVolumeSnapshot dvs = dbService.getSingleResult(DataVolumeSnapshot.class, "SELECT dvs from datavolumesnapshot dvs where dvs.logicalInstance=?1 AND dvs.id=?2", li, snapshotId);
		return convertToDTO(dvs);
	}

	/**
	 * The logical instance is reduced to its id. Both dvs and its logical instance must be
	 * non-null.
	 */
	public static DataVolumeSnapshotDTO convertToDTO(DataVolumeSnapshot dvs) {
		DataVolumeSnapshotDTO dto = new DataVolumeSnapshotDTO();
		dto.id = dvs.getId();
		dto.logicalInstanceId = dvs.getLogicalInstance().getId();
		dto.awsSnapshotId = dvs.getAwsSnapshotId();
		dto.azureSnapshotId = dvs.getAzureSnapshotId();
		dto.gcpSnapshotId = dvs.getGcpSnapshotId();
		dto.creationDate = dvs.getCreationDate();
		dto.snapshotType = dvs.getSnapshotType();
		dto.description = dvs.getDescription();
		return dto;
	}
}
