/*
 * Reports the earliest recorded build detection time, or -1 when none is stored or the lookup
 * fails.
 */
package com.me.dc.server.core;

import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LiveChatUtil {



  private static Logger logger = Logger.getLogger(LiveChatUtil.class.getName());
  public static long getBuildDetectedTime()
  {
    Long exeStartupTime = -1L;
    try
    {
      // Takes the minimum BUILD_DETECTED_AT in DCServerBuildHistory; a null result leaves -1 in
      // place.
      Object value = DBUtil.getMinOfValue( "DCServerBuildHistory", "BUILD_DETECTED_AT", null);
      if (value != null) 
      {
        exeStartupTime = (Long)value;
      }
    }
    catch (Exception e)
    {
      logger.log(Level.SEVERE, "Exception caught in getBuildDetectedTime", e);
    }
    return exeStartupTime;
  }
}
