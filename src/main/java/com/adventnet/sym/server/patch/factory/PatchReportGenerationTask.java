/*
 * Declares report generation for the customers passed in as Properties.
 */
package com.adventnet.sym.server.patch.factory;

import java.util.Properties;

public interface PatchReportGenerationTask {

	public void generatePatchReports(Properties dcCustomerIDList);

}
