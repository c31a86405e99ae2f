package com.me.dc.server.factory;

import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.customgroup.CGDeployments;
import java.util.List;
import java.util.Map;

/**
 * Custom group lookups for the scope of management.
 */
public interface SoMCGUtilApi {

    List<CGDeployments> getAllModules();

    Map getCGUsedPlaces(Long customGroupId) throws DCAPIException;
}
