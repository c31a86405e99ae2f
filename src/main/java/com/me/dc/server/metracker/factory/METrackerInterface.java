/*
 * Contract that every tracker class loaded by the factory provider must implement.
 */
package com.me.dc.server.metracker.factory;

import java.util.HashMap;
import java.util.Properties;

public interface METrackerInterface
{
    HashMap addTrackers();

    Properties addServerDetails(Properties mandatoryProp);

}
