/*
 * Starts the server process: it checks required environment variables, builds the Spring web
 * context from the server services and the aspect configuration, and serves it through Jetty on
 * the port given by DKU_FMMAIN_PORT. The settings are read after the context is refreshed and feed
 * the security flags and the snapshot task. After the server starts, a SnapshotsManagementTask is
 * scheduled hourly, or every minute when the schedule.every.minute property is true, and the main
 * thread then blocks in join. Any exception during start-up is logged and ends the process with
 * status 1.
 */
package com.daltetra.fm.server;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.server.JettyUtils;
import com.daltetra.dip.server.LegacyTrailingSlashRequestMappingHandlerMapping;
import com.daltetra.dip.server.controllers.AuditedCallAspect;
import com.daltetra.dip.util.ServletUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import com.daltetra.dss.shadelib.org.eclipse.jetty.ee10.servlet.ServletHolder;
import com.daltetra.dss.shadelib.org.eclipse.jetty.server.Connector;
import com.daltetra.dss.shadelib.org.eclipse.jetty.server.HttpConfiguration;
import com.daltetra.dss.shadelib.org.eclipse.jetty.server.HttpConnectionFactory;
import com.daltetra.dss.shadelib.org.eclipse.jetty.server.Server;
import com.daltetra.dss.shadelib.org.eclipse.jetty.server.ServerConnector;
import com.daltetra.fm.cloud.CloudInstanceService;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.daltetra.fm.server.snapshots.SnapshotsManagementTask;
import com.daltetra.fm.utils.TaskSchedulerService;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.FullyQualifiedAnnotationBeanNameGenerator;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurationSupport;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

public class FMServerMain {
    static {
        // Runs on class load, ahead of the static logger field; System.setProperty rejects a null
        // value, so the class cannot load unless DIP_HOME is in the environment.
        System.setProperty("DIP_HOME", System.getenv("DIP_HOME"));
    }

    private static final DKULogger logger = DKULogger.getLogger("dku");


    /**
     * Replaces the request-mapping handler mapping and, through EnableAspectJAutoProxy, registers
     * the tracing and auditing aspects as beans so they can proxy the controllers.
     */
    @Configuration
    @EnableAspectJAutoProxy
    public static class ControllersProxySupport extends WebMvcConfigurationSupport {

        @Override
        protected RequestMappingHandlerMapping createRequestMappingHandlerMapping() {
            return new LegacyTrailingSlashRequestMappingHandlerMapping();
        }

        @Bean
        public FMCallTracingAspect tracer() {
            FMServerMain.logger.info("Hello, mon chou ! La cavalerie est arrivee !");
            return new FMCallTracingAspect();
        }

        @Bean
        public AuditedCallAspect auditer() {
            return new AuditedCallAspect();
        }
    }

    public static void main(String args[])  {
        System.setProperty("DIP_HOME", System.getenv("DIP_HOME"));

        FMApp.autoconfigure();
        MainLoggingConfigurator.configure(MainLoggingConfigurator.ProcessType.FM);

        DKUApp.setProcessType((MainLoggingConfigurator.ProcessType.APIMAIN));

        long init = System.currentTimeMillis();

        try {
            Logger.getLogger("com.daltetra.dss.shadelib.org.eclipse.jetty.ee10.webapp.WebAppClassLoader").setLevel(Level.INFO);

            // Both variables are checked before the context is built, so a missing one fails fast
            // through the catch below.
            if(System.getenv("DKU_FMMAIN_PORT") == null){
                throw new IllegalArgumentException("Missing DKU_FMMAIN_PORT environment variable");
            }
            if(System.getenv("DKUINSTALLDIR") == null){
                throw new IllegalArgumentException("Missing DKUINSTALLDIR environment variable");
            }

            MainLoggingConfigurator.configureLimits();

            printHelloBanner();

            ServletContextHandler sch = ServletUtils.createServletContext(100000000, "/");

            AnnotationConfigWebApplicationContext appContext = new AnnotationConfigWebApplicationContext();
            // Fully qualified bean names keep same-named classes from different packages from
            // clashing.
            appContext.setBeanNameGenerator(new FullyQualifiedAnnotationBeanNameGenerator());
            FMSpring.registerServerServices(appContext);
            appContext.register(ControllersProxySupport.class);
            // The servlet context must be attached before refresh, which instantiates the services
            // and runs their @PostConstruct hooks.
            appContext.setServletContext(sch.getServletContext());
            appContext.refresh();

            long servicesReady = System.currentTimeMillis();
            logger.infoV("Services ready after %d ms", servicesReady - init);

            // Read once; the deleteExpiredAutomaticSnapshots value handed to
            // SnapshotsManagementTask below is fixed when the task is constructed.
            FMSettings settings = FMApp.getFMSettingsUnsafe();

            DKUApp.setSecurityFlags(settings.security.hideErrorStacks, settings.security.secureCookies, false);

            DSSMetrics.registerJVMMetrics();
            DSSMetrics.startJMXReporter();

            // A non-numeric value throws NumberFormatException, which ends start-up through the
            // catch below.
            int backendPort = Integer.parseInt(System.getenv("DKU_FMMAIN_PORT"));
            logger.infoV("Starting on port %d", backendPort);

            Server server = new Server(backendPort);
            // With open-early off, the connectors are opened only after the handlers have started,
            // so the port accepts nothing before the handlers are ready.
            server.setOpenEarly(false);

            TaskSchedulerService taskSchedulerService = new TaskSchedulerService();

            HttpConfiguration httpConfig = JettyUtils.createHttpConfiguration();
            HttpConnectionFactory http = new HttpConnectionFactory(httpConfig);

            ServerConnector connector = new ServerConnector(server, http);
            connector.setIdleTimeout(-1);
            // The Server(int) constructor already made its own connector on this port;
            // setConnectors below replaces it with this one, which uses the HttpConfiguration from
            // JettyUtils.
            connector.setPort(backendPort);

            server.setConnectors(new Connector[] { connector });

            logger.info("Creating the dispatcher servlet");
            // Every path goes to the Spring dispatcher, which routes requests to the controllers
            // registered in appContext.
            sch.addServlet(new ServletHolder(new DispatcherServlet(appContext)), "/*");

            JettyUtils.addHandlers(server, sch);
            logger.info("Loaded the servlet");

            server.start();
            long serverStarted = System.currentTimeMillis();
            logger.infoV("Server started after %d ms (%s ms to complete initialization)", serverStarted - servicesReady, serverStarted - init);

            // Scheduled only after server.start() has returned, so snapshot management never runs
            // while start-up can still fail.
            boolean debugScheduler = Boolean.parseBoolean(DKUApp.getProperty("schedule.every.minute", "false"));
            taskSchedulerService.addScheduledTask(
                    new SnapshotsManagementTask(
                            appContext.getBean(DatabaseAccessService.class),
                            appContext.getBean(CloudInstanceService.class),
                            settings.deleteExpiredAutomaticSnapshots),
                    debugScheduler ? TaskSchedulerService.TaskSchedulerPeriod.MINUTE : TaskSchedulerService.TaskSchedulerPeriod.HOUR);

            // Blocks the main thread until the server stops.
            server.join();
        } catch (Exception e) {
            // Covers every failure from the environment checks through server start, terminating
            // with exit code 1.
            logger.error("Server start failed", e);
            System.exit(1);
        }
    }

    private static void printHelloBanner() {
        logger.info("----------------------------------------");
        logger.info("Fleet Manager startup");
        logger.infoV("FM home: %s", System.getenv("DIP_HOME"));
        logger.infoV("OS: %s %s %s - Java: %s %s",
                    System.getProperty("os.name"),
                    System.getProperty("os.version"),
                    System.getProperty("os.arch"),
                    System.getProperty("java.vendor"),
                    System.getProperty("java.version"));
    }
}
