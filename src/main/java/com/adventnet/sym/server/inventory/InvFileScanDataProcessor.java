/*
 * Consumes queued agent file-scan reports: processData takes the queued payload as a JSON string,
 * parses it, hands it to InvFileScanDataPopulator and logs the elapsed milliseconds. Null queue
 * data is logged and skipped. JSON parse errors and database errors are logged rather than
 * rethrown, so one bad payload does not stop the queue.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.persistence.DataAccessException;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;

import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class InvFileScanDataProcessor extends DCQueueDataProcessor{

    Logger logger = Logger.getLogger("InvFileScanLogger");
    private String sourceClass = "InvFileScanDataProcessor";
    @Override
    public void processData(DCQueueData qData) {
        String sourceMethod = "processData";
        JSONObject fileTypeJsonObj = null;
        String fileTypeJsonString = null;
        
        if (qData == null) {
            SyMLogger.warning(logger, sourceClass, sourceMethod,"Data is empty or null: " + qData);
            return;
        }
        SyMLogger.info(logger, sourceClass, sourceMethod,"Processing started for : " + qData.fileName);
        Long startTime = System.currentTimeMillis();
        fileTypeJsonString = (String) qData.queueData;
        try{
            fileTypeJsonObj = new JSONObject(fileTypeJsonString);
            new InvFileScanDataPopulator().populateFileTypeData(fileTypeJsonObj);
        }catch(JSONException e){
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception Occured while trying to build the JSON Object from the JSON string sent by agent", e);
        }
        catch(DataAccessException e){
            SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException occurred while populating the computer file scan data", e);
        }
        // Elapsed time is logged even when parsing or population failed, because both catch blocks
        // fall through to here.
        Long endTime = System.currentTimeMillis();
        SyMLogger.info(logger, sourceClass, sourceMethod,"Total Processing Time: " + (endTime - startTime));
    }

}
