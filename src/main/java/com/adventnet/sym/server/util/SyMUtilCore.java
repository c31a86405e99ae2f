package com.adventnet.sym.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The product's base of SyMUtil: the framework's SyMUtil (persistence, parameters, folders) with the
 * product's own look-ups added.
 */
public class SyMUtilCore extends com.me.devicemanagement.framework.server.util.SyMUtil {

  private static Logger logger = Logger.getLogger(SyMUtilCore.class.getName());

  protected SyMUtilCore() {
  }

  /**
   * The modern-management device that is mapped to the computer, from ComputerToDeviceMapping;
   * null when the computer has none or the read fails.
   */
  public static Long getManagedDeviceID(Long resourceID) {
    try {
      Criteria criteria = new Criteria(Column.getColumn("ComputerToDeviceMapping", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
      DataObject dataObject = getPersistence().get("ComputerToDeviceMapping", criteria);
      if (dataObject != null && !dataObject.isEmpty()) {
        return (Long) dataObject.getFirstValue("ComputerToDeviceMapping", "DEVICE_ID");
      }
    } catch (Exception ex) {
      logger.log(Level.WARNING, "Exception while getting the managed device of computer " + resourceID, ex);
    }
    return null;
  }
}
