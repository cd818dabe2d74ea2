/*
 * Owns one TransactionProvider rooted at a config directory and opens read and write transactions
 * on it, attaching each one to TransactionContext so that DAOs such as SettingsDAO can retrieve it
 * later on the same thread. Every begin method first asserts that no transaction is already
 * attached. changeRoot swaps the provider for one on another directory, and close drops it, after
 * which the begin methods throw. resolve and the cache methods work through whichever root and
 * provider are current.
 */
package com.daltetra.fm.server.services;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.TransactionProvider;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.CachedReadFS;
import com.daltetra.dip.transactions.git.DSSCommitDef;
import com.daltetra.dip.transactions.git.jgit.JGitManager;
import com.daltetra.dip.transactions.ifaces.IsolationLevel;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.transactions.ifaces.UserEditable;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.fm.security.FMAuthCtx;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.transactions.git.FMTransactionProviderSettings;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nullable;

public class FMMainTransactionService implements TransactionService, AutoCloseable {

    /**
     * Root that the provider is built on and that resolve maps relative files against; changeRoot
     * replaces it together with the provider.
     */
    private File configDir;
    /**
     * Set to null by close, which is the state the begin methods check for.
     */
    private TransactionProvider provider;

    /**
     * Roots the provider at the "config" subfolder of FMApp's base folder, non-exclusive and with
     * git support.
     */
    public FMMainTransactionService() throws IOException {
        this.configDir = new File(FMApp.getBaseFolderF(),"config");
        this.provider = new TransactionProvider(configDir, new FMTransactionProviderSettings(false, true, true));
    }

    /**
     * Same root as the default constructor, but the caller chooses git support.
     */
    public FMMainTransactionService(boolean gitSupport) throws IOException {
        this.configDir = new File(FMApp.getBaseFolderF(),"config");
        this.provider = new TransactionProvider(configDir, new FMTransactionProviderSettings(false, true, gitSupport));
    }

    /**
     * Uses anotherRoot exactly as given, with no "config" subfolder appended, and the caller
     * chooses exclusivity.
     */
    public FMMainTransactionService(File anotherRoot, boolean exclusive) throws IOException {
        this.configDir = anotherRoot;
        this.provider = new TransactionProvider(configDir, new FMTransactionProviderSettings(exclusive, true, true));
    }

    public void changeRoot(File anotherRoot, boolean exclusive) throws IOException {
        // Refuses to switch while a transaction is attached, because that transaction would still
        // belong to the provider closed on the next line.
        TransactionContext.assertNoAttachedTransaction();
        provider.close();
        this.configDir = anotherRoot;
        this.provider = new TransactionProvider(anotherRoot, new FMTransactionProviderSettings(exclusive, true, true));
    }

    public RWTransaction beginWriteForUI(HttpServletRequest req, boolean checkXSRF) throws IOException {
        throw new NotImplementedException();
    }

    public RWTransaction beginWriteForUI(HttpServletRequest req) throws IOException {
        throw new NotImplementedException();
    }

    public RWTransaction beginWriteForAPI(HttpServletRequest req) throws IOException {
        throw new NotImplementedException();
    }

    public RWTransaction beginWriteForTicket(HttpServletRequest req) throws IOException {
        throw new NotImplementedException();
    }

    /**
     * Attaches a write transaction for the given user. The assert runs only when assertions are
     * enabled. If setUser or attach throws, including a ClassCastException when the transaction is
     * not UserEditable, the transaction is closed before the error is rethrown, so no open
     * transaction is left unattached.
     */
    public RWTransaction beginWriteAsLoggedInUser(AuthCtx usr, boolean committable) {
        assert (usr != null) : "User cannot be null";
        TransactionContext.assertNoAttachedTransaction();
        if (provider == null) {
            throw new RuntimeException("The DKU transaction provider has been closed");
        }
        RWTransaction rw = provider.beginWrite(usr, committable);
        try {
            ((UserEditable) rw).setUser(usr);
            TransactionContext.attach(rw);
            return rw;
        } catch (Throwable t) {
            rw.close();
            throw t;
        }
    }

    /**
     * Opens the write under the context returned by FMAuthCtx.newNone() instead of a logged-in
     * user.
     */
    public RWTransaction beginWriteAsDSS(boolean committable) {
        AuthCtx dss = FMAuthCtx.newNone();
        return beginWriteAsLoggedInUser(dss, committable);
    }

    /**
     * fakeStack may be null and is passed on to the provider unchanged; the read transaction is
     * attached before it is returned.
     */
    public Transaction beginRead(IsolationLevel isolationLevel, @Nullable String fakeStack) {
        TransactionContext.assertNoAttachedTransaction();
        if (provider == null) {
            throw new RuntimeException("The DKU transaction provider has been closed");
        }
        Transaction t = provider.beginRead(isolationLevel, fakeStack);
        TransactionContext.attach(t);
        return t;
    }

    /**
     * Depends on the current configDir, so the same RelFile resolves to a different File after
     * changeRoot.
     */
    public File resolve(RelFile file) {
        return file.resolve(configDir);
    }

    @Override
    public synchronized void close() throws Exception {
        if (provider != null) {
            provider.close();
            provider = null;
        }
    }

    @Override
    public JGitManager getGitManager() {
        throw new NotImplementedException();
    }

    public void performDirectCommit(DSSCommitDef def) {
        throw new NotImplementedException();
    }

    public void flushPendingCommits(String projectKey) {
        throw new NotImplementedException();
    }

    /**
     * Like the two methods after it, this forwards directly to the current provider.
     */
    public void clearCache() {
        provider.clearCache();
    }

    public void invalidateCache(RelFile file) {
        provider.invalidateCache(file);
    }

    public CachedReadFS getCache() {
        return provider.getCache();
    }
}
