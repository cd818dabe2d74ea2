package com.daltetra.fm.cloud;

import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.Ec2Client;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.ResourceType;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.Tag;
import com.daltetra.fm.cloud.aws.AWSClientService;
import com.daltetra.fm.cloud.aws.AWSDnsZoneResolverService;
import com.daltetra.fm.cloud.aws.AWSUtils;
import com.daltetra.fm.cloud.aws.sdk.Ec2ClientWrapper;
import com.daltetra.fm.model.db.CloudAccount;
import com.daltetra.fm.model.db.LoadBalancerPublicIPMode;
import com.daltetra.fm.model.db.LogicalLoadBalancer;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.db.VirtualNetwork;
import com.daltetra.fm.model.published.CloudTagList;
import com.daltetra.fm.utils.DnsUtils;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Rules of the cloud layer that load balancers, DNS records and every AWS call rest on.
 */
class CloudRulesTest {

    @Test
    void loadBalancerUsesTheZoneOfItsVisibilityAndRefusesWhenItIsMissing() {
        VirtualNetwork vn = new VirtualNetwork();
        vn.setAwsRoute53PrivateIPZoneId("Z-PRIVATE");
        LogicalLoadBalancer lb = new LogicalLoadBalancer();
        lb.setVirtualNetwork(vn);
        lb.setPublicIpMode(LoadBalancerPublicIPMode.NO_PUBLIC_IP);
        AWSDnsZoneResolverService resolver = new AWSDnsZoneResolverService();

        // Zone ids count only when the network uses its own cloud DNS zones
        assertThrows(IllegalStateException.class, () -> LoadBalancerUtils.determineUsedDnsZoneId(lb, resolver));
        vn.setDnsStrategy(VirtualNetwork.DNSStrategy.VN_SPECIFIC_CLOUD_DNS_SERVICE);
        assertEquals("Z-PRIVATE", LoadBalancerUtils.determineUsedDnsZoneId(lb, resolver));

        lb.setPublicIpMode(LoadBalancerPublicIPMode.STATIC_PUBLIC_IP);
        assertThrows(IllegalStateException.class, () -> LoadBalancerUtils.determineUsedDnsZoneId(lb, resolver));
        vn.setAwsRoute53PublicIPZoneId(" ");
        assertTrue(resolver.isDnsZoneIdMissing(vn, DNSService.ZoneType.PUBLIC));
    }

    @Test
    void dnsNamesAreMadeSafeOrRefused() {
        assertEquals("my-host", DnsUtils.safeDnsPrefix("_My_Hôst-", "example", "com"));
        assertEquals(63, DnsUtils.safeDnsPrefix("a".repeat(100), "example", "com").length());
        assertThrows(IllegalArgumentException.class, () -> DnsUtils.safeDnsPrefix("__", "example", "com"));
    }

    @Test
    void awsCredentialsComeFromTheAccountModeAndAreDecryptedOnlyWhenEncrypted() {
        CloudCryptoServiceInterface crypto = (CloudCryptoServiceInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{CloudCryptoServiceInterface.class}, (proxy, method, args) -> "clear-" + args[1]);
        CloudAccount account = new CloudAccount();
        account.setTenant(new Tenant());
        account.setAwsAuthenticationMode(CloudAccount.AWSAuthenticationMode.KEYPAIR);
        account.setAwsAccessKeyId("AKID");
        account.setAwsSecretAccessKey("secret");
        assertEquals(Optional.of(new AWSClientService.KeyPair("AKID", "secret")), AWSUtils.buildAWSAuthenticationInfo(account, crypto));
        account.setEncrypted(true);
        assertEquals(Optional.of(new AWSClientService.KeyPair("AKID", "clear-secret")), AWSUtils.buildAWSAuthenticationInfo(account, crypto));

        account.setAwsAuthenticationMode(CloudAccount.AWSAuthenticationMode.IAM_ROLE);
        account.setAwsIAMRoleARN("arn:role");
        assertEquals(Optional.of(new AWSClientService.IamRole("arn:role", Optional.empty())), AWSUtils.buildAWSAuthenticationInfo(account, crypto));

        account.setAwsAuthenticationMode(CloudAccount.AWSAuthenticationMode.DEFAULT_INSTANCE_CREDENTIALS);
        assertEquals(Optional.empty(), AWSUtils.buildAWSAuthenticationInfo(account, crypto));
    }

    @Test
    void ec2TagsHaveOneValuePerKeyAndEmptyTagChangesAreNotSent() {
        CloudTagList tags = new CloudTagList().with("env", "a").with("Name", "user").with("env", "b").with("empty", null);
        assertEquals(Set.of(tag("env", "b"), tag("Name", "vol"), tag("empty", "")),
                Set.copyOf(AWSUtils.getTagsWithName(ResourceType.VOLUME, "vol", tags).tags()));

        List<String> calls = new ArrayList<>();
        Ec2Client ec2 = (Ec2Client) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Ec2Client.class},
                (proxy, method, args) -> { calls.add(method.getName()); return null; });
        // A DeleteTags call without tags would remove every tag of the resource
        new Ec2ClientWrapper(ec2).deleteTags("snap-1", Set.of());
        new Ec2ClientWrapper(ec2).createTags("snap-1", Set.of());
        assertEquals(List.of(), calls);
        new Ec2ClientWrapper(ec2).deleteTags("snap-1", Set.of(tag("env", "a")));
        assertEquals(List.of("deleteTags"), calls);
    }

    private static Tag tag(String key, String value) {
        return Tag.builder().key(key).value(value).build();
    }
}
