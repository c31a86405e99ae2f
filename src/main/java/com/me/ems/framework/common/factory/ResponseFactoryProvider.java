/*
 * Picks a ResponseService by deployment mode: SyMUtil.isStandaloneInstance decides which class
 * name from ResponseFactoryConstants is loaded and constructed reflectively. The non-standalone
 * instance is kept in a static field and reused across calls, and any failure is logged and leaves
 * the result null.
 */
package com.me.ems.framework.common.factory;

import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * It is factory provider for ResponseService
 * @see com.me.ems.framework.common.api.filters.ResponseServiceImpl
 * @see com.me.ems.framework.common.summaryserver.service.ResponseServiceImpl
 */
public class ResponseFactoryProvider {

    static Logger logger=Logger.getLogger(ResponseFactoryProvider.class.getName());
    /**
     * Filled lazily on the first non-standalone call; later non-standalone calls return this same
     * object.
     */
    private static ResponseService ss_ps_responseService = null;

    public static ResponseService getResponseService() {
        ResponseService responseServiceObj = null;
        ResponseService responseService = null;
        try {
            if (!SyMUtil.isStandaloneInstance()) {
                if(ss_ps_responseService == null) {
                    // newInstance needs an accessible no-argument constructor; a missing class or
                    // failed construction jumps to the catch blocks.
                    ss_ps_responseService = (ResponseService) Class.forName(ResponseFactoryConstants.SS_PS_RESPONSE_SERVICE).newInstance();
                }
                responseServiceObj = ss_ps_responseService;
            } 
            else {
                if(responseService == null) {
                    responseService = (ResponseService) Class.forName(ResponseFactoryConstants.STANDALONE_RESPONSE_SERVICE).newInstance();
                }    
                responseServiceObj = responseService;
            } 
        } 
        catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
            logger.log(Level.SEVERE, "Exception in getting ResponseService", e);
        } 
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred ", e);
        } 
        // Null when loading or construction failed, so callers must check before use.
        return responseServiceObj;
    }
}
