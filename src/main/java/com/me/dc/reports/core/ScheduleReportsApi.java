/*
 * Lets report scheduling expose attachment details, empty by default.
 */
package com.me.dc.reports.core;

import java.util.Collections;
import java.util.Map;

public interface ScheduleReportsApi {
	default Map<String, Integer> getAttachmentDetails() {
		return Collections.emptyMap();
	}
}
