/*
 * Contract for a PPM download source: server code and full file URL.
 */
package com.me.ems.onpremise.componentppm.sync;

public interface ComponentPPMSyncServer {
	int serverCode();
	String getComponentPPMDirectURL();
}
