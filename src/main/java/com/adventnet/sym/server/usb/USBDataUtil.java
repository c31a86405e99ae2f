package com.adventnet.sym.server.usb;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.resource.ResourceDataProvider;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.usb.ComputerDetails;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.common.util.CoreDBUtil;
import com.me.dc.som.core.DcMetaDataObject;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.io.File;
import java.io.OutputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class USBDataUtil {

    /**
     * Instance logger shared by every method; it writes to the logger named USBReportLogger rather
     * than one named after this class.
     */
    Logger logger = Logger.getLogger("USBReportLogger");
    /**
     * Single shared instance, created lazily by getInstance on its first call; the private
     * constructor leaves getInstance as the only way to obtain one.
     */
    private static USBDataUtil stUSBDataUtil;
    private final static int BATCH_SIZE = 4000;
    public static final String REPORT_SETTINGS_FOLDER_NAME = "report-settings";
    public static final String USB_ALERT_REPORT_SETTINGS_XML_NAME = "usb-alert-settings.xml";
    public static final String USB_SETTINGS_XML_NAME = "usb-settings.xml";

    /**
     * Status codes stored in each device column of USBGroupedSummaryForResource by
     * addOrUpdateDevicesgroupedSummaryFoResources and mapped to icons by getUSBStatusImage.
     */
    public static final int BLOCKED = 0;
    public static final int UNBLOCKED = 1;
    public static final int NOCHANGE = 2;
    /**
     * Fallback name returned by getDeviceTypeName when an id is null, not positive, or absent from
     * the device type cache.
     */
    public static final String OTHER_DEVICE_TYPE = "Others";
    
    private USBDataUtil() {
    }

    /**
     * Returns the shared instance, building it on the first call; there is no synchronization, so
     * the null check and the assignment are not atomic.
     */
    public static USBDataUtil getInstance() {
        if (stUSBDataUtil == null) {
            stUSBDataUtil = new USBDataUtil();
        }
        return stUSBDataUtil;
    }

    /**
     * Fills the computer details from the agent params contained in the given DataObject.
     * @param dataObject DataObject which contains the data set sent by Agent.
     * @param objUSBComputerDetails ComputerDetails object to be filled.
     */
    public void fillUSBComputerDetails(DataObject dataObject, ComputerDetails objUSBComputerDetails) {

        // Parameters arrive as rows of the AgentParams table, one name/value pair per row; they
        // are first gathered into a map so each field below can be looked up by name whatever the
        // row order.
        logger.log(Level.INFO, "[FillUSBComputerDetails] : Received USB details from agent ");
        try {
            Iterator iter = dataObject.getRows("AgentParams");
            Row dataRow = null;
            TreeMap errMap = new TreeMap();
            while (iter.hasNext()) {
                dataRow = (Row) iter.next();
                String paramName = (String) (dataRow.get("PARAM_NAME"));
                String paramValue = (String) (dataRow.get("PARAM_VALUE"));
                // A parameter name that repeats overwrites the earlier value, so the last row read
                // for a name wins.
                errMap.put(paramName, paramValue);
            }
                // Fields are filled in this order, so a failing conversion partway down (for
                // example a missing CUSTOMER_ID, which makes Long.valueOf(null) throw
                // NumberFormatException) leaves the fields above it set and those below it
                // untouched; the exception is only logged.
                objUSBComputerDetails.strComputerName = (String) errMap.get("COMPUTER_NAME");
                objUSBComputerDetails.strDomainName = (String) errMap.get("DOMAIN_NETBIOS_NAME");
                objUSBComputerDetails.lCustomerId = Long.valueOf((String) errMap.get("CUSTOMER_ID"));
                objUSBComputerDetails.strErrorCode = (String) errMap.get("ERROR_CODE");
                objUSBComputerDetails.strRemarks_en = (String) errMap.get("REMARKS_EN");
                objUSBComputerDetails.iReporttype = Integer.valueOf((String) errMap.get("REPORT_TYPE"));
                objUSBComputerDetails.lEventDateTime = Long.valueOf((String) errMap.get("EVENT_TIME"));
                objUSBComputerDetails.strRemarks = (String) errMap.get("REMARKS");
                objUSBComputerDetails.lResourceId = Long.valueOf((String) errMap.get("RESOURCE_ID"));
                objUSBComputerDetails.lRemoteOfficeID=Long.valueOf((String)errMap.get("REMOTE_OFFICE_ID"));
                objUSBComputerDetails.strUniqueValue = (String) errMap.get("UNIQUE_VALUE");
                // OS_PLATFORM is optional: when the agent omits it the value defaults to "0", so
                // the parse yields 0 instead of failing like the other numeric fields.
                objUSBComputerDetails.osPlatForm = Integer.parseInt(String.valueOf(errMap.getOrDefault("OS_PLATFORM", "0")));//Setting the value of OS Platform of the Managed Machine
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "[fillUSBComputerDetails] : " + "Exception occured while updating " + ex);
        }
    }

    
    /**
     * Returns the localized display name of every USBDeviceType row, produced by resolving its
     * DEVICENAME_I18N key through I18N.getMsg. Names are added one by one, so an exception partway
     * through returns the names gathered so far, and a failure on the first read returns an empty
     * list.
     */
    public List getDevicesList(){
        List devicesList=new ArrayList();
        try{
            DataObject resultDO=SyMUtil.getPersistence().get("USBDeviceType",(Criteria) null);
            Iterator itr=resultDO.getRows("USBDeviceType");
            while(itr.hasNext()){
                Row deviceRow=(Row)itr.next();
                String deviceName=I18N.getMsg(deviceRow.get("DEVICENAME_I18N").toString());
                devicesList.add(deviceName);
            }
        }catch(Exception ex){
           logger.log(Level.WARNING, "=> [getDevicesList] : DataAccessException : "+ex);
        }
        return devicesList;
    }
    /**
     * Finds the name whose cached id string equals the given id by scanning the name-to-id cache.
     * For id 4 it looks for the value "4" and returns that entry's key; if several names share an
     * id, whichever the stream meets first is returned. Null, zero, negative or unknown ids all
     * give OTHER_DEVICE_TYPE.
     */
    public String getDeviceTypeName(Integer id) {
        if (id != null && id > 0) {
            String idStr = id.toString();
            Map<String, String> cache = getDeviceTypesMap(false);
            return cache.keySet().stream().filter(name -> cache.get(name).equals(idStr)).findFirst().orElse(OTHER_DEVICE_TYPE);
        }
        return OTHER_DEVICE_TYPE;
    }
    
    /**
     * @param name
     * @return null if not available
     */
    public Integer getDeviceTypeId(String name) {
        Integer id = null;
        if (name != null && !name.isEmpty()) {
            Map<String, String> cache = getDeviceTypesMap(false);
            if (cache.containsKey(name)) {
                id = Integer.parseInt(cache.get(name));
            }
            return id;
        }
        return id;
    }
    
    /**
     * Reads the device type map from the static cache under USB_DEVICE_TYPE_CACHE and reloads it
     * from the database when it is absent or empty; an empty database result is cached too, so
     * every later call reloads until rows exist. With reverse true it returns a new id-to-name map
     * built by reverseMap, otherwise the cached name-to-id map itself.
     */
    public Map<String, String> getDeviceTypesMap(boolean reverse) {
        Map<String, String> cache = (Map<String, String>) CacheAccess.getMapImpl().StaticCache.key("USB_DEVICE_TYPE_CACHE").get();
        if (cache == null || cache.isEmpty()) {
            cache = getDeviceTypesMapFromDB();
            CacheAccess.getMapImpl().StaticCache.key("USB_DEVICE_TYPE_CACHE").set(cache);
        }
        return reverse ? reverseMap(cache) : cache;
    }
    
    /**
     * Builds a map from each USBDeviceType DEVICENAME to its RESOURCE_TYPE_ID, both turned into
     * strings.
     */
    private Map<String, String> getDeviceTypesMapFromDB() {
        Map<String, String> deviceTypeMap = new HashMap<>();
        try {
            DataObject dO = SyMUtil.getPersistence().get("USBDeviceType", (Criteria) null);
            // A repeated DEVICENAME makes toMap throw IllegalStateException, and a null column
            // throws NullPointerException. Neither is caught here; only DataAccessException is,
            // which returns an empty map.
            deviceTypeMap = dO.getRowsAsStream("USBDeviceType").collect(Collectors.toMap(row -> row.get("DEVICENAME").toString(), row -> row.get("RESOURCE_TYPE_ID").toString()));
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "USBDataUtil :: getDeviceTypeMapFromDB : Cannot load device type from DB");
        }
        return deviceTypeMap;
    }

    /**
     * Returns, as the string "true" or "false", the result of CoreDBUtil.checkIfTableEmpty for
     * InvUSBDeviceEvents rows with the given RESOURCE_ID. A null resId and any exception both give
     * "false".
     */
    public String getEventsDO(Long resId) {
        String isDoEmpty = "false";
        try {
            if (resId == null) {
                return isDoEmpty;
            }
            if (resId != null) {
                Criteria criteria = new Criteria(Column.getColumn("InvUSBDeviceEvents", "RESOURCE_ID"), resId, QueryConstants.EQUAL);
                isDoEmpty = Boolean.toString(CoreDBUtil.checkIfTableEmpty("InvUSBDeviceEvents", criteria, Column.getColumn("InvUSBDeviceEvents", "RESOURCE_ID")));
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Caught exception while getting do from DB: ", ex);
        }
        return isDoEmpty;
    }
    
    
      /**
       * With a null resourceID this returns the key set of the cached name-to-id map, that is,
       * every known device type name. Otherwise it returns the names of device types that have at
       * least one event on that resource, found by joining device details to their type and to
       * their events through inner joins; collecting into a set removes repeats when one type
       * appears on many events.
       */
      public Set<String> getDeviceTypes(Long resourceID) throws Exception {
        if (resourceID == null) {
            return getDeviceTypesMap(false).keySet();
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("InvUSBDeviceDetails"));
        query.addJoin(new Join("InvUSBDeviceDetails", "USBDeviceType", new String[]{"USB_DEVICE_TYPE_ID"}, new String[]{"RESOURCE_TYPE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("InvUSBDeviceDetails", "InvUSBDeviceEvents", new String[]{"USB_DEVICE_ID"}, new String[]{"USB_DEVICE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("USBDeviceType", "RESOURCE_TYPE_ID"));
        query.addSelectColumn(Column.getColumn("USBDeviceType", "DEVICENAME"));
        Criteria criteria = new Criteria(Column.getColumn("InvUSBDeviceEvents", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
        query.setCriteria(criteria);
        DataObject dO = SyMUtil.getPersistence().get(query);
        return dO.getRowsAsStream("USBDeviceType").map(row -> row.get("DEVICENAME").toString()).collect(Collectors.toSet());
    }

    /**
     * Convenience overload that lists manufacturers across every resource by passing a null
     * resource id.
     */
    public  List getManufacturerList()
    {
        List manufacturerList =new ArrayList();
        manufacturerList =getManufacturerList(null);
        return manufacturerList;
    }

    /**
     * Runs a DISTINCT query on DEVICE_MANUFACTURER over device details joined to their events,
     * filtered to one RESOURCE_ID when resid is not null. The inner join keeps only manufacturers
     * of devices with at least one recorded event.
     */
    public  List getManufacturerList(Long resid)
    {
        List manufacturerList =new ArrayList();
        Connection conn = null;
        DataSet ds = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("InvUSBDeviceDetails"));
            query.addJoin(new Join("InvUSBDeviceDetails", "InvUSBDeviceEvents", new String[]{"USB_DEVICE_ID"}, new String[]{"USB_DEVICE_ID"}, Join.INNER_JOIN));

            query.addSelectColumn(Column.getColumn("InvUSBDeviceDetails", "DEVICE_MANUFACTURER"));
            if (resid != null) {
              Criteria criteria = new Criteria(Column.getColumn("InvUSBDeviceEvents", "RESOURCE_ID"), resid, QueryConstants.EQUAL);
              query.setCriteria(criteria);
            }
            query.setDistinct(true);
            String querytest = RelationalAPI.getInstance().getSelectSQL(query);
            logger.log(Level.FINEST, "[getManufacturerList] Query: " + querytest);
            conn = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(query, conn);
            // The result list is replaced only after constructManufactFromDO has read every row,
            // so an exception anywhere in the query returns the empty list created at the top,
            // never a partial one.
            manufacturerList = constructManufactFromDO(ds);
            logger.log(Level.FINE,"[getManufacturerList]Manufaturer types from DB: "+manufacturerList);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Caught exception while retrieving device types from DB: ", ex);
        } finally {
            // The data set is closed before the connection it was read over; a failure while
            // closing is only logged.
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Could not Close the Connection...", ex);
            }
        }
        return manufacturerList;
    }

  /**
   * Copies the DEVICE_MANUFACTURER value of each remaining row of the data set into a list, in the
   * order the data set returns them; a null data set gives an empty list.
   */
  private List constructManufactFromDO(DataSet manufactDO) throws Exception
  {
      List manufactList=new ArrayList();
      if (manufactDO != null) {
          while (manufactDO.next()) {
              String manufacturer = (String) manufactDO.getValue("DEVICE_MANUFACTURER");
                manufactList.add(manufacturer);
          }
      }
      return manufactList;
  }  
  
    /**
     * Fetches this customer's InvUSBUsageSettings row. The result is null when the lookup throws,
     * and getUsbSettings treats a null row as "no settings saved".
     */
    public Row getUsbReportSettings(Long customerId) {
        Row row = null;
        try {
            String tableName = "InvUSBUsageSettings";
            Criteria custCrit = new Criteria(new Column(tableName, "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            DataObject resultDO = SyMUtil.getPersistence().get(tableName, custCrit);
            row = resultDO.getRow(tableName);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception got while getting InvUSBUsageSettings Row ", ex);
        }
        return row;
    }

    /**
     * This method is used to get the usb properties like no of days to maintain, collection interval, usb report enabled
     *
     * @param custId The customer id
     * @return The usbRepSettings
     */
    public Properties getUsbSettings(Long custId) {
        Properties returnProp = new Properties();
        try {
            Row row = getUsbReportSettings(custId);
            // Without a saved row the defaults are 30 days of history, reporting enabled and a
            // collection interval of 1, the same values constructUsbSettingsDefaultRow writes for
            // new customers.
            if (row == null) {
                returnProp.put("DAYS_TO_MAINTAIN", new Integer(30));
                returnProp.put("USB_REPORT_ENABLED", Boolean.TRUE);
                returnProp.put("DATA_COLLN_INTERVAL", new Integer(1));
                return returnProp;
            }
            // Every column of the saved row is copied under its own column name, so the result can
            // hold more keys than the three defaults, such as CUSTOMER_ID.
            List columnList = row.getColumns();
            for (int j = 0; j < columnList.size(); j++) {
                String columnName = (String) columnList.get(j);
                Object content = row.get(columnName);
                // Properties is a Hashtable and rejects null values with NullPointerException, so
                // columns holding null are left out of the result rather than stored.
                if (content != null) {
                    returnProp.put(columnName, content);
                }
            }
        } catch (Exception e) {
            this.logger.log(Level.SEVERE, "Caught exception while getting UsbSettings Given props: " + returnProp, e);
        }
        return returnProp;
    }
    
    /**
     * Inserts a settings row for the customer when none exists, otherwise updates the existing
     * one, filling both from props via constructUsbSettingsRow. The values in props must already
     * have the types that method casts to; a wrong type raises ClassCastException, which is logged
     * and leaves the table unchanged.
     */
    public void addorupdateUsbReportSettings(Long customerID, Properties props) {
        try {
            DataObject resultDO;
            Row usbSettingsRow;
            String tableName = "InvUSBUsageSettings";
            Criteria custCrit = new Criteria(new Column(tableName, "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
            resultDO = SyMUtil.getPersistence().get(tableName, custCrit);
            usbSettingsRow = null;
            if (resultDO.isEmpty()) {
                usbSettingsRow = new Row(tableName);
                usbSettingsRow = constructUsbSettingsRow(usbSettingsRow, props);
                resultDO.addRow(usbSettingsRow);
                SyMUtil.getPersistence().add(resultDO);
            } else {
                usbSettingsRow = resultDO.getRow(tableName);
                usbSettingsRow = constructUsbSettingsRow(usbSettingsRow, props);
                resultDO.updateRow(usbSettingsRow);
                SyMUtil.getPersistence().update(resultDO);
            }
            logger.log(Level.FINE,"[addorupdateUsbReportSettings] row updated successfully for the given props: " + props);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Caught exception while add/update of usb report settings. Given props: " + props, ex);
        }
    }
    /**
     * Saves the alert flag in USBAlertSettings with an insert or an update, then saves the
     * end-user alert title, message and notify-once flag in USBEndUserAlert. The second table is
     * written only when USB_ALERT_ENABLED is true, so turning alerts off keeps any existing
     * message row as it was.
     */
    public void addorupdateUsbAlertReportSettings(Long customerID, Properties props) {
        try {
            DataObject resultDO;
            Row usbSettingsRow;
            String tableName = "USBAlertSettings";
            Criteria custCrit = new Criteria(new Column(tableName, "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
            resultDO = SyMUtil.getPersistence().get(tableName, custCrit);
            if (resultDO.isEmpty()) {
                usbSettingsRow = new Row(tableName);
                usbSettingsRow = constructUsbAlertSettingsRow(usbSettingsRow, props);
                resultDO.addRow(usbSettingsRow);
                SyMUtil.getPersistence().add(resultDO);
            } else {
                usbSettingsRow = resultDO.getRow(tableName);
                usbSettingsRow = constructUsbAlertSettingsRow(usbSettingsRow, props);
                resultDO.updateRow(usbSettingsRow);
                SyMUtil.getPersistence().update(resultDO);
            }
            tableName = "USBEndUserAlert";
            custCrit = new Criteria(new Column(tableName, "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
            resultDO = SyMUtil.getPersistence().get(tableName, custCrit);
            // A missing USB_ALERT_ENABLED value makes the unboxing in the following if statement
            // throw NullPointerException after USBAlertSettings has already been saved; the
            // exception is logged.
            Boolean isUsbEnabled = (Boolean) props.get("USB_ALERT_ENABLED");
            if (resultDO.isEmpty()) {
                if (isUsbEnabled) {
                    usbSettingsRow = new Row(tableName);
                    usbSettingsRow = constructUsbAlertMsgSettingsRow(usbSettingsRow, props);
                    resultDO.addRow(usbSettingsRow);
                    SyMUtil.getPersistence().add(resultDO);
                }
            } else {
                if (isUsbEnabled) {
                    usbSettingsRow = resultDO.getRow(tableName);
                    usbSettingsRow = constructUsbAlertMsgSettingsRow(usbSettingsRow, props);
                    resultDO.updateRow(usbSettingsRow);
                    SyMUtil.getPersistence().update(resultDO);
                }
            }
            logger.log(Level.FINE,"[addorupdateUsbAlertReportSettings] row updated successfully for the given props: " + props);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Caught exception while add/update of usb alert report settings. Given props: " + props, ex);
        }
    }
    
    /**
     * Copies reporting flag, retention days, collection interval and customer id from props into
     * the row and returns the same row. The values are cast to Boolean, Integer, Integer and Long,
     * so other types throw ClassCastException; when props is empty the row is returned without
     * changes.
     */
    private Row constructUsbSettingsRow(Row usbSettingsRow, Properties props) throws Exception {
        if (!props.isEmpty()) {
            Boolean isUsbEnabled = (Boolean) props.get("USB_REPORT_ENABLED");
            Integer maintaing_days = (Integer) props.get("DAYS_TO_MAINTAIN");
            Integer colln_interval = (Integer) props.get("DATA_COLLN_INTERVAL");
            Long customerId = (Long) props.get("CUSTOMER_ID");
            usbSettingsRow.set("USB_REPORT_ENABLED", isUsbEnabled);
            usbSettingsRow.set("DAYS_TO_MAINTAIN", maintaing_days);
            usbSettingsRow.set("DATA_COLLN_INTERVAL", colln_interval);
            usbSettingsRow.set("CUSTOMER_ID", customerId);
        }
        this.logger.log(Level.FINE,"[constructUsbSettingsRow] Constructed usb report settings Row : " + usbSettingsRow);
        return usbSettingsRow;

    }
    /**
     * Copies the alert-enabled flag and customer id from props into the row; like the other
     * builders it leaves the row untouched when props is empty.
     */
    private Row constructUsbAlertSettingsRow(Row usbSettingsRow, Properties props) throws Exception {
        if (!props.isEmpty()) {
            Boolean isUsbEnabled = (Boolean) props.get("USB_ALERT_ENABLED");
            Long customerId = (Long) props.get("CUSTOMER_ID");
            usbSettingsRow.set("USB_ALERT_ENABLED", isUsbEnabled);
            usbSettingsRow.set("CUSTOMER_ID", customerId);
        }
        this.logger.log(Level.FINE,"[constructUsbSettingsRow] Constructed usb report settings Row : " + usbSettingsRow);
        return usbSettingsRow;

    }
    /**
     * Copies alert title, message, notify-once flag and customer id into the row. ALERT_TITLE and
     * ALERT_MESSAGE must be present, because toString on a missing value throws
     * NullPointerException and stops the save.
     */
    private Row constructUsbAlertMsgSettingsRow(Row usbSettingsRow, Properties props) throws Exception {
        if (!props.isEmpty()) {
            String alertTitle = props.get("ALERT_TITLE").toString();
            String alertMessage = props.get("ALERT_MESSAGE").toString();
            Long customerId = (Long) props.get("CUSTOMER_ID");
            Boolean isNotifyOnceEnabled = (Boolean) props.get("USB_NOTIFY_ONCE_ENABLED");
            usbSettingsRow.set("ALERT_TITLE", alertTitle);
            usbSettingsRow.set("ALERT_MESSAGE", alertMessage);
            usbSettingsRow.set("USB_NOTIFY_ONCE_ENABLED", isNotifyOnceEnabled);
            usbSettingsRow.set("CUSTOMER_ID", customerId);
        }
        this.logger.log(Level.FINE,"[constructUsbAlertSettingsRow] Constructed usb alert report settings Row : " + usbSettingsRow);
        return usbSettingsRow;

    }
    /**
     * Fills a new settings row with the defaults of reporting on, 30 days of history and a
     * collection interval of 1 by passing them through constructUsbSettingsRow, so default rows
     * and saved rows share one code path.
     */
    private Row constructUsbSettingsDefaultRow(Row usbSettingsRow, Long customerId) throws Exception {
        Boolean isUsbEnabled = true;
        Integer history_maintaing_days = 30;
        Integer data_colln_interval = 1;
        Properties prop = new Properties();
        prop.put("USB_REPORT_ENABLED", isUsbEnabled);
        prop.put("DAYS_TO_MAINTAIN", history_maintaing_days);
        prop.put("DATA_COLLN_INTERVAL", data_colln_interval);
        prop.put("CUSTOMER_ID", customerId);
        usbSettingsRow = constructUsbSettingsRow(usbSettingsRow, prop);
        this.logger.log(Level.FINEST,"[constructUsbSettingsRow] Constructed usb report settings Row : " + usbSettingsRow);
        return usbSettingsRow;
    }

    /**
     * Purges old device events for every customer. All settings rows are fetched with one IN
     * query, then each customer's retention is taken from its row, or 30 days when it has none,
     * and passed to CleanUpTask.
     */
    public void CleanUpUsbRecords() {
        try {
            DataObject resultDO;
            String tableName = "InvUSBUsageSettings";
            Criteria custCrit = null;
            Integer recMaintainsSize = 30;
            Long[] customersId = CustomerInfoUtil.getInstance().getCustomerIdsFromDB();
            if (customersId != null) {
                custCrit = new Criteria(new Column(tableName, "CUSTOMER_ID"), customersId, QueryConstants.IN);
                resultDO = SyMUtil.getPersistence().get(tableName, custCrit);
                for (int i = 0; i < customersId.length; i++) {
                    Long customerId = customersId[i];
                    // Customers without settings fall back to the default retention
                    recMaintainsSize = 30;
                    // Picks this customer's row out of the settings already fetched instead of
                    // querying the database again for each customer.
                    Row row = resultDO.getRow(tableName, new Criteria(new Column(tableName, "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
                    if (row != null) {
                        // A settings row whose DAYS_TO_MAINTAIN is null passes null to the int
                        // parameter of CleanUpTask, which throws NullPointerException; the outer
                        // catch then ends the loop, so later customers are skipped in this run.
                        recMaintainsSize = (Integer) row.get("DAYS_TO_MAINTAIN");
                    }
                    CleanUpTask(customerId, recMaintainsSize);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Caught Exception while cleaning usb report records:", ex);
        }
    }

    /**
     * Deletes this customer's events older than deletionTime in batches. The select joins events
     * to Resource so it can filter on the customer, is counted once, then sorted by UNIQUE_ID,
     * limited to 5000 rows and wrapped as a derived table that deleteUsbRecords joins against on
     * each pass.
     */
    private void deleteUSBRecordsForCustomer(Long customerID, Long deletionTime) {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvUSBDeviceEvents"));
        selectQuery.addJoin(new Join("InvUSBDeviceEvents", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        Column uniqueIDCol = Column.getColumn("InvUSBDeviceEvents", "UNIQUE_ID");
        Criteria timeCriteria = new Criteria(Column.getColumn("InvUSBDeviceEvents", "DEVICE_EVENT_TIME"), new Long(deletionTime), QueryConstants.LESS_THAN);
        Criteria criteria = timeCriteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
        selectQuery.setCriteria(criteria);
        try {
            // The count runs on a clone taken before the select column, sort and range are added,
            // so it counts every matching event rather than one batch.
            Integer recordCount = DBUtil.getRecordCount((SelectQuery) selectQuery.clone(), "InvUSBDeviceEvents", "UNIQUE_ID");
            this.logger.log(Level.INFO, "Totalrecords to be deleted : {0}", new Object[]{recordCount});
            selectQuery.addSelectColumn(uniqueIDCol);
            SortColumn sortByUniqueID = new SortColumn(uniqueIDCol, true);
            selectQuery.addSortColumn(sortByUniqueID);

            DerivedTable subQueryDtab = new DerivedTable("subQuery", selectQuery);
            selectQuery.setRange(new Range(0, 5000));
            // Number of passes is the record count divided by 5000, rounded up: 12001 records give
            // 2 full batches plus 1 more, so 3 passes; exactly 10000 gives 2; a count of 0 gives
            // none.
            Integer loopCount = recordCount > 0 ? recordCount % 5000 == 0 ? recordCount / 5000 : recordCount / 5000 + 1 : 0;
            for (int i = 0; i < loopCount; i++) {
                deleteUsbRecords(subQueryDtab);
            }

            this.logger.log(Level.INFO, "deleteUSBRecordsForCustomer completed");
        } catch (Exception e) {
            this.logger.log(Level.SEVERE, "Exception while getting unique ids for usb data clean up", e);
        }
    }

    /**
     * Turns a retention period in days into a cutoff time and deletes the customer's events before
     * it. A failure is logged here, so one customer's error does not reach CleanUpUsbRecords.
     */
    private void CleanUpTask(Long custId, int iNoofDays) {
        try {
            Long startTime = System.currentTimeMillis();
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(startTime);
            // Calendar fields 11, 12, 13 and 14 are HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND,
            // so this clears the time of day; field 5 below is DATE. With iNoofDays 30, a run at
            // any hour gives a cutoff of midnight at the start of today minus 30 days, and only
            // events strictly before that are deleted.
            cal.set(11, 0);
            cal.set(12, 0);
            cal.set(13, 0);
            cal.set(14, 0);
            cal.add(5, -1 * iNoofDays);
            long deletionTime = cal.getTime().getTime();
            this.logger.log(Level.FINE,"The cust id for the records to be deleted " + custId);
            deleteUSBRecordsForCustomer(custId, deletionTime);

            this.logger.log(Level.INFO,"USB Records entries beyond {0} days has been deleted", iNoofDays);
        } catch (Exception ex) {
            this.logger.log(Level.WARNING,"Caught Exception while cleaning usb report records:", ex);
        }
    }

   

    /**
     * Deletes InvUSBDeviceEvents rows whose UNIQUE_ID appears in the given derived table, using an
     * inner join so only those rows are removed; a DataAccessException is logged and the caller's
     * loop goes on to its next pass.
     */
    private void deleteUsbRecords(DerivedTable snmpLinkEvents) {

        try {
            DeleteQuery deleteQuery = new DeleteQueryImpl("InvUSBDeviceEvents");
            deleteQuery.addJoin(new Join(Table.getTable("InvUSBDeviceEvents"), snmpLinkEvents, new String[]{"UNIQUE_ID"}, new String[]{"UNIQUE_ID"}, Join.INNER_JOIN));
            DataAccess.delete(deleteQuery);
        } catch (DataAccessException e) {
            logger.log(Level.WARNING, "Caught DataAccessException while cleaning usb report records:", e);
        }
    }

    /**
     * Regenerates the USB settings XML and metadata for every customer in the database; passing a
     * null NetBIOS name makes updateMetaData cover all of each customer's managed domains.
     */
    public void generateUsbReportSettingsXMLForCustomers() throws Exception {
        Long[] customerIds = CustomerInfoUtil.getInstance().getCustomerIdsFromDB();

        if (customerIds != null) {
            for (int i = 0; i < customerIds.length; i++) {
                Long customerId = customerIds[i];
                generateUsbReportSettingsXMLs(customerId, null);
            }
        }
    }

    /**
     * Writes the customer's InvUSBUsageSettings data to usb-settings.xml and then publishes it
     * through generateMetaDataXMLs. The path built here is relative; generateUSBXml prefixes it
     * with the client data parent directory.
     */
    public void generateUsbReportSettingsXMLs(Long customerId, String netBiosName) {
        try {
            String tableName = "InvUSBUsageSettings";
            String directory = "client-data" + File.separator + customerId + File.separator + REPORT_SETTINGS_FOLDER_NAME;
            String metaDataXMLFile = directory + File.separator + USB_SETTINGS_XML_NAME;
            Criteria criteria = new Criteria(Column.getColumn(tableName, "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            DataObject settingsDO = DataAccess.get(tableName, criteria);
            // A customer without a settings row gets a default row saved to the database before
            // the XML is written, so the file always holds one row.
            if (settingsDO.isEmpty()) {
                Row usbSettingsRow = new Row(tableName);
                usbSettingsRow = constructUsbSettingsDefaultRow(usbSettingsRow, customerId);
                settingsDO.addRow(usbSettingsRow);
                SyMUtil.getPersistence().add(settingsDO);
            }

            generateUSBXml(settingsDO, metaDataXMLFile, customerId, "usb-settings");
            generateMetaDataXMLs(customerId, netBiosName);
        } catch (Exception ex) {
            this.logger.log(Level.WARNING, "Exception while creating agent-settings.xml :", ex);
        }
    }

    /**
     * Writes the customer's alert settings, left-joined with its end-user alert message, to
     * usb-alert-settings.xml and publishes its metadata. Only rows with USB_ALERT_ENABLED true are
     * selected, so a customer whose alerts are off gets the same output as one with no row.
     */
    public void generateUsbAlertReportSettingsXMLs(Long customerId, String netBiosName) {
        try {
            String tableName = "USBAlertSettings";
            String directory = "client-data" + File.separator + customerId + File.separator + REPORT_SETTINGS_FOLDER_NAME;
            String metaDataXMLFile = directory + File.separator + USB_ALERT_REPORT_SETTINGS_XML_NAME;
            SelectQuery alertSQ = new SelectQueryImpl(Table.getTable(tableName));
            alertSQ.addJoin(new Join(tableName, "USBEndUserAlert", new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, Join.LEFT_JOIN));
            Criteria criteria = new Criteria(Column.getColumn(tableName, "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn(tableName, "USB_ALERT_ENABLED"), Boolean.TRUE, QueryConstants.EQUAL));
            alertSQ.setCriteria(criteria);
            alertSQ.addSelectColumn(Column.getColumn(null, "*"));
            DataObject settingsDO = DataAccess.get(alertSQ);
            // When nothing was selected, a placeholder row marking alerts as disabled is added to
            // the data object so the XML still carries a value; unlike the usage settings default,
            // this row is never saved to the database.
            if (settingsDO.isEmpty()) {
                Row usbSettingsRow = new Row(tableName);
                usbSettingsRow.set("CUSTOMER_ID", customerId);
                usbSettingsRow.set("USB_ALERT_ENABLED", "false");
                settingsDO.addRow(usbSettingsRow);
            }
            logger.log(java.util.logging.Level.FINE, "Creating USB alert Setting Xml for the customer id :"+customerId);
            generateUSBXml(settingsDO, metaDataXMLFile, customerId, "usb-alert-settings");
            generateUSBAlertMetaDataXMLs(customerId, netBiosName);
        } catch (Exception ex) {
            this.logger.log(Level.WARNING, "Exception while creating usb-alert-settings.xml :", ex);
        }
    }

    /**
     * Registers usb-settings.xml of this customer in the master repository as global data, then
     * records and generates metadata for the given domain, or for all the customer's domains when
     * netBiosName is null.
     */
    public void generateMetaDataXMLs(Long customerId, String netBiosName) {
        try {
            String directory = "client-data" + File.separator + customerId + File.separator + REPORT_SETTINGS_FOLDER_NAME;
            DCMetaDataUtil metaDataUtil = DCMetaDataUtil.getInstance();
            metaDataUtil.addOrUpdateMasterRepository("usb-settings", directory, USB_SETTINGS_XML_NAME, DCMetaDataUtil.DS_GLOBAL_DATA, customerId);
            updateMetaData("usb-settings", customerId, netBiosName);
        } catch (Exception ex) {
            this.logger.log(Level.WARNING, "Exception while creating agent-settings.xml :", ex);
        }
    }

    /**
     * Same as generateMetaDataXMLs but for usb-alert-settings.xml under the usb-alert-settings
     * mode.
     */
    public void generateUSBAlertMetaDataXMLs(Long customerId, String netBiosName) {
        try {
            String directory = "client-data" + File.separator + customerId + File.separator + REPORT_SETTINGS_FOLDER_NAME;
            DCMetaDataUtil metaDataUtil = DCMetaDataUtil.getInstance();
            metaDataUtil.addOrUpdateMasterRepository("usb-alert-settings", directory, USB_ALERT_REPORT_SETTINGS_XML_NAME, DCMetaDataUtil.DS_GLOBAL_DATA, customerId);
            updateMetaData("usb-alert-settings", customerId, netBiosName);
        } catch (Exception ex) {
            this.logger.log(Level.WARNING, "Exception while creating agent-settings.xml :", ex);
        }
    }

    /**
     * Records metadata for the given mode either for each domain NetBIOS name of the customer's
     * managed domains, read from the database, or for the single name supplied. The generation
     * step runs in the finally block, so it is attempted even when the domain query or the
     * metadata updates fail.
     */
    private void updateMetaData(String mode, Long customerID, String netBiosName) {
        String sourceMethod = "updateMetaData";
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedDomain"));
        query.addJoin(new Join("ManagedDomain", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(new Column("Resource", "DOMAIN_NETBIOS_NAME"));
        Criteria crit = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
        query.setCriteria(crit);
        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds = null;
        try {
            if (netBiosName == null) {
                conn = relapi.getConnection();
                ds = relapi.executeQuery(query, conn);
                while (ds.next()) {
                    String domain = (String) ds.getValue(1);
                    DCMetaDataUtil.getInstance().addOrUpdateMetaData(mode, customerID.longValue(), domain);
                }
            } else {
                DCMetaDataUtil.getInstance().addOrUpdateMetaData(mode, customerID.longValue(), netBiosName);
            }
        } catch (Exception ex) {
            this.logger.log(Level.WARNING, "Exception while setting meta data params", ex);
        } finally {
            try {
                if (ds != null) {
                    ds.close();
                }
            } catch (Exception ex) {
                this.logger.log(Level.WARNING, "Exception while closing data set", ex);
            }
            try {
                if (conn != null) {
                    conn.close();
                }
                // With no name given, metadata is generated for the whole customer; otherwise only
                // for the one named domain, passed as a single-element set.
                if (netBiosName == null) {
                    DcMetaDataObject metaDataObject = new DcMetaDataObject(customerID, new String[]{mode}, "DEVICE_CONTROL_PLUS");
                    DCMetaDataUtil.getInstance().generateMetaData(metaDataObject);
                } else {
                    DcMetaDataObject metaDataObject = new DcMetaDataObject(customerID, new HashSet(Arrays.asList(new String[]{netBiosName})), Boolean.TRUE ,Boolean.FALSE, new String[]{mode}, "DEVICE_CONTROL_PLUS");
                    DCMetaDataUtil.getInstance().generateMetaData(metaDataObject);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Writes the data object as XML under the client data parent directory at xmlFilePath,
     * creating the customer's report-settings directory first if it does not exist. The fileName
     * argument is passed to Do2XmlConverter.transform; any failure is logged and rethrown as
     * SyMException with code 1001, and the stream is closed in every case.
     */
    public void generateUSBXml(DataObject usbSettingsDO, String xmlFilePath, Long customerID, String fileName) throws Exception {
        OutputStream os = null;
        try {
            String serverXMLPath = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + xmlFilePath;
            String serverXMLDir = DCMetaDataUtil.getInstance().getClientDataDir(customerID) + File.separator + REPORT_SETTINGS_FOLDER_NAME;
            boolean exists = ApiFactory.getFileAccessAPI().isFileExists(serverXMLDir);
            if (!exists) {
                boolean success = ApiFactory.getFileAccessAPI().createDirectory(serverXMLDir);
                if (success) {
                    this.logger.log(Level.FINE,"{0} directory created", serverXMLDir.replace("\\", "\\\\"));
                }
            }
            os = ApiFactory.getFileAccessAPI().writeFile(serverXMLPath);
            Do2XmlConverter.transform(usbSettingsDO, os, fileName, true);
            this.logger.log(Level.FINE,"{0} - file created.", serverXMLPath.replace("\\", "\\\\"));
        } catch (Exception exp) {
            this.logger.log(Level.WARNING, "Exception creating xml file under webapps...", exp);
            throw new SyMException(1001, exp);
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {
                    this.logger.log(Level.WARNING, "Exception while closing streams", e);
                }
            }
        }
    }

    /**
     * Builds the breadcrumb list for the USB report page as Properties entries holding pathName
     * and pathURL, and stores it in the session under navigationPath; any failure is only logged,
     * leaving the session attribute as it was.
     */
    public void getNavigationForReportPage(HttpServletRequest request) {
        try {
            Vector navigationPath = new Vector();
            Properties prop = new Properties();
            String url = "reportTab.do?actionToCall=showReportTab";
            prop.setProperty("pathName", I18N.getMsg("dc.common.REPORTS"));
            prop.setProperty("pathURL", url);
            navigationPath.add(prop);
            prop = new Properties();
            url = "usbReport.do?actionToCall=showUsbHistory&selectedTreeElem=1521&reportCategory=1500";
            prop.setProperty("pathName", I18N.getMsg("dc.usbreport.usb_usage_report"));
            prop.setProperty("pathURL", url);
            navigationPath.add(prop);
            prop = new Properties();
            url = "usbReport.do?actionToCall=showUsbHistory&selectedTreeElem=1521&reportCategory=1500";
            prop.setProperty("pathName", I18N.getMsg("dc.usbreport.usb_usage_report"));
            prop.setProperty("pathURL", url);
            navigationPath.add(prop);
            request.getSession().setAttribute("navigationPath", navigationPath);
        } catch (Exception ex) {
            this.logger.log(Level.WARNING," -> Exception while getting navigation path from request ..", ex);
        }
    }
    
    /**
     * Applies USB policies sent as a JSON array, one resource per element. For each element the
     * blocked and unblocked type id lists are turned into readable name lists, stored in
     * ResourceUSBDeviceDetails, and then converted to per-type status codes by
     * addOrUpdateDevicesgroupedSummaryFoResources.
     */
    public void addOrUpdateUSBPolicyForResource(JSONArray usbPolicyData, Long customerId) throws Exception {
        String sourceMethod = "addOrUpdateUSBPolicyForResource";
        try {
            DataObject existingUSBDO=null;
            
            for (int i = 0; i < usbPolicyData.length(); i++) {
                // A fresh, empty data object for each element holds a new row if one is needed,
                // while changes to an existing row stay in existingUSBDO, so the add and the
                // update below always run but only one of them has a row to write.
                DataObject usbReportDO = SyMUtil.getPersistence().constructDataObject();

                JSONObject usbJSONObj = (JSONObject) usbPolicyData.get(i);
                Long resource_id = Long.valueOf(usbJSONObj.get("resourceId").toString());
                Long configType = Long.valueOf(usbJSONObj.get("configType").toString());
                String blockedList = usbJSONObj.get("blocked_list").toString();
                String unblockedList = usbJSONObj.get("unblocked_list").toString();
                Properties blockedDevicesProps = getDeviceTypesInStr(blockedList);
                Properties unBlockedDevicesProps = getDeviceTypesInStr(unblockedList);
                
                // For configType 2 the resourceId from the JSON is replaced by the id that
                // ResourceDataProvider returns for the given user name and domain, looked up with
                // resource type 2.
                if (configType == 2) {                    
                    String userName = usbJSONObj.get("userName").toString();
                    String domainName = usbJSONObj.get("domainName").toString();
                    resource_id = ResourceDataProvider.getResourceIdFromDB(userName, domainName, 2, customerId, null);
                }
                Criteria criteria = new Criteria(Column.getColumn("ResourceUSBDeviceDetails", "RESOURCE_ID"), resource_id, QueryConstants.EQUAL);
                existingUSBDO = SyMUtil.getPersistence().get("ResourceUSBDeviceDetails", criteria);
                if (!existingUSBDO.isEmpty()) {
                Row existingRow = existingUSBDO.getRow("ResourceUSBDeviceDetails", criteria);
                    existingRow.set("BLOCKED_LIST", blockedDevicesProps.get("deviceTypeList"));
                    existingRow.set("UNBLOCKED_LIST", unBlockedDevicesProps.get("deviceTypeList"));
                    existingRow.set("BLOCKED_LIST_I18N", blockedDevicesProps.get("deviceTypeListI18N"));
                    existingRow.set("UNBLOCKED_LIST_I18N", unBlockedDevicesProps.get("deviceTypeListI18N"));
                    existingUSBDO.updateRow(existingRow);
                } else {
                Row usbDetailRow = new Row("ResourceUSBDeviceDetails");
                    usbDetailRow.set("RESOURCE_ID", resource_id);
                    usbDetailRow.set("BLOCKED_LIST", blockedDevicesProps.get("deviceTypeList"));
                    usbDetailRow.set("UNBLOCKED_LIST", unBlockedDevicesProps.get("deviceTypeList"));
                    usbDetailRow.set("BLOCKED_LIST_I18N", blockedDevicesProps.get("deviceTypeListI18N"));
                    usbDetailRow.set("UNBLOCKED_LIST_I18N", unBlockedDevicesProps.get("deviceTypeListI18N"));
                    usbReportDO.addRow(usbDetailRow);
                }
                logger.log(java.util.logging.Level.FINE,"Data Populated for table ResourceUSBDeviceDetails. Resource ID : " + resource_id);
                // Each element is committed in its own transaction, so an exception on a later
                // element leaves earlier elements saved; the catch below attempts a rollback and
                // rethrows to the caller.
                SyMUtil.getUserTransaction().begin();
                SyMUtil.getPersistence().add(usbReportDO);
                SyMUtil.getPersistence().update(existingUSBDO);
                SyMUtil.getUserTransaction().commit();

                addOrUpdateDevicesgroupedSummaryFoResources(resource_id, blockedList, unblockedList);
            }
        } catch (Exception e) {
            logger.log(java.util.logging.Level.SEVERE, "Exception while updating addOrUpdateUSBPolicyForResource table value : " + e);
            e.printStackTrace();
             try {
                  SyMUtil.getUserTransaction().rollback();
             } catch (Exception ee) {
                  SyMLogger.error(logger, "USBDataUtil", sourceMethod, "Exception while rolling back, while processing addOrUpdateUSBPolicyForResource JSON. ", ee);
              }
            throw e;
        }
    }
    
    /**
     * Maps the blocked and unblocked id lists to a status for each of the ten device types and
     * saves them through updateDeviceGroupedSummarValue. The two arrays are parallel, pairing each
     * id with a name by position. Example: blocked "2,8" and unblocked "1" give DISK_DRIVE and
     * PORTABLE_DEVICES 0, MOUSE 1, and every other column 2.
     */
    public void addOrUpdateDevicesgroupedSummaryFoResources(Long resouceId, String blockedList, String unblockedList) throws Exception {
        String sourceMethod = "addOrUpdateUSBPolicyForResource";
        String[] deviceTypeId = {"1", "2", "4", "8", "16", "32", "64", "128", "256", "512"};
        String[] deviceNameArr = {"Mouse", "DiskDrive", "CDROM", "WPD", "FloppyDisk", "Bluetooth", "Image", "Printer", "Modem", "Apple"};
        // Splitting happens outside the try block, so a null list throws NullPointerException to
        // the caller. An empty string splits into one empty element that matches no id, and ids
        // are compared as exact strings, so a value such as " 8" with a space does not match.
        List blockedListArr = Arrays.asList(blockedList.split(","));
        List unblockedListArr = Arrays.asList(unblockedList.split(","));
        ArrayList nochangeList = null;
        int status = BLOCKED;
        Properties rowProps = new Properties();
        try {
            for (int i = 0; i < deviceTypeId.length; i++) {
                String deviceId = deviceTypeId[i];
                // An id present in both lists is treated as blocked, because the blocked list is
                // checked first.
                if (blockedListArr.indexOf(deviceId) != -1) {
                    status = BLOCKED;
                } else if (unblockedListArr.indexOf(deviceId) != -1) {
                    status = UNBLOCKED;
                } else {
                    status = NOCHANGE;
                }
                String deviceName = deviceNameArr[i];
                switch (deviceName) {
                    case "Mouse":
                        rowProps.put("MOUSE", status);
                        break;
                    case "DiskDrive":
                        rowProps.put("DISK_DRIVE", status);
                        break;
                    case "Image":
                        rowProps.put("IMAGE", status);
                        break;
                    case "Printer":
                        rowProps.put("PRINTER", status);
                        break;
                    case "Bluetooth":
                        rowProps.put("BLUETOOTH", status);
                        break;
                    case "FloppyDisk":
                        rowProps.put("FLOPPY_DISK", status);
                        break;
                    case "CDROM":
                        rowProps.put("CDROM", status);
                        break;
                    case "Modem":
                        rowProps.put("MODEM", status);
                        break;
                    case "WPD":
                        rowProps.put("PORTABLE_DEVICES", status);
                        break;
                    case "Apple":
                        rowProps.put("APPLE_USB_DEVICES", status);
                        break;
                }
            }
            updateDeviceGroupedSummarValue(resouceId, rowProps);
        } catch (Exception e) {
            logger.log(java.util.logging.Level.SEVERE, "Exception while populating the properties for updating addOrUpdateDevicesgroupedSummaryFoResources  : " + e);
        }
    }
    
    /**
     * Inserts or updates this resource's USBGroupedSummaryForResource row with the ten status
     * values from usbRowProps, saving both data objects in one transaction. The transactionBegun
     * flag makes the catch block roll back only when begin has succeeded; all exceptions are
     * logged and none reach the caller.
     */
    public void updateDeviceGroupedSummarValue(Long resourceId, Properties usbRowProps){
        boolean transactionBegun = false;
        try {
                DataObject usbSummarDO = SyMUtil.getPersistence().constructDataObject();
                
                Criteria criteria = new Criteria(Column.getColumn("USBGroupedSummaryForResource", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
                DataObject existingUSBDO = SyMUtil.getPersistence().get("USBGroupedSummaryForResource", criteria);
                if (!existingUSBDO.isEmpty()) {
                    Row existingRow = existingUSBDO.getRow("USBGroupedSummaryForResource", criteria);
                    existingRow.set("MOUSE", usbRowProps.get("MOUSE"));
                    existingRow.set("DISK_DRIVE", usbRowProps.get("DISK_DRIVE"));
                    existingRow.set("CDROM", usbRowProps.get("CDROM"));
                    existingRow.set("PORTABLE_DEVICES", usbRowProps.get("PORTABLE_DEVICES"));
                    existingRow.set("FLOPPY_DISK", usbRowProps.get("FLOPPY_DISK"));
                    existingRow.set("BLUETOOTH", usbRowProps.get("BLUETOOTH"));
                    existingRow.set("IMAGE", usbRowProps.get("IMAGE"));
                    existingRow.set("PRINTER", usbRowProps.get("PRINTER"));
                    existingRow.set("MODEM", usbRowProps.get("MODEM"));
                    existingRow.set("APPLE_USB_DEVICES", usbRowProps.get("APPLE_USB_DEVICES"));
                    existingUSBDO.updateRow(existingRow);
                } else {
                    Row usbSummaryRow = new Row("USBGroupedSummaryForResource");
                    usbSummaryRow.set("RESOURCE_ID", resourceId);
                    usbSummaryRow.set("MOUSE", usbRowProps.get("MOUSE"));
                    usbSummaryRow.set("DISK_DRIVE", usbRowProps.get("DISK_DRIVE"));
                    usbSummaryRow.set("CDROM", usbRowProps.get("CDROM"));
                    usbSummaryRow.set("PORTABLE_DEVICES", usbRowProps.get("PORTABLE_DEVICES"));
                    usbSummaryRow.set("FLOPPY_DISK", usbRowProps.get("FLOPPY_DISK"));
                    usbSummaryRow.set("BLUETOOTH", usbRowProps.get("BLUETOOTH"));
                    usbSummaryRow.set("IMAGE", usbRowProps.get("IMAGE"));
                    usbSummaryRow.set("PRINTER", usbRowProps.get("PRINTER"));
                    usbSummaryRow.set("MODEM", usbRowProps.get("MODEM"));
                    usbSummaryRow.set("APPLE_USB_DEVICES", usbRowProps.get("APPLE_USB_DEVICES"));
                    usbSummarDO.addRow(usbSummaryRow);
                }
                SyMUtil.getUserTransaction().begin();
                transactionBegun = true;
                SyMUtil.getPersistence().add(usbSummarDO);
                SyMUtil.getPersistence().update(existingUSBDO);
                SyMUtil.getUserTransaction().commit();
                logger.log(java.util.logging.Level.FINE, "Data Populated for table USBGroupedSummaryForResource. Resource ID : " + resourceId);
            } catch (Exception ex) {
                logger.log(java.util.logging.Level.SEVERE, "Exception while updating updateDeviceGroupedSummarValue table value : " + ex);
                if (transactionBegun) {
                    try {
                        SyMUtil.getUserTransaction().rollback();
                    } catch (Exception ee) {
                        logger.log(java.util.logging.Level.SEVERE, "Exception while rolling back updateDeviceGroupedSummarValue", ee);
                    }
                }
            }    
    }
    
    /**
     * Turns a comma-separated list of type ids into comma-and-space joined DEVICENAME and
     * DEVICENAME_I18N strings read from USBDeviceType, returned under deviceTypeList and
     * deviceTypeListI18N. Names follow the order the rows come back from the database, not the
     * input order, and ids with no row are dropped.
     */
    public Properties getDeviceTypesInStr(String deviceTypeIdStr){
        Properties deviceTypeProp = new Properties();
        String[] deviceTypeId = {"1","2","4","8","16","32","64","128","256","512"};
        String[] deviceList = {"Mouse","DiskDrive","CDROM","WPD","FloppyDisk","Bluetooth","Image","Printer","Modem","Apple"};
        String[] deviceList_I18N = {"dc.conf.usconfig.mouse","dc.conf.usconfig.disk","dc.inv.hw.CDROM",
                                "dc.conf.usconfig.WPD","dc.conf.usconfig.floppy",
                                "dc.conf.usconfig.bluetooth","dc.conf.usconfig.image",
                                "dc.conf.usconfig.printer","dc.common.MODEM","dc.common.APPLE_DEVICE_DRIVER"};
        String deviceType="";
        String deviceTypeI18N="";
        try {
            // An empty list yields "--" for both entries without a query. A null argument throws
            // here, inside the try, so the method returns an empty Properties and callers read
            // null for both keys.
            if (deviceTypeIdStr.isEmpty()) {
                deviceTypeProp.put("deviceTypeList", "--");
                deviceTypeProp.put("deviceTypeListI18N", "--");
                return deviceTypeProp;
            }
            DataObject deviceTypeDo = SyMUtil.getPersistence().get("USBDeviceType", new Criteria(Column.getColumn("USBDeviceType", "RESOURCE_TYPE_ID"), deviceTypeIdStr.split(","), QueryConstants.IN));
            Iterator itr=deviceTypeDo.getRows("USBDeviceType");
            while(itr.hasNext()){
                Row deviceRow=(Row)itr.next();
                if(deviceType.isEmpty()){
                    deviceType=deviceRow.get("DEVICENAME").toString();
                }else{
                deviceType+=", "+deviceRow.get("DEVICENAME").toString();
                }
                if(deviceTypeI18N.isEmpty()){
                    deviceTypeI18N=deviceRow.get("DEVICENAME_I18N").toString();
                }else{
                deviceTypeI18N+=", "+deviceRow.get("DEVICENAME_I18N").toString();
                }
            }
            deviceTypeProp.put("deviceTypeList", deviceType);
            deviceTypeProp.put("deviceTypeListI18N", deviceTypeI18N);
        }catch(Exception ex){
            logger.log(java.util.logging.Level.SEVERE, "Exception while getting getDeviceTypesInStr: " + ex);
        }
        return deviceTypeProp;
    }
    /**
     * Chooses the status icon path: UNBLOCKED and NOCHANGE get their own images, and BLOCKED, like
     * any other value, gets the block image.
     */
    public String getUSBStatusImage(int status) {
        String displayImg = "/images/block.png";
        if (status == UNBLOCKED) {
            displayImg = "/images/sdp-blue/success.png";
        } else if(status == NOCHANGE){
            displayImg = "/images/no-change.png";
        }
        return displayImg;
    }
    
    /**
     * Copies each device status column of the resource's summary row into a request attribute of
     * the same name. If several rows matched, the last one read wins; with no row no attribute is
     * set. Exceptions are logged and not rethrown.
     */
    public void getDeviceStatusSummary(HttpServletRequest request, Long resourceId) throws Exception {
        Hashtable hash = new Hashtable();
        try {
            Criteria cri = new Criteria(new Column("USBGroupedSummaryForResource", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
            DataObject dataObject = SyMUtil.getPersistence().get("USBGroupedSummaryForResource", cri);
            Iterator iterator = dataObject.getRows("USBGroupedSummaryForResource");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                request.setAttribute("MOUSE", row.get("MOUSE"));
                request.setAttribute("DISK_DRIVE", row.get("DISK_DRIVE"));
                request.setAttribute("CDROM", row.get("CDROM"));
                request.setAttribute("PORTABLE_DEVICES", row.get("PORTABLE_DEVICES"));
                request.setAttribute("FLOPPY_DISK", row.get("FLOPPY_DISK"));
                request.setAttribute("BLUETOOTH", row.get("BLUETOOTH"));
                request.setAttribute("IMAGE", row.get("IMAGE"));
                request.setAttribute("PRINTER", row.get("PRINTER"));
                request.setAttribute("MODEM", row.get("MODEM"));
                request.setAttribute("APPLE_USB_DEVICES", row.get("APPLE_USB_DEVICES"));
            }

        } catch (Exception e) {
            logger.log(java.util.logging.Level.WARNING, "Caught Exception while fetching Device summary status getDeviceStatusSummary", e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Returns the resource's summary statuses keyed by device name, with the Bluetooth key written
     * here as BlueTooth. Any failure, including a row lookup that yields null, is reported as
     * DCAPIException with an internal error code.
     */
    public Hashtable getDeviceStatusSummaryForResource(Long resourceId) throws DCAPIException {
        Hashtable hash = new Hashtable();
        try {
            Criteria cri = new Criteria(new Column("USBGroupedSummaryForResource", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
            DataObject dataObject = SyMUtil.getPersistence().get("USBGroupedSummaryForResource", cri);
            Row row = dataObject.getRow("USBGroupedSummaryForResource");
            hash.put("Mouse", row.get("MOUSE"));
            hash.put("DiskDrive", row.get("DISK_DRIVE"));
            hash.put("CDROM", row.get("CDROM"));
            hash.put("WPD", row.get("PORTABLE_DEVICES"));
            hash.put("FloppyDisk", row.get("FLOPPY_DISK"));
            hash.put("BlueTooth", row.get("BLUETOOTH"));
            hash.put("Image", row.get("IMAGE"));
            hash.put("Printer", row.get("PRINTER"));
            hash.put("Modem", row.get("MODEM"));
            hash.put("Apple", row.get("APPLE_USB_DEVICES"));
            return hash;
        } catch (Exception e) {
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
    }

    /**
     * Builds a new map with keys and values swapped; when several keys share a value only one
     * survives, whichever the iteration over the source map visits last.
     */
    private <K, V> Map<V, K> reverseMap(Map<K, V> map) {
        Map<V, K> reversedMap = new HashMap();
        for (Map.Entry<K, V> entry : map.entrySet()) {
            reversedMap.put(entry.getValue(), entry.getKey());
        }
        return reversedMap;
    }
}
