/*
 * Handles data-management API calls by checking the caller's API key, the operation name and the
 * module named in the path, then handing the request to a module executor chosen by DCAPIUtil. GET
 * is routed to POST, so both methods share one path. For the two announcement operations, the
 * request body is read as UTF-8 and used as the import data; for other operations, or when the
 * body is empty, the IMPORT_DATA parameter is used. The rejection paths and the exception handlers
 * write a "Failed" response and return. Both handlers are synchronized on the servlet instance, so
 * it serves one request at a time.
 */
package com.adventnet.sym.webclient.servlet;

import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.dcapi.executor.DCAPIModuleExecutor;
import com.adventnet.sym.server.dcapi.util.DCAPIException;
import com.adventnet.sym.server.dcapi.util.DCAPIUtil;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.me.devicemanagement.framework.server.apikeymgmt.APIKeyMgmtUtil;
import com.me.devicemanagement.framework.server.apikeymgmt.AuthUserDOModel;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class APIServlet extends HttpServlet {

    /**
     * Used only as the class label in log lines.
     */
    String sourceClass = "APIServlet";
    private Logger logger = Logger.getLogger("DCAPILogger");

    public void init() throws ServletException {
    }

    /**
     * Delegates so that GET and POST requests are handled the same way.
     */
    public synchronized void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        doPost(req, resp);
    }

    public synchronized void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
    	String sourceMethod = "doPost";
        try
        {
            String operationName = request.getParameter("OPERATION_NAME");
            logger.log(Level.INFO, "--------------------------------------------------------------------------------------------");
            logger.log(Level.INFO, sourceClass + " --> " + sourceMethod + " Invoked");
            String api_key = null;
            // The apiKey parameter takes precedence, and the Authorization header is read only
            // when that parameter is absent.
            api_key = request.getParameter("apiKey");
            if(api_key == null){
                api_key = request.getHeader("Authorization");
            }
            AuthUserDOModel authUserDOModel = APIKeyMgmtUtil.setAuthDoModel(api_key, request);
            ObjectMapper objectMapper = new ObjectMapper();
            // The framework model built by setAuthDoModel is serialized to JSON with Jackson and
            // converted back through the key validator. The model it returns is the one whose key
            // id is checked below.
            authUserDOModel  = ApiFactoryProvider.getApiKeyValidations(true).convertToAuthDOModel(objectMapper.writeValueAsString(authUserDOModel.getAuthFWDOModel()));
            String reqPath;
            // A request with no resolved key id is rejected before the operation name is even
            // examined.
            if(authUserDOModel.getAuthFWDOModel().getApiKeyId() == null) //No i18n
            {
                logger.log(Level.INFO ,"Invalid API Key found in the request"); //No i18n
                DCAPIUtil.getInstance().sendJSONResponse("Failed", "Invalid apikey. Unable to process request", "", response);   //No i18n
                return;
            }
            // The literal text "null" in any case, such as OPERATION_NAME=NULL, counts as a
            // missing operation, just like an absent or empty parameter.
            if(operationName == null || "".equals(operationName) || "null".equalsIgnoreCase(operationName)) {
                logger.log(Level.INFO ,"No operation name specified in request. Invalid request"); //No i18n
                DCAPIUtil.getInstance().sendJSONResponse("Failed", "No operation name specified in request. Invalid request.", "", response);   //No i18n
                return;
            }
            else  {
                // Passed through to writeOutputResponse when the result is written.
                String requestFrom = request.getHeader("requestFrom");
                 reqPath = request.getPathInfo();
                // The module comes from the path info, and the same path later supplies the URL
                // token list.
                String module = DCAPIUtil.getInstance().getModuleFromPath(reqPath);
                if(module == null || module.equals("")) {
                    DCAPIUtil.getInstance().sendErrorResponse("Failed", "No module specified in the request.", operationName, response);   //No i18n
                    return;
                } else {
                    String moduleClassName = null;
                    Object output = null;

                    moduleClassName = DCAPIUtil.getInstance().getModuleClassName(module);
                    DataInputStream dis = null;
                    String xmlContentStr = "";
                    // The match is case-insensitive, so "addannouncement" also triggers reading
                    // the body.
                    if(operationName.equalsIgnoreCase("EditAnnouncement") || operationName.equalsIgnoreCase("AddAnnouncement")  ) {
                    	try {
                            dis = new DataInputStream(request.getInputStream());
                            StringBuilder data = new StringBuilder();
                            byte readBuffer[] = new byte[1024];
                            ByteArrayOutputStream bodyBytes = new ByteArrayOutputStream();
                            int bytesRead;
                            // Copies the stream in 1024-byte chunks until read returns -1. The
                            // collected bytes are then decoded once as UTF-8, so a multi-byte
                            // character split across two chunks still decodes correctly.
                            while ((bytesRead = dis.read(readBuffer)) != -1) {
                                bodyBytes.write(readBuffer, 0, bytesRead);
    						}
                            data.append(bodyBytes.toString("UTF-8"));
                            if (data != null && data.length() > 0)
                            	xmlContentStr = data.toString();
                		} catch (Exception e) {
                			// A read failure is only logged. Because xmlContentStr is assigned
                			// only after a full read, it stays "" and the IMPORT_DATA parameter is
                			// used instead.
                			logger.log(Level.WARNING, " Exception while reading body of the request ", e);
                		} finally {
                			try {
                				if (dis != null) {
            						dis.close();
            					}
                			}catch (Exception e) {
            					logger.log(Level.WARNING, " Exception while closing the stream  ", e);
                			}
            			}
                    }
                    // This can leave xmlContentStr null when the parameter is also absent. The
                    // executor then receives null.
                    if(xmlContentStr.isEmpty())
                     xmlContentStr = request.getParameter("IMPORT_DATA");
                    
                    ArrayList<String> urlTokenList = DCAPIUtil.getInstance().getURLTokenList(reqPath);
                    logger.log(Level.INFO, "ModuleClassName = " + moduleClassName + ",\nIMPORT_DATA = " + xmlContentStr + ",\nTOKEN_LIST = " + urlTokenList + ",\nOPERATION_NAME = " + operationName);   //No i18n
                    // An unmapped module is rejected only at this point, after any body has been
                    // read and logged.
                    if(moduleClassName == null || moduleClassName.equals(""))
                    {
                        DCAPIUtil.getInstance().sendErrorResponse("Failed", "Module provided in the request is not supported.", operationName, response);     //No i18n
                        return;
                    } else
                    {
                        // The executor is selected from both the module's class name and the
                        // operation name.
                        DCAPIModuleExecutor moduleExecutor = DCAPIUtil.getInstance().getModuleExecutor(moduleClassName, operationName);
                        moduleExecutor.setRequestURL(request.getRequestURL().toString());
                        try
                        {
                            output = moduleExecutor.performOperation(request, xmlContentStr, urlTokenList);
                            // A null result and an empty-string result are both reported as a
                            // failed operation.
                            if(output == null || output.equals(""))
                            {
                                DCAPIUtil.getInstance().sendJSONResponse("Failed", "Error when performing required operation.", operationName, response);    //No i18n
                                return;
                            }
                            DCAPIUtil.getInstance().writeOutputResponse(output.toString(), response, "json", requestFrom);   //No i18n
                            return;
                        }
                        catch(DCAPIException dcapie)
                        {
                            // The whole exception is passed on, so sendErrorResponse builds the
                            // message from it.
                            DCAPIUtil.getInstance().sendErrorResponse("Failed", dcapie, operationName, response);   //No i18n
                            return;
                        }
                        catch(Exception e)
                        {
                            // There is no return here; control reaches the return after the else
                            // block.
                            DCAPIUtil.getInstance().sendErrorResponse("Failed", e, operationName, response);    //No i18n
                        }
                    }
                    return;
                }
            }
        }
        catch(Exception ex)
        {
            // This catch logs the exception and writes a failure response, including when
            // the key lookup or JSON conversion fails.
            SyMLogger.error(logger, "APIServlet", "doPost", "\n\n-Exception in doPost", ex);    //No i18n
            // The nested try logs any failure to write this fallback response rather than letting
            // it escape doPost.
            try {
                DCAPIUtil.getInstance().sendJSONResponse("Failed", "Unable to process request", "", response);   //No i18n
            } catch (Exception e) {
                logger.log(Level.WARNING, " Exception while sending error response ", e);
            }
        }

    }

}
