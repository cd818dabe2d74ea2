/*
 * Wraps a TransactionProvider rooted at a configuration directory and hands out read and write
 * transactions, attaching each one to the current thread through TransactionContext. The
 * constructors choose the root (the "config" folder under the application base folder, or a given
 * directory) and the flags passed to FMTransactionProviderSettings. changeRoot swaps in a new
 * provider, and close drops the provider so that later begin calls fail. Every begin method first
 * asserts that the thread has no attached transaction. Cache calls go straight to the current
 * provider.
 */
package com.daltetra.fm.server.services;

import com.daltetra.dip.DKUApp;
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
import com.daltetra.fm.transactions.git.FMTransactionProviderSettings;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.IOException;

import org.jspecify.annotations.Nullable;

public class FMMainTransactionService implements TransactionService, AutoCloseable {
    
    /**
     * Root that resolve works against; changeRoot replaces it together with the provider.
     */
    private File configDir;
    /**
     * Set to null by close, which the begin methods check before use.
     */
    private TransactionProvider provider;
    
    public FMMainTransactionService() throws IOException {
        this.configDir = new File(DKUApp.getBaseFolderF(), "config");
        this.provider = new TransactionProvider(configDir, new FMTransactionProviderSettings(false, true, true));
    }
    
    /**
     * Same as the no-argument constructor, except that the third settings flag comes from
     * gitSupport instead of being fixed to true.
     */
    public FMMainTransactionService(boolean gitSupport) throws IOException {
        this.configDir = new File(DKUApp.getBaseFolderF(), "config");
        this.provider = new TransactionProvider(configDir, new FMTransactionProviderSettings(false, true, gitSupport));
    }
    
    /**
     * The caller supplies the root, and the exclusive argument becomes the first settings flag.
     */
    public FMMainTransactionService(File anotherRoot, boolean exclusive) throws IOException {
        this.configDir = anotherRoot;
        this.provider = new TransactionProvider(configDir, new FMTransactionProviderSettings(exclusive, true, true));
    }
    
    /**
     * The assertion runs before the old provider is closed, so the calling thread cannot still
     * hold a transaction from that provider. configDir is updated as well, so resolve follows the
     * new root.
     */
    public void changeRoot(File anotherRoot, boolean exclusive) throws IOException {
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
     * The assert statement only runs when assertions are enabled, so a null user is not rejected
     * otherwise. The provider is checked for null so that use after close fails with a clear
     * message.
     */
    public RWTransaction beginWriteAsLoggedInUser(AuthCtx usr, boolean committable) {
        assert usr != null : "User cannot be null";
        TransactionContext.assertNoAttachedTransaction();
        if (provider == null) {
            throw new RuntimeException("The DKU transaction provider has been closed");
        }
        final RWTransaction rw = provider.beginWrite(usr, committable);
        try {
            ((UserEditable)rw).setUser(usr);
            TransactionContext.attach(rw);
            return rw;
        } catch (Throwable t) {
            rw.close();
            throw t;
        }
    }

    /**
     * Runs as the context returned by FMAuthCtx.newNone() instead of a request user.
     */
    public RWTransaction beginWriteAsDSS(boolean committable) {
        AuthCtx dss = FMAuthCtx.newNone();
        return beginWriteAsLoggedInUser(dss, committable);
    }

    /**
     * fakeStack may be null and is passed unchanged to the provider.
     */
    public Transaction beginRead(IsolationLevel isolationLevel, @Nullable String fakeStack) {
        TransactionContext.assertNoAttachedTransaction();
        if (provider == null) {
            throw new RuntimeException("The DKU transaction provider has been closed");
        }
        final Transaction t = provider.beginRead(isolationLevel, fakeStack);
        TransactionContext.attach(t);
        return t;
    }

    /**
     * The result depends on the current configDir, so the same RelFile can resolve differently
     * after changeRoot.
     */
    public File resolve(RelFile file) {
        return file.resolve(configDir);
    }

    /**
     * Synchronized and repeatable: a second call finds the provider null and does nothing.
     */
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
