/*
 * Creates, reads, updates and deletes a tenant's sublicense rows and converts them to DTOs, with
 * the sublicense body stored as a JSON string. Every lookup is scoped by tenant and id, so an id
 * that belongs to another tenant is treated as missing and raises IllegalArgumentException. create
 * and delete write inside a read-write transaction that they commit themselves.
 */
package com.daltetra.fm.server.instances;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.licensing.SublicenseEnforcer;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.JSON;
import com.daltetra.fm.model.db.Sublicense;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.published.CommandResult;
import com.daltetra.fm.model.published.SublicenseDTO;
import com.daltetra.fm.server.db.DatabaseAccessService;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

public class SublicenseCRUDService {
    @Autowired
    private DatabaseAccessService dbService;

    public List<SublicenseDTO> list(String tenantId) {
        Tenant tenant = dbService.getThreadEM().find(Tenant.class, tenantId);
        assert tenant != null;

        // Returns an empty list when the tenant has no sublicenses.
        List<Sublicense> sublicenses = dbService.listResults(Sublicense.class,
                "SELECT sl from sublicense sl where sl.tenant=?1",
                tenant);

        return sublicenses.stream()
                .map(SublicenseCRUDService::convertToDTO)
                .collect(Collectors.toList());
    }

    public SublicenseDTO get(String tenantId, String slId) {
        Tenant tenant = dbService.getThreadEM().find(Tenant.class, tenantId);
        assert tenant != null;
        Sublicense sl = dbService.getSingleResult(Sublicense.class,
                "SELECT sl from sublicense sl where sl.tenant=?1 AND sl.id=?2",
                tenant, slId);

        // A null result, including an id that belongs to another tenant, is reported as
        // IllegalArgumentException.
        if (sl == null) {
            throw new IllegalArgumentException("Sublicense does not exist");
        }

        return convertToDTO(sl);
    }

    public CommandResult delete(String tenantId, String slId) {
        Tenant tenant = dbService.getThreadEM().find(Tenant.class, tenantId);
        assert tenant != null;
        Sublicense sl = dbService.getSingleResult(Sublicense.class,
                "SELECT sl from sublicense sl where sl.tenant=?1 AND sl.id=?2",
                tenant, slId);
        if (sl == null) {
            throw new IllegalArgumentException("Sublicense does not exist");
        }

        // The row is removed and committed, and the result always reports success once this block
        // is reached.
        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            rwt.getThreadEM().remove(sl);
            rwt.commit();
            return CommandResult.withSuccess(true);
        }
    }

    public SublicenseDTO create(AuthCtx authCtx, String tenantId, SublicenseDTO dto) {
        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            Tenant tenant = dbService.getThreadEM().find(Tenant.class, tenantId);
            assert tenant != null;

            Sublicense sl = new Sublicense();
            // A fresh "sl-" id is always generated, so any id sent in the DTO is ignored.
            sl.setId("sl-" + SecretKeyGenerator.generate(12));
            sl.setTenant(tenant);
            sl.setLabel(dto.label);
            // A null sublicense leaves the column unset; convertToDTO then returns a default
            // StandardSublicense for it.
            if (dto.sublicense != null) {
                sl.setSublicense(JSON.json(dto.sublicense));
            }
            rwt.getThreadEM().persist(sl);
            rwt.commit();
            return convertToDTO(sl);
        }
    }

    public void update(AuthCtx authCtx, String tenantId, SublicenseDTO dto) {
        Tenant tenant = dbService.getThreadEM().find(Tenant.class, tenantId);
        assert tenant != null;
        Sublicense sl = dbService.getSingleResult(Sublicense.class,
                "SELECT sl from sublicense sl where sl.tenant=?1 AND sl.id=?2",
                tenant, dto.id);

        if (sl == null) {
            throw new IllegalArgumentException("Sublicense does not exist");
        }

        // The label is always overwritten, even with null, but the sublicense body is only
        // replaced when the DTO carries one.
        sl.setLabel(dto.label);
        if (dto.sublicense != null) {
            sl.setSublicense(JSON.json(dto.sublicense));
        }
        dbService.getThreadEM().persist(sl);
    }

    private static SublicenseDTO convertToDTO(Sublicense sl) {
        SublicenseDTO dto = new SublicenseDTO();
        dto.id = sl.getId();
        dto.label = sl.getLabel();
        if (sl.getSublicense() != null) {
            // The stored JSON is parsed back into a StandardSublicense; a null column yields a new
            // default instance, so dto.sublicense is never null.
            dto.sublicense = (SublicenseEnforcer.StandardSublicense) JSON.parse(sl.getSublicense(), SublicenseEnforcer.StandardSublicense.class);
        } else {
            dto.sublicense = new SublicenseEnforcer.StandardSublicense();
        }
        return dto;
    }
}
