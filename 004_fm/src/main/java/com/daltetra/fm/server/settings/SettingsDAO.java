/*
 * Reads and writes the global settings.json file as an FMSettings object through the transaction
 * that TransactionContext has attached to the calling thread. Reads need a read transaction and
 * saves need a write transaction, so callers must already hold one of the right kind. The
 * exception is getUnsafeAutoTXN, which opens a read transaction itself when none is attached. A
 * save reads the current value first, then queues a GeneralSettingsChangedEvent that carries both
 * the old and the new settings.
 */
package com.daltetra.fm.server.settings;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.IsolationLevel;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.server.notifications.backend.GeneralSettingsChangedEvent;
import com.daltetra.fm.server.services.PubSubService;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SettingsDAO {
	@Autowired
	private TransactionService transactionService;

	@Autowired
	private PubSubService pubSubService;

	/**
	 * The single file that every read and write in this class targets.
	 */
	private static RelFile f = RelFile.global("settings.json");

	/**
	 * What is returned when the file is absent is left to readObjectDefault. A read transaction
	 * must already be attached to the current thread.
	 */
	public FMSettings read() throws IOException{
		TransactionRef t = TransactionContext.retrieveRead();
		return t.readObjectDefault(f, FMSettings.class);
	}
	
	/**
	 * A missing file yields a fresh FMSettings instead of an error, so callers always receive an
	 * object.
	 */
	public FMSettings getUnsafe() throws IOException{
		TransactionRef t = TransactionContext.retrieveRead();
		if(t.isFile(f)) {
			return t.readObjectUnsafe(f, FMSettings.class);
		} else {
			return new FMSettings();
		}
	}

	public void save(FMSettings settings) throws IOException{
		// Read before the write so that the event carries the settings as they were before this
		// save.
		FMSettings previous = read();
		RWTransactionRef t = TransactionContext.retrieveWrite();
		t.writeObject(f, settings);
		// The event is handed to publishAfterTransaction rather than published here, so
		// subscribers see it only after the surrounding transaction.
		pubSubService.publishAfterTransaction(new GeneralSettingsChangedEvent(previous,  settings));
	}
	
	/**
	 * Special purpose method for retrieving settings outside automated transaction
	 * handling: opens a read transaction when none is attached.
	 * @see TransactionContext.hasAttachedTransaction
	 */
	public FMSettings getUnsafeAutoTXN() throws IOException {
		// An attached transaction is reused as is, and nothing is opened or closed here.
		if(TransactionContext.hasAttachedTransaction()) {
			return getUnsafe();
		} else {
			// Field injection may not have happened yet on this path, so the bean is fetched from
			// Spring directly and cached in the field.
			if(transactionService == null) {
				logger.warn("dep injection mess : transactionService isn't ready");
				// No transaction is attached here, so get the bean manually
				transactionService = SpringUtils.getBean(TransactionService.class);
			}
			// Try-with-resources closes the read transaction whether getUnsafe returns or throws.
			try (Transaction t = transactionService.retrieveOrBeginRead(IsolationLevel.YOLO)) {
				return getUnsafe();
			}
		}
	}

	private static DKULogger logger = DKULogger.getLogger("fm.settings.dao");
}
