/*
 * Moves a list of patch ids between an input map and InstallPatchConfig rows. setConfigProps
 * stores the list from the "patchIDs" key. getDataObject sorts the list and pairs the ConfigData
 * rows in the data object with the ids in order. For each pair it adds an InstallPatchConfig row,
 * plus an MSOfficeInstallType row when the patch is an Office patch. populateConfigDetails returns
 * the stored PATCH_ID values as a flat list, not a map.
 */
package com.me.dc.configuration.api.v1.service.config;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.patch.epm.EPMPatchUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.core.Configuration;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PatchConfig
  implements Configuration
{
  private static Logger configActionlog = Logger.getLogger("ConfigActionLogger");
  /**
   * Is null after setConfigProps if the map lacks the key; getDataObject treats null and an empty
   * list the same way.
   */
  public ArrayList patchIDs = new ArrayList();
  
  public void setConfigProps(LinkedHashMap configHash, Properties props)
    throws DCAPIException
  {
    // Cast to ArrayList without a check, so a value of another type throws ClassCastException
    // here.
    this.patchIDs = ((ArrayList)configHash.get("patchIDs"));
  }
  
  public DataObject getDataObject(Configuration[] configArray, DataObject configDO)
    throws SyMException, DataAccessException
  {
    PatchConfig patchConfigDO = (PatchConfig)configArray[0];
    Row configData = configDO.getFirstRow("ConfigData");
    configData.get("CONFIG_DATA_ID");
    try
    {
      String tableName = "InstallPatchConfig";
      
      ArrayList patchList = patchConfigDO.patchIDs;
      // With no ids, no rows are added and the data object is returned unchanged.
      if ((patchConfigDO.patchIDs == null) || (patchConfigDO.patchIDs.size() == 0))
      {
        configActionlog.log(Level.INFO, "The patches configured for deploy are : " + patchList);
        return configDO;
      }
      int count = 0;
      patchList = patchConfigDO.patchIDs;
      // Sorts in place, so the list held by the config object is reordered as well. Sorting
      // compares the raw elements, so a list that mixes Integer, Long and String throws
      // ClassCastException, which the catch turns into SyMException 1001.
      Collections.sort(patchList);
      configActionlog.log(Level.INFO, "The patches configured for deploy are : " + patchList);
      // The i-th ConfigData row gets the i-th sorted id: with ids [7, 3] and two rows, the first
      // row gets 3 and the second gets 7. More rows than ids makes get(count) throw
      // IndexOutOfBoundsException, and ids beyond the row count are skipped.
      Iterator iterator = configDO.getRows("ConfigData");
      PatchUtil.getInstance();
      while (iterator.hasNext())
      {
        // Patch IDs may arrive as Integer, Long or String
        Integer patchInt;
        if ((patchList.get(count) instanceof Integer))
        {
          patchInt = (Integer)patchList.get(count);
        }
        else if ((patchList.get(count) instanceof Long))
        {
          patchInt = Integer.valueOf(((Long)patchList.get(count)).intValue());
        }
        else
        {
          patchInt = Integer.valueOf((String)patchList.get(count));
        }
        Long patch_ID = Long.valueOf(patchInt.intValue());
        Row configdatarow = (Row)iterator.next();
        Row patchinstallconfig = new Row(tableName);
        patchinstallconfig.set("CONFIG_DATA_ID", configdatarow.get("CONFIG_DATA_ID"));
        // The converted Long value is stored as PATCH_ID.
        patchinstallconfig.set("PATCH_ID", patch_ID);
        if (EPMPatchUtil.getInstance().isOfficePatchSelected(patch_ID))
        {
          Row msofficeinstalltype = new Row("MSOfficeInstallType");
          // Links the Office row to the new InstallPatchConfig row through that row's
          // INSTALL_PATCH_ID value, which is read before the row is added to the data object.
          msofficeinstalltype.set("INSTALL_PATCH_ID", patchinstallconfig.get("INSTALL_PATCH_ID"));
          msofficeinstalltype.set("INSTALL_TYPE", "1");
          configDO.addRow(msofficeinstalltype);
        }
        configDO.addRow(patchinstallconfig);
        count++;
      }
    }
    catch (Exception e)
    {
      configActionlog.log(Level.WARNING, "Caught exception while constructing DO for Patch Installer.", e);
      throw new SyMException(1001, e);
    }
    configActionlog.log(Level.INFO, "Config DO constructed for Patch Installer...");
    return configDO;
  }
  
  public ArrayList populateConfigDetails(DataObject configDO)
    throws SyMException
  {
    ArrayList patchList = new ArrayList();
    try
    {
      if (!configDO.isEmpty())
      {
        Iterator iter = configDO.getRows("InstallPatchConfig");
        while (iter.hasNext())
        {
          Row installPatchConfigRow = (Row)iter.next();
          // Each InstallPatchConfig row adds its PATCH_ID, which must be a Long for the cast to
          // succeed; an empty data object yields an empty list.
          Long patchID = (Long)installPatchConfigRow.get("PATCH_ID");
          patchList.add(patchID);
        }
      }
      return patchList;
    }
    catch (Exception e)
    {
      configActionlog.log(Level.WARNING, "Caught exception while getting patchIDs", e);
      throw new SyMException(1001, e);
    }
  }
}
