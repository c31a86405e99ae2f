/*
 * Records the deleted rows of tracked tables into ReportBIDeletedData by listening for persistence
 * operation messages. The set of tracked tables is static and is loaded from the analytics
 * deletion API on the first message, so all instances share it. For single operations, each
 * operation's XML is parsed for the table's primary-key attributes. For bulk deletes, the deleted
 * values are read from the criteria of the bulk select queries, with columns resolved through
 * joins when the criteria names another table. Both paths join composite names and values with "*"
 * and pass every result to insertIntoReportBiDeleteData with one timestamp per message.
 */
package com.me.devicemanagement.framework.server.message;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.message.MessageListener;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.OperationInfo;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.api.AnalyticsPlusDeletionHandlingAPI;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.utils.XMLUtils;

import java.io.StringReader;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class APDeletionMessageListener implements MessageListener{
	public static Logger logger = Logger.getLogger(APDeletionMessageListener.class.getName());
	/**
	 * Tables whose deletions are recorded; membership in this set gates both the single and the
	 * bulk path.
	 */
	private static Set<String> checkTableSet = new HashSet<>();
	private static AnalyticsPlusDeletionHandlingAPI analyticsPlusDeletionHandlingAPI=null;

	/**
	 * The constructor assigns the static API handle, so an instance must exist before the static
	 * insertIntoReportBiDeleteData can reach the API.
	 */
	public APDeletionMessageListener() {
		analyticsPlusDeletionHandlingAPI = ApiFactoryProvider.getAnalyticsPlusDeletionHandlingAPI();
	}

	@Override
	public void onMessage(Object msg) {
		// The set loads only while it is empty, so if the API returns no tables the load repeats
		// on every message.
		if(checkTableSet.isEmpty()) {
			Boolean isBIDataAdded = checkTableSet.addAll(analyticsPlusDeletionHandlingAPI.loadData());
			logger.log(Level.INFO, "BIData added to the Set : {0}" , isBIDataAdded);
		}
		OperationInfo oi = (OperationInfo) msg;
		logger.log(Level.INFO, "The Tables affected now are : {0}",new Object[] {oi.getTableNames().toString()});
		List tabList = oi.getTableNames();
		try {
			// One timestamp is taken per message, so every row recorded from it gets the same
			// DB_UPDATED_TIME.
			Long currTime = System.currentTimeMillis();
			if (!oi.isBulk()) {
				for (int i = 0; i < tabList.size(); i++) {
					String tableName = tabList.get(i).toString();
					if (checkTableSet.contains(tableName)) {
						// The key column name may be composite, with names joined by "*", which
						// getPKValue splits.
						String currTablePKColumnName = analyticsPlusDeletionHandlingAPI.getPKColumnForTable(tableName);
						List deleteOperationList = (oi.getDataObject() != null) ? oi.getDataObject().getOperations() : null;
						if (deleteOperationList != null) {
							// Every operation is tried against each tracked table; an operation
							// without a matching "<table>_PK" element yields null and is skipped.
							for (int j = 0; j < deleteOperationList.size(); j++) {
								String currXmlValue = deleteOperationList.get(j).toString().replaceAll(",", "");
								String deletionValue = getPKValue(currXmlValue, tableName, currTablePKColumnName);
								if (deletionValue != null) {
									insertIntoReportBiDeleteData(tableName, currTablePKColumnName, deletionValue, currTime);
								}
							}
						} else {
							logger.log(Level.INFO , "For the given table -----{0}---- dataObject is missing .Though it may reach the maximum records to be deleted",tableName);
						}
					}
				}
			} else if (oi.isBulk()) {
                List bulkTableList = oi.getBulkTableNames();
                if(!bulkTableList.isEmpty()) {
                    // Maps each table name to a list of maps, one per query, from deleted value to
                    // column name.
                    Map<String, ArrayList<Map<String, String>>> bulkDeleteList = getDataForBulkDeleteTable(oi.getSelectQueries());
                    for (Map.Entry<String, ArrayList<Map<String, String>>> tableEntry : bulkDeleteList.entrySet()) {
                        String table = tableEntry.getKey();
                        for (Map<String, String> map : tableEntry.getValue()) {
                            for(Map.Entry<String, String> columnEntry : map.entrySet()) {
                                // The entry key is the deleted value and the entry value is the
                                // column name, so they are passed in the reverse order of the
                                // entry.
                                insertIntoReportBiDeleteData(table, columnEntry.getValue(), columnEntry.getKey(), currTime);
                            }
                        }
                    }
                }else {
                    logger.log(Level.SEVERE, "In a bulk deletion data is missing for the tables {0}", oi.getTableNames().toString() );
                }
            }
		}catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in storing data in ReportBIDeleteTable:",e);
		}

	}

	private Map<String, ArrayList<Map<String, String>>> getDataForBulkDeleteTable(List selectQueries) {
		Map<String, ArrayList<Map<String, String>>> resultList = new HashMap<>();
		for(int i = 0 ; i < selectQueries.size();i++) {
			SelectQuery selectQuery = (SelectQuery) selectQueries.get(i);
			//find Table to be deleted
			List<Table> tableNames = selectQuery.getTableList();
			for(Table table:tableNames) {
				// For single-valued criteria, only the first query seen per table is recorded;
				// compound criteria have a null value and are always processed.
				if(!isTableDataAlreadyPresent(table.getTableName(), resultList, selectQuery) && isTableNeedToTrack(table.getTableName())) {
					Criteria criteria = selectQuery.getCriteria();	
					Map<String, String> deletedValueAndColumnName = getDeletedValuesAndColumnFromCriteria(criteria, table.getTableName(), selectQuery.getJoins());
					ArrayList<Map<String, String>> storedList;
					if(resultList.containsKey(table.getTableName())) {
						storedList = resultList.get(table.getTableName());
						storedList.add(deletedValueAndColumnName);
					}else {
						storedList = new ArrayList<>();
						storedList.add(deletedValueAndColumnName);
				}
					resultList.put(table.getTableName(), storedList);
				}
			}
		}
		return resultList;
	}


	private boolean isTableDataAlreadyPresent(String tableName, Map<String, ArrayList<Map<String, String>>> resultList,
			SelectQuery selectQuery) {
		Object object = selectQuery.getCriteria().getValue();
		return object == null? false:resultList.containsKey(tableName);
	}

	private boolean isTableNeedToTrack(String tableName) {
		return checkTableSet.contains(tableName);
	}

	private String getDeletedColumnNameFromSelectQuery(SelectQuery selectQuery, String tableName) {
		String deletedColumns = null; 
		List<Join> joins = selectQuery.getJoins();
		if(!joins.isEmpty()) {
			for(Join join : joins) {
				if(join.getReferencedTableName().equals(tableName)) {
					String[] tableColumns = join.getReferencedTableColumns();
					deletedColumns = String.join("*", tableColumns);
				}
			}
		}else {
			Criteria criteria = selectQuery.getCriteria();
			deletedColumns  = criteria.getColumn().getColumnName();
		}
		return deletedColumns;
	}

	private boolean isDeletedTableData(List selectColumns, String tableName) {
		for(int i =0; i<selectColumns.size(); i++) {
			Column column = (Column) selectColumns.get(i);
			if(column.getTableAlias().equals(tableName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds a map from deleted value to column name. A single-valued criteria maps each of its
	 * values to its column. An AND of two criteria on one table maps each value pair to the joined
	 * column pair. Any other form yields an empty map.
	 */
	private Map<String, String> getDeletedValuesAndColumnFromCriteria(Criteria criteria, String tableName,List<Join> joins) {		
		Object object = criteria.getValue();
		Map<String, String> deletedValuesWithColumnName = new HashMap<>();
		if(object != null) {
			String criteriaTableName = criteria.getColumn().getTableAlias();
			// When the criteria column belongs to another table, the column is taken from the join
			// chain instead and may be null.
			String columnName = ((tableName.equals(criteriaTableName)) ? criteria.getColumn().getColumnName() : getColumnNameFromJoin(joins, tableName, criteriaTableName));
			// Array values, such as those from an IN condition, add one entry per element, all
			// sharing the column name.
			if(object.getClass().isArray()) {
				int length = Array.getLength(object);
				for (int i = 0; i < length; i++) {
					Object element = Array.get(object, i);
					deletedValuesWithColumnName.put(element.toString(), columnName);
				}
			}else {
				deletedValuesWithColumnName.put(object.toString(), columnName);
			}
		}else if(criteria.getOperator().trim().equals("AND")) {
			Criteria leftCriteria = criteria.getLeftCriteria();
			Criteria rightCriteria = criteria.getRightCriteria();
			String leftCriteriaTableName = leftCriteria.getColumn().getTableAlias();
			String rightCriteriaTableName = rightCriteria.getColumn().getTableAlias();
			// Sides on different tables leave the name null, so nothing is added and the map stays
			// empty.
			String criteriaTableName = Objects.equals(leftCriteriaTableName, rightCriteriaTableName) ? leftCriteriaTableName : null;
			if(criteriaTableName != null) {
				String columnName = (Objects.equals(tableName, criteriaTableName) ? (leftCriteria.getColumn().getColumnName() + "*" +rightCriteria.getColumn().getColumnName()) : (getColumnNameFromJoin(joins, tableName, criteriaTableName, leftCriteria, rightCriteria)));
				if(columnName != null) {
					for (String leftValue : getValueStrings(leftCriteria.getValue())) {
						for (String rightValue : getValueStrings(rightCriteria.getValue())) {
							String deletedData = leftValue + "*" + rightValue;
							deletedValuesWithColumnName.put(deletedData, columnName);
						}
					}
				}
			}
		}else {
			// Criteria that are neither single-valued nor AND, such as OR, produce an empty map
			// and are only logged.
			logger.log(Level.INFO, "The Delete Criteria Comes with OR condition . Hence ignoring it ..... {0}", criteria);
		}
		return deletedValuesWithColumnName;
	}

	/**
	 * Uses reflection so that primitive arrays expand too; the value must be non-null or getClass
	 * throws.
	 */
	private List<String> getValueStrings(Object value) {
		List<String> values = new ArrayList<>();
		if(value.getClass().isArray()) {
			int length = Array.getLength(value);
			for (int i = 0; i < length; i++) {
				values.add(Array.get(value, i).toString());
			}
		}else {
			values.add(value.toString());
		}
		return values;
	}

	private String getColumnNameFromJoin(List<Join> joins, String tableName, String criteriaTableName, Criteria leftCriteria, Criteria rightCriteria) {
		return null;
	}

	/**
	 * Walks the joins as a chain that starts from the target table and moves to each join's
	 * referenced table. It matches the join whose base is the criteria table and whose referenced
	 * table is the current link. Example: for target B and joins B→C, then A→C, the second join
	 * matches once the link has moved to C. Its referenced columns are returned joined by "*", or
	 * null when no join matches.
	 */
	private String getColumnNameFromJoin(List<Join> joins, String tableName, String criteriaTableName) {
		String columnName = null;
		String baseTableName = tableName;
		for(Join join : joins) {
			if(criteriaTableName.equals(join.getBaseTableName()) && baseTableName.equals(join.getReferencedTableName())) {
				columnName = Arrays.stream(join.getReferencedTableColumns()).collect(Collectors.joining("*"));
				break;
			}
			baseTableName = join.getReferencedTableName();
		}
		return columnName;
	}

	/**
	 * Asks the API for a DataObject holding the ReportBIDeletedData rows for this value, stamps
	 * each row with the given time, then persists the whole object.
	 */
	public static void insertIntoReportBiDeleteData(String tableName,String currTablePKColumnName, String deletionValue,Long currTime){
		try {
			DataObject analyticsPlusObject = analyticsPlusDeletionHandlingAPI.getAnalyticsPlusTableNames(tableName,currTablePKColumnName,deletionValue);
			Iterator<Row> iter = analyticsPlusObject.getRows("ReportBIDeletedData");
			while (iter.hasNext()) {
				Row row = iter.next();
				row.set("DB_UPDATED_TIME",currTime);
				analyticsPlusObject.updateRow(row);
			}
			SyMUtil.getPersistence().add(analyticsPlusObject);
		
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE, "An exception occurred while attempting to add a new row to the ReportBIDelete table", e);
		}
	}


	/**
	 * Parses one operation's XML and reads each key column from the attributes of the
	 * "<tableName>_PK" elements. Example: with key "A*B" and attributes A="3", B="7", the result
	 * is "3*7".
	 */
	public String getPKValue(String xmlStr, String tableName, String tablePKColumn){
		StringBuilder deletionValue = null;
		try {
			DocumentBuilder db = XMLUtils.getDocumentBuilderInstance();
			Document document = db.parse(new InputSource(new StringReader(xmlStr)));
			int numberOfPKColumns = 1;
			// A single column uses only index 0 of this array; a composite name is replaced by the
			// split result, whose length sets the column count.
			String[] pkCols = new String[5];
			if(tablePKColumn.contains("*")) {
				pkCols = tablePKColumn.split("\\*");
				numberOfPKColumns = pkCols.length;
			}else {
				pkCols[0] = tablePKColumn;
			}
			NodeList nList = document.getElementsByTagName(tableName + "_PK");
			int len = nList.getLength();
			// Each element restarts the builder at its first column, so with several matching
			// elements the value comes from the last one.
			for (int index = 0; index < len; index++) {
				Element elm = (Element) nList.item(index);
				for(int subIndex=0; subIndex < numberOfPKColumns; subIndex++){
					String currentId = elm.getAttribute(pkCols[subIndex]);
					logger.log(Level.FINE, "Current Id Deleted for column name: {0} - {1}", new Object[]{pkCols[subIndex], currentId});
					if(subIndex == 0) {
						deletionValue = new StringBuilder();
					}
					if(subIndex+1 == numberOfPKColumns){
						deletionValue.append(currentId);
						logger.log(Level.FINE, "Deletion value: {0}", deletionValue);
					}else{
						deletionValue.append(currentId).append("*");
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception Details: ", e);
		} 
		// Returns null when no element matches or parsing fails. A missing attribute on a
		// single-column key gives an empty string, which also maps to null.
		return (deletionValue != null && deletionValue.length() > 0) ? deletionValue.toString() : null;
	}

}
