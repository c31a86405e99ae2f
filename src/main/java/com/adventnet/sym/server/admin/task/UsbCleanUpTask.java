/*
 * Runs USB record cleanup on a schedule by delegating to USBDataUtil. Any exception is logged as a
 * warning instead of reaching the scheduler.
 */
package com.adventnet.sym.server.admin.task;

import com.adventnet.sym.server.usb.USBDataUtil;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UsbCleanUpTask implements SchedulerExecutionInterface
{
    private Logger logger = Logger.getLogger(UsbCleanUpTask.class.getName());
    private static String sourceClass = UsbCleanUpTask.class.getName();
    
    public UsbCleanUpTask()
    {

    }
    
     @Override
    public void executeTask(Properties properties)
    {
        try
        {
            logger.log(Level.INFO,"CleanUpUsbRecords() is going to execute from UsbCleanUpTask...");
            // All cleanup logic lives in USBDataUtil; this task adds only logging and exception
            // handling.
            USBDataUtil.getInstance().CleanUpUsbRecords();
        }
        catch(Exception ex)
        {
            logger.log(Level.WARNING,"Caught exception while cleaning up usb record history in UsbCleanUpTask",ex);
        }
        
    }
}
