/*
 * Reports whether a given login user is still viewing the remote session of a resource. It looks
 * up the resource's meeting key in the database and asks the termination handler whether that
 * viewer is in the session. Any exception is logged and reported as not alive.
 */
package com.adventnet.sym.server.tools.standalone.rds;

import com.adventnet.sym.server.tools.ServiceUtil;
import com.adventnet.sym.server.tools.factory.RDSShadowUserSesInterface;
import com.adventnet.sym.server.tools.rds.RDSShadowUserSesHandler;
import com.adventnet.sym.winaccess.RDSTerminationHandler;

import java.util.logging.Level;

public class RDSShadowUserSesHandlerImpl extends RDSShadowUserSesHandler implements RDSShadowUserSesInterface {
	
	public boolean isViewerAliveForResID(Long resourceID,String loginUserName) {
		boolean isViewerAlive=false;
		try {
			String meetingKey = ServiceUtil.getMeetingKeyFromDB(resourceID);
			isViewerAlive=RDSTerminationHandler.getInstance().isViewerExistInSession(meetingKey, loginUserName);
		}catch(Exception ex) {
			logger.log(Level.WARNING,"isViewerAliveForResID - "+ex);
		}
		return isViewerAlive;
	}
}
