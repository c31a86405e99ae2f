/*
 * Reports status from the isWnsReachable check of the WNSImpl singleton.
 */
package com.adventnet.sym.server.mdm.message;

import com.me.mdm.server.windows.notification.WNSImpl;

import java.util.logging.Level;
import java.util.logging.Logger;

public class WNSMessageHandler implements MessageListener
{
    public static final Logger logger = Logger.getLogger("MDMLogger");
	    
	@Override
    public Boolean getMessageStatus(Long customerId) {
    	try
    	{
    		return WNSImpl.getInstance().isWnsReachable();
    	}
    	catch(Exception ex)
    	{
    		// A failed check is logged and then reported as true, the same result as a reachable
    		// service.
    		logger.log(Level.SEVERE, "Exception while getting checking if WNS is reachable",ex);
    	}
		return Boolean.valueOf(true);
    }

}
