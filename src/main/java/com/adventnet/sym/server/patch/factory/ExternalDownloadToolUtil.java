/*
 * Declares whether an external download tool is required.
 */
package com.adventnet.sym.server.patch.factory;

public interface ExternalDownloadToolUtil {
	
	public boolean isExternalDownloadToolNeeded();

}
