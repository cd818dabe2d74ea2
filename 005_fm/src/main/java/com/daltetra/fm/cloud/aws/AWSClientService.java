/*
 * Builds AWS SDK clients for EC2, Route 53, KMS, Elastic Load Balancing v2 and ACM, keeps them in
 * Guava caches, and asks STS which account a set of credentials belongs to. Each client getter
 * looks up its own cache. The key is the Account record, or for KMS the authentication alone. On a
 * miss the getter takes a builder from the broker service, sets the region and a credentials
 * provider from getCustomerCredentialsProvider, applies proxy settings when enabled, and builds.
 * An IamRole or KeyPair is turned into temporary session credentials by one STS call made when the
 * client is built. An empty authentication falls back to the SDK default provider chain.
 */
package com.daltetra.fm.cloud.aws;

import com.daltetra.dip.security.aws.AWSClientBrokerService;
import com.daltetra.dip.util.ProxyUtils;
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
import com.daltetra.fm.cloud.aws.sdk.AcmClientWrapper;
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

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;

@ParametersAreNonnullByDefault
public class AWSClientService {

    /**
     * Sealed to the two forms that getAWSCredentials converts; adding a permitted type without a
     * branch there makes that method throw IllegalStateException.
     */
    public sealed interface AuthenticationInfo permits KeyPair, IamRole {}

    /**
     * Role assumed through STS; an empty externalId becomes null on the request, so no external id
     * is sent.
     */
    public record IamRole(String arn, Optional<String> externalId) implements AuthenticationInfo {}

    /**
     * Long-lived access key id and secret, which are exchanged for one-hour session credentials
     * before any client uses them.
     */
    public record KeyPair(String id, String secret) implements AuthenticationInfo {}

    /**
     * Cache key for most clients: records compare by value, so two Account instances with equal
     * region and authentication share one cached client and one STS exchange.
     */
    public record Account(String region, Optional<AuthenticationInfo> authenticationInfo) {}

    @Autowired
    private CloudAccountsService accountService;

    @Autowired
    private DatabaseAccessService dbService;

    @Autowired
    private AWSClientBrokerService awsClientBrokerService;

    /**
     * Used only for the proxy checks in conditionallyConfigureProxy; the settings themselves come
     * from the static FMApp accessor.
     */
    @Autowired
    FMApp fmApp;

    /**
     * Entries drop after 2 minutes without a lookup, and 50 minutes after loading in any case, so
     * the one-hour session credentials built with the client are replaced before they expire.
     */
    private final Cache<Account, Ec2Client> ec2ClientCache =
            CacheBuilder.newBuilder().expireAfterAccess(2, TimeUnit.MINUTES)
                    .expireAfterWrite(50, TimeUnit.MINUTES).build();

    /**
     * Drops a client 2 minutes after its last lookup; unlike the EC2 cache, there is no limit
     * counted from loading.
     */
    private final Cache<Account, Route53Client> route53ClientCache =
            CacheBuilder.newBuilder().expireAfterAccess(2, TimeUnit.MINUTES).build();

    /**
     * Keyed by authentication only, because every KMS client takes its region from global settings
     * rather than from an account.
     */
    private final Cache<Optional<AuthenticationInfo>, KmsClient> kmsClientCache =
            CacheBuilder.newBuilder().expireAfterAccess(2, TimeUnit.MINUTES).build();

    private final Cache<Account, ElasticLoadBalancingV2Client> elasticLoadBalancingV2ClientCache =
            CacheBuilder.newBuilder().expireAfterAccess(2, TimeUnit.MINUTES).build();

    private final Cache<Account, AcmClient> acmClientCache =
            CacheBuilder.newBuilder().expireAfterAccess(2, TimeUnit.MINUTES).build();

    public Ec2Client getEC2Client(Account account) {
        try {
            // Cache.get runs the loader only on a miss, and concurrent lookups of one key wait for
            // a single load; the STS exchange inside getCustomerCredentialsProvider happens here,
            // so a bad key or role makes this call fail.
            return ec2ClientCache.get(account, () -> {
                Ec2ClientBuilder ec2ClientBuilder = awsClientBrokerService.createEc2ClientBuilder()
                        .region(Region.of(account.region))
                        .credentialsProvider(getCustomerCredentialsProvider(account.authenticationInfo));
                // Runs before build so that the built client picks up the proxy settings.
                conditionallyConfigureProxy(ec2ClientBuilder);
                return ec2ClientBuilder.build();
            });
        } catch (ExecutionException e) {
            // Only checked loader failures arrive here; an SDK exception thrown while building
            // credentials is unchecked and reaches the caller wrapped in Guava's
            // UncheckedExecutionException instead.
            throw new RuntimeException(e);
        }
    }

    public Route53Client getRoute53Client(Account account) {
        try {
            return route53ClientCache.get(account, () -> {
                var route53ClientBuilder = awsClientBrokerService.createRoute53ClientBuilder()
                        .region(Region.of(account.region))
                        .credentialsProvider(getCustomerCredentialsProvider(account.authenticationInfo));
                conditionallyConfigureProxy(route53ClientBuilder);
                return route53ClientBuilder.build();
            });
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        }
    }

    public KmsClient getKMSClient(Optional<AuthenticationInfo> authenticationInfo) {
        try {
            return kmsClientCache.get(authenticationInfo, () -> {

                // The region is read from global settings at load time, so a region change reaches
                // KMS only once the cached client has been idle for 2 minutes.
                FMSettings s = FMApp.getFMSettingsUnsafe();
                KmsClientBuilder kmsClientBuilder = awsClientBrokerService.createKmsClientBuilder()
                        .region(Region.of(s.awsSettings.regionId))
                        .credentialsProvider(getCustomerCredentialsProvider(authenticationInfo));
                conditionallyConfigureProxy(kmsClientBuilder);
                return kmsClientBuilder.build();
            });
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        }
    }

    public ElasticLoadBalancingV2Client getElasticLoadBalancingClient(Account account) {
        try {
            return elasticLoadBalancingV2ClientCache.get(account, () -> {
                ElasticLoadBalancingV2ClientBuilder elasticLoadBalancingV2ClientBuilder =
                        awsClientBrokerService.createElasticLoadBalancingV2ClientBuilder()
                                .region(Region.of(account.region))
                                .credentialsProvider(getCustomerCredentialsProvider(account.authenticationInfo));
                conditionallyConfigureProxy(elasticLoadBalancingV2ClientBuilder);
                return elasticLoadBalancingV2ClientBuilder.build();
            });
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        }
    }

    public AcmClientWrapper getACMClient(Account account) {
        try {
            // A new wrapper is made on each call, but it wraps the same cached AcmClient for as
            // long as the entry lives.
            return new AcmClientWrapper(acmClientCache.get(account, () -> {
                var acmClientBuilder = awsClientBrokerService.createAcmClientBuilder()
                        .region(Region.of(account.region))
                        .credentialsProvider(getCustomerCredentialsProvider(account.authenticationInfo));
                conditionallyConfigureProxy(acmClientBuilder);
                return acmClientBuilder.build();
            }));
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the account id that the credentials resolve to: the assumed role's account, the key
     * pair's account or the default chain's account. Nothing is cached, so each call builds a
     * fresh STS client and repeats the assume-role or session-token request before
     * getCallerIdentity.
     */
    public String getTenantAccountId(Optional<AuthenticationInfo> authenticationInfo) {
        StsClientBuilder stsClientBuilder = initializeStsClientBuilder()
                .credentialsProvider(getCustomerCredentialsProvider(authenticationInfo));
        try (StsClient stsClient = stsClientBuilder.build()) {
            return stsClient.getCallerIdentity().account();
        }
    }

    /**
     * Get AWS credentials provider using account credentials or default AwsCredentialsProvider
     *
     * @param authenticationInfoOptional (optional) authentication info
     */
    private AwsCredentialsProvider getCustomerCredentialsProvider(Optional<AuthenticationInfo> authenticationInfoOptional) {
        // Present authentication is converted by a live STS call, and the temporary credentials it
        // returns are fixed into a static provider, so clients built from it never refresh them.
        // For example, a KeyPair yields a provider holding one-hour credentials, and an empty
        // Optional yields the SDK default chain.
        return authenticationInfoOptional.map(this::getAWSCredentials)
                .map(credentials -> AwsSessionCredentials.builder()
                        .accessKeyId(credentials.accessKeyId())
                        .secretAccessKey(credentials.secretAccessKey())
                        .sessionToken(credentials.sessionToken())
                        .build())
                .map(StaticCredentialsProvider::create)
                .orElse(DefaultCredentialsProvider.builder().build());
    }

    private Credentials getAWSCredentials(AuthenticationInfo authenticationInfo) {
        // No credentials provider is set on this STS client, so the role is assumed with whatever
        // the SDK default chain finds on the host.
        if (authenticationInfo instanceof IamRole iamRole) {
            try (StsClient stsClient = initializeStsClientBuilder().build()) {
                return stsClient.assumeRole(
                        AssumeRoleRequest.builder()
                                .roleArn(iamRole.arn)
                                .roleSessionName("fm-access")
                                .externalId(iamRole.externalId.orElse(null))
                                .build()
                ).credentials();
            }
        } else if (authenticationInfo instanceof KeyPair keyPair) {
            // The key pair signs a GetSessionToken request, so both branches hand callers the same
            // three-part Credentials form: key id, secret and session token.
            StsClientBuilder stsClientBuilder = initializeStsClientBuilder()
                    .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.builder()
                            .accessKeyId(keyPair.id)
                            .secretAccessKey(keyPair.secret)
                            .build()));
            try (StsClient stsClient = stsClientBuilder.build()) {
                return stsClient.getSessionToken(
                        GetSessionTokenRequest.builder().durationSeconds(60 * 60).build()
                ).credentials();
            }
        }
        // Reached only when neither branch matches the runtime type.
        throw new IllegalStateException("Unexpected authentication type: " + authenticationInfo.getClass());
    }

    /**
     * Every STS client gets the settings region, an explicit endpoint and the proxy when enabled;
     * callers either add credentials or leave the default chain in place.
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
        // Settings are read fresh on each build, so toggling the proxy affects clients built
        // afterwards but not clients already cached.
        if (fmApp.isCloudProxyEnabledWrapper(fmSettings)) {
            ProxyUtils.addHttpClientBuilderAndApplyProxySettings(fmSettings.proxySettings, clientBuilder, fmApp.isSSLVerificationDisabled());
        }
    }

    private URI getSTSEndpointURI(AWSSettings awsSettings) {
        // A null stsServiceEndpoint selects the regional public STS host built from regionId over
        // https; any configured value is used unchanged.
        return URI.create(awsSettings.stsServiceEndpoint == null ? "https://sts." + awsSettings.regionId + ".amazonaws.com" : awsSettings.stsServiceEndpoint);
    }

}
