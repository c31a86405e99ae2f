/*
 * Implements the offline breach notification service on top of the core utility singleton. Reads
 * return the stored info map as the utility builds it. Writes take the "emailAddress" list from
 * the request body, remove duplicates while keeping their first-seen order, reject an empty result
 * and store the rest. Both methods let an APIException pass through unchanged and log any other
 * exception before wrapping it as GENERIC0002 with its message.
 */
package com.me.ems.onpremise.security.breachnotification.core.api.v1.service;

import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.onpremise.security.breachnotification.core.OfflineBreachNotificationCoreUtil;
import com.me.ems.onpremise.security.breachnotification.core.OfflineBreachNotificationService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class OfflineBreachNotificationServiceImpl implements OfflineBreachNotificationService {
    private static Logger logger =Logger.getLogger("SecurityLogger");
    @Override
    public Map getOfflineNotificationDetails() throws APIException {
        try
        {
            // The map comes back from the utility as is, with no copying or filtering here.
            Map resultMap=OfflineBreachNotificationCoreUtil.getInstance().getOfflineBreachNotifyInfo();
            return resultMap; 
        }catch (APIException apiEx)
        {
            // Rethrowing as is keeps the specific error code set deeper down, instead of replacing
            // it with the generic one below.
            throw apiEx;
        }catch (Exception exp)
        {
            logger.log(Level.SEVERE, "Exception occurred while fetching OfflineBreachNotificationDetails",exp);
            throw new APIException("GENERIC0002",exp.getMessage()); 
        }
    }

    @Override
    public Map setOfflineNotificationDetails(Map notificationDetails, HttpServletRequest httpServletRequest) throws APIException {
        Map resultMap=new HashMap<>();
        try
        {
            // If the key is missing this is null, and building the set below then throws. The
            // generic catch turns that into GENERIC0002.
            ArrayList emailArray = (ArrayList) notificationDetails.get("emailAddress");
            // Remove duplicate addresses while keeping their order
            LinkedHashSet<String> hashEmailSet=new LinkedHashSet<>(emailArray);
            // For example, ["a@x", "b@x", "a@x"] becomes ["a@x", "b@x"].
            emailArray=new ArrayList<>(hashEmailSet);
            // The check runs after deduplication, so an empty list from the client fails here
            // before anything is stored.
            if(emailArray.isEmpty()){
                throw new APIException("GENERIC0002","Email Id not present");
            }
            OfflineBreachNotificationCoreUtil.getInstance().updateOfflineNotifyMailIdsDetails(emailArray);
            // The result is a fixed confirmation map; nothing read back from storage is returned.
            resultMap.put("notificationMessage","Details Successfully Updated");
            return resultMap;
        }catch (APIException apiEx)
        {
            throw apiEx;
        }catch (Exception exp)
        {
            logger.log(Level.SEVERE, "Exception occurred while posting OfflineBreachNotificationDetails",exp);
            throw new APIException("GENERIC0002",exp.getMessage());
        }
    }
}
