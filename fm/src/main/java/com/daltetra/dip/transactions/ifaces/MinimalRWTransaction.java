package com.daltetra.dip.transactions.ifaces;

import com.daltetra.dip.transactions.exceptions.TransactionBadlyFailedError;
import com.daltetra.dip.transactions.exceptions.TransactionFailedException;
import com.daltetra.dip.transactions.git.TransactionGitException;

public interface MinimalRWTransaction extends MinimalTransaction, UserAware, Hookable {
	
	/**
	 * RWTransactionImpl uses IF_NOT_ALL_EXPLICIT with zero wait for the one-argument commit and
	 * for commitV.
	 */
	public static enum TransactionGitCommitPolicy {
		IF_AUTO, IF_NOT_ALL_EXPLICIT, YES, NO
	}

	/**
	 * Commit the transaction
	 * 
	 * @param message
	 * @param waitTimeMS
	 *            how much time to wait to commit to git after the
	 *            filesystem-level commit has been performed
	 * @param gitCommitPolicy
	 *            what is the git commit policy to follow
	 * @throws TransactionBadlyFailedError if the commit failed in an unrecoverable way
	 * @throws TransactionFailedException if the transaction failed to commit, it has been rollbacked
	 * @throws TransactionGitException if the transaction journal has been correctly committed on the files system
	 *            but the git commit failed
	 */
	public void commit(String message, long waitTimeMS,
			TransactionGitCommitPolicy gitCommitPolicy) throws TransactionBadlyFailedError, TransactionFailedException, TransactionGitException;
	
	/**
	 * Commit the transaction
	 * 
	 * @param message
	 * @throws TransactionBadlyFailedError if the commit failed in an unrecoverable way
	 * @throws TransactionFailedException if the transaction failed to commit, it has been rollbacked
	 * @throws TransactionGitException if the transaction journal has been correctly committed on the files system
	 *            but the git commit failed
	 */
	public void commit(String message) throws TransactionBadlyFailedError, TransactionFailedException, TransactionGitException;

	/**
	 * Commit the transaction (message built with String.format syntax)
	 * 
	 * @param messageFormat
	 * @param messageFormatParams
	 * @throws TransactionBadlyFailedError if the commit failed in an unrecoverable way
	 * @throws TransactionFailedException if the transaction failed to commit, it has been rollbacked
	 * @throws TransactionGitException if the transaction journal has been correctly committed on the files system
	 *            but the git commit failed
	 */
	public void commitV(String messageFormat, Object... messageFormatParams) throws TransactionBadlyFailedError, TransactionFailedException, TransactionGitException;

	/**
	 * Rollback the transaction
	 */
	public void rollback();

	
}
