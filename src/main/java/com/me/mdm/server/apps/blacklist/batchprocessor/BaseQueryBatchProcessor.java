/*
 * Splits a large query into pieces: setSelectQuery must be called first to give the query and its
 * batch column, then performBatchProcessing reads the distinct values of that column and runs the
 * query once per slice of them. Each slice's result goes to the processor given at construction,
 * which receives the same params map every time.
 */
package com.me.mdm.server.apps.blacklist.batchprocessor;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs a select query in batches of distinct values of one column (the batch column) and hands
 * each batch to the processor: as a DataObject for processing type DO_PROCESSING (1), as a data
 * set otherwise. A batch holds every row of batchSize values of the batch column.
 */
public class BaseQueryBatchProcessor {

    public static final int DO_PROCESSING = 1;

    private static final Logger LOGGER = Logger.getLogger("MDMLogger");

    private final BatchProcessorInterface processor;
    private SelectQuery selectQuery;
    private Column batchColumn;

    public BaseQueryBatchProcessor(BatchProcessorInterface processor) {
        this.processor = processor;
    }

    public void setSelectQuery(SelectQuery selectQuery, Column batchColumn) {
        this.selectQuery = selectQuery;
        this.batchColumn = batchColumn;
    }

    public void performBatchProcessing(int processingType, int batchSize, HashMap params) throws Exception {
        List<Object> values = getBatchColumnValues();
        LOGGER.log(Level.INFO, "Batch processing {0} values of {1} in batches of {2}",
                new Object[]{values.size(), batchColumn.getColumnName(), batchSize});
        // start advances by batchSize, so it must be at least 1; 250 values with batchSize 100
        // give slices 0 to 99, 100 to 199 and 200 to 249, three queries.
        for (int start = 0; start < values.size(); start += batchSize) {
            List<Object> batch = values.subList(start, Math.min(start + batchSize, values.size()));
            // Each batch starts from a clone of the stored query and ANDs the slice's IN list onto
            // its criteria, or uses the IN list alone when there are none.
            SelectQuery batchQuery = (SelectQuery) selectQuery.clone();
            Criteria batchCriteria = new Criteria(batchColumn, batch.toArray(), QueryConstants.IN);
            Criteria criteria = batchQuery.getCriteria();
            batchQuery.setCriteria(criteria == null ? batchCriteria : criteria.and(batchCriteria));
            if (processingType == DO_PROCESSING) {
                DataObject dataObject = SyMUtil.getPersistence().get(batchQuery);
                processor.processDOData(dataObject, params);
            } else {
                // The int that processDSData returns is not used.
                processor.processDSData(DMDataSetWrapper.executeQuery(batchQuery), params);
            }
        }
    }

    private List<Object> getBatchColumnValues() throws Exception {
        // The values query keeps the original tables, joins and criteria, so only values of rows
        // the full query would return are batched.
        SelectQuery valuesQuery = (SelectQuery) selectQuery.clone();
        for (Column column : new ArrayList<>(valuesQuery.getSelectColumns())) {
            valuesQuery.removeSelectColumn(column);
        }
        for (SortColumn sortColumn : new ArrayList<>(valuesQuery.getSortColumns())) {
            valuesQuery.removeSortColumn(sortColumn);
        }
        // Clearing the range keeps a paged query from limiting the values to one page.
        valuesQuery.setRange(null);
        valuesQuery.addSelectColumn(batchColumn);
        valuesQuery.setDistinct(true);
        // Distinct and ascending, so each value lands in exactly one batch and batches follow the
        // column's order.
        valuesQuery.addSortColumn(new SortColumn(batchColumn, true));
        DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(valuesQuery);
        List<Object> values = new ArrayList<>();
        while (ds.next()) {
            Object value = ds.getValue(1);
            // Rows whose batch column is null are dropped here and, since an SQL IN list never
            // matches null, never reach any batch.
            if (value != null) {
                values.add(value);
            }
        }
        return values;
    }
}
