/*
 * Reads and writes tenant-scoped permission groups and returns them as FMGroupDTO copies. Every
 * method first loads the Tenant entity by id through the thread's entity manager, then queries
 * fmgroup rows filtered by that tenant, so a group id from another tenant never matches. Only
 * create opens its own read-write transaction; list, get and update run on whatever state the
 * thread's entity manager already holds. All results pass through convertToDTO, so callers never
 * receive the entity itself.
 */
package com.daltetra.fm.server.security;

import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.fm.model.db.FMGroup;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.published.FMGroupDTO;
import com.daltetra.fm.server.db.DatabaseAccessService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FMGroupsService  {

    @Autowired
    private DatabaseAccessService dbService;

    /**
     * The assert states the precondition that the tenant exists; it is evaluated only when JVM
     * assertions are enabled.
     */
    public List<FMGroupDTO> list(String tenantId) {
        Tenant tenant = dbService.getThreadEM().find(Tenant.class, tenantId);
        assert tenant != null;

        List<FMGroupDTO> groupDTOs = new ArrayList<>();

        List<FMGroup> groups = dbService.listResults(FMGroup.class, "SELECT grp from fmgroup grp where grp.tenant=?1", tenant);
        for (FMGroup group : groups) {
            groupDTOs.add(convertToDTO(group));
        }

        return groupDTOs;
    }


    public FMGroupDTO get(String tenantId, Integer gid) throws NotFoundException {
        Tenant tenant = dbService.getThreadEM().find(Tenant.class, tenantId);
        assert tenant != null;

        // Filtering on both tenant and id means a gid that belongs to another tenant yields null,
        // and so a NotFoundException.
        FMGroup group = dbService.getSingleResult(FMGroup.class, "SELECT grp from fmgroup grp where grp.tenant=?1 AND grp.id=?2", tenant, gid);

        if (group == null) {
            throw new NotFoundException("FMGroup not found");
        }

        return convertToDTO(group);
    }

    public FMGroupDTO create(String tenantId, FMGroupDTO fmGroupDTO) {
        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            Tenant tenant = dbService.getThreadEM().find(Tenant.class, tenantId);
            assert tenant != null;

            FMGroup fmGroup = new FMGroup();
            fmGroup.setTenant(tenant);
            fmGroup.setGroupId(fmGroupDTO.groupId);
            fmGroup.setAdmin(fmGroupDTO.admin);
            fmGroup.setWrite(fmGroupDTO.write);
            fmGroup.setRead(fmGroupDTO.read);
            // A new group starts with an empty, non-null user set; membership is never taken from
            // the DTO.
            fmGroup.setUsers(new HashSet<>());

            dbService.getThreadEM().persist(fmGroup);

            rwt.commit();

            return convertToDTO(fmGroup);
        }
    }

    public FMGroupDTO update(String tenantId, FMGroupDTO dto) {
        Tenant tenant = dbService.getThreadEM().find(Tenant.class, tenantId);
        assert tenant != null;

        // The group is found by dto.id; the DTO's groupId is a separate field that is overwritten
        // below, not used for the lookup.
        FMGroup group = dbService.getSingleResult(FMGroup.class, "SELECT grp from fmgroup grp where grp.tenant=?1 AND grp.id=?2", tenant, dto.id);
        if (group == null) {
            throw new Error("unknown Group");
        }
        group.setTenant(tenant);
        group.setGroupId(dto.groupId);
        group.setAdmin(dto.admin);
        group.setWrite(dto.write);
        group.setRead(dto.read);

        dbService.getThreadEM().persist(group);

        return convertToDTO(group);

    }

    /**
     * Copies the three permission flags and both identifiers; users and tenant are left out of the
     * DTO.
     */
    private FMGroupDTO convertToDTO(FMGroup group) {
        FMGroupDTO dto = new FMGroupDTO();
        dto.admin = group.isAdmin();
        dto.write = group.isWrite();
        dto.read = group.isRead();
        dto.groupId = group.getGroupId();
        dto.id = group.getId();

        return dto;
    }
}
