/*
 * Accepts a POSTed XML body and, when the action is "agent-dependencies", turns it into a
 * DataObject, stores it as native component package info and then creates the native message
 * scheduler. Any exception raised on the way, including a missing actionToCall parameter, is
 * logged and answered with a 403 "Request Refused".
 */
package com.adventnet.sym.webclient.nativecomponent;

import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.nativecomponent.util.NativeComponentUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.patch.util.Utils;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

public class NativeComponentServlet extends HttpServlet {
    /**
     * Shared patch management logger; each request logs its action name, the parsed package data
     * and any failure here.
     */
    private static final Logger PM_LOGGER = Logger.getLogger("PatchManagementLogger");
    
    @Override
    public void init() throws ServletException {
        super.init();
    }
    
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            String actionToCall = request.getParameter("actionToCall");
            PM_LOGGER.log(Level.INFO,"NativeComponentServlet : actionToCall : "+actionToCall);
            SecurityRequestWrapper secureRequest = SecurityRequestWrapper.getInstance(request);
            // The body is read as XML through the security wrapper, under the parameter name
            // "zoho-inputstream".
            Element element = secureRequest.getXMLParameter("zoho-inputstream");
            // Only this action, matched case-insensitively, does any work; any other value returns
            // without writing a response.
            if (actionToCall.equalsIgnoreCase("agent-dependencies")) {
                Utils utils = new Utils();
                String strXml = utils.XMLElementToXMLString(element);
                // A null or empty XML string is skipped, so nothing is stored and no scheduler is
                // created.
                if (strXml != null && !strXml.equals("")) {
                    DataObject packageDo = SyMUtil.convertXMLToDO(strXml.getBytes());
                    PM_LOGGER.log(Level.INFO,"nativeComponentPackage props : "+packageDo);
                    NativeComponentUtil.getInstance().addNativeComponentPackageInfo(packageDo);
                    // Runs only after the package info has been added.
                    NativeComponentUtil.getInstance().createNativeMessageScheduler();
                }
            }       
        }catch(Exception ex){
            PM_LOGGER.log(Level.SEVERE,"Exception in NativeComponentServlet.doPost ",ex);
            try {
                response.sendError(403,"Request Refused");
            }catch(IOException exx) {
                PM_LOGGER.log(Level.SEVERE,"Exception while sending error status ",exx);
            }
        }
    }
}
