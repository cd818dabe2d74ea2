/*
 * Exercises tenant settings end to end against a server in its own JVM. The command-line tool
 * first sets up an admin and a personal API key. The server then starts with licence fetching
 * pointed at a local licence server that refuses every request, and a Browser logs in with a
 * session. Tests go through two helpers: ui sends form requests with the session, and pub sends
 * public API calls for tenant main with the API key. Server, home and browser are static and
 * shared, so some tests restore or resend the state they depend on rather than trusting what
 * earlier tests left.
 */
package com.daltetra.fm.server.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.fm.FMTestSupport;
import com.daltetra.fm.FMTestSupport.Browser;
import com.daltetra.fm.FMTestSupport.Server;
import com.daltetra.stubs.licenseserver.LicenseServerStub;

import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Tenant credentials, licences, sublicenses and cloud accounts, tried as a user does: fmcli initial-setup, then the server in its
 * own JVM, logged in through the UI API, with the licence server stand-in that refuses every request.
 */
public class TenantSetupJobsTest {
    /**
     * Base64 of a tenant:token pair, used as the licence token in the credentials payloads.
     */
    private static final String TOKEN = Base64.getEncoder().encodeToString("tenant-main:tok3n".getBytes(StandardCharsets.UTF_8));
    private static Path home;
    private static Server server;
    private static String apiKey;
    private static Browser browser;

    @BeforeAll
    static void startServer() throws Exception {
        // A free port is taken first so the licence server and the dip.properties entries agree on
        // it.
        int licenseServerPort = FMTestSupport.freePort();
        LicenseServerStub.main(new String[]{String.valueOf(licenseServerPort)});
        home = FMTestSupport.freshServerHome("licensing");
        // Appended rather than overwritten, so the properties the home already has are kept. The 1
        // s initial delay and refresh interval make the background licence refresh, and its logged
        // failure, happen within the licensing test's polling time.
        Files.writeString(home.resolve("config/dip.properties"), "dku.license.serverURL=http://localhost:" + licenseServerPort
                + "\ndku.fm.licenses.initialFetchDelayS=1\ndku.fm.licenses.refreshIntervalS=1\n", StandardOpenOption.APPEND);

        // initial-setup must run before the server starts; ok() makes the test fail if the command
        // fails.
        FMTestSupport.fmcli(home, "initial-setup", "admin@example.com", "pw1").ok();
        Path key = home.resolve("key.json");
        // The key file written here is turned by keyAuth into the credential pub sends.
        FMTestSupport.fmcli(home, "create-named-personal-api-key", "admin@example.com", "k1", key.toString()).ok();
        apiKey = FMTestSupport.keyAuth(key);

        server = FMTestSupport.startServer(home);
        // The Browser keeps the login session, so every later ui call runs as this admin.
        browser = new Browser(server.base());
        assertEquals(200, ui("POST", "/api/ui/login", "tenantId", "main", "login", "admin@example.com", "password", "pw1").statusCode());
        // Confirms the session has admin rights before any tenant setting is changed.
        assertTrue(new JSONObject(ui("GET", "/api/ui/get-configuration").body()).getBoolean("admin"));
    }

    @AfterAll
    static void stopServer() throws Exception {
        // server stays null if setup failed before the start, so the guard avoids a second error
        // on top of the first.
        if (server != null) server.close();
    }

    @Test
    public void tenantCredentialsTagsAndPastedLicence() throws Exception {
        // Tags set through the UI are read back through the UI, then replaced through the public
        // API. Both APIs must see the same stored tags.
        assertEquals(200, ui("POST", "/api/ui/tenant/set-cloud-tags", "cloudTags", "[{\"key\":\"team\",\"value\":\"data\"}]").statusCode());
        assertEquals("data", new JSONArray(ui("GET", "/api/ui/tenant/get-cloud-tags").body()).getJSONObject(0).getString("value"));
        assertEquals(200, pub("PUT", "/cloud-tags", "{\"owner\":\"ops\"}").statusCode());
        assertTrue(ui("GET", "/api/ui/tenant/get-cloud-tags").body().contains("\"owner\""));
        assertEquals("ops", new JSONObject(pub("GET", "/cloud-tags", null).body()).getString("owner"));

        // The JSON object is deliberately left unclosed so it can be closed as is, or extended
        // with a license field first.
        String credentials = "{\"awsAuthenticationMode\":\"DEFAULT_INSTANCE_CREDENTIALS\",\"licenseMode\":\"AUTO_UPDATE\",\"licenseToken\":\"" + TOKEN + "\"";
        assertEquals(200, ui("POST", "/api/ui/tenant/set-cloud-credentials", "cloudCredentials", credentials + "}").statusCode());
        assertEquals(TOKEN, new JSONObject(ui("GET", "/api/ui/tenant/get-cloud-credentials").body()).getString("licenseToken"));

        // A pasted licence that does not verify is refused, and nothing is stored
        String pasted = "{\"content\":{\"expiresOn\":\"29991231\",\"properties\":{}}}";
        // The pasted licence has no signature, which gives a 400 with "not signed".
        HttpResponse<String> refused = ui("POST", "/api/ui/tenant/set-cloud-credentials", "cloudCredentials",
                credentials + ",\"license\":" + JSONObject.quote(pasted) + "}");
        assertEquals(400, refused.statusCode());
        assertEquals("License is not signed", new JSONObject(refused.body()).getString("message"));
        // The public API shows no licence field, so the refused request stored nothing.
        assertFalse(new JSONObject(pub("GET", "/cloud-credentials", null).body()).has("license"));
    }

    @Test
    public void proxySettingsAreSavedAndReadBack() throws Exception {
        assertEquals(200, ui("PUT", "/api/ui/tenant/set-proxy-settings", "proxySettings", "{\"host\":\"proxy.example\",\"port\":3128}").statusCode());
        assertEquals(3128, new JSONObject(ui("GET", "/api/ui/tenant/get-proxy-settings").body()).getInt("port"));
        // Proxy settings are persisted in the home's config/settings.json, not only held in
        // memory.
        assertTrue(Files.readString(home.resolve("config/settings.json")).contains("proxy.example"));
        // The proxy is reset to empty so the shared server does not keep it for other tests.
        ui("PUT", "/api/ui/tenant/set-proxy-settings", "proxySettings", "{}");
    }

    @Test
    public void licensingStatusAndRefreshReachTheRefusingLicenceServer() throws Exception {
        // The credentials are sent again because the order of tests is not guaranteed.
        ui("POST", "/api/ui/tenant/set-cloud-credentials", "cloudCredentials", "{\"awsAuthenticationMode\":\"DEFAULT_INSTANCE_CREDENTIALS\","
                + "\"licenseMode\":\"AUTO_UPDATE\",\"licenseToken\":\"" + TOKEN + "\"}");
        JSONObject summary = new JSONObject(ui("GET", "/api/ui/tenant/get-licensing-summary").body());
        assertFalse(summary.has("globalStatus"));
        // The licensing status is a background job. Its future is polled every 200 ms, at most 50
        // times, about 10 s, while it stays alive.
        String jobId = new JSONObject(ui("GET", "/api/ui/tenant/get-licensing-status").body()).getString("jobId");
        JSONObject status = new JSONObject(ui("GET", "/api/ui/futures/peek-update", "futureId", jobId).body());
        for (int i = 0; i < 50 && status.getBoolean("alive"); i++) {
            Thread.sleep(200);
            status = new JSONObject(ui("GET", "/api/ui/futures/peek-update", "futureId", jobId).body());
        }
        assertTrue(status.toString().contains("Global license is undefined"), status::toString);

        // An explicit refresh reaches the refusing licence server and comes back as a 500 carrying
        // its message.
        HttpResponse<String> refresh = ui("POST", "/api/ui/tenant/refresh-license");
        assertEquals(500, refresh.statusCode());
        assertEquals("License request refused by the license server", new JSONObject(refresh.body()).getString("message"));
        // The background refresh of AUTO_UPDATE tenants meets the same refusal and carries on
        String log = "";
        // The server log is read every 500 ms, for up to 30 s, until the background refresh
        // failure for tenant main appears.
        for (int i = 0; i < 60 && !log.contains("Failed to refresh license for tenant main"); i++) {
            Thread.sleep(500);
            log = Files.readString(server.output());
        }
        // The exception must come on the line right after the log message, so the failure is
        // logged together with its exception.
        assertTrue(log.contains("Failed to refresh license for tenant main\ncom.daltetra.common.server.APIError$APIErrorException: License request refused"));
    }

    @Test
    public void sublicensesAreCreatedEditedListedAndDeleted() throws Exception {
        // Create returns the new id, which the later save, get and delete address.
        JSONObject created = new JSONObject(ui("POST", "/api/ui/tenant/sublicenses/create", "sublicense",
                "{\"label\":\"Team A\",\"sublicense\":{\"profileLimits\":{\"DESIGNER\":2}}}").body());
        String id = created.getString("id");
        // Saving with the same id changes the label and raises the DESIGNER limit from 2 to 3.
        assertEquals(200, ui("POST", "/api/ui/tenant/sublicenses/save", "sublicense",
                "{\"id\":\"" + id + "\",\"label\":\"Team B\",\"sublicense\":{\"profileLimits\":{\"DESIGNER\":3}}}").statusCode());
        JSONObject got = new JSONObject(ui("GET", "/api/ui/tenant/sublicenses/get", "sublicenseId", id).body());
        assertEquals("Team B", got.getString("label"));
        assertEquals(3, got.getJSONObject("sublicense").getJSONObject("profileLimits").getInt("DESIGNER"));
        assertTrue(ui("GET", "/api/ui/tenant/sublicenses/list").body().contains(id));
        assertEquals(200, ui("DELETE", "/api/ui/tenant/sublicenses/delete", "sublicenseId", id).statusCode());
        assertFalse(ui("GET", "/api/ui/tenant/sublicenses/list").body().contains(id));
        // After deletion, get answers with an error message; its status is not checked here.
        assertEquals("Sublicense does not exist", new JSONObject(ui("GET", "/api/ui/tenant/sublicenses/get", "sublicenseId", id).body()).getString("message"));
    }

    @Test
    public void installingALicenceThatFailsVerificationIsRefused() throws Exception {
        // This licence carries a signature that fails verification and is refused with a 500.
        // Plain text that is not a licence gets a different message.
        HttpResponse<String> forged = ui("POST", "/api/ui/install-license", "license",
                "{\"content\":{\"expiresOn\":\"29991231\",\"properties\":{}},\"signature\":\"c2lnbmVk\"}");
        assertEquals(500, forged.statusCode());
        assertTrue(new JSONObject(forged.body()).getString("message").startsWith("License signature"));
        assertEquals("This does not look like a valid Fleet Manager license",
                new JSONObject(ui("POST", "/api/ui/install-license", "license", "not a licence").body()).getString("message"));
        // Neither attempt may leave a licence file in the home.
        assertFalse(Files.exists(home.resolve("config/license.json")));
    }

    @Test
    public void cloudAccountsAreCreatedEditedListedAndDeleted() throws Exception {
        String account = "{\"label\":\"Prod\",\"awsAuthenticationMode\":\"DEFAULT_INSTANCE_CREDENTIALS\",\"cloudTags\":[{\"key\":\"cc\",\"value\":\"42\"}]}";
        String id = new JSONObject(ui("POST", "/api/ui/accounts/create", "account", account).body()).getString("id");
        // The create payload becomes a save payload by putting the id in front of a new label.
        assertEquals(200, ui("POST", "/api/ui/accounts/save", "account", account.replace("{\"label\":\"Prod\"", "{\"id\":\"" + id + "\",\"label\":\"Prod 2\"")).statusCode());
        assertEquals("Prod 2", new JSONObject(ui("GET", "/api/ui/accounts/get", "accountId", id).body()).getString("label"));
        assertTrue(pub("GET", "/cloud-accounts", null).body().contains(id));
        // Deleting through the public API must remove the account from the UI list as well.
        assertEquals(200, pub("DELETE", "/cloud-accounts/" + id, null).statusCode());
        assertFalse(ui("GET", "/api/ui/accounts/list").body().contains(id));
    }

    /** A UI API call with the session cookie and the XSRF header; params go as a form. */
    private static HttpResponse<String> ui(String method, String path, String... params) throws Exception {
        // params are name/value pairs, so an odd count overruns the array. Values are URL-encoded
        // and names are not: ("a", "b c") becomes a=b+c.
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
        }
        // GET and DELETE carry the form in the query string with no body; other methods send it as
        // the body. The form Content-Type header is set on both.
        boolean inQuery = method.equals("GET") || method.equals("DELETE");
        return browser.send(browser.request(path + (inQuery && params.length > 0 ? "?" + form : ""))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .method(method, inQuery ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(form.toString())));
    }

    /** A public API call with the personal API key. */
    private static HttpResponse<String> pub(String method, String path, String body) throws Exception {
        // The tenant is always main: "/cloud-tags" is requested as main/cloud-tags, and a null
        // body sends none.
        return FMTestSupport.publicApi(server.base(), apiKey, method, "main" + path, body);
    }
}
