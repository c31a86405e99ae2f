/*
 * Reads and writes per-computer details for display and CSV import: owner, location, search tag,
 * description and owner email in ManagedComputerExtn, plus product number and shipping and
 * warranty dates read from InvComputerExtn. getResourceDetails merges both tables into one
 * Hashtable of strings. CSV import enters through saveResourceDetails(List, Long, Long), which
 * maps header names to column positions with getIndex. It then resolves each data row to a
 * resource ID with getCustomerIDForName and getResourceID, and hands a per-row Hashtable to the
 * single-resource save. Both save overloads write ManagedComputerExtn through
 * setValuesInManagedComputerExtnRow and then pass the same Hashtable and resource ids to
 * InvWarrantyScanUtil.updateInvComputerExtn. The Hashtable keys (OWNER, LOCATION, SEARCH_TAG,
 * DESCRIPTION, OWNER_EMAIL_ID, PRODUCT_NUMBER, SHIPPING_DATE, WARRANTY_EXPIRY_DATE) are the
 * contract shared by these methods.
 */
package com.adventnet.sym.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.inventory.InvWarrantyScanUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.util.Utils;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class EditResourceDetailUtil {

    /**
     * Shared by every method here; skipped CSV rows and caught exceptions are reported only
     * through this logger, not to the caller.
     */
    private static Logger logger = Logger.getLogger(EditResourceDetailUtil.class.getName());

    /**
     * Gets the resource details of the given resource in a Hashtable. It
     * returns a hashtable with the Owner, Location, Search Tag and Description
     * info
     *
     * @param resourceID
     * @return Hashtable containing the resource details. Null if the resource
     * ID is null.
     */
    public static Hashtable getResourceDetails(Long resourceID) {
        // A null id returns null rather than an empty table, so callers must tell "no id" apart
        // from "no details", which is an empty or partly filled Hashtable.
        if (resourceID == null) {
            logger.log(Level.INFO, "Resource ID passed is null.  returning null");
            return null;
        }
        // Stays null if the first persistence call throws, because the Hashtable is only created
        // after that lookup returns; the catch blocks then let null be returned.
        Hashtable resDetailHash = null;
        try {

            // Start with the ManagedComputerExtn Entry

            Criteria criteria = new Criteria(Column.getColumn("ManagedComputerExtn", "RESOURCE_ID"), resourceID, 0);

            DataObject dobj = SyMUtil.getPersistence().get("ManagedComputerExtn", criteria);
            logger.log(Level.FINE, "Data Object Obtained : " + dobj);

            // Created before checking for a row, so a resource with no ManagedComputerExtn entry
            // still gets a Hashtable, just without the five ManagedComputerExtn keys.
            resDetailHash = new Hashtable();

            // All checks must pass before any key is added; if the table or row is absent, OWNER,
            // LOCATION, SEARCH_TAG, DESCRIPTION and OWNER_EMAIL_ID are missing from the result
            // rather than empty.
            if (dobj != null && !dobj.isEmpty() && dobj.containsTable("ManagedComputerExtn")) {
                Row row = dobj.getFirstRow("ManagedComputerExtn");
                if (row != null) {

                    Object ownerObj = row.get("OWNER");
                    Object locationObj = row.get("LOCATION");
                    Object searchTagObj = row.get("SEARCH_TAG");
                    Object descriptionObj = row.get("DESCRIPTION");
                    Object mailIdObj = row.get("OWNER_EMAIL_ID");

                    // Empty-string defaults mean a null column still yields its key with value "",
                    // so when the row exists callers can read all five keys without a null check.
                    String owner = "";
                    String location = "";
                    String searchTag = "";
                    String description = "";
                    String ownerID = "";

                    if (ownerObj != null) {
                        owner = (String) ownerObj;
                    }

                    if (locationObj != null) {
                        location = (String) locationObj;
                    }

                    if (searchTagObj != null) {
                        searchTag = (String) searchTagObj;
                    }

                    if (descriptionObj != null) {
                        description = (String) descriptionObj;
                    }

                    if (mailIdObj != null) {
                        ownerID = (String) mailIdObj;
                    }

                    resDetailHash.put("OWNER", owner);
                    resDetailHash.put("LOCATION", location);
                    resDetailHash.put("SEARCH_TAG", searchTag);
                    resDetailHash.put("DESCRIPTION", description);
                    resDetailHash.put("OWNER_EMAIL_ID", ownerID);
                }
            }

            // Now go to InvComputerExtn table to get more details

            criteria = new Criteria(Column.getColumn("InvComputerExtn", "COMPUTER_ID"), resourceID, 0);

            // Looked up by COMPUTER_ID, using the same resource id that was matched against
            // RESOURCE_ID in ManagedComputerExtn.
            dobj = SyMUtil.getPersistence().get("InvComputerExtn", criteria);

            // These three keys are always put into the Hashtable once this point is reached,
            // defaulting to "" when InvComputerExtn has no row or a column is null.
            String productNumber = "";
            String shippingDate = "";
            String expiryDate = "";

            if (!dobj.isEmpty()) {
                Row r = dobj.getFirstRow("InvComputerExtn");
                if (r.get("PRODUCT_NUMBER") != null) {
                    productNumber = (String) r.get("PRODUCT_NUMBER");
                }
                if (r.get("SHIPPING_DATE") != null) {
                    // The stored value is turned into its decimal text and "0" is treated as no
                    // date. For example, 1700000000000 is parsed back to a Long and formatted with
                    // the MM/dd/yyyy pattern, while 0 gives "". A non-numeric value makes new Long
                    // throw, which lands in the generic catch and leaves all three inventory keys
                    // out of the result.
                    String shipDate = String.valueOf(r.get("SHIPPING_DATE"));
                    if (shipDate != null && !shipDate.equals("0")) {
                        shippingDate = Utils.getDate(new Long(shipDate), "MM/dd/yyyy");
                    } else {
                        shippingDate = "";
                    }
                }

                if (r.get("WARRANTY_EXPIRY_DATE") != null) {
                    // Same rule as the shipping date: a stored 0 means no expiry date and gives
                    // "".
                    String expDate = String.valueOf(r.get("WARRANTY_EXPIRY_DATE"));
                    if (expDate != null && !expDate.equals("0")) {
                        expiryDate = Utils.getDate(new Long(expDate), "MM/dd/yyyy");
                    } else {
                        expiryDate = "";
                    }
                }
            }

            resDetailHash.put("PRODUCT_NUMBER", productNumber);
            resDetailHash.put("SHIPPING_DATE", shippingDate);
            resDetailHash.put("WARRANTY_EXPIRY_DATE", expiryDate);

            logger.log(Level.INFO, "Hashtable : " + resDetailHash);
        } catch (DataAccessException ex) {
            // Both catch blocks only log. The caller gets whatever was filled in before the
            // failure, or null if the Hashtable had not yet been created.
            logger.log(Level.SEVERE, "Exception while getting resource details", ex);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while getting resource details", ex);
        }
        logger.log(Level.FINE, "Hashtable Returned is : " + resDetailHash);
        return resDetailHash;
    }

    /**
     * This method is used to save the resource details given in the given List.
     * The List will be the details obtained by parsing the CSV file that the
     * user uploaded.
     *
     * @param listOfValues
     * @return
     */
    public static Hashtable saveResourceDetails(List listOfValues, Long customerID, Long technicianID) throws Exception {
        // Counters returned to the caller. successCount counts rows the single-resource save
        // reported as saved. failedCount counts rows skipped for missing data or an unresolved
        // resource, and rows where the save returned false. db_insertion_failure counts rows where
        // the save threw.
        int successCount = 0;
        int failedCount = 0;
        int db_insertion_failure = 0;

        // Read once per import. In MSP mode every row must also name a customer, and that
        // customer's id replaces the customerID argument for the resource lookup.
        Boolean isMSP = CustomerInfoUtil.getInstance().isMSP();

        // A null or empty list goes to the else branch and throws the BLANK_CSV API exception
        // instead of returning zero counts.
        if (listOfValues != null && !listOfValues.isEmpty()) {
            try {
                // In the first string array there should be the column headings.
                // Read them..  Else can't process the Data from the CSV file

                String[] firstRow = (String[]) listOfValues.get(0); //NO I18N
                // Now Get the Index of each value from this
                // column heading.  If we can't get them, can't
                // do anything with this data
                Hashtable indexHash = getIndex(firstRow);
                // getIndex returns null when a required header is missing, so the file is rejected
                // before any data row is touched; each header cell is logged first to show what
                // was received.
                if (indexHash == null) {
                    logger.log(Level.INFO, "The CSV file was not in recommented format.  The header values are not present or is not as recommented");
                    for (int i = 0; i < firstRow.length; i++) {
                        logger.log(Level.INFO, "First Row Value (" + i + ") : " + firstRow[i]);
                    }
                    throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.IMPORT_HEADER_MISSING, "dc.inv.manualData.HEADER_ERROR_MSG");
                }

                // Now Get the index for Computer Name.
                int computerNameIndex = ((Integer) indexHash.get("COMPUTER_NAME")).intValue(); //NO I18N
                // getIndex returns a non-null table only when the COMPUTER_NAME and DOMAIN_NAME
                // keys exist, and CUSTOMER_NAME too in MSP mode, so these unboxings find their
                // keys.
                int domainNameIndex = ((Integer) indexHash.get("DOMAIN_NAME")).intValue();    //NO I18N
                // Stays -1 outside MSP mode and is only read when isMSP is true.
                int customerNameIndex = -1; //NO I18N

                if (isMSP) {
                    customerNameIndex = ((Integer) indexHash.get("CUSTOMER_NAME")).intValue();    //NO I18N
                }

                // Ok we have the resource name.  The details list has the valid values.. Lets go on

                // Now loop through all these values.. All the Values start
                // with the second String array in the List

                Iterator iterator = listOfValues.iterator();
                // Used only to skip the header row; it is never incremented for data rows.
                int rowIndex = 0;
                while (iterator.hasNext()) {
                    String[] values = (String[]) iterator.next();
                    if (rowIndex == 0) { // skip the first row - the column headers
                        rowIndex++;
                        continue;
                    }
                    String computerName = null;
                    String domainName = null;
                    String customerName = null;
                    int length = values.length;

                    // Rows with no cells, or with a single null or whitespace-only cell, are
                    // skipped silently and do not count as failures.
                    if (length == 0 || ((length == 1) && (values[0] == null || "".equals(values[0].trim())))) { // No I18N
                        continue; //To check if values are blank
                    }

                    // Pick the values only if the row is long enough
                    if (length > computerNameIndex) {
                        // Short rows leave the value null instead of throwing. For example, with
                        // header COMPUTER_NAME,DOMAIN_NAME,OWNER and a row holding just "pc1",
                        // domainName stays null and the row is counted as failed below.
                        computerName = values[computerNameIndex];
                    }

                    if (length > domainNameIndex) {
                        domainName = values[domainNameIndex];
                    }

                    if (isMSP) {
                        if (length > customerNameIndex) {
                            customerName = values[customerNameIndex];
                        }
                    }

                    // Only null is rejected here; an empty-string cell is not rejected and goes on
                    // to the resource lookup.
                    if (computerName == null || domainName == null) {
                        logger.log(Level.INFO, "computer name or domain name is null. Cant add the details.  Proceeding to the next record");
                        logger.log(Level.INFO, "Computer Name : " + computerName);
                        logger.log(Level.INFO, "Domain Name : " + domainName);
                        failedCount++;
                        continue;
                    }

                    if (isMSP) {
                        if (customerName == null) {
                            logger.log(Level.INFO, "customer name is null. Cant add the details.  Proceeding to the next record");

                            logger.log(Level.INFO, "Computer Name : " + customerName);
                            failedCount++;
                            continue;
                        }
                    }

                    if (isMSP) {
                        // customerID is overwritten for each row from that row's customer name. If
                        // no customer matches, it becomes null, getResourceID returns null, and
                        // the row is counted as failed.
                        customerID = getCustomerIDForName(customerName);
                    }

                    // Resolves the row to a resource only among computers that have a
                    // ManagedComputer entry for that customer; see getResourceID.
                    Long resourceID = getResourceID(computerName, domainName, customerID);
                    // Now we have the resource ID.. good.  Lets annotate some details to this resource...

                    if (resourceID == null) {
                        logger.log(Level.INFO, "The resourceID got is null. Cant add the details.  Proceeding to the next record");
                        logger.log(Level.INFO, "Computer Name : " + computerName);
                        logger.log(Level.INFO, "Domain Name : " + domainName);
                        logger.log(Level.INFO, "Computer Name : " + customerName);
                        failedCount++;
                        continue;
                    }

                    // Rows whose computer the technician does not manage are skipped without
                    // incrementing any counter. SUCCESS_COUNT plus FAILURE_COUNT plus
                    // DB_INSERTION_FAILURE can therefore be lower than the number of data rows.
                    if(DCCoreUserHandler.isUserManagingComputer(technicianID,resourceID)){
                    // Forming the details which needs to be saved in the table...
                    Hashtable resDetailHash = new Hashtable();

                    // Each optional column is copied only if its header was found and the row is
                    // long enough. A key left out of resDetailHash leaves that ManagedComputerExtn
                    // column unchanged, while an empty cell is copied as "" and overwrites it.
                    if (indexHash.containsKey("OWNER")) { // NO I18N
                        int index = ((Integer) indexHash.get("OWNER")).intValue(); // No I18N
                        if (length > index) {
                            resDetailHash.put("OWNER", values[index]); // NO I18N
                        }
                    }

                    if (indexHash.containsKey("LOCATION")) { // NO I18N
                        int index = ((Integer) indexHash.get("LOCATION")).intValue(); // No I18N
                        if (length > index) {
                            resDetailHash.put("LOCATION", values[index]); // NO I18N

                        }
                    }
                    if (indexHash.containsKey("SEARCH_TAG")) { // NO I18N
                        int index = ((Integer) indexHash.get("SEARCH_TAG")).intValue(); // No I18N
                        if (length > index) {
                            resDetailHash.put("SEARCH_TAG", values[index]); // NO I18N

                        }
                    }
                    if (indexHash.containsKey("NOTES")) { // NO I18N
                        int index = ((Integer) indexHash.get("NOTES")).intValue(); // No I18N
                        if (length > index) {
                            // The CSV NOTES header feeds the DESCRIPTION key, which is the name
                            // setValuesInManagedComputerExtnRow and getResourceDetails use.
                            resDetailHash.put("DESCRIPTION", values[index]); // NO I18N
                        }
                    }

                    if (indexHash.containsKey("OWNER_EMAIL_ID")) { // NO I18N
                        int index = ((Integer) indexHash.get("OWNER_EMAIL_ID")).intValue(); // No I18N
                        if (length > index) {
                            resDetailHash.put("OWNER_EMAIL_ID", values[index]); // NO I18N

                        }
                    }

                    if (indexHash.containsKey("PRODUCT_NUMBER")) { // NO I18N
                        int index = ((Integer) indexHash.get("PRODUCT_NUMBER")).intValue(); // No I18N
                        if (length > index) {
                            String auto = "Auto"; //NO I18N
                            // A cell containing "Auto" anywhere, matched case-sensitively, is not
                            // put into the Hashtable, so the key is absent from what is passed to
                            // the save. For example, both "Auto" and "X-Auto1" are skipped, but
                            // "auto" is kept.
                            if (!values[index].contains(auto)) {
                                resDetailHash.put("PRODUCT_NUMBER", values[index]); // NO I18N
                            }
                        }
                    }

                    if (indexHash.containsKey("SHIPPING_DATE")) { // NO I18N
                        int index = ((Integer) indexHash.get("SHIPPING_DATE")).intValue(); // No I18N
                        if (length > index) {
                            String auto = "Auto"; //NO I18N
                            // Same "Auto" rule as the product number; the warranty expiry column
                            // below follows it too.
                            if (!values[index].contains(auto)) {
                                resDetailHash.put("SHIPPING_DATE", values[index]); // NO I18N
                            }
                        }
                    }
                    if (indexHash.containsKey("WARRANTY_EXPIRY_DATE")) { // NO I18N
                        int index = ((Integer) indexHash.get("WARRANTY_EXPIRY_DATE")).intValue(); // No I18N
                        if (length > index) {
                            String auto = "Auto"; //NO I18N
                            if (!values[index].contains(auto)) {
                                resDetailHash.put("WARRANTY_EXPIRY_DATE", values[index]); // NO I18N
                            }
                        }
                    }

                    // Now lets add this..
                    try {
                        // Calls the single-resource overload, which also passes resDetailHash to
                        // InvWarrantyScanUtil. Since resourceID and resDetailHash are non-null
                        // here, a false return means that overload caught a non-database
                        // exception, and a thrown Exception means it wrapped a
                        // DataAccessException.
                        boolean added = EditResourceDetailUtil.saveResourceDetails(resourceID, resDetailHash);
                        if (added) {
                            successCount++;
                        } else {
                            failedCount++;
                        }
                    } catch (Exception e) {
                        db_insertion_failure++;
                    }
                }
                }
            } catch (Exception ex) {
                // Any exception in header handling or the loop, including the DCAPIException for a
                // bad header, is logged and rethrown, so no counts are returned for a partly
                // processed file.
                logger.log(Level.SEVERE, "Could not save resource details...", ex);
                throw ex;
            }
            logger.log(Level.INFO, "Success Count : " + successCount);
            logger.log(Level.INFO, "Failure Count : " + failedCount);
            Hashtable props = new Hashtable();
            // The int counters are autoboxed to Integer values under these keys.
            props.put("SUCCESS_COUNT", successCount);
            props.put("FAILURE_COUNT", failedCount);
            props.put("DB_INSERTION_FAILURE", db_insertion_failure);
            return props;
        } else {
            logger.log(Level.INFO, "List is empty. Returning false.");
            throw new DCAPIException(DCAPIErrorCodes.BLANK_CSV, "dc.rest.api_blank_csv");
        }
    }

    /**
     * Saves the given resource details in the DB for the given list of
     * resources in a bulk.
     *
     * @param resources
     * @param resDetails
     * @return
     */
    public static boolean saveResourceDetails(long[] resources, Hashtable resDetails) {
        // Applies one set of details to many resources. Returns false for a null array, null
        // details, an empty array or any exception.
        boolean success = false;

        if (resources == null) {
            logger.log(Level.INFO, "ResourceID obtained is null.  Returning false");
            return false;
        }

        if (resDetails == null) {
            logger.log(Level.INFO, "Resource Details Hash obtained is null.  Returning false");
            return false;
        }
        try {
            int length = resources.length;
            if (length < 1) {
                logger.log(Level.INFO, "ResourceID obtained is null.  Returning false");
                return false;
            }

            if (length == 1) {
                logger.log(Level.INFO, "Only one resource ID.  Not a bulk update");
                // A single id is delegated to the Long overload. Any exception it throws,
                // including its wrapped DataAccessException, is caught below and turned into
                // false.
                success = saveResourceDetails(new Long(resources[0]), resDetails);
            } else {
                // Multiple resources.  Lets do bulk operation now...
                // Do bulk update for all the resources in one shot

                // Do Dataobkect manipulation instead of individual record updating

                DataObject dobj = SyMUtil.getPersistence().get("ManagedComputerExtn", (Criteria) null);
                // One timestamp for the whole batch, so every touched row gets the same
                // DB_UPDATED_TIME.
                Long currentTime = SyMUtil.getCurrentTimeInMillis();

                for (int i = 0; i < length; i++) {
                    Criteria criteria = new Criteria(Column.getColumn("ManagedComputerExtn", "RESOURCE_ID"), new Long(resources[i]), 0);
                    Row row = dobj.getRow("ManagedComputerExtn", criteria);

                    // A resource without a row gets a new one with only RESOURCE_ID, the supplied
                    // keys and the timestamp set; existing rows keep any column whose key is
                    // absent from resDetails.
                    if (row == null) {
                        row = new Row("ManagedComputerExtn");
                        row.set("RESOURCE_ID", new Long(resources[i]));
                        row = setValuesInManagedComputerExtnRow(row, resDetails);
                        row.set("DB_UPDATED_TIME", currentTime);
                        dobj.addRow(row);
                    } else {
                        row.set("DB_UPDATED_TIME", currentTime);
                        row = setValuesInManagedComputerExtnRow(row, resDetails);
                        dobj.updateRow(row);
                    }
                }
                SyMUtil.getPersistence().update(dobj);
                // success is set before InvComputerExtn is updated. A failure in that step is
                // caught and logged, and the method then returns false.
                success = true;
            }

            logger.log(Level.INFO, "============> Going to process InvComputerExtn <=============");
            // Reached on both the single-id and the bulk path, always with the whole resources
            // array.
            new InvWarrantyScanUtil().updateInvComputerExtn(resources, resDetails);
            logger.log(Level.INFO, "Successfully updated resource details");
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while setting resource details", ex);
            success = false;
        }
        return success;
    }

    /**
     * Saves the resoure details of the given Resource Id Hashtable could
     * have the value of owner, location, search tag and description as
     * keys.
     *
     * @param resourceID
     * @param resDetails
     * @return
     */
    public static boolean saveResourceDetails(Long resourceID, Hashtable resDetails) throws Exception {
        // Single-resource save used by the CSV import and by the one-id case of the array
        // overload. It inserts or updates the ManagedComputerExtn row, then calls
        // InvWarrantyScanUtil with the same details.
        boolean success = false;

        if (resourceID == null) {
            logger.log(Level.INFO, "ResourceID obtained is null.  Returning false");
            return false;
        }

        if (resDetails == null) {
            logger.log(Level.INFO, "Resource Details Hash obtained is null.  Returning false");
            return false;
        }
        try {
            // get the dataobject for this resourceID..
            Criteria criteria = new Criteria(Column.getColumn("ManagedComputerExtn", "RESOURCE_ID"), resourceID, 0);

            DataObject dobj = SyMUtil.getPersistence().get("ManagedComputerExtn", criteria);
            logger.log(Level.FINE, "Data Object Obtained : " + dobj);
            Long currentTime = SyMUtil.getCurrentTimeInMillis();
            // An empty DataObject means the resource has no ManagedComputerExtn row yet, so a new
            // row is built from resDetails with only RESOURCE_ID and the supplied keys set.
            if (dobj.isEmpty() || !dobj.containsTable("ManagedComputerExtn")) {
                // That means no rows.  Add a row and set the values.
                logger.log(Level.INFO, "No rows available for resource ID : " + resourceID + " going to add new row....");
                Row row = new Row("ManagedComputerExtn");
                row.set("RESOURCE_ID", resourceID);
                row = setValuesInManagedComputerExtnRow(row, resDetails);
                logger.log(Level.FINE, "going to add new row.." + row);
                row.set("DB_UPDATED_TIME", currentTime);
                dobj.addRow(row);
            } else {
                // The row is there already.. Get the row and do updates..
                logger.log(Level.INFO, "Already row exists for resource ID : " + resourceID + " going to update....");
                // Only the first row is taken; setValuesInManagedComputerExtnRow leaves columns
                // whose key is missing from resDetails as they were.
                Row row = dobj.getFirstRow("ManagedComputerExtn");

                logger.log(Level.FINE, "Row before updating.." + row);
                row = setValuesInManagedComputerExtnRow(row, resDetails);
                logger.log(Level.FINE, "Row after updating.." + row);
                // DB_UPDATED_TIME is set on every save, even when resDetails is empty, so an
                // import row with only a name and domain still touches the row.
                row.set("DB_UPDATED_TIME", currentTime);
                dobj.updateRow(row);
            }

            // This ManagedComputerExtn write is issued before the InvWarrantyScanUtil call, so an
            // exception from that later call is raised after this update has already been sent.
            SyMUtil.getPersistence().update(dobj);

            logger.log(Level.INFO, "============> Going to process InvComputerExtn <=============");
            long[] resources = new long[1];
            // The single id is wrapped in a one-element array to reuse the array-based
            // InvWarrantyScanUtil call; success becomes true only after both calls return.
            resources[0] = resourceID.longValue();

            new InvWarrantyScanUtil().updateInvComputerExtn(resources, resDetails);
            logger.log(Level.INFO, "Successfully updated resource details");
            logger.log(Level.INFO, "Successfully saved the resource details");
            success = true;

        } catch (DataAccessException ex) {
            // A DataAccessException from either step becomes a plain Exception carrying the
            // localized DBInsertionFailed message, which the CSV import counts as
            // DB_INSERTION_FAILURE. Any other exception is logged and yields false.
            logger.log(Level.SEVERE, "Exception while setting resource details", ex);
            throw new Exception(I18N.getMsg("DBInsertionFailed")); //No I18N
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while setting resource details", ex);
        }
        return success;
    }

    /**
     * Sets the supplied detail columns and DB_UPDATED_TIME on all given resources with one
     * UpdateQuery, without loading rows. Unlike the DataObject path it creates no rows for
     * resources missing from ManagedComputerExtn, and it does not call InvWarrantyScanUtil.
     */
    private boolean doBulkUpdate(long[] resources, Hashtable resDetails) {
        logger.log(Level.INFO, "Going to do Bulk update for resource details");
        boolean success = false;

        if (resources == null) {
            logger.log(Level.INFO, "ResourceID obtained is null.  Returning false");
            return false;
        }

        if (resDetails == null) {
            logger.log(Level.INFO, "Resource Details Hash obtained is null.  Returning false");
            return false;
        }
        int length = resources.length;
        if (length < 1) {
            logger.log(Level.INFO, "ResourceID obtained is null.  Returning false");
            return false;
        }

        try {
            UpdateQuery resUpdateQuery = new UpdateQueryImpl("ManagedComputerExtn");
            // One criteria is built from the whole resources array, so the same values go to every
            // matching row through a single update.
            Criteria cr = new Criteria(Column.getColumn("ManagedComputerExtn", "RESOURCE_ID"), resources, 8);
            resUpdateQuery.setCriteria(cr);

            Object ownerObj = resDetails.get("OWNER");
            Object locationObj = resDetails.get("LOCATION");
            Object searchTagObj = resDetails.get("SEARCH_TAG");
            Object descriptionObj = resDetails.get("DESCRIPTION");
            Object ownerIDObj = resDetails.get("OWNER_EMAIL_ID");

            // Only keys present in resDetails become update columns; the other columns keep their
            // stored values.
            if (ownerObj != null) {
                resUpdateQuery.setUpdateColumn("OWNER", (String) ownerObj);
            }

            if (locationObj != null) {
                resUpdateQuery.setUpdateColumn("LOCATION", (String) locationObj);
            }

            if (searchTagObj != null) {
                resUpdateQuery.setUpdateColumn("SEARCH_TAG", (String) searchTagObj);
            }

            if (descriptionObj != null) {
                resUpdateQuery.setUpdateColumn("DESCRIPTION", (String) descriptionObj);
            }

            if (ownerIDObj != null) {
                resUpdateQuery.setUpdateColumn("OWNER_EMAIL_ID", (String) ownerIDObj);
            }
            Long currentTime = SyMUtil.getCurrentTimeInMillis();
            resUpdateQuery.setUpdateColumn("DB_UPDATED_TIME", currentTime);
            SyMUtil.getPersistence().update(resUpdateQuery);
        } catch (DataAccessException ex) {
            logger.log(Level.SEVERE, "Exception while setting resource details", ex);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while setting resource details", ex);
        }
        return success;
    }

    /**
     * Gets the index of the resource name, domain name and customer name from the
     * header row.  Right now the first row of the CSV file
     * should have COMPUTER_NAME, DOMAIN_NAME and CUSTOMER_NAME field in it.
     * Else this gives you a null and this file cannot be parsed
     *
     * @param firstRow -The first string array in the list would have the
     * the first row of the CSV. That is the headers or column titles
     * @return
     */
    private static Hashtable getIndex(String[] firstRow) {
        Hashtable indexHash = new Hashtable();
        // A null header row is treated like a missing header and makes the import reject the file.
        if (firstRow == null) {
            return null;
        }
        int length = firstRow.length;
        // Maps each recognised header to its column position, matching names while ignoring case
        // and skipping unknown headers. For example, {"computer_name","Domain_Name","Notes"} gives
        // COMPUTER_NAME=0, DOMAIN_NAME=1, NOTES=2. If a header repeats, the later position wins
        // because put replaces the earlier entry.
        for (int i = 0; i < length; i++) {
            // Calling equalsIgnoreCase on the constant means a null header cell simply matches
            // nothing.
            if ("COMPUTER_NAME".equalsIgnoreCase(firstRow[i])) {
                indexHash.put("COMPUTER_NAME", i);
            } else if ("DOMAIN_NAME".equalsIgnoreCase(firstRow[i])) {
                indexHash.put("DOMAIN_NAME", i);
            } else if ("OWNER".equalsIgnoreCase(firstRow[i])) {
                indexHash.put("OWNER", i);
            } else if ("LOCATION".equalsIgnoreCase(firstRow[i])) {
                indexHash.put("LOCATION", i);
            } else if ("SEARCH_TAG".equalsIgnoreCase(firstRow[i])) {
                indexHash.put("SEARCH_TAG", i);
            } else if ("NOTES".equalsIgnoreCase(firstRow[i])) {
                indexHash.put("NOTES", i);
            } else if ("OWNER_EMAIL_ID".equalsIgnoreCase(firstRow[i])) {
                indexHash.put("OWNER_EMAIL_ID", i);
            } else if ("PRODUCT_NUMBER".equalsIgnoreCase(firstRow[i])) {
                indexHash.put("PRODUCT_NUMBER", i);
            } else if ("SHIPPING_DATE".equalsIgnoreCase(firstRow[i])) {
                indexHash.put("SHIPPING_DATE", i);
            } else if ("WARRANTY_EXPIRY_DATE".equalsIgnoreCase(firstRow[i])) {
                indexHash.put("WARRANTY_EXPIRY_DATE", i);
            }
            else if ("CUSTOMER_NAME".equalsIgnoreCase(firstRow[i])) {

                indexHash.put("CUSTOMER_NAME", i);
            }
        }
        logger.log(Level.INFO, "IndexHash : " + indexHash);

        // MSP mode also requires CUSTOMER_NAME, matching the per-row customer check in the import;
        // optional columns never affect whether a table is returned.
        if (CustomerInfoUtil.getInstance().isMSP()) {
            if (indexHash.containsKey("COMPUTER_NAME") && indexHash.containsKey("DOMAIN_NAME") && indexHash.containsKey("CUSTOMER_NAME")) {
                logger.log(Level.INFO, "Computer Name, Domain Name fields  and customer name are there in first row of csv file");
                return indexHash;
            }
        } else {

            if (indexHash.containsKey("COMPUTER_NAME") && indexHash.containsKey("DOMAIN_NAME")) {
                logger.log(Level.INFO, "Computer Name and Domain Name fields are there in first row of csv file");
                return indexHash;
            }
        }
        logger.log(Level.INFO, "customer name, Computer Name and Domain Name fields are NOT there in first row of csv file.. Returning null" + indexHash);

        // Returning null rather than a partial table is the signal the import uses to throw
        // IMPORT_HEADER_MISSING.
        return null;
    }

    /**
     * Given the computer Name, customer ID and domain name gets the resourceID for it.
     * If the computer name and domain name are  not valid, it returns a null
     *
     * @param computerName
     * @param domainName
     * @return
     */
    private static Long getResourceID(String computerName, String domainName, Long customerID) throws DataAccessException, Exception {
        // Returns null when any input is null or no managed computer matches; the import counts
        // both as a failed row.
        Long resourceID = null;

        if (computerName == null || domainName == null || customerID == null) {
            logger.log(Level.INFO, "Either computer name or domain name or customer ID for this row is not specified.  Could not add this values.  Continuing with next row");
            logger.log(Level.INFO, "Computer Name : " + computerName);
            logger.log(Level.INFO, "Domain Name : " + domainName);
            logger.log(Level.INFO, "Customer ID : " + customerID);
            return null;
        }
        // Name, domain NetBIOS name and customer id must all match on the Resource table. The
        // query starts from ManagedComputer, so only resources with a ManagedComputer row can be
        // returned.
        Criteria nameCriteria = new Criteria(Column.getColumn("Resource", "NAME"), computerName, 0, false);
        Criteria domainCriteria = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainName, 0, false);
        Criteria customerCrit = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0, false);
        Criteria criteria = nameCriteria.and(domainCriteria).and(customerCrit);
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));
        query.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
        query.setCriteria(criteria);
        query.addSelectColumn(Column.getColumn(null, "*"));

        DataObject dobj = SyMUtil.getPersistence().get(query);
        if (dobj != null && !dobj.isEmpty() && dobj.containsTable("Resource")) {
            // If several resources match, only the row getRow returns supplies the id.
            Row row = dobj.getRow("Resource");
            resourceID = (Long) row.get("RESOURCE_ID");
        }
        return resourceID;
    }

    /**
     * Helper method to set the values obtained in the resDetails property
     * into the given ManagedComputerExtn row
     *
     * @param row
     * @param resDetails
     * @return
     */
    private static Row setValuesInManagedComputerExtnRow(Row row, Hashtable resDetails) {
        // Copies only the five ManagedComputerExtn keys that are present, so inventory keys such
        // as PRODUCT_NUMBER are ignored here. Values are cast to String, so a non-String value
        // throws ClassCastException.
        Object ownerObj = resDetails.get("OWNER");
        Object locationObj = resDetails.get("LOCATION");
        Object searchTagObj = resDetails.get("SEARCH_TAG");
        Object descriptionObj = resDetails.get("DESCRIPTION");
        Object ownerIDObj = resDetails.get("OWNER_EMAIL_ID");


        if (ownerObj != null) {
            row.set("OWNER", (String) ownerObj);
        }

        if (locationObj != null) {
            row.set("LOCATION", (String) locationObj);
        }

        if (searchTagObj != null) {
            row.set("SEARCH_TAG", (String) searchTagObj);
        }

        if (descriptionObj != null) {
            row.set("DESCRIPTION", (String) descriptionObj);
        }
        if (ownerIDObj != null) {
            row.set("OWNER_EMAIL_ID", (String) ownerIDObj);

        }



        // Returns the same Row instance that was passed in, after setting the values on it.
        return row;
    }

    /***
     * customer id from customer name
     * @param customerName
     * @return customerID
     */
    public static Long getCustomerIDForName(String customerName) {
        String sourceMethod = "EditResourceDetailsUtils::getCustomerIDForName"; //No I18N
        Long customerID = null;

        try {
            // The name is matched with the same Criteria form as in getResourceID, and the first
            // matching CustomerInfo row supplies the id.
            Criteria crit = new Criteria(new Column("CustomerInfo", "CUSTOMER_NAME"), customerName, 0, false);
            DataObject customerInfoDO = SyMUtil.getPersistence().get("CustomerInfo", crit); //No I18N
            if (!customerInfoDO.isEmpty()) {
                // An unknown name or a DataAccessException both leave customerID null, which makes
                // the import count that row as failed.
                customerID = (Long) customerInfoDO.getFirstValue("CustomerInfo", "CUSTOMER_ID");
            }
        } catch (DataAccessException ex) {
            logger.log(Level.INFO, "Exception while getting customerID from Customername" + customerName);
        }
        return customerID;
    }
}
