package com.me.devicemanagement.framework.server.csv;

import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.util.Properties;

import org.json.simple.JSONObject;

/**
 * The background part of a CSV import, run by the scheduler: the task's properties (customerID, the
 * customer whose import it is, and userID, the user who started it, among them) are handed to the operation
 * as a JSON object.
 */
public abstract class CSVTask implements SchedulerExecutionInterface {

    /** The customer whose import runs. */
    protected Long customerID;

    /** The user who started the import. */
    protected Long userID;

    @Override
    public void executeTask(Properties taskProps) {
        Object customer = taskProps.get("customerID");
        customerID = customer == null ? null : Long.valueOf(customer.toString());
        Object user = taskProps.get("userID");
        userID = user == null ? null : Long.valueOf(user.toString());
        JSONObject jsonObject = new JSONObject();
        for (String name : taskProps.stringPropertyNames()) {
            jsonObject.put(name, taskProps.getProperty(name));
        }
        if (customerID != null) {
            jsonObject.put("customerID", customerID);
        }
        if (userID != null) {
            jsonObject.put("userID", userID);
        }
        try {
            performOperation(jsonObject);
        } catch (Exception ex) {
            throw new IllegalStateException("CSV import task " + getClass().getName() + " failed", ex);
        }
    }

    protected abstract void performOperation(JSONObject jsonObject) throws Exception;
}
