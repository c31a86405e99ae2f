/*
 * Counts events per calendar month in a tracking parameter stored as a JSON string whose keys are
 * month-year stamps and whose values are integer totals. fetchMeTrackingData reads and parses the
 * stored string through METrackerUtil, and addOrUpdateMeTrackingData reads it, adds to the current
 * month's total and writes the whole object back under the same key.
 */
package com.me.devicemanagement.onpremise.server.pushnotification;

import com.me.devicemanagement.onpremise.server.metrack.METrackerUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class FcmMETrackerUtil {
    private static final Logger logger = Logger.getLogger("PushNotificationLogger");
    public static JSONObject fetchMeTrackingData(String paramKey)
    {
        JSONObject meTrackingData=new JSONObject();
        Properties meTrackingDataProp = METrackerUtil.getMETrackParams(paramKey);
        try
        {
            // An empty Properties result means nothing is stored yet, so the empty object built
            // above is returned.
            if(!meTrackingDataProp.isEmpty())
            {
                String meTrackingDataString = meTrackingDataProp.getProperty(paramKey);
                meTrackingData = new JSONObject(meTrackingDataString);
            }
        } catch (JSONException e)
        {
            logger.log(Level.WARNING,"Exception while fetching Me tracking data for FCM");
            // A stored value that cannot be parsed is treated as empty, so the next update
            // overwrites it with only the current month's count.
            meTrackingData = new JSONObject();
        }
        return meTrackingData;
    }

    public static void addOrUpdateMeTrackingData(String paramKey,int incrementBy)
    {
        // The key is two-digit month, a dash and two-digit year, so all updates within one month
        // add to the same entry.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM-yy");
        String date = simpleDateFormat.format(new Date());
        int count = 0;
        try
        {
            JSONObject meTrackingData=fetchMeTrackingData(paramKey);
            if(meTrackingData.has(date))
            {
                count = meTrackingData.getInt(date);
            }
            // A missing key counts from 0; with 5 stored and incrementBy 2 the entry becomes 7,
            // and a negative incrementBy lowers it.
            meTrackingData.put(date,count+incrementBy);
            METrackerUtil.addOrUpdateMETrackParams(paramKey,meTrackingData.toString());
        } catch (JSONException e)
        {
            logger.log(Level.WARNING,"Exception thrown while updating FCM ME Tracking data: ",e);
        }
    }
}
