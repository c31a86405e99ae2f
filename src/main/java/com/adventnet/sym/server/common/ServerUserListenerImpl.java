/*
 * Purges a deleted user's email addresses from the stored notification recipients of three
 * modules: server startup failure, scheduled database backup and maintenance window. For each
 * module the recipient rows are loaded and each comma-separated address string is rewritten. The
 * deleted addresses are either dropped or, when the event carries an alternate email, replaced by
 * that address. The data object is written back only if some row changed, and rows left with no
 * address are deleted. Exceptions are logged and swallowed rather than passed back to the event
 * source.
 */
package com.adventnet.sym.server.common;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.AbstractUserListener;
import com.me.devicemanagement.framework.server.authentication.UserEvent;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class  ServerUserListenerImpl extends AbstractUserListener
{
    private  static Logger logger = Logger.getLogger(ServerUserListenerImpl.class.getName());
    /**
     * Plain and admin user deletions run the same cleanup.
     */
    @Override
    public void userDeleted(UserEvent userEvent) {
        handleForUserDeletion(userEvent);
    }
    
    @Override
    public void adminUserDeleted(UserEvent userEvent) {
        handleForUserDeletion(userEvent);
    }
    
    /**
     * Builds one removal list for the user and applies it to each module in turn, so a failure in
     * one module is logged inside that call and does not stop the others.
     */
    public void handleForUserDeletion(UserEvent userEvent) {
        try{
            logger.log(Level.INFO, "########################### Entering for server user delete listener! ######################");
            HashMap userContactInfo = userEvent.userContactInfo;
            String emailID = (String)userContactInfo.get("EMAILID");        
            // When the event supplies a list, the primary address is appended to that same list
            // object from the event map rather than to a copy.
            List doRemoveEmailList = userContactInfo.containsKey("additionalEmailIDsList")?(ArrayList)userContactInfo.get("additionalEmailIDsList"):new ArrayList<>();  
            String alternateEmail = (String)userContactInfo.get("alternateEmail");
            // If EMAILID is absent this adds null, which the null check when building the
            // lowercase list later skips.
            doRemoveEmailList.add(emailID);
            logger.log(Level.INFO, "Going to remove server startup failure email notification.");
            this.removeORReplaceEmailFromEMailAddrTble("ServerStartupFailure", alternateEmail, doRemoveEmailList);
            logger.log(Level.INFO, "Going to remove schedule db backup email notification.");
            this.removeORReplaceEmailFromEMailAddrTble("DBBackup", alternateEmail, doRemoveEmailList);
            logger.log(Level.INFO, "Going to remove maintenance window email notification.");
            this.removeORReplaceEmailFromEMailAddrTble("MaintenanceWindow", alternateEmail, doRemoveEmailList);
            logger.log(Level.INFO, "########################### Ends for server user delete listener! ######################");
        }catch(Exception e){
            logger.log(Level.SEVERE, "Exception occurred  : ", e);
        }
    }
    
    
    /**
     * Loads the module's EMailAddr rows and rewrites or deletes each affected row in memory, then
     * persists them all with a single DataAccess.update call.
     */
    public void removeORReplaceEmailFromEMailAddrTble(String module, String alternateEmail, List doRemoveEmailList) {
        try{
            DataObject emailAddDO = SyMUtil.getEmailAddDO(module);
            if (emailAddDO != null && !emailAddDO.isEmpty()) {
                boolean updateActionNeeded = false;
                // A null or empty alternate selects pure removal, and any other value selects
                // replacement.
                boolean isReplaceAction = alternateEmail != null && !alternateEmail.equalsIgnoreCase("");  
                List<String> lowerRemoveList = new ArrayList<>();
                for (Object removeEmail : doRemoveEmailList) {
                    if (removeEmail != null) {
                        lowerRemoveList.add(removeEmail.toString().toLowerCase());
                    }
                }
                Iterator rows = emailAddDO.getRows("EMailAddr");
                while (rows.hasNext()) {
                    Row emailRow = (Row)rows.next();
                    // The stored list and the entries of doRemoveEmailList are both lowercased
                    // before matching, since List.contains is exact.
                    String emailAddressInTable = emailRow.get("EMAIL_ADDR").toString().toLowerCase(); 
                    // The result is built from the lowercased string, so any changed row is saved
                    // in lowercase. Whitespace around commas is trimmed, so a row such as "a, b"
                    // with no match still differs and is rewritten as "a,b".
                    String newEmailAddress = isReplaceAction ? this.replaceEmailAddress(emailAddressInTable, lowerRemoveList, alternateEmail) : removeEmailAddress(emailAddressInTable, lowerRemoveList);    
                    if (!emailAddressInTable.equalsIgnoreCase(newEmailAddress) && newEmailAddress.equalsIgnoreCase("")) {
                        emailAddDO.deleteRow(emailRow);
                        updateActionNeeded = true;
                        continue;
                    }
                    if (!emailAddressInTable.equalsIgnoreCase(newEmailAddress)) {
                        emailRow.set("EMAIL_ADDR", newEmailAddress);
                        emailAddDO.updateRow(emailRow);
                        updateActionNeeded = true;
                    }
                }
                // Skips the database write when no row was deleted or changed.
                if (updateActionNeeded) {
                    DataAccess.update(emailAddDO);
                    logger.log(Level.INFO, "Email address removed for '" + module + "' module.");
                } else {
                    logger.log(Level.INFO, "There are no action required for '" + module + "' module.");
                }
            }else{
                logger.log(Level.INFO, "No rows found for '" + module + "' module.");
            }
        }catch(Exception e){
            logger.log(Level.SEVERE, "Exception occurred  : ", e);
        }
    }
    
    /**
     * Only the first matching entry becomes the alternate, keeping its position, and later matches
     * are dropped. For example, "a,b,c" with removal list [a, c] and alternate z gives "z,b". The
     * alternate is inserted as given, without lowercasing.
     */
    public String replaceEmailAddress(String existsEmailAddress, List doRemoveEmailList, String alternateEmail) throws Exception{
        List<String> existsList = Arrays.asList(existsEmailAddress.split(","));
        List<String> newEmailAddress = new ArrayList();
        boolean alternateEmailAdded = false;
        for (String existsEmail : existsList) {
            String email = existsEmail.trim();
            if (doRemoveEmailList.contains(email)) {
                if (alternateEmailAdded) continue;
                newEmailAddress.add(alternateEmail);
                alternateEmailAdded = true;
                continue;
            }
            newEmailAddress.add(email);
        }
        return listToString(newEmailAddress);
    }
    
    /**
     * Keeps each trimmed entry not in the removal list, so "a, b" with removal list [a] gives "b",
     * and [a, b] gives "".
     */
    public String removeEmailAddress(String existsEmailAddress, List doRemoveEmailList) throws Exception{
        List<String> existsList = Arrays.asList(existsEmailAddress.split(","));
        List<String> newEmailAddress = new ArrayList();
        for (String existsEmail : existsList) {
            String email = existsEmail.trim();
            if (doRemoveEmailList.contains(email)) continue;
            newEmailAddress.add(email);
        }
        return listToString(newEmailAddress);
    }
    
    /**
     * Joins with a bare comma and no spaces, and an empty list yields "".
     */
    public String listToString(List<String> list) throws Exception{
        return StringUtils.join(list.iterator(), ",");
    }
}
