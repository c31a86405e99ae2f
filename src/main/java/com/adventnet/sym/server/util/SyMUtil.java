/*
 * Server-side helpers for a device management server, most of them static and reading or writing
 * single-row settings tables and server parameters through the persistence layer.
 * addOrUpdateDCServerInfo saves the server's details, refreshes the cache and client metadata, and
 * updates follow-on settings such as the HTTPS port. convertBase64EncodedGziptoString inflates
 * compressed agent payloads. When inflating fails, it counts the failure against the sending
 * computer and sends that agent a request. processAgentGzipCompression and removeCompressedFile
 * turn agent compression on or off by comparing a system property with a stored SyM parameter. The
 * rest look up device-to-computer mappings, product and licence facts, timestamps, and log-file
 * headers.
 */
package com.adventnet.sym.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.SoMComputerUtil;
import com.adventnet.sym.server.admin.SoMHandler;
import com.adventnet.sym.server.agent.request.AgentRequestHandler;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.winaccess.WmiAccessProvider;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.som.core.Computer;
import com.me.devicemanagement.framework.server.common.DMModuleHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.xml.bind.DatatypeConverter;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class SyMUtil extends SyMUtilCore {

  private static Logger logger = Logger.getLogger(SyMUtil.class.getName());

  /**
   * Lazily created single instance; the private constructor means getInstance is the only way to
   * obtain one, though every other member here is static and needs no instance.
   */
  private static SyMUtil symUtil = null;

  private SyMUtil() {
  }

  /**
   * Creates the instance on the first call and returns that same object on every later call.
   */
  public static SyMUtil getInstance() {
    if (symUtil == null) {
      symUtil = new SyMUtil();
    }
    return symUtil;
  }

  /** The server's time zone id; the on-premise server's SyMUtil keeps it. */
  /** The time zone of the user of the current request (AuthUtilAccessAPI). */
  public static String getUserTimeZoneID() {
    return com.me.devicemanagement.framework.server.factory.ApiFactoryProvider.getAuthUtilAccessAPI().getUserTimeZoneID();
  }

  /**
   * The daily account of the agents' payloads that failed validation: the failure counts the
   * validator keeps (conf/AgentInputStreamConfig/errorProperties/PayloadValidationErrors.prop,
   * "pv.errors": "template-errorCode-parameter" to count) are logged with their total.
   */
  public static void updatePayloadValidation() throws Exception {
    // The counts file lives under the server.home system property; if that property is unset the
    // path begins with "null" and the file check below simply fails.
    File errorFile = new File(System.getProperty("server.home") + File.separator + "conf" + File.separator + "AgentInputStreamConfig"
        + File.separator + "errorProperties" + File.separator + "PayloadValidationErrors.prop");
    // A missing file is not an error: it only means no failure has been recorded yet.
    if (!errorFile.isFile()) {
      logger.log(Level.INFO, "No payload validation failures recorded");
      return;
    }
    Properties errorProps = new Properties();
    try (java.io.InputStream in = new java.io.FileInputStream(errorFile)) {
      errorProps.load(in);
    }
    // When the pv.errors key is absent the JSON defaults to an empty object, so the total logged
    // is 0.
    org.json.JSONObject errors = new org.json.JSONObject(errorProps.getProperty("pv.errors", "{}"));
    long total = 0;
    for (String key : errors.keySet()) {
      // Each value is a count stored as text, so {"a-1-x":"3","b-2-y":"4"} gives a total of 7; a
      // value that is not a whole number throws NumberFormatException to the caller.
      total += Long.parseLong(errors.getString(key));
    }
    logger.log(Level.INFO, "Payload validation failures: {0} in total, by template, error and parameter: {1}", new Object[]{total, errors});
  }

  public static String getDefaultTimeZoneID() {
    return com.me.devicemanagement.onpremise.server.util.SyMUtil.getDefaultTimeZoneID();
  }

  public static Boolean getADSchedulersettings(String columnName) {
    try {
      // The table is read without criteria, and only its first row is used, so it is treated as
      // holding one row of settings.
      DataObject ADSchedulerDO = DataAccess.get("ADSchedulersettings", (Criteria)null);
      if (ADSchedulerDO.isEmpty()) {
        return null;
      }
      else {
        Row sfrow = ADSchedulerDO.getFirstRow("ADSchedulersettings");
        // Returns null when the column itself holds null, as well as when the table is empty or
        // the read fails.
        Boolean paramValue = (Boolean) sfrow.get(columnName);
        return paramValue;
      }
    }
    catch (Exception ex) {
      logger.log(Level.WARNING, "Caught exception while retrieving ADSchedulersettings:" + columnName + " from DB.", ex);
    }
    return null;
  }

  public static void updateADSchedulersettings(String columnName, Boolean columnValue) {
    try {
      DataObject symParamDO = getPersistence().get("ADSchedulersettings", (Criteria) null);
      // With no settings row yet, a new row is inserted that carries only this column; the other
      // columns take whatever the table gives them.
      if (symParamDO == null || symParamDO.isEmpty()) {
        logger.log(Level.FINER, "There is no row exists in ADSchedulersettings table. ");
        symParamDO = getPersistence().constructDataObject();
        Row updateRow = new Row("ADSchedulersettings");
        updateRow.set(columnName, columnValue);
        symParamDO.addRow(updateRow);
        getPersistence().add(symParamDO);
      }
      else {
        logger.log(Level.FINER, "Row already exists in ADSchedulersettings table. Going to update now for column : " + columnName + " with value : " + columnValue);
        // Only the first row is changed, which matches the single-row reading in
        // getADSchedulersettings.
        Row updateRow = symParamDO.getFirstRow("ADSchedulersettings");
        updateRow.set(columnName, columnValue);
        symParamDO.updateRow(updateRow);
        getPersistence().update(symParamDO);
      }
      logger.log(Level.FINER, "Parameter updated in DB:- param name: " + columnName + "  param value: " + columnValue);
    }
    catch (Exception ex) {
      logger.log(Level.WARNING, "Caught exception while updating Parameter:" + columnName + " in DB.", ex);
    }
  }

  public static String getServerOS() throws Exception {
    // A name found earlier by the native lookup is cached in this system property, so later calls
    // return at once.
    String osName = System.getProperty("dc.server.osname");
    if (osName != null) {
      return osName;
    }
    // The JVM's os.name is the fallback and is returned when the native lookup is skipped, returns
    // null or fails.
    osName = System.getProperty("os.name");

    logger.log(Level.INFO, "osName retrieved from system props: " + osName);

    try {
      String osNameTemp = null;
      // The native WMI lookup runs only when CustomerInfoUtil.isSAS is false; otherwise os.name is
      // used and nothing is cached, so each call repeats these steps.
      if (!CustomerInfoUtil.isSAS) {
        osNameTemp = WmiAccessProvider.getInstance().getOSName();
        logger.log(Level.INFO, "osName retrieved from Native: " + osNameTemp);
      }
      if (osNameTemp != null) {
        // Any native name containing "vista", in any case, is reduced to the fixed text "Windows
        // Vista".
        if (osNameTemp.toLowerCase().indexOf("vista") != -1) {
          osNameTemp = "Windows Vista";
        }
        osName = osNameTemp;
        // Only a native result is cached; the os.name fallback is not stored.
        System.setProperty("dc.server.osname", osName);
      }
    }
    catch (Exception ex) {
      logger.log(Level.WARNING, "Caught exception while getting OS Name using native API.", ex);
    }
    logger.log(Level.INFO, "osName to return: " + osName);
    return osName;
  }

  public static void addOrUpdateDCServerInfo(Properties props) {
    try {
      logger.log(Level.INFO, "##############addOrUpdateDCServerInfo S T A R T############");
      logger.log(Level.INFO, "Properties for DCServerInfo: " + props.toString());
      // Stays null on first insert, so the port-change step further down is skipped when no row
      // existed before.
      Integer existingPortValue = null;

      DataObject serverInfoDO = getDCServerInfoFromDB();
      if (serverInfoDO.isEmpty()) {
        Row serverResourceRow = new Row("DCServerInfo");
        constructDCServerInfoRow(serverResourceRow, props);
        serverInfoDO.addRow(serverResourceRow);
        getPersistence().add(serverInfoDO);
      }
      else {
        Row serverResourceRow = serverInfoDO.getRow("DCServerInfo");
        // The old HTTPS port must be read before constructDCServerInfoRow overwrites the row, or
        // the port-change comparison below would always see equal values.
        existingPortValue = (Integer) serverResourceRow.get("HTTPS_PORT");
        constructDCServerInfoRow(serverResourceRow, props);
        serverInfoDO.updateRow(serverResourceRow);
        getPersistence().update(serverInfoDO);

        logger.log(Level.INFO, "Data before update: " + serverInfoDO);
        // The row is read again after the update so the cache gets the values as stored, not the
        // in-memory copy.
        serverInfoDO = getDCServerInfoFromDB();
        logger.log(Level.INFO, "Data after update: " + serverInfoDO);
      }

      // The cache is refreshed before the client metadata is generated, so that later steps read
      // the new server details.
      addOrUpdateDCServerInfoCache(serverInfoDO);
      String clientDataDirAbsoluteName = com.adventnet.sym.server.deploy.DCMetaDataUtil.getInstance().getClientDataDir();
      // The client data directory must exist before generateMetaData writes into it.
      if (!ApiFactory.getFileAccessAPI().isFileExists(clientDataDirAbsoluteName)) {    // Client Data Directory is created if it does not exist yet
        ApiFactory.getFileAccessAPI().createDirectory(clientDataDirAbsoluteName);
      }

      com.adventnet.sym.server.deploy.DCMetaDataUtil.getInstance().generateMetaData(false, new String[]{"DSInfoChanged"}, "SoM");
      logger.log(Level.INFO, "##############addOrUpdateDCServerInfo E N D############");

      //To prepare NATSettings for server port change
      Integer currentPortValue = (Integer) props.get("HTTPS_PORT");
      // All steps share one try block, so an exception in any of them skips every step after it
      // and is only logged.
      boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
      // NAT settings are rewritten only when both ports are known, they differ, and the install is
      // not MSP; for example, a stored 8383 and a new 8443 trigger the update.
      if (currentPortValue != null && existingPortValue != null && !isMSP && existingPortValue.intValue() != currentPortValue.intValue()) {
        Integer httpsPort = (Integer) props.get("HTTPS_PORT");
        DCApiFactoryProvider.getDCUtilAccessAPI().updateNATSettingsHttpsPort(httpsPort);
      }
      if(DMModuleHandler.isOSDEnabled()) {
        DCApiFactoryProvider.getDCOSDApi().addOrUpdateOSDServerInfo(null);
      }
      // The secure communication JSON is rebuilt for each customer id that
      // getCxIdsWithMspFilter(0) returns, so every customer's copy reflects the new server
      // details.
      Long[] customerIdsFromDB = CustomerInfoUtil.getInstance().getCxIdsWithMspFilter(0);
      for (long customerId : customerIdsFromDB) {
        com.me.devicemanagement.framework.server.util.SecurityUtil.createSecureCommJson(customerId);
      }
    }
    catch (Exception e) {
      logger.log(Level.WARNING, "Exception occurred while adding/updating the DCServerInfo table", e);
    }
  }

  /**
   * Decodes the Base64 text and inflates it with java.util.zip.Inflater; on success it returns the
   * UTF-8 text trimmed. On any failure it returns the input unchanged and, if the sender's
   * resource id can be found, records the failure and sends that agent a request.
   */
  public static String convertBase64EncodedGziptoString(String str, String fileName) {
    byte[] bytes;
    byte[] output;
    Inflater inflater = new Inflater();
    try {
      bytes = DatatypeConverter.parseBase64Binary(str);
      inflater.setInput(bytes);
      ByteArrayOutputStream outputStream = new ByteArrayOutputStream(bytes.length);
      byte[] buffer = new byte[1024];
      // Inflates in 1024-byte chunks until the stream reports its end; the output buffer starts at
      // the compressed size and grows as needed.
      while (!inflater.finished()) {
        int count = inflater.inflate(buffer);
        // A zero-byte inflate that still needs input or a dictionary means the data is truncated
        // or cannot be read; throwing here stops the loop from spinning forever.
        if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
          throw new DataFormatException("Incomplete compressed payload");
        }
        outputStream.write(buffer, 0, count);
      }
      outputStream.close();
      output = outputStream.toByteArray();
      String decompressedOutput = new String(output, StandardCharsets.UTF_8);
      logger.log(Level.FINE, "converted Base 64 encoding gzip to string: {0}", decompressedOutput);
      return decompressedOutput.trim();
    }
    catch (Exception e) {
      logger.log(Level.SEVERE, "Exception in convertBase64EncodedGziptoString", e);
      long resourceID = 0;
      // fileName is split on "-": the first part is parsed as a long, the next-to-last part is
      // passed on as is, and the parts in between are joined back with "-". Fewer than two parts
      // makes the indexing below throw, and the input is returned.
      String[] args = fileName.split("-");
      boolean agentRequest = false;

      try {
        int size = args.length;
        StringBuilder compName = new StringBuilder();
        // Example: "101-PC-01-CORP-x" gives five parts; the loop joins parts 1 and 2 into "PC-01",
        // "CORP" is the next-to-last part and 101 is parsed from the first.
        for (int i = 1; i < size - 2; i++) {
          compName.append(args[i]);
          if (i != size - 3) {
            compName.append("-");
          }
        }
        Computer obj = new Computer(compName.toString(), args[size - 2], Long.parseLong(args[0]), null, null);
        resourceID = SoMComputerUtil.getInstance().getManagedCompResourceId(obj);
      }
      catch (Exception e1) {
        logger.log(Level.SEVERE, "Error getting resource ID ", e1);
        // Without a resource id there is nothing to count or notify, so the raw input is returned
        // at once.
        return str;
      }

      try {
        // CompressionDisabledAgents holds a JSON object counting failures per resource id; a
        // missing or empty value starts a new object with a count of 1.
        String MeTrackingJson = getServerParameter("CompressionDisabledAgents");
        JSONParser parser = new JSONParser();
        if (MeTrackingJson != null && !MeTrackingJson.isEmpty()) {
          Object obj = parser.parse(MeTrackingJson);
          JSONObject jsonObject = (JSONObject) obj;
          // Lookup is by the id as a string; an existing count is removed and put back one higher.
          if (jsonObject.containsKey(String.valueOf(resourceID))) {
            long count = (long) jsonObject.get(String.valueOf(resourceID));
            jsonObject.remove(String.valueOf(resourceID));
            jsonObject.put(resourceID, ++count);
          }
          else {
            jsonObject.put(resourceID, 1);
          }
          com.me.devicemanagement.framework.server.util.SyMUtil.updateServerParameter("CompressionDisabledAgents", jsonObject.toJSONString());
        }
        else {
          JSONObject jsonObject = new JSONObject();
          jsonObject.put(resourceID, 1);
          com.me.devicemanagement.framework.server.util.SyMUtil.updateServerParameter("CompressionDisabledAgents", jsonObject.toJSONString());
        }
        // Request type 55 goes to the agent with empty properties and agentRequest false; a
        // failure here is logged but does not change the returned value.
        AgentRequestHandler.getInstance().sendRequest(resourceID, 55, new Properties(), agentRequest);
      }
      catch (Exception e1) {
        logger.log(Level.SEVERE, "Exception While sending disable compression to Agent "+resourceID, e1);
      }
    }
    finally {
      // Frees the Inflater's native resources on every path, including the early return above.
      inflater.end();
    }
    // Reached only when decompression failed, so callers get the original Base64 text back.
    return str;
  }

  /**
   * This method is to process the Agent Gzip Compression
   */
  public static boolean processAgentGzipCompression() {

    try{
      String paramName = "AGENT_GZIP_COMPRESSION_ENABLE_STATUS";
      // The wanted state comes from the agent.gzip.compression system property; when it is unset
      // the method returns false and changes nothing.
      String agentGzipCompressionfromwebsettings = System.getProperty("agent.gzip.compression");

      // Any other text is read with Boolean.valueOf, so only "true" in any case enables
      // compression.
      if(agentGzipCompressionfromwebsettings == null){
        return false;
      }

      else{

        Boolean currentagentGzipCompressionStatus = Boolean.valueOf(agentGzipCompressionfromwebsettings);
        logger.log(Level.INFO,"Current AgentGzipCompressionStatus : "+currentagentGzipCompressionStatus);

        String valueFromTable = getSyMParameterFromDB(paramName);

        Boolean previousagentGzipCompressionStatus;

        // With no stored value, compression is taken to have been on and "true" is saved; so a
        // first run with the property "false" goes on to remove the compressed files.
        if (valueFromTable == null) {
          previousagentGzipCompressionStatus = true;
          updateSyMParameter(paramName,String.valueOf(true));
        }
        else{
          previousagentGzipCompressionStatus = Boolean.valueOf(valueFromTable.toLowerCase());
        }
        logger.log(Level.INFO,"Previous AgentGzipCompressionStatus : "+previousagentGzipCompressionStatus);

        // Turning compression on only updates the stored flag; no files are created here.
        if(currentagentGzipCompressionStatus){            //For enabling agent Gzip Compression
          if(!previousagentGzipCompressionStatus){
            updateSyMParameter(paramName,String.valueOf(currentagentGzipCompressionStatus));
          }
        }

        else{                                            //For disabling agent Gzip Compression
          // The stored flag becomes false only after the .gz files are removed without an
          // exception; otherwise the next run tries again.
          if(previousagentGzipCompressionStatus){
            boolean res = removeCompressedFile();
            if(res){
              updateSyMParameter(paramName,String.valueOf(currentagentGzipCompressionStatus));
            }

          }
        }
      }
    }
    catch(Exception e) {
      logger.log(Level.INFO,"Exception in processAgentGzipCompression{0}",e);
      return false;
    }
    // True means the property was present and no exception escaped, even when the file removal
    // failed and the flag was left as it was.
    return true;
  }


  /**
   * Deletes the compressed client-data files for every customer; deleting a file that is not there
   * is not an error. It returns false only when looking up customers or domains throws.
   */
  public static boolean removeCompressedFile()  {

    String baseDir = System.getProperty("server.home");
    baseDir = baseDir + File.separator + "webapps" + File.separator + "DesktopCentral";
    String clientDataDir = baseDir + File.separator + "client-data";

    try{
      // These per-domain files are deleted under each managed domain's DOMAIN_NETBIOS_NAME folder.
      List<String> compressedFiles = Arrays.asList("computer.xml.gz","computer-aa.xml.gz","user.xml.gz","user-aa.xml.gz");
      /* Get All Customer Ids */
      Long[] customerIDList = CustomerInfoUtil.getInstance().getCustomerIdsFromDB();

      // For each customer id, the patch and deployment-policy .gz files sit directly under that
      // customer's folder in client-data.
      for (int i = 0; i < customerIDList.length; i++) {
        String customerID = customerIDList[i].toString();
        String customerIDDir = clientDataDir + File.separator + customerID;
        String domainsDir = customerIDDir + File.separator + "domains";

        String approvedPatchesCompressedFile = customerIDDir + File.separator + "approved-patches.xml.gz";
        // The result of delete is ignored, so a file that could not be deleted does not stop the
        // loop or change the return value.
        new File(approvedPatchesCompressedFile).delete();

        String deploymentPoliciesCompressedFile = customerIDDir + File.separator + "deployment-policies" + File.separator + "deployment-policies.xml.gz";
        new File(deploymentPoliciesCompressedFile).delete();

        Criteria custCri = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0);
        List domainsforCustomerID = SoMHandler.getInstance().getAllManagedDomains(custCri);
        logger.log(Level.INFO,"domainsforCustomerID : {0}",domainsforCustomerID);

        // Each entry is a Properties object from getAllManagedDomains, filtered to this customer
        // by Resource.CUSTOMER_ID.
        for(int j=0;j < domainsforCustomerID.size();j++){
          Properties props_domainsforCustomerID = (Properties) domainsforCustomerID.get(j);
          for(int k=0;k < compressedFiles.size();k++) {
            String xmlgz_dir = domainsDir + File.separator + props_domainsforCustomerID.getProperty("DOMAIN_NETBIOS_NAME") + File.separator + compressedFiles.get(k);
            new File(xmlgz_dir).delete();
         }
       }
      }
    }
    catch(Exception e){
      logger.log(Level.INFO,"Exception occurred while Removing the compressed file {0}",e);
      return false;
    }
       return true;
  }

 /**
  * Gives one line per stack frame, each with a leading newline; the message and causes are not
  * included, and an exception with no frames gives an empty builder.
  */
 public static StringBuilder getExceptionTrace (Exception e){
      StringBuilder exceptionTrace = new StringBuilder ();
      for(StackTraceElement traceElement : e.getStackTrace()) {
          exceptionTrace.append("\n"+traceElement.toString());
      }
      return exceptionTrace;
 } 

 /**
  * Without a login id no user filter is added, so every matching device for the customer is
  * returned.
  */
 public static HashMap<Long, Long> getDCManagedMDMDevice(List deviceIDs, Long customerID) throws Exception {
        return getDCManagedMDMDevice(deviceIDs, customerID, null, true);
    }
 /**
  * Maps each given MDM device id to the resource id of its managed computer, for computers with
  * MANAGED_STATUS 61 that belong to the customer. Any exception is logged and an empty or partial
  * map is returned.
  */
 public static HashMap<Long, Long> getDCManagedMDMDevice(List deviceIDs, Long customerID, Long loginID, boolean isAdmin) throws Exception {

        HashMap<Long,Long> deviceIDResourceIDMap = new HashMap<>();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ComputerToDeviceMapping"));
            Join join = new Join("ComputerToDeviceMapping", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2);
            Criteria managedCriteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), new Long[]{61L}, 8);
            Criteria deviceCriteria = new Criteria(Column.getColumn("ComputerToDeviceMapping", "DEVICE_ID"), deviceIDs.toArray(), 8);
            selectQuery.addSelectColumn(Column.getColumn("ComputerToDeviceMapping", "*"));
            selectQuery.addJoin(join);
            Join custIdJoin = new Join("ComputerToDeviceMapping", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2);
            selectQuery.addJoin(custIdJoin);
            Criteria custIdCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0);
            Criteria finalCri = managedCriteria.and(deviceCriteria).and(custIdCriteria);
            // The UserResourceMapping join only narrows the result for non-admin users with a
            // login id, leaving the computers mapped to that login.
            if(loginID!=null && !isAdmin){
                selectQuery.addJoin(new Join("ManagedComputer", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
                finalCri = finalCri.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, 0));
            }
            selectQuery.setCriteria(finalCri);
            DataObject dataObject = getPersistence().get(selectQuery);
            if(dataObject != null && !dataObject.isEmpty()){
                // Keyed by DEVICE_ID; if one device maps to several computers, the last row read
                // wins.
                Iterator iterator = dataObject.getRows("ComputerToDeviceMapping");
                while(iterator.hasNext()){
                    Row row = (Row) iterator.next();
                    deviceIDResourceIDMap.put((Long) row.get("DEVICE_ID"), (Long) row.get("RESOURCE_ID"));
                }
            }
        } catch (Exception exception) {
            logger.log(Level.SEVERE, "Exception while getting device to computer map. deviceIDs: {0} customerID: {1} loginID : {2} isAdmin: {3}", new Object[]{deviceIDs, customerID,loginID,isAdmin});
        }
        return deviceIDResourceIDMap;
 }

  /** The failover server's details (FOSServerDetails); empty when no failover server is set up. */
  public static DataObject getFosServerInfoDO() throws Exception {
    return getPersistence().get("FOSServerDetails", (Criteria) null);
  }

  /** The value stored in AgentMetaData under the key, or null when there is none. */
  public static String getAgentMetaDataParameter(String dataKey) throws Exception {
    DataObject agentMetaDO = getPersistence().get("AgentMetaData",
        new Criteria(Column.getColumn("AgentMetaData", "DATA_KEY"), dataKey, 0));
    // When several rows share the key, only the first row's value is returned.
    if (agentMetaDO.isEmpty()) {
      return null;
    }
    return (String) agentMetaDO.getFirstValue("AgentMetaData", "DATA_VALUE");
  }

  /** When the job named by key last brought its data up to date (SyM parameter key_LAST_UPDATED_TIME); null before its first update. */
  public static Long getLastUpdatedTime(String key) {
    // The time is kept as decimal text; a stored value that is not a number makes Long.valueOf
    // throw.
    String value = getSyMParameter(key + "_LAST_UPDATED_TIME");
    return value == null ? null : Long.valueOf(value);
  }

  public static void updateLastUpdatedTime(long time, String key) {
    // Writes the key that getLastUpdatedTime reads, storing the time as decimal text.
    updateSyMParameter(key + "_LAST_UPDATED_TIME", String.valueOf(time));
  }

  /**
   * The MDM device of each computer that MDM manages (MANAGED_STATUS 2), by the computer's
   * resource id (ComputerToDeviceMapping); computers without one are left out.
   */
  public static HashMap<Long, Long> getManagedDeviceIDs(List resourceIDs) throws Exception {
    HashMap<Long, Long> computerDeviceMap = new HashMap<>();
    // Returns an empty map without querying when there are no ids.
    if (resourceIDs == null || resourceIDs.isEmpty()) {
      return computerDeviceMap;
    }
    SelectQuery query = new SelectQueryImpl(Table.getTable("ComputerToDeviceMapping"));
    query.addJoin(new Join("ComputerToDeviceMapping", "ManagedDevice", new String[]{"DEVICE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
    query.addSelectColumn(Column.getColumn("ComputerToDeviceMapping", "*"));
    query.setCriteria(new Criteria(Column.getColumn("ComputerToDeviceMapping", "RESOURCE_ID"), resourceIDs.toArray(), 8)
        .and(new Criteria(Column.getColumn("ManagedDevice", "MANAGED_STATUS"), 2, 0)));
    // Unlike getDCManagedMDMDevice, database errors here are thrown to the caller.
    Iterator rows = getPersistence().get(query).getRows("ComputerToDeviceMapping");
    while (rows.hasNext()) {
      Row row = (Row) rows.next();
      // Keyed by computer; a computer mapped to several managed devices keeps the last row read.
      computerDeviceMap.put((Long) row.get("RESOURCE_ID"), (Long) row.get("DEVICE_ID"));
    }
    return computerDeviceMap;
  }

  /**
   * What the product is licensed as and runs on: licenseType, licensedTo, licenseCompanyName and
   * productType of the licence, db (the database in use), som (the computers under management)
   * and mdm (the mobile devices under management). A part that cannot be read is left out.
   */
  public static Properties getProductInfo() {
    Properties props = new Properties();
    com.me.devicemanagement.framework.server.license.LicenseProvider license = com.me.devicemanagement.framework.server.license.LicenseProvider.getInstance();
    putIfSet(props, "licenseType", license.getLicenseType());
    putIfSet(props, "licensedTo", license.getUserName());
    putIfSet(props, "licenseCompanyName", license.getCompanyName());
    putIfSet(props, "productType", license.getProductType());
    putIfSet(props, "db", com.me.devicemanagement.framework.server.util.DBUtil.getActiveDBName());
    try {
      // Both counts share one try, so if the first count fails the mdm entry is left out as well.
      props.put("som", "Managed computers: " + com.me.devicemanagement.framework.server.util.DBUtil.getRecordCount("ManagedComputer", "RESOURCE_ID",
          new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, 0)));
      props.put("mdm", "Managed devices: " + com.me.devicemanagement.framework.server.util.DBUtil.getRecordCount("ManagedDevice", "RESOURCE_ID",
          new Criteria(Column.getColumn("ManagedDevice", "MANAGED_STATUS"), 2, 0)));
    } catch (Exception ex) {
      logger.log(Level.WARNING, "Exception while counting the managed computers and devices", ex);
    }
    return props;
  }

  /** The XML data file at that address, read as a data object; null when it cannot be read. */
  public static DataObject convertXMLToDO(java.net.URL url) {
    return new com.me.devicemanagement.framework.server.xml.SecureXml2DoConverterImpl().convertXMLToDO(url);
  }

  /**
   * Skips null values because Properties, being a Hashtable, throws on a null value.
   */
  private static void putIfSet(Properties props, String key, String value) {
    if (value != null) {
      props.put(key, value);
    }
  }

  /** The text with gapLen spaces appended, to pad a column of a fixed-width log line; none for zero or less. */
  public static String fillgaps(String text, int gapLen) {
    // A null text makes the StringBuilder constructor throw NullPointerException.
    StringBuilder padded = new StringBuilder(text);
    for (int i = 0; i < gapLen; i++) {
      padded.append(' ');
    }
    return padded.toString();
  }

  /**
   * Writes the two header lines through the named logger when its log file (under the server's logs
   * folder) is missing or holds fewer than three lines, so each new log file starts with its header.
   */
  public static void dataPopulationFileHandling(String fileName, String line1, String line2, String loggerName) {
    Logger fileLogger = Logger.getLogger(loggerName);
    try {
      // The file is looked up by name inside the logs folder under server.home.
      File file = new File(System.getProperty("server.home") + File.separator + "logs", fileName);
      boolean hasData = false;
      if (file.exists()) {
        try (java.io.LineNumberReader reader = new java.io.LineNumberReader(new java.io.FileReader(file))) {
          int count = 0;
          // The loop stops as soon as a third line is read; for example, a file with two lines
          // leaves hasData false, and the headers are written again.
          while (reader.readLine() != null) {
            if (count >= 2) {
              hasData = true;
              break;
            }
            count++;
          }
        }
      }
      if (!hasData) {
        fileLogger.log(Level.INFO, line1);
        fileLogger.log(Level.INFO, line2);
      }
    } catch (Exception ex) {
      fileLogger.log(Level.WARNING, "Exception while writing the header of " + fileName, ex);
    }
  }
}
