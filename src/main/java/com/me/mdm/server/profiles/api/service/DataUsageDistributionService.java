/*
 * Reports this profile type's numeric code and marks its profiles as TEM configurations for the
 * inherited ProfileService logic.
 */
package com.me.mdm.server.profiles.api.service;

import java.util.Properties;

public class DataUsageDistributionService extends ProfileService
{

    @Override
    protected Integer getProfileType()
    {
        return 8;
    }

    @Override
    protected Properties getProfileTypeSpecificProperties()
    {
        Properties prop = new Properties();
        // Only this one flag is added to the type-specific properties.
        prop.put("isTEMConfig",true);
        return prop;
    }

}
