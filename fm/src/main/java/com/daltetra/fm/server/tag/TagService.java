/*
 * Builds the cloud tag lists for load balancers, instances and snapshots. Each list starts from
 * the virtual network's tags, which depend on the FM settings, and then adds the object's stored
 * JSON tags and the FM identifier tags through successive calls to with. Two beans are built from
 * the same class and differ only in how the identifier keys are spelled: colon-separated default
 * keys or dot-separated sanitized keys, fixed once in the constructor. Every instance overload
 * goes through the single-argument instance method, and the snapshot methods add their tags on top
 * of the instance tags.
 */
package com.daltetra.fm.server.tag;

import com.daltetra.fm.model.db.LogicalInstance;
import com.daltetra.fm.model.db.LogicalLoadBalancer;
import com.daltetra.fm.model.published.CloudTag;
import com.daltetra.fm.model.published.CloudTagList;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.loadbalancers.LoadBalancersCRUDService;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

import org.jspecify.annotations.NullMarked;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

@NullMarked
public class TagService {
    /**
     * Each identifier has a default and a sanitized spelling, and the constructor picks one of
     * them per bean.
     */
    private static final String LOAD_BALANCER_ID_DEFAULT_KEY = "fm:loadBalancerId";
    private static final String LOAD_BALANCER_ID_SANITIZED_KEY = "fm.loadBalancerId";

    private static final String PHYSICAL_INSTANCE_ID_DEFAULT_KEY = "fm:physicalInstanceId";
    private static final String PHYSICAL_INSTANCE_ID_SANITIZED_KEY = "fm.physicalInstanceId";

    private static final String LOGICAL_INSTANCE_ID_DEFAULT_KEY = "fm:logicalInstanceId";
    private static final String LOGICAL_INSTANCE_ID_SANITIZED_KEY = "fm.logicalInstanceId";

    private final LoadBalancersCRUDService loadBalancersCRUDService;
    private final FMApp fmApp;
    private final String loadBalancerIdKey;
    private final String physicalInstanceKey;
    private final String logicalInstanceIdKey;

    @Configuration
    public static class BeanFactory {

        @Autowired private LoadBalancersCRUDService loadBalancersCRUDService;
        @Autowired FMApp fmApp;

        /**
         * The default TagService with default keys for FM tags.
         */
        @Primary
        @Bean("defaultKeys")
        public TagService getDefaultKeysTagService() {
            return new TagService(this.loadBalancersCRUDService, this.fmApp, false);
        }

        /**
         * The TagService with sanitized keys for FM tags.
         */
        @Bean("sanitizedKeys")
        public TagService getSanitizedKeyTagService(){
            return new TagService(this.loadBalancersCRUDService, this.fmApp, true);
        }
    }

    @Autowired
    public TagService(
            final LoadBalancersCRUDService loadBalancersCRUDService,
            final FMApp fmApp,
            final boolean useSanitizedKeys) {
        this.loadBalancersCRUDService = loadBalancersCRUDService;
        this.fmApp = fmApp;

        // With useSanitizedKeys true this key becomes "fm.loadBalancerId", otherwise
        // "fm:loadBalancerId"; the other two keys follow the same rule.
        this.loadBalancerIdKey = useSanitizedKeys ? LOAD_BALANCER_ID_SANITIZED_KEY : LOAD_BALANCER_ID_DEFAULT_KEY;
        this.physicalInstanceKey = useSanitizedKeys ? PHYSICAL_INSTANCE_ID_SANITIZED_KEY : PHYSICAL_INSTANCE_ID_DEFAULT_KEY;
        this.logicalInstanceIdKey = useSanitizedKeys ? LOGICAL_INSTANCE_ID_SANITIZED_KEY : LOGICAL_INSTANCE_ID_DEFAULT_KEY;
    }

    /**
     * Looks up this bean's key variant only, so a map tagged with the other spelling gives an
     * empty result, as does an absent key or a key mapped to null.
     */
    public Optional<String> getLoadBalancerId(final Map<String, String> tags) {
        return Optional.ofNullable(tags.get(this.loadBalancerIdKey));
    }

    public CloudTagList getCloudApplicableTags(final LogicalLoadBalancer logicalLoadBalancer) {
        // Order of layers: network tags, then the load balancer's own JSON tags, then its id under
        // the load balancer key.
        return logicalLoadBalancer.getVirtualNetwork().getCloudApplicableTags(fmApp.getFMSettings())
                .with(CloudTagList.fromJSON(logicalLoadBalancer.getCloudTags()))
                .with(this.loadBalancerIdKey, logicalLoadBalancer.getId());
    }

    /**
     * The load balancer is looked up by the instance's id; when one is found, its full tag list,
     * including the load balancer id tag, becomes the base instead of the network tags.
     */
    public CloudTagList getCloudApplicableTags(final LogicalInstance logicalInstance) {
        // if the instance is a part of a load balancer, add the load balancer tags to the instance tags.
        CloudTagList tagsList = loadBalancersCRUDService.getLoadBalancer(logicalInstance.getId())
                .map(this::getCloudApplicableTags)
                .orElseGet(() -> logicalInstance.getVirtualNetwork().getCloudApplicableTags(fmApp.getFMSettings()));

        tagsList = tagsList.with(CloudTagList.fromJSON(logicalInstance.getCloudTags()));
        // The physical instance tag is added only while the instance has a current physical
        // instance.
        if (logicalInstance.getCurrentPhysicalInstance() != null) {
            tagsList = tagsList.with(this.physicalInstanceKey, logicalInstance.getCurrentPhysicalInstance().getId());
        }
        return tagsList
                .with(this.logicalInstanceIdKey, logicalInstance.getId());
    }

    public CloudTagList getCloudApplicableTags(final LogicalInstance logicalInstance, String physicalInstanceId) {
        return getCloudApplicableTags(logicalInstance, Optional.of(physicalInstanceId), Optional.empty());
    }

    public CloudTagList getCloudApplicableTags(final LogicalInstance logicalInstance, String physicalInstanceId, String restoredFromFMSnapshotId) {
        return getCloudApplicableTags(logicalInstance, Optional.of(physicalInstanceId), Optional.of(restoredFromFMSnapshotId));
    }

    public CloudTagList getCloudApplicableTags(
            final LogicalInstance logicalInstance,
            final Optional<String> physicalInstanceIdOptional,
            final Optional<String> restoredFromFMSnapshotIdOptional) {
        // Each Optional adds zero or one tag, so this gives between zero and two extra tags. The
        // snapshot key is written with a colon whatever the key setting.
        Stream<CloudTag> extraCloudTagStream = Stream.of(
                physicalInstanceIdOptional.map(physicalInstanceId -> new CloudTag(this.physicalInstanceKey, physicalInstanceId)).stream(),
                restoredFromFMSnapshotIdOptional.map(snapshotId -> new CloudTag("fm:restoredFromFMSnapshotId", snapshotId)).stream())
                .flatMap(Function.identity());

        // The extra physical instance tag is added after the base list, which may already carry a
        // physical instance tag from the current physical instance.
        return getCloudApplicableTags(logicalInstance).with(extraCloudTagStream.toList());
    }

    public CloudTagList getSnapshotCloudApplicableTags(
            LogicalInstance logicalInstance,
            String type,
            String reason,
            Optional<String> nameKeyOptional) {

        // Uses the instance's label for the optional name tag.
        return getSnapshotCloudApplicableTags(getCloudApplicableTags(logicalInstance), type, reason, logicalInstance.getLabel(), nameKeyOptional);
    }

    public CloudTagList getSnapshotCloudApplicableTags(
            LogicalInstance logicalInstance,
            String physicalInstanceId,
            String type,
            String reason,
            Optional<String> nameKeyOptional) {

        return getSnapshotCloudApplicableTags(
                getCloudApplicableTags(logicalInstance, Optional.of(physicalInstanceId), Optional.empty()),
                type,
                reason,
                logicalInstance.getLabel(),
                nameKeyOptional);
    }

    /**
     * Adds the snapshot type and reason under fixed colon keys. A name tag is added only when a
     * key is given: with key "Name" and label "db1" its value is "Snapshot of db1 (DSS managed by
     * FM)".
     */
    private CloudTagList getSnapshotCloudApplicableTags(
            CloudTagList instanceCloudTagList,
            String type,
            String reason,
            String logicalInstanceLabel,
            Optional<String> nameKeyOptional) {
        // Build tags for snapshot
        final List<CloudTag> snapshotSpecificTags = Stream.concat(
                Stream.of(new CloudTag("fm:snapshotType", type),
                        new CloudTag("fm:reasonForSnapshot", reason)),
                nameKeyOptional.map(nameKey -> new CloudTag(nameKey, "Snapshot of " + logicalInstanceLabel + " (DSS managed by FM)"))
                        .stream())
                .toList();

        return instanceCloudTagList.with(snapshotSpecificTags);
    }
}
