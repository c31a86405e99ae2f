/*
 * Provides user account checks and the import that matches a CSV list of domain and user names
 * against the active users. The static helpers query the persistence layer and log any exception
 * instead of throwing it. processCSVFile validates the headers, loads the active users once, and
 * passes each row to processData. processData sorts each row into matched users, duplicates, or
 * not-found names grouped by domain. It carries the duplicate count in and out, so the caller must
 * keep the returned value for the next row.
 */
package com.me.dcop.uac.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.csv.UEMSCSVReader;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.onpremise.uac.core.CoreUserUtil;

import java.io.BufferedReader;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;

public class UserAccountManagementUtil {
    
    private static Logger logger = Logger.getLogger("UserManagementLogger");
    
    /**
     * Joins AaaUser to AaaLogin and, through AaaUserContactInfo, to AaaContactInfo, and filters
     * USER_ID against a list holding userID and a value from DBUtil. It then scans the contact
     * rows for an EMAILID equal to emailID ignoring case, and the first match ends the scan.
     */
    public static boolean isEmailExistForOtherUser(String emailID, Long userID) {
        boolean isEmailExist = false;
        try {
            SelectQuery emailOtherUserSelectQuery = new SelectQueryImpl(Table.getTable("AaaUser"));
            emailOtherUserSelectQuery.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 2));
            emailOtherUserSelectQuery.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 2));
            emailOtherUserSelectQuery.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, 2));
            emailOtherUserSelectQuery.addSelectColumn(new Column("AaaContactInfo", "*"));
            ArrayList userIdExclusionList = new ArrayList();
            userIdExclusionList.add(userID);
            userIdExclusionList.add(DBUtil.getUVHValue("AaaUser:user_id:3"));
            emailOtherUserSelectQuery.setCriteria(new Criteria(Column.getColumn("AaaUser", "USER_ID"), userIdExclusionList.toArray(), 9));

            DataObject dataObject = SyMUtil.getPersistence().get(emailOtherUserSelectQuery);
            if ((dataObject != null) && (!dataObject.isEmpty())) {
                Iterator iterator = dataObject.getRows("AaaContactInfo");
                while (iterator.hasNext()) {
                    Row userContactRow = (Row) iterator.next();
                    String userEmail = (String) userContactRow.get("EMAILID");
                    // Null or blank stored e-mails are skipped. A null emailID throws here once a
                    // non-blank e-mail is reached, and the catch then returns false.
                    if ((userEmail != null) && (!userEmail.equalsIgnoreCase(""))) {
                        if (emailID.equalsIgnoreCase(userEmail)) {
                            isEmailExist = true;
                            break;
                        }
                    }
                }
            }
            // The result is also stored as the user parameter isEmailExistForOtherUser for userID,
            // so every successful check has this side effect.
            com.me.devicemanagement.onpremise.server.util.SyMUtil.updateUserParameter(userID, "isEmailExistForOtherUser", String.valueOf(isEmailExist));
        } catch (Exception e) {
            // The value returned is whatever was reached before the failure, which is false unless
            // a match was already found.
            logger.log(Level.SEVERE, "Exception in retrieving the isEmailExistForOtherUser data for deleting user", e);
        }
        return isEmailExist;
    }

    /**
     * Compares the address, ignoring case, with SENDER_ADDRESS of the first SmtpConfiguration row.
     * No row gives false, and a null sender address throws and is caught, which also gives false.
     */
    public static boolean isUserMailServerEmailSame(String userEmailAddress) {
        boolean status = false;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SmtpConfiguration"));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (dataObject != null && !dataObject.isEmpty()) {
                Row row = dataObject.getRow("SmtpConfiguration");
                String mailServerEmail = (String) row.get("SENDER_ADDRESS");

                if (mailServerEmail.equalsIgnoreCase(userEmailAddress)) {
                    status = true;
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while validating Email of Mail Server Settings with User Email : ", e);
        }
        return status;
    }

    /**
     * Accepts 5 to 100 characters inclusive: "abcd" (4) fails, "abcde" (5) passes and 101
     * characters fail; null fails.
     */
    public static boolean isUserNameLengthCriteriaPassed(String userName) {
        Boolean lengthCriteria = Boolean.FALSE;
        if(userName != null) {
            int length = userName.length();
            lengthCriteria = (length > 4 && length < 101) ? Boolean.TRUE : Boolean.FALSE;
        }
        return lengthCriteria;
    }
    
    
    /**
     * The returned map always holds duplicateCount and succeededEntries. It holds duplicateEntries
     * only when the count is above zero, and notFoundData only when some names were not found.
     */
    public Map processCSVFile(File userListCSVFile) throws DCAPIException {

        BufferedReader bufferedReader = null;
        UEMSCSVReader csvReader = null;
        String domainHeader = null;
        String userHeader = null;
        int duplicateCount = 0;
        StringBuffer invalidHeadersBuffer = new StringBuffer();
        
        try {
            csvReader = new UEMSCSVReader(userListCSVFile);
            String[] headers = csvReader.getHeaders();
            List<String> DCAPIExceptionErrorParameters = new ArrayList<>();
            // Headers are matched ignoring case, and the spelling found is kept for reading cells.
            // Any other header is collected for rejection, and a repeated header keeps its last
            // occurrence.
            for (String header : headers) {
                if (header.equalsIgnoreCase("Domain Name")) {
                    domainHeader = header;
                } else if (header.equalsIgnoreCase("User Name")) {
                    userHeader = header;
                } else {
                    invalidHeadersBuffer.append(header).append(",");
                }
            }

            if (domainHeader == null) {
                DCAPIExceptionErrorParameters.add("Domain Name");
            }
            if (userHeader == null) {
                DCAPIExceptionErrorParameters.add("User Name");
            }
            // Missing headers are reported before unknown ones; with neither required header
            // present the parameter is "Domain Name,User Name".
            if (!DCAPIExceptionErrorParameters.isEmpty()) {
                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.IMPORT_HEADER_MISSING, 
                        "dc.admin.usermgmt.csv_import.missing_headers", String.join(",", DCAPIExceptionErrorParameters));
            }
            
            if (invalidHeadersBuffer.length() > 0) {
                // The substring drops the trailing comma, so the headers "Domain Name,User
                // Name,Email,Dept" yield "Email,Dept".
                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_CSV_HEADER, 
                        "dc.admin.usermgmt.csv_import.header_name_not_allowed", invalidHeadersBuffer.substring(0, invalidHeadersBuffer.length() - 1));
            }

            Map result = new HashMap();
            Set<Map<String,String>> duplicateEntriesSet = new HashSet();
            List<Map<String, Object>> dataNotFoundList = new ArrayList();
            List<Map<String, Object>> succeededEntries = new ArrayList();
            // Active users are loaded once with no filters, so every row is matched against the
            // same in-memory list.
            ArrayList<Hashtable> activeUsersList = (ArrayList) CoreUserUtil.getActiveUsers(null, null, null, null);
           
            String domainName, userName;
            while (csvReader.readNextWithHeader()) {
                domainName = csvReader.get(domainHeader).trim();
                userName = csvReader.get(userHeader).trim();
                // Rows with both cells blank are skipped; a row with only one blank cell still
                // goes to processData.
                if (StringUtils.isEmpty(domainName) && StringUtils.isEmpty(userName)) {
                    continue;
                }
                duplicateCount = processData(duplicateCount, userName, domainName, activeUsersList, succeededEntries, duplicateEntriesSet, dataNotFoundList);
            }
            result.put("duplicateCount", duplicateCount);
            result.put("succeededEntries", succeededEntries);
            if (duplicateCount > 0) {
                result.put("duplicateEntries", duplicateEntriesSet);
            }
            if (!dataNotFoundList.isEmpty()) {
                result.put("notFoundData", dataNotFoundList);
            }

            logger.log(Level.FINE,"CSV Import users during license upgrade " + succeededEntries);
            return result;

        } catch (DCAPIException e) {
            // The header errors keep their own codes; every other failure becomes a 500 error.
            throw e;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "exception while processing csv file", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        } finally {
            // Closing is done in finally, so the reader is released on success and on each error
            // path; a failure to close is only logged.
            try {
                if (csvReader != null) {
                    csvReader.close();
                }
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception in closing file stream", ex);
            }
        }
    }

    /**
     * Allows one or more ASCII letters, digits, dots, hyphens or underscores and nothing else, so
     * an empty string fails.
     */
    private static boolean isValidUserName(String userName) {

        if (userName.matches("^[a-zA-Z0-9.\\-_]+$")) { //No I18N
            return true;
        }
        return false;
    }
    
    /**
     * Compares user and domain names with each active user, ignoring case, and stops at the first
     * match. A matched entry goes into succeededEntries once; each later row for it raises the
     * count and adds a userName/domainName map to duplicateEntriesSet. Because the set drops equal
     * maps, a user listed three times gives a count of 2 but only one set entry.
     */
    private int processData(int duplicateCount, String userNameToBeChecked, String domainNameToBeChecked, ArrayList<Hashtable> activeUsersList, List<Map<String, Object>> succeededEntries, Set<Map<String,String>> duplicateEntriesSet, List<Map<String, Object>> dataNotFoundList ){
       
        String domainName, loginName;
        boolean userNotFound = true;
        for( Hashtable entry : activeUsersList){
            loginName = (String) entry.get("userName"); //NO I18N
            domainName = (String) entry.get("domainName");//NO I18N
            if(loginName.equalsIgnoreCase(userNameToBeChecked) && domainName.equalsIgnoreCase(domainNameToBeChecked)){
                userNotFound = false;
                // contains relies on Hashtable equality of contents, so it finds the entry added
                // by an earlier row.
                if (succeededEntries.contains(entry)) {
                    ++duplicateCount;
                    Map<String,String> duplicateEntry = new HashMap(2);
                    duplicateEntry.put("userName", loginName);
                    duplicateEntry.put("domainName", domainName);
                    duplicateEntriesSet.add(duplicateEntry);
                } else {
                    entry.put("domainName", domainName);
                    succeededEntries.add(entry);
                }
                break;
            }
        }
        
        // Unmatched names are upper-cased and grouped per domain, each group holding domainName
        // and a users set. For example, the rows "corp,jdoe" then "Corp,JDoe" first create the
        // CORP group holding JDOE, then count one duplicate.
        if(userNotFound){  
            boolean isEntryNotAdded = true;
            userNameToBeChecked = userNameToBeChecked.toUpperCase();
            domainNameToBeChecked = domainNameToBeChecked.toUpperCase();    
            for(Map<String, Object> dataNotFoundMap : dataNotFoundList){
                // Already the domain name exists in list
                boolean isDomainExistsInList = dataNotFoundMap.get("domainName").equals(domainNameToBeChecked);
                if(!isDomainExistsInList) {
                    continue;
                }
                // This cast holds because every group's users set is created as a HashSet below.
                HashSet<String> names = (HashSet) dataNotFoundMap.get("users");
                if(names.contains(userNameToBeChecked)){
                    ++duplicateCount;
                    Map<String, String> duplicateEntry = new HashMap(2);
                    duplicateEntry.put("userName", userNameToBeChecked);
                    duplicateEntry.put("domainName", domainNameToBeChecked);
                    duplicateEntriesSet.add(duplicateEntry);
                } else {
                    // Removing and re-adding moves the updated group to the end of the list; the
                    // break that follows stops the loop before it walks the changed list.
                    dataNotFoundList.remove(dataNotFoundMap);
                     names.add(userNameToBeChecked);
                    dataNotFoundMap.put("users", names);
                    dataNotFoundList.add(dataNotFoundMap);
                }
                isEntryNotAdded = false;
                break;
            }
            // The first unmatched name for a domain starts a new group.
            if(isEntryNotAdded){
                // Domain name not added in the list
                Map<String, Object> dataNotFoundMap = new HashMap(2);
                dataNotFoundMap.put("domainName", domainNameToBeChecked);
                Set<String> userNames = new HashSet<>();
                userNames.add(userNameToBeChecked);
                dataNotFoundMap.put("users", userNames);
                dataNotFoundList.add(dataNotFoundMap);
            }
        }
        
        // The int parameter was only a copy, so the caller must assign this value back.
        return duplicateCount;
    }
}
