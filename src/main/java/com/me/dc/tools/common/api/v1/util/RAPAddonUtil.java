/*
 * Manages the RemoteAccessPlus add-on. On startup it decides whether the add-on applies. It seeds
 * and removes the add-on's SyM parameters and its AddOns table row, schedules a one-time promotion
 * banner, and answers status queries for the UI and agents. Most state is held in string SyM
 * parameters such as RAP_ADD_ON_HANDLED (APPLICABLE, NEXT_APPLICABLE or NOT_APPLICABLE),
 * RAPAddonLicenseType and RAP_ADDON_EXPIRY_STATUS, while the enabled flag is the ADDON_STATUS
 * column of the AddOns row. Setup paths write parameters first, then the row, then regenerate
 * agent settings XML, and teardown paths run RAPAddonHandler pre and post handling before deleting
 * parameters. Other helpers map or strip tools roles and module extensions, toggle cleanup
 * schedulers, suspend announcements and delete tools collections.
 */
package com.me.dc.tools.common.api.v1.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.config.ConfigHandler;
import com.adventnet.sym.server.tools.AnnouncementUtil;
import com.adventnet.sym.server.tools.ToolsCommonUtil;
import com.adventnet.sym.server.tools.task.RAPAddonScheduler;
import com.adventnet.sym.server.util.AgentSettingsUtil;
import com.me.dc.server.addons.RAPAddonHandler;
import com.me.devicemanagement.framework.addons.AddOnsApplicationHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.License;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.metracker.METrackParamManager;
import com.me.devicemanagement.framework.server.scheduler.SchedulerConstants;
import com.me.devicemanagement.framework.server.scheduler.SchedulerInfo;
import com.me.devicemanagement.framework.server.util.DateTimeUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Stateless singleton whose methods all read and write shared database state, so two callers
 * running setup and teardown at once can interleave their parameter writes.
 */
public class RAPAddonUtil {

    /**
     * Passed as the first placeholder argument in most log calls so each log line is tagged with
     * this class's simple name.
     */
    private static String sourceClass = RAPAddonUtil.class.getSimpleName();
    private static Logger logger = Logger.getLogger("RAPAddonLogger");

    /**
     * Lazy holder: the JVM runs this nested class's static initializer once, on the first
     * getInstance call, so every caller receives the same instance without explicit locking.
     */
    private static class Loader {

        static RAPAddonUtil instance = new RAPAddonUtil();
    }

    public static RAPAddonUtil getInstance() {
        return Loader.instance;
    }
    
    /**
     * Start up handling for providing RAP Addon for migrating customers
     */
    public void performStartupHandling(int prevBuildNumber) {
        // Decides the add-on state once per upgrade. Builds that cross the threshold from an older
        // previous build either re-evaluate an existing RAP_ADD_ON_HANDLED value or assign a fresh
        // one, and in the license-driven branches this also sets the type, seeds the row and
        // schedules the banner.
        logger.log(Level.INFO, "{0}: -> Inside RAP ADDON Startup Handling", sourceClass);
        // The build number must be a numeric product property, otherwise parseInt throws
        // NumberFormatException, which this method does not catch.
        int buildNo = Integer.parseInt(SyMUtil.getProductProperty("buildnumber"));

        // Runs only on the upgrade that crosses the threshold build: the current build must be at
        // or above it and the previous build below it. A later restart on the same build reports a
        // previous build at or above the threshold, so this block is skipped.
        if ((buildNo >= 113240008) && (prevBuildNumber < 113240008)) {
            // Previous builds at or above this lower bound are only re-evaluated when
            // RAP_ADD_ON_HANDLED already exists; a null value leaves everything untouched.
            if (prevBuildNumber >= 112234001) {
                String rapAddonHandledValue = SyMUtil.getSyMParameterFromDB("RAP_ADD_ON_HANDLED");
                if (rapAddonHandledValue != null) {
                    // Paid licenses only, meaning neither free nor evaluation.
                    if (!LicenseProvider.getGeneralLicenseAPI().isFreeLicense() && !LicenseProvider.getGeneralLicenseAPI().isEvaluationLicense()) {

                        // When the AMS module is licensed but the license itself does not enable
                        // the add-on, the add-on stays APPLICABLE if a license type was already
                        // recorded, and otherwise becomes NEXT_APPLICABLE. A license that does
                        // enable the add-on changes nothing here.
                        if ((LicenseProvider.getInstance().getModuleProperties("AMS") != null) && (!isRAPAddonEnabledLicense(License.getNewLicenseObject()))) {
                            if (getRAPAddonLicense() != null) {
                                SyMUtil.updateSyMParameter("RAP_ADD_ON_HANDLED", "APPLICABLE");
                            } else {
                                SyMUtil.updateSyMParameter("RAP_ADD_ON_HANDLED", "NEXT_APPLICABLE");
                            }
                        }
                    } else {
                        // Free and evaluation licenses never get the add-on.
                        SyMUtil.updateSyMParameter("RAP_ADD_ON_HANDLED", "NOT_APPLICABLE");
                    }
                }
            } else {
                // Previous build below the lower bound: RAP_ADD_ON_HANDLED is assigned for the
                // first time, and the AMS-without-add-on case takes priority over the license-type
                // checks below.
                if ((LicenseProvider.getInstance().getModuleProperties("AMS") != null) && (!isRAPAddonEnabledLicense(License.getNewLicenseObject()))) {
                    SyMUtil.updateSyMParameter("RAP_ADD_ON_HANDLED", "NEXT_APPLICABLE");
                } //Checks if license is Registered and product expiry date is less than a year
                else if (LicenseProvider.getGeneralLicenseAPI().isRegisteredLicense()) {

                    // 30 days and 366 days in milliseconds
                    boolean isProductNotExpiresInaMonth = DateTimeUtil.dateInLong(LicenseProvider.getInstance().getProductExpiryDate(), "yyyy MM dd") - System.currentTimeMillis() > 2592000000L;
                    // Worked example with 86,400,000 ms per day. An expiry 200 days away gives
                    // both flags true and a trial. An expiry 10 days away fails the first check,
                    // since 864,000,000 is not more than 2,592,000,000. An expiry 400 days away
                    // fails the second check, since 34,560,000,000 exceeds 31,622,400,000.
                    boolean isProductExpiryNotMoreAnYear = DateTimeUtil.dateInLong(LicenseProvider.getInstance().getProductExpiryDate(), "yyyy MM dd") - System.currentTimeMillis() <= 31622400000L;
                    // for migration cases with intial license we provide trial for 3 days
                    // for all the other cases we show promotion page directly without showing trial
                    if (isProductNotExpiresInaMonth && isProductExpiryNotMoreAnYear) {
                        // Complimentary trial: parameters are reset and the promotion banner
                        // scheduler fires 3 days from now.
                        updateDefaultAddonDetails("Compliment", "days", 3);
                    } else if (isRAPAddonEnabledLicense(License.getNewLicenseObject())) {
                        // The license already enables the add-on, so the type is recorded as
                        // Licensed and the banner scheduler fires after only 3 minutes.
                        updateDefaultAddonDetails("Licensed", "minutes", 3);
                    } else {
                        // No trial and no license entitlement. The compliment flag is set to
                        // "false" explicitly because makeRAPAddonExpire and rcServiceCreation
                        // treat a non-null value differently from an absent one.
                        SyMUtil.updateSyMParameter("RAP_ADD_ON_HANDLED", "NEXT_APPLICABLE");
                        SyMUtil.updateSyMParameter("isRAPComplimentProvided", "false");
                        // Agent settings are regenerated after the parameters change so that
                        // agents receive the new add-on state.
                        AgentSettingsUtil.generateAgentSettingsXMLs(CustomerInfoUtil.getInstance().getCustomerId());
                    }
                } else if (LicenseProvider.getGeneralLicenseAPI().isFreeLicense() || LicenseProvider.getGeneralLicenseAPI().isEvaluationLicense()) {
                    // A registered or paid license that matches none of the branches above leaves
                    // RAP_ADD_ON_HANDLED unset.
                    SyMUtil.updateSyMParameter("RAP_ADD_ON_HANDLED", "NOT_APPLICABLE");
                }
            }
            // Both values are read back from the database after the writes, so the log shows what
            // was actually stored.
            logger.log(Level.INFO, "{0}: RAP_ADD_ON_HANDLED - {1}, isRAPComplimentProvided - {2}", new Object[]{sourceClass, SyMUtil.getSyMParameterFromDB("RAP_ADD_ON_HANDLED"), SyMUtil.getSyMParameterFromDB("isRAPComplimentProvided")});
        }

        logger.log(Level.INFO, "{0}: ->  Ended RAP ADDON Startup Handling", sourceClass);
    }
    
    /**
     * Method to handle the RAP addon expiry on base license expiry
     */
    public void makeRAPAddonExpire() {
        // Acts only when the add-on is applicable and a license type has been recorded; otherwise
        // it just logs.
        logger.log(Level.INFO, "{0}: -> Start of License Expiry", sourceClass);
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();

        if (isRAPAddonApplicable() && getRAPAddonLicense() != null) {
            // An enabled add-on (status 1) goes through the full handler downgrade. A disabled one
            // only has its parameters marked expired here.
            if (getAddonStatus() == 1) {
                addonDowngradeOrExpiry(customerId);
            } else {
                // Writing "0" is what makes isRAPAddonExpired return true.
                SyMUtil.updateSyMParameter("RAP_ADDON_EXPIRY_STATUS", String.valueOf(0));
                SyMUtil.updateSyMParameter("RAPAddonLicenseType", "Licensed");
                RAPAddonHandler.addActionLogEntry(32002, "");

                /* Delete the scheduler to show promotion banner if no compliment has been provided */
                String isComplimentProvided = SyMUtil.getSyMParameterFromDB("isRAPComplimentProvided");
                // The banner scheduler is removed only when the compliment flag is explicitly
                // "false". A null or "true" value leaves it in place. The task's schedule is
                // removed first, using the task id looked up by schedule name, and then the
                // scheduler itself.
                if (isComplimentProvided != null && !Boolean.parseBoolean(isComplimentProvided)) {
                    SchedulerInfo.getInstance().removeScheduleForTask(ApiFactoryProvider.getSchedulerAPI().getTaskIDForSchedule("RAPAddOnPromotionBanner"));
                    ApiFactoryProvider.getSchedulerAPI().removeScheduler("RAPAddOnPromotionBanner");
                }
            }
            // Sets the expiry date to today in "yyyy MM dd" form, the same pattern getAddondetails
            // parses.
            SyMUtil.updateSyMParameter("RAPaddonExpiryDate", String.valueOf(DateTimeUtil.dateString("yyyy MM dd")));
            logger.log(Level.INFO, "{0}: -> Disabling RAP Addon due to Base License Expiry", sourceClass);
        }
        logger.log(Level.INFO, "{0}: -> End of License Expiry", sourceClass);
    }
    
    /**
     * Method to increment the count of times the RAP Addon was not renewed, up to 2.
     */
    public void updateAddonNotRenewedStatus() {
        // The counter saturates at 2: 0 becomes 1, 1 becomes 2, and 2 or anything higher stays as
        // it is. showAddonSettingsPage gives a count of 1 a 30-day grace period and hides the page
        // at a count of 2. A non-numeric stored value throws NumberFormatException.
        String addonNotRenewed = SyMUtil.getSyMParameterFromDB("RAP_Addon_Not_Renewed_Count");
        int addonNotRenewedCount = addonNotRenewed != null ? Integer.parseInt(addonNotRenewed) : 0;
        if (addonNotRenewedCount == 0) {
            SyMUtil.updateSyMParameter("RAP_Addon_Not_Renewed_Count", "1");
        } else if (addonNotRenewedCount == 1) {
            SyMUtil.updateSyMParameter("RAP_Addon_Not_Renewed_Count", "2");
        }
        logger.log(Level.INFO, "{0}: Updated Addon not renewed count - {1}", new Object[]{sourceClass, SyMUtil.getSyMParameterFromDB("RAP_Addon_Not_Renewed_Count")});
    }
    
    /**
     * Method to handle addon based license
     */
    public void handleAddonByLicense() {
        // Applies a license that enables the add-on. The state becomes APPLICABLE, not expired and
        // Licensed, the expiry date is copied from the product expiry date, and the downgrade
        // notice is re-armed by resetting isRAPAddonDowngradeShown.
        logger.log(Level.INFO, "{0}: -> Addon based on license Handling", sourceClass);
        SyMUtil.updateSyMParameter("RAP_ADD_ON_HANDLED", "APPLICABLE");
        SyMUtil.updateSyMParameter("RAP_ADDON_EXPIRY_STATUS", String.valueOf(1));
        SyMUtil.updateSyMParameter("RAPAddonLicenseType", "Licensed");
        RAPAddonHandler.addActionLogEntry(32003, "");
        SyMUtil.updateSyMParameter("isRAPAddonDowngradeShown", "false");
        SyMUtil.updateSyMParameter("RAPaddonExpiryDate", LicenseProvider.getInstance().getProductExpiryDate());
        METrackParamManager.incrementMETrackParams("RAP_ADDON_SUBSCRIPTION_RENEWED_COUNT");
        // Agent settings are regenerated after the parameter writes above so that agents see the
        // Licensed state.
        AgentSettingsUtil.generateAgentSettingsXMLs(CustomerInfoUtil.getInstance().getCustomerId());

        // Looks up the RemoteAccessPlus row first because updateRAPAddonDetails inserts without
        // checking, so calling it unconditionally on repeated license applications could add a
        // second row.
        Table table = new Table("AddOns");
        SelectQuery selectQuery = new SelectQueryImpl(table);
        selectQuery.addSelectColumn(new Column("AddOns", "ADD_ON_ID"));
        selectQuery.addSelectColumn(new Column("AddOns", "ADDON_STATUS"));
        Criteria criteria = new Criteria(Column.getColumn("AddOns", "ADD_ON_NAME"), "RemoteAccessPlus", 0, false);
        selectQuery.setCriteria(criteria);

        try {
            DataObject resultDO = SyMUtil.getPersistenceLite().get(selectQuery);
            /*
             * Add the RAP add-on row if it is not present in the ADDONS table
             */
            if (resultDO == null || resultDO.isEmpty()) {
                // The inserted row has ADDON_STATUS 0, so isRAPAddonEnabled still returns false
                // until updateAddonStatus changes it.
                updateRAPAddonDetails();
            }
        } catch (Exception ex) {
            // A query failure is only logged. The parameters written above remain, so the add-on
            // can be APPLICABLE without a row, and getAddonStatus then reports 0.
            logger.log(Level.WARNING, "Exception got while getting RAP addon status ", ex);
        }

        logger.log(Level.INFO, "{0}: RAP Addon license type -> {1}", new Object[]{sourceClass, SyMUtil.getSyMParameterFromDB("RAPAddonLicenseType")});
        logger.log(Level.INFO, "{0}: -> Ended Addon based on license Handling", sourceClass);
    }
    
    /**
     * Method to perform the handling code for RAP Addon Downgrades and Base license expiry
     * @param customerId
     */
    public void addonDowngradeOrExpiry(Long customerId) {
        // Hands the actual enabling or disabling work to RAPAddonHandler. The JSON carries the
        // customer id and license_handling true, and pre-handling must run before post-handling.
        logger.log(Level.INFO, "{0}: -> Addon Downgrade or Expiry Handling", sourceClass);
        JSONObject addonObject = new JSONObject();
        addonObject.put("customer_id", customerId);
        addonObject.put("license_handling", true);
        AddOnsApplicationHandler handler = new RAPAddonHandler();
        handler.addOnPreHandlingForCustomer(0, addonObject);
        handler.addOnPostHandlingForCustomer(0, addonObject);
    }
    
    /**
     * Method to get Addon details
     * @param technicianID
     * @return
     */
    public Map getAddondetails(Long technicianID) {
        // Returns an empty map when the add-on is not applicable, which includes SAS deployments,
        // or when any step throws. When applicable it always carries name, status, license type
        // and expiry status, and expiry details are added only while the add-on is enabled and not
        // expired.
        Map<String, Object> addonDetailsMap = new HashMap<>();
        // 24*60*60*1000 = 86,400,000 ms; the int multiplication fits well below Integer.MAX_VALUE
        // before it is widened to long.
        long MILLISEC_PERDAY = 24 * 60 * 60 * 1000;
        try {
            int addonStatus = getAddonStatus();
            String addonName = "RemoteAccessPlus";
            if (isRAPAddonApplicable()) {
                String licenseType = SyMUtil.getSyMParameterFromDB("RAPAddonLicenseType");
                if (!isRAPAddonExpired() && isRAPAddonEnabled()) {
                    String addonExpiryDate = SyMUtil.getSyMParameterFromDB("RAPaddonExpiryDate");

                    // 35 is both the default and the value reported for a "never" expiry date.
                    long addonExpiryDays = 35L;

                    if (addonExpiryDate.equalsIgnoreCase("never")) {
                        addonExpiryDays = 35L;
                    } else {
                        // Integer division truncates toward zero. An expiry 10.5 days away reports
                        // 10, and a date already past gives zero or a negative count.
                        addonExpiryDays = (DateTimeUtil.dateInLong(addonExpiryDate, "yyyy MM dd") - System.currentTimeMillis()) / MILLISEC_PERDAY;
                    }
                    // This is a per-technician flag; a missing entry is reported as "false".
                    String isToolsTabTourShown = ToolsCommonUtil.getInstance().getToolsTechParamValue(technicianID, "isToolsTabTourShown");
                    if (isToolsTabTourShown == null) {
                        isToolsTabTourShown = "false";
                    }

                    addonDetailsMap.put("RAPaddonExpiryDate", addonExpiryDate);
                    addonDetailsMap.put("isToolsTabTourShown", isToolsTabTourShown);
                    addonDetailsMap.put("addonExpiryDays", addonExpiryDays);
                }
                addonDetailsMap.put("addonName", addonName);
                addonDetailsMap.put("addonStatus", addonStatus);
                addonDetailsMap.put("RAPAddonLicenseType", licenseType);
                // Re-reads the expiry parameter and reports it as the integer 0 for expired and 1
                // otherwise, mirroring the stored RAP_ADDON_EXPIRY_STATUS values.
                addonDetailsMap.put("RAP_ADDON_EXPIRY_STATUS", isRAPAddonExpired() ? 0 : 1);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "SYMException while getting rapAddondetails - ", e);
        }
        return addonDetailsMap;
    }
    
    /**
     * Method used to update the RAP Addon parameters, the ADDONS table entry and the promotion scheduler
     */
    public void updateDefaultAddonDetails(String addonType, String field, int amount) {
        // Resets the add-on to a fresh, non-expired state of the given type. It zeroes the
        // counters, inserts the AddOns row and schedules the banner. field and amount are passed
        // straight to createRAPPromotionScheduler, for example "days" and 3.
        String sourceMethod = "updateDefaultAddonDetails";
        try {
            logger.log(Level.INFO, "Entered in Class : {0} ::  Method : {1}", new Object[]{RAPAddonUtil.class.getSimpleName(), sourceMethod});
            SyMUtil.updateSyMParameter("RAP_ADD_ON_HANDLED", "APPLICABLE");
            SyMUtil.updateSyMParameter("RAPAddonLicenseType", addonType);
            SyMUtil.updateSyMParameter("RAP_ADDON_EXPIRY_STATUS", String.valueOf(1));
            SyMUtil.updateSyMParameter("isRAPComplimentProvided", "false");
            SyMUtil.updateSyMParameter("isRAPAddonDowngradeShown", "false");
            SyMUtil.updateSyMParameter("RAP_Addon_Not_Renewed_Count", "0");
            SyMUtil.updateSyMParameter("RAP_Addon_Skipped_User_Count", "0");
            // Inserts the row without checking for an existing one, so this method relies on being
            // run only when no RemoteAccessPlus row is present.
            updateRAPAddonDetails();

            createRAPPromotionScheduler(field, amount);

            // The METrack parameters are seeded only when absent, so earlier tracking values
            // survive. The renewed count starts at "0" on the first call and is incremented on
            // each later call.
            if (METrackParamManager.getMETrackParams("RAP_ADDON_SKIPPED").isEmpty()) {
                METrackParamManager.addOrUpdateMETrackParams("RAP_ADDON_SKIPPED", "false");
            }
            if (METrackParamManager.getMETrackParams("RAP_ADDON_PROMOTION_SHOWN").isEmpty()) {
                METrackParamManager.addOrUpdateMETrackParams("RAP_ADDON_PROMOTION_SHOWN", "false");
            }
            if (METrackParamManager.getMETrackParams("RAP_ADDON_SUBSCRIPTION_RENEWED_COUNT").isEmpty()) {
                METrackParamManager.addOrUpdateMETrackParams("RAP_ADDON_SUBSCRIPTION_RENEWED_COUNT", "0");
            } else {
                METrackParamManager.incrementMETrackParams("RAP_ADDON_SUBSCRIPTION_RENEWED_COUNT");
            }
            // Regenerated last so that agents pick up the parameters written above. An exception
            // at any earlier step skips this, and the writes already made stay in place.
            AgentSettingsUtil.generateAgentSettingsXMLs(CustomerInfoUtil.getInstance().getCustomerId());
            logger.log(Level.INFO, "{0}:{1}-> Default Addon details updated.", new Object[]{sourceClass, sourceMethod});
            logger.log(Level.INFO, "{0}: RAP Addon license type -> {1}", new Object[]{sourceClass, SyMUtil.getSyMParameterFromDB("RAPAddonLicenseType")});
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Caught exception while updating Parameter: RAP_ADD_ON_HANDLED in DB.", ex);
        }
    }
    /**
     * Method to update the RAP Addon details in ADDONS table
     */
    public void updateRAPAddonDetails() {
        // Inserts a disabled RemoteAccessPlus row (ADDON_STATUS 0) that names RAPAddonHandler as
        // its handler class and has an empty meta file path. Insert failures, including one from
        // an existing row, are logged and swallowed.
        logger.log(Level.INFO, "{0}: -> Inside RAP Add on populating method", sourceClass);
        try {
            DataObject dataObject = SyMUtil.getPersistenceLite().constructDataObject();
            Row row = new Row("AddOns");
            row.set("ADD_ON_NAME", "RemoteAccessPlus");
            row.set("ADDON_STATUS", 0);
            row.set("ADDON_HANDLER_CLASS", "com.me.dc.server.addons.RAPAddonHandler");
            row.set("META_FILE_PATH", "");
            dataObject.addRow(row);
            SyMUtil.getPersistenceLite().add(dataObject);

        } catch (Exception ex) {
            logger.log(Level.WARNING, "Caught exception while updating Addon details in the ADDONS table: ", ex);
        }
    }
    
    /**
     * Method used to remove the RAP Addon related parameters, tools tab tour entries and the ADDONS table row
     */
    public void removeDefaultAddonDetails() {

        // Neither RAP_ADD_ON_HANDLED nor isRAPComplimentProvided is in these lists.
        // removeRAPAddonDetails deletes the first separately, and the second survives removal.
        logger.log(Level.INFO, "{0}: -> Removing default rap addon details", sourceClass);
        List<String> SyMParamlist = new ArrayList<String>(Arrays.asList("RAPAddonLicenseType", "RAP_ADDON_EXPIRY_STATUS", "RAPaddonExpiryDate", "RAPAddonPromotion", "isRAPAddonDowngradeShown", "RAP_Addon_Not_Renewed_Count", "RAP_Addon_Skipped_User_Count", "LICENSE_CHANGE_TIME"));

        List<String> userParamlist = new ArrayList<String>(Arrays.asList("RAPAddOnBannerSkippedTime", "RAPAddOnBannerNeverShowAgain"));

        try {

            for (String param : SyMParamlist) {
                SyMUtil.deleteSyMParameter(param);
            }

            for (String param : userParamlist) {
                SyMUtil.deleteUserParameter(param);
            }

            // Fetches the isToolsTabTourShown entries with null as the second argument, then
            // deletes every ToolsTechParams row in that data object and commits the deletion with
            // update.
            DataObject deleteDO = ToolsCommonUtil.getInstance().getToolsTechParamsDO("isToolsTabTourShown", null);
            deleteDO.deleteRows("ToolsTechParams", (Criteria) null);
            SyMUtil.getPersistence().update(deleteDO);

            SelectQuery sq = new SelectQueryImpl(Table.getTable("AddOns"));
            sq.addSelectColumn(new Column("AddOns", "ADD_ON_ID"));
            sq.addSelectColumn(new Column("AddOns", "ADD_ON_NAME"));
            sq.addSelectColumn(new Column("AddOns", "ADDON_STATUS"));
            sq.addSelectColumn(new Column("AddOns", "ADDON_HANDLER_CLASS"));

            Criteria cr = new Criteria(new Column("AddOns", "ADD_ON_NAME"), "RemoteAccessPlus", 0);
            sq.setCriteria(cr);
            // getRow returns the first matching row, so only that row is deleted when several
            // match.
            DataObject dO = SyMUtil.getPersistenceLite().get(sq);
            if (dO != null && !dO.isEmpty()) {
                Row addOnsRow = dO.getRow("AddOns");
                SyMUtil.getPersistenceLite().delete(addOnsRow);
            }

        } catch (DataAccessException e) {
            // Only DataAccessException is caught. A failure partway leaves the earlier deletions
            // in place, and the success message below is still logged.
            logger.log(Level.WARNING, "Caught exception while removing RAP Addon related DB Params:", e);
        }

        logger.log(Level.INFO, "{0}: -> Successfully removed default RAP Addon details", sourceClass);

    }
    
    /**
     * Method is used to create a one-time scheduler for the RAP promotion banner that gets executed after the given time
     * @param field
     * @param amount
     */
    public void createRAPPromotionScheduler(String field, int amount) {
        logger.log(Level.INFO, "{0}: ->Entered createRAPPromotionScheduler Method", sourceClass);

        // The starting point is the current time, shifted forward by amount in the chosen unit.
        Calendar calendar = Calendar.getInstance();

        if (field.equalsIgnoreCase("month")) {
            // Calendar field 2 is MONTH, 5 is DATE (day of month) and 12 is MINUTE. Any other
            // field string adds nothing, so the banner is scheduled for the current time.
            calendar.add(2, amount);
        }
        if (field.equalsIgnoreCase("days")) {
            calendar.add(5, amount);
        }
        if (field.equalsIgnoreCase("minutes")) {
            calendar.add(12, amount);
        }

        Date date = calendar.getTime();
        String dateFormat = "MM/dd/yyyy HH:mm:ss";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
        // The pattern contains exactly one space, so splitting on it yields the date part, such as
        // "MM/dd/yyyy", at index 0 and the time part "HH:mm:ss" at index 1.
        String timeToNotify = simpleDateFormat.format(date);
        String scheduleName = "RAPAddOnPromotionBanner";

        // The same name is used for the work engine, workflow, scheduler and task, which lets
        // makeRAPAddonExpire and removeRAPAddonDetails find it again through
        // "RAPAddOnPromotionBanner". RAPAddonScheduler is the class run when it fires.
        HashMap schedulerProps = new HashMap();
        schedulerProps.put("workEngineId", scheduleName);
        schedulerProps.put("workflowName", scheduleName);
        schedulerProps.put("schedulerName", scheduleName);
        schedulerProps.put("taskName", scheduleName);
        schedulerProps.put("operationType", String.valueOf(104));
        schedulerProps.put("className", RAPAddonScheduler.class.getName());
        schedulerProps.put("description", "To show RAP Addon Promotion Banner");
        schedulerProps.put("schType", "Once");
        schedulerProps.put("skip_missed_schedule", "false");

        String[] result = timeToNotify.split(" ");
        String scheduledDate = result[0];
        String scheduledTime = result[1];

        schedulerProps.put("time", scheduledTime);
        schedulerProps.put("date", scheduledDate);
        ApiFactoryProvider.getSchedulerAPI().createScheduler(schedulerProps);
        logger.log(Level.INFO, "Successfully created a RAPAddonPromotion Banner scheduler at date" + "{0}" + " and at time :" + "{1}", new Object[]{scheduledDate, scheduledTime});
    }
    
    /**
     * Method to get the Add-on Status of the RAP Add-on
     * @return status
     */
    public int getAddonStatus() {
        // Defaults to 0 when the row is missing or any step fails; a null column value fails on
        // unboxing, is caught, and also yields 0. Callers treat 1 as enabled and anything else as
        // disabled.
        int addonStatus = 0;
        try {
            Table table = new Table("AddOns");
            SelectQuery selectQuery = new SelectQueryImpl(table);
            selectQuery.addSelectColumn(new Column("AddOns", "ADD_ON_ID"));
            selectQuery.addSelectColumn(new Column("AddOns", "ADDON_STATUS"));
            Criteria criteria = new Criteria(Column.getColumn("AddOns", "ADD_ON_NAME"), "RemoteAccessPlus", 0, false);
            selectQuery.setCriteria(criteria);
            DataObject resultDO = SyMUtil.getPersistenceLite().get(selectQuery);
            if (resultDO != null && !resultDO.isEmpty()) {
                Row row = resultDO.getRow("AddOns");
                addonStatus = (Integer) row.get("ADDON_STATUS");
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception got while getting RAP addon status ", ex);
        }
        return addonStatus;
    }

    /**
     * Changes only an existing row. When the RemoteAccessPlus row is absent it does nothing, and
     * errors are logged rather than thrown.
     */
    public void updateAddonStatus(int status) {
        try {
            Table table = new Table("AddOns");
            SelectQuery selectQuery = new SelectQueryImpl(table);
            selectQuery.addSelectColumn(new Column("AddOns", "ADD_ON_ID"));
            selectQuery.addSelectColumn(new Column("AddOns", "ADDON_STATUS"));
            Criteria criteria = new Criteria(Column.getColumn("AddOns", "ADD_ON_NAME"), "RemoteAccessPlus", 0, false);
            selectQuery.setCriteria(criteria);

            DataObject resultDO = SyMUtil.getPersistenceLite().get(selectQuery);
            if (resultDO != null && !resultDO.isEmpty()) {
                Row row = resultDO.getRow("AddOns");
                row.set("ADDON_STATUS", status);

                resultDO.updateRow(row);
                DataAccess.update(resultDO);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while Updating RAP addon status ", ex);
        }
    }
    
    /**
     * For each DCUserModule row whose name matches one of the given modules, it makes sure a
     * DCUserModuleExtn row exists when enabling and deletes any extension rows when disabling.
     * Existing rows are not added again and missing ones are not deleted, so repeated calls change
     * nothing further. Rows with a null MODULE_ID are skipped.
     */
    public void addOrRemoveRAPModuletoExtn(String[] module, boolean isEnable) throws DataAccessException {
        String sourceMethod = "addOrRemoveRAPModuleextn";
        try {
            Criteria criteria = new Criteria(Column.getColumn("DCUserModule", "MODULE_NAME"), module, 8);
            DataObject dataObject = SyMUtil.getPersistence().get("DCUserModule", criteria);
            if (!dataObject.isEmpty()) {
                Iterator iterator = dataObject.getRows("DCUserModule");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    if (row.get("MODULE_ID") != null) {
                        Long dcModuleID = (Long) row.get("MODULE_ID");
                        Criteria dcUserModuleExtnCri = new Criteria(Column.getColumn("DCUserModuleExtn", "MODULE_ID"), dcModuleID, 0);
                        DataObject dcModuleExtenDobj = SyMUtil.getPersistence().get("DCUserModuleExtn", dcUserModuleExtnCri);
                        logger.log(Level.FINE, "dcModuleExtenDobj{0}", dcModuleExtenDobj);
                        if (dcModuleExtenDobj.isEmpty()) {
                            if (isEnable) {
                                Row extRow = new Row("DCUserModuleExtn");
                                extRow.set("MODULE_ID", dcModuleID);
                                dcModuleExtenDobj.addRow(extRow);
                                SyMUtil.getPersistence().add(dcModuleExtenDobj);
                                logger.log(Level.INFO, "{0}:{1}-> Mapped all the RAP modules to DCUSERMODULEEXTN", new Object[]{sourceClass, sourceMethod});
                            }
                        } else {
                            if (!isEnable) {
                                SyMUtil.getPersistence().delete(dcUserModuleExtnCri);
                                logger.log(Level.INFO, "{0}:{1} -> Removed all the RAP modules from DCUSERMODULEEXTN", new Object[]{sourceClass, sourceMethod});
                            }
                        }
                    }
                }
            }
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + ". Exception while mapping/removing RAP modules to DCUSERMODULEEXTN ", e);
            // Rethrown after logging, so callers can stop the enable or disable flow. Rows already
            // added or deleted for earlier modules stay changed.
            throw e;
        }
    }
    /*
    Method to enable or disable RAP add-on specific Cleanup schedulers
     */

    public void enableOrDisableRAPScheduler(boolean isEnable) {
        // Toggles seven named cleanup and compression schedulers together.
        String sourceMethod = "enableOrDisableRAPCleanUpScheduler";
        ArrayList<String> cleanupSchedulers = new ArrayList<>();
        cleanupSchedulers.add("DCToolsLogCleanupScheduler");
        cleanupSchedulers.add("ChatHistoryCleanupScheduler");
        cleanupSchedulers.add("RemEventViewerCleanupScheduler");
        cleanupSchedulers.add("SystemManagerExportCleanupScheduler");
        cleanupSchedulers.add("RCHistoryCleanupScheduler");
        cleanupSchedulers.add("RCScrRecCleanupScheduler");
        cleanupSchedulers.add("ToolsCompressFilesScheduler");
        // A single try wraps each loop, so a failure on one scheduler leaves the later ones
        // unchanged. The error is logged and not thrown.
        try {
            if (isEnable) {
                for (String cleanupScheduler : cleanupSchedulers) {
                    ApiFactoryProvider.getSchedulerAPI().setSchedulerState(SchedulerConstants.ENABLE, cleanupScheduler);
                }
                logger.log(java.util.logging.Level.INFO, "{0}:{1}-> Enabled all the RAP Add-on schedulers", new Object[]{sourceClass, sourceMethod});
            } else {
                for (String cleanupScheduler : cleanupSchedulers) {
                    ApiFactoryProvider.getSchedulerAPI().setSchedulerState(SchedulerConstants.DISABLE, cleanupScheduler);
                }
                logger.log(java.util.logging.Level.INFO, "{0}:{1}-> Disabled all the RAP Add-on schedulers", new Object[]{sourceClass, sourceMethod});
            }
        } catch (Exception e) {
            logger.log(java.util.logging.Level.SEVERE, sourceClass + ":" + sourceMethod + ". Exception while enabling/disabling RAP Specific Schedulers. AddonState : " + isEnable, e);
        }
    }

    /**
     * Method to remove the tools based roles of the non admin roles for the given modules
     *
     * @param module
     * @throws DataAccessException
     */
    public void removeNonAdminToolsBasedRole(String[] module) throws DataAccessException {
        // Deletes UMRoleModuleRelation rows reached through the joins to UMModule, DCUserModule
        // and UMRole. The criteria combine a match on the given module names with a condition on
        // the role name "Administrator".
        String sourceMethod = "removeNonAdminToolsBasedRole";
        try {
            DeleteQuery deleteQuery = new DeleteQueryImpl("UMRoleModuleRelation");
            deleteQuery.addJoin(new Join("UMRoleModuleRelation", "UMModule", new String[]{"UM_MODULE_ID"}, new String[]{"UM_MODULE_ID"}, 2));
            deleteQuery.addJoin(new Join("UMModule", "DCUserModule", new String[]{"DC_MODULE_ID"}, new String[]{"MODULE_ID"}, 2));
            deleteQuery.addJoin(new Join("UMRoleModuleRelation", "UMRole", new String[]{"UM_ROLE_ID"}, new String[]{"UM_ROLE_ID"}, 2));
            Criteria criteria = new Criteria(Column.getColumn("DCUserModule", "MODULE_NAME"), module, 8);
            criteria = criteria.and(new Criteria(Column.getColumn("UMRole", "UM_ROLE_NAME"), "Administrator", 1));
            deleteQuery.setCriteria(criteria);
            SyMUtil.getPersistence().delete(deleteQuery);
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + ". Exception while removing Tools based roles for Non-Admin users ", e);
            // Rethrown after logging so the caller sees the failure.
            throw e;
        }
    }
    
    /**
     * Method to map tools based roles for Admin Users
     *
     * @param toolsRoles
     * @throws Exception
     */
    public void mapToolsBasedRolesForAdmin(List<String> toolsRoles) throws Exception {
        // Grants the given tools roles to every admin account, but only if no admin already holds
        // any of them.
        String sourceMethod = "mapRAPRolesToAdmin";
        try {
            logger.log(Level.INFO, "{0}: Entered{1}", new Object[]{sourceClass, sourceMethod});
            List<Long> adminUserIds = DCCoreUserHandler.getAdminRoleUserIds();
            SelectQuery query = new SelectQueryImpl(Table.getTable("AaaRole"));
            Join join = new Join("AaaRole", "AaaAuthorizedRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, 2);
            Criteria criteria = new Criteria(Column.getColumn("AaaRole", "NAME"), toolsRoles.toArray(), 8);
            criteria = criteria.and(new Criteria(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"), adminUserIds.toArray(), 8));
            query.addJoin(join);
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn("AaaRole", "*"));
            // Selects AaaRole rows that are already authorized, through AaaAuthorizedRole, for any
            // admin account and match any of the given role names.
            DataObject aaaroleDO = SyMUtil.getPersistence().get(query);
            DataObject resultDO = SyMUtil.getPersistence().constructDataObject();
            if (aaaroleDO.isEmpty()) {
                // Builds one AaaAuthorizedRole row per admin and role pair; for example, 2 admins
                // and the 6 roles from getToolsRoles give 12 rows. Empty id lists produce no rows,
                // and nothing is written.
                List<Long> aaaRoleIDs = DCCoreUserHandler.getRoleIdsFromRoleName(toolsRoles);
                for (Long adminID : adminUserIds) {
                    for (Long aaaRoleID : aaaRoleIDs) {
                        Row aaaauthorizedRow = new Row("AaaAuthorizedRole");
                        aaaauthorizedRow.set("ROLE_ID", aaaRoleID);
                        aaaauthorizedRow.set("ACCOUNT_ID", adminID);
                        resultDO.addRow(aaaauthorizedRow);
                    }
                }
                if (!resultDO.isEmpty()) {
                    logger.log(Level.FINE, "{0}:{1} -> ResultDO : {2}", new Object[]{sourceClass, sourceMethod, resultDO});
                    SyMUtil.getPersistence().update(resultDO);
                    logger.log(Level.INFO, "{0}:{1} -> Mapped RAP roles for all the existing Admins successfully", new Object[]{sourceClass, sourceMethod});
                }
            } else {
                logger.log(Level.FINE, "aaaroleDO is{0}", aaaroleDO);
                // This exception is caught by the surrounding catch, logged as SEVERE and
                // rethrown, so callers always receive it when any admin already has a matching
                // role.
                throw new Exception("Admin is already having Tools based Role");
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + "-> Exception while mapping RAP roles to AAAAUTHORIZEDROLES ", e);
            throw e;
        }
    }
    
    /**
     * Method to get all the Tools based roles
     * @return
     */
    public List<String> getToolsRoles() {
        // Arrays.asList returns a fixed-size list, so callers that add or remove entries get
        // UnsupportedOperationException.
        return Arrays.asList("Tools_Admin", "Tools_Read", "Tools_Write", "Tool_RDS_Read", "Tool_RDS_Write", "Tool_RDS_Admin");
    }
    
    /**
     * Method to get Tools Related EPRs
     * @return
     */
    public List<String> getToolsEprRoles() {
        // Fixed-size list, as with getToolsRoles.
        return Arrays.asList("ToolsCall_Epr", "RDSScrRec_Epr");
    }
    
    /**
     * Method used to suspend the announcement tasks when the system tools are disabled 
     * @throws Exception
     */
    public void suspendAnnouncementTasks() throws Exception {
        // Selects every column of every AnnouncementToolConfig row and passes each
        // CONFIG_DATA_ITEM_ID, with status 2, to changeAnnouncementStatus.
        String sourceMethod = "suspendAnnouncementTasks";
        try {
            logger.log(Level.INFO, "{0}: Entered{1}", new Object[]{sourceClass, sourceMethod});
            SelectQuery query = new SelectQueryImpl(Table.getTable("AnnouncementToolConfig"));
            query.addSelectColumn(new Column(null, "*"));
            DataObject announcementTasksDO = SyMUtil.getPersistence().get(query);
            if (announcementTasksDO != null) {
                Iterator tasksIterator = announcementTasksDO.getRows("AnnouncementToolConfig");
                while (tasksIterator.hasNext()) {
                    Row row = (Row) tasksIterator.next();
                    // Unboxing into a primitive long throws on a null id, and that exception ends
                    // the loop through the catch below.
                    long collectionID = (Long) row.get("CONFIG_DATA_ITEM_ID");
                    AnnouncementUtil.getInstance().changeAnnouncementStatus(2, collectionID);
                }
                logger.log(Level.INFO, "{0}:{1} Successfully suspended all the Announcement tasks", new Object[]{sourceClass, sourceMethod});
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + " Exception while suspending Announcement tasks ", e);
            // Rethrown after logging. Announcements already changed before a failure stay changed.
            throw e;
        }
    }
    
    /**
     * Method used to delete all system tools Configurations
     * @throws Exception
     */
    public void deleteSystemToolsConfigurations() throws Exception {
        // Only collections with at least one DCUsersCollectionMapping row are picked up through
        // the join. Each is deleted through ConfigHandler, one at a time.
        String sourceMethod = "deleteSystemToolsConfigurations";
        try {
            logger.log(Level.INFO, "{0}: Entered{1}", new Object[]{sourceClass, sourceMethod});
            SelectQuery query = new SelectQueryImpl(Table.getTable("ToolsCollection"));
            query.addJoin(new Join("ToolsCollection", "DCUsersCollectionMapping", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2));
            query.addSelectColumn(Column.getColumn("ToolsCollection", "COLLECTION_ID"));
            DataObject collectionDO = SyMUtil.getPersistence().get(query);
            if (!collectionDO.isEmpty()) {
                Iterator collectionIterator = collectionDO.getRows("ToolsCollection");
                while (collectionIterator.hasNext()) {
                    Row row = (Row) collectionIterator.next();
                    Long collectionId = (Long) row.get("COLLECTION_ID");
                    // A failure partway stops the loop, and the collections deleted before it
                    // remain deleted.
                    ConfigHandler.getInstance().deleteCollection(collectionId);
                }
            }
            logger.log(Level.INFO, "{0}:{1} Successfully deleted System Tools Configurations", new Object[]{sourceClass, sourceMethod});
        } catch (Exception e) {
            logger.log(Level.SEVERE, sourceClass + ":" + sourceMethod + " Exception while deleting System Tools Configurations", e);
            throw e;
        }
    }
    
    /**
     * Returns true while the banner should stay hidden after a user skipped it. The hold lasts
     * until both the start of the next day is reached and the current hour is 10 or later. Returns
     * false when no skip time is stored or the stored text cannot be parsed.
     */
    public boolean withinRemindMeLaterTime(Long userID) {
        boolean withinRemindMeLaterTime = false;
        try {
            String lastRequestDemoSkippedTime = SyMUtil.getUserParameter(userID, "RAPAddOnBannerSkippedTime");
            if (lastRequestDemoSkippedTime == null) {
                return false;
            }
            //time when the banner was last skipped
            Date date = new SimpleDateFormat("E MMM dd HH:mm:ss Z yyyy").parse(lastRequestDemoSkippedTime);
            Calendar skippedTime = Calendar.getInstance();
            skippedTime.setTime(date);
            // These steps truncate the skipped time to midnight and then move it forward one day.
            // A skip at 15:30 gives a threshold of 00:00 the next day.
            skippedTime.set(Calendar.HOUR_OF_DAY, 0);
            skippedTime.set(Calendar.MINUTE, 0);
            skippedTime.set(Calendar.SECOND, 0);
            skippedTime.set(Calendar.MILLISECOND, 0);
            skippedTime.set(Calendar.HOUR, 0);
            skippedTime.set(Calendar.AM_PM, Calendar.AM);
            skippedTime.add(Calendar.DATE, 1);
            //allowing the banner again from 10 AM of the next day
            Calendar currentTime = Calendar.getInstance();
            currentTime.getTime();
            // Continuing the example: the next day at 09:00 is past the threshold but the hour is
            // below 10, so the result is true. At 11:00 both conditions hold and the result is
            // false. Any time on the same day is before the threshold, so the result is true.
            if (((currentTime.compareTo(skippedTime) >= 0) && (currentTime.get(Calendar.HOUR_OF_DAY) >= 10))) {
                withinRemindMeLaterTime = false;
            } else {
                withinRemindMeLaterTime = true;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, sourceClass + ": Exception while checking whether current time lies within the remind me later time", e);
        }
        return withinRemindMeLaterTime;
    }
    
    /**
     * Method to check if banner should be displayed
     * @return
     */
    public boolean isScheduledTime() {
        // True only when RAPAddonPromotion is present and equals "true" ignoring case.
        // removeDefaultAddonDetails deletes this parameter.
        return (SyMUtil.getSyMParameter("RAPAddonPromotion") != null) && (SyMUtil.getSyMParameter("RAPAddonPromotion").equalsIgnoreCase("true"));
    }
    
    /**
     * Method to get the RAP addon applicable status
     * @return
     */
    public String getRAPAddonApplicableStatus() {
        // Never returns null. An unset value becomes "", so callers can call equals directly.
        String status = SyMUtil.getSyMParameterFromDB("RAP_ADD_ON_HANDLED");
        return status != null ? status : "";
    }
    
    /**
     * Method to get the RAP Addon License
     * @return
     */
    public String getRAPAddonLicense() {
        // null means the add-on has never been given a license type. makeRAPAddonExpire,
        // removeRAPAddonDetails and performStartupHandling all branch on that.
        return SyMUtil.getSyMParameterFromDB("RAPAddonLicenseType");
    }
    
    /**
     * Method to check if RAP Addon is Applicable or not for this Product.
     * @return
     */
    public boolean isRAPAddonApplicable() {
        // SAS deployments are never applicable, whatever the stored status.
        return (!CustomerInfoUtil.isSAS() && getRAPAddonApplicableStatus().equals("APPLICABLE"));
    }
    
    /**
     * Method to check if RAP Addon has been expired
     * @return
     */
    public boolean isRAPAddonExpired() {
        // True only when the stored value is exactly "0"; "1" means active.
        return SyMUtil.getSyMParameterFromDB("RAP_ADDON_EXPIRY_STATUS").equals(String.valueOf(0));
    }

    // checks whether the license enables the RAP Addon
    public boolean isRAPAddonEnabledLicense(License newLicenseObject) {
        Properties addonProps;
        // License version "11" reads the AddOnModules property set, and every other version reads
        // RemoteAccess.
        if (newLicenseObject.getEmsLicenseversion().equalsIgnoreCase("11")) {
            addonProps = (Properties) newLicenseObject.getModulePropertiesMap().get("AddOnModules");
        } else {
            addonProps = (Properties) newLicenseObject.getModulePropertiesMap().get("RemoteAccess");
        }
        // True only when the property set exists and RAPAddonEnabled parses as true, ignoring
        // case. For example, "TRUE" gives true and "yes" gives false. A non-String value fails the
        // cast with ClassCastException.
        boolean isAddonEnabled = addonProps != null
                && addonProps.containsKey("RAPAddonEnabled")
                && addonProps.getProperty("RAPAddonEnabled") != null
                && Boolean.valueOf((String) addonProps.get("RAPAddonEnabled"));
        return isAddonEnabled ? true : false;
    }
    
    /**
     * Method to check if RAP Addon Settings page can be displayed or not.
     * The settings page should be hidden when the RAP Addon is not applicable
     * @return
     */
    public boolean showAddonSettingsPage() {
        // The page is shown by default. When the add-on is expired, a not-renewed count of 1 keeps
        // it visible for 30 days after LICENSE_CHANGE_TIME, a count of 2 hides it, and any other
        // count keeps it visible.
        boolean showAddonSettings = true;
        if (isRAPAddonExpired()) {
            String addonNotRenewed = SyMUtil.getSyMParameterFromDB("RAP_Addon_Not_Renewed_Count");
            int addonNotRenewedCount = addonNotRenewed != null ? Integer.parseInt(addonNotRenewed) : 0;
            String licenseAppliedTime = SyMUtil.getSyMParameter("LICENSE_CHANGE_TIME");
            if (addonNotRenewedCount == 1) {
                // within 30 days of the license change
                showAddonSettings = (System.currentTimeMillis() - Long.parseLong(licenseAppliedTime)) <= 2592000000L;
            } else if (addonNotRenewedCount == 2) {
                showAddonSettings = false;
            }
        }
        // NOT_APPLICABLE hides the page regardless of the expiry checks above.
        return getRAPAddonApplicableStatus().equals("NOT_APPLICABLE") ? false : showAddonSettings;
    }
    
    /**
     * Method to check if RAP Addon is Enabled or not
     * @return
     */
    public boolean isRAPAddonEnabled() {
        // SAS returns false without querying the AddOns table.
        if (CustomerInfoUtil.isSAS()) {
            return false;
        }
        return getAddonStatus() == 1;
    }

    /**
     * Returns 1 when the add-on is applicable, or is NEXT_APPLICABLE with a compliment flag
     * recorded, and either the query returns null or the add-on is enabled. Returns 2 when the
     * add-on is NOT_APPLICABLE. Every other case returns 0, including a DataAccessException and an
     * APPLICABLE status on SAS.
     */
    public int rcServiceCreation() {
        int createRCService = 0;
        String parameterValue = SyMUtil.getSyMParameterFromDB("isRAPComplimentProvided");
        if (isRAPAddonApplicable() || (getRAPAddonApplicableStatus().equals("NEXT_APPLICABLE") && parameterValue != null)) {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AgentParams"));
            selectQuery.addSelectColumn(new Column("AgentParams", "PARAM_NAME"));
            Criteria criteria = new Criteria(Column.getColumn("AgentParams", "PARAM_NAME"), "RC_Service_Create", 0);
            selectQuery.setCriteria(criteria);
            DataObject dataObject;
            try {
                dataObject = SyMUtil.getPersistence().get(selectQuery);

                // A non-null result, even an empty one, falls through to the enabled check, so 1
                // then depends on ADDON_STATUS being 1.
                if (dataObject == null) {
                    createRCService = 1;
                } else {
                    if (isRAPAddonEnabled()) {
                        createRCService = 1;
                    }
                }
            } catch (DataAccessException ex) {
                logger.log(Level.INFO, "Exception occurred while getting dataObject", ex);
            }
        } else if (getRAPAddonApplicableStatus().equals("NOT_APPLICABLE")) {
            createRCService = 2;
        }
        return createRCService;
    }
    
    /**
     * Full teardown, used only when a license type was recorded. An enabled add-on is downgraded
     * through the handler; otherwise only the banner scheduler is removed. Default details are
     * cleared in both cases.
     */
    public void removeRAPAddonDetails() {
        logger.log(Level.INFO, "{0}: -> Start of Removing RAP Addon due to production migration", sourceClass);
        //If RAP addon license type is set
        if(getRAPAddonLicense()!=null) {
            if (isRAPAddonEnabled()) {
                Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
                addonDowngradeOrExpiry(customerId);
            } else { //If the addon is not enabled, remove the promotion banner scheduler
                SchedulerInfo.getInstance().removeScheduleForTask(ApiFactoryProvider.getSchedulerAPI().getTaskIDForSchedule("RAPAddOnPromotionBanner"));
                ApiFactoryProvider.getSchedulerAPI().removeScheduler("RAPAddOnPromotionBanner");
            }
            removeDefaultAddonDetails();
        }
        // Deleted unconditionally, so getRAPAddonApplicableStatus returns "" afterwards and
        // startup handling can evaluate the add-on again. isRAPComplimentProvided is left in place
        // and is logged.
        SyMUtil.deleteSyMParameter("RAP_ADD_ON_HANDLED");
        logger.log(Level.INFO, "{0}: isRAPComplimentProvided{1}", new Object[]{sourceClass, SyMUtil.getSyMParameterFromDB("isRAPComplimentProvided")});
        logger.log(Level.INFO, "{0}: -> End of removing RAP Addon Details", sourceClass);
    }
}
