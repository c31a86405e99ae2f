/*
 * Deletes aged Wake on LAN XML files and their tracking rows in scheduled batches. executeTask
 * reads the retention period in days through getWolParameter. It then repeatedly selects up to
 * 5000 WolXmlFileCleanUp rows created at or before the cutoff, deletes each XML_PATH file via
 * deleteFile, and removes the matching rows with a delete of the same size. The loop ends when a
 * select returns nothing, when three minutes have passed since the task started, or once 500000
 * rows have been counted. Any exception ends the run and is only logged.
 */
package com.adventnet.sym.server.tools.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WolCleanUpTask implements SchedulerExecutionInterface 
{
    public static final String TASK_NAME = "WolCleanUp";      // NO I18N

    public String sourceClass = "WolCleanUpTask"; //NO OI18N
    private Logger logger = Logger.getLogger("WakeonLanLogger");      // NO I18N

    /**
     * Entry point called by the scheduler; taskProps is not read. startTime anchors the
     * three-minute time budget that is checked after each batch.
     */
    public void executeTask(Properties taskProps) 
    {
        Long startTime = System.currentTimeMillis();   // reference to the time of transaction
        logger.log(Level.INFO,"**********WakeOnLan Cleanup Task is invoked at {0} **********",startTime);

        try 
        {
            //Get Cleanup Period for Wake on Lan
            String cleanUpInterval = getWolParameter("XML_CLEANUP_PERIOD");

            // If no XML_CLEANUP_PERIOD row exists or the lookup fails, the value is null and the
            // task does nothing. A non-numeric value makes the Integer constructor throw, which
            // the catch below logs.
            if(cleanUpInterval != null)
            {
                Integer interval = new Integer(cleanUpInterval);
                int days = interval.intValue();
                // One batch size serves as both the select range and the delete limit, so each
                // pass deletes at most as many rows as it fetched.
                Integer totalRangeValue = 5000;
                Long maxDeleteRowsLimit = 500000L;
                Long timeLimit = 180000L;
                Integer startIndex = 0;
                Integer stopIndex = totalRangeValue;
                // Cutoff in milliseconds: for 30 days, 30*24*60*60*1000 = 2,592,000,000 ms, so
                // rows with CREATION_TIME at or before now minus 30 days qualify.
                Long daysInMillis = days*24*60*60*1000L;
                Long time = System.currentTimeMillis();
                time = time-daysInMillis;
                Boolean isDataAvailable = Boolean.TRUE;
                Long totalRowDeletionCount = 0L; // reference to the no. of rows getting deleted

                //Get the sub list of old WOL records
                do
                {
                    ArrayList deleteXMLPathList = new ArrayList();

                    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("WolXmlFileCleanUp"));
                    // The same criteria is reused for the delete below, so both queries cover the
                    // same aged rows.
                    Criteria criteria = new Criteria(Column.getColumn("WolXmlFileCleanUp", "CREATION_TIME"), time, QueryConstants.LESS_EQUAL, false);    // NO i18N
                    selectQuery.setCriteria(criteria);

                    selectQuery.addSelectColumn(Column.getColumn("WolXmlFileCleanUp", "WOL_ID"));
                    selectQuery.addSelectColumn(Column.getColumn("WolXmlFileCleanUp", "XML_PATH"));
                    // startIndex never advances. Each pass deletes the rows it fetched, so the
                    // next select at the same start position sees the following batch.
                    Range range = new Range(startIndex, stopIndex);
                    selectQuery.setRange(range);
                    Column wolIDCol = Column.getColumn("WolXmlFileCleanUp", "WOL_ID");
                    SortColumn sortCol = new SortColumn(wolIDCol, true);
                    selectQuery.addSortColumn(sortCol);

                    DataObject dobj = DataAccess.get(selectQuery);
                    Integer totalRows = dobj.size("WolXmlFileCleanUp");

                    if(totalRows > 0)
                    {
                        if (!dobj.isEmpty()) {
                           Iterator rowsItr = dobj.getRows("WolXmlFileCleanUp");

                           while(rowsItr.hasNext()) 
                           {
                                Row r = (Row) rowsItr.next();
                                String wolPath = (String)(r.get("XML_PATH"));
                                deleteXMLPathList.add(wolPath);
                           }

                            // The running total grows by the batch size before any file is
                            // removed, and the 500000-row cap below checks this total.
                            totalRowDeletionCount += deleteXMLPathList.size();

                            // Files are removed before their rows. If deleteFile throws, the catch
                            // below ends the task before the rows are deleted, so those rows are
                            // selected again on a later run.
                            for (int itr = 0; itr < deleteXMLPathList.size(); itr++) {
                                String fileName = (String) deleteXMLPathList.get(itr);
                                deleteFile(fileName);
                            }

                            DeleteQuery delQuery;
                            delQuery = new DeleteQueryImpl("WolXmlFileCleanUp");
                            delQuery.addSortColumn(sortCol);
                            delQuery.setCriteria(criteria);
                            // Sorting by WOL_ID ascending with the same limit as the select makes
                            // the delete remove the rows whose files were just removed.
                            delQuery.setLimit(totalRangeValue);
                            SyMUtil.getPersistence().delete(delQuery);

                            // Time budget is 180000 ms (three minutes) from startTime. It is
                            // checked only after a whole batch, so a run can go over it by one
                            // batch.
                            if(System.currentTimeMillis() > (startTime + timeLimit ))  {
                                isDataAvailable = Boolean.FALSE;
                                logger.log(Level.INFO, "DB Transaction TimeLimit 3 min reached. Ending the deletion process - {0}" ,totalRowDeletionCount);
                            }

                            // With full 5000-row batches, the cap of 500000 is reached after 100
                            // passes.
                            if(totalRowDeletionCount >= maxDeleteRowsLimit) {
                                isDataAvailable = Boolean.FALSE;
                                logger.log(Level.INFO, "Deletion Row limit reached. Ending the deletion process - {0}" ,totalRowDeletionCount);
                            }
                        }
                        else 
                        {
                            isDataAvailable = Boolean.FALSE;
                        }
                    } else 
                    {
                        isDataAvailable = Boolean.FALSE;
                    }
                } while(isDataAvailable);
            }
        }
        catch(Exception ex)
        {
            logger.log(Level.WARNING, sourceClass + "Caught exception while executing Wake on Lan cleanup Task.", ex);
        }
        Long endTime = System.currentTimeMillis();
        logger.log(Level.INFO,"********** Wake on Lan Cleanup Task is completed at {0} **********",endTime);
    }

    public String toString()
    {
        return "WolCleanUpTask";           // No I18N
    }

    /**
     * Looks up the WolParams row whose PARAM_NAME equals paramKey and returns its PARAM_VALUE.
     * Returns null when no row matches or the query throws; if several rows match, only the first
     * is read.
     */
    public String getWolParameter(String paramKey)
    {
        String sourceMethod = "getWolParameter";

        try
        {
            Column col = Column.getColumn("WolParams", "PARAM_NAME");   // No I18N
            Criteria criteria = new Criteria(col, paramKey, QueryConstants.EQUAL, false); // No I18N
            DataObject dobj = SyMUtil.getPersistence().get("WolParams", criteria); // No I18N
            if(dobj.isEmpty())
            {
                return null;
            }
            else
            {
                Row wolrow = dobj.getFirstRow("WolParams");    // No I18N
                String paramValue = (String)wolrow.get("PARAM_VALUE");    // No I18N
                logger.log(Level.INFO,"{0} : Value returned from getWolParameter for {1} : {2}",new Object[] {sourceMethod, paramKey, paramValue});     // No I18N
                return paramValue;
            }
        }
        catch(Exception ex)
        {
            logger.log(Level.SEVERE,sourceMethod + " : Exception while retrieving wol Parameter :"+ paramKey +" from DB.", ex);   // No I18N
        }

        return null;
    }

    /**
     * Resolves fileName against the client data parent directory, joined with the platform file
     * separator, and deletes it through the framework file-access API. Failures propagate to
     * executeTask.
     */
    public void deleteFile(String fileName)throws Exception
    {
         String filePath = DCMetaDataUtil.getInstance().getClientDataParentDir()+File.separator+fileName; // No I18N
         ApiFactoryProvider.getFileAccessAPI().deleteFile(filePath);
    }
}
