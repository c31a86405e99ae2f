package com.adventnet.sym.server.agent;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The agents' reports of attempts to uninstall the agent against its protection setting
 * (SecurityStatusUpdateServlet, action 31). Each report is kept as the agent sent it, with the time
 * it came, in AgentSecSettingStatus.
 */
public class AgentSecStatusUpdater {

    private static final Logger LOGGER = Logger.getLogger("AgentSecStatusLogger");

    private static AgentSecStatusUpdater instance = null;

    public static synchronized AgentSecStatusUpdater getInstance() {
        if (instance == null) {
            instance = new AgentSecStatusUpdater();
        }
        return instance;
    }

    /** Stores the report; text that is not a JSON object is refused with an exception. */
    public void updateAgentSecSettingStatus(String jsonString) throws Exception {
        JSONObject report = new JSONObject(jsonString);
        DataObject dataObject = new WritableDataObject();
        Row row = new Row("AgentSecSettingStatus");
        row.set("STATUS_DATA", report.toString());
        row.set("RECEIVED_TIME", System.currentTimeMillis());
        dataObject.addRow(row);
        SyMUtil.getPersistence().add(dataObject);
        LOGGER.log(Level.INFO, "Agent uninstall attempt report stored");
    }
}
