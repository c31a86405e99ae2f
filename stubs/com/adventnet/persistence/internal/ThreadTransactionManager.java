// Stand-in for the maker's persistence framework (transactions of the persistence layer); no registry serves it.
package com.adventnet.persistence.internal;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.SQLException;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;

/**
 * One database transaction per thread: begin() binds a connection (autocommit off) that
 * RelationalAPI.getConnection() then hands out on this thread, so everything the persistence layer
 * does until commit() or rollback() is in that transaction.
 */
public class ThreadTransactionManager implements TransactionManager {
    private static final ThreadTransactionManager INSTANCE = new ThreadTransactionManager();
    private static final ThreadLocal<Tx> CURRENT = new ThreadLocal<>();

    public static ThreadTransactionManager getInstance() {
        return INSTANCE;
    }

    private static final class Tx implements Transaction {
        private final Connection connection;
        private boolean rollbackOnly;

        Tx(Connection connection) {
            this.connection = connection;
        }

        @Override
        public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SystemException {
            INSTANCE.commit();
        }

        @Override
        public boolean delistResource(XAResource xaRes, int flag) {
            return false;
        }

        @Override
        public boolean enlistResource(XAResource xaRes) {
            return false;
        }

        @Override
        public int getStatus() {
            return rollbackOnly ? Status.STATUS_MARKED_ROLLBACK : Status.STATUS_ACTIVE;
        }

        @Override
        public void registerSynchronization(Synchronization sync) throws SystemException {
            throw new SystemException("Synchronizations are not supported");
        }

        @Override
        public void rollback() throws SystemException {
            INSTANCE.rollback();
        }

        @Override
        public void setRollbackOnly() {
            rollbackOnly = true;
        }
    }

    @Override
    public void begin() throws NotSupportedException, SystemException {
        if (CURRENT.get() != null) {
            throw new NotSupportedException("A transaction is already active on this thread");
        }
        try {
            Connection c = RelationalAPI.getInstance().openPhysicalConnection();
            c.setAutoCommit(false);
            CURRENT.set(new Tx(c));
            RelationalAPI.bindTransactionConnection(c);
        } catch (SQLException e) {
            throw (SystemException) new SystemException(e.getMessage()).initCause(e);
        }
    }

    private Tx end() throws SystemException {
        Tx tx = CURRENT.get();
        if (tx == null) {
            throw new IllegalStateException("No transaction on this thread");
        }
        CURRENT.remove();
        RelationalAPI.bindTransactionConnection(null);
        return tx;
    }

    @Override
    public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SystemException {
        Tx tx = end();
        try (Connection c = tx.connection) {
            if (tx.rollbackOnly) {
                c.rollback();
                throw new RollbackException("The transaction was marked for rollback");
            }
            c.commit();
        } catch (SQLException e) {
            throw (SystemException) new SystemException(e.getMessage()).initCause(e);
        }
    }

    @Override
    public void rollback() throws SystemException {
        Tx tx = end();
        try (Connection c = tx.connection) {
            c.rollback();
        } catch (SQLException e) {
            throw (SystemException) new SystemException(e.getMessage()).initCause(e);
        }
    }

    @Override
    public int getStatus() {
        Tx tx = CURRENT.get();
        return tx == null ? Status.STATUS_NO_TRANSACTION : tx.getStatus();
    }

    @Override
    public Transaction getTransaction() {
        return CURRENT.get();
    }

    @Override
    public void resume(Transaction tobj) throws InvalidTransactionException, SystemException {
        if (!(tobj instanceof Tx) || CURRENT.get() != null) {
            throw new InvalidTransactionException("Cannot resume " + tobj);
        }
        CURRENT.set((Tx) tobj);
        RelationalAPI.bindTransactionConnection(((Tx) tobj).connection);
    }

    @Override
    public void setRollbackOnly() {
        Tx tx = CURRENT.get();
        if (tx == null) {
            throw new IllegalStateException("No transaction on this thread");
        }
        tx.setRollbackOnly();
    }

    @Override
    public void setTransactionTimeout(int seconds) {
        // no timeout: a transaction lasts until commit or rollback
    }

    @Override
    public Transaction suspend() {
        Tx tx = CURRENT.get();
        CURRENT.remove();
        RelationalAPI.bindTransactionConnection(null);
        return tx;
    }
}
