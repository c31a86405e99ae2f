/*
 * Declares lookups keyed by a customer ID, one also by a probe ID, whose default bodies return
 * null, so callers must handle null.
 */
package com.me.dcop.home.factory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface HomeService {
	default public Map getTopCount( Long customerID ) throws Exception {
		return null;
    }
	default public List<HashMap> getDetailedCount( Long customerID ) throws Exception {
		return null;
    }
	default public Map getManagedSummaryDetails(Long customerID, Long probeID) throws Exception {
		return null;
	}
}
