/*
 * Turns a map of Outlook Exchange profile settings into two database rows, and turns those rows
 * back into a map. setConfigProps checks the map and copies each value into the instance fields.
 * It fills in defaults and writes "--" for empty text. getDataObject reads those fields from the
 * first array element and adds an OutlookProfileAction row and an OutlookProfileProps row, both
 * linked to the CONFIG_DATA_ID of the ConfigData row already in the data object.
 * populateConfigDetails reverses this, rebuilding a map with the same keys and turning "--" back
 * into "". setConfigProps must therefore run on the instance passed to getDataObject before that
 * call.
 */
package com.me.dc.configuration.api.v1.service.config;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.core.Configuration;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OutlookExchangeProfileConfig
  implements Configuration
{
  private static Logger configActionlog = Logger.getLogger("ConfigActionLogger");
  /**
   * Holds the raw action text from the "profileAction" key; only "delete", in any letter case,
   * changes profileAction.
   */
  private String action = "add";
  /**
   * Numeric form of the action written to PROFILE_ACTION: 1 for delete, 0 for every other action
   * text.
   */
  private Integer profileAction = Integer.valueOf(0);
  private String profileName;
  private String server;
  /**
   * Default user name, also used by setConfigProps when the key is absent, which can only pass
   * validation for a non-add action.
   */
  private String userName = "%username%";
  private boolean toOverWrite = false;
  private boolean isDefault = false;
  private String accountName;
  private boolean isCachedMode = false;
  private boolean isCacheShared = false;
  private boolean isCachePublic = false;
  private String fileLocation;
  private boolean isEncrypt = true;
  /**
   * The defaults 9 here and 2 for proxyAuthType are the same values setConfigProps falls back to
   * when those keys are missing.
   */
  private Integer logonAuthType = Integer.valueOf(9);
  private boolean isPromptCredentials = false;
  private boolean isHTTPConnection = true;
  private String proxyURL;
  private boolean isSSLOnly = true;
  private String proxyPrincipalName;
  private boolean isHTTPFastNW = false;
  private boolean isHTTPSlowNW = true;
  private Integer proxyAuthType = Integer.valueOf(2);
  /**
   * Keys of the input map; the methods below repeat these strings as literals instead of using the
   * constants, so a renamed key must be changed in both places.
   */
  public static final String PROFILE_ACTION = "profileAction";
  public static final String PROFILE_NAME = "profileName";
  public static final String SERVER = "server";
  public static final String USERNAME = "userName";
  public static final String IS_OVERWRITE = "toOverWrite";
  public static final String IS_DEFAULT = "isDefault";
  public static final String ACCOUNT_NAME = "accountName";
  public static final String IS_CACHED_MODE = "isCachedMode";
  public static final String IS_CACHE_SHARED = "isCacheShared";
  public static final String IS_CACHE_PUBLIC = "isCachePublic";
  public static final String FILE_LOCATION = "fileLocation";
  public static final String IS_ENCRYPT = "isEncrypt";
  public static final String IS_PROMPT_CREDENTIALS = "isPromptCredentials";
  public static final String LOGON_AUTH_TYPE = "logonAuthType";
  public static final String IS_CONN_HTTP = "isHTTPConnection";
  public static final String PROXY_URL = "proxyURL";
  public static final String IS_SSL_ONLY = "isSSLOnly";
  public static final String PROXY_PRINCIPAL_NAME = "proxyPrincipalName";
  public static final String IS_HTTP_FAST_NW = "isHTTPFastNW";
  public static final String IS_HTTP_SLOW_NW = "isHTTPSlowNW";
  public static final String PROXY_AUTH_TYPE = "proxyAuthType";
  /**
   * Match the two action texts that setConfigProps checks and that populateConfigDetails writes
   * back.
   */
  public static final String ACTION_ADD = "add";
  public static final String ACTION_DELETE = "delete";
  
  public void setConfigProps(LinkedHashMap configHash, Properties configProps)
    throws DCAPIException
  {
    boolean isValid = Boolean.valueOf(true).booleanValue();
    // profileName and profileAction are required for every action; all checks feed isValid, so any
    // number of missing keys produces a single exception.
    if (configHash.get("profileName") == null) {
      isValid = false;
    }
    this.action = ((String)configHash.get("profileAction"));
    if (this.action == null) {
      isValid = false;
    }
    // An add also needs server, userName, proxyURL and isHTTPConnection; a delete passes with only
    // a name and action, which leaves server null.
    if (("add".equalsIgnoreCase(this.action)) && 
      ((configHash.get("server") == null) || (configHash.get("userName") == null) || (configHash.get("proxyURL") == null) || (configHash.get("isHTTPConnection") == null))) {
      isValid = false;
    }
    if (!isValid)
    {
      configActionlog.log(Level.SEVERE, "Config Input fields missing for outlook profile Exchange...");
      throw new DCAPIException(DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING, "dc.config.errormsg.input_missing", new String[0]);
    }
    // Reset before the delete check so an instance reused from an earlier delete call does not
    // keep the value 1.
    this.profileAction = Integer.valueOf(0);
    if (this.action.equalsIgnoreCase("delete")) {
      this.profileAction = Integer.valueOf(1);
    }
    this.profileName = ((String)configHash.get("profileName"));
    this.server = ((String)configHash.get("server"));
    this.userName = (configHash.get("userName") == null ? "%username%" : (String)configHash.get("userName"));
    
    // Flag values are cast directly, so they must be Boolean objects; a String such as "true"
    // throws ClassCastException, which nothing here catches.
    this.toOverWrite = (configHash.get("toOverWrite") == null ? false : (Boolean)configHash.get("toOverWrite"));
    this.isDefault = (configHash.get("isDefault") == null ? false : (Boolean)configHash.get("isDefault"));
    // Null and empty text are both stored as "--". For example, accountName "" is written as "--"
    // and comes back as "" from populateConfigDetails; fileLocation, proxyURL and
    // proxyPrincipalName work the same way.
    this.accountName = ((configHash.get("accountName") != null) && (!"".equals(configHash.get("accountName"))) ? (String)configHash.get("accountName") : "--");
    this.isCachedMode = (configHash.get("isCachedMode") == null ? false : (Boolean)configHash.get("isCachedMode"));
    this.isCacheShared = (configHash.get("isCacheShared") == null ? false : (Boolean)configHash.get("isCacheShared"));
    this.isCachePublic = (configHash.get("isCachePublic") == null ? false : (Boolean)configHash.get("isCachePublic"));
    this.fileLocation = ((configHash.get("fileLocation") != null) && (!"".equals(configHash.get("fileLocation"))) ? (String)configHash.get("fileLocation") : "--");
    this.isEncrypt = (configHash.get("isEncrypt") == null ? true : (Boolean)configHash.get("isEncrypt"));
    // Parsed through toString and parseInt, so Integer 5 and String "5" both give 5, while
    // non-numeric text throws NumberFormatException; proxyAuthType is parsed the same way.
    this.logonAuthType = (configHash.get("logonAuthType") == null ? Integer.valueOf(9) : Integer.valueOf(Integer.parseInt(configHash.get("logonAuthType").toString())));
    this.isPromptCredentials = (configHash.get("isPromptCredentials") == null ? false : (Boolean)configHash.get("isPromptCredentials"));
    // The default of true only applies when the action is not add, because add requires this key.
    this.isHTTPConnection = (configHash.get("isHTTPConnection") == null ? true : (Boolean)configHash.get("isHTTPConnection"));
    this.proxyURL = ((configHash.get("proxyURL") != null) && (!"".equals(configHash.get("proxyURL"))) ? (String)configHash.get("proxyURL") : "--");
    this.proxyPrincipalName = ((configHash.get("proxyPrincipalName") != null) && (!"".equals(configHash.get("proxyPrincipalName"))) ? (String)configHash.get("proxyPrincipalName") : "--");
    this.isSSLOnly = (configHash.get("isSSLOnly") == null ? true : (Boolean)configHash.get("isSSLOnly"));
    this.isHTTPFastNW = (configHash.get("isHTTPFastNW") == null ? false : (Boolean)configHash.get("isHTTPFastNW"));
    this.isHTTPSlowNW = (configHash.get("isHTTPSlowNW") == null ? true : (Boolean)configHash.get("isHTTPSlowNW"));
    this.proxyAuthType = (configHash.get("proxyAuthType") == null ? Integer.valueOf(2) : Integer.valueOf(Integer.parseInt(configHash.get("proxyAuthType").toString())));
  }
  
  /**
   * Reads only configDetails[0], which must be an OutlookExchangeProfileConfig already filled by
   * setConfigProps; the data object must already hold a ConfigData row.
   */
  public DataObject getDataObject(Configuration[] configDetails, DataObject dataObject)
    throws SyMException
  {
    try
    {
      OutlookExchangeProfileConfig profileConfig = (OutlookExchangeProfileConfig)configDetails[0];
      Row configData = dataObject.getFirstRow("ConfigData");
      Object configDataID = configData.get("CONFIG_DATA_ID");
      configActionlog.log(Level.FINEST, "Constructing config DO for configData with ID {0}", new Object[] { configDataID });
      // The first of two rows added for one configuration; both carry the same CONFIG_DATA_ID so
      // that populateConfigDetails can read them back as a pair.
      Row outlookRow = new Row("OutlookProfileAction");
      
      outlookRow.set("CONFIG_DATA_ID", configDataID);
      outlookRow.set("PROFILE_ACTION", profileConfig.profileAction);
      outlookRow.set("PROFILE_NAME", profileConfig.profileName);
      outlookRow.set("SERVER", profileConfig.server);
      outlookRow.set("USER_NAME", profileConfig.userName);
      outlookRow.set("IS_OVERWRITE", Boolean.valueOf(profileConfig.toOverWrite));
      outlookRow.set("IS_DEFAULT", Boolean.valueOf(profileConfig.isDefault));
      
      dataObject.addRow(outlookRow);
      Row propsRow = new Row("OutlookProfileProps");
      
      propsRow.set("CONFIG_DATA_ID", configDataID);
      propsRow.set("ACCOUNT_NAME", profileConfig.accountName);
      propsRow.set("IS_CACHED_MODE", Boolean.valueOf(profileConfig.isCachedMode));
      propsRow.set("IS_CACHE_SHARED", Boolean.valueOf(profileConfig.isCacheShared));
      propsRow.set("IS_CACHE_PUBLIC", Boolean.valueOf(profileConfig.isCachePublic));
      propsRow.set("FILE_LOCATION", profileConfig.fileLocation);
      propsRow.set("IS_ENCRYPT", Boolean.valueOf(profileConfig.isEncrypt));
      propsRow.set("IS_PROMPT_CREDENTIALS", Boolean.valueOf(profileConfig.isPromptCredentials));
      propsRow.set("LOGON_AUTH_TYPE", profileConfig.logonAuthType);
      propsRow.set("IS_CONN_HTTP", Boolean.valueOf(profileConfig.isHTTPConnection));
      propsRow.set("PROXY_URL", profileConfig.proxyURL);
      propsRow.set("IS_SSL_ONLY", Boolean.valueOf(profileConfig.isSSLOnly));
      propsRow.set("PROXY_PRINCIPAL_NAME", profileConfig.proxyPrincipalName);
      propsRow.set("IS_HTTP_FAST_NW", Boolean.valueOf(profileConfig.isHTTPFastNW));
      propsRow.set("IS_HTTP_SLOW_NW", Boolean.valueOf(profileConfig.isHTTPSlowNW));
      propsRow.set("PROXY_AUTH_TYPE", profileConfig.proxyAuthType);
      
      dataObject.addRow(propsRow);
      
      configActionlog.log(Level.INFO, "Windows Outlook Profile Row constructed for outlook profile Exchange Config...");
      return dataObject;
    }
    catch (DataAccessException ex)
    {
      // Only DataAccessException is converted, into SyMException code 1001; other runtime
      // failures, such as a failed cast of configDetails[0], pass through unchanged.
      configActionlog.log(Level.SEVERE, "Caught exception while constructing DO for Windows Outlook Profile Config.", ex);
      throw new SyMException(1001, ex);
    }
  }
  
  /**
   * Returns a list with one map if the data object has rows, otherwise an empty list. Each table
   * is read with getRow, so one row per table is used, and any exception is wrapped as
   * SyMException 1002.
   */
  public ArrayList populateConfigDetails(DataObject configDO)
    throws SyMException
  {
    ArrayList configDetailsArray = new ArrayList();
    String action = "add";
    try
    {
      if (!configDO.isEmpty())
      {
        LinkedHashMap outlookHash = new LinkedHashMap();
        Row actionRow = configDO.getRow("OutlookProfileAction");
        
        // A stored 1 maps back to "delete"; 0 or any other value keeps the local default "add".
        Integer profileAction = (Integer)actionRow.get("PROFILE_ACTION");
        if (profileAction.intValue() == 1) {
          action = "delete";
        }
        outlookHash.put("profileAction", action);
        outlookHash.put("profileName", actionRow.get("PROFILE_NAME"));
        outlookHash.put("server", actionRow.get("SERVER"));
        outlookHash.put("userName", actionRow.get("USER_NAME"));
        outlookHash.put("toOverWrite", actionRow.get("IS_OVERWRITE"));
        outlookHash.put("isDefault", actionRow.get("IS_DEFAULT"));
        Row propsRow = configDO.getRow("OutlookProfileProps");
        // Text columns go through toString and replaceDefaultValue, so a stored "--" returns as
        // ""; a null column makes toString throw, and the exception is wrapped as code 1002.
        outlookHash.put("accountName", replaceDefaultValue(propsRow.get("ACCOUNT_NAME").toString()));
        outlookHash.put("isCachedMode", propsRow.get("IS_CACHED_MODE"));
        outlookHash.put("isCacheShared", propsRow.get("IS_CACHE_SHARED"));
        outlookHash.put("isCachePublic", propsRow.get("IS_CACHE_PUBLIC"));
        outlookHash.put("fileLocation", replaceDefaultValue(propsRow.get("FILE_LOCATION").toString()));
        outlookHash.put("isEncrypt", propsRow.get("IS_ENCRYPT"));
        outlookHash.put("isPromptCredentials", propsRow.get("IS_PROMPT_CREDENTIALS"));
        outlookHash.put("logonAuthType", propsRow.get("LOGON_AUTH_TYPE"));
        outlookHash.put("isHTTPConnection", propsRow.get("IS_CONN_HTTP"));
        
        outlookHash.put("proxyURL", replaceDefaultValue(propsRow.get("PROXY_URL").toString()));
        outlookHash.put("isSSLOnly", propsRow.get("IS_SSL_ONLY"));
        outlookHash.put("proxyPrincipalName", replaceDefaultValue(propsRow.get("PROXY_PRINCIPAL_NAME").toString()));
        outlookHash.put("isHTTPFastNW", propsRow.get("IS_HTTP_FAST_NW"));
        outlookHash.put("isHTTPSlowNW", propsRow.get("IS_HTTP_SLOW_NW"));
        outlookHash.put("proxyAuthType", propsRow.get("PROXY_AUTH_TYPE"));
        configDetailsArray.add(outlookHash);
      }
      return configDetailsArray;
    }
    catch (Exception exp)
    {
      configActionlog.log(Level.SEVERE, "Caught exception while populating config details for outlook profile Exchange Config.", exp);
      throw new SyMException(1002, exp);
    }
  }
  
  /**
   * Returns "" for the placeholder "--" and the input unchanged otherwise; a null argument throws
   * NullPointerException from equals.
   */
  public String replaceDefaultValue(String value)
  {
    if (value.equals("--")) {
      return "";
    }
    return value;
  }
}
