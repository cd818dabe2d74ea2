/*
 * Builds the Spring bean set for two modes of the application by registering classes on an
 * AnnotationConfigWebApplicationContext. The full server set and the smaller command-line set both
 * start from one private core list and then add their own classes. That core list holds database,
 * settings, user, audit, crypto and messaging services plus FMApp itself. Registering only records
 * classes: beans are built when the context is refreshed, which doCLISetup does itself but the two
 * public register methods leave to their caller. The cloud simulator classes join the server set
 * only when FMApp's ENABLE_CLOUD_SIMULATOR flag is on.
 */
package com.daltetra.fm.server;

import com.daltetra.dip.security.NoopPasswordEncryptionService;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.audit.NoopAuditTrailBufferService;
import com.daltetra.dip.security.aws.AWSClientBrokerService;
import com.daltetra.dip.security.jwt.JwtVerificationService;
import com.daltetra.dip.security.ldap.LDAPConnectionFactory;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.LdapTestService;
import com.daltetra.fm.cloud.CloudAccountService;
import com.daltetra.fm.cloud.CloudCredentialsTestService;
import com.daltetra.fm.cloud.CloudCryptoService;
import com.daltetra.fm.cloud.CloudInstanceService;
import com.daltetra.fm.cloud.CloudLoadBalancerService;
import com.daltetra.fm.cloud.CloudNetworkService;
import com.daltetra.fm.cloud.DNSService;
import com.daltetra.fm.cloud.DnsZoneResolverService;
import com.daltetra.fm.cloud.FQDNService;
import com.daltetra.fm.cloud.aws.AWSCertificateService;
import com.daltetra.fm.cloud.aws.AWSClientService;
import com.daltetra.fm.cloud.aws.AWSDNSService;
import com.daltetra.fm.cloud.aws.AWSDnsZoneResolverService;
import com.daltetra.fm.cloud.azure.AzureClientService;
import com.daltetra.fm.cloud.azure.AzureDNSService;
import com.daltetra.fm.cloud.azure.AzureDnsZoneResolverService;
import com.daltetra.fm.cloud.azure.AzureImageCacheService;
import com.daltetra.fm.cloud.gcp.GCPClientService;
import com.daltetra.fm.cloud.gcp.GCPDNSService;
import com.daltetra.fm.cloud.gcp.GCPDnsZoneResolverService;
import com.daltetra.fm.license.FMLicenseStatusService;
import com.daltetra.fm.model.settings.InstanceImagesSettingsRepository;
import com.daltetra.fm.security.sso.FMSSOService;
import com.daltetra.fm.server.accounts.AccountsController;
import com.daltetra.fm.server.accounts.CloudAccountsService;
import com.daltetra.fm.server.agentapi.AgentAPIController;
import com.daltetra.fm.server.alerts.AlertingController;
import com.daltetra.fm.server.alerts.AlertingDBService;
import com.daltetra.fm.server.alerts.AlertingUIService;
import com.daltetra.fm.server.alerts.CheckDefinitionCRUDService;
import com.daltetra.fm.server.alerts.CheckDefinitionService;
import com.daltetra.fm.server.alerts.CheckReporterCRUDService;
import com.daltetra.fm.server.alerts.CheckReporterService;
import com.daltetra.fm.server.alerts.ElementCheckService;
import com.daltetra.fm.server.alerts.MessagingChannelCRUDService;
import com.daltetra.fm.server.alerts.MessagingChannelService;
import com.daltetra.fm.server.core.CloudDataSyncService;
import com.daltetra.fm.server.core.DiagnosisService;
import com.daltetra.fm.server.core.FMAppConfigController;
import com.daltetra.fm.server.core.FMDebugController;
import com.daltetra.fm.server.core.FMFutureService;
import com.daltetra.fm.server.core.FMFuturesController;
import com.daltetra.fm.server.core.LicenseSyncService;
import com.daltetra.fm.server.core.MaintenanceController;
import com.daltetra.fm.server.core.SecurityController;
import com.daltetra.fm.server.core.TenantCredentialsService;
import com.daltetra.fm.server.core.TenantSetupController;
import com.daltetra.fm.server.core.VirtualNetworksController;
import com.daltetra.fm.server.core.VirtualNetworksService;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.daltetra.fm.server.instances.BlueprintsController;
import com.daltetra.fm.server.instances.BlueprintsService;
import com.daltetra.fm.server.instances.InstanceAgentActionsQueueService;
import com.daltetra.fm.server.instances.InstanceCreationDataService;
import com.daltetra.fm.server.instances.InstanceService;
import com.daltetra.fm.server.instances.InstanceSettingsTemplateCRUDService;
import com.daltetra.fm.server.instances.InstanceSettingsTemplatesController;
import com.daltetra.fm.server.instances.InstancesCRUDService;
import com.daltetra.fm.server.instances.InstancesController;
import com.daltetra.fm.server.instances.InstancesEventLogService;
import com.daltetra.fm.server.instances.NodesDirectoryUpdateService;
import com.daltetra.fm.server.instances.PhysicalInstanceCommandService;
import com.daltetra.fm.server.instances.PhysicalInstanceProvisioningService;
import com.daltetra.fm.server.instances.SnapshotsService;
import com.daltetra.fm.server.instances.SublicenseCRUDService;
import com.daltetra.fm.server.licensing.CentralLicensingStatusService;
import com.daltetra.fm.server.licensing.RegisterController;
import com.daltetra.fm.server.licensing.RegistrationService;
import com.daltetra.fm.server.loadbalancers.LoadBalancerCreationDataService;
import com.daltetra.fm.server.loadbalancers.LoadBalancerService;
import com.daltetra.fm.server.loadbalancers.LoadBalancersCRUDService;
import com.daltetra.fm.server.loadbalancers.LoadBalancersController;
import com.daltetra.fm.server.monitoring.AlertingSchedulerService;
import com.daltetra.fm.server.notifications.NotificationService;
import com.daltetra.fm.server.publicapi.PublicAPICloudAccountsController;
import com.daltetra.fm.server.publicapi.PublicAPIFMFuturesController;
import com.daltetra.fm.server.publicapi.PublicAPIIAMController;
import com.daltetra.fm.server.publicapi.PublicAPIInstanceSettingsTemplatesController;
import com.daltetra.fm.server.publicapi.PublicAPIInstancesController;
import com.daltetra.fm.server.publicapi.PublicAPILoadBalancersController;
import com.daltetra.fm.server.publicapi.PublicAPINetworksController;
import com.daltetra.fm.server.publicapi.PublicAPISnapshotsController;
import com.daltetra.fm.server.publicapi.PublicAPITenantController;
import com.daltetra.fm.server.reports.FMReflectedEventsService;
import com.daltetra.fm.server.security.FMAgentAuthService;
import com.daltetra.fm.server.security.FMAuditTrailSettingsProvider;
import com.daltetra.fm.server.security.FMAuditTrailTargetFactory;
import com.daltetra.fm.server.security.FMAuthController;
import com.daltetra.fm.server.security.FMGroupsService;
import com.daltetra.fm.server.security.FMLicenseEnforcementMonoTenantService;
import com.daltetra.fm.server.security.FMMetaAuthService;
import com.daltetra.fm.server.security.FMPermissionsService;
import com.daltetra.fm.server.security.FMPublicAPIAuthService;
import com.daltetra.fm.server.security.FMUIAuthService;
import com.daltetra.fm.server.security.FMUsersController;
import com.daltetra.fm.server.security.FMUsersServiceFactory;
import com.daltetra.fm.server.security.auth.FMAzureADUserSupplier;
import com.daltetra.fm.server.security.auth.FMLoginEventService;
import com.daltetra.fm.server.security.auth.FMSSOUserSupplier;
import com.daltetra.fm.server.security.auth.FMUserAuthenticationFactory;
import com.daltetra.fm.server.services.FMMainTransactionService;
import com.daltetra.fm.server.services.PubSubService;
import com.daltetra.fm.server.settings.SettingsDAO;
import com.daltetra.fm.server.settings.UserDataSettingsDAO;
import com.daltetra.fm.server.snapshots.SnapshotsCRUDService;
import com.daltetra.fm.server.snapshots.SnapshotsController;
import com.daltetra.fm.server.tag.TagService;
import com.daltetra.fm.simulator.CloudSimulatorService;
import com.daltetra.fm.simulator.publicapi.PublicAPISimulatorController;

import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;

/**
 * Holds only static helpers and no state; each method works on the context it is given or creates,
 * so the same class lists can be applied to any fresh context.
 */
public class FMSpring {

    /**
     * Fills the given context with the full server set: core services, authentication, domain and
     * cloud services, alerting, provider clients and the API and UI controllers. It does not call
     * refresh, so the caller must refresh the context after this returns for any of these classes
     * to become beans.
     */
    public static void registerServerServices(AnnotationConfigWebApplicationContext appContext) {

        // Core classes go in first, and several of them (FMUIAuthService, FMUsersServiceFactory,
        // CloudAccountsService, FMMainTransactionService, CloudCryptoService,
        // CloudCredentialsTestService, GCPClientService) are registered again below. The web
        // context keeps registered classes in a set, so these repeats add no second bean.
        registerCoreServices(appContext);

        // Authentication and identity beans for the agent, public API, UI and meta paths, along
        // with JWT verification, SSO, LDAP and the SSO and Azure AD user suppliers.
        // NoopPasswordEncryptionService is the password encryption class this context gets.
        appContext.register(FMAgentAuthService.class);
        appContext.register(FMPublicAPIAuthService.class);
        appContext.register(FMPermissionsService.class);
        appContext.register(FMUIAuthService.class);
        appContext.register(FMMetaAuthService.class);
        appContext.register(NoopPasswordEncryptionService.class);
        appContext.register(JwtVerificationService.class);
        appContext.register(FMSSOService.class);
        appContext.register(LDAPConnectionFactory.class);
        appContext.register(LdapTestService.class);
        appContext.register(FMSSOUserSupplier.class);
        appContext.register(FMAzureADUserSupplier.class);
        appContext.register(FMLicenseEnforcementMonoTenantService.class);
        appContext.register(FMLoginEventService.class);
        appContext.register(FMUsersServiceFactory.class);
        appContext.register(FMUserAuthenticationFactory.class);
        
        // Domain services for instances, load balancers, snapshots, licensing, registration and
        // sync. CRUD and non-CRUD classes for the same area sit side by side. Spring resolves
        // their dependencies on each other at refresh, so the order written here does not decide
        // how they are wired.
        appContext.register(FMReflectedEventsService.class);
        appContext.register(FMFutureService.class);
        appContext.register(FMLicenseStatusService.class);
        appContext.register(InstanceService.class);
        appContext.register(InstancesCRUDService.class);
        appContext.register(LoadBalancerService.class);
        appContext.register(LoadBalancersCRUDService.class);
        appContext.register(SnapshotsService.class);
        appContext.register(InstancesEventLogService.class);
        appContext.register(SnapshotsCRUDService.class);       
        appContext.register(PhysicalInstanceCommandService.class);
        appContext.register(PhysicalInstanceProvisioningService.class);
        appContext.register(InstanceAgentActionsQueueService.class);
        appContext.register(InstanceSettingsTemplateCRUDService.class);
        appContext.register(CloudCredentialsTestService.class);
        appContext.register(TenantCredentialsService.class);
        appContext.register(FMGroupsService.class);
        appContext.register(VirtualNetworksService.class);
        appContext.register(RegistrationService.class);
        appContext.register(BlueprintsService.class);
        appContext.register(NodesDirectoryUpdateService.class);
        appContext.register(CloudDataSyncService.class);
        appContext.register(LicenseSyncService.class);
        appContext.register(CentralLicensingStatusService.class);
        appContext.register(SublicenseCRUDService.class);
        appContext.register(DiagnosisService.class);
        appContext.register(FMMainTransactionService.class);
        appContext.register(CloudAccountsService.class);
        appContext.register(InstanceImagesSettingsRepository.class);
        appContext.register(FQDNService.class);

        // DnsZoneResolverService, DNSService, TagService and CloudAccountService enter through
        // their nested BeanFactory classes rather than being registered directly, so the beans
        // those classes declare are what other services receive.
        appContext.register(DnsZoneResolverService.BeanFactory.class);
        appContext.register(CloudCryptoService.class);
        appContext.register(CloudInstanceService.class);
        appContext.register(CloudLoadBalancerService.class);
        appContext.register(CloudNetworkService.class);
        appContext.register(LoadBalancerCreationDataService.class);
        appContext.register(InstanceCreationDataService.class);
        appContext.register(DNSService.BeanFactory.class);
        appContext.register(TagService.BeanFactory.class);
        appContext.register(CloudAccountService.BeanFactory.class);

        // Alerting pipeline: database access, check definitions, reporters and messaging channels
        // with their CRUD layers, then notification, the scheduler and element checks.
        appContext.register(AlertingDBService.class);
        appContext.register(CheckReporterService.class);
        appContext.register(MessagingChannelService.class);
        appContext.register(CheckDefinitionCRUDService.class);
        appContext.register(CheckReporterCRUDService.class);
        appContext.register(MessagingChannelCRUDService.class);
        appContext.register(AlertingUIService.class);
        appContext.register(CheckDefinitionService.class);
        appContext.register(NotificationService.class);
        appContext.register(AlertingSchedulerService.class);
        appContext.register(ElementCheckService.class);
        // Provider-specific beans for AWS, Azure and GCP sit next to the generic cloud services
        // above. GCPClientService is already in the core list, so for GCP only the DNS and zone
        // resolver classes are new here.
        appContext.register(AWSClientService.class);
        appContext.register(AWSCertificateService.class);
        appContext.register(AWSDNSService.class);
        appContext.register(AWSClientBrokerService.class);
        appContext.register(AWSDnsZoneResolverService.class);
        appContext.register(AzureClientService.class);
        appContext.register(AzureImageCacheService.class);
        appContext.register(AzureDNSService.class);
        appContext.register(AzureDnsZoneResolverService.class);
        appContext.register(GCPClientService.class);
        appContext.register(GCPDNSService.class);
        appContext.register(GCPDnsZoneResolverService.class);

        // Public API controllers, one per resource area, registered after the services they may
        // use, though wiring at refresh does not depend on that order.
        appContext.register(PublicAPIInstancesController.class);
        appContext.register(PublicAPISnapshotsController.class);
        appContext.register(PublicAPIInstanceSettingsTemplatesController.class);
        appContext.register(PublicAPINetworksController.class);
        appContext.register(PublicAPITenantController.class);
        appContext.register(PublicAPIIAMController.class);
        appContext.register(PublicAPIFMFuturesController.class);
        appContext.register(PublicAPILoadBalancersController.class);
        appContext.register(PublicAPICloudAccountsController.class);
        
        // Agent, futures, auth, debug and app-config endpoints, followed by the UI-facing
        // controllers below.
        appContext.register(AgentAPIController.class);
        appContext.register(FMFuturesController.class);
        appContext.register(FMAuthController.class);
        appContext.register(FMDebugController.class);
        appContext.register(FMAppConfigController.class);

        appContext.register(InstancesController.class);
        appContext.register(LoadBalancersController.class);
        appContext.register(SnapshotsController.class);
        appContext.register(InstanceSettingsTemplatesController.class);
        appContext.register(TenantSetupController.class);
        appContext.register(FMUsersController.class);
        appContext.register(BlueprintsController.class);
        appContext.register(VirtualNetworksController.class);
        appContext.register(RegisterController.class);
        appContext.register(MaintenanceController.class);
        appContext.register(SecurityController.class);
        appContext.register(AccountsController.class);
        appContext.register(AlertingController.class);
        
        // The static flag is read each time this method runs. With it off, neither
        // CloudSimulatorService nor PublicAPISimulatorController becomes a bean, so any bean that
        // requires one of them would fail to be wired at refresh.
        if (FMApp.ENABLE_CLOUD_SIMULATOR) {
            appContext.register(CloudSimulatorService.class);
            appContext.register(PublicAPISimulatorController.class);
        }
    }

    /**
     * Builds a standalone context for command-line use and refreshes it at once, which creates and
     * initialises its non-lazy singletons. The context is neither returned nor stored, so whatever
     * this setup achieves comes from that bean creation during refresh.
     */
    public static void doCLISetup() {
        AnnotationConfigWebApplicationContext appContext = new AnnotationConfigWebApplicationContext();
        registerCLIServices(appContext);
        appContext.refresh();
    }
    
    /**
     * Adds the core list plus the AWS and Azure client, AWS broker and Azure image cache classes,
     * with no controllers at all. Like registerServerServices it leaves refresh to the caller, so
     * a caller may add further classes first; doCLISetup refreshes right after calling it.
     */
    public static void registerCLIServices(AnnotationConfigWebApplicationContext appContext) {
        registerCoreServices(appContext);
        
        appContext.register(AWSClientService.class);
        appContext.register(AWSClientBrokerService.class);
        appContext.register(AzureClientService.class);
        appContext.register(AzureImageCacheService.class);
    }

    /**
     * Shared base for both modes: framework utilities, database access, cloud accounts, settings
     * DAOs, the users service factory and UI auth. Both public register methods call this before
     * anything else, so a class added here appears in server and CLI contexts alike.
     */
    private static void registerCoreServices(AnnotationConfigWebApplicationContext appContext) {
        appContext.register(SpringUtils.class);
        appContext.register(DatabaseAccessService.class);
        appContext.register(CloudAccountsService.class);
        appContext.register(SettingsDAO.class);
        appContext.register(UserDataSettingsDAO.class);
        appContext.register(FMUsersServiceFactory.class);
        appContext.register(FMUIAuthService.class);

        // The audit trail classes live in the core list rather than the server-only list, so the
        // CLI context gets the audit service, its buffer, settings provider and target factory
        // too.
        appContext.register(AuditTrailService.class);
        appContext.register(NoopAuditTrailBufferService.class);
        appContext.register(FMAuditTrailSettingsProvider.class);
        appContext.register(FMAuditTrailTargetFactory.class);

        // Transaction, crypto, credential test, GCP client and pub-sub services. GCP is the one
        // provider client in the core list; the CLI adds AWS and Azure on top, and the server adds
        // all three providers' DNS classes.
        appContext.register(FMMainTransactionService.class);
        appContext.register(CloudCryptoService.class);
        appContext.register(CloudCredentialsTestService.class);
        appContext.register(GCPClientService.class);
        appContext.register(PubSubService.class);

        // FMApp itself is registered as a bean, so the class whose static ENABLE_CLOUD_SIMULATOR
        // flag decides the simulator registration is also part of every context built here.
        appContext.register(FMApp.class);
    }
}
