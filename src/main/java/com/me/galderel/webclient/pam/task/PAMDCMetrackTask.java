/*
 * Runs as a scheduled task that turns queued PAM iframe events into persistent counters.
 * Properties carry "taskName" and "errorCode". Only the PAM_IFRAME_TRACK task is handled, and each
 * of four error codes picks the integration parameter whose stored count goes up by one.
 */
package com.me.galderel.webclient.pam.task;

import com.me.galderel.server.mesolutions.util.SolutionUtilImpl;
import com.me.galderel.webclient.pam.constants.PAMDCIntegrationConstants;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.util.Properties;

public class PAMDCMetrackTask implements SchedulerExecutionInterface {
    @Override
    public void executeTask(Properties props) {
        // Empty properties, a missing taskName or any other task name leave the counters
        // untouched.
        if (props.isEmpty()) {
            return;
        }
        String taskName = props.containsKey("taskName")?props.getProperty("taskName"):null;
        if(taskName!=null) {
            if (taskName.equals(PAMDCIntegrationConstants.PAM_IFRAME_TRACK)) {
                updatePAMIframeCount(props);
            }
        }
    }

    private void updatePAMIframeCount(Properties props){
        // The error code may arrive as an Integer, as addMETrackData puts it, or as a string,
        // because it is read through toString. An absent key throws NullPointerException here.
        int errorCode = Integer.parseInt(props.get(PAMDCIntegrationConstants.ERROR_CODE).toString());
        // Codes without a case, such as STATUS_SUCCESS, are ignored and no counter changes.
        switch(errorCode){
            case PAMDCIntegrationConstants.STATUS_IFRAME_ACCESSED:
                icreaseAccessCount(PAMDCIntegrationConstants.PAM_DC_IFRAME_COUNT);
                break;
            case PAMDCIntegrationConstants.STATUS_ACP_NOT_ENABLED:
                icreaseAccessCount(PAMDCIntegrationConstants.PAM_DC_IFRAME_NO_ACP_ERR_COUNT);
                break;
            case PAMDCIntegrationConstants.STATUS_USER_NOT_AVAILABLE:
                icreaseAccessCount(PAMDCIntegrationConstants.PAM_DC_IFRAME_NO_USER_ERR_COUNT);
                break;
            case PAMDCIntegrationConstants.STATUS_USER_NOT_ACCESSIBLE:
                icreaseAccessCount(PAMDCIntegrationConstants.PAM_DC_IFRAME_NO_ACCESS_ERR_COUNT);
                break;
        }
    }

    /**
     * Counters are stored as decimal strings. An absent value starts at "1", and a stored "5"
     * becomes "6". The read and the write are two separate calls, so the increment is not atomic.
     */
    private void icreaseAccessCount(String paramName){
        String count = SolutionUtilImpl.getInstance().getIntegrationParamsValue(paramName);
        count =count==null?String.valueOf(1):String.valueOf(Long.parseLong(count)+1);
        SolutionUtilImpl.getInstance().updateIntegrationParameter(paramName,count);

    }
}
