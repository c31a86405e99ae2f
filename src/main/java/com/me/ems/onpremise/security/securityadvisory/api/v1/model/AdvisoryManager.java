/*
 * Keeps security-advisory contact details as name/value rows in the SecurityAdvisory table and
 * publishes them. Submitted details are merged with environment data (NAT address,
 * forwarding-server build, silent-update setting) and uploaded through ECSecurityAlertContact. The
 * outcome, a timestamp and the build number are then written back row by row, and an event is
 * logged. getAdvisoryDetails reads the same rows for display and derives a numeric
 * securityAdvisoryStatus plus a verification status for each address. The scheduled path
 * re-uploads only when stored environment rows differ from current values; installations still
 * holding a legacy UniqueID row go to AdvisoryOldFlowManager until a successful upload deletes
 * that row.
 */
package com.me.ems.onpremise.security.securityadvisory.api.v1.model;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.util.query.basics.EcQuery;
import com.me.devicemanagement.framework.server.util.query.basics.criteria.CriteriaModifier;
import com.me.devicemanagement.framework.server.util.query.select.EcSelectQuery;
import com.me.devicemanagement.onpremise.server.creator.CreatorDataPost;
import com.me.devicemanagement.onpremise.server.settings.nat.NATHandler;
import com.me.devicemanagement.onpremise.server.silentupdate.ondemand.SilentUpdateHelper;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.onpremise.security.securityadvisory.api.v1.service.SecurityAlertDataHandlerImpl;
import com.me.ems.onpremise.security.securityadvisory.core.EmailVerificationStatus;
import com.zoho.me.security.alert.bean.ECSecurityAlertDataHandler;
import com.zoho.me.security.alert.common.CollectBuildNumber;
import com.zoho.me.security.alert.common.Config;
import com.zoho.me.security.alert.common.ProductSpecificFormData;
import com.zoho.me.security.alert.common.ec.AlertCommonECData;
import com.zoho.me.security.alert.common.ec.ECSecurityAlertContact;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

import org.json.JSONObject;
import org.json.Property;

/**
 * Instances carry state between calls: advisoryContactDetails must be set by setAdvisoryDetails or
 * loadAdvisoryDetails before updateContactDetails runs, and customAdvisoryDetails is rebuilt
 * before each upload.
 */
public class AdvisoryManager {

    private static final Logger LOGGER = Logger.getLogger("SecurityLogger");

    /**
     * Cached per instance; once non-null, loadAdvisoryDetails returns without reading the
     * database.
     */
    protected AdvisoryContactDetails advisoryContactDetails;

    /**
     * Read by updateContactDetails both for the upload record and for the database write, so it
     * must be refreshed first; setAdvisoryDetails and isChangeInCustomAdvisory both do that.
     */
    protected CustomAdvisoryDetails customAdvisoryDetails;

    /**
     * Replaces the cached details and takes a fresh environment snapshot before uploading. Returns
     * the upload result, or throws APIException for error codes other than the two tolerated ones.
     */
    public boolean setAdvisoryDetails(AdvisoryContactDetails advisoryContactDetails) throws APIException{
        this.advisoryContactDetails = advisoryContactDetails;
        this.customAdvisoryDetails = getCustomAdvisoryDetails();
        return updateContactDetails();
    }

    /**
     * Rebuilds contact details from stored rows only when none are cached. The stored
     * emailAddresses string becomes a one-element array as is, so a comma-joined list is not split
     * here. Keys with no row leave the matching field null.
     */
    public boolean loadAdvisoryDetails() throws APIException{
        if(advisoryContactDetails != null){
            return true;
        }
        Properties securityAdvisoryData = getSecurityAdvisoryDataFromDB(getContactAdvisoryParamListToBeFetchedFromDB());
        // Any fetched row makes this true, even when only the legacy UniqueID row exists and every
        // contact field stays null.
        if(!securityAdvisoryData.isEmpty()) {
            this.advisoryContactDetails = new AdvisoryContactDetails()
                    .setCountry(securityAdvisoryData.getProperty("country"))
                    .setEmailAddresses(new String[] {securityAdvisoryData.getProperty("emailAddresses")})
                    .setOrganization(securityAdvisoryData.getProperty("organization"))
                    .setPhone(securityAdvisoryData.getProperty("phone"))
                    .setState(securityAdvisoryData.getProperty("state"));
            return true;
        }
        return false;
    }

    /**
     * Status values: 0 when there are no rows or no email, 3 when mailModifiedStatus is 1 (last
     * upload failed), 2 when a review is due, otherwise 1. They are stored as Integer objects, so
     * callers read them through the Map interface rather than getProperty. If parsing throws, the
     * catch below logs it and the properties are returned without a status.
     */
    public static Map getAdvisoryDetails() {
        Properties securityAdvisoryData = null;
        try {
            securityAdvisoryData = getSecurityAdvisoryDataFromDB(getContactAdvisoryParamListToBeFetchedFromDB());
            if(!securityAdvisoryData.isEmpty()) {
                boolean isExistingData = checkIfExistingAdvisory(securityAdvisoryData);
                if (securityAdvisoryData.containsKey("emailAddresses") && !securityAdvisoryData.getProperty("emailAddresses").isEmpty() ) {
                    String mailModifiedStatus = securityAdvisoryData.getProperty("mailModifiedStatus");
                    // The stored value is parsed as an int; mailModifiedStatus defaults to "0"
                    // when its row is missing or empty, so a fresh record goes to the review
                    // check.
                    if (mailModifiedStatus != null && Integer.parseInt(mailModifiedStatus) == 1) {
                        securityAdvisoryData.put("securityAdvisoryStatus", 3);
                    } else {
                        // A missing timestamp was already filled with the current time by
                        // getSecurityAdvisoryDataFromDB, so it never makes a review due.
                        String latestUpdateTime = securityAdvisoryData.getProperty("Last_Update_Time");
                        // Old-flow data or contact details not reviewed for too long need a review
                        if (isExistingData || (latestUpdateTime != null && getReviewStatus(Long.parseLong(latestUpdateTime)))) {
                            securityAdvisoryData.put("securityAdvisoryStatus", 2);
                        }else {
                            securityAdvisoryData.put("securityAdvisoryStatus", 1);
                        }
                    }
                } else {
                    securityAdvisoryData.put("securityAdvisoryStatus", 0);
                }
                // Bookkeeping keys are dropped so the caller sees only contact fields and the
                // derived status.
                securityAdvisoryData.remove("mailModifiedStatus");
                securityAdvisoryData.remove("Last_Update_Time");

                // Must run before UniqueID is removed, because it checks that key to choose each
                // address's status.
                fetchEmailVerificationStatus(securityAdvisoryData);
                if(securityAdvisoryData.containsKey("UniqueID")){
                    securityAdvisoryData.remove("UniqueID");
                }
            } else {
                securityAdvisoryData.put("securityAdvisoryStatus",0);
            }
        }
        catch(Exception e) {
            LOGGER.log(Level.WARNING,"Exception while getting securityadvisory data from table {0}",e);
        }
        return securityAdvisoryData;
    }

    /**
     * Turns the comma-joined address string into a list of Properties, each with ID and status.
     * Example: "a@x,b@y" gives two entries. When the legacy UniqueID key is present, every address
     * gets the status mapped from INVALID_INPUT instead of the Config lookup. split does not trim,
     * so a space after a comma stays in the ID.
     */
    private static void fetchEmailVerificationStatus(Properties securityAdvisoryData){
        if(securityAdvisoryData.containsKey("emailAddresses")) {
            String email = securityAdvisoryData.getProperty("emailAddresses");
            String[] emailIDs =  email.split(",");
            List<Properties> listOfEmails = new ArrayList<>();
            for(String emailID : emailIDs){
                Properties status = new Properties();
                status.put("ID",emailID);
                int statusID = securityAdvisoryData.containsKey("UniqueID") ?
                        EmailVerificationStatus.getEmailStatus(EmailVerificationStatus.INVALID_INPUT.getStatus()) :
                        EmailVerificationStatus.getEmailStatus(Config.getInstance().getEmailVerificationStatus(emailID));
                status.put("status",statusID);
                listOfEmails.add(status);
            }
            // The value's type changes from String to List, so getProperty("emailAddresses")
            // returns null from here on.
            securityAdvisoryData.replace("emailAddresses",listOfEmails);
        }
    }

    /**
     * Each value is turned into a String so it can be compared with PARAM_VALUE strings in
     * isChangeInCustomAdvisory.
     */
    public CustomAdvisoryDetails getCustomAdvisoryDetails(){
        return new CustomAdvisoryDetails()
                .setNatAddress(getNATAddress())
                .setIsPublicNat(String.valueOf(NATHandler.getInstance().isPublicNat()))
                .setSgsVersion(getSGSVersion())
                .setIsSilentUpdateEnabled(String.valueOf(SilentUpdateHelper.getInstance().isEmergencyFixApproveEnabled()));
    }

    /**
     * Wraps the environment properties as one record named UEM_Custom_Advisory_Data;
     * customAdvisoryDetails must already be set.
     */
    private ProductSpecificFormData updateProductSpecificData(){
        ProductSpecificFormData productSpecificFormData = new ProductSpecificFormData();
        productSpecificFormData.addRecord("UEM_Custom_Advisory_Data", customAdvisoryDetails.getCustomAdvisoryProperties());
        return productSpecificFormData;
    }

    /**
     * Success needs no error_code, plus msg and installationid, with msg containing "success".
     * Codes 1000 and 1003 count as plain failure and are still recorded. Any other code throws
     * before the database write and the event log.
     */
    private boolean updateContactDetails() throws APIException {
        boolean updateStatus = false;
        ECSecurityAlertDataHandler securityAlertDataHandler = new SecurityAlertDataHandlerImpl();
        AlertCommonECData alertCommonData = securityAlertDataHandler.getCommanData();
        alertCommonData.setOrgName(advisoryContactDetails.getOrganization());
        alertCommonData.setTelephone(advisoryContactDetails.getPhone());
        alertCommonData.setCountry(advisoryContactDetails.getCountry());
        alertCommonData.setState(advisoryContactDetails.getState());
        alertCommonData.setContacts(advisoryContactDetails.getEmailIDs());
        // Installations still carrying the legacy UniqueID row send the upload with
        // doAutoDoubleOptIn enabled.
        if(checkIfExistingAdvisory(getExistingAdvisoryData())){
            alertCommonData.doAutoDoubleOptIn(true);
        }
        var productSpecificFormData = updateProductSpecificData();
        alertCommonData.setProductSpecificFormData(productSpecificFormData);

            ECSecurityAlertContact securityAlertContact = new ECSecurityAlertContact();
            JSONObject res = securityAlertContact.uploadContactInfo(alertCommonData);
         if(!res.has("error_code")) {
             updateStatus = res.has("msg") && res.has("installationid") && res.getString("msg").contains("success");
         } else {
             int errorCode = res.getInt("error_code");
             if(errorCode == 1000 || errorCode == 1003) updateStatus = false;
             else throw new APIException(Response.Status.BAD_REQUEST,"SA001","Error occurred while posting data. Kindly contact support");
         }
        // Outcome fields are added to the contact properties, so one write saves contact data and
        // status together.
        Properties securityAdvisoryData = advisoryContactDetails.getAdvisoryContactProperties();
        String remarks;
        int eventID;
            if(updateStatus){
                // mailModifiedStatus 2 marks success and 1 marks failure; getAdvisoryDetails maps
                // 1 to status 3.
                securityAdvisoryData.put("installationID",res.getString("installationid"));
                securityAdvisoryData.put("mailModifiedStatus",String.valueOf(2));
                remarks = "dc.common.security.advisory.creator.success";
                eventID = 11102;
                // Cleanup runs only after a successful upload. After a failure the legacy row
                // stays, and advisoryScheduler keeps sending the install to the old flow.
                cleanUpExistingAdvisoryData();
            }else{
                securityAdvisoryData.put("mailModifiedStatus",String.valueOf(1));
                remarks = "dc.common.security.advisory.creator.fail";
                eventID = 11103;
            }
            // The timestamp is refreshed on both outcomes, which restarts the 90-day review window
            // in getAdvisoryDetails.
            securityAdvisoryData.put("Last_Update_Time",String.valueOf(SyMUtil.getCurrentTime()));
            securityAdvisoryData.put("Build_Version", getBuildNumber());
            // The environment values sent are stored with Build_Version, so the next
            // isChangeInCustomAdvisory compares against what was last uploaded.
            securityAdvisoryData.putAll(customAdvisoryDetails.getCustomAdvisoryProperties());
            // updateSecurityAdvisoryDB logs its own event, so one upload adds two event-log
            // entries.
            updateSecurityAdvisoryDB(securityAdvisoryData);

            DCEventLogUtil.getInstance().addEvent(eventID, getUserName(), (HashMap)null, remarks, null, true);
        LOGGER.log(Level.INFO,"Exiting updateContactDetails() method");
        return updateStatus;
    }

    /**
     * Legacy migration: when a UniqueID row exists and is not "--", the legacy properties plus
     * isMigrated=true are posted to the form. The row is deleted only when the response code is
     * 3000; otherwise it stays and the next successful upload retries. A "--" value is deleted
     * without posting.
     */
    public void cleanUpExistingAdvisoryData() {
        Properties existingAdvisoryProps = getExistingAdvisoryData();
        boolean isExistingDataPresent = checkIfExistingAdvisory(existingAdvisoryProps);
        // May be null when no legacy row exists, but it is only dereferenced inside the branch
        // where the key is present.
        String uniqueID = existingAdvisoryProps.getProperty("UniqueID");

        if (isExistingDataPresent) {
            if (!uniqueID.equals("--")) {
                existingAdvisoryProps.put("isMigrated", "true");
                JSONObject advisoryData = convertCreatorFormat(existingAdvisoryProps);

                Properties proxyDetails = CreatorDataPost.getProxyProps("http://creator.zoho.com");
                JSONObject creatorResponse = CreatorDataPost.getCreatorResponse("https://creatorapp.zoho.com/publishapi/v2/example-owner/ems-security-management/form/inputSecurityAdvisoryEmailCollection?privatelink=YOUR_PRIVATE_LINK", proxyDetails, advisoryData);
                if (creatorResponse != null && creatorResponse.getInt("code") == 3000) {
                    LOGGER.log(Level.INFO, "isMigrated field value is set to true in Old Security Advisory Creator Form");
                    try {
                        // Matching on PARAM_NAME alone removes only the UniqueID row; the other
                        // advisory rows stay.
                        Criteria criteria = new Criteria(Column.getColumn("SecurityAdvisory", "PARAM_NAME"), "UniqueID", QueryConstants.EQUAL);
                        DataAccess.delete(criteria);
                    } catch (DataAccessException e) {
                        LOGGER.log(Level.INFO, "Error while deleting old creator form details in SECURITYADVISORY Table");
                    }
                } else {
                    LOGGER.log(Level.INFO, "Error while setting isMigrated field value to true in Old Security Advisory Creator Form");
                }

            } else {
                try {
                    Criteria criteria = new Criteria(Column.getColumn("SecurityAdvisory", "PARAM_NAME"), "UniqueID", QueryConstants.EQUAL);
                    DataAccess.delete(criteria);
                } catch (DataAccessException e) {
                    LOGGER.log(Level.INFO, "Error while deleting old flow based UniqueID in SECURITYADVISORY Table");

                }
            }
        }
    }

    /**
     * Nests the properties under "data". Example: {UniqueID, isMigrated:"true"} becomes
     * {"data":{UniqueID, isMigrated:"true"}}.
     */
    public static JSONObject convertCreatorFormat(Properties userProp){
        JSONObject jsonObject = Property.toJSONObject(userProp);
        JSONObject json = new JSONObject();
        json.put("data",jsonObject);
        return json;
    }

    /**
     * Fetches only the UniqueID row; a non-empty result means the installation is still on the
     * legacy flow.
     */
    public static Properties getExistingAdvisoryData(){
        return getSecurityAdvisoryDataFromDB(getOldAdvisoryParamListToBeFetchedFromDB());
    }

    /**
     * Legacy detection depends only on the key being present, whatever its value, including "--".
     */
    public static boolean checkIfExistingAdvisory(Properties existingAdvisoryProps) {
        return existingAdvisoryProps.containsKey("UniqueID");
    }

    /**
     * Reads buildNumber from conf/fwsSettings.conf under server.home only when
     * forwarding_server_config is "true" (case-insensitive). Returns "0" when the setting is off,
     * the key is missing or the read fails. The value is trimmed so stray whitespace does not look
     * like a version change.
     */
    private static String getSGSVersion() {
        String isSGSConfigured = SyMUtil.getSyMParameter("forwarding_server_config");
        if (isSGSConfigured != null && isSGSConfigured.equalsIgnoreCase("true")) {
            try {
                Properties sgsProperties = FileAccessUtil.readProperties(System.getProperty("server.home")+ File.separator + "conf"+File.separator+"fwsSettings.conf");
                return sgsProperties.getOrDefault("buildNumber", "0").toString().trim();
            } catch (Exception exp) {
                LOGGER.log(Level.SEVERE, "Exception occurred at BreachNotificationCoreUtil - getSGSVersion", exp);
            }
        }
        return "0";
    }

    /**
     * Starts as an empty string. It becomes null if the NAT properties exist but lack NAT_ADDRESS,
     * and isNATAddressModified accepts that.
     */
    private static String getNATAddress() {
        String natAddress = "";
        try {
            Properties natProps = NATHandler.getNATConfigurationProperties();
            if (natProps != null && !natProps.isEmpty()) {
                natAddress = natProps.getProperty("NAT_ADDRESS");
            }
        } catch (Exception exp) {
            LOGGER.log(Level.INFO, "Exception occurred in fetching NATAddress.", exp);
        }
        return natAddress;
    }

    public static String getBuildNumber() {
        CollectBuildNumber collectBuildNumber = new CollectBuildNumber();
        return collectBuildNumber.getBuildNumber();
    }

    /**
     * Upserts each key separately: it updates PARAM_VALUE where PARAM_NAME matches
     * case-insensitively and inserts a row when nothing was updated. A failing key is logged and
     * the loop continues, so a partial write is possible. The event is logged regardless.
     */
    public static void updateSecurityAdvisoryDB(Properties securityAdvisoryData) {
      for(Object securityAdvisoryParamName : securityAdvisoryData.keySet()) {
          try {
              EcQuery.PRE_DEF.addOrUpdate("SecurityAdvisory")
                      .throughPersistence()
                      .condition(criteria -> {
                          CriteriaModifier modifier = criteria.where("PARAM_NAME").equal_IgnoreCase(securityAdvisoryParamName);})
                      .try_update(row -> row.set("PARAM_VALUE",securityAdvisoryData.get(securityAdvisoryParamName)))
                      .if_nothing_updated()
                      .do_insert(table -> table.newRow(row -> row.set("PARAM_NAME",securityAdvisoryParamName).set("PARAM_VALUE",securityAdvisoryData.get(securityAdvisoryParamName))));
          } catch (DataAccessException exp) {
              LOGGER.log(Level.WARNING, "Exception occurred while updating SecurityAdvisoryData {0} in DB. {1}", new Object[]{securityAdvisoryParamName, exp});
          }
      }
        DCEventLogUtil.getInstance().addEvent(11101, getUserName(), (HashMap)null, "dc.common.security.advisory.db.updated", null, true);
    }

    /**
     * Fetches rows whose PARAM_NAME is in the list, turning null PARAM_VALUE into "". Defaults are
     * added only when at least one row came back, so an empty table still yields empty properties
     * that callers test with isEmpty. Example: if mailModifiedStatus is requested and its row is
     * missing, it reads "0".
     */
    public static Properties getSecurityAdvisoryDataFromDB(List<String> securityAdvisoryParamList) {
        Properties securityAdvisoryData = new Properties();
        try {
            DataObject securityAdvisoryDO = EcSelectQuery.from("SecurityAdvisory").selectFrom("SecurityAdvisory").all()
                    .where("SecurityAdvisory", "PARAM_NAME").in(securityAdvisoryParamList.toArray())
                    .build()
                    .getThroughPersistence();
            if (!securityAdvisoryDO.isEmpty()) {
                Iterator itr = securityAdvisoryDO.getRows("SecurityAdvisory");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    securityAdvisoryData.put(row.get("PARAM_NAME"), row.get("PARAM_VALUE") != null ? row.get("PARAM_VALUE") : "");
                }
                if (securityAdvisoryParamList.contains("mailModifiedStatus") && (!securityAdvisoryData.containsKey("mailModifiedStatus") || ((securityAdvisoryData.containsKey("mailModifiedStatus") && securityAdvisoryData.getProperty("mailModifiedStatus").isEmpty())))) {
                    securityAdvisoryData.put("mailModifiedStatus", "0");
                }
                // Using the current time makes a missing timestamp look fresh, so it never forces
                // a review.
                if (securityAdvisoryParamList.contains("Last_Update_Time") && (!securityAdvisoryData.containsKey("Last_Update_Time") || ((securityAdvisoryData.containsKey("Last_Update_Time") && securityAdvisoryData.getProperty("Last_Update_Time").isEmpty())))) {
                    securityAdvisoryData.put("Last_Update_Time",String.valueOf(SyMUtil.getCurrentTime()));
                }
            }
        }catch (DataAccessException exp) {
            LOGGER.log(Level.SEVERE,"Exception occurred while fetching data from SecurityAdvisory Table", exp);
        }

        return securityAdvisoryData;
    }

    /**
     * Returns the login name, DC-SYSTEM-USER when it is blank, or an empty string if the lookup
     * throws.
     */
    public static String getUserName()
    {
        String userName = "";
        try{
            userName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
            if ((userName == null) || (userName.length() == 0))
                userName = "DC-SYSTEM-USER";
        }
        catch(Exception exp){
            LOGGER.log(Level.SEVERE, "Exception occurred while fetching User name in Security Advisory", exp);
        }
        return userName;
    }

    /**
     * Returns false when no custom rows are stored, so the scheduler never performs the first
     * upload. As a side effect it refreshes customAdvisoryDetails, which schedulerUpdate then
     * uploads. Because mailModifiedStatus is in the fetched list, any stored row also gets that
     * default.
     */
    protected boolean isChangeInCustomAdvisory() {
        Properties customAdvisoryDataFromDB = getSecurityAdvisoryDataFromDB(getCustomAdvisoryParamListToBeFetchedFromDB());
        this.customAdvisoryDetails = getCustomAdvisoryDetails();
        var latestCustomAdvisoryData  = this.customAdvisoryDetails.getCustomAdvisoryProperties();
        boolean isChangeInCustomAdvisory = false;
        if(!customAdvisoryDataFromDB.isEmpty()) {
            // Plain string equality: a stored "0" against a current "0" counts as unchanged.
            boolean isSGSVersionModified = !latestCustomAdvisoryData.getProperty("SGS_Version").equals(customAdvisoryDataFromDB.getProperty("SGS_Version"));
            boolean isNATAddressModified = isNATAddressModified(customAdvisoryDataFromDB.getProperty("NAT_Address"),latestCustomAdvisoryData.getProperty("NAT_Address"));
            boolean isPublicNATModified = !latestCustomAdvisoryData.getProperty("isPublicNat").equals(customAdvisoryDataFromDB.getProperty("isPublicNat"));
            boolean isSilentUpdateEnabledModified = !latestCustomAdvisoryData.getProperty("isSilentUpdateEnabled").equals(customAdvisoryDataFromDB.getProperty("isSilentUpdateEnabled"));
            boolean isBuildChanged = !customAdvisoryDataFromDB.getProperty("Build_Version").equals(getBuildNumber());
            isChangeInCustomAdvisory = isSGSVersionModified || isNATAddressModified || isPublicNATModified || isSilentUpdateEnabledModified || isBuildChanged;
        }
        return isChangeInCustomAdvisory;
    }

    /**
     * Uploads only when a change is detected; advisoryContactDetails must already be loaded, as
     * advisoryScheduler ensures.
     */
    public boolean schedulerUpdate() throws APIException{
        LOGGER.log(Level.INFO,"AdvisoryManager - Scheduler starts");
        boolean isChangeInCustomAdvisory = isChangeInCustomAdvisory();
        boolean updateStatus = false;
        if(isChangeInCustomAdvisory){
            updateStatus = updateContactDetails();
        }
        LOGGER.log(Level.INFO,"AdvisoryManager - Scheduler ends");
        return updateStatus;
    }

    /**
     * Uses the absolute difference, so a timestamp in the future also ages. TimeUnit truncates: 91
     * days gives true, while 90 days and 23 hours converts to 90 and gives false.
     */
    public static boolean getReviewStatus(long lastUserUpdateTime){
        boolean reviewStatus = false;
        long diffInMillies = Math.abs(SyMUtil.getCurrentTime() - lastUserUpdateTime);
        long diffInDays = TimeUnit.DAYS.convert(diffInMillies, TimeUnit.MILLISECONDS);
        if(diffInDays > 90){
            reviewStatus = true;
        }
        return reviewStatus;
    }

    /**
     * Two invalid values count as unchanged. Otherwise equals decides, which is symmetric, so
     * swapping the arguments does not change the result when both are non-null.
     */
    public static boolean isNATAddressModified(String currentNAT, String dbNAT){
        boolean isNATChanged = false;
        if(!SecurityUtil.isValid(currentNAT) && !SecurityUtil.isValid(dbNAT)){
            return isNATChanged;
        }
        isNATChanged = !currentNAT.equals(dbNAT);
        return isNATChanged;
    }

    /**
     * mailModifiedStatus and Build_Version are included so the defaulting in
     * getSecurityAdvisoryDataFromDB applies and the build comparison has a stored value.
     */
    public static List<String> getCustomAdvisoryParamListToBeFetchedFromDB() {
        List<String> securityAdvisoryParamList = new ArrayList<>();
        securityAdvisoryParamList.add("NAT_Address");
        securityAdvisoryParamList.add("isPublicNat");
        securityAdvisoryParamList.add("isSilentUpdateEnabled");
        securityAdvisoryParamList.add("SGS_Version");
        securityAdvisoryParamList.add("mailModifiedStatus");
        securityAdvisoryParamList.add("Build_Version");
        return securityAdvisoryParamList;
    }

    /**
     * UniqueID is included so loadAdvisoryDetails and getAdvisoryDetails can see legacy data
     * alongside contact fields.
     */
    private static List<String> getContactAdvisoryParamListToBeFetchedFromDB() {
        List<String> securityAdvisoryParamList = new ArrayList<>();
        securityAdvisoryParamList.add("emailAddresses");
        securityAdvisoryParamList.add("organization");
        securityAdvisoryParamList.add("phone");
        securityAdvisoryParamList.add("country");
        securityAdvisoryParamList.add("state");
        securityAdvisoryParamList.add("mailModifiedStatus");
        securityAdvisoryParamList.add("Last_Update_Time");
        securityAdvisoryParamList.add("UniqueID");
        return securityAdvisoryParamList;
    }

    private static List<String> getOldAdvisoryParamListToBeFetchedFromDB() {
        List<String> securityAdvisoryParamList = new ArrayList<>();
        securityAdvisoryParamList.add("UniqueID");
        return securityAdvisoryParamList;
    }

    /**
     * Reads the first matching row directly. Returns 0 when the row is absent or its value cannot
     * be parsed, because the exception is caught.
     */
    public static int getSecurityAdvisoryMailStatus() {
        int mailModifiedStatus = 0;
        try {
            Column column = Column.getColumn("SecurityAdvisory", "PARAM_NAME");
            Criteria criteria = new Criteria(column, "mailModifiedStatus", QueryConstants.EQUAL);
            DataObject dO = SyMUtil.getPersistence().get("SecurityAdvisory", criteria);
            if (!dO.isEmpty()) {
                Row row = dO.getRow("SecurityAdvisory");
                mailModifiedStatus = Integer.parseInt(row.getString("PARAM_VALUE"));
            }
        }catch (Exception exp){
            LOGGER.log(Level.INFO,"Exception occurred in fetching Mail Modified Status of Security Advisory", exp);
        }
        return mailModifiedStatus;
    }

    /**
     * Scheduler entry point. The && short-circuits, so schedulerUpdate runs only when details
     * load. "Failure" is also logged when nothing changed. Any exception, including APIException,
     * is logged and not rethrown.
     */
    public void advisoryScheduler() {
        try {
            if (!checkIfExistingAdvisory(getExistingAdvisoryData())) {
                if (loadAdvisoryDetails() && schedulerUpdate()) {
                    LOGGER.log(Level.INFO, "Security Advisory Success");
                } else {
                    LOGGER.log(Level.INFO, "Security Advisory Failure");
                }
            }else{
                AdvisoryOldFlowManager advisoryOldFlowManagerManager = new AdvisoryOldFlowManager();
                if(advisoryOldFlowManagerManager.breachNotificationSchedulerUpdate()){
                    LOGGER.log(Level.INFO,"Security Notification Success");
                }else{
                    LOGGER.log(Level.INFO,"Security Notification Failure");
                }
            }
        } catch (Exception exp) {
            LOGGER.log(Level.SEVERE, "Security Advisory Exception Occurred", exp);
        }
    }

}
