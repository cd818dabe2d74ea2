/*
 * Looks up and lists Azure AD users and groups through a Microsoft Graph client, turning each
 * Graph user into UserAttributes with a login attribute chosen by settings and a set of group
 * display names. Every lookup goes through getGraphClient, which builds one GraphServiceClient
 * lazily under a lock and caches it until onRefreshSettings clears it, so the next call rebuilds
 * it from the current azureADSettings. Subclasses supply the proxy settings and must assign
 * azureADSettings before any lookup, since it is read without a null check. Paged Graph results
 * are followed page by page until no next page remains, or for groups until groupsLimit is
 * reached.
 */
package com.daltetra.dip.security.azure;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.auth.ServerAuthenticationFailure;
import com.daltetra.dip.security.auth.UserAttributes;
import com.daltetra.dip.security.auth.UserIdentity;
import com.daltetra.dip.security.auth.UserNotFoundException;
import com.daltetra.dip.security.auth.UserQueryFilter;
import com.daltetra.dip.security.auth.UserSourceType;
import com.daltetra.dip.security.auth.UserSupplier;
import com.daltetra.dip.security.auth.UserSupplierSettings;
import com.daltetra.dip.util.ProxyUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.com.azure.core.credential.TokenCredential;
import com.daltetra.dss.shadelib.com.azure.core.http.HttpClient;
import com.daltetra.dss.shadelib.com.azure.core.http.okhttp.OkHttpAsyncHttpClientBuilder;
import com.daltetra.dss.shadelib.com.azure.identity.ClientCertificateCredentialBuilder;
import com.daltetra.dss.shadelib.com.azure.identity.ClientSecretCredentialBuilder;
import com.daltetra.dss.shadelib.com.microsoft.graph.authentication.TokenCredentialAuthProvider;
import com.daltetra.dss.shadelib.com.microsoft.graph.core.ClientException;
import com.daltetra.dss.shadelib.com.microsoft.graph.httpcore.HttpClients;
import com.daltetra.dss.shadelib.com.microsoft.graph.models.Group;
import com.daltetra.dss.shadelib.com.microsoft.graph.models.User;
import com.daltetra.dss.shadelib.com.microsoft.graph.requests.DirectoryObjectCollectionWithReferencesPage;
import com.daltetra.dss.shadelib.com.microsoft.graph.requests.DirectoryObjectCollectionWithReferencesRequestBuilder;
import com.daltetra.dss.shadelib.com.microsoft.graph.requests.GraphServiceClient;
import com.daltetra.dss.shadelib.com.microsoft.graph.requests.GroupCollectionPage;
import com.daltetra.dss.shadelib.com.microsoft.graph.requests.GroupCollectionRequestBuilder;
import com.daltetra.dss.shadelib.com.microsoft.graph.requests.UserCollectionPage;
import com.daltetra.dss.shadelib.com.microsoft.graph.requests.UserCollectionRequestBuilder;
import com.daltetra.dss.shadelib.okhttp3.OkHttpClient;
import com.daltetra.dss.shadelib.okhttp3.Request;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public abstract class AzureADUserSupplier implements UserSupplier {
    private static final DKULogger logger = DKULogger.getLogger("dku.auth.azuread");

    private final PasswordEncryptionService passwordEncryptionService;
    /**
     * Not assigned in this class; subclasses fill it, and getGraphClient, getUserAttributes,
     * fetchGroups and toUserAttributes all read it directly.
     */
    protected AzureADSettings azureADSettings;

    public AzureADUserSupplier(PasswordEncryptionService passwordEncryptionService) {
        this.passwordEncryptionService = passwordEncryptionService;
    }

    /**
     * The three capability flags are constant true, so callers may use on-demand sync, user
     * fetching and group fetching with this supplier.
     */
    public boolean canSyncOnDemand() { return true; }
    public boolean canFetchUsers() { return true; }
    public boolean canFetchGroups() { return true; }


    /**
     * Null means either not built yet or discarded by onRefreshSettings; only read and written
     * while holding mutex.
     */
    protected GraphServiceClient<Request> graphClientSingleton = null;
    /**
     * Static, so one lock is shared by every instance even though each instance caches its own
     * client.
     */
    private static final Object mutex = new Object();

    @Override
    public UserSupplierSettings getUserSupplierSettings() { return azureADSettings; }

    @Override
    public UserAttributes getUserAttributes(UserIdentity userIdentity) throws ServerAuthenticationFailure, UserNotFoundException {
        // Succeeds only when the filter built from the login matches exactly one user; for example
        // login O'Brien with a template "userPrincipalName eq '$login'" becomes "userPrincipalName
        // eq 'O''Brien'", and a blank login replaces $login with an empty string.
        try {
            final GraphServiceClient<Request> graphClient = getGraphClient();

            // Single quotes are doubled to escape them inside the OData string literal
            String queryFilter = azureADSettings.userQueryFilter.replace("$login", StringUtils.isNotBlank(userIdentity.login) ? userIdentity.login.replace("'", "''") : "");
            logger.info("use the following Azure AD user query: '"+queryFilter+"'");

            // Expanding transitiveMemberOf embeds the user's memberships in the response, so
            // toUserAttributes can often skip a separate membership request; only the first result
            // page is checked, which is enough to tell zero, one or several matches apart.
            UserCollectionPage userCollectionPage = graphClient.users().buildRequest().filter(queryFilter).expand("transitiveMemberOf").get();
            List<User> foundUsers = userCollectionPage.getCurrentPage();

            if (foundUsers.isEmpty()) {
                throw new UserNotFoundException("No user found in AZURE AD matching attributes: "+userIdentity);
            }

            // Rather than pick one of several matches, the method logs the id, principal name,
            // display name and mail of each so the query filter can be narrowed, then fails
            // authentication.
            if (foundUsers.size() > 1) {
                final StringBuilder errorMessage = new StringBuilder("The identity '")
                        .append(userIdentity).append("' matches more than one Azure AD users:\n");

                foundUsers.forEach((u) -> {
                    errorMessage.append("- {\n");
                    errorMessage.append("    'id': '").append(u.id).append("'\n");
                    errorMessage.append("    'userPrincipalName': '").append(u.userPrincipalName).append("'\n");
                    errorMessage.append("    'displayName': '").append(u.displayName).append("'\n");
                    errorMessage.append("    'mail': '").append(u.mail).append("'\n");
                    errorMessage.append("  }\n");
                });
                logger.error(errorMessage.toString());
                throw new ServerAuthenticationFailure("More than one user matches the user identity '"+userIdentity+"'");
            }

            User azureADUser = foundUsers.get(0);

            return toUserAttributes(graphClient, azureADUser);
        } catch (ClientException e) {
            // Only Graph ClientException is wrapped here; UserNotFoundException and
            // ServerAuthenticationFailure thrown above pass through unchanged.
            throw new ServerAuthenticationFailure("Failure while communicating with Azure AD", e);
        }
    }

    /**
     * Builds the client at most once per refresh; if any step throws, graphClientSingleton stays
     * null and the next call retries the whole build.
     */
    private GraphServiceClient<Request> getGraphClient() throws ServerAuthenticationFailure {
        synchronized (mutex) {
            if (graphClientSingleton == null) {
                // The .default scope asks for the Graph permissions already granted to the
                // application registration rather than naming individual ones.
                final List<String> scopes = Collections.singletonList("https://graph.microsoft.com/.default");
                final TokenCredential tokenCredential;

                final HttpClient azureHttpClient;
                try {
                    // This client carries the token requests of the identity library, separate
                    // from the Graph client built further down.
                    azureHttpClient = getAzureHttpClient(getProxySetting(), azureADSettings.trustAllCerts);
                } catch (NoSuchAlgorithmException|KeyManagementException e) {
                    throw new ServerAuthenticationFailure("Couldn't setup proxy for Azure Identity HTTP client", e);
                }

                // OAUTH2_CERT authenticates with a PFX certificate file and its decrypted
                // password; any other method value falls to the client secret path.
                switch (azureADSettings.credentialMethod){
                    case OAUTH2_CERT:
                        tokenCredential = new ClientCertificateCredentialBuilder()
                                .clientId(azureADSettings.credentialsClientId)
                                .tenantId(azureADSettings.credentialsTenantId)
                                .pfxCertificate(azureADSettings.credentialsCertificatePath, azureADSettings.getCredentialsCertificatePasswordDecrypted(passwordEncryptionService))
                                .httpClient(azureHttpClient)
                                .build();
                        break;

                    default:
                        tokenCredential = new ClientSecretCredentialBuilder()
                                .clientId(azureADSettings.credentialsClientId)
                                .clientSecret(azureADSettings.getCredentialsClientSecretDecrypted(passwordEncryptionService))
                                .tenantId(azureADSettings.credentialsTenantId)
                                .httpClient(azureHttpClient)
                                .build();
                        break;
                }

                // The same auth provider is passed both to the Graph default HTTP client and to
                // the service client builder, so every Graph request gets a token from
                // tokenCredential.
                final TokenCredentialAuthProvider tokenCredentialAuthProvider = new TokenCredentialAuthProvider(scopes, tokenCredential);
                final OkHttpClient okHttpClient;
                try {
                    okHttpClient = getOkHttpClient(getProxySetting(), tokenCredentialAuthProvider, azureADSettings.trustAllCerts);
                } catch(NoSuchAlgorithmException|KeyManagementException e) {
                    throw new ServerAuthenticationFailure("Couldn't setup proxy for Azure Graph HTTP client", e);
                }

                // Assigned only after every step above succeeded, so a half-configured client is
                // never cached.
                graphClientSingleton = GraphServiceClient.builder()
                        .authenticationProvider(tokenCredentialAuthProvider)
                        .httpClient(okHttpClient)
                        .buildClient();
            }
            return graphClientSingleton;
        }
    }

    @Override
    public String getDefaultProfile() {
        return azureADSettings.defaultUserProfile;
    }

    /**
     * Creates an azure HttpClient based on okhttp, applying the given proxy settings.
     */
    private HttpClient getAzureHttpClient(ProxySettings proxySettings, boolean trustAllCerts) throws NoSuchAlgorithmException, KeyManagementException {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        // ProxyUtils is applied only when a proxy is configured, so trustAllCerts has no effect on
        // this client when there is no proxy.
        if (proxySettings.hasProxy()) {
            ProxyUtils.applyToOkHttpClient(proxySettings, trustAllCerts, clientBuilder);
        }
        return new OkHttpAsyncHttpClientBuilder(clientBuilder.build()).build();
    }

    /**
     * Creates a Graph okhttp client from the Graph default client for the given auth provider, applying the given
     * proxy settings.
     */
    private static com.daltetra.dss.shadelib.okhttp3.OkHttpClient getOkHttpClient(ProxySettings proxySettings, TokenCredentialAuthProvider tokenCredentialAuthProvider, boolean trustAllCerts) throws NoSuchAlgorithmException, KeyManagementException {
        // Starting from the Graph default client keeps its built-in authentication handling; proxy
        // settings are then layered on the copy returned by newBuilder.
        com.daltetra.dss.shadelib.okhttp3.OkHttpClient.Builder clientBuilder = HttpClients.createDefault(tokenCredentialAuthProvider).newBuilder();
        if (proxySettings.hasProxy()) {
            ProxyUtils.applyToOkHttpClient(proxySettings, trustAllCerts, clientBuilder);
        }
        return clientBuilder.build();
    }

    /**
     * Called twice for each client build, once for each of the two HTTP clients.
     */
    public abstract ProxySettings getProxySetting();

    @Override
    public Set<UserAttributes> fetchUsers(UserQueryFilter filter) throws ServerAuthenticationFailure {
        // A login in the filter short-circuits to the single-user lookup, ignoring the group name,
        // and turns not-found into an empty set.
        if (filter.getLogin() != null) {
            try {
                return Collections.singleton(getUserAttributes(new UserIdentity(UserSourceType.AZURE_AD, filter.getLogin())));
            } catch (UserNotFoundException e) {
                return Collections.emptySet();
            }
        }

        final GraphServiceClient<Request> graphClient = getGraphClient();

        UserCollectionPage initialPage;
        FutureProgress.pushState("Fetching users");
        // Group display names are matched exactly; if several groups share the name, findAny takes
        // one of them and only its members are returned.
        if (filter.getGroupName() != null) {
            // Single quotes are doubled to escape them inside the OData string literal
            Optional<Group> foundGroup = graphClient.groups().buildRequest()
                    .filter("displayName eq '" + filter.getGroupName().replace("'", "''") + "'")
                    .get()
                    .getCurrentPage()
                    .stream().findAny();
            if (!foundGroup.isPresent()) return Collections.emptySet();

            // Lists the group's transitive members cast to users, so members of nested groups are
            // included, again with memberships expanded.
            initialPage = graphClient.groups(foundGroup.get().id)
                    .transitiveMembersAsUser()
                    .buildRequest()
                    .expand("transitiveMemberOf")
                    .get();
        } else {
            initialPage = graphClient.users().buildRequest().expand("transitiveMemberOf").get();
        }

        List<User> allUsersList = new ArrayList<>();
        do {
            // Each page is added in full, then the next-page builder is followed until Graph
            // reports no further page.
            Set<User> currentPageUser = new HashSet<>(initialPage.getCurrentPage());
            allUsersList.addAll(currentPageUser);

            UserCollectionRequestBuilder nextPage = initialPage.getNextPage();
            initialPage = nextPage == null ? null : nextPage.buildRequest()
                    .get();
        } while(initialPage != null);


        // The second progress phase counts one record per user, since toUserAttributes may issue
        // extra paged requests for each of them.
        FutureProgress.pushState("Fetching users groups", allUsersList.size(), FutureProgressState.StateUnit.RECORDS);
        Set<UserAttributes> response = new HashSet<>();
        for (User u : allUsersList) {
            response.add(toUserAttributes(graphClient, u));
            try {
                // Interruption stops the loop early and returns the users converted so far instead
                // of failing.
                FutureProgress.incrementState(1.0);
            } catch (InterruptedException e) {
                logger.info("Fetch users interrupted, returning current results");
                return response;
            }
        }
        return response;
    }

    @Override
    public Set<String> fetchGroups() throws ServerAuthenticationFailure {
        final GraphServiceClient<Request> graphClient = getGraphClient();

        final Set<String> allGroups = new HashSet<>();

        // Uses the configured group filter and orders by displayName; only display names are kept,
        // so groups sharing a name collapse into one entry.
        GroupCollectionPage initialPage = graphClient.groups().buildRequest()
                .filter(azureADSettings.groupQueryFilter)
                .orderBy("displayName")
                .get();

        do {
            Set<Group> currentPageUser = new HashSet<>(initialPage.getCurrentPage());
            allGroups.addAll(currentPageUser.stream().map((g) -> g.displayName).collect(Collectors.toSet()));

            GroupCollectionRequestBuilder nextPage = initialPage.getNextPage();
            initialPage = nextPage == null ? null : nextPage.buildRequest()
                    .get();
        } while(initialPage != null && allGroups.size() < azureADSettings.groupsLimit);

        return allGroups;
    }

    /**
     * Dropping the cached client makes the next getGraphClient call rebuild it from the current
     * settings; taking mutex means a build in progress finishes before the cache is cleared.
     */
    public void onRefreshSettings() {
        synchronized (mutex) {
            graphClientSingleton = null;
        }
    }


    /**
     * The login comes from mail for EMAIL, displayName for DISPLAY_NAME and userPrincipalName
     * otherwise, taken as is, null included.
     */
    private UserAttributes toUserAttributes(GraphServiceClient<Request> graphClient, User u) {
        UserAttributes userAttributes = new UserAttributes();
        switch (azureADSettings.loginAttributeRef) {
            case EMAIL:
                userAttributes.login = u.mail;
                break;
            case DISPLAY_NAME:
                userAttributes.login = u.displayName;
                break;
            default:
                userAttributes.login = u.userPrincipalName;
                break;
        }
        userAttributes.email = u.mail;
        userAttributes.displayName = u.displayName;
        // A first embedded page with fewer than 10 entries is treated as the full membership list;
        // for example a user in 3 groups needs no extra request, while one with 12 entries
        // triggers the paged request below.
        if (u.transitiveMemberOf.getCurrentPage().size() < 10) {
            // Only entries whose OData type is a group are kept, and their display name is read
            // from the additional data, since memberships come back as generic directory objects.
            userAttributes.sourceGroupNames = u.transitiveMemberOf.getCurrentPage()
                    .stream()
                    .filter((d) -> d.oDataType.equals("#microsoft.graph.group"))
                    .map((d) -> d.additionalDataManager().get("displayName").getAsString())
                    .collect(Collectors.toSet());
        } else {
            final Set<String> allGroupList = new HashSet<>();

            // Refetches memberships through their own request, which returns proper next-page
            // links, instead of relying on the embedded page.
            DirectoryObjectCollectionWithReferencesPage transitiveMemberOf = graphClient.users(u.id).transitiveMemberOf()
                    .buildRequest()
                    .get();

            do {
                Set<String> currentPageUser = transitiveMemberOf.getCurrentPage()
                        .stream()
                        .filter((d) -> d.oDataType.equals("#microsoft.graph.group"))
                        .map((d) -> d.additionalDataManager().get("displayName").getAsString())
                        .collect(Collectors.toSet());
                allGroupList.addAll(currentPageUser);

                // Follows next-page builders until none remain, so the set holds group names from
                // every page.
                DirectoryObjectCollectionWithReferencesRequestBuilder nextPage = transitiveMemberOf.getNextPage();
                transitiveMemberOf = nextPage == null ? null : nextPage.buildRequest()
                        .get();
            } while(transitiveMemberOf != null);
            userAttributes.sourceGroupNames = allGroupList;
        }

        return userAttributes;
    }
}
