/*
 * Reacts to user deletions by packing the deleted user's identity, email addresses and managed
 * customers into JSON and posting it to the "sd-user-listener-data" queue. Event type 1 marks a
 * regular user and type 2 an admin. Both delete callbacks go through deleteUserEmailNotification
 * and then addToSWUserQueue, and failures at each level are logged instead of being thrown back to
 * the caller.
 */
package com.adventnet.sym.server.swpackage;

import com.me.devicemanagement.framework.server.authentication.AbstractUserListener;
import com.me.devicemanagement.framework.server.authentication.UserEvent;
import com.me.devicemanagement.framework.server.queue.DCQueue;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SWUserListenerImpl extends AbstractUserListener{

    private static Logger logger = Logger.getLogger(SWUserListenerImpl.class.getName());

    public SWUserListenerImpl() {
        logger.log( Level.INFO, "Registering SWUserListenerImpl.." );
    }
    @Override
    public void userDeleted(UserEvent userEvent) {
        try{
             deleteUserEmailNotification(userEvent,1);
        }
        catch(Exception e){
            logger.log(Level.WARNING,"Exception Occurred while deleting user  : ", e);
        }
    }
    @Override
    public void adminUserDeleted(UserEvent userEvent) {
       // No outer try is needed here because deleteUserEmailNotification catches its own
       // exceptions.
       deleteUserEmailNotification(userEvent,2);
    }
    
    public void deleteUserEmailNotification(UserEvent userEvent,int eventID){
        try{
            JSONObject data = new JSONObject(); 
            data.put("login_id", userEvent.loginID);
            data.put("user_id",userEvent.userID);
            data.put("user_name",userEvent.userName);
            // org.json's put with a null value stores no key, so a user without EMAILID gets no
            // email_id field.
            data.put("email_id",(String) userEvent.userContactInfo.get("EMAILID"));
            // The contact info entry must be an ArrayList or be absent; any other type throws
            // ClassCastException and nothing is queued.
            JSONArray addEmailIdList=new JSONArray((ArrayList)userEvent.userContactInfo.get("additionalEmailIDsList"));            
            data.put("additionalEmailIDsList", addEmailIdList);
            data.put("alternateEmail",(String) userEvent.userContactInfo.get("alternateEmail"));
            JSONArray customersForUserList=new JSONArray(userEvent.managedCustomers);            
            data.put("customersForUserList", customersForUserList);
            
            // Queueing happens only after every field is built, so an exception in any field means
            // no message is posted.
            addToSWUserQueue(data,eventID);
        }
        catch(Exception e){
            logger .log(Level.WARNING,"Exception in deleteUserEmailNotification ", e);
        }
        
    }
    private void addToSWUserQueue(JSONObject data,Integer event)
    {        
        try {           
            DCQueue queue = DCQueueHandler.getQueue("sd-user-listener-data");
            DCQueueData queueData = new DCQueueData();
            // The post time serves both as the queue timestamp and in the file name, so two posts
            // in the same millisecond get the same file name.
            Long postedTime=System.currentTimeMillis();
            queueData.postTime=postedTime;
            queueData.fileName="sd-user-listener-"+postedTime+".txt";
            queueData.queueDataType=event;
            queueData.queueData=data.toString();            
            queue.addToQueue(queueData);
        } catch (Exception e) {            
            logger .log(Level.SEVERE ,"Exception in adding SDUserListener to queue");
        }
        
    }
    
}
