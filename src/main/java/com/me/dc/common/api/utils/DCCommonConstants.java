/*
 * Adds two task-scheduling keys, for a one-time run and its time zone, to the inherited
 * CommonConstants.
 */
package com.me.dc.common.api.utils;

import com.me.ems.framework.common.core.CommonConstants;

public class DCCommonConstants extends CommonConstants {
  public static final String TIME = "onceTime";
  public static final String TIME_ZONE = "taskTimeZone";
}
