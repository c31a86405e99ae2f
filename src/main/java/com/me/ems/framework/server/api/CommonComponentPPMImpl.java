/*
 * Adds nothing to ComponentPPMApi, so isComponentPPMSyncDone keeps its default result of true.
 */
package com.me.ems.framework.server.api;

public class CommonComponentPPMImpl implements ComponentPPMApi {

}
