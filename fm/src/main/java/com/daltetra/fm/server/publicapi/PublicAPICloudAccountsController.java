/*
 * Public REST endpoints for a tenant's cloud accounts: create, list, read, update and delete. Each
 * handler first authenticates the request and requires tenant-admin rights for the path tenant id.
 * It then loads the Tenant entity by the caller's own tenant id and hands the work to
 * CloudAccountsService. Single-account read and delete also check that the account exists and
 * belongs to the path tenant before calling the service.
 */
package com.daltetra.fm.server.publicapi;

import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.fm.model.db.CloudAccount;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.published.CloudAccountDTO;
import com.daltetra.fm.security.FMAuthCtx;
import com.daltetra.fm.server.accounts.CloudAccountsService;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.daltetra.fm.server.security.FMPermissionsService;
import com.daltetra.fm.server.security.FMPublicAPIAuthService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class PublicAPICloudAccountsController extends PublicAPIControllerBase {
    @Autowired
    private DatabaseAccessService dbService;

    @Autowired
    private FMPublicAPIAuthService authService;
    @Autowired
    private FMPermissionsService permissionsService;
    @Autowired
    private CloudAccountsService cloudAccountsService;

    /**
     * Builds the account from the JSON request body and writes back to the client whatever
     * cloudAccountsService.create returns.
     */
    @RequestMapping(value="/api/public/tenants/{tenantId}/cloud-accounts", method=RequestMethod.POST)
    public void createCloudAccount(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId) throws Exception {
        FMAuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);

        // The permission check above uses the path tenant id, but the entity is fetched with the
        // tenant id held in the auth context.
        Tenant tenant = dbService.getThreadEM().find(Tenant.class, authCtx.getTenantId());
        // A Java assert runs only when the JVM has assertions enabled (-ea); without that, a
        // missing tenant reaches the service as null.
        assert(tenant != null);

        CloudAccountDTO dto = getRequestBodyAs(req, CloudAccountDTO.class);
        writeJSON(resp, cloudAccountsService.create(tenant, dto));
    }

    @RequestMapping(value="/api/public/tenants/{tenantId}/cloud-accounts", method=RequestMethod.GET)
    public void getCloudAccounts(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId) throws Exception {
        FMAuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);

        Tenant tenant = dbService.getThreadEM().find(Tenant.class, authCtx.getTenantId());
        assert(tenant != null);
        writeJSON(resp, cloudAccountsService.list(tenant));
    }

    @RequestMapping(value="/api/public/tenants/{tenantId}/cloud-accounts/{accountId}", method = RequestMethod.GET)
    public void getCloudAccount(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId,
                                @PathVariable String accountId) throws Exception {
        FMAuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);

        Tenant tenant = dbService.getThreadEM().find(Tenant.class, authCtx.getTenantId());
        assert(tenant != null);

        // An unknown id fails with IllegalArgumentException. An account owned by a tenant other
        // than the path tenant fails with UnauthorizedException, so ids from other tenants are
        // refused before the service is called.
        CloudAccount account = dbService.getThreadEM().find(CloudAccount.class, accountId);
        if (account == null) {
            throw new IllegalArgumentException("Cloud account does not exists. It may have been deleted.");
        }
        if (!account.getTenant().getId().equals(tenantId)) {
            throw new UnauthorizedException("Forbidden", "forbidden");
        }

        writeJSON(resp, cloudAccountsService.getAccountDTO(tenant, accountId));
    }

    @RequestMapping(value="/api/public/tenants/{tenantId}/cloud-accounts/{accountId}", method = RequestMethod.PUT)
    public void saveAccount(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId,
                            @PathVariable String accountId) throws Exception {

        FMAuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);

        Tenant tenant = dbService.getThreadEM().find(Tenant.class, authCtx.getTenantId());
        assert(tenant != null);

        CloudAccountDTO dto = getRequestBodyAs(req, CloudAccountDTO.class);
        // The id from the URL replaces any id in the body, so the update always targets the
        // account named in the path; no response body is written.
        dto.id = accountId;
        cloudAccountsService.save(tenant, dto);
    }

    @RequestMapping(value="/api/public/tenants/{tenantId}/cloud-accounts/{accountId}", method = RequestMethod.DELETE)
    public void deleteAccount(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId,
                                @PathVariable String accountId) throws Exception {

        FMAuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);

        Tenant tenant = dbService.getThreadEM().find(Tenant.class, authCtx.getTenantId());
        assert(tenant != null);
        // Existence and ownership are checked in the same order as in getCloudAccount, before
        // anything is deleted.
        CloudAccount account = dbService.getThreadEM().find(CloudAccount.class, accountId);
        if (account == null) {
            throw new IllegalArgumentException("Cloud account does not exists. It may have been deleted.");
        }

        if (!account.getTenant().getId().equals(tenantId)) {
                throw new UnauthorizedException("Forbidden", "forbidden");
        }
        // The client receives whatever cloudAccountsService.delete returns.
        writeJSON(resp, cloudAccountsService.delete(tenant, accountId));
    }
}
