/*
 * Gathers the MDM module's shared helpers on top of the inherited SyMUtil: text, date and list
 * conversions; settings files read under the server.home system property, or the working directory
 * when it is unset; and look-ups and writes of devices, apps, agent contacts and certificates
 * through the inherited persistence or DBUtil. Most look-ups catch their own exceptions, log them
 * to MDMLogger and return a fallback such as null, -1, 0, false or an empty map, so callers test
 * the result instead of catching. Instance methods are reached through the shared instance from
 * getInstance, which holds no state of its own.
 */
package com.adventnet.sym.server.mdm.util;

import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.patch.filter.PatchFilterUtil;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * The MDM module's utilities: the framework's SyMUtil (persistence, parameters) with the look-ups of
 * managed devices, app collections, commands and the MDM settings files.
 */
public class MDMUtil extends com.me.devicemanagement.framework.server.util.SyMUtil {

    /**
     * Shared by every method here and visible to subclasses, so all their warnings land in the
     * same MDMLogger log.
     */
    protected static Logger logger = Logger.getLogger("MDMLogger");

    /**
     * Assigned only inside getInstance, on its first call.
     */
    private static MDMUtil mdmUtil = null;

    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+'-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

    public MDMUtil() {
    }

    /**
     * Synchronized so that two threads making the first call cannot each build an instance; every
     * later call still takes the lock.
     */
    public static synchronized MDMUtil getInstance() {
        if (mdmUtil == null) {
            mdmUtil = new MDMUtil();
        }
        return mdmUtil;
    }

    // ---- plain helpers ----

    public static boolean isCollectionEmpty(java.util.Collection list) {
        return list == null || list.isEmpty();
    }

    public static boolean isValidEmail(String email) {
        return email != null && EMAIL.matcher(email.trim()).matches();
    }

    /** The list cut into consecutive lists of at most size items. */
    public List<List> splitListIntoSubLists(List list, int size) {
        // size must be above zero: with zero the loop never advances, and a negative size makes
        // subList throw.
        List<List> subLists = new ArrayList<List>();
        if (list == null) {
            return subLists;
        }
        for (int from = 0; from < list.size(); from += size) {
            // Each sublist is a copy rather than a view, so later changes to the source do not
            // reach it; 5 items with size 2 give [0,1], [2,3], [4].
            subLists.add(new ArrayList(list.subList(from, Math.min(from + size, list.size()))));
        }
        return subLists;
    }

    /** ISO-8601 date-time (with offset or Z) in milliseconds since the epoch. */
    public static long convertIsoToMillis(String isoTime) {
        try {
            // Texts that Instant.parse rejects are retried as an offset date-time; if that also
            // fails, its exception goes to the caller, and a null text ends up throwing too.
            return Instant.parse(isoTime).toEpochMilli();
        } catch (Exception ex) {
            return OffsetDateTime.parse(isoTime).toInstant().toEpochMilli();
        }
    }

    /** A duration in milliseconds as h:mm:ss.SSS. */
    public static String formatDurationMS(long durationMS) {
        long hours = durationMS / 3600000;
        long minutes = (durationMS % 3600000) / 60000;
        long seconds = (durationMS % 60000) / 1000;
        // Hours are not wrapped at 24; for 3723004 ms the hours are 1, minutes 123004/60000 = 2,
        // seconds 3004/1000 = 3 and milliseconds 4, giving "1:02:03.004".
        return String.format("%d:%02d:%02d.%03d", hours, minutes, seconds, durationMS % 1000);
    }

    /** The name=value pairs, joined by '&', of the hex-encoded UTF-8 text. */
    public static Map<String, String> extractQueryParamsFromHexString(String hexString) {
        Map<String, String> params = new HashMap<String, String>();
        // Halving drops an odd trailing hex digit; a pair that is not hex throws
        // NumberFormatException and a null text throws, both to the caller.
        byte[] bytes = new byte[hexString.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Parsing in radix 16 and casting to byte keeps values 128 to 255, e.g. "e2" is 226
            // and becomes byte -30, so multi-byte UTF-8 characters survive.
            bytes[i] = (byte) Integer.parseInt(hexString.substring(2 * i, 2 * i + 2), 16);
        }
        for (String pair : new String(bytes, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            // Pairs with no '=' or an empty name are skipped, values are not URL-decoded and a
            // repeated name keeps its last value: "a=1&b&=2&a=3" gives {a=3}.
            if (eq > 0) {
                params.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return params;
    }

    /** The property list text parsed as a dictionary; null when it is not one. */
    public static NSDictionary validateAndParseNSDictionary(String plistText) {
        try {
            // A null text throws here inside the try, so it is logged and gives null like any
            // parse error.
            Object parsed = PropertyListParser.parse(plistText.getBytes(StandardCharsets.UTF_8));
            // A well-formed property list whose root is not a dictionary also gives null, but
            // without a log entry.
            return parsed instanceof NSDictionary ? (NSDictionary) parsed : null;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Invalid property list", ex);
        }
        return null;
    }

    /** Replaces each {key} of the product's URL settings in the text by its value. */
    public static String replaceProductUrlLoaderValuesinText(String text, Map extraValues) {
        if (text == null) {
            return null;
        }
        String result = text;
        try {
            // Keys are word characters between braces; the matcher scans the original text while
            // replacements build a separate result.
            java.util.regex.Matcher matcher = Pattern.compile("\\{(\\w+)\\}").matcher(text);
            while (matcher.find()) {
                String key = matcher.group(1);
                Object value = extraValues != null ? extraValues.get(key) : null;
                if (value == null) {
                    // The product's URL settings are consulted only when extraValues is null,
                    // lacks the key or maps it to null.
                    value = com.me.devicemanagement.framework.webclient.common.ProductUrlLoader.getInstance().getValue(key);
                }
                // Keys found in neither source stay in the text as "{key}"; with extraValues
                // {id=5}, "{host}/x?{id}" gets id 5 and host from ProductUrlLoader if it has one.
                if (value != null) {
                    result = result.replace("{" + key + "}", String.valueOf(value));
                }
            }
        } catch (Exception ex) {
            // After an exception the text replaced so far is returned, not the original.
            logger.log(Level.WARNING, "Exception while replacing product values", ex);
        }
        return result;
    }

    public SecurityRequestWrapper getSecurityRequestWrapper(HttpServletRequest request) {
        // A request that already is a wrapper is returned as is, so it is never wrapped twice;
        // otherwise the library builds one.
        return request instanceof SecurityRequestWrapper ? (SecurityRequestWrapper) request : SecurityRequestWrapper.getInstance(request);
    }

    // ---- settings files ----

    private static Properties loadProperties(String relativePath) {
        Properties props = new Properties();
        File file = new File(System.getProperty("server.home", "."), relativePath);
        // A missing file and one that fails to load both give empty or partial Properties, only
        // the latter logged, so callers cannot tell them from a file with no keys.
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (Exception ex) {
                logger.log(Level.WARNING, "Exception while reading " + file, ex);
            }
        }
        return props;
    }

    /** server home/conf/MDM/mdmApplication.properties. */
    public Properties getMDMApplicationProperties() {
        // Read fresh on every call with nothing cached, so edits to the file apply at the next
        // call.
        return loadProperties("conf" + File.separator + "MDM" + File.separator + "mdmApplication.properties");
    }

    /** The alert types the EMS notification preferences offer: server home/conf/MDM/emsAlertsNotification.json. */
    public String getEMSAlertsNotificationJSON() throws Exception {
        File file = new File(System.getProperty("server.home", "."), "conf" + File.separator + "MDM" + File.separator + "emsAlertsNotification.json");
        // A missing file yields the empty JSON array text "[]"; read errors of an existing file
        // are thrown to the caller, not logged.
        return file.exists() ? new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "[]";
    }

    public static String getAPNsCertificateFolderPath() {
        // Built only from server.home; whether the folder exists is not checked here.
        return System.getProperty("server.home", ".") + File.separator + "mdm" + File.separator + "apns";
    }

    /** The APNs certificate's file (CERTIFICATE_FILE_NAME) and password (CERTIFICATE_PASSWORD) from APNSCertificateInfo; empty when none is uploaded. */
    public static Map getAPNSCertificateDetails() {
        Map details = new HashMap();
        try {
            // The whole table is fetched without criteria and only the first row is used, so when
            // several rows exist the one chosen follows the data object's order.
            DataObject dataObject = getPersistence().get("APNSCertificateInfo", (Criteria) null);
            Row row = dataObject.getRow("APNSCertificateInfo");
            if (row != null) {
                details.put("CERTIFICATE_FILE_NAME", row.get("CERTIFICATE_FILE_NAME"));
                Object password = row.get("CERTIFICATE_PASSWORD");
                // The stored password is decrypted before it goes in the map; if decryption
                // throws, the file name is already in the map but the password key is absent.
                details.put("CERTIFICATE_PASSWORD", password == null ? null : ApiFactoryProvider.getCryptoAPI().decrypt((String) password));
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading the APNs certificate", ex);
        }
        return details;
    }

    public static String getCredentialCertificateFolder(Long customerId) {
        // One folder per customer under mdm/credentials, named by the customer id.
        return System.getProperty("server.home", ".") + File.separator + "mdm" + File.separator + "credentials" + File.separator + customerId;
    }

    // ---- users ----

    /** The user id of the default administrator (login "admin"); null when there is none. */
    public static Long getAdminUserId() {
        try {
            return DMUserHandler.getUserID("admin");
        } catch (Exception ex) {
            // Any failure of the look-up is logged and reported as null, the same result as an
            // absent user.
            logger.log(Level.WARNING, "Exception while getting the admin user", ex);
        }
        return null;
    }

    public Long getCurrentlyLoggedOnUserID() {
        try {
            return ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while getting the signed-in user", ex);
        }
        return null;
    }

    /** The signed-in user: UserID and UserName. */
    public HashMap getCurrentlyLoggenOnUserInfo() {
        HashMap info = new HashMap();
        // The name is looked up only when an id was found; both keys are always present, possibly
        // with null values.
        Long userID = getCurrentlyLoggedOnUserID();
        info.put("UserID", userID);
        info.put("UserName", userID == null ? null : getUserNameFromUserId(userID));
        return info;
    }

    public String getUserNameFromUserId(Long userId) {
        try {
            return DMUserHandler.getUserNameFromUserID(userId);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while getting the name of user " + userId, ex);
        }
        return null;
    }

    // ---- devices, apps and commands ----

    public Long getResourceIDFromUDID(String udid) {
        try {
            // The value is cast to Long; a failure of the look-up or of the cast is caught and
            // gives null.
            return (Long) DBUtil.getValueFromDB("ManagedDevice", "UDID", udid, "RESOURCE_ID");
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while getting the device of " + udid, ex);
        }
        return null;
    }

    /** ManagedDevice.PLATFORM_TYPE of the device; -1 when it is not there. */
    public int getPlatformType(Long resourceID) {
        try {
            Object platform = DBUtil.getValueFromDB("ManagedDevice", "RESOURCE_ID", resourceID, "PLATFORM_TYPE");
            // Any Number is narrowed with intValue; -1 stands both for no value and for a failed
            // query.
            return platform == null ? -1 : ((Number) platform).intValue();
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while getting the platform of " + resourceID, ex);
        }
        return -1;
    }

    /** The platform's name (1 iOS, 2 Android, 3 Windows, 4 Chrome, 6 macOS, 7 tvOS); "--" for others. */
    public String getPlatformColumnValue(Integer platformType, String forView) {
        if (platformType == null) {
            return "--";
        }
        // Type 5 and every unlisted type fall to "--", just as a null type does.
        switch (platformType) {
            case 1: return "iOS";
            case 2: return "Android";
            case 3: return "Windows";
            case 4: return "Chrome";
            case 6: return "macOS";
            case 7: return "tvOS";
            default: return "--";
        }
    }

    /** The device's PLATFORM_TYPE, MODEL_TYPE, UDID and MANAGED_STATUS (ManagedDevice, MdDeviceInfo, MdModelInfo). */
    public HashMap getMDMDeviceProperties(Long resourceId) {
        HashMap props = new HashMap();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedDevice"));
            // Left joins keep the device even with no MdDeviceInfo row, and the second join
            // reaches MdModelInfo through MdDeviceInfo's MODEL_ID.
            query.addJoin(new Join("ManagedDevice", "MdDeviceInfo", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("MdDeviceInfo", "MdModelInfo", new String[]{"MODEL_ID"}, new String[]{"MODEL_ID"}, Join.LEFT_JOIN));
            // Selecting "*" with no table brings every column of all three tables, so their rows
            // are in the data object.
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(new Criteria(Column.getColumn("ManagedDevice", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
            DataObject dataObject = getPersistence().get(query);
            Row device = dataObject.getRow("ManagedDevice");
            if (device != null) {
                // Keys are put only when the device row exists, so an unknown resource or a failed
                // query gives an empty map, never null.
                props.put("RESOURCE_ID", resourceId);
                props.put("PLATFORM_TYPE", device.get("PLATFORM_TYPE"));
                props.put("UDID", device.get("UDID"));
                props.put("MANAGED_STATUS", device.get("MANAGED_STATUS"));
                Row model = dataObject.getRow("MdModelInfo");
                // With no model row MODEL_TYPE is 0 instead of missing, so callers get a number in
                // that case.
                props.put("MODEL_TYPE", model == null ? Integer.valueOf(0) : model.get("MODEL_TYPE"));
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while getting device " + resourceId, ex);
        }
        return props;
    }

    /** Apple device type to model type: 1 iPhone, 2 iPad, 3 iPod, 4 Mac, 5 Apple TV; as given otherwise. */
    public Integer getIOSDeviceModelType(Integer deviceType) {
        return deviceType;
    }

    public Long getAppIDFromCollection(Long collectionID) {
        try {
            return (Long) DBUtil.getValueFromDB("MdAppToCollection", "COLLECTION_ID", collectionID, "APP_ID");
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while getting the app of collection " + collectionID, ex);
        }
        return null;
    }

    /**
     * Same look-up and the same null-on-failure result as getAppIDFromCollection.
     */
    public Long getAppIdFromCollectionId(Long collectionID) {
        return getAppIDFromCollection(collectionID);
    }

    public Long getAppGroupIDFromCollection(Long collectionID) {
        try {
            Long appID = getAppIDFromCollection(collectionID);
            // Two look-ups, collection to app and then app to group; when no app is found the
            // second query is skipped and null returned.
            return appID == null ? null : (Long) DBUtil.getValueFromDB("MdAppToGroupRel", "APP_ID", appID, "APP_GROUP_ID");
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while getting the app group of collection " + collectionID, ex);
        }
        return null;
    }

    /** The collection id that a command UUID of the form "Command;Collection=id" carries; null otherwise. */
    public String getCollectionIdFromCommandUUID(String commandUUID) {
        if (commandUUID == null) {
            return null;
        }
        // Only the first "Collection=" counts: "Install;Collection=42;X" and
        // "Install;Collection=42" both give "42", "Install" gives null, and a text ending in
        // "Collection=" gives an empty id.
        int at = commandUUID.indexOf("Collection=");
        if (at < 0) {
            return null;
        }
        String rest = commandUUID.substring(at + "Collection=".length());
        int end = rest.indexOf(';');
        return end < 0 ? rest : rest.substring(0, end);
    }

    /** Stores the agent's contact time for the device (AgentContact). */
    public static void addOrupdateAgentLastContact(Long resourceID, Long lastContactTime, String loggedOnUsers, String activeLoggedOnUsers, long lastBootupTime, String remarks) {
        try {
            Persistence persistence = getPersistence();
            // The device's existing AgentContact row decides between adding and updating; the
            // resource id is set only on a new row.
            DataObject dataObject = persistence.get("AgentContact", new Criteria(Column.getColumn("AgentContact", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
            Row row = dataObject.getRow("AgentContact");
            boolean isNew = row == null;
            if (isNew) {
                row = new Row("AgentContact");
                row.set("RESOURCE_ID", resourceID);
            }
            // The contact time is always written, even when null, while user lists and boot time
            // are written only when non-null or above zero, so earlier values survive otherwise.
            row.set("LAST_CONTACT_TIME", lastContactTime);
            if (loggedOnUsers != null) {
                row.set("LOGGED_ON_USERS", loggedOnUsers);
            }
            if (activeLoggedOnUsers != null) {
                row.set("ACTIVE_LOGGED_ON_USERS", activeLoggedOnUsers);
            }
            if (lastBootupTime > 0) {
                row.set("LAST_BOOTUP_TIME", lastBootupTime);
            }
            // The row change alone stores nothing; add or update of the whole data object through
            // the persistence writes it.
            if (isNew) {
                dataObject.addRow(row);
                persistence.add(dataObject);
            } else {
                dataObject.updateRow(row);
                persistence.update(dataObject);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while storing the contact of " + resourceID, ex);
        }
    }

    /** Marks the devices (comma separated resource ids) as counted under the free edition (ManagedDevice.REMARKS). */
    public boolean updateFreeEditionDetails(String resourceIDs) {
        try {
            // An empty list, as isStringEmpty judges it, returns false with no query.
            if (isStringEmpty(resourceIDs)) {
                return false;
            }
            List<Long> ids = new ArrayList<Long>();
            for (String id : resourceIDs.split(",")) {
                // "12, 15" gives ids 12 and 15 after trimming; an id that is not a number throws,
                // which is caught below and gives false.
                ids.add(Long.valueOf(id.trim()));
            }
            Persistence persistence = getPersistence();
            DataObject dataObject = persistence.get("ManagedDevice", new Criteria(Column.getColumn("ManagedDevice", "RESOURCE_ID"), ids.toArray(), QueryConstants.IN));
            Iterator rows = dataObject.getRows("ManagedDevice");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                // Ids with no ManagedDevice row are ignored, so true means the update ran, not
                // that every id matched.
                row.set("REMARKS", "mdm.freeedition.device");
                dataObject.updateRow(row);
            }
            persistence.update(dataObject);
            return true;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while updating free edition devices " + resourceIDs, ex);
        }
        return false;
    }

    /** Blacklisted apps of the customer (MdBlacklistAppToCustomer). */
    public int getBlackListAppCount(Long customerID) {
        try {
            // Counts the customer's rows by APP_GROUP_ID; a failure gives 0, indistinguishable
            // from none.
            return DBUtil.getRecordCount("MdBlacklistAppToCustomer", "APP_GROUP_ID",
                    new Criteria(Column.getColumn("MdBlacklistAppToCustomer", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while counting blacklisted apps", ex);
        }
        return 0;
    }

    // ---- query helpers ----

    /** The count of the case expression, under the alias. */
    public Column getCountCaseExpressionColumn(CaseExpression expression, int dataType, String alias) {
        // As with SQL COUNT over an expression, rows where the case yields NULL are not counted,
        // so a case without an else branch counts only its matching rows.
        Column column = expression.count();
        column.setType(dataType);
        column.setColumnAlias(alias);
        return column;
    }

    /** The distinct count of the case expression, under the alias. */
    public Column getDistinctCountCaseExpressionColumn(CaseExpression expression, int dataType, String alias) {
        // distinct makes equal case results count once, so rows sharing the same result value add
        // one to the total.
        Column column = expression.distinct().count();
        column.setType(dataType);
        column.setColumnAlias(alias);
        return column;
    }

    /** The rows of the query as JSON objects keyed by column alias. */
    public static org.json.simple.JSONArray executeSelectQuery(SelectQuery selectQuery) throws Exception {
        org.json.simple.JSONArray rows = new org.json.simple.JSONArray();
        java.sql.Connection connection = null;
        com.adventnet.ds.query.DataSet dataSet = null;
        try {
            connection = com.adventnet.db.api.RelationalAPI.getInstance().getConnection();
            dataSet = com.adventnet.db.api.RelationalAPI.getInstance().executeQuery(selectQuery, connection);
            while (dataSet.next()) {
                org.json.simple.JSONObject row = new org.json.simple.JSONObject();
                for (Object selected : selectQuery.getSelectColumns()) {
                    Column column = (Column) selected;
                    // A column without an alias is keyed by its column name, and the data set is
                    // read by that same key, so each select column must be readable under it.
                    String alias = column.getColumnAlias() != null ? column.getColumnAlias() : column.getColumnName();
                    row.put(alias, dataSet.getValue(alias));
                }
                rows.add(row);
            }
        } finally {
            // Closing in finally releases the data set and then its connection even when the query
            // or a row read throws.
            if (dataSet != null) {
                dataSet.close();
            }
            if (connection != null) {
                connection.close();
            }
        }
        return rows;
    }

    /** The custom report column (CRColumns): tableName, columnName, dataType, displayName, category. */
    public JSONObject getColumnDetails(Long columnID) {
        // The column id goes to PatchFilterUtil as text, and its answer is returned unchanged.
        return PatchFilterUtil.getInstance().getColumnDetails(String.valueOf(columnID));
    }

    /** "table.column" of the column details; "" when they name none. */
    public String getColumnAliasName(JSONObject columnDetails) {
        // Delegates to the same PatchFilterUtil instance as getColumnDetails, so both read column
        // details the same way.
        return PatchFilterUtil.getInstance().getColumnAliasName(columnDetails);
    }
}
