/*
 * Gives each thread its own JPA EntityManager and wraps it in a transaction helper and typed query
 * helpers. The manager factory is built once at startup from the application's database settings.
 * ReadWriteTransaction begins a transaction when constructed, commit() commits it, and close()
 * rolls back anything still active, so a try-with-resources block that skips commit undoes its
 * work. The query helpers use the same thread-bound manager, so they see any transaction the
 * thread has open. That manager stays bound to the thread until the service's close() is called.
 */
package com.daltetra.fm.server.db;

import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.server.FMApp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.persistence.TypedQuery;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class DatabaseAccessService {
    private EntityManagerFactory emf;

    /**
     * Shared by every helper here; it is filled lazily by getThreadEM and cleared only by close().
     */
    private ThreadLocal<EntityManager> emtl = new ThreadLocal<>();

    public class ReadWriteTransaction implements AutoCloseable {
        public ReadWriteTransaction() {
            DatabaseAccessService.this.threadBegin();
        }

        public EntityManager getThreadEM() {
            return DatabaseAccessService.this.getThreadEM();
        }
        public void commit() {
            DatabaseAccessService.this.threadCommit();
        }
        @Override
        public void close() {
            // After a successful commit the transaction is no longer active, so this does nothing;
            // otherwise the pending changes are rolled back.
            DatabaseAccessService.this.threadRollbackIfActive();
        }
    }

    @PostConstruct
    public void init() {
        // Properties passed here override same-named ones declared for the persistence unit "PU".
        emf = Persistence.createEntityManagerFactory("PU", getPersistenceProperties());
    }

    private Map<String, String> getPersistenceProperties() {
        FMSettings settings = FMApp.getFMSettingsUnsafe();
        
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("hibernate.dialect", settings.databaseSettings.dbDialect);
        properties.put("hibernate.connection.driver_class", settings.databaseSettings.dbDriver);
        properties.put("hibernate.connection.url", settings.databaseSettings.dbURL);
        // With no schema configured, the key is left out and Hibernate falls back to its own
        // default.
        if (settings.databaseSettings.schema != null)
            properties.put("hibernate.default_schema", settings.databaseSettings.schema);
        
        properties.put("hibernate.id.new_generator_mappings", "true");
        
        // URL and driver are given under both the Hibernate keys and the standard JPA keys.
        properties.put("javax.persistence.jdbc.url", settings.databaseSettings.dbURL);
        properties.put("javax.persistence.jdbc.driver_class", settings.databaseSettings.dbDriver);
        
        return properties;
    }

    private void threadBegin() {
        EntityManager em = getThreadEM();
        logger.debug("Begin on EM" + em);
        // Transactions do not nest: a second rwTransaction on the same thread trips this check
        // when assertions are enabled, and otherwise begin() fails on the already active
        // transaction.
        assert !em.getTransaction().isActive();
        em.getTransaction().begin();
    }

    private void threadCommit() {
        EntityManager em = getThreadEM();
        logger.debug("Commit on EM" + em);
        em.getTransaction().commit();
    }

    private void threadRollbackIfActive() {
        EntityManager em = getThreadEM();
        if (em.getTransaction().isActive()) {
            logger.debug("Rollback on EM" + em);
            em.getTransaction().rollback();
        }
    }

    public ReadWriteTransaction rwTransaction() {
        return new ReadWriteTransaction();
    }
    
    public EntityManager getThreadEM() {
        if (emtl.get() == null) {
            // First call on a thread creates its manager; later calls return the same one.
            emtl.set(emf.createEntityManager());
        }
        return emtl.get();
    }

    // Make sure no EntityManager is open for this thread afterwards
    public void close() {
        final EntityManager entityManager = emtl.get();
        if (entityManager != null) {
            entityManager.close();
            // Removing the entry makes the next getThreadEM on this thread create a fresh manager
            // instead of returning the closed one.
            emtl.remove();
        }
    }
    
    public <T> T getSingleResult(Class<T> clz, String query, Object... parameters) {
        TypedQuery<T> q = getThreadEM().createQuery(query, clz);
        for (int i = 0; i < parameters.length; i ++) {
            // JPQL positional parameters start at 1, so parameters[0] binds to ?1 and
            // parameters[1] binds to ?2.
            q.setParameter(i + 1, parameters[i]);
        }
        List<T> list = q.getResultList();
        int size = list.size();
        // No rows gives null rather than an exception; two or more rows throw. For example, three
        // matching rows raise IllegalArgumentException.
        if (size == 0) {
            return null;
        }
        if (size > 1) {
            throw new IllegalArgumentException("Expected a single result");
        }
        return list.get(0);
    }
    
    public <T> List<T> listResults(Class<T> clz, String query, Object... parameters) {
        return listResults(clz, null, query, parameters);
    }
    
    public <T> List<T> listResults(Class<T> clz, Integer limit, String query, Object... parameters) {
        TypedQuery<T> q = getThreadEM().createQuery(query, clz);
        if (limit != null) {
            // Null means no row limit.
            q.setMaxResults(limit);
        }
        for (int i = 0; i < parameters.length; i ++) {
            q.setParameter(i + 1, parameters[i]);
        }
        return q.getResultList();
    }
    
    private static Logger logger = Logger.getLogger("com.daltetra.fm.dbaccess");
}
