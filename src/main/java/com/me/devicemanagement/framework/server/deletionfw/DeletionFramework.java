package com.me.devicemanagement.framework.server.deletionfw;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.persistence.DataAccessException;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Deletes rows of several tables with one criteria, in the background. The criteria may name its
 * columns with the table "*" (or null), meaning "each table of the list"; columns naming a real
 * table are kept as they are. Tables are handled one after another, in list order, on a single
 * background thread, so deletions queued earlier finish first. A table whose delete fails is
 * logged and the next table is still handled.
 */
public class DeletionFramework {

    private static final Logger LOGGER = Logger.getLogger("DeletionFrameworkLogger");
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "DeletionFramework");
        thread.setDaemon(true);
        return thread;
    });

    private static final AtomicLong DELETION_IDS = new AtomicLong();

    /**
     * Queues the deletion of the table's rows that match the criteria, with the data that depends on them
     * (the rows the database removes with them), and returns at once the id of the deletion, under
     * which it is logged when done.
     *
     * @throws DependentDeletionFailedException when no criteria is given (every row would go)
     * @throws DeletionQueueFailedException when the deletion cannot be queued
     */
    public static long asyncDependentDataDeletion(String tableName, Criteria criteria) throws DataAccessException, DependentDeletionFailedException, DeletionQueueFailedException {
        if (criteria == null) {
            throw new DependentDeletionFailedException("Refusing to delete every row of " + tableName + " and its dependent data: no criteria");
        }
        final long deletionID = DELETION_IDS.incrementAndGet();
        final Criteria template = forTable(criteria, tableName);
        try {
            EXECUTOR.submit(() -> {
                try {
                    int deleted = SyMUtil.getPersistence().delete(template);
                    LOGGER.log(Level.INFO, "Deletion {0}: {1} rows of {2} deleted", new Object[]{deletionID, deleted, tableName});
                } catch (Exception ex) {
                    LOGGER.log(Level.WARNING, "Deletion " + deletionID + " of the rows of " + tableName + " failed", ex);
                }
            });
        } catch (RejectedExecutionException ex) {
            throw new DeletionQueueFailedException("Cannot queue the deletion of the rows of " + tableName, ex);
        }
        return deletionID;
    }

    /**
     * Runs the delete query in batches of at most batchSize rows (all at once when batchSize is not
     * positive), until no row is left to delete; the number of rows deleted.
     */
    public static int persistenceDelete(DeleteQuery deleteQuery, int batchSize) throws DataAccessException {
        if (batchSize <= 0) {
            return SyMUtil.getPersistence().delete(deleteQuery);
        }
        deleteQuery.setLimit(batchSize);
        int total = 0;
        int deleted;
        do {
            deleted = SyMUtil.getPersistence().delete(deleteQuery);
            total += deleted;
        } while (deleted >= batchSize);
        LOGGER.log(Level.FINE, "Deleted {0} rows of {1}", new Object[]{total, deleteQuery.getTableName()});
        return total;
    }

    /** Queues the deletion and returns at once; the Future completes when every table is done. */
    public static Future<?> asyncDelete(List<String> tableNames, Criteria criteria) {
        final List<String> tables = new ArrayList<>(tableNames);
        final Criteria template = criteria == null ? null : (Criteria) criteria.clone();
        return EXECUTOR.submit(() -> delete(tables, template));
    }

    /** Deletes at once, table by table; returns the number of rows deleted. */
    public static int delete(List<String> tableNames, Criteria criteria) {
        int total = 0;
        for (String table : tableNames) {
            try {
                if (criteria == null) {
                    LOGGER.log(Level.WARNING, "Refusing to delete every row of {0}: no criteria", table);
                    continue;
                }
                int deleted = SyMUtil.getPersistence().delete(forTable(criteria, table));
                total += deleted;
                LOGGER.log(Level.FINE, "Deleted {0} rows of {1}", new Object[]{deleted, table});
            } catch (Exception ex) {
                LOGGER.log(Level.WARNING, "Cannot delete the rows of " + table, ex);
            }
        }
        return total;
    }

    /** The criteria with every column of table "*" (or none) moved onto the table. */
    static Criteria forTable(Criteria criteria, String table) {
        if (criteria.getOperator() != null && criteria.getLeftCriteria() != null && criteria.getRightCriteria() != null) {
            Criteria left = forTable(criteria.getLeftCriteria(), table);
            Criteria right = forTable(criteria.getRightCriteria(), table);
            Criteria joined = criteria.getOperator().trim().equalsIgnoreCase("OR") ? left.or(right) : left.and(right);
            return criteria.isNegated() ? joined.negate() : joined;
        }
        Column column = criteria.getColumn();
        if (column == null || (column.getTableAlias() != null && !"*".equals(column.getTableAlias()))) {
            return criteria;
        }
        Criteria moved = new Criteria(Column.getColumn(table, column.getColumnName()), criteria.getValue(), criteria.getComparator(), criteria.isCaseSensitive());
        return criteria.isNegated() ? moved.negate() : moved;
    }
}
