package com.daltetra.fm.server.loadbalancers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.exceptions.APIIllegalArgumentException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.security.NoopPasswordEncryptionService;
import com.daltetra.dip.security.aws.AWSClientBrokerService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.fm.FMTestSupport;
import com.daltetra.fm.cloud.CloudCredentialsTestService;
import com.daltetra.fm.cloud.CloudCryptoService;
import com.daltetra.fm.cloud.CloudInstanceService;
import com.daltetra.fm.cloud.CloudLoadBalancerService;
import com.daltetra.fm.cloud.CloudNetworkService;
import com.daltetra.fm.cloud.FQDNService;
import com.daltetra.fm.cloud.aws.AWSCertificateService;
import com.daltetra.fm.cloud.aws.AWSClientService;
import com.daltetra.fm.cloud.aws.AWSDnsZoneResolverService;
import com.daltetra.fm.cloud.azure.AzureClientService;
import com.daltetra.fm.cloud.azure.AzureDnsZoneResolverService;
import com.daltetra.fm.cloud.gcp.GCPClientService;
import com.daltetra.fm.cloud.gcp.GCPDnsZoneResolverService;
import com.daltetra.fm.model.db.CertificateMode;
import com.daltetra.fm.model.db.FMUser;
import com.daltetra.fm.model.db.InstanceSettingsTemplate;
import com.daltetra.fm.model.db.LogicalInstance;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.db.VirtualNetwork;
import com.daltetra.fm.model.published.CommandResult;
import com.daltetra.fm.model.published.LoadBalancerDTO;
import com.daltetra.fm.model.published.LoadBalancerLogicalStatus;
import com.daltetra.fm.model.published.LoadBalancerNodeMappingDTO;
import com.daltetra.fm.model.published.ProtoLoadBalancer;
import com.daltetra.fm.model.published.ProtoLoadBalancerNodeMapping;
import com.daltetra.fm.model.settings.Cloud;
import com.daltetra.fm.model.settings.InstanceImagesSettingsRepository;
import com.daltetra.fm.security.FMAuthCtx;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.FMServerMain;
import com.daltetra.fm.server.accounts.CloudAccountsService;
import com.daltetra.fm.server.core.FMFutureService;
import com.daltetra.fm.server.core.VirtualNetworksService;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.daltetra.fm.server.instances.InstanceAgentActionsQueueService;
import com.daltetra.fm.server.instances.NodesDirectoryUpdateService;
import com.daltetra.fm.server.services.FMMainTransactionService;
import com.daltetra.fm.server.services.PubSubService;
import com.daltetra.fm.utils.APIInputValidator;

import jakarta.persistence.EntityManager;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;

/** Load balancers on PostgreSQL through the services the controllers call, on AWS settings with no AWS reachable. */
public class LoadBalancersTest {
    static AnnotationConfigApplicationContext ctx;
    static LoadBalancersCRUDService crud;
    static LoadBalancerService lbService;
    static FMAuthCtx admin;

    @BeforeAll
    static void start() throws Exception {
        FMTestSupport.freshDipHome("\"cloud\": \"AWS\", \"awsSettings\": {\"regionId\": \"eu-west-1\"}");
        // No AWS credentials here: the SDK gives up at once instead of asking the instance metadata endpoint
        System.setProperty("aws.disableEc2Metadata", "true");
        FMApp.configureNoConfig(System.getenv("DIP_HOME"), System.getenv("DKUINSTALLDIR"));
        SpringUtils.kill();
        FMTestSupport.removePubSubGauge();
        ctx = new AnnotationConfigApplicationContext();
        ctx.addBeanFactoryPostProcessor(bf -> { for (String n : bf.getBeanDefinitionNames()) bf.getBeanDefinition(n).setLazyInit(true); });
        // The services and controllers, without the web configuration that only the server's servlet context can hold
        ClassPathBeanDefinitionScanner scanner = new ClassPathBeanDefinitionScanner(ctx);
        scanner.addExcludeFilter((r, f) -> r.getClassMetadata().getClassName().startsWith(FMServerMain.class.getName()));
        scanner.scan("com.daltetra.fm.server", "com.daltetra.fm.cloud");
        ctx.register(SpringUtils.class, FMApp.class, FMMainTransactionService.class, PubSubService.class, NoopPasswordEncryptionService.class,
                CloudAccountsService.class, CloudCredentialsTestService.class, CloudCryptoService.class, CloudNetworkService.class,
                CloudInstanceService.class, CloudLoadBalancerService.class, FQDNService.class, AWSClientService.class,
                AWSClientBrokerService.class, AWSCertificateService.class, AWSDnsZoneResolverService.class, AzureClientService.class,
                AzureDnsZoneResolverService.class, GCPClientService.class, GCPDnsZoneResolverService.class,
                InstanceAgentActionsQueueService.class, NodesDirectoryUpdateService.class, VirtualNetworksService.class);
        // Its constructor takes the cloud, which is no bean
        ctx.registerBean(InstanceImagesSettingsRepository.class, () -> InstanceImagesSettingsRepository.of(Cloud.AWS));
        ctx.refresh();
        // Made in the server's order: these close by their fields the cycles that constructors cannot
        ctx.getBean(SpringUtils.class);
        ctx.getBean(InstanceAgentActionsQueueService.class);
        ctx.getBean(NodesDirectoryUpdateService.class);
        crud = ctx.getBean(LoadBalancersCRUDService.class);
        lbService = ctx.getBean(LoadBalancerService.class);

        DatabaseAccessService db = ctx.getBean(DatabaseAccessService.class);
        try (DatabaseAccessService.ReadWriteTransaction rwt = db.rwTransaction()) {
            EntityManager em = rwt.getThreadEM();
            Tenant t1 = tenant(em, "t1"), t2 = tenant(em, "t2");
            VirtualNetwork vn1 = network(em, "vn1", t1);
            network(em, "vn2", t2);
            InstanceSettingsTemplate ist = new InstanceSettingsTemplate();
            ist.setId("ist1");
            ist.setTenant(t1);
            em.persist(ist);
            for (String id : List.of("li1", "li2", "li3")) {
                LogicalInstance li = new LogicalInstance();
                li.setId(id);
                li.setLabel(id);
                li.setTenant(t1);
                li.setVirtualNetwork(vn1);
                li.setInstanceSettingsTemplate(ist);
                em.persist(li);
            }
            FMUser user = new FMUser();
            user.setTenant(t1);
            user.setEmailAddress("admin@example.com");
            em.persist(user);
            admin = FMAuthCtx.forUserFromUI(user, null);
            rwt.commit();
        }
        db.close();
    }

    static Tenant tenant(EntityManager em, String id) {
        Tenant t = new Tenant();
        t.setId(id);
        em.persist(t);
        return t;
    }

    static VirtualNetwork network(EntityManager em, String id, Tenant tenant) {
        VirtualNetwork vn = new VirtualNetwork();
        vn.setId(id);
        vn.setTenant(tenant);
        vn.setHttpsStrategy(VirtualNetwork.HTTPSStrategy.NONE);
        vn.setDnsStrategy(VirtualNetwork.DNSStrategy.NONE);
        vn.setAwsSubnetId("subnet-1");
        vn.setAwsSecondSubnetId("subnet-2");
        vn.setAwsSecurityGroups("sg-1");
        em.persist(vn);
        return vn;
    }

    @AfterAll
    static void stop() {
        ctx.close();
    }

    static ProtoLoadBalancer proto(String name, String vn, String... instanceIds) {
        ProtoLoadBalancer plb = new ProtoLoadBalancer();
        plb.name = name;
        plb.virtualNetworkId = vn;
        for (String id : instanceIds) plb.nodes.add(new ProtoLoadBalancerNodeMapping("host-" + id, id));
        return plb;
    }

    static CommandResult await(FutureResponse<CommandResult> started) throws Exception {
        FMFutureService futures = ctx.getBean(FMFutureService.class);
        for (int i = 0; i < 300 && futures.getProgress(started.jobId).alive; i++) Thread.sleep(100);
        return futures.<CommandResult>getUpdate(started.jobId).result;
    }

    @Test
    public void createEditProvisionAndDeleteALoadBalancer() throws Exception {
        LoadBalancerDTO lb = crud.create("t1", proto("lb1", "vn1", "li1"));
        assertTrue(crud.list("t1").stream().anyMatch(l -> l.id.equals(lb.id)));

        lb.description = "edited";
        lb.nodes = Set.of(new LoadBalancerNodeMappingDTO("a", "li1"), new LoadBalancerNodeMappingDTO("b", "li2"));
        lbService.save("t1", lb);
        LoadBalancerDTO read = crud.get("t1", lb.id);
        assertEquals("edited", read.description);
        assertEquals(2, read.nodes.size());
        assertEquals(LoadBalancerDTO.PhysicalStatus.NOT_PROVISIONED, lbService.getPhysicalLoadBalancerStatus("t1", lb.id).getPhysicalStatus());

        // Provisioning reaches the AWS SDK, which has no credentials here: the job ends with the provisioning error
        CommandResult provisioned = await(lbService.startProvisionLoadBalancer(admin, lb.id));
        assertFalse(provisioned.success);
        InfoMessage error = provisioned.statusMessages.messages.iterator().next();
        assertEquals("LOAD_BALANCER_PROVISIONING_ERROR", error.code);
        assertTrue(error.details.contains("credentials"), error.details);
        assertEquals(LoadBalancerLogicalStatus.LogicalStatus.NOT_PROVISIONED, crud.getLogicalLoadBalancerStatus("t1", lb.id).state);

        assertTrue(await(lbService.startDeleteLoadBalancer(admin, lb.id)).success);
        assertFalse(crud.list("t1").stream().anyMatch(l -> l.id.equals(lb.id)));
    }

    @Test
    public void invalidLoadBalancersAreRefusedWithTheirReason() {
        LoadBalancerDTO taken = crud.create("t1", proto("taken", "vn1", "li3"));
        // Another tenant's load balancer is unknown
        assertThrows(IllegalStateException.class, () -> crud.get("t2", taken.id));
        refused("Load balancer name is empty", () -> crud.create("t1", proto(" ", "vn1")));
        refused("Load balancer name is already in use", () -> crud.create("t1", proto("taken", "vn1")));
        refused("Instance 'li3' already associated to another load balancer", () -> crud.create("t1", proto("lb2", "vn1", "li3")));
        refused("Virtual network 'vn2' doesn't exist.", () -> crud.create("t1", proto("lb2", "vn2")));
        ProtoLoadBalancer arn = proto("lb2", "vn1");
        arn.certificateMode = CertificateMode.AWS_ARN;
        refused("Load balancer AWS certificate ARN is empty", () -> crud.create("t1", arn));
        refused("No node in 50% of lb2", () -> APIInputValidator.checkCollectionNotEmpty(List.of(), "No node in 50%% of %s", "lb2"));
    }

    static void refused(String message, Executable call) {
        assertEquals(message, assertThrows(APIIllegalArgumentException.class, call).getMessage());
    }
}
