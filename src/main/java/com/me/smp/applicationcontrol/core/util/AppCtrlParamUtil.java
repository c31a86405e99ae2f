package com.me.smp.applicationcontrol.core.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Application control's parameters (AppCtrlParams, name to value).
 */
public class AppCtrlParamUtil {

    private static final Logger LOGGER = Logger.getLogger("AppCtrlLogger");

    /** The parameter's value; null when it is not set or cannot be read. */
    public static String getAppCtrlParameter(String paramName) {
        try {
            DataObject dataObject = SyMUtil.getPersistence().get("AppCtrlParams", new Criteria(Column.getColumn("AppCtrlParams", "PARAM_NAME"), paramName, 0));
            return dataObject.isEmpty() ? null : (String) dataObject.getFirstValue("AppCtrlParams", "PARAM_VALUE");
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot read application control parameter " + paramName, ex);
            return null;
        }
    }
}
