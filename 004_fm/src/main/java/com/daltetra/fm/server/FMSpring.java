/*
 * Lists the Spring component classes that make up the Fleet Manager application contexts.
 * registerServerServices gives the full server set that FMServerMain uses, and registerCLIServices
 * gives a small set for command-line use; both start from the shared registerCoreServices list.
 * The register methods only record classes on the given context, and no bean exists until the
 * caller calls refresh. FMServerMain.main calls refresh right after registering, and doCLISetup
 * does the same here for the CLI set.
 */
package com.daltetra.fm.server;

import com.daltetra.dip.futures.NoRemoteFutureService;
import com.daltetra.dip.security.NoopPasswordEncryptionService;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.audit.NoopAuditTrailBufferService;
import com.daltetra.dip.security.jwt.JwtVerificationService;
import com.daltetra.dip.security.ldap.LDAPConnectionFactory;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.LdapTestService;
import com.daltetra.fm.cloud.CloudCredentialsTestService;
import com.daltetra.fm.cloud.CloudCryptoService;
import com.daltetra.fm.cloud.CloudInstanceService;
import com.daltetra.fm.cloud.CloudNetworkService;
import com.daltetra.fm.cloud.aws.AWSClientService;
import com.daltetra.fm.cloud.azure.AzureClientService;
import com.daltetra.fm.cloud.azure.AzureImageCacheService;
import com.daltetra.fm.cloud.gcp.GCPClientService;
import com.daltetra.fm.license.FMLicenseStatusService;
import com.daltetra.fm.security.sso.FMSSOService;
import com.daltetra.fm.server.agentapi.AgentAPIController;
import com.daltetra.fm.server.core.CloudDataSyncService;
import com.daltetra.fm.server.core.DiagnosisService;
import com.daltetra.fm.server.core.FMAppConfigController;
import com.daltetra.fm.server.core.FMDebugController;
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
import com.daltetra.fm.server.instances.InstanceSettingsTemplateCRUDService;
import com.daltetra.fm.server.instances.InstanceSettingsTemplatesController;
import com.daltetra.fm.server.instances.InstancesCRUDService;
import com.daltetra.fm.server.instances.InstancesController;
import com.daltetra.fm.server.instances.InstancesEventLogService;
import com.daltetra.fm.server.instances.NodesDirectoryUpdateService;
import com.daltetra.fm.server.instances.PhysicalInstanceCommandService;
import com.daltetra.fm.server.instances.PhysicalInstanceProvisioningService;
import com.daltetra.fm.server.instances.SublicenseCRUDService;
import com.daltetra.fm.server.licensing.CentralLicensingStatusService;
import com.daltetra.fm.server.licensing.RegisterController;
import com.daltetra.fm.server.licensing.RegistrationService;
import com.daltetra.fm.server.publicapi.PublicAPIFMFuturesController;
import com.daltetra.fm.server.publicapi.PublicAPIIAMController;
import com.daltetra.fm.server.publicapi.PublicAPIInstanceSettingsTemplatesController;
import com.daltetra.fm.server.publicapi.PublicAPIInstancesController;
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
import com.daltetra.fm.server.snapshots.SnapshotsCRUDService;
import com.daltetra.fm.server.snapshots.SnapshotsController;
import com.daltetra.fm.simulator.CloudSimulatorService;
import com.daltetra.fm.simulator.publicapi.PublicAPISimulatorController;

import org.springframework.context.annotation.CommonAnnotationBeanPostProcessor;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;

/**
 * Holds no state: every method works only on the context passed in or, in doCLISetup, on one it
 * creates itself.
 */
public class FMSpring {
    /**
     * Starts with the core list. It then adds authentication and security services, then instance,
     * snapshot, template, licensing and networking services, then the cloud provider clients, and
     * finally the public API, agent and UI controllers. This way one refreshed context carries
     * both the services and the controllers that the DispatcherServlet routes to.
     */
    public static void registerServerServices(AnnotationConfigWebApplicationContext appContext) {

        registerCoreServices(appContext);

        // The order of register calls does not fix creation order: at refresh, Spring creates each
        // bean and injects the beans it depends on, wherever their classes appear in this list.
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

        appContext.register(FMReflectedEventsService.class);

        appContext.register(NoRemoteFutureService.class);

        appContext.register(FMLicenseStatusService.class);

        // The instance, event log and snapshot CRUD services are grouped with the physical
        // instance command, provisioning and agent action queue services. Any of them dropped from
        // this list is absent from the server context, and refresh fails if a remaining bean
        // requires it.
        appContext.register(InstancesCRUDService.class);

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

        appContext.register(CloudCryptoService.class);
        // FMServerMain fetches CloudInstanceService with getBean to build the snapshot management
        // task. If it is removed from this list, that call throws after Jetty has already started,
        // and the process exits with status 1.
        appContext.register(CloudInstanceService.class);
        appContext.register(CloudNetworkService.class);

        // All three cloud provider clients are registered for the server, while the CLI set
        // registers only the AWS and Azure ones.
        appContext.register(AWSClientService.class);
        appContext.register(AzureClientService.class);
        appContext.register(AzureImageCacheService.class);
        appContext.register(GCPClientService.class);

        // Controllers
        appContext.register(PublicAPIInstancesController.class);
        appContext.register(PublicAPISnapshotsController.class);
        appContext.register(PublicAPIInstanceSettingsTemplatesController.class);
        appContext.register(PublicAPINetworksController.class);
        appContext.register(PublicAPITenantController.class);
        appContext.register(PublicAPIIAMController.class);
        appContext.register(PublicAPIFMFuturesController.class);
        appContext.register(AgentAPIController.class);

        // These UI controllers, like the public API and agent API controllers above, live in the
        // same context as the services. The DispatcherServlet built in FMServerMain finds them
        // there, so a controller left out of this list has none of its routes served.
        appContext.register(FMFuturesController.class);
        appContext.register(FMAuthController.class);
        appContext.register(FMDebugController.class);

        appContext.register(FMAppConfigController.class);
        appContext.register(InstancesController.class);
        appContext.register(SnapshotsController.class);
        appContext.register(InstanceSettingsTemplatesController.class);
        appContext.register(TenantSetupController.class);
        appContext.register(FMUsersController.class);
        appContext.register(BlueprintsController.class);
        appContext.register(VirtualNetworksController.class);
        appContext.register(RegisterController.class);
        appContext.register(MaintenanceController.class);
        appContext.register(SecurityController.class);

        // The simulator service and its public API controller join the context only when
        // FMApp.ENABLE_CLOUD_SIMULATOR is true at the moment this method runs. Otherwise the
        // simulator routes do not exist.
        if (FMApp.ENABLE_CLOUD_SIMULATOR) {
            appContext.register(CloudSimulatorService.class);
            appContext.register(PublicAPISimulatorController.class);
        }
    }

    /**
     * Builds a separate context holding only the CLI set and refreshes it so its beans are
     * created. It then adds the post processor afterwards, in the same order as FMServerMain. The
     * context is kept only in a local variable and is not returned.
     */
    public static void doCLISetup() {
        AnnotationConfigWebApplicationContext appContext = new AnnotationConfigWebApplicationContext();
        registerCLIServices(appContext);
        appContext.refresh();
        appContext.getBeanFactory().addBeanPostProcessor(new CommonAnnotationBeanPostProcessor());
    }

    /**
     * Holds the core services plus the AWS and Azure clients, with no GCP client, controllers or
     * server security services. A CLI path that needs another bean must add it here, because
     * refresh fails when a registered bean requires one that is absent.
     */
    public static void registerCLIServices(AnnotationConfigWebApplicationContext appContext) {
        registerCoreServices(appContext);

        appContext.register(AWSClientService.class);
        appContext.register(AzureClientService.class);
        appContext.register(AzureImageCacheService.class);
    }

    /**
     * Both public register methods call this first, so a class added here appears in the server
     * context and the CLI context alike.
     */
    private static void registerCoreServices(AnnotationConfigWebApplicationContext appContext) {
        appContext.register(SpringUtils.class);

        // FMServerMain also fetches DatabaseAccessService by type for the snapshot task, so the
        // server depends on it both directly and through injection.
        appContext.register(DatabaseAccessService.class);
        appContext.register(SettingsDAO.class);

        appContext.register(FMUsersServiceFactory.class);
        appContext.register(FMUIAuthService.class);

        // The four audit trail classes sit in the core list, so the CLI context has them as well
        // as the server context.
        appContext.register(AuditTrailService.class);
        appContext.register(NoopAuditTrailBufferService.class);
        appContext.register(FMAuditTrailSettingsProvider.class);
        appContext.register(FMAuditTrailTargetFactory.class);
        appContext.register(FMMainTransactionService.class);
        appContext.register(PubSubService.class);
    }
}
