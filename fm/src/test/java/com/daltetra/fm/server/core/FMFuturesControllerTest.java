/*
 * Checks that on a multitenant server a tenant admin cannot reach another tenant's future. The
 * test edits the server settings, creates two tenants with separate admins, and logs each admin
 * into a browser. Admin A starts a licensing-status job, and admin B then calls each futures
 * endpoint on A's job id and must get 403.
 */
package com.daltetra.fm.server.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.daltetra.fm.FMTestSupport;
import com.daltetra.fm.FMTestSupport.Browser;
import com.daltetra.fm.FMTestSupport.Server;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The UI futures endpoints on a MULTITENANT server, each tenant admin in a browser of its own. */
public class FMFuturesControllerTest {

    @Test
    public void aTenantAdminFollowsOnlyTheFuturesOfItsOwnTenant() throws Exception {
        Path home = FMTestSupport.freshServerHome("multitenant");
        Path settings = home.resolve("config/settings.json");
        // The settings file is rewritten before any fmcli call or server start, so both setups and
        // the server read MULTITENANT.
        Files.writeString(settings, Files.readString(settings).replace("MONOTENANT", "MULTITENANT"));
        FMTestSupport.fmcli(home, "initial-setup", "a@example.com", "pwa").ok();
        FMTestSupport.fmcli(home, "initial-setup", "b@example.com", "pwb").ok();

        try (Server server = FMTestSupport.startServer(home)) {
            Browser a = login(server, "a@example.com", "pwa");
            Browser b = login(server, "b@example.com", "pwb");
            String jobId = new JSONObject(a.get("/api/ui/tenant/get-licensing-status").body()).getString("jobId");
            String future = "?futureId=" + URLEncoder.encode(jobId, StandardCharsets.UTF_8);

            // A's own peek returning 200 shows the job id is valid, so B's 403s come from the
            // tenant check, not from an unknown future.
            assertEquals(200, a.get("/api/ui/futures/peek-update" + future).statusCode());
            for (String endpoint : new String[] {"peek-update", "get-update", "abort"}) {
                assertEquals(403, b.get("/api/ui/futures/" + endpoint + future).statusCode(), endpoint);
            }
        }
    }

    private static Browser login(Server server, String login, String password) throws Exception {
        // The login form needs the tenant id, so it is looked up from the user's email address.
        String tenantId = FMTestSupport.query("SELECT tenant_id FROM fmuser WHERE emailaddress=?", login);
        Browser browser = new Browser(server.base());
        assertEquals(200, browser.post("/api/ui/login", "tenantId=" + tenantId + "&login=" + login + "&password=" + password).statusCode());
        browser.get("/api/ui/get-configuration");
        return browser;
    }
}
