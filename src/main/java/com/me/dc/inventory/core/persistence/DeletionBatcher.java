package com.me.dc.inventory.core.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;

import java.lang.invoke.MethodHandles;
import java.util.List;
import java.util.logging.Logger;
import java.util.stream.IntStream;

public final class DeletionBatcher {

    private static final String className = MethodHandles.lookup().lookupClass().getName();
    private static final Logger LOGGER = Logger.getLogger(className);
    
    /**
     * Deletes the data in the given list in batches of given batch size  
     * @param <T>
     * @param tableName
     * @param columnName
     * @param valuesToBeDeleted
     * @param batchSize
     */
    public static <T> void deleteData(final String tableName, final String columnName, final List<T> valuesToBeDeleted, final int batchSize) {

    	LOGGER.info(() -> "Going to initiate deletion for table " + tableName + " based on column " + columnName );
    			
    	LOGGER.info(() -> "Input Size " + valuesToBeDeleted.size());
    	
    	LOGGER.info(() -> "List of ID's received for deletion = " + valuesToBeDeleted.toString());
    	    	
        final long startTime = System.currentTimeMillis();

        final DeleteQuery deleteQuery = new DeleteQueryImpl(tableName);

        // batchSize must be positive; zero makes the division throw ArithmeticException before
        // anything is deleted.
        final int totalBatchCount = DeletionBatcher.findTotalBatchCount(valuesToBeDeleted.size(), batchSize);
        
        LOGGER.info(() -> "Total Batch Count " + totalBatchCount + " for batch size of " + batchSize);
        
        // Batches run one after another on a single shared deleteQuery whose criteria is replaced
        // each time, so this stream must stay sequential. An empty list gives zero batches, no
        // query and a total of 0.
        final int totalDeletedRowCount = IntStream.range(0, totalBatchCount)
                .mapToObj(partitionIdx -> DeletionBatcher.generatePartition(partitionIdx, batchSize, valuesToBeDeleted)) // creates partition of the given list for ids
                .map(partitionList -> new Criteria(Column.getColumn(tableName, columnName), partitionList.toArray(), QueryConstants.IN)) // uses the partition and creates an IN criteria
                .peek(criteria -> {
                	LOGGER.info(() -> "Delete Criteria For The Partition " + criteria);
                })
                .mapToInt(criteria -> {
	            	final int deletedCountForTheBatch = DeletionBatcher.performDeletion(deleteQuery, criteria); // deletes the data based on the criteria in the partition
	            	return deletedCountForTheBatch;
	            })
	            .peek(deletedCountForTheBatch -> {
                	LOGGER.info(() -> "Deleted Row Count For The Partition " + deletedCountForTheBatch);
                })
	            .sum();
        
        final long endTime = System.currentTimeMillis();
        LOGGER.info(() -> "Time taken to delete = " + (endTime - startTime));
        LOGGER.info(() -> "Total rows deleted = " + totalDeletedRowCount);
        LOGGER.info(() -> "Cleanup Completed for " + tableName + "table based on column " + columnName );
    }
    
    /**
     * adds batch size - 1 to the length so that the division rounds up and even a shorter list gets a batch count of 1
     * if there is 4 elements,
     * input size length = 4 and batch size = 5 then total batch = (4 + 5 - 1) / 5 = 8 / 5 = 1 
     * input size length = 15 and batch size = 5 then total batch = (15 + 5 - 1) / 5 = 19 / 5 = 3
     * note => 19 / 5 = 3 (not 3.8) rounded  
     * @param totalLength
     * @param batchSize
     * @return
     */
    private static int findTotalBatchCount(int totalLength, int batchSize) {

        return (totalLength + batchSize - 1) / batchSize;
    }

    /**
     * deletes the data matching the criteria using the given delete query
     * 
     * @param deleteQuery
     * @param criteria
     */
    public static int performDeletion(final DeleteQuery deleteQuery, final Criteria criteria) {
    	
    	int deletedRowCount = 0;
        try {
            deleteQuery.setCriteria(criteria);
            deletedRowCount = DataAccess.delete(deleteQuery);
            return deletedRowCount;

        } catch (final Exception e) {
            // Any failure, checked or not, leaves this method unchecked and stops the whole
            // stream, so earlier batches stay deleted and later ones never run.
            sneakyThrow(e);
            // Never reached, since sneakyThrow always throws; Java still requires a return here.
            return deletedRowCount;
        }
    }

    /**
     * generate partitions for the given input list
     * 
     * @param <T>
     * @param partitionIdx
     * @param batchSize
     * @param inputList
     * @return subset of the given input list based on the partition index and batch size
     */
    public static <T> List<T> generatePartition(final int partitionIdx, final int batchSize, final List<T> inputList) {

            int fromIdx = partitionIdx * batchSize;
            int toIdx = (partitionIdx + 1) * batchSize; 
            toIdx = Math.min(inputList.size(), toIdx);
          // Returns a view backed by inputList, not a copy. The last batch is clipped, e.g. size
          // 12, batch 5, index 2 gives indexes 10 to 12.
          return inputList.subList(fromIdx, toIdx) ;
    }

    // rethrows a checked exception without declaring it
    public static <E extends Throwable> void sneakyThrow(final Throwable e) throws E {
        // The unchecked cast lets a checked exception pass through callers that do not declare it.
        throw (E) e;
    }
}
