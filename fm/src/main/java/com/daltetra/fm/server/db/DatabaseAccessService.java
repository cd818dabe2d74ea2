/*
 * Builds a JPA EntityManagerFactory at startup from the application's database settings, then
 * applies three one-time schema migrations, each recorded as a Migration row so it is skipped on
 * later starts. Each thread gets its own lazily created EntityManager held in a ThreadLocal, and
 * every query helper and transaction method works on that per-thread manager. Writes follow one
 * pattern: open a ReadWriteTransaction in try-with-resources, do the work, call commit(). Closing
 * the transaction rolls back anything left uncommitted. close() releases the calling thread's
 * manager, and the next call makes a fresh one.
 */
package com.daltetra.fm.server.db;

import com.daltetra.fm.model.db.Migration;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.server.FMApp;

import jakarta.annotation.PostConstruct;
import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.Persistence;
import jakarta.persistence.TypedQuery;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Root;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

@Service
public class DatabaseAccessService {
    
    /**
     * Created once in init(); getThreadEM() draws every per-thread EntityManager from it, so
     * nothing here works before init() has run.
     */
    protected EntityManagerFactory emf;
    
    // Read-write transaction on the thread's entity manager, rolled back on close unless committed
    public class ReadWriteTransaction implements AutoCloseable {
        /**
         * Used twice: the entity manager is cleared before the transaction begins and again after
         * close().
         */
        private final boolean clearCache;
        public ReadWriteTransaction() {
            this(false);
        }
        public ReadWriteTransaction(boolean clearCache) {
            this.clearCache = clearCache;
            threadBegin(clearCache);
        }
        public EntityManager getThreadEM() {
            return DatabaseAccessService.this.getThreadEM();
        }
        /**
         * Once committed, the transaction is no longer active, so the rollback in close() does
         * nothing.
         */
        public void commit() {
            threadCommit();
        }
        @Override
        public void close() {
            // Runs on every exit from a try-with-resources block, including exceptions, so work
            // that was not committed is rolled back.
            threadRollbackIfActive(clearCache);
        }
    }
    
    /**
     * One EntityManager per thread; only close() removes the entry.
     */
    private ThreadLocal<EntityManager> emtl = new ThreadLocal<EntityManager>();
    
    @PostConstruct
    public void init() {
        // Must come before the migrations, which open transactions through getThreadEM() and
        // therefore need emf.
        emf = Persistence.createEntityManagerFactory("PU", getPersistenceProperties());
        
        // Each migration checks its marker, changes the schema and writes the marker inside one
        // transaction, so both are committed together; if a step throws, both roll back and the
        // migration runs again on the next start.
        runSc256585Migration();
        runSc257828Migration();
        runSc304869Migration();
    }

    /*
     * Drops the AWS load balancer target group and rule tables.
     */
    private void runSc256585Migration() {
        final String migrationId = "sc-256585";
        try (ReadWriteTransaction transaction = rwTransaction()) {
            if (!hasMigrationRun(migrationId)) {
                logger.info("Running sc-256585 migration");
                EntityManager entityManager = getThreadEM();
                // The join table is dropped before the table it belongs to; CASCADE also drops
                // objects that depend on each table, and IF EXISTS makes each statement a no-op
                // when the table is already gone.
                entityManager.createNativeQuery("DROP TABLE IF EXISTS awsloadbalancertargetgroup_loadbalancernodemapping CASCADE").executeUpdate();
                entityManager.createNativeQuery("DROP TABLE IF EXISTS awsloadbalancertargetgroup CASCADE").executeUpdate();
                entityManager.createNativeQuery("DROP TABLE IF EXISTS awsloadbalancerrule CASCADE").executeUpdate();
                markMigrationAsRun(migrationId);
                transaction.commit();
                logger.info("Finished sc-256585 migration");
            }
        }
    }

    /**
     * Migration of load balancer & load balancer node mapping dns record objects.
     * The migration migrates dnsrecord data from loadbalancernodemapping table to physicalloadbalancer_physicaldnsrecord
     * join table (both public and private, skipping null values in loadbalancernodemapping table), then clears
     * the dns record columns of loadbalancernodemapping.
     */
    private void runSc257828Migration() {
        final String migrationId = "sc-257828";
        try (ReadWriteTransaction transaction = rwTransaction()) {
            if (!hasMigrationRun(migrationId)) {
                logger.info("Running sc-257828 migration");
                EntityManager entityManager = getThreadEM();
                // If either source column is missing, there is nothing to copy, yet the migration
                // is still marked as run below so the check is not repeated.
                if (columnNotPresent(entityManager, "loadbalancernodemapping", "publicphysicaldnsrecord_id") ||
                    columnNotPresent(entityManager, "loadbalancernodemapping", "privatephysicaldnsrecord_id")) {
                    logger.info("Skipping sc-257828 migration: no data to migrate");
                }
                else {
                    logger.info("Running sc-257828 migration: migrating data from loadbalancernodemapping to physicalloadbalancer_physicaldnsrecord");
                    // LATERAL VALUES turns each mapping row into two candidate ids, public and
                    // private; nulls are filtered out and each id is paired with every physical
                    // load balancer of the same logical load balancer. Example: a mapping with
                    // public id 5 and private id null, whose logical load balancer has physical
                    // load balancers 10 and 11, yields (10,5) and (11,5); DISTINCT removes
                    // repeats.
                    entityManager.createNativeQuery("""
                        INSERT INTO
                             physicalloadbalancer_physicaldnsrecord (physicalloadbalancer_id, physicaldnsrecords_id)
                        SELECT DISTINCT physicalloadbalancer.id, dnsrecord.id
                        FROM loadbalancernodemapping, LATERAL (VALUES (publicphysicaldnsrecord_id), (privatephysicaldnsrecord_id)) dnsrecord(id), physicalloadbalancer
                        WHERE loadbalancernodemapping.logicalloadbalancer_id  = physicalloadbalancer.logicalloadbalancer_id  and dnsrecord.id is not null
                        """).executeUpdate();
                    logger.info("Running sc-257828 migration: clearing dns record data from loadbalancernodemapping");
                    // Runs after the copy in the same transaction, so the ids are cleared only if
                    // the insert succeeded.
                    entityManager.createNativeQuery("UPDATE loadbalancernodemapping SET publicphysicaldnsrecord_id = NULL, privatephysicaldnsrecord_id = NULL").executeUpdate();
                }
                markMigrationAsRun(migrationId);
                transaction.commit();
                logger.info("Finished sc-257828 migration");
            }
        }
    }

    /**
     * Drops the check constraints generated on enum columns.
     */
    private void runSc304869Migration() {
        final String migrationId = "sc-304869";
        try (ReadWriteTransaction transaction = rwTransaction()) {
            if (!hasMigrationRun(migrationId)) {
                logger.info("Running sc-304869 migration");
                EntityManager entityManager = getThreadEM();
                // Each drop uses IF EXISTS, so a database lacking some of these constraints does
                // not fail the whole migration.
                dropConstraintOnTable(entityManager, "checkdefinition", "checkdefinition_type_check");
                dropConstraintOnTable(entityManager, "checkreporter", "checkreporter_messagingchanneltype_check");
                dropConstraintOnTable(entityManager, "cloudaccount", "cloudaccount_awsauthenticationmode_check");
                dropConstraintOnTable(entityManager, "cloudaccount", "cloudaccount_azureauthenticationmode_check");
                dropConstraintOnTable(entityManager, "cloudaccount", "cloudaccount_gcpauthenticationmode_check");
                dropConstraintOnTable(entityManager, "elementcheck", "elementcheck_checkstate_check");
                dropConstraintOnTable(entityManager, "elementcheck", "elementcheck_elementtype_check");
                dropConstraintOnTable(entityManager, "instancesettingstemplate", "instancesettingstemplate_dataikuawsapiaccessmode_check");
                dropConstraintOnTable(entityManager, "instancesettingstemplate", "instancesettingstemplate_dataikuawskeypairstoragemode_check");
                dropConstraintOnTable(entityManager, "loadbalancernodemapping", "loadbalancernodemapping_status_check");
                dropConstraintOnTable(entityManager, "logicalinstance", "logicalinstance_licenseselectionmode_check");
                dropConstraintOnTable(entityManager, "logicalinstance", "logicalinstance_sslcertificatekeystoragemode_check");
                dropConstraintOnTable(entityManager, "logicalloadbalancer", "logicalloadbalancer_certificatemode_check");
                dropConstraintOnTable(entityManager, "logicalloadbalancer", "logicalloadbalancer_publicipmode_check");
                dropConstraintOnTable(entityManager, "logicalloadbalancer", "logicalloadbalancer_tier_check");
                dropConstraintOnTable(entityManager, "messagingchannel", "messagingchannel_type_check");
                dropConstraintOnTable(entityManager, "physicaldatavolume", "physicaldatavolume_growthstate_check");
                dropConstraintOnTable(entityManager, "physicaldnsrecord", "physicaldnsrecord_recordtype_check");
                dropConstraintOnTable(entityManager, "physicaldnsrecord", "physicaldnsrecord_zonetype_check");
                dropConstraintOnTable(entityManager, "physicalinstance", "physicalinstance_lifecyclestage_check");
                dropConstraintOnTable(entityManager, "tenant", "tenant_licensemode_check");
                dropConstraintOnTable(entityManager, "virtualnetwork", "virtualnetwork_dnsstrategy_check");
                dropConstraintOnTable(entityManager, "virtualnetwork", "virtualnetwork_httpsstrategy_check");
                dropConstraintOnTable(entityManager, "virtualnetwork", "virtualnetwork_httpstrategy_check");
                dropConstraintOnTable(entityManager, "virtualnetwork", "virtualnetwork_mode_check");
                dropConstraintOnTable(entityManager, "virtualnetwork", "virtualnetwork_nodesdirectorydeployermode_check");
                dropConstraintOnTable(entityManager, "virtualnetwork", "virtualnetwork_peeringstate_check");
                dropConstraintOnTable(entityManager, "fmuser", "fmuser_sourcetype_check");
                dropConstraintOnTable(entityManager, "logicalinstance", "logicalinstance_azuresslcertificatecontenttype_check");
                markMigrationAsRun(migrationId);
                transaction.commit();
                logger.info("Finished sc-304869 migration");
            }
        }
    }

    /**
     * Drops a constraint from a table if it exists.
     *
     * @param entityManager a database connection
     * @param table the table to be modified
     * @param constraintName the constraint name
     */
    private void dropConstraintOnTable(
            final @NonNull EntityManager entityManager,
            final @NonNull String table,
            final @NonNull String constraintName
    ) {
        // Table and constraint names are SQL identifiers and cannot be bound as query parameters,
        // so they are formatted into the statement text.
        String nativeQueryDropConstraint = String.format("ALTER TABLE %s DROP CONSTRAINT IF EXISTS %s;", table, constraintName);
        entityManager.createNativeQuery(nativeQueryDropConstraint).executeUpdate();
    }

    /**
     * Counts matching rows in information_schema.columns by table and column name only. The count
     * is read through Number because the Java type a native COUNT returns depends on the JDBC
     * driver. A count of zero means the column is absent.
     */
    boolean columnNotPresent(EntityManager entityManager, String table, String column) {
        Object count = entityManager.createNativeQuery("""
            SELECT COUNT(*) FROM information_schema.columns
            WHERE table_name = :table AND column_name = :column
            """).setParameter("table", table).setParameter("column", column).getSingleResult();
        return ((Number) count).intValue() <= 0;
    }
    
    private boolean hasMigrationRun(String id) {
        // A marker row is looked up by its id as primary key; any non-null result means the
        // migration already ran.
        return getThreadEM().find(Migration.class, id) != null;
    }
    
    /**
     * The row is persisted in the current thread's transaction and is written to the database only
     * when that transaction commits.
     */
    public void markMigrationAsRun(String id) {
        final Migration migration = new Migration();
        migration.id = id;
        getThreadEM().persist(migration);
    }

    /**
     * Maps the database settings onto Hibernate and JPA property keys; the URL and driver are
     * given under both naming schemes.
     */
    private Map<String, String> getPersistenceProperties() {
        FMSettings settings = FMApp.getFMSettingsUnsafe();
        
        Map<String, String> p = new HashMap<String, String>();
        p.put("hibernate.dialect", settings.databaseSettings.dbDialect);
        p.put("hibernate.connection.driver_class", settings.databaseSettings.dbDriver);
        p.put("hibernate.connection.url", settings.databaseSettings.dbURL);
        // With no schema configured, no default schema is set and the connection's default
        // applies.
        if(settings.databaseSettings.schema != null) {
            p.put("hibernate.default_schema", settings.databaseSettings.schema);
        }
        p.put("hibernate.id.new_generator_mappings", "true");
        p.put("javax.persistence.jdbc.url", settings.databaseSettings.dbURL);
        p.put("javax.persistence.jdbc.driver_class", settings.databaseSettings.dbDriver);
        
        return p;
    }
    
    private void threadBegin(boolean clearCacheBeforeStarting) {
        EntityManager em = getThreadEM();
    	logger.debug("Begin on EM"+em);
    	// Checked only when Java assertions are enabled; otherwise begin() on an already active
    	// transaction throws IllegalStateException under JPA rules.
    	assert(!em.getTransaction().isActive()) : "Trying to create a new transaction on a thread with an already active transaction.";
    	if (clearCacheBeforeStarting) {
    	    em.clear(); // detaches all managed entities
        }
    	em.getTransaction().begin();
    }
    
    private void threadCommit() {
    	EntityManager em = getThreadEM();
    	logger.debug("Commit on EM"+em);
        em.getTransaction().commit();
    }
    
    private void threadRollbackIfActive(boolean clearCacheUponClosing) {
        EntityManager em = getThreadEM();
        // Skips the rollback when the transaction was already committed or rolled back, so closing
        // after commit() is harmless.
        if(em.getTransaction().isActive()) {
        	logger.debug("Rollback on EM"+em);
            em.getTransaction().rollback();
        }

        if(clearCacheUponClosing) {
            em.clear(); // detaches all managed entities
        }

    }
    
    public ReadWriteTransaction rwTransaction() {
        return new ReadWriteTransaction();
    }

    /**
     * The flag is passed to the constructor, which clears the entity manager both before beginning
     * and after closing.
     */
    public ReadWriteTransaction rwTransaction(boolean clearCacheUponClosing) {
        return new ReadWriteTransaction(clearCacheUponClosing);
    }
    
    /**
     * Lets callers check before opening a ReadWriteTransaction, since threadBegin expects no
     * transaction to be active on this thread.
     */
    public boolean hasActiveTransaction() {
        return getThreadEM().getTransaction().isActive();
    }
    
    public EntityManager getThreadEM() {
    	// Note that the EM is unregistered from the thread if closed
        if(emtl.get() == null) {
            emtl.set(emf.createEntityManager());
        }
        return emtl.get();
    }
    
    /**
     * Close the entity manager and remove it from the ThreadLocal
     * <p>
     *  The next call to {@code getThreadEM} will create a new one
     * </p>
     */
    public void close() {
        EntityManager entityManager = emtl.get();
        // A thread that never obtained a manager has nothing to close, so the call does nothing.
        if (entityManager != null) {
            entityManager.close();
            emtl.remove();
        }
    }

    // Querying tools
    // TODO add a security for when running a query outside of a transaction

    /**
     * Gets an entity by its primary key
     */
    public <T> @Nullable T getSingleResultById(Class<T> entityClass, Object primaryKey) {
        // Returns null when no entity has that key.
        return getThreadEM().find(entityClass, primaryKey);
    }

    /**
     * Low-level method.
     */
    public <T> @Nullable T getSingleResult(Class<T> type, String query, Object... params) {
        final TypedQuery<T> q = getThreadEM().createQuery(query, type);
        // Parameters are positional and one-based: with query text using ?1 and ?2 and params
        // ("a", 3), ?1 is bound to "a" and ?2 to 3.
        for(int i=0;i<params.length;i++) {
            q.setParameter(i+1, params[i]);
        }
        // The whole result list is fetched so that duplicates can be detected: zero rows give
        // null, two or more throw.
        final List<T> resultList = q.getResultList();
        final int size = resultList.size();
        if(size == 0) return null;
        else if(size > 1) throw new IllegalArgumentException("Expected a single result");
        else {
            return resultList.get(0);
        }
    }

    public <T> List<T> listResults(Class<T> type, String query, Object... params) {
        // A null maximum means the result size is not limited.
        return listResults(type, null, query, params);
    }
    
    public <T> List<T> listResults(Class<T> type, Integer maxResult, String query, Object... params) {
        TypedQuery<T> q = getThreadEM().createQuery(query, type);
        // Caps the number of rows returned; null leaves the query unlimited.
        if (maxResult != null) {
            q.setMaxResults(maxResult);
        }
        
        for(int i=0;i<params.length;i++) {
            q.setParameter(i+1, params[i]);
        }
        return q.getResultList();
    }


    public <T> List<T> listAllResults(Class<T> type) {
        // Builds a criteria query that selects every row of the entity type with no filter or
        // ordering, so row order is whatever the database returns.
        CriteriaQuery<T> query = getThreadEM().getCriteriaBuilder().createQuery(type);
        Root<T> root = query.from(type);
        query.select(root);
        return getThreadEM().createQuery(query).getResultList();
    }
    
    /**
     * A static logger shared by all instances under one fixed category name; migration progress is
     * logged at info level and transaction steps at debug level.
     */
    private static Logger logger = Logger.getLogger("com.daltetra.fm.dbaccess");

}
