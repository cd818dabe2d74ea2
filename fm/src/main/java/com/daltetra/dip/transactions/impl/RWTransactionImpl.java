/*
 * Implements a write transaction whose reads and writes go to a journalized filesystem layer and
 * reach the real files only at commit. The object registers as a writer on construction, becomes
 * alive when markStarted hands it a lock handle, and stops being alive when commit or rollback
 * closes and clears that handle. Commit builds Git commit definitions from the journal and flushes
 * earlier queued Git commits. It then upgrades the lock, takes the filesystem write lock, writes
 * the journal atomically and updates the read cache. Last, it schedules or runs the Git commits.
 */
package com.daltetra.dip.transactions.impl;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.transactions.DebugTransactionRegistry;
import com.daltetra.dip.transactions.TransactionCodes;
import com.daltetra.dip.transactions.TransactionDebugInfo;
import com.daltetra.dip.transactions.TransactionProvider;
import com.daltetra.dip.transactions.exceptions.TransactionBadlyFailedError;
import com.daltetra.dip.transactions.exceptions.TransactionFailedException;
import com.daltetra.dip.transactions.fs.AtomicWriter;
import com.daltetra.dip.transactions.fs.FileContentFactory;
import com.daltetra.dip.transactions.fs.Journal;
import com.daltetra.dip.transactions.fs.ProxiedReadOnlyFS;
import com.daltetra.dip.transactions.fs.ProxiedReadWriteFS;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.CachedReadFS;
import com.daltetra.dip.transactions.fs.ifaces.JournalizedFS;
import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;
import com.daltetra.dip.transactions.fs.ifaces.RelFileInputStream;
import com.daltetra.dip.transactions.fs.ifaces.RelFileOutputStream;
import com.daltetra.dip.transactions.fs.utils.FSLock;
import com.daltetra.dip.transactions.git.CommitDef;
import com.daltetra.dip.transactions.git.CommitQueuesManager;
import com.daltetra.dip.transactions.git.ICommitBehavior;
import com.daltetra.dip.transactions.git.TransactionGitException;
import com.daltetra.dip.transactions.ifaces.MinimalRWTransaction;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.UserEditable;
import com.daltetra.dip.transactions.utils.ReadWriteUpgradableLock;
import com.daltetra.dip.utils.DKULogger;

import java.io.File;
import java.io.IOError;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RWTransactionImpl extends ProxiedReadWriteFS implements RWTransaction, UserEditable {

	/**
	 * Holds the uncommitted changes, whose journal is what commit applies; close sets it to null.
	 */
	private JournalizedFS newGen;
	/**
	 * Callbacks from onPostCommit, run in registration order after a successful or empty commit
	 * and never after rollback.
	 */
	private List<Runnable> postCommitTasks = new ArrayList<>();
	/**
	 * Wraps every stream this transaction opens, and is closed along with it in close().
	 */
	private final StreamTracker streamTracker = new StreamTracker(this);
	private AtomicWriter atomicWriter;
	private CachedReadFS cachedFS;
	/**
	 * Null before markStarted and after commit or rollback; isAlive is defined by this field being
	 * non-null.
	 */
	private ReadWriteUpgradableLock.LockHandle lockHandle;
	private FileContentFactory fileContentFactory;
	/**
	 * When false, commit closes the transaction and fails instead of writing.
	 */
	private boolean committable;

	private File root;

	private FSLock writeLock;

	private CommitQueuesManager commitQueuesManager;

	private DebugTransactionRegistry registry;

	private AuthCtx user;

	private final TransactionDebugInfo debugInfo;

	private ICommitBehavior commitBehavior;
	
	public RWTransactionImpl(DebugTransactionRegistry registry, ICommitBehavior commitBehavior, JournalizedFS newGen,
			FileContentFactory fileContentFactory, TransactionDebugInfo debugInfo) {
		this.commitBehavior = commitBehavior;
		this.registry = registry;
		this.newGen = newGen;
		this.fileContentFactory = fileContentFactory;
		this.debugInfo = debugInfo;
		this.registry.registerWrite(this);
	}

	@Override
	protected ReadWriteFS getDelegateFS() {
		return newGen;
	}

	@Override
	protected RelFileInputStream wrapFSInputStream(RelFileInputStream stream) {
		return streamTracker.track(stream);
	}

	@Override
	protected RelFileOutputStream wrapFSOutputStream(RelFileOutputStream stream) {
		return streamTracker.track(stream);
	}

	/**
	 * Every proxied file operation runs under this object's monitor and is refused once the
	 * transaction is no longer alive.
	 */
	@Override
	protected synchronized <T> T wrapFSAccess(ProxiedReadOnlyFS.WrappedMethodCall<T> action) throws IOException {
		if (!isAlive()) {
			throw new RuntimeException("The transaction has been closed");
		}
		return action.call();
	}

	/**
	 * Must be called before commit or rollback: it supplies the lock handle that makes the
	 * transaction alive, plus the writer, locks, cache and root that commit and resolve use.
	 * atomicWriter.checkState() runs before the state is marked RUNNING.
	 */
	public void markStarted(ReadWriteUpgradableLock.LockHandle lh, boolean committable, AtomicWriter atomicWriter,
			CommitQueuesManager commitQueuesManager,
			FSLock writeLock, CachedReadFS cachedFS, File root) {
		this.lockHandle = lh;
		this.committable = committable;
		this.root = root;

		this.atomicWriter = atomicWriter;
		this.commitQueuesManager = commitQueuesManager;

		this.debugInfo.startedTime = System.currentTimeMillis();
		atomicWriter.checkState();

		this.writeLock = writeLock;
		this.cachedFS = cachedFS;
		this.debugInfo.state = TransactionProvider.TransactionState.RUNNING;
	}

	private synchronized void checkAliveness() {
		if (!isAlive()) {
			throw new RuntimeException("The transaction has been closed");
		}
	}
	
	@Override
	public synchronized boolean isAlive() {
		return lockHandle != null;
	}

	public boolean isCommittable() {
		return committable;
	}

	/**
	 * Rejects a non-committable transaction by closing it, which rolls back, and then throwing.
	 * Once the outer try is entered, the finally block runs on every path, including the
	 * empty-journal return. It releases the write lock, closes the lock handle, closes the
	 * transaction and runs the end-commit task.
	 */
	@Override
	public synchronized void commit(String message, long waitTimeMS, MinimalRWTransaction.TransactionGitCommitPolicy gitCommitPolicy) 
			throws TransactionBadlyFailedError, TransactionFailedException, TransactionGitException {
		if (!isCommittable()) {
			close();
			throw new TransactionFailedException("Cannot commit a non-committable write transaction");
		}
		commitBehavior.executeStartCommitTask();
		logger.debug("Begin commit");
		checkAliveness();
		debugInfo.commitStartedTime = System.currentTimeMillis();
		Journal journal;
		boolean shouldExecutePostCommitTasks = false;
		try {
			try {
				journal = newGen.buildJournal();
			} catch (IOException e) {
				throw new TransactionFailedException("Unable to build diff journal", e);
			}

			// Short-circuit
			if (journal.isEmpty()) {
				// An empty journal touches neither files nor Git, but still counts as a success
				// for the post-commit tasks.
				shouldExecutePostCommitTasks = true;
				debugInfo.emptyCommit();
				return;
			}

			List<RelFile> changes = journal.toList();
			List<? extends CommitDef> gitCommits = commitBehavior.getCommitList(root, user, message, gitCommitPolicy, changes);

			try {
				// Earlier scheduled Git commits are flushed before anything is written here, so a
				// failure at this point is reported as a plain transaction failure.
				if (commitQueuesManager != null) {
					commitQueuesManager.flushPreviousCommits(gitCommits);
				}
			} catch (IOException e) {
				throw new TransactionFailedException("Failed to commit to Git a previously scheduled commit", e);
			}
			// The lock handle must be an UpgradableLock; it is upgraded before the filesystem
			// write lock is taken, and the wait for both is timed as commitWait.
			try {
				debugInfo.state = TransactionProvider.TransactionState.WAITING_UPGRADE;
				debugInfo.commitWaitStartTime = System.currentTimeMillis();

				((ReadWriteUpgradableLock.UpgradableLock) lockHandle).upgrade();

				writeLock.acquireLockWait();

				debugInfo.state = TransactionProvider.TransactionState.COMMITTING;
				debugInfo.commitWaitDoneTime = System.currentTimeMillis();
				// Applies the journal to disk; the cache is updated only after this step succeeds.
				atomicWriter.executeAtomically(journal);

				// Update the caches
				cachedFS.updateCache(journal);
				shouldExecutePostCommitTasks = true;
			} catch (IOException e) {
				logger.error("Failed to commit transaction", e);
				TransactionFailedException tfe =  new TransactionFailedException("Failed to commit transaction, it has been rollbacked", e);
				// Only the exact message No space left on device gets the ENOSPC code; other IO
				// failures keep the default.
				if("No space left on device".equals(e.getMessage())) {
					tfe.withCode(TransactionCodes.ERR_TRANSACTION_FAILED_ENOSPC);
				}
				throw tfe;
			} catch (IOError e) {
				logger.error("Fatal error when committing transaction", e);
				throw new TransactionBadlyFailedError("Commit badly failed, unable to recover", e);
			}
			
			
			try {
				if (commitQueuesManager != null) {
					// Runs after the files are written, so a failure here leaves the filesystem
					// commit in place and surfaces as TransactionGitException; waitTimeMS is
					// passed on to the queue manager.
					commitQueuesManager.scheduleOrExecCommit(gitCommits, waitTimeMS);
				}
			} catch (IOException e) {
				throw new TransactionGitException("Failed to commit to Git a previously scheduled commit", e);
			}
			
		} finally {
			try {
				writeLock.releaseLock();
			} catch (IOException e) {
				logger.error("Cannot release write FS lock");
			}
			// Clearing the handle before close() makes close see a dead transaction and skip
			// rollback.
			lockHandle.close();
			lockHandle = null;
			debugInfo.endTime = System.currentTimeMillis();
			// With started 1000, commit started 1250, a wait from 1300 to 1340 and end 1400, this
			// logs exec=250ms commitWait=40ms commitExec=60ms.
			logger.infoV("Transaction committed [exec=%dms commitWait=%dms commitExec=%dms]",
					debugInfo.commitStartedTime - debugInfo.startedTime,
					debugInfo.commitWaitDoneTime - debugInfo.commitWaitStartTime,
					debugInfo.endTime - debugInfo.commitWaitDoneTime);
			close();
			if (shouldExecutePostCommitTasks) {
				for (Runnable c : postCommitTasks) {
					c.run();
				}
			}
			commitBehavior.executeEndCommitTask(user, message);
		}
	}

	@Override
	public void commit(String message) throws TransactionBadlyFailedError, TransactionFailedException,
			TransactionGitException {
		// Defaults to no wait before the Git commit and the IF_NOT_ALL_EXPLICIT policy.
		commit(message, 0, MinimalRWTransaction.TransactionGitCommitPolicy.IF_NOT_ALL_EXPLICIT);
	}

	@Override
	public void commitV(String messageFormat, Object... messageFormatParams) throws TransactionBadlyFailedError,
			TransactionFailedException, TransactionGitException {
		// The message is built with String.format, then committed with the same defaults as
		// commit(String).
		commit(String.format(messageFormat, messageFormatParams), 0, MinimalRWTransaction.TransactionGitCommitPolicy.IF_NOT_ALL_EXPLICIT);
	}

	/**
	 * Throws if the transaction has already ended; otherwise drops the lock handle without writing
	 * the journal, then closes. Because the handle is cleared first, the nested close does not
	 * call rollback again.
	 */
	@Override
	public synchronized void rollback() {
		checkAliveness();
		this.debugInfo.endTime = System.currentTimeMillis();
		lockHandle.close();
		lockHandle = null;
		close();
	}

	@Override
	public void onPostCommit(Runnable c) {
		postCommitTasks.add(c);
	}

	/**
	 * Rolls back first if still alive, then unregisters from the debug registry and closes the
	 * stream tracker and content factory; afterwards the delegate layer is null.
	 */
	@Override
	public synchronized void close() {
		if (isAlive()) {
			rollback();
		}
		newGen = null;
		this.registry.unregister(this);
		streamTracker.close();
		fileContentFactory.close();
	}

	/**
	 * The user accessors work only while the transaction is alive; commit passes the user to the
	 * commit behavior when it builds Git commits and runs the end-commit task.
	 */
	@Override
	public synchronized AuthCtx getUser() {
		checkAliveness();
		return user;
	}

	@Override
	public synchronized void setUser(AuthCtx user) {
		checkAliveness();
		this.user = user;
	}

	private static final DKULogger logger = DKULogger.getLogger("dip.transactions");

	/**
	 * Resolves against the root given to markStarted, not through the journal layer, so it yields
	 * the on-disk location.
	 */
	@Override
	public File resolve(RelFile file) {
		return file.resolve(root);
	}

	public TransactionDebugInfo getDebugInfo() {
		return debugInfo;
	}
}
