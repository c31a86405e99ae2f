package com.me.sensors.jersey;

import com.me.ems.framework.common.core.JerseyControllerLoader;

/**
 * A single-constant provider that identifies the sensors API controller set.
 */
public enum SensorsProvider implements JerseyControllerLoader.Provider {
    SENSORSAPI
}
