/*
 * Serves the UI endpoints for one tenant's cloud accounts: list, get, create, delete and save,
 * plus the network creation data. Every handler follows the same order. It resolves the logged-in
 * user as an FMAuthCtx and requires that user to be an admin of their own tenant. It then loads
 * that Tenant through the thread's EntityManager, passes the work to CloudAccountsService or
 * CreationDataUtils, and writes the result as JSON. The tenant always comes from the auth context
 * and never from a request parameter, and the service scopes its queries by that tenant.
 */
package com.daltetra.fm.server.accounts;

import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.utils.JSON;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.published.CloudAccountDTO;
import com.daltetra.fm.security.FMAuthCtx;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.daltetra.fm.server.instances.CreationDataUtils;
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
    public void listAccounts(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);

        permissionsService.checkOwnTenantAdmin(authCtx);

        Tenant tenant = dbService.getThreadEM().find(Tenant.class, authCtx.getTenantId());
        // The assert runs only when the JVM has assertions enabled.
        assert tenant != null;

        // The reply is a JSON array with one masked DTO per account of the tenant, or an empty
        // array when the tenant has none.
        writeJSON(resp, cloudAccountsService.list(tenant));

    }

    @RequestMapping("/api/ui/accounts/get")
    public void getAccount(HttpServletRequest req, HttpServletResponse resp, @RequestParam String accountId) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);

        permissionsService.checkOwnTenantAdmin(authCtx);

        Tenant tenant = dbService.getThreadEM().find(Tenant.class, authCtx.getTenantId());
        assert tenant != null;

        // The lookup matches id and tenant together, so an accountId that belongs to another
        // tenant is rejected like an unknown one.
        writeJSON(resp, cloudAccountsService.getAccountDTO(tenant, accountId));
    }

    @RequestMapping("/api/ui/accounts/create")
    public void createAccount(HttpServletRequest req, HttpServletResponse resp, @RequestParam String account) throws Exception {
        // The account parameter is a whole CloudAccountDTO in JSON. On create its id is not used,
        // because the service generates a new one.
        CloudAccountDTO dto = JSON.parse(account, CloudAccountDTO.class);

        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);

        Tenant tenant = dbService.getThreadEM().find(Tenant.class, authCtx.getTenantId());
        assert tenant != null;

        // Credentials are tested before anything is persisted, so if the test throws, no account
        // is stored and the exception propagates.
        CloudAccountDTO cloudAccountDTO = cloudAccountsService.create(tenant, dto);
        writeJSON(resp, cloudAccountDTO);
    }

    @RequestMapping("/api/ui/accounts/delete")
    public void deleteAccount(HttpServletRequest req, HttpServletResponse resp, @RequestParam String accountId) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);

        Tenant tenant = dbService.getThreadEM().find(Tenant.class, authCtx.getTenantId());
        assert tenant != null;

        // The reply is a success CommandResult. Deletion is refused with an exception while any
        // network still references the account.
        writeJSON(resp, cloudAccountsService.delete(tenant, accountId));
    }

    /**
     * Save an existing CloudAccount
     */
    @RequestMapping("/api/ui/accounts/save")
    public void saveAccount(HttpServletRequest req, HttpServletResponse resp, @RequestParam String account) throws Exception {
        // Here the DTO's id selects the existing account, and secrets sent back as asterisk masks
        // keep their stored values.
        CloudAccountDTO dto = JSON.parse(account, CloudAccountDTO.class);

        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);

        Tenant tenant = dbService.getThreadEM().find(Tenant.class, authCtx.getTenantId());
        assert tenant != null;


        CloudAccountDTO update = cloudAccountsService.save(tenant, dto);
        writeJSON(resp, update);
    }

    @RequestMapping("/api/ui/accounts/get-creation-data")
    public void getCreationData(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);

        Tenant tenant = dbService.getThreadEM().find(Tenant.class, authCtx.getTenantId());
        assert tenant != null;

        writeJSON(resp, CreationDataUtils.getNetworkCreationData(tenant));
    }
}
