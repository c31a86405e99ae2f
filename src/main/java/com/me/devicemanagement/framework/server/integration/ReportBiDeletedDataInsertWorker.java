package com.me.devicemanagement.framework.server.integration;

import com.me.devicemanagement.framework.server.message.APDeletionMessageListener;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.util.ReportBiDeletedDataUtil;

import java.util.Properties;
import java.util.logging.Level;

/**
 * Scheduled task that records deleted primary-key values for a table. It reads tableName,
 * pkColumnName and pkValue from the task properties. pkValue may be a single value or an Object
 * array, and each value is turned into a string with String.valueOf. Each value is inserted
 * through APDeletionMessageListener together with the current time.
 */
public class ReportBiDeletedDataInsertWorker implements SchedulerExecutionInterface
{
    @Override
    public void executeTask(Properties properties)
    {
        try
        {
            Object pkIdObject = properties.get("pkValue");
            // For example, pkValue {3, 7} gives two inserts, "3" and "7". Any other object,
            // including null, gives one insert; null becomes the string "null".
            if (pkIdObject instanceof Object[])
            {
                Object pkIdArray[] = (Object[]) pkIdObject;
                for (Object pkId : pkIdArray)
                {
                    // The time is read again for each value, so the inserts of one array may carry
                    // different timestamps.
                    APDeletionMessageListener.insertIntoReportBiDeleteData(properties.getProperty("tableName"), properties.getProperty("pkColumnName"), String.valueOf(pkId),System.currentTimeMillis());
                }
                ReportBiDeletedDataUtil.logger.log(Level.INFO, "Asynchronous process for ReportBiDeleted data insertion is started for the table - {0}", properties.getProperty("tableName"));
            }
            else
            {
                APDeletionMessageListener.insertIntoReportBiDeleteData(properties.getProperty("tableName"), properties.getProperty("pkColumnName"), String.valueOf(pkIdObject),System.currentTimeMillis());
                ReportBiDeletedDataUtil.logger.log(Level.INFO, "Asynchronous process for ReportBiDeleted data insertion is started for the table - {0}", properties.getProperty("tableName"));
            }
        }
        catch (Exception e)
        {
            ReportBiDeletedDataUtil.logger.log(Level.SEVERE, "Exception occurred in inserting ata in ReportBiDeletedDataWorker ------> ", e);
        }
    }
    
}
