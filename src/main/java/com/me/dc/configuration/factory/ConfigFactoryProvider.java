/*
 * Gets the configuration data utility by passing the three ConfigFactoryConstants class names to
 * ImplementationFactory, which picks the implementation, and casting the result to ConfigDataUtil.
 */
package com.me.dc.configuration.factory;

import com.me.dc.configuration.core.ConfigDataUtil;
import com.me.ems.framework.server.factory.ImplementationFactory;

public class ConfigFactoryProvider {
  public static ConfigDataUtil getConfigDataUtilImpl()
  {
    return (ConfigDataUtil)ImplementationFactory.getImplementationClass(ConfigFactoryConstants.CONFIG_DATA_UTIL, ConfigFactoryConstants.PS_CONFIG_DATA_UTIL, ConfigFactoryConstants.SS_CONFIG_DATA_UTIL);
  }

}
