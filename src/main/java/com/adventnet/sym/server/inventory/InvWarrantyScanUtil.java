/*
 * Looks up computer warranties with their vendors and keeps the dates found. startWarrantyScan
 * ties the steps together: it maps the manufacturer to a vendor row and loads that vendor's
 * InvWarrantyScan class by name. That class supplies the request path, the answer and the parsed
 * dates; the time of the attempt is then recorded and the dates stored unless the user gave them.
 * validateRetryCheck and checkIfWarrantyCanBeUpdated decide when a lookup may run again, and
 * prepareConnection opens a vendor connection, through a proxy when configured. The remaining
 * methods store values a user enters and count a customer's computers by warranty state.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Warranty lookups of computers with their vendors. Each supported vendor has a row in InvWarrantyVendorsDetails
 * (VENDOR_NAME, CLASS_NAME of its InvWarrantyScan, POST_PATH template, LAST_RESPONSE_CODE); the dates found go to the
 * computer's InvComputerExtn (SHIPPING_DATE, WARRANTY_EXPIRY_DATE, which a user's own values, update type 1, keep)
 * and the time of the lookup to InvWarrantyInfo.
 */
public class InvWarrantyScanUtil {

    private static Logger logger = Logger.getLogger("InventoryLog");

    /**
     * Milliseconds in a day, 86,400,000; the retry and refresh checks measure against it.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /** The names of the supported vendors. */
    public ArrayList supportedVendors(DataObject vendorsDO) {
        // Names come in the DataObject's row order; a read failure gives the names collected so
        // far, possibly none.
        ArrayList vendors = new ArrayList();
        try {
            Iterator rows = vendorsDO.getRows("InvWarrantyVendorsDetails");
            while (rows.hasNext()) {
                vendors.add(((Row) rows.next()).get("VENDOR_NAME"));
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading the warranty vendors", ex);
        }
        return vendors;
    }

    /** The vendor a manufacturer's name stands for (e.g. "Dell Inc." for Dell, "Hewlett-Packard" for HP); the name itself when none. */
    public String getVendorOfCurrentUser(String manufacturer) {
        // A null manufacturer gives null, which later matches no vendor row.
        if (manufacturer == null) {
            return null;
        }
        // Matching is on lowercase text, and HP is decided before the table is read:
        // "Hewlett-Packard" and "HP Inc." give HP, while "HPE" does not, since only "hp" alone or
        // followed by a space counts.
        String name = manufacturer.toLowerCase();
        if (name.contains("hewlett") || name.equals("hp") || name.startsWith("hp ")) {
            return "HP";
        }
        try {
            // Null criteria reads every vendor row; the first row, in the order returned, whose
            // lowercase name occurs within the manufacturer name wins.
            Iterator rows = SyMUtil.getPersistence().get("InvWarrantyVendorsDetails", (Criteria) null).getRows("InvWarrantyVendorsDetails");
            while (rows.hasNext()) {
                String vendor = (String) ((Row) rows.next()).get("VENDOR_NAME");
                if (vendor != null && name.contains(vendor.toLowerCase())) {
                    return vendor;
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading the warranty vendors", ex);
        }
        // Unmatched names are returned as given, so the caller then looks for a vendor row
        // carrying that name itself.
        return manufacturer;
    }

    /** The vendor's details (vendorName, className, postPath, lastResponseCode); empty when it is not supported. */
    public static Properties supportedVendorsDetails(DataObject vendorsDO, String vendor) {
        // Keys whose column is null are left out, so callers test for absence; startWarrantyScan
        // treats a missing className as unsupported.
        Properties details = new Properties();
        try {
            Row row = vendorsDO.getRow("InvWarrantyVendorsDetails", new Criteria(Column.getColumn("InvWarrantyVendorsDetails", "VENDOR_NAME"), vendor, QueryConstants.EQUAL, false));
            if (row != null) {
                put(details, "vendorName", row.get("VENDOR_NAME"));
                put(details, "className", row.get("CLASS_NAME"));
                put(details, "postPath", row.get("POST_PATH"));
                put(details, "lastResponseCode", row.get("LAST_RESPONSE_CODE"));
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading the warranty vendor " + vendor, ex);
        }
        return details;
    }

    /**
     * Needed because Properties, being a Hashtable, throws NullPointerException on a null value.
     */
    private static void put(Properties props, String key, Object value) {
        if (value != null) {
            props.put(key, value);
        }
    }

    /** A lookup may be retried retryCount times a day: when that share of a day has passed since the last one. */
    public static boolean validateRetryCheck(Properties vendorDetails, Long lastUpdated, int retryCount) {
        // Never looked up (null) always allows a lookup; otherwise the wait is a day divided by
        // retryCount, e.g. 4 gives 6 hours. A retryCount of 0 or less refuses, and since && binds
        // tighter than ||, that test runs before the division, which so never sees zero.
        return lastUpdated == null || retryCount > 0 && System.currentTimeMillis() - lastUpdated >= DAY / retryCount;
    }

    /**
     * The computer's warranty is looked up again unless the user gave both dates (update type 1), or the expiry
     * found is still ahead and was found within the last day.
     */
    public static boolean checkIfWarrantyCanBeUpdated(Row extnRow, Long lastUpdated) {
        // When only one date is the user's, a lookup still runs and storeDates keeps that one.
        if (isManual(extnRow.get("SHIPPING_DATE_UPDATE_TYPE")) && isManual(extnRow.get("EXPIRY_DATE_UPDATE_TYPE"))) {
            return false;
        }
        // A missing expiry counts as 0, never in the future, so such computers are always looked
        // up again.
        long expiry = extnRow.get("WARRANTY_EXPIRY_DATE") == null ? 0 : ((Number) extnRow.get("WARRANTY_EXPIRY_DATE")).longValue();
        long now = System.currentTimeMillis();
        // E.g. an expiry a year ahead found 10 hours ago gives false; the same found 25 hours ago
        // gives true, as does any expiry already past.
        return expiry <= now || lastUpdated == null || now - lastUpdated >= DAY;
    }

    private static boolean isManual(Object updateType) {
        // Compared as text, so Integer, Long and String values of 1 all count.
        return updateType != null && "1".equals(updateType.toString());
    }

    /** A connection to the vendor, through the configured proxy (proxyHost, proxyPort, proxyUser, proxyPass) when there is one. */
    public static URLConnection prepareConnection(Properties proxyProps, URL url) throws java.io.IOException {
        // Without properties, or with a blank proxyHost, the connection is direct.
        String host = proxyProps == null ? null : (String) proxyProps.get("proxyHost");
        URLConnection connection;
        if (host != null && !host.trim().isEmpty()) {
            // proxyPort may be a number or text; a missing or non-numeric port throws
            // NumberFormatException to the caller.
            int port = Integer.parseInt(String.valueOf(proxyProps.get("proxyPort")).trim());
            connection = url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port)));
            final String user = (String) proxyProps.get("proxyUser");
            final String password = (String) proxyProps.get("proxyPass");
            if (user != null && !user.isEmpty()) {
                // Authenticator.setDefault is JVM-wide, so these credentials answer proxy
                // challenges of later connections too; the requestor type check gives them only to
                // proxies, never to the vendor's server.
                Authenticator.setDefault(new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return getRequestorType() == RequestorType.PROXY
                                ? new PasswordAuthentication(user, password == null ? new char[0] : password.toCharArray()) : null;
                    }
                });
            }
        } else {
            connection = url.openConnection();
        }
        // 60-second connect and read timeouts; doOutput lets a request body be written, as a POST
        // needs.
        connection.setConnectTimeout(60000);
        connection.setReadTimeout(60000);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        return connection;
    }

    /** Keeps the vendor's last answer code (it sets how often lookups are retried). */
    public static void updateResponseCode(int responseCode, String manufacturer) {
        try {
            UpdateQuery query = new UpdateQueryImpl("InvWarrantyVendorsDetails");
            // Uses the same manufacturer-to-vendor mapping as the lookup, so the code is kept on
            // the vendor row that was asked.
            query.setCriteria(new Criteria(Column.getColumn("InvWarrantyVendorsDetails", "VENDOR_NAME"), new InvWarrantyScanUtil().getVendorOfCurrentUser(manufacturer), QueryConstants.EQUAL, false));
            query.setUpdateColumn("LAST_RESPONSE_CODE", responseCode);
            SyMUtil.getPersistence().update(query);
        } catch (Exception ex) {
            // Only logged; a lost code leaves the previous one in place.
            logger.log(Level.WARNING, "Exception while storing the warranty answer code of " + manufacturer, ex);
        }
    }

    /**
     * Looks the computer's warranty up with its vendor and stores what is found. The result holds shippingDate and
     * expiryDate (milliseconds) when found, error when the vendor could not be asked or did not answer with dates,
     * and is empty when the vendor is not supported.
     */
    public static Hashtable startWarrantyScan(Long resourceID, String serviceTag, DataObject warrantyDO, Properties proxyProps, boolean isScheduled) {
        Hashtable result = new Hashtable();
        try {
            Row manufacturerRow = warrantyDO.getRow("InvManufacturer");
            // Without a manufacturer no vendor can be chosen, so the empty result reads as
            // unsupported.
            if (manufacturerRow == null) {
                return result;
            }
            InvWarrantyScanUtil util = new InvWarrantyScanUtil();
            String manufacturer = (String) manufacturerRow.get("MANUFACTURER_NAME");
            String vendor = util.getVendorOfCurrentUser(manufacturer);
            Properties vendorProps = supportedVendorsDetails(SyMUtil.getPersistence().get("InvWarrantyVendorsDetails", (Criteria) null), vendor);
            if (vendorProps.get("className") == null) {
                return result;
            }
            // Loaded by reflection from the vendor row; the class needs a public no-argument
            // constructor, and any failure here returns as an error through the catch.
            InvWarrantyScan scan = (InvWarrantyScan) Class.forName((String) vendorProps.get("className")).getDeclaredConstructor().newInstance();
            Hashtable computer = new Hashtable();
            // The vendor class gets a one-element list holding this table; MODEL and
            // PRODUCT_NUMBER are added only when known because Hashtable rejects null values.
            computer.put("SERVICETAG", serviceTag == null ? "" : serviceTag);
            Row computerRow = warrantyDO.getRow("InvComputer");
            if (computerRow != null && computerRow.get("MODEL") != null) {
                computer.put("MODEL", computerRow.get("MODEL"));
            }
            Row extnRow = warrantyDO.getRow("InvComputerExtn");
            if (extnRow != null && extnRow.get("PRODUCT_NUMBER") != null) {
                computer.put("PRODUCT_NUMBER", extnRow.get("PRODUCT_NUMBER"));
            }
            ArrayList vendorParams = new ArrayList();
            vendorParams.add(computer);
            String postPath = scan.getPostPath(vendorProps, vendorParams);
            // A null path skips asking the vendor and a null answer skips parsing; both end in the
            // not-found error below.
            StringBuilder response = postPath == null ? null : scan.getResponse(postPath, proxyProps, manufacturer, vendorParams);
            Hashtable dates = response == null ? null : (Hashtable) scan.parseDates(response).get("dates");
            // Recorded before the result is checked, so a lookup that finds no dates still counts
            // for the retry wait; an exception while asking or parsing skips this.
            updateWarrantyInfo(resourceID);
            // No dates at all, or an ERROR entry from the vendor class, makes the result an error
            // and nothing is stored.
            Object error = dates == null || dates.isEmpty() ? "warranty dates not found" : dates.get("ERROR");
            if (error != null) {
                result.put("error", error);
                return result;
            }
            Long shipping = (Long) dates.get("SHIPPING_DATE");
            Long expiry = (Long) dates.get("EXPIRY_DATE");
            // The vendor may give only one of the two dates; storeDates writes each one present.
            storeDates(resourceID, extnRow, shipping, expiry);
            if (shipping != null) {
                result.put("shippingDate", shipping);
            }
            if (expiry != null) {
                result.put("expiryDate", expiry);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while looking up the warranty of " + resourceID, ex);
            // String.valueOf turns a null message into the text "null", so the error key is always
            // set on failure.
            result.put("error", String.valueOf(ex.getMessage()));
        }
        return result;
    }

    /** The time of the computer's last automatic lookup (InvWarrantyInfo, update type 0). */
    private static void updateWarrantyInfo(Long resourceID) throws Exception {
        Persistence persistence = SyMUtil.getPersistence();
        DataObject dataObject = persistence.get("InvWarrantyInfo", new Criteria(Column.getColumn("InvWarrantyInfo", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
        if (dataObject.isEmpty()) {
            Row row = new Row("InvWarrantyInfo");
            row.set("RESOURCE_ID", resourceID);
            // Update type 0 is set only on a new row; an existing row keeps its LAST_UPDATE_TYPE
            // and just gets a new time.
            row.set("LAST_UPDATE_TYPE", 0);
            row.set("WARRANTY_LAST_UPDATED", System.currentTimeMillis());
            dataObject.addRow(row);
            persistence.add(dataObject);
        } else {
            Row row = dataObject.getFirstRow("InvWarrantyInfo");
            row.set("WARRANTY_LAST_UPDATED", System.currentTimeMillis());
            dataObject.updateRow(row);
            persistence.update(dataObject);
        }
    }

    /** Stores the dates found, keeping those the user gave. */
    private static void storeDates(Long resourceID, Row extnRow, Long shipping, Long expiry) throws Exception {
        Persistence persistence = SyMUtil.getPersistence();
        DataObject dataObject = persistence.get("InvComputerExtn", new Criteria(Column.getColumn("InvComputerExtn", "COMPUTER_ID"), resourceID, QueryConstants.EQUAL));
        boolean isNew = dataObject.isEmpty();
        Row row = isNew ? new Row("InvComputerExtn") : dataObject.getFirstRow("InvComputerExtn");
        row.set("COMPUTER_ID", resourceID);
        // The user flags come from the stored row; on a new row they are null, so both dates found
        // are written.
        if (shipping != null && !isManual(row.get("SHIPPING_DATE_UPDATE_TYPE"))) {
            row.set("SHIPPING_DATE", shipping);
            // Type 0 marks the value as found by lookup, so a later lookup may replace it.
            row.set("SHIPPING_DATE_UPDATE_TYPE", 0);
        }
        if (expiry != null && !isManual(row.get("EXPIRY_DATE_UPDATE_TYPE"))) {
            row.set("WARRANTY_EXPIRY_DATE", expiry);
            row.set("EXPIRY_DATE_UPDATE_TYPE", 0);
        }
        // Set even when neither date changed, since both may be kept as the user's.
        row.set("DB_UPDATED_TIME", System.currentTimeMillis());
        if (isNew) {
            dataObject.addRow(row);
            persistence.add(dataObject);
        } else {
            dataObject.updateRow(row);
            persistence.update(dataObject);
        }
    }

    /** The product number the user gave for the computer (update type 1), on a computer without an extension row yet. */
    public void updateProductNumber(String tableName, String productNumber, Long resourceID) throws Exception {
        Persistence persistence = SyMUtil.getPersistence();
        DataObject dataObject = persistence.get(tableName, new Criteria(Column.getColumn(tableName, "COMPUTER_ID"), resourceID, QueryConstants.EQUAL));
        boolean isNew = dataObject.isEmpty();
        // Works either way: a new row is inserted, an existing one has only these columns changed.
        Row row = isNew ? new Row(tableName) : dataObject.getFirstRow(tableName);
        row.set("COMPUTER_ID", resourceID);
        row.set("PRODUCT_NUMBER", productNumber);
        // Type 1 marks the number as the user's.
        row.set("PRODUCT_NUMBER_UPDATE_TYPE", 1);
        row.set("DB_UPDATED_TIME", System.currentTimeMillis());
        if (isNew) {
            dataObject.addRow(row);
            persistence.add(dataObject);
        } else {
            dataObject.updateRow(row);
            persistence.update(dataObject);
        }
    }

    /**
     * The product number and dates (MM/dd/yyyy) the user gave for the computers (PRODUCT_NUMBER, SHIPPING_DATE,
     * WARRANTY_EXPIRY_DATE of the details; absent ones are left, an empty one is cleared); each is marked as the
     * user's (update type 1), so lookups keep it.
     */
    public void updateInvComputerExtn(long[] resources, Hashtable resDetails) throws Exception {
        Persistence persistence = SyMUtil.getPersistence();
        // Each computer is read and saved on its own; an exception stops the loop and leaves those
        // before it saved.
        for (long resourceID : resources) {
            DataObject dataObject = persistence.get("InvComputerExtn", new Criteria(Column.getColumn("InvComputerExtn", "COMPUTER_ID"), resourceID, QueryConstants.EQUAL));
            boolean isNew = dataObject.isEmpty();
            Row row = isNew ? new Row("InvComputerExtn") : dataObject.getFirstRow("InvComputerExtn");
            row.set("COMPUTER_ID", resourceID);
            // containsKey tells an absent key (column left as is) from one given empty, which
            // stores an empty product number or a date of 0.
            if (resDetails.containsKey("PRODUCT_NUMBER")) {
                row.set("PRODUCT_NUMBER", resDetails.get("PRODUCT_NUMBER"));
                row.set("PRODUCT_NUMBER_UPDATE_TYPE", 1);
            }
            if (resDetails.containsKey("SHIPPING_DATE")) {
                row.set("SHIPPING_DATE", date(resDetails.get("SHIPPING_DATE")));
                row.set("SHIPPING_DATE_UPDATE_TYPE", 1);
            }
            if (resDetails.containsKey("WARRANTY_EXPIRY_DATE")) {
                row.set("WARRANTY_EXPIRY_DATE", date(resDetails.get("WARRANTY_EXPIRY_DATE")));
                row.set("EXPIRY_DATE_UPDATE_TYPE", 1);
            }
            row.set("DB_UPDATED_TIME", System.currentTimeMillis());
            if (isNew) {
                dataObject.addRow(row);
                persistence.add(dataObject);
            } else {
                dataObject.updateRow(row);
                persistence.update(dataObject);
            }
        }
    }

    /** A date given as MM/dd/yyyy, in milliseconds; 0 (no date) when empty. */
    private static long date(Object value) throws Exception {
        String text = value == null ? "" : value.toString().trim();
        // Empty text or "--" gives 0, which the warranty counts treat as unknown. Other text is
        // parsed in the server's default time zone, giving midnight of that day; text not in
        // MM/dd/yyyy form throws ParseException, and the default lenient parsing rolls a month 13
        // into the next year.
        return text.isEmpty() || text.equals("--") ? 0 : new SimpleDateFormat("MM/dd/yyyy").parse(text).getTime();
    }

    /** Computers whose warranty expiry is not known. */
    public int checkForUnidentifiedWarranty(Long customerID, Criteria criteria, Long loginID, boolean isAdmin) {
        // Null or 0 and below both mean unknown; a computer with no extension row gets a null
        // expiry through the left join and so counts here.
        return countComputers(customerID, criteria, loginID, isAdmin, new Criteria(Column.getColumn("InvComputerExtn", "WARRANTY_EXPIRY_DATE"), null, QueryConstants.EQUAL)
                .or(new Criteria(Column.getColumn("InvComputerExtn", "WARRANTY_EXPIRY_DATE"), 0L, QueryConstants.LESS_EQUAL)));
    }

    /** Computers whose warranty has not expired. */
    public int checkForInComplianceWarranty(Long customerID, Criteria criteria, Long loginID, boolean isAdmin) {
        // Only expiries later than now; null and 0 never match.
        return countComputers(customerID, criteria, loginID, isAdmin, new Criteria(Column.getColumn("InvComputerExtn", "WARRANTY_EXPIRY_DATE"), System.currentTimeMillis(), QueryConstants.GREATER_THAN));
    }

    /** Computers whose warranty has expired. */
    public int checkForExpiredWarranty(Long customerID, Criteria criteria, Long loginID, boolean isAdmin) {
        // Above 0 keeps unknown dates out, so unidentified, in-compliance and expired together
        // count each computer once.
        return countComputers(customerID, criteria, loginID, isAdmin, new Criteria(Column.getColumn("InvComputerExtn", "WARRANTY_EXPIRY_DATE"), 0L, QueryConstants.GREATER_THAN)
                .and(new Criteria(Column.getColumn("InvComputerExtn", "WARRANTY_EXPIRY_DATE"), System.currentTimeMillis(), QueryConstants.LESS_EQUAL)));
    }

    /** The customer's scanned computers (those the technician sees, unless admin) matching the warranty criteria and the criteria given. */
    private int countComputers(Long customerID, Criteria criteria, Long loginID, boolean isAdmin, Criteria warranty) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("InvComputer"));
            // The inner join on Resource supplies CUSTOMER_ID, so only computers with a Resource
            // row are counted.
            query.addJoin(new Join("InvComputer", "Resource", new String[]{"COMPUTER_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            // A left join, so computers without an extension row stay in with null warranty
            // columns.
            query.addJoin(new Join("InvComputer", "InvComputerExtn", new String[]{"COMPUTER_ID"}, new String[]{"COMPUTER_ID"}, Join.LEFT_JOIN));
            Criteria all = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL).and(warranty);
            if (!isAdmin) {
                // Non-admins count only computers mapped to their login in UserResourceMapping.
                query.addJoin(new Join("InvComputer", "UserResourceMapping", new String[]{"COMPUTER_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
                all = all.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL));
            }
            query.setCriteria(criteria == null ? all : all.and(criteria));
            query.addSelectColumn(Column.getColumn("InvComputer", "*"));
            // Counts the InvComputer rows fetched, so every matching computer is loaded to be
            // counted; Math.max keeps the result at 0 or more.
            return Math.max(0, SyMUtil.getPersistence().get(query).size("InvComputer"));
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while counting the warranties of customer " + customerID, ex);
            // A failed query counts as 0, the same as no matches.
            return 0;
        }
    }
}
