/*
 * Holds string keys, a default limit and a versioned media type for the event log and recent
 * events API, plus nested message keys.
 */
package com.me.ems.framework.common.api.constants;

public class EventLogAPIConstants {
	public static final String EVENT_LOG = "event_log";
	public static final String RECENT_EVENTS = "recent_events";	
	public static final String LIMIT = "limit";
	public static final String DEFAULT_VALUE = "20";
	public static final String MAJOR_MODULE = "major_module";
	public static final String OTHER_MODULE = "other_module";	  			  
	/**
	 * JSON media type whose v1 suffix versions this response format.
	 */
	public static final String EVENT_LOG_INFO = "application/recentNEventLogInfo.v1+json";

	/**
	 * Keys for looking up localized text, not the display text itself.
	 */
	public static class I18N {
		public static final String DESKTOP_CENTRAL_PATH_EDIT_STORE_LOCATION_ERROR_MSG = "dc.common.ERROR";
		public static final String DC_COMMON_INFORMATION = "dc.common.INFORMATION";
		public static final String DC_COMMON_WARNING = "dc.common.WARNING";
		public static final String DC_COMMON_NOT_AVAILABLE = "dc.common.NOT_AVAILABLE";
	}
}
