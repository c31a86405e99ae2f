package com.me.galderel.server.task;

import com.adventnet.sym.server.util.DBUtil;
import com.me.dcop.home.core.GaldeRelHomePageHandler;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.io.File;
import java.io.FileReader;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * The weekly reminder of a corrupted database that the home page schedules (WeeklyDBCorruptionEmail)
 * when it first finds one: while logs/corruptionInfo.json still lists a corruption of the
 * PostgreSQL database, the corruption mail goes out again. The corruption is read as the home page
 * reads it: ids 1 and 8 are index corruption, id 2 page corruption, and the last entry found names
 * the mail.
 */
public class WeeklyCorruptionEmailTask implements SchedulerExecutionInterface {

    private static final Logger LOGGER = Logger.getLogger(GaldeRelHomePageHandler.class.getName());

    @Override
    public void executeTask(Properties taskProps) {
        String corruption = getCorruptionFound();
        LOGGER.log(Level.INFO, "Weekly corruption mail task: corruption found {0}", corruption);
        if (corruption != null) {
            GaldeRelHomePageHandler.sendMail(corruption);
        }
    }

    /** "Index_Corruption", "Page_Corruption", or null when no corruption of the PostgreSQL database is listed. */
    static String getCorruptionFound() {
        File jsonFile = new File(System.getProperty("server.home") + File.separator + "logs" + File.separator + "corruptionInfo.json");
        if (!jsonFile.exists() || !DBUtil.getActiveDBName().equals("postgres")) {
            return null;
        }
        String corruption = null;
        try (FileReader reader = new FileReader(jsonFile)) {
            JSONArray current = (JSONArray) ((JSONObject) new JSONParser().parse(reader)).get("current");
            for (Object entry : current) {
                int id = Integer.parseInt(((JSONObject) entry).get("id").toString());
                if (id == 8 || id == 1) {
                    corruption = "Index_Corruption";
                }
                if (id == 2) {
                    corruption = "Page_Corruption";
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception occured while reading the corruptionInfo.json file ", e);
        }
        return corruption;
    }
}
