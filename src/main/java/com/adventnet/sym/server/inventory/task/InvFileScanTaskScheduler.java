/*
 * Scheduled job that regenerates file-scan rule metadata for the customer that its scheduler entry
 * belongs to. It loads the task details by schedulerClassID and takes the customer from the
 * TaskToCustomerRel row. For each managed domain of that customer it updates the InvFileScanRules
 * metadata and generates that domain's metadata, then builds the customer's master metadata once
 * after all domains.
 */
package com.adventnet.sym.server.inventory.task;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.me.dc.server.factory.SoMApiFactoryProvider;
import com.me.dc.som.core.DcMetaDataObject;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.task.DeviceMgmtTaskUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InvFileScanTaskScheduler implements SchedulerExecutionInterface
{
    private Logger logger = Logger.getLogger("InvFileScanLog");

    public InvFileScanTaskScheduler()
    {
    }

    public void executeTask(Properties taskProps)
    {
        logger.log(Level.INFO, "File Scan Scheduled Task was invoked");
        // Read outside the try: a missing or non-numeric value throws NumberFormatException and a
        // non-String value throws ClassCastException, and neither is caught here.
        Long schedulerClassID = Long.valueOf((String) taskProps.get("schedulerClassID")).longValue();
        Long customerID = null;
        try
        {
            DeviceMgmtTaskUtil taskUtil = DeviceMgmtTaskUtil.getInstance();
            DataObject taskDetailsDO = taskUtil.getSchTaskDetailsDO(schedulerClassID);
            if (taskDetailsDO.containsTable("TaskToCustomerRel"))
            {
                Row taskToCustRelRow = taskDetailsDO.getRow("TaskToCustomerRel");
                if (taskToCustRelRow != null)
                {
                    customerID = (Long) taskToCustRelRow.get("CUSTOMER_ID");
                }
            }
            // Without a TaskToCustomerRel table or row the customer stays null and no metadata is
            // generated.
            if (customerID != null)
            {
                List managedDomains = SoMUtil.getInstance().getAllManagedDomainProp(customerID);
                // Every domain is handled before the master metadata below; with no managed
                // domains only the master metadata is generated.
                for(int s=0; s < managedDomains.size(); s++){
                    Properties managedDomainProps = (Properties)managedDomains.get(s);
                    String domainName = (String)managedDomainProps.get("DOMAIN_NETBIOS_NAME");
                    SoMApiFactoryProvider.getDcMetaDataAPI().addOrUpdateMetaData("InvFileScanRules",customerID.longValue(),domainName);
                    // The metadata object covers just this one domain and the InvFileScanRules
                    // entry.
                    DcMetaDataObject metaDataObject = new DcMetaDataObject(customerID,new HashSet(Arrays.asList(new String[]{domainName})),Boolean.FALSE,Boolean.TRUE,new String[]{"InvFileScanRules"},"INVENTORY");
                    DCMetaDataUtil.getInstance().generateMetaData(metaDataObject);

                }
                SoMApiFactoryProvider.getDcMetaDataAPI().generateMasterMetaData(customerID);
            }

        }
        catch (SyMException e)
        {
            // Only SyMException and DataAccessException are caught and logged; other exceptions
            // leave the method, and domains handled before a failure keep their updated metadata.
            logger.log(Level.INFO, "Execption Occured while updating Meta Data Param", e);
        }
        catch (DataAccessException e)
        {
            logger.log(Level.INFO, "Execption Occured while executing file type scan scheduler task", e);
        }
    }
}
