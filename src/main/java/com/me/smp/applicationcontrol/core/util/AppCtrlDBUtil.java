package com.me.smp.applicationcontrol.core.util;

import com.adventnet.ds.query.DataSet;

import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Database helpers of application control.
 */
public class AppCtrlDBUtil {

    private static final Logger LOGGER = Logger.getLogger("AppCtrlLogger");

    /**
     * Closes the data set and then the connection, either of which may be null; a failure to close is
     * logged under the caller's method name and not thrown.
     */
    public void safelyClosingConnection(DataSet dataSet, Connection connection, String sourceMethod) {
        try {
            if (dataSet != null) {
                dataSet.close();
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, sourceMethod + " : cannot close the data set", ex);
        }
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, sourceMethod + " : cannot close the connection", ex);
        }
    }
}
