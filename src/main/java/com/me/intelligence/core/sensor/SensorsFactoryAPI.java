/*
 * Declares a single check that takes a script ID and returns a Boolean.
 */
package com.me.intelligence.core.sensor;

public interface SensorsFactoryAPI {

	public Boolean checkScriptUsageInEA(Long scriptID);
}
