/*
 * Boots the Fleet Manager server process: main checks required environment variables, configures
 * logging, builds a Spring web context from the classes FMSpring lists plus the aspect
 * configuration nested here, then starts an embedded Jetty server whose single DispatcherServlet
 * serves every path from that context. Once Jetty is running, main schedules the snapshot
 * management task and blocks on the server thread. Any exception in this sequence is logged and
 * ends the process with exit status 1.
 */
package com.daltetra.fm.server;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.server.controllers.AuditedCallAspect;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.fm.cloud.CloudInstanceService;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.daltetra.fm.server.snapshots.SnapshotsManagementTask;
import com.daltetra.fm.utils.TaskSchedulerService;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.CommonAnnotationBeanPostProcessor;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

public class FMServerMain {
    private static DKULogger logger;
    static {
        // Runs once when the class loads, before main. System.setProperty rejects a null value, so
        // a missing DIP_HOME environment variable fails class initialization before main's own
        // checks can run.
        System.setProperty("DIP_HOME", System.getenv("DIP_HOME"));
        logger = DKULogger.getLogger("dku");
    }

    /**
     * Enables AspectJ auto-proxying for the context, so the tracing and auditing aspect beans
     * declared here wrap whichever beans their pointcuts match.
     */
    @Configuration
    @EnableAspectJAutoProxy
    public static class ControllersProxySupport {
        @Bean
        public FMCallTracingAspect tracer() {
            logger.info("Hello, mon chou ! La cavalerie est arrivee !");
            return new FMCallTracingAspect();
        }

        @Bean
        public AuditedCallAspect auditer() {
            return new AuditedCallAspect();
        }
    }


    public static void main(String[] args) {
        System.setProperty("DIP_HOME", System.getenv("DIP_HOME"));
        FMApp.autoconfigure();
        MainLoggingConfigurator.configure(MainLoggingConfigurator.ProcessType.FM);
        DKUApp.setProcessType(MainLoggingConfigurator.ProcessType.APIMAIN);

        long init = System.currentTimeMillis();
        try {
            Logger.getLogger("org.eclipse.jetty.webapp.WebAppClassLoader").setLevel(Level.INFO);

            // Both variables are checked up front so that a missing one fails with a clear
            // message. The port value is only parsed later, and a non-numeric value there throws
            // NumberFormatException into the same catch block.
            if (System.getenv("DKU_FMMAIN_PORT") == null) {
                throw new IllegalArgumentException("Missing DKU_FMMAIN_PORT environment variable");
            }

            if (System.getenv("DKUINSTALLDIR") == null) {
                throw new IllegalArgumentException("Missing DKUINSTALLDIR environment variable");
            }

            MainLoggingConfigurator.configureLimits();

            printHelloBanner();

            AnnotationConfigWebApplicationContext appContext = new AnnotationConfigWebApplicationContext();
            FMSpring.registerServerServices(appContext);
            appContext.register(ControllersProxySupport.class);
            // refresh builds the beans from every registered class, so services and controllers
            // exist before Jetty is created. The post processor added on the next line applies
            // only to beans the factory creates after that point.
            appContext.refresh();
            appContext.getBeanFactory().addBeanPostProcessor(new CommonAnnotationBeanPostProcessor());

            long servicesReady = System.currentTimeMillis();
            logger.infoV("Services ready after %d ms", servicesReady - init);
            FMSettings settings = FMApp.getFMSettingsUnsafe();
            DKUApp.setSecurityFlags(settings.security.hideErrorStacks, settings.security.secureCookies, false);

            DSSMetrics.registerJVMMetrics();
            DSSMetrics.startJMXReporter();

            int backendPort = Integer.parseInt(System.getenv("DKU_FMMAIN_PORT"));
            logger.infoV("Starting on port %d", backendPort);
            // Passing the port here creates a default connector. The setConnectors call below
            // replaces it with a connector that hides the server version and has no idle timeout.
            Server server = new Server(backendPort);
            TaskSchedulerService taskSchedulerService = new TaskSchedulerService();

            HttpConfiguration httpConfig = new HttpConfiguration();
            httpConfig.setSendServerVersion(false);
            HttpConnectionFactory http = new HttpConnectionFactory(httpConfig);
            ServerConnector connector = new ServerConnector(server, http);
            // A negative value turns the idle timeout off, so connections are not closed for
            // inactivity.
            connector.setIdleTimeout(-1);
            connector.setPort(backendPort);
            server.setConnectors(new Connector[]{connector});

            ServletContextHandler sch =  new ServletContextHandler();
            // 100 * 1000 * 1000 allows form bodies of up to 100,000,000 bytes.
            sch.setMaxFormContentSize(100 * 1000 * 1000);
            sch.setContextPath("/");

            logger.info("Creating the dispatcher servlet");
            sch.addServlet(new ServletHolder(new DispatcherServlet(appContext)), "/*");
            server.setHandler(sch);

            logger.info("Loaded the servlet");

            server.start();

            long serverStarted = System.currentTimeMillis();
            // For example, if services were ready 4000 ms after init and the server started at
            // 5500 ms, this logs 1500 ms for Jetty and 5500 ms in total.
            logger.infoV("Server started after %d ms (%s ms to complete initialization)", serverStarted - servicesReady, serverStarted - init);

            // Start the scheduler and periodic tasks
            boolean debugScheduler = Boolean.parseBoolean(DKUApp.getProperty("schedule.every.minute", "false"));
            // The task is scheduled only after Jetty has started, and it takes its database and
            // cloud services from the refreshed context. Setting schedule.every.minute to true
            // shortens its period from an hour to a minute.
            taskSchedulerService.addScheduledTask(
                    new SnapshotsManagementTask(
                        appContext.getBean(DatabaseAccessService.class),
                        appContext.getBean(CloudInstanceService.class),
                        settings.deleteExpiredAutomaticSnapshots
                    ),
                    debugScheduler ? TaskSchedulerService.TaskSchedulerPeriod.MINUTE : TaskSchedulerService.TaskSchedulerPeriod.HOUR
            );

            // Blocks the main thread until the server stops, which keeps the process alive.
            server.join();

        } catch (Exception e) {
            // Any failure in startup, including a missing variable, a bad port or a missing bean,
            // ends the process with status 1.
            logger.error("Server start failed", e);
            System.exit(1);
        }
    }

    private static void printHelloBanner() {
        logger.info("----------------------------------------");
        logger.info("Fleet Manager startup");
        logger.infoV("FM home: %s", System.getenv("DIP_HOME"));
        logger.infoV("OS: %s %s %s - Java: %s %s", System.getProperty("os.name"), System.getProperty("os.version"), System.getProperty("os.arch"), System.getProperty("java.vendor"), System.getProperty("java.version"));
    }

}
