/*
 * Service handler whose synchronous initiation only delegates to the RDSOnPremiseUtil singleton's
 * startup handling; all other lifecycle methods are empty.
 */
package com.me.galderel.server.service;

import com.adventnet.sym.server.service.RemoteControlService;
import com.me.galderel.server.tools.RDSOnPremiseUtil;
import com.me.devicemanagement.framework.server.service.ServiceHandlerAPI;

public class RemoteControlServiceHandler extends RemoteControlService implements ServiceHandlerAPI {

  @Override
  public void initialize() {
	  
  }

  @Override
  public void synchronousInitiate() {
	  RDSOnPremiseUtil.getInstance().doRDSStartupHandling();
	  
  }

  @Override
  public void asynchronousInitiate() {
  }

  @Override
  public void destroy() {
  }

}
