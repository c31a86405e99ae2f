/*
 * Singleton that builds one JSON log record per thread and writes it as a single INFO line. Call
 * initializeLogObject first, add a nested object before putting data into it, then persistLog,
 * which also clears the thread's record.
 */
package com.adventnet.sym.server.inventory;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class InvLogger {

    private static final InvLogger invLogger=new InvLogger();
    private final ThreadLocal<JSONObject> logObject=new ThreadLocal<>();
    Logger logger = Logger.getLogger("InvDataPopulationLog");

    public static InvLogger getInstance(){
        return invLogger;
    }

    public InvLogger initializeLogObject(){
        this.logObject.set(new JSONObject());
        return invLogger;
    }

    public void addNestedObject(String nestedObjectKey){
        logObject.get().put(nestedObjectKey,new JSONObject());
    }

    public void addDataToNestedObject(String nestedObjectName, String key, Object value){
        logObject.get().getJSONObject(nestedObjectName).put(key,value);
    }

    public JSONObject getLogObject() {
        return logObject.get();
    }

    public void persistLog(){
            logger.log(Level.INFO, getLogObject().toString());
            // Removing the value means the next use on this thread needs initializeLogObject
            // again.
            logObject.remove();
    }

}
