package com.me.dc.configuration.api.v1.service.config;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.core.Configuration;
import com.me.dc.tools.systemtools.api.v1.service.STSchedulerConfig;
import com.me.dc.tools.systemtools.core.SystemTools;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Windows scheduler configuration (128): a scheduled task that runs the application the form names. The task and
 * its schedule are kept in SchedulerConfig and the tables below it as the system tools' scheduler (STSchedulerConfig)
 * writes and reads them; the application's name and arguments are the form's.
 */
public class SchedulerConfig implements Configuration {

    private static Logger configActionlog = Logger.getLogger("ConfigActionLogger");

    private final STSchedulerConfig schedule = new STSchedulerConfig();
    private String applicationName = "";
    private String applicationArgs = "";

    @Override
    public void setConfigProps(LinkedHashMap configHash, Properties props) throws DCAPIException {
        schedule.setConfigProps(configHash, props);
        applicationName = configHash.get(STSchedulerConfig.APPLN_NAME) == null ? "" : configHash.get(STSchedulerConfig.APPLN_NAME).toString();
        applicationArgs = configHash.get(STSchedulerConfig.APPLN_ARGS) == null ? "" : configHash.get(STSchedulerConfig.APPLN_ARGS).toString();
    }

    @Override
    public DataObject getDataObject(Configuration[] configDetails, DataObject dataObject) throws SyMException, DataAccessException {
        SystemTools[] schedules = new SystemTools[configDetails.length];
        for (int i = 0; i < configDetails.length; i++) {
            schedules[i] = ((SchedulerConfig) configDetails[i]).schedule;
        }
        dataObject = schedule.getDataObject(schedules, dataObject);
        // The scheduler writes one application row a task, in the order of the tasks.
        Iterator applnRows = dataObject.getRows("SchedulerApplnConfig");
        for (int i = 0; i < configDetails.length && applnRows.hasNext(); i++) {
            Row applnRow = (Row) applnRows.next();
            applnRow.set("APPLN_NAME", ((SchedulerConfig) configDetails[i]).applicationName);
            applnRow.set("APPLN_ARGS", ((SchedulerConfig) configDetails[i]).applicationArgs);
            dataObject.updateRow(applnRow);
        }
        configActionlog.log(Level.INFO, "Config DO constructed for Scheduler Configuration...");
        return dataObject;
    }

    @Override
    public ArrayList populateConfigDetails(DataObject configDO) throws SyMException, DataAccessException {
        ArrayList configDetailsArray = new ArrayList();
        if (!configDO.isEmpty()) {
            configDetailsArray.add(schedule.populateConfigDetails(configDO));
        }
        return configDetailsArray;
    }
}
