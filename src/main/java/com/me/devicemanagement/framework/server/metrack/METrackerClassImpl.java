/*
 * Builds one merged map of tracker entries. It reads each module's properties file for a tracker
 * class name, then calls that class's addTrackers by reflection and combines the results.
 * getInstance hands out a single lazily created instance, and each addTrackers call replaces that
 * instance's map before filling it.
 */
package com.me.devicemanagement.framework.server.metrack;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class METrackerClassImpl {

    private static METrackerClassImpl       dmTrackerClass = null;
    private HashMap<String, String>         trackerHash;
    private static final Logger LOGGER = Logger.getLogger("METrackLog");

    public static METrackerClassImpl getInstance() {
        if (dmTrackerClass == null) {
            dmTrackerClass = new METrackerClassImpl();
        }
        return dmTrackerClass;
    }

    public HashMap<String, String> addTrackers(){
        // A fresh map is made on every call, so entries from an earlier call are dropped rather
        // than merged.
        trackerHash = new HashMap<>();
        try {
            DataObject modules          = SyMUtil.getPersistence().get("Module", (Criteria) null);
            List<String> keys           = new ArrayList<>();
            Iterator modulesItr         = modules.getRows("Module");
            // Collect the tracker class named in each module's conf/<module>/metrack.properties
            while(modulesItr.hasNext())
            {
                Row row                 = (Row) modulesItr.next();
                String mName            = (String) row.get("MODULENAME");
                // Example: module X resolves to the server home plus conf/X/metrack.properties;
                // modules without that file are passed over.
                String moduleMEFile     = ApiFactoryProvider.getUtilAccessAPI().getServerHome() + File.separator + "conf" + File.separator + mName + File.separator + "metrack.properties";
                File moduleFile         = new File(moduleMEFile);
                if (moduleFile.exists()) {
                    Properties properties = new Properties();
                    try (FileInputStream in = new FileInputStream(moduleFile)) {
                        properties.load(in);
                    }
                    // Files lacking the metrack.class key add nothing; a class named by two
                    // modules is listed, and later invoked, twice.
                    if(properties.get("metrack.class") != null){
                        keys.add((String)properties.get("metrack.class"));
                    }
                }
            }
            for(String key : keys) {
                try {
                    Class target        = Class.forName(key);
                    Method method       = target.getDeclaredMethod("addTrackers");
                    // The method must be declared directly on that class with no parameters, and
                    // runs on a new instance made by the no-argument constructor. On a duplicate
                    // key, a later class's value replaces an earlier one.
                    trackerHash.putAll((HashMap) method.invoke((target.newInstance())));
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "Error in retrieving trackers from class " + key, ex);
                }
            }
        } catch (Exception ex) {
            // A failing module file stops the rest. The map keeps whatever was added before
            // the failure.
            LOGGER.log(Level.SEVERE, "Error in retrieving Module Tracker Classes",ex);
        }
        return trackerHash;
    }
}
