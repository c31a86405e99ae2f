package com.me.dc.common.api.filters;

import com.me.ems.framework.common.api.filters.ComponentPPMSyncFilter;
import com.me.ems.framework.common.api.filters.Priorities;

import javax.annotation.Priority;
import javax.ws.rs.ext.Provider;

/**
 * The framework's component PPM sync check, registered for the DC REST API.
 */
@Provider
@Priority(Priorities.COMPONENT_PPM_DEPENDENCY)
public class DCComponentPPMSyncFilter extends ComponentPPMSyncFilter {
}
