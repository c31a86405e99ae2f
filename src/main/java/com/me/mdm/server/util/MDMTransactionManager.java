package com.me.mdm.server.util;

import com.adventnet.persistence.DataAccess;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.Status;
import javax.transaction.TransactionManager;

/**
 * One database transaction of the calling thread: the changes made through the persistence layer between
 * {@link #begin()} and {@link #commit()} are kept together, or undone together by {@link #rollBack()}.
 */
public class MDMTransactionManager {

    private static final Logger LOGGER = Logger.getLogger("MDMLogger");

    private final TransactionManager transactionManager = DataAccess.getTransactionManager();

    public void begin() throws Exception {
        this.transactionManager.begin();
    }

    public void commit() throws Exception {
        this.transactionManager.commit();
    }

    /**
     * Undoes the transaction; nothing is done when none is open (begin failed, or it was already ended).
     */
    public void rollBack() throws Exception {
        if (this.transactionManager.getStatus() == Status.STATUS_NO_TRANSACTION) {
            LOGGER.log(Level.FINE, "No transaction to roll back");
            return;
        }
        this.transactionManager.rollback();
    }
}
