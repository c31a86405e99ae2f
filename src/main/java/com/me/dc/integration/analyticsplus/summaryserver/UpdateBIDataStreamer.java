/*
 * Prepares each row of a report query for CSV export by turning raw column values into their
 * display form before handing off to the inherited streaming logic. fetchData first works out the
 * query's column names and loads per-column transform settings from the report BI metadata, then
 * delegates the actual paging and writing. construct is applied per row: it uses those cached
 * settings to transform each value and blanks out null and dash placeholders. All four fields are
 * filled only on their first use and reused on later calls.
 */
package com.me.dc.integration.analyticsplus.summaryserver;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.integration.core.StreamSyncCSVImpl;
import com.me.devicemanagement.framework.server.reportcriteria.CriteriaColumnValueUtil;
import com.me.devicemanagement.framework.webclient.reportcriteria.ReportCriteriaUtil;
import com.me.devicemanagement.framework.webclient.reports.ReportBIUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.stream.Collectors;

public class UpdateBIDataStreamer extends StreamSyncCSVImpl {

    /**
     * Lookup tables for TYPE 4 and TYPE 6 columns, built from the COLUMN_ID lists collected in
     * getTransformerValues and passed as-is to ReportBIUtil when transforming values.
     */
    private HashMap transformValueForColumns = null;
    private HashMap handlerClassForColumns = null;
    private DataObject transformDataDO = null;
    /**
     * Maps a column alias to its ReportBITableColumn TYPE; only columns whose TYPE was found are
     * present.
     */
    private Map<String, Long> columnTypes = null;
    @Override
    public Map<String,Object> fetchData(SelectQuery selectQuery, String fileName, String filePath, int pageLimit, Long tableID) throws Exception {
        // The column names must be set before getTransformerValues runs, because every lookup
        // there is keyed by them.
        columnNames = ReportBIUtil.getColumnsForSelectQuery(selectQuery);
        getTransformerValues(tableID, columnNames);
        return super.fetchData(selectQuery,fileName,filePath,pageLimit,tableID);
    }

    @Override
    public List<Object> construct(DataSet dataSet) {
        List<Object> dataList;
        // With no typed columns there is nothing to transform, so the inherited row building is
        // used unchanged.
        if(columnTypes == null || columnTypes.isEmpty()) {
            dataList = super.construct(dataSet);
        } else {
            dataList = new ArrayList<>();
            try{
                // Values are read by name in the order of columnNames, so the output list lines up
                // with the column order.
                dataList = Arrays.stream(columnNames).map(columnName -> {
                    Object dataValue = null;
                    try {
                        dataValue = dataSet.getValue(columnName);
                    } catch (SQLException e) {
                        logger.log(Level.SEVERE,"Exception in getting data from the dataset",e);
                    }
                    Long type = columnTypes.get(columnName);
                    if (type != null) {
                        // TYPE 6 goes through a handler class, TYPE 4 through the value map, and
                        // TYPE 5 is looked up as an I18N message key; any other type keeps its raw
                        // value.
                        if (6L == type) {
                            dataValue = ReportBIUtil.getClassTransformDataValue(columnName, dataValue, handlerClassForColumns);
                        } else if (4L == type) {
                            dataValue = ReportBIUtil.getTransformDataValue(columnName, dataValue, transformValueForColumns);
                        } else if (5L == type) {
                            dataValue = I18N.getMsg(String.valueOf(dataValue));
                        }
                    }
                    // For example, a value of "--NA--", "--" or "-" is written as an empty cell,
                    // as is a null.
                    if(dataValue == null || ("--NA--".equals(dataValue) || "--".equals(dataValue) || "-".equals(dataValue) )) {
                        dataValue = "";
                    }
                    return dataValue;
                }).collect(Collectors.toList());
            }catch(Exception e){
                logger.log(Level.SEVERE,"Exception in modifying data value ..", e);
                // Any failure while mapping drops all transformed values for this row and falls
                // back to the inherited construction.
                dataList = super.construct(dataSet);
            }
        }
        return dataList;
    }

    private void getTransformerValues(Long tableID, String[] columnNames){
        try{
            // The transform data object is loaded only once, so later calls keep using the first
            // tableID's metadata.
            if (transformDataDO == null) {
                transformDataDO = ReportBIUtil.getTransformedDataDO(tableID, columnNames);
            }
            Criteria transformTypeCrit = new Criteria(Column.getColumn("ReportBITableColumn", "TYPE"), 4L, QueryConstants.EQUAL);
            Criteria classTransformTypeCrit = new Criteria(Column.getColumn("ReportBITableColumn", "TYPE"), 6L, QueryConstants.EQUAL);

            // Only TYPE 4 and TYPE 6 columns need extra lookup tables, so only those rows are
            // fetched here.
            Iterator columnIter = transformDataDO.getRows("ReportBITableColumn", transformTypeCrit.or(classTransformTypeCrit));
            ArrayList transformColumnIDs = new ArrayList();
            ArrayList classTransformColumnIDs = new ArrayList();
            while (columnIter.hasNext()) {
                Row columnRow = (Row) columnIter.next();
                // The TYPE is unboxed to a primitive long for the comparison.
                if (4L == (long) columnRow.get("TYPE")) {
                    transformColumnIDs.add(columnRow.get("COLUMN_ID"));
                } else if (6L == (long) columnRow.get("TYPE")) {
                    classTransformColumnIDs.add(columnRow.get("COLUMN_ID"));
                }
            }

            if(transformValueForColumns == null) {
                transformValueForColumns = CriteriaColumnValueUtil.getInstance().getTransformValues(transformColumnIDs);
            }

            if(handlerClassForColumns == null) {
                handlerClassForColumns = ReportCriteriaUtil.getInstance().getSpecialHandlerClass(classTransformColumnIDs);
            }

            // The type of each column is found by matching CRColumns.COLUMN_NAME_ALIAS to the
            // column name, and columns with no TYPE are left out of the map.
            if(columnTypes == null){
                columnTypes = new HashMap<>();
                for (String columnName : columnNames) {
                    Criteria columnCriteria = new Criteria(Column.getColumn("CRColumns", "COLUMN_NAME_ALIAS"), columnName , QueryConstants.EQUAL);
                    Long type = (Long) transformDataDO.getValue("ReportBITableColumn", "TYPE",columnCriteria);
                    if (type != null) {
                        columnTypes.put(columnName,type);
                    }
                }
            }

        }catch(Exception e){
            // Errors are only logged, so any field not yet set stays null; a null columnTypes then
            // makes construct use the inherited behaviour.
            logger.log(java.util.logging.Level.SEVERE,"Exception in adding transformer data in the hashmap .", e);
        }
    }
}
