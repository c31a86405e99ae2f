/*
 * Viewer-alive check whose default throws, leaving the answer to implementing classes.
 */
package com.adventnet.sym.server.tools.factory;

public interface RDSShadowUserSesInterface {
    default boolean isViewerAliveForResID(Long resourceID, String loginUserName) throws Exception {
        throw new Exception("Invalid Implementation is called");
    }
}
