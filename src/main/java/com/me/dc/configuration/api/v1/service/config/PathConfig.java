/*
 * Moves one path string between the "pathValue" input key and a RegistryConfig row. setConfigProps
 * requires the value and stores it. getDataObject writes it under the fixed key id PATH_VALUE_KEY,
 * linked to the ConfigData row already present. populateConfigDetails reads it back into a
 * one-entry map.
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

public class PathConfig
  implements Configuration
{
  private static Logger configActionlog = Logger.getLogger("ConfigActionLogger");
  public static final String PATH_VALUE = "pathValue";
  /**
   * Fixed CONFIG_KEY_ID written to every RegistryConfig row this class creates, and the value that
   * marks the row as holding the path.
   */
  public static final Integer PATH_VALUE_KEY = Integer.valueOf(104001);
  private String pathValue = "";
  
  public void setConfigProps(LinkedHashMap configHash, Properties props)
    throws DCAPIException
  {
    if (configHash.get("pathValue") == null)
    {
      configActionlog.log(Level.SEVERE, "Config Input fields missing for Path Config...");
      throw new DCAPIException(DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING, "dc.config.errormsg.input_missing", new String[0]);
    }
    // The value must be a String; an empty string passes the null check and is stored unchanged.
    this.pathValue = ((String)configHash.get("pathValue"));
  }
  
  public DataObject getDataObject(Configuration[] configDetails, DataObject dataObject)
    throws SyMException, DataAccessException
  {
    try
    {
      PathConfig pathConfig = (PathConfig)configDetails[0];
      Row configData = dataObject.getRow("ConfigData");
      // The ConfigData row's id links the new RegistryConfig row to this configuration.
      Object configDataID = configData.get("CONFIG_DATA_ID");
      
      Row pathRow = new Row("RegistryConfig");
      
      pathRow.set("CONFIG_DATA_ID", configDataID);
      pathRow.set("CONFIG_KEY_ID", PATH_VALUE_KEY);
      pathRow.set("VALUE_DATA", pathConfig.pathValue);
      // REG_ACTION is set to 1 on every row built here.
      pathRow.set("REG_ACTION", Integer.valueOf(1));
      dataObject.addRow(pathRow);
      return dataObject;
    }
    catch (DataAccessException ex)
    {
      configActionlog.log(Level.SEVERE, "Caught exception while constructing DO for Path Config.", ex);
      throw new SyMException(1001, ex);
    }
  }
  
  public ArrayList populateConfigDetails(DataObject configDO)
    throws SyMException
  {
    ArrayList configDetailsArray = new ArrayList();
    try
    {
      // Returns an empty list for an empty data object; otherwise it returns one map holding
      // VALUE_DATA under "pathValue", the key setConfigProps reads. Any exception becomes
      // SyMException 1002.
      if (!configDO.isEmpty())
      {
        LinkedHashMap pathHash = new LinkedHashMap();
        Row pathRow = configDO.getRow("RegistryConfig");
        pathHash.put("pathValue", pathRow.get("VALUE_DATA"));
        configDetailsArray.add(pathHash);
      }
      return configDetailsArray;
    }
    catch (Exception exp)
    {
      configActionlog.log(Level.SEVERE, "Caught exception while populating config details for Path Config.", exp);
      throw new SyMException(1002, exp);
    }
  }
}
