package com.me.devicemanagement.framework.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.idioms.tablenavigator.TableNavigatorModel;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.AuthUtilAccessAPI;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.xml.SecureXml2DoConverterImpl;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.TransactionManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The framework's common helpers: the persistence services, the product's parameters kept in the database
 * (SyMParameter, ServerParams, and per user UserParams), the product's settings and times.
 */
public class SyMUtil {

    private static final Logger LOGGER = Logger.getLogger(SyMUtil.class.getName());

    private static SyMUtil symUtil = null;

    public static synchronized SyMUtil getInstance() {
        if (symUtil == null) {
            symUtil = new SyMUtil();
        }
        return symUtil;
    }

    /**
     * Whether the time has the format's layout, e.g. "hh:mm:ss": each run of letters is a number field of that many
     * digits (hours "h"/"H" up to 23, minutes "m" and seconds "s" up to 59), the other characters stand as they are.
     * Strict asks for exactly as many digits as the format has letters; otherwise one digit or more is enough.
     */
    public boolean checkTimeFormat(String time, String format, boolean isStrict) {
        if (time == null || format == null) {
            return false;
        }
        StringBuilder regex = new StringBuilder("^");
        java.util.List<Character> fields = new java.util.ArrayList<>();
        for (int i = 0; i < format.length(); ) {
            char c = format.charAt(i);
            int j = i;
            while (j < format.length() && format.charAt(j) == c) {
                j++;
            }
            if (Character.isLetter(c)) {
                regex.append(isStrict ? "(\\d{" + (j - i) + "})" : "(\\d+)");
                fields.add(c);
            } else {
                regex.append(java.util.regex.Pattern.quote(format.substring(i, j)));
            }
            i = j;
        }
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile(regex.append("$").toString()).matcher(time.trim());
        if (!matcher.matches()) {
            return false;
        }
        for (int k = 0; k < fields.size(); k++) {
            long value = Long.parseLong(matcher.group(k + 1));
            char field = fields.get(k);
            if (((field == 'h' || field == 'H') && value > 23) || ((field == 'm' || field == 's') && value > 59)) {
                return false;
            }
        }
        return true;
    }

    private static Object lookup(String beanName) {
        try {
            return BeanUtil.lookup(beanName);
        } catch (Exception ex) {
            throw new IllegalStateException("Unable to look up " + beanName, ex);
        }
    }

    public static Persistence getPersistence() {
        return (Persistence) lookup("Persistence");
    }

    public static Persistence getPersistenceLite() {
        return getPersistence();
    }

    public static Persistence getReadOnlyPersistence() {
        return getPersistence();
    }

    public static Persistence getCachedPersistence() {
        return getPersistence();
    }

    public static TransactionManager getUserTransaction() {
        return DataAccess.getTransactionManager();
    }

    // ---- parameters kept in the database --------------------------------------------------------------

    private static String getParam(String tableName, Criteria criteria) {
        try {
            DataObject dobj = getPersistence().get(tableName, criteria);
            if (dobj == null || dobj.isEmpty()) {
                return null;
            }
            Object value = dobj.getFirstValue(tableName, "PARAM_VALUE");
            return value == null ? null : value.toString();
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read " + tableName + " for " + criteria, ex);
            return null;
        }
    }

    private static boolean setParam(String tableName, Criteria criteria, Row newRow, String paramValue) {
        try {
            DataObject dobj = getPersistence().get(tableName, criteria);
            if (dobj == null || dobj.isEmpty()) {
                newRow.set("PARAM_VALUE", paramValue);
                DataObject added = DataAccess.constructDataObject();
                added.addRow(newRow);
                getPersistence().add(added);
            } else {
                Row row = dobj.getFirstRow(tableName);
                row.set("PARAM_VALUE", paramValue);
                dobj.updateRow(row);
                getPersistence().update(dobj);
            }
            return true;
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to write " + tableName + " for " + criteria, ex);
            return false;
        }
    }

    private static void deleteParam(String tableName, Criteria criteria) {
        try {
            getPersistence().delete(criteria);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to delete from " + tableName + " for " + criteria, ex);
        }
    }

    private static Criteria nameCriteria(String tableName, String paramName) {
        return new Criteria(Column.getColumn(tableName, "PARAM_NAME"), paramName, QueryConstants.EQUAL);
    }

    private static Criteria userCriteria(Long userID, String paramName) {
        return new Criteria(Column.getColumn("UserParams", "USER_ACCOUNT_ID"), userID, QueryConstants.EQUAL).and(nameCriteria("UserParams", paramName));
    }

    public static String getSyMParameter(String paramName) {
        return getParam("SyMParameter", nameCriteria("SyMParameter", paramName));
    }

    /**
     * Loads the custom parameter (kept as the server parameter of that name in SyMParameter) into the
     * cache under its own name, where its readers look first; a parameter not set leaves the cache as it is.
     */
    public static void setCustomParamValues(String paramName) {
        String value = getSyMParameter(paramName);
        if (value != null) {
            ApiFactoryProvider.getCacheAccessAPI().putCache(paramName, value);
        }
    }

    public static String getSyMParameterFromDB(String paramName) {
        return getSyMParameter(paramName);
    }

    public static void updateSyMParameter(String paramName, String paramValue) {
        Row row = new Row("SyMParameter");
        row.set("PARAM_NAME", paramName);
        setParam("SyMParameter", nameCriteria("SyMParameter", paramName), row, paramValue);
    }

    public static void deleteSyMParameter(String paramName) {
        deleteParam("SyMParameter", nameCriteria("SyMParameter", paramName));
    }

    public static String getServerParameter(String paramName) {
        return getParam("ServerParams", nameCriteria("ServerParams", paramName));
    }

    public static void updateServerParameter(String paramName, String paramValue) {
        Row row = new Row("ServerParams");
        row.set("PARAM_NAME", paramName);
        setParam("ServerParams", nameCriteria("ServerParams", paramName), row, paramValue);
    }

    public static void deleteServerParameter(String paramName) {
        deleteParam("ServerParams", nameCriteria("ServerParams", paramName));
    }

    public static String getUserParameter(Long userID, String paramName) {
        return getParam("UserParams", userCriteria(userID, paramName));
    }

    public static void updateUserParameter(Long userID, String paramName, String paramValue) throws com.me.devicemanagement.framework.server.exception.SyMException {
        Row row = new Row("UserParams");
        row.set("USER_ACCOUNT_ID", userID);
        row.set("PARAM_NAME", paramName);
        if (!setParam("UserParams", userCriteria(userID, paramName), row, paramValue)) {
            throw new com.me.devicemanagement.framework.server.exception.SyMException(1001, "Unable to write the user parameter " + paramName);
        }
    }

    public static void deleteUserParameter(Long userID, String paramName) {
        deleteParam("UserParams", userCriteria(userID, paramName));
    }

    /**
     * Deletes the parameter for every user.
     */
    public static void deleteUserParameter(String paramName) {
        deleteParam("UserParams", nameCriteria("UserParams", paramName));
    }

    /** The rows of a params table (idColumn, PARAM_NAME, PARAM_VALUE) kept under the names given. */
    private static DataObject getParamsTableRows(String tableName, String idColumn, Collection<String> paramNames) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.addSelectColumn(Column.getColumn(tableName, idColumn));
        query.addSelectColumn(Column.getColumn(tableName, "PARAM_NAME"));
        query.addSelectColumn(Column.getColumn(tableName, "PARAM_VALUE"));
        query.setCriteria(new Criteria(Column.getColumn(tableName, "PARAM_NAME"), paramNames.toArray(), QueryConstants.IN));
        return getPersistence().get(query);
    }

    /**
     * The values of the named parameters kept in the params table, by name; those not kept are left out, and
     * a failed read, logged to the logger, gives an empty map.
     */
    public static Map<String, String> getParameterValuesFromParamsTable(String tableName, String idColumn, List<String> paramNames, Logger logger) {
        Map<String, String> values = new HashMap<>();
        try {
            Iterator<Row> rows = getParamsTableRows(tableName, idColumn, paramNames).getRows(tableName);
            while (rows.hasNext()) {
                Row row = rows.next();
                Object value = row.get("PARAM_VALUE");
                values.put((String) row.get("PARAM_NAME"), value == null ? null : value.toString());
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Unable to read " + paramNames + " from " + tableName, ex);
        }
        return values;
    }

    /**
     * Sets each parameter of the map in the params table, adding the ones not kept yet; a failure is thrown.
     */
    public static void updateParamsTable(String tableName, String idColumn, Map<String, String> params, Logger logger) throws Exception {
        DataObject dobj = getParamsTableRows(tableName, idColumn, params.keySet());
        DataObject added = DataAccess.constructDataObject();
        for (Map.Entry<String, String> param : params.entrySet()) {
            Row row = dobj.getRow(tableName, new Criteria(Column.getColumn(tableName, "PARAM_NAME"), param.getKey(), QueryConstants.EQUAL));
            if (row == null) {
                row = new Row(tableName);
                row.set("PARAM_NAME", param.getKey());
                row.set("PARAM_VALUE", param.getValue());
                added.addRow(row);
            } else {
                row.set("PARAM_VALUE", param.getValue());
                dobj.updateRow(row);
            }
        }
        getPersistence().update(dobj);
        if (!added.isEmpty()) {
            getPersistence().add(added);
        }
        logger.log(Level.FINE, "Updated {0} in {1}", new Object[]{params.keySet(), tableName});
    }

    // ---- the server's own details (DCServerInfo) ----------------------------------------------------

    /** The rows of DCServerInfo, the details the server keeps of itself. */
    /**
     * The columns (ColumnDetails, with their TableDetails) of the data dictionary that match the criteria,
     * for example a table's custom columns; null when they cannot be read.
     */
    public static DataObject getColumnDetailsForColumn(Criteria criteria) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("TableDetails"));
        query.addJoin(new com.adventnet.ds.query.Join("TableDetails", "ColumnDetails", new String[]{"TABLE_ID"}, new String[]{"TABLE_ID"}, com.adventnet.ds.query.Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("TableDetails", "*"));
        query.addSelectColumn(Column.getColumn("ColumnDetails", "*"));
        query.setCriteria(criteria);
        try {
            return DataAccess.get(query);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot read the column details", ex);
            return null;
        }
    }

    public static DataObject getDCServerInfoFromDB() throws Exception {
        return getPersistence().get("DCServerInfo", (Criteria) null);
    }

    public static DataObject getDCServerInfoDO() throws Exception {
        return getDCServerInfoFromDB();
    }

    /**
     * The server's details as properties, column name to value; empty while none are kept.
     */
    public static Properties getDCServerInfo() {
        Properties props = new Properties();
        try {
            DataObject dobj = getDCServerInfoFromDB();
            if (dobj != null && !dobj.isEmpty()) {
                Row row = dobj.getFirstRow("DCServerInfo");
                for (Object column : row.getColumns()) {
                    Object value = row.get(column.toString());
                    if (value != null) {
                        props.put(column.toString(), value);
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read DCServerInfo", ex);
        }
        return props;
    }

    /** Sets each property into the DCServerInfo row, the key naming the column. */
    public static void constructDCServerInfoRow(Row serverInfoRow, Properties props) {
        for (Map.Entry<Object, Object> prop : props.entrySet()) {
            serverInfoRow.set(prop.getKey().toString(), prop.getValue());
        }
    }

    /** Keeps the stored DCServerInfo rows in the server's cache under "DCServerInfo". */
    public static void addOrUpdateDCServerInfoCache(DataObject serverInfoDO) {
        ApiFactoryProvider.getCacheAccessAPI().putCache("DCServerInfo", serverInfoDO);
    }

    // ---- the product's settings ----------------------------------------------------------------------

    /** The time zone of the user of the current request (AuthUtilAccessAPI). */
    public static String getUserTimeZoneID() {
        return com.me.devicemanagement.framework.server.factory.ApiFactoryProvider.getAuthUtilAccessAPI().getUserTimeZoneID();
    }

    public static String getInstallationDir() {
        return System.getProperty("server.home", "home");
    }

    /** The name of the folder the server is installed in (the last part of the server home's path). */
    public static String getInstallationDirName() {
        return new File(getInstallationDir()).getAbsoluteFile().toPath().normalize().getFileName().toString();
    }

    public static String getServerHomeDir() {
        return getInstallationDir();
    }

    /**
     * Whether the server runs in the developers' queue-testing mode (the System property csez.devmode is
     * true), in which the development queue listeners see every queue item.
     */
    public static boolean isCsezDevMode() {
        return Boolean.getBoolean("csez.devmode");
    }

    /**
     * The product's settings, conf/product.conf under the server home.
     */
    public static Properties getProductProperties() {
        Properties props = new Properties();
        File file = new File(getInstallationDir(), "conf" + File.separator + "product.conf");
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (IOException ex) {
                LOGGER.log(Level.WARNING, "Unable to read " + file, ex);
            }
        }
        return props;
    }

    public static String getProductProperty(String key) {
        return getProductProperties().getProperty(key);
    }

    private static String serverType() {
        return getProductProperties().getProperty("server.type", "standalone");
    }

    public static boolean isOEMMigratedBuild() {
        return Boolean.parseBoolean(getProductProperties().getProperty("oem.migrated", "false"));
    }

    public static boolean isProbeServerOP() {
        return "probe".equalsIgnoreCase(serverType());
    }

    public static boolean isSummaryServerOP() {
        return "summary".equalsIgnoreCase(serverType());
    }

    public static boolean isProbeAppAccount() {
        return "probe-cloud".equalsIgnoreCase(serverType());
    }

    public static boolean isSummaryAppAccount() {
        return "summary-cloud".equalsIgnoreCase(serverType());
    }

    public static boolean isProbeServer() {
        return isProbeServerOP() || isProbeAppAccount();
    }

    public static boolean isSummaryServer() {
        return isSummaryServerOP() || isSummaryAppAccount();
    }

    public static boolean isProbeInstance() {
        return isProbeServer();
    }

    public static boolean isSummaryInstance() {
        return isSummaryServer();
    }

    public static boolean isStandaloneInstance() {
        return !isProbeServer() && !isSummaryServer();
    }

    // ---- times ---------------------------------------------------------------------------------------

    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    public static Long getCurrentTimeInMillis() {
        return System.currentTimeMillis();
    }

    /**
     * The instant as the server shows dates, MMM dd, yyyy hh:mm a.
     */
    public static String getDate(Long timeInMillis) {
        return timeInMillis == null ? null : new SimpleDateFormat("MMM dd, yyyy hh:mm a").format(new Date(timeInMillis));
    }

    public static String getDateTimeString(Date date) {
        return new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a").format(date);
    }

    public static String getCurrentTimeWithDate() {
        return getDateTimeString(new Date());
    }

    // ---- strings and data objects ------------------------------------------------------------------

    /**
     * No text: null, blank, or the text "null" that String.valueOf gives for a null (callers test the
     * String.valueOf of a value they may not have).
     */
    public static boolean isStringEmpty(String value) {
        return value == null || value.trim().isEmpty() || "null".equalsIgnoreCase(value.trim());
    }

    /**
     * A value that holds text, and not the text "null".
     */
    public static boolean isStringValid(String value) {
        return !isStringEmpty(value) && !"null".equalsIgnoreCase(value.trim());
    }

    public static boolean dataObjectHasValues(DataObject dataObject) {
        try {
            return dataObject != null && !dataObject.isEmpty();
        } catch (Exception ex) {
            return false;
        }
    }

    public static boolean dataObjectHasValues(DataObject dataObject, String tableName) {
        try {
            return dataObject != null && dataObject.size(tableName) > 0;
        } catch (Exception ex) {
            return false;
        }
    }

    /** Whether the data object holds rows of the table that meet the criteria. */
    public static boolean dataObjectHasValues(DataObject dataObject, String tableName, Criteria criteria) {
        try {
            return dataObject != null && dataObject.getRows(tableName, criteria).hasNext();
        } catch (Exception ex) {
            return false;
        }
    }

    public static String getCurrentMethodName() {
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        return trace.length > 2 ? trace[2].getMethodName() : null;
    }

    // ---- the signed-in user --------------------------------------------------------------------------

    public Long getLoggedInUserID() {
        AuthUtilAccessAPI authUtil = ApiFactoryProvider.getAuthUtilAccessAPI();
        return authUtil == null ? null : authUtil.getUserID();
    }

    /**
     * The console theme: the signed-in user's "theme" parameter, else the product's setting, else "dm-default".
     */
    /**
     * Decodes the text as JavaScript's decodeURIComponent does: %XX sequences (UTF-8) are decoded, and a '+'
     * stays a '+' (unlike a form decoding, where it is a space).
     */
    public String decodeURIComponentEquivalent(String text) {
        return text == null ? null : java.net.URLDecoder.decode(text.replace("+", "%2B"), java.nio.charset.StandardCharsets.UTF_8);
    }

    public String getTheme() {
        Long userID = getLoggedInUserID();
        String theme = userID == null ? null : getUserParameter(userID, "theme");
        if (theme == null) {
            theme = getProductProperties().getProperty("theme", "dm-default");
        }
        return theme;
    }

    /** The signed-in user's locale. */
    public static Locale getUserLocale() {
        return ApiFactoryProvider.getAuthUtilAccessAPI().getUserLocale();
    }

    /** The signed-in user's time zone. */
    public static TimeZone getUserTimeZone() {
        return ApiFactoryProvider.getAuthUtilAccessAPI().getUserTimeZone();
    }

    /**
     * The console settings of the user's account (UserSettings: THEME, TIMEFORMAT, DATEFORMAT ...), or null when the
     * account keeps none.
     */
    public static Row getUserAccountSettings(Long userID) {
        try {
            Long loginID = com.me.devicemanagement.framework.server.authentication.DMUserHandler.getLoginIdForUserId(userID);
            Long accountID = loginID == null ? null : com.me.devicemanagement.framework.server.authentication.DMUserHandler.getAccountIdForLoginId(loginID);
            if (accountID == null) {
                return null;
            }
            DataObject dobj = getPersistence().get("UserSettings", new Criteria(Column.getColumn("UserSettings", "USER_ACCOUNT_ID"), accountID, QueryConstants.EQUAL));
            return dobj == null || dobj.isEmpty() ? null : dobj.getFirstRow("UserSettings");
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read the settings of user " + userID, ex);
            return null;
        }
    }

    /** The user's date and time format (UserSettings.TIMEFORMAT), else the product's. */
    public static String getUserTimeFormat(Long userID) {
        String format = getUserDateTimeFormat(userID, "TIMEFORMAT");
        return format != null ? format : getProductProperties().getProperty("timeformat", "MMM d, yyyy hh:mm a");
    }

    /** The user's format kept in that column of UserSettings (TIMEFORMAT, DATEFORMAT), or null when none is kept. */
    public static String getUserDateTimeFormat(Long userID, String formatColumn) {
        Row settings = getUserAccountSettings(userID);
        Object format = settings == null ? null : settings.get(formatColumn);
        return format == null || format.toString().trim().isEmpty() ? null : format.toString();
    }

    /** The time zone as "(GMT+05:30) Asia/Kolkata"; an unknown id stands for GMT. */
    public static String getFormattedTimeZone(String timeZoneID) {
        TimeZone timeZone = TimeZone.getTimeZone(timeZoneID);
        int offsetMinutes = timeZone.getRawOffset() / 60000;
        String sign = offsetMinutes < 0 ? "-" : "+";
        offsetMinutes = Math.abs(offsetMinutes);
        return String.format("(GMT%s%02d:%02d) %s", sign, offsetMinutes / 60, offsetMinutes % 60, timeZone.getID());
    }

    /** The time the given number of days before now, in milliseconds. */
    public long getImmediateTimeOlderThanGivenDays(long days) {
        return System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days);
    }

    // ---- data and formats ----------------------------------------------------------------------------

    /** Reads XML data (each element under the root a row of the table it is named after) into a DataObject; null if unreadable. */
    public static DataObject convertXMLToDO(byte[] xml) {
        return new SecureXml2DoConverterImpl().convertXMLToDO(xml);
    }

    /** Reads the XML data file at that path into a DataObject; null if unreadable. */
    public static DataObject convertXMLToDO(String xmlFilePath) {
        return new SecureXml2DoConverterImpl().convertXMLToDO(xmlFilePath);
    }

    /** The rows the query matches, a range at a time, with their total count. */
    public static TableNavigatorModel getTableNavigatorModel(SelectQuery query) {
        return new TableNavigatorModel(query);
    }

    /** The product's names, codes and links (see ProductUrlLoader), as name to value. */
    public static Map<String, String> getProductLoaderProperties() {
        Properties props = ProductUrlLoader.getInstance().getGeneralProperites();
        Map<String, String> map = new HashMap<>();
        for (String name : props.stringPropertyNames()) {
            map.put(name, props.getProperty(name));
        }
        return map;
    }

    /** The JSON object the text holds; null for null text. */
    public static JSONObject convertStringToJSONObject(String json) {
        return json == null ? null : new JSONObject(json);
    }

    /** Whether the text is a JSON object. */
    public static boolean isValidJSON(String json) {
        if (json == null) {
            return false;
        }
        try {
            new JSONObject(json);
            return true;
        } catch (JSONException ex) {
            return false;
        }
    }

    /** The level the server logs at: DEBUG when it logs FINE and below, else NORMAL. */
    public static String getCurrentLogLevel() {
        Level level = Logger.getLogger("").getLevel();
        return level != null && level.intValue() <= Level.FINE.intValue() ? "DEBUG" : "NORMAL";
    }

    /** The server setting (conf/productSettings.conf under the server home); defaultValue when it is not set. */
    public static String getProductSettingsProperty(String key, String defaultValue) {
        return com.me.devicemanagement.onpremise.server.util.SyMUtil.getProductSettingsProperty(key, defaultValue);
    }

    /** The server's temporary folder, the temp folder under the server home, created when missing. */
    public static String getServerTempDirectory() throws IOException {
        File temp = new File(getServerHomeDir(), "temp");
        if (!temp.isDirectory() && !temp.mkdirs()) {
            throw new IOException("Cannot create " + temp);
        }
        return temp.getCanonicalPath();
    }

    /**
     * The value of resultColumn in the report view (ViewParams) whose column matches the value;
     * null when no view matches. A VIEW_ID given as text is read as a number.
     */
    public static Object getViewParamData(String columnName, Object value, String resultColumn) throws Exception {
        Object match = value;
        if ("VIEW_ID".equalsIgnoreCase(columnName) && value instanceof String) {
            match = Long.valueOf(((String) value).trim());
        }
        DataObject dobj = getPersistence().get("ViewParams", new Criteria(Column.getColumn("ViewParams", columnName), match, QueryConstants.EQUAL));
        return dobj == null || dobj.isEmpty() ? null : dobj.getFirstValue("ViewParams", resultColumn);
    }

    /** Sends the request (see DMHttpClient for which URLs are allowed). */
    public static com.me.devicemanagement.framework.server.httpclient.DMHttpResponse executeDMHttpRequest(
            com.me.devicemanagement.framework.server.httpclient.DMHttpRequest request) throws Exception {
        return new com.me.devicemanagement.framework.server.httpclient.DMHttpClient().execute(request);
    }

    /** The module's mail recipients (EMailAddr rows of that MODULE). */
    public static DataObject getEmailAddDO(String module) throws Exception {
        return com.me.devicemanagement.onpremise.server.util.SyMUtil.getEmailAddDO(module);
    }

    /** Sets the module's mail recipients (EMailAddr) and whether mail goes to them. */
    public static void addOrUpdateEmailAddr(String module, Boolean sendMail, String emailAddresses) throws Exception {
        com.me.devicemanagement.onpremise.server.util.SyMUtil.addOrUpdateEmailAddr(module, sendMail, emailAddresses);
    }
    /** The module's mail recipients (EMailAddr) when mail is to go to them; null when none are set or mail is off. */
    public static String getEMailAddress(String module) throws Exception {
        return com.me.devicemanagement.framework.server.mailmanager.EMailAddressHandler.getInstance().getEMailAddress(module);
    }

    /** The installation's distinct id (install detail "did"). */
    public static String getDIDValue() {
        return com.me.devicemanagement.onpremise.server.util.SyMUtil.getDIDValue();
    }

    /** The product's copyright properties (company name and the like). */
    public static Properties getCopyrightProps() {
        return com.me.devicemanagement.onpremise.server.util.SyMUtil.getCopyrightProps();
    }

    /** The locales the product offers. */
    public static Properties getLocalesProperties() {
        return com.me.devicemanagement.onpremise.server.util.SyMUtil.getLocalesProperties();
    }

    /**
     * A localized copy of the XSL file, written beside it under tempFileName: each message key of
     * the product's bundle (dc.…) in the file is replaced by its text in the current locale.
     * Returns the copy's path; "" when the file cannot be read or written.
     */
    public static String createI18NxslFile(String xslFile, String tempFileName) {
        try {
            File source = new File(xslFile);
            String content = new String(java.nio.file.Files.readAllBytes(source.toPath()), java.nio.charset.StandardCharsets.UTF_8);
            java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("\\bdc(\\.[A-Za-z0-9_]+)+").matcher(content);
            StringBuffer localized = new StringBuffer();
            while (matcher.find()) {
                String key = matcher.group();
                String text = com.adventnet.i18n.I18N.getMsg(key);
                matcher.appendReplacement(localized, java.util.regex.Matcher.quoteReplacement(text == null ? key : text));
            }
            matcher.appendTail(localized);
            File target = new File(source.getAbsoluteFile().getParentFile(), tempFileName);
            java.nio.file.Files.write(target.toPath(), localized.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
            return target.getCanonicalPath();
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot create the localized copy of " + xslFile, ex);
        }
        return "";
    }

    /** Drops the view's cached definition, so that its next use reads it again. */
    public void clearCacheForView(String viewName) {
        try {
            com.adventnet.client.view.web.WebViewAPI.getConfigModel(viewName, true);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot clear the cache of view " + viewName, ex);
        }
    }

    /**
     * The accounts' personalised copies of the view: PersonalizedViewMap rows (ORIGVIEWNAME the
     * view's number, PERSVIEWNAME the copy's number, ACCOUNT_ID) with the copies' ViewConfiguration
     * rows (VIEWNAME_NO, VIEWNAME); null when the read fails.
     */
    public static DataObject getPersonalisedViewsForViewName(String viewName) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("PersonalizedViewMap"));
            query.addJoin(new com.adventnet.ds.query.Join("PersonalizedViewMap", "ViewConfiguration", new String[]{"PERSVIEWNAME"}, new String[]{"VIEWNAME_NO"}, com.adventnet.ds.query.Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("PersonalizedViewMap", "*"));
            query.addSelectColumn(Column.getColumn("ViewConfiguration", "*"));
            query.setCriteria(new Criteria(Column.getColumn("PersonalizedViewMap", "ORIGVIEWNAME"), com.adventnet.client.view.web.WebViewAPI.getViewNameNo(viewName), QueryConstants.EQUAL));
            return getPersistence().get(query);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot read the personalised views of " + viewName, ex);
        }
        return null;
    }

    /**
     * The object as a map. With convertNested, nested objects and arrays become maps and lists;
     * without, their values stay as they are held.
     */
    public static Map jsonToMap(JSONObject json, boolean convertNested) {
        if (json == null) {
            return new HashMap();
        }
        if (convertNested) {
            return json.toMap();
        }
        Map map = new HashMap();
        for (String key : json.keySet()) {
            map.put(key, json.get(key));
        }
        return map;
    }

    /**
     * Queues a mail described by the properties: EMAIL the recipients, SUBJECT the subject, and the
     * other properties listed in its body. Nothing is sent without recipients.
     */
    public void sendMail(Properties mailProps) {
        String toAddress = mailProps == null ? null : mailProps.getProperty("EMAIL");
        if (toAddress == null || toAddress.trim().isEmpty()) {
            LOGGER.log(Level.INFO, "No recipients for the mail {0}; it is not sent", mailProps);
            return;
        }
        String fromAddress = ApiFactoryProvider.getMailSettingAPI().getMailSenderDetails().get("mail.fromAddress");
        com.me.devicemanagement.framework.server.mailmanager.MailDetails details = new com.me.devicemanagement.framework.server.mailmanager.MailDetails(fromAddress, toAddress);
        details.subject = mailProps.getProperty("SUBJECT");
        StringBuilder body = new StringBuilder("<table>");
        for (String key : new java.util.TreeSet<String>(mailProps.stringPropertyNames())) {
            if (!"EMAIL".equals(key) && !"SUBJECT".equals(key)) {
                body.append("<tr><td>").append(key).append("</td><td>").append(mailProps.getProperty(key)).append("</td></tr>");
            }
        }
        details.bodyContent = body.append("</table>").toString();
        ApiFactoryProvider.getMailSettingAPI().addToMailQueue(details, 0);
    }

    /** The text the client sent as Base64 of its UTF-16LE bytes. */
    public static String decodeAsUTF16LE(String encoded) {
        if (encoded == null) {
            return null;
        }
        return new String(java.util.Base64.getDecoder().decode(encoded.trim()), java.nio.charset.StandardCharsets.UTF_16LE);
    }

    /** The server's addresses: "primaryIP" the address of its host name. */
    public static java.util.Hashtable getServerIPs() throws Exception {
        java.util.Hashtable ipHash = new java.util.Hashtable();
        ipHash.put("primaryIP", java.net.InetAddress.getLocalHost().getHostAddress());
        return ipHash;
    }

    /**
     * The roles (UMRole) a product type may give, name to id: for the Standard and TOOLSADDON
     * editions the roles whose modules (UMModule) all carry the edition's license type (S, T);
     * every role for the other types.
     */
    public java.util.TreeMap getRoleList(String productType) {
        java.util.TreeMap roleMap = new java.util.TreeMap();
        String licenseType = "Standard".equalsIgnoreCase(productType) ? "S" : ("TOOLSADDON".equalsIgnoreCase(productType) ? "T" : null);
        try {
            DataObject roleDO = getPersistence().get("UMRole", (Criteria) null);
            java.util.Set<Long> excluded = new java.util.HashSet<Long>();
            if (licenseType != null) {
                SelectQuery query = new SelectQueryImpl(Table.getTable("UMRoleModuleRelation"));
                query.addJoin(new com.adventnet.ds.query.Join("UMRoleModuleRelation", "UMModule", new String[]{"UM_MODULE_ID"}, new String[]{"UM_MODULE_ID"}, com.adventnet.ds.query.Join.INNER_JOIN));
                query.addSelectColumn(Column.getColumn("UMRoleModuleRelation", "*"));
                query.addSelectColumn(Column.getColumn("UMModule", "*"));
                query.setCriteria(new Criteria(Column.getColumn("UMModule", "LICENSE_TYPE"), licenseType, QueryConstants.NOT_CONTAINS));
                Iterator rows = getPersistence().get(query).getRows("UMRoleModuleRelation");
                while (rows.hasNext()) {
                    excluded.add((Long) ((Row) rows.next()).get("UM_ROLE_ID"));
                }
            }
            Iterator rows = roleDO.getRows("UMRole");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                if (!excluded.contains((Long) row.get("UM_ROLE_ID"))) {
                    roleMap.put(row.get("UM_ROLE_NAME"), row.get("UM_ROLE_ID"));
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot read the roles of product type " + productType, ex);
        }
        return roleMap;
    }

    /**
     * The rows of the table whose column holds the value, narrowed by the further criteria when
     * given; read through the cached persistence when cached.
     */
    public static DataObject getData(String tableName, String columnName, Object value, Criteria furtherCriteria, boolean cached) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn(tableName, columnName), value, QueryConstants.EQUAL);
        if (furtherCriteria != null) {
            criteria = criteria.and(furtherCriteria);
        }
        return (cached ? getCachedPersistence() : getPersistence()).get(tableName, criteria);
    }
}
