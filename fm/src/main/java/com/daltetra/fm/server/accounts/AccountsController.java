/*
 * Serves the tenant-admin JSON endpoints for cloud accounts: listing, reading, creating, saving
 * and deleting them, plus fetching network creation data. Every handler follows the same sequence:
 * resolve the caller's FMAuthCtx from the request, require own-tenant admin rights through
 * FMPermissionsService, load the caller's Tenant with the thread-bound EntityManager, then pass
 * the tenant to a service and write its result as JSON. The tenant always comes from the auth
 * context, never from a request parameter, so accountId or the account payload is the only
 * client-chosen input passed along.
 */
package com.daltetra.fm.server.accounts;

import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.utils.JSON;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.published.CloudAccountDTO;
import com.daltetra.fm.security.FMAuthCtx;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.daltetra.fm.server.instances.InstanceCreationDataService;
import com.daltetra.fm.server.security.FMPermissionsService;
import com.daltetra.fm.server.security.FMUIAuthService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class AccountsController extends DIPInternalControllerBase {
    @Autowired
    private DatabaseAccessService dbService;
    @Autowired
    private FMUIAuthService uiAuthService;
    @Autowired
    private FMPermissionsService permissionsService;
    @Autowired
    private CloudAccountsService cloudAccountsService;


    @RequestMapping("/api/ui/accounts/list")
    public void listAccounts(final HttpServletRequest req, final HttpServletResponse resp) throws Exception {
        // The user lookup and admin check come before the database read, so the tenant is only
        // loaded once both calls have returned.
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);
        Tenant tenant = dbService.getThreadEM().find(Tenant.class, authCtx.getTenantId());
        // This assert runs only when the JVM has assertions enabled; otherwise whatever find
        // returned, null included, goes to the service unchanged.
        assert tenant != null;
        writeJSON(resp, cloudAccountsService.list(tenant));
    }

    @RequestMapping("/api/ui/accounts/get")
    public void getAccount(final HttpServletRequest req, final HttpServletResponse resp,
                           @RequestParam String accountId) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);
        Tenant tenant = dbService.getThreadEM().find(Tenant.class, authCtx.getTenantId());
        assert tenant != null;
        writeJSON(resp, cloudAccountsService.getAccountDTO(tenant, accountId));
    }
    @RequestMapping("/api/ui/accounts/create")
    public void createAccount(final HttpServletRequest req, final HttpServletResponse resp,
                           @RequestParam String account) throws Exception {
        // The account JSON is parsed before the caller is authenticated, so any failure from
        // JSON.parse surfaces ahead of an authentication or permission error.
        CloudAccountDTO dto = JSON.parse(account, CloudAccountDTO.class);
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);
        Tenant tenant = dbService.getThreadEM().find(Tenant.class, authCtx.getTenantId());
        assert tenant != null;
        // The DTO returned by create, not the one submitted, is what the client gets back.
        CloudAccountDTO cloudAccountDTO = cloudAccountsService.create(tenant, dto);
        writeJSON(resp, cloudAccountDTO);
    }

    @RequestMapping("/api/ui/accounts/delete")
    public void deleteAccount(final HttpServletRequest req, final HttpServletResponse resp,
                              @RequestParam String accountId) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);
        Tenant tenant = dbService.getThreadEM().find(Tenant.class, authCtx.getTenantId());
        assert tenant != null;
        writeJSON(resp, cloudAccountsService.delete(tenant, accountId));
    }

    @RequestMapping("/api/ui/accounts/save")
    public void saveAccount(final HttpServletRequest req, final HttpServletResponse resp,
                              @RequestParam String account) throws Exception {
        // As in createAccount, parsing precedes authentication, so a bad payload fails before the
        // permission check is reached.
        CloudAccountDTO dto = JSON.parse(account, CloudAccountDTO.class);
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);
        Tenant tenant = dbService.getThreadEM().find(Tenant.class, authCtx.getTenantId());
        assert tenant != null;
        CloudAccountDTO update = cloudAccountsService.save(tenant, dto);
        writeJSON(resp, update);
    }
    @RequestMapping("/api/ui/accounts/get-creation-data")
    public void getCreationData(final HttpServletRequest req, final HttpServletResponse resp) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);
        Tenant tenant = dbService.getThreadEM().find(Tenant.class, authCtx.getTenantId());
        assert tenant != null;
        // getNetworkCreationData is called statically on InstanceCreationDataService rather than
        // through an injected bean, with the caller's tenant as its only input.
        writeJSON(resp, InstanceCreationDataService.getNetworkCreationData(tenant));
    }
}
