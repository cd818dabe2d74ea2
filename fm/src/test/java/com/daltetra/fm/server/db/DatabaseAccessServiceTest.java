/*
 * Starts DatabaseAccessService in a minimal Spring context on a fresh home, configured from the
 * DIP_HOME and DKUINSTALLDIR environment variables. One transaction writes a tenant, a user and a
 * logical instance with its network and template. The instance and the user are then read back
 * through InstancesHelper and a hand-built FMUsersService. A second service instance is then
 * started outside Spring to check that migration leaves exactly three Migration records.
 */
package com.daltetra.fm.server.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.fm.FMTestSupport;
import com.daltetra.fm.model.db.FMUser;
import com.daltetra.fm.model.db.InstanceSettingsTemplate;
import com.daltetra.fm.model.db.LogicalInstance;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.db.VirtualNetwork;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.instances.InstancesHelper;
import com.daltetra.fm.server.security.FMUsersService;
import com.daltetra.fm.server.services.FMMainTransactionService;
import com.daltetra.fm.server.services.PubSubService;
import com.daltetra.fm.server.settings.SettingsDAO;
import com.daltetra.fm.server.settings.UserDataSettingsDAO;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/** Opens "PU" on PostgreSQL from user-data.json, as the server does, on an emptied schema. */
public class DatabaseAccessServiceTest {

    @Test
    public void persistsTenantUserAndInstanceAndMigratesTwice() throws Exception {
        // The empty fragment leaves the home at its defaults, unlike the AWS home used by
        // AlertingTest.
        FMTestSupport.freshDipHome("");
        FMApp.configureNoConfig(System.getenv("DIP_HOME"), System.getenv("DKUINSTALLDIR"));
        SpringUtils.kill();
        FMTestSupport.removePubSubGauge();
        // Only the database and the settings and transaction beans it needs are registered.
        try (AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext(SpringUtils.class,
                FMMainTransactionService.class, PubSubService.class, UserDataSettingsDAO.class, SettingsDAO.class,
                DatabaseAccessService.class)) {
            DatabaseAccessService db = ctx.getBean(DatabaseAccessService.class);
            // Referenced entities are persisted before the entities that point to them, all under
            // one commit.
            try (DatabaseAccessService.ReadWriteTransaction rwt = db.rwTransaction()) {
                Tenant tenant = new Tenant();
                tenant.setId("t1");
                rwt.getThreadEM().persist(tenant);
                FMUser user = new FMUser();
                user.setTenant(tenant);
                user.setEmailAddress("admin@example.com");
                rwt.getThreadEM().persist(user);
                VirtualNetwork vn = new VirtualNetwork();
                vn.setId("vn1");
                vn.setTenant(tenant);
                rwt.getThreadEM().persist(vn);
                InstanceSettingsTemplate ist = new InstanceSettingsTemplate();
                ist.setId("ist1");
                ist.setTenant(tenant);
                rwt.getThreadEM().persist(ist);
                LogicalInstance li = new LogicalInstance();
                li.setId("li1");
                li.setTenant(tenant);
                li.setVirtualNetwork(vn);
                li.setInstanceSettingsTemplate(ist);
                rwt.getThreadEM().persist(li);
                rwt.commit();
            }
            // The service is closed before the reads below, which go through helpers taking it as
            // an argument.
            db.close();

            LogicalInstance li = InstancesHelper.getInstance(db, "t1", "li1");
            assertNotNull(li);
            assertEquals("t1", li.getTenant().getId());
            assertEquals("vn1", li.getVirtualNetwork().getId());
            // The third argument is passed as null; only the lookup by email is exercised.
            FMUser user = new FMUsersService("t1", db, null).getUserOrNull("admin@example.com");
            assertNotNull(user);
            assertEquals("t1", user.getTenant().getId());

            // A second start finds the schema and the migration markers in place.
            DatabaseAccessService again = new DatabaseAccessService();
            again.init();
            // Exactly three Migration records after the second init means running it again added
            // no duplicate records.
            assertEquals(3, again.listAllResults(com.daltetra.fm.model.db.Migration.class).size());
            again.close();
        }
    }
}
