/*
 * Checks two cloud-layer rules. DnsUtils turns free text into a valid DNS label or refuses it.
 * Ec2ClientWrapper never forwards tag changes with an empty tag set to EC2, which a dynamic proxy
 * standing in for Ec2Client records.
 */
package com.daltetra.fm.cloud;

import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.Ec2Client;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.model.Tag;
import com.daltetra.fm.cloud.aws.sdk.Ec2ClientWrapper;
import com.daltetra.fm.utils.DnsUtils;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Rules of the cloud layer that DNS records and instance tags rest on.
 */
class CloudRulesTest {

    @Test
    void dnsNamesAreMadeSafeOrRefused() {
        // Worked example: the leading underscore and trailing hyphen are dropped, the inner
        // underscore becomes a hyphen, letters are lowercased, and ô becomes o.
        assertEquals("my-host", DnsUtils.safeDnsPrefix("_My_Hôst-", "example", "com"));
        // 100 characters are cut to 63, the longest label DNS allows.
        assertEquals(63, DnsUtils.safeDnsPrefix("a".repeat(100), "example", "com").length());
        // The cleaned prefix is joined with the remaining parts using dots.
        assertEquals("node1.fleet.example.com", DnsUtils.safeDnsName("Node1", "fleet", "example", "com"));
        // Input that leaves nothing usable after cleaning is refused rather than turned into an
        // empty label.
        assertThrows(IllegalArgumentException.class, () -> DnsUtils.safeDnsPrefix("__", "example", "com"));
    }

    @Test
    void emptyTagChangesAreNotSentToEc2() {
        List<String> calls = new ArrayList<>();
        // Every method called on the proxy records its name and returns null, so no real EC2
        // request is made.
        Ec2Client ec2 = (Ec2Client) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Ec2Client.class},
                (proxy, method, args) -> { calls.add(method.getName()); return null; });
        Ec2ClientWrapper wrapper = new Ec2ClientWrapper(ec2);
        // A DeleteTags call without tags would remove every tag of the snapshot
        wrapper.deleteTags("snap-1", Set.of());
        wrapper.createTags("snap-1", Set.of());
        // Neither call with an empty set reached the client.
        assertEquals(List.of(), calls);
        wrapper.deleteTags("snap-1", Set.of(Tag.builder().key("env").value("a").build()));
        // A non-empty set reaches the client exactly once, as deleteTags.
        assertEquals(List.of("deleteTags"), calls);
    }
}
