package com.me.dc.server.factory;



/**
 * Runs actions on a remote computer through its agent: a command or an application request.
 */
public interface RemoteResourceUtilApi {

    boolean executeCommand(Long resourceId, String applicationType, String command) throws Exception;

    boolean executeApplicationNIO(Long resourceId, String applicationType, Object requestObj) throws Exception;
}
