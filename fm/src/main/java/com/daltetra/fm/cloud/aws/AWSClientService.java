/*
 * Builds and caches AWS SDK clients for EC2, Route 53, KMS, load balancing v2 and ACM that act
 * with a customer's credentials, and also offers an SDK v1 KMS client and an STS account-id
 * lookup. Each cached getter looks up a Guava cache. On a miss it takes a builder from
 * AWSClientBrokerService, sets the region and a credentials provider from
 * getCustomerCredentialsProvider, applies proxy settings when enabled, and builds the client.
 * Credentials come from STS: AssumeRole for an IamRole, GetSessionToken for a KeyPair, or the SDK
 * default chain when no authentication info is given. STS region, endpoint and proxy are read from
 * the settings through FMApp on every call.
 */
package com.daltetra.fm.cloud.aws;

import com.daltetra.dip.security.aws.AWSClientBrokerService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.ProxyUtils;
import com.daltetra.dss.shadelib.com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.daltetra.dss.shadelib.com.amazonaws.auth.BasicSessionCredentials;
import com.daltetra.dss.shadelib.com.amazonaws.services.kms.AWSKMS;
import com.daltetra.dss.shadelib.com.amazonaws.services.kms.AWSKMSClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.auth.credentials.AwsSessionCredentials;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.awscore.client.builder.AwsSyncClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.regions.Region;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.acm.AcmClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.acm.AcmClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.Ec2Client;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.Ec2ClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.ElasticLoadBalancingV2Client;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.ElasticLoadBalancingV2ClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.kms.KmsClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.kms.KmsClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.route53.Route53Client;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.route53.Route53ClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sts.StsClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sts.StsClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sts.model.AssumeRoleRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sts.model.Credentials;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sts.model.GetSessionTokenRequest;
import com.daltetra.fm.cloud.CloudCryptoService;
import com.daltetra.fm.cloud.aws.sdk.AcmClientWrapper;
import com.daltetra.fm.cloud.aws.sdk.Ec2ClientWrapper;
import com.daltetra.fm.cloud.aws.sdk.LoadBalancingClientWrapper;
import com.daltetra.fm.cloud.aws.sdk.LoadBalancingClientWrapperImplementation;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.settings.AWSSettings;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.accounts.CloudAccountsService;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.net.URI;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.NullMarked;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Used to create session credentials to call AWS API on behalf of the customer.
 */
@NullMarked
public class AWSClientService {
    /**
     * Sealed so that only the two records below can carry authentication; getAWSCredentials
     * branches on exactly these two.
     */
    public sealed interface AuthenticationInfo permits IamRole, KeyPair {}

    /**
     * Role assumed through STS; an empty externalId sends no external id in the AssumeRole
     * request.
     */
    public record IamRole(String arn, Optional<String> externalId) implements AuthenticationInfo {}

    /**
     * Long-term access key id and secret; getAWSCredentials exchanges them for session
     * credentials, and the clients never use them directly.
     */
    public record KeyPair(String id, String secret) implements AuthenticationInfo {}

    /**
     * Cache key for the per-account clients. Records and Optional compare by value, so two
     * Accounts with equal region, label and authentication info share one client. A change in any
     * of these, even the label alone, builds a new client.
     */
    public record Account(String region, String label, Optional<AuthenticationInfo> authenticationInfo) {
    }

    @Autowired
    private CloudAccountsService accountService;

    @Autowired
    private DatabaseAccessService dbService;

    @Autowired
    private AWSClientBrokerService awsClientBrokerService;

    @Autowired
    FMApp fmApp;

    /**
     * One client per account, dropped after two minutes without access and 50 minutes after it was
     * built in any case. Customer credentials are fetched once, when a client is built, and stay
     * fixed for that client's cache lifetime, so the one-hour session credentials are replaced
     * before they expire.
     */
    private final Cache<Account, Ec2Client> ec2ClientCache = CacheBuilder.newBuilder()
            .expireAfterAccess(2, TimeUnit.MINUTES)
            .expireAfterWrite(50, TimeUnit.MINUTES)
            .build();
    private final Cache<Account, Route53Client> route53ClientCache = CacheBuilder.newBuilder()
            .expireAfterAccess(2, TimeUnit.MINUTES)
            .expireAfterWrite(50, TimeUnit.MINUTES)
            .build();
    /**
     * Keyed by authentication info alone, because getKMSClient reads the region from the settings
     * when it builds the client. Clients with the same credentials therefore share one entry until
     * it expires.
     */
    private final Cache<Optional<AuthenticationInfo>, KmsClient> kmsClientCache = CacheBuilder.newBuilder()
            .expireAfterAccess(2, TimeUnit.MINUTES)
            .expireAfterWrite(50, TimeUnit.MINUTES)
            .build();
    private final Cache<Account, ElasticLoadBalancingV2Client> elasticLoadBalancingV2ClientCache = CacheBuilder.newBuilder()
            .expireAfterAccess(2, TimeUnit.MINUTES)
            .expireAfterWrite(50, TimeUnit.MINUTES)
            .build();
    private final Cache<Account, AcmClient> acmClientCache = CacheBuilder.newBuilder()
            .expireAfterAccess(2, TimeUnit.MINUTES)
            .expireAfterWrite(50, TimeUnit.MINUTES)
            .build();

    /**
     * Guava runs the loader only on a miss and makes concurrent callers for the same key wait for
     * that single load, so an account triggers at most one credentials fetch per cache lifetime.
     */
    public Ec2Client getEC2Client(Account account) {
        try {
            return ec2ClientCache.get(account, () -> {
                Ec2ClientBuilder builder = awsClientBrokerService.createEc2ClientBuilder()
                        .region(Region.of(account.region))
                        .credentialsProvider(getCustomerCredentialsProvider(account.authenticationInfo));
                // Applied after region and credentials and before build(), because the client
                // takes the builder's configuration only at build time.
                conditionallyConfigureProxy(builder);
                return builder.build();
            });
        } catch (ExecutionException e) {
            // Cache.get reports checked failures from the loader as ExecutionException; rethrowing
            // it unchecked keeps the getter free of a throws clause.
            throw new RuntimeException(e);
        }
    }

    public Route53Client getRoute53Client(Account account) {
        try {
            return route53ClientCache.get(account, () -> {
                Route53ClientBuilder builder = awsClientBrokerService.createRoute53ClientBuilder()
                        .region(Region.of(account.region))
                        .credentialsProvider(getCustomerCredentialsProvider(account.authenticationInfo));
                conditionallyConfigureProxy(builder);
                return builder.build();
            });
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * An empty Optional yields a client on the SDK default credential chain, cached under the
     * empty key.
     */
    public KmsClient getKMSClient(Optional<AuthenticationInfo> authenticationInfo) {
        try {
            return kmsClientCache.get(authenticationInfo, () -> {
                FMSettings settings = FMApp.getFMSettingsUnsafe();
                KmsClientBuilder builder = awsClientBrokerService.createKmsClientBuilder()
                        .region(Region.of(settings.awsSettings.regionId))
                        .credentialsProvider(getCustomerCredentialsProvider(authenticationInfo));
                conditionallyConfigureProxy(builder);
                return builder.build();
            });
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * SDK v1 KMS client in the region of the settings, with the tenant's own credentials (those of its
     * virtual cloud account): default chain, or session credentials fetched once when the client is built.
     */
    public AWSKMS getCustomerKMSClient(Tenant tenant) {
        // Not cached: each call resolves the tenant's authentication info again and, when present,
        // makes a fresh STS request, whose session credentials stay fixed in the returned client.
        FMSettings settings = FMApp.getFMSettingsUnsafe();
        AWSKMSClientBuilder builder = AWSKMSClientBuilder.standard().withRegion(settings.awsSettings.regionId);
        Optional<AuthenticationInfo> authenticationInfo = AWSUtils.buildAWSAuthenticationInfo(
                tenant.getVirtualCloudAccount(settings), SpringUtils.getBean(CloudCryptoService.class));
        // Without authentication info, the v1 builder's default credential chain applies.
        if (authenticationInfo.isEmpty()) {
            return builder.build();
        }
        // The v2 STS credentials are copied into a v1 BasicSessionCredentials, since the two SDK
        // generations use separate credential types.
        Credentials credentials = getAWSCredentials(authenticationInfo.get());
        return builder.withCredentials(new AWSStaticCredentialsProvider(new BasicSessionCredentials(
                credentials.accessKeyId(), credentials.secretAccessKey(), credentials.sessionToken()))).build();
    }

    /**
     * A new wrapper is made per call, but it wraps the cached load balancing client, so wrappers
     * for the same account share one underlying client.
     */
    public LoadBalancingClientWrapper getLoadBalancingClientWrapper(Account account) {
        return new LoadBalancingClientWrapperImplementation(getElasticLoadBalancingClient(account));
    }

    public Ec2ClientWrapper getEc2ClientWrapper(Account account) {
        return new Ec2ClientWrapper(getEC2Client(account));
    }

    public ElasticLoadBalancingV2Client getElasticLoadBalancingClient(Account account) {
        try {
            return elasticLoadBalancingV2ClientCache.get(account, () -> {
                ElasticLoadBalancingV2ClientBuilder builder = awsClientBrokerService.createElasticLoadBalancingV2ClientBuilder()
                        .region(Region.of(account.region))
                        .credentialsProvider(getCustomerCredentialsProvider(account.authenticationInfo));
                conditionallyConfigureProxy(builder);
                return builder.build();
            });
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        }
    }

    public AcmClientWrapper getACMClient(Account account) {
        try {
            return new AcmClientWrapper(acmClientCache.get(account, () -> {
                AcmClientBuilder builder = awsClientBrokerService.createAcmClientBuilder()
                        .region(Region.of(account.region))
                        .credentialsProvider(getCustomerCredentialsProvider(account.authenticationInfo));
                conditionallyConfigureProxy(builder);
                return builder.build();
            }));
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Not cached. When authentication info is present this makes two STS calls: one inside
     * getCustomerCredentialsProvider to get session credentials, then GetCallerIdentity with them.
     * Try-with-resources closes the short-lived STS client.
     */
    public String getTenantAccountId(Optional<AuthenticationInfo> authenticationInfo) {
        StsClientBuilder stsClientBuilder = initializeStsClientBuilder()
                .credentialsProvider(getCustomerCredentialsProvider(authenticationInfo));

        try (StsClient stsClient = stsClientBuilder.build()) {
            return stsClient.getCallerIdentity().account();
        }
    }

    /**
     * Fetches session credentials eagerly, when the provider is built, and wraps them in a static
     * provider that never refreshes; freshness depends on the callers' cache expiry or on building
     * a new client. Empty input falls through to the SDK default credential chain.
     */
    private AwsCredentialsProvider getCustomerCredentialsProvider(Optional<AuthenticationInfo> authenticationInfoOptional) {
        return authenticationInfoOptional
                .map(this::getAWSCredentials)
                .map(credentials -> AwsSessionCredentials.builder()
                        .accessKeyId(credentials.accessKeyId())
                        .secretAccessKey(credentials.secretAccessKey())
                        .sessionToken(credentials.sessionToken())
                        .build())
                .<AwsCredentialsProvider>map(StaticCredentialsProvider::create)
                .orElse(DefaultCredentialsProvider.builder().build());
    }

    private Credentials getAWSCredentials(AuthenticationInfo authenticationInfo) {
        if (authenticationInfo instanceof IamRole iamRole) {
            // No credentials provider is set on this STS client, so the AssumeRole call runs with
            // whatever the broker's builder carries, or else the SDK default chain. The returned
            // credentials belong to the assumed role.
            try (StsClient stsClient = initializeStsClientBuilder().build()) {
                // Each call assumes the role anew under a fixed session name; orElse(null) leaves
                // the external id unset when none is configured.
                return stsClient
                        .assumeRole(AssumeRoleRequest.builder()
                                .roleArn(iamRole.arn())
                                .roleSessionName("fm-access")
                                .externalId(iamRole.externalId().orElse(null))
                                .build())
                        .credentials();
            }
        } else if (authenticationInfo instanceof KeyPair keyPair) {
            // The key pair signs only this GetSessionToken call. The 3600-second duration is 60
            // minutes, 10 more than the caches' 50-minute write expiry.
            StsClientBuilder stsClientBuilder = initializeStsClientBuilder()
                    .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.builder()
                            .accessKeyId(keyPair.id())
                            .secretAccessKey(keyPair.secret())
                            .build()));

            try (StsClient stsClient = stsClientBuilder.build()) {
                return stsClient
                        .getSessionToken(GetSessionTokenRequest.builder().durationSeconds(3600).build())
                        .credentials();
            }
        } else {
            throw new IllegalStateException("Unexpected authentication type: " + authenticationInfo.getClass());
        }
    }

    /**
     * Used by both the credential fetch and getTenantAccountId. Region and endpoint come from the
     * current settings, so a settings change applies to the next STS call.
     */
    private StsClientBuilder initializeStsClientBuilder() {
        FMSettings fmSettings = FMApp.getFMSettingsUnsafe();
        StsClientBuilder stsClientBuilder = awsClientBrokerService.createStsClientBuilder()
                .region(Region.of(fmSettings.awsSettings.regionId))
                .endpointOverride(getSTSEndpointURI(fmSettings.awsSettings));
        conditionallyConfigureProxy(stsClientBuilder);
        return stsClientBuilder;
    }

    private void conditionallyConfigureProxy(AwsSyncClientBuilder<?, ?> clientBuilder) {
        FMSettings fmSettings = FMApp.getFMSettingsUnsafe();
        // Proxy use is decided per build from the current settings. When enabled, ProxyUtils sets
        // an HTTP client on the builder with the proxy settings and the SSL-verification flag.
        if (fmApp.isCloudProxyEnabledWrapper(fmSettings)) {
            ProxyUtils.addHttpClientBuilderAndApplyProxySettings(
                    fmSettings.proxySettings,
                    clientBuilder,
                    fmApp.isSSLVerificationDisabled());
        }
    }

    private URI getSTSEndpointURI(AWSSettings awsSettings) {
        // A configured stsServiceEndpoint wins; otherwise the region fills the %s, so regionId
        // eu-west-1 gives the sts.eu-west-1 regional host.
        return URI.create(awsSettings.stsServiceEndpoint == null ?
                String.format("https://sts.%s.amazonaws.com", awsSettings.regionId) :
                awsSettings.stsServiceEndpoint);
    }
}
