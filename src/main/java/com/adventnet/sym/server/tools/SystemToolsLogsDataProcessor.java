/*
 * Deletes stored System Tools log files when computers or a domain are removed, driven by queue
 * items. processData routes each item by its numeric type to one of two private handlers, which
 * parse the payload and pass the resulting resource ids or the customer id and domain name to
 * SystemToolsLogUtil. Any exception from a handler is caught and logged at SEVERE, so a bad item
 * never leaves processData.
 */
package com.adventnet.sym.server.tools;

import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemToolsLogsDataProcessor extends DCQueueDataProcessor
{
    private static final Logger SYS_LOGGER = Logger.getLogger("SYS_LOGGER");
    
    @Override
    public void processData(DCQueueData qData)
    {
        final String sourceMethod = "SystemToolsLogsDataProcessor::processData";
        try {
            // 100: computers deleted, 101: domain deleted
            if (qData.queueDataType == 100) {
                handleDeletedComputers(qData);
            } else if (qData.queueDataType == 101) {
                handleDeletedDomain(qData);
            } else {
                SYS_LOGGER.log(Level.SEVERE,
                        "{0} Unidentified data type to process System Tools Log data", sourceMethod);
            }

        } catch (final Exception e) {
            // Because this catch wraps the whole dispatch, a parse failure partway through a
            // computer list skips the remaining ids in that item.
            SYS_LOGGER.log(Level.SEVERE,
                    "{0} -> Exception on processing System Tools Queue data - {1}", new Object[] {
                            sourceMethod, e });
        }
    }

    private void handleDeletedComputers(final DCQueueData dcQueueData)
    {
        final String sourceMethod = "SystemToolsLogsDataProcessor::handleDeletedComputer";
        SYS_LOGGER.log(Level.INFO, "{0} Started to process System Tools Log Queue delete computer data",sourceMethod);
        List<String> resourceList = new ArrayList<String>();
        if (dcQueueData.queueData != null) {
            // The list's string form has its brackets stripped and is split on commas. For
            // example, "[101, 102]" gives "101" and " 102" (trimmed when parsed).
            final String ids = dcQueueData.queueData.toString().replace("[", "").replace("]", "");
            if (!ids.trim().isEmpty()) {
                // Arrays.asList gives a fixed-size list backed by the split array, which is only
                // read below.
                resourceList = Arrays.asList(ids.split(","));
            }
        }
        // The list is empty when queueData is null or holds no ids.
        if (!resourceList.isEmpty()) {
            for(String resourceID:resourceList){
                // An empty element, as from "[101,,102]", trims to "" and makes parseLong throw
                // NumberFormatException, which processData catches.
                SystemToolsLogUtil.deleteLogFilesForResource(Long.parseLong(resourceID.trim()));
            }
        } else {
            SYS_LOGGER.log(Level.INFO,"{0} No resourceIDs found!!",sourceMethod);
        }
    }

    private void handleDeletedDomain(final DCQueueData dcQueueData) throws JSONException
    {
        final String sourceMethod = "SystemToolsLogsDataProcessor::handleDeletedDomain";
        SYS_LOGGER.log(Level.INFO, "{0} Started to process System Tools Log Queue delete domain data",sourceMethod);
        if (dcQueueData.queueData != null) {
            // The payload's string form must be JSON object text, for example
            // {"customerId":5,"domainName":"corp"}.
            JSONObject domainProps = new JSONObject(String.valueOf(dcQueueData.queueData));
            // Going through String.valueOf accepts customerId as either a JSON number or a numeric
            // string; a missing key makes get throw JSONException.
            Long customerId = Long.parseLong(String.valueOf(domainProps.get("customerId")));
            // A domainName that is not a JSON string makes this cast throw ClassCastException,
            // logged by processData.
            String domainName = (String) domainProps.get("domainName");
            if(customerId != null && domainName!=null){
                SystemToolsLogUtil.deleteLogFilesForDomain(customerId,domainName);
            }
        } else {
            SYS_LOGGER.log(Level.INFO,"{0} Domain data is null!!",sourceMethod);
        }
    }
}
