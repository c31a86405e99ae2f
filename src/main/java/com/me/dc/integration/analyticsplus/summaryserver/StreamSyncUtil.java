/*
 * Copies a stream-sync result into a map under nextSync, lastRow and output; a null result gives
 * an empty map, never null.
 */
package com.me.dc.integration.analyticsplus.summaryserver;

import com.me.uem.scalability.streamsync.model.StreamResult;

import java.util.HashMap;
import java.util.Map;

public class StreamSyncUtil {

	public static Map<String, Object> modifyStreamingOutput(StreamResult result) {
		Map<String, Object> outputMap = new HashMap<String, Object>();
		if (result != null) {
			outputMap.put("nextSync", result.isNextSync());
			outputMap.put("lastRow", result.lastRow());
			outputMap.put("output", result.getOutput());
		}
		return outputMap;
	}
}
