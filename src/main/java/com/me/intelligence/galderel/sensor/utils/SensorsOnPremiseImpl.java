/*
 * Answers the sensor factory's script-usage question by passing it unchanged to the shared
 * remote-action common implementation.
 */
package com.me.intelligence.galderel.sensor.utils;

import com.me.intelligence.core.sensor.SensorsFactoryAPI;
import com.me.sensors.common.RemoteActionCommonImpl;

public class SensorsOnPremiseImpl implements SensorsFactoryAPI {

  @Override
  public Boolean checkScriptUsageInEA(Long sensorID) {
    return RemoteActionCommonImpl.getInstance().checkScriptUsageInEA(sensorID);
  }
}
