/*
 * Receives POSTed reports about SSL communication errors and certificate sync status, and records
 * them on the server. doPost reads its request parameters, defaulting absent flags to false and
 * absent numbers to -1, then dispatches on the lowercased actionToCall value. SSL error reports go
 * either to the OSD API or to a remarks update on ManagedComputer or DisServerDetails rows. Cert
 * sync reports are checked against a list of allowed status codes and passed to SecurityUtil as a
 * map. Unknown actions, rejected codes and exceptions are answered with HTTP 500. The servlet
 * keeps no state between requests apart from its logger.
 */
package com.me.dc.security.certificate;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.agent.SoMAgentStatusUpdator;
import com.adventnet.sym.server.util.SecurityUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.securitysettings.api.core.SecuritySettingsConstants;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CertStatusServlet extends HttpServlet
    {
    /**
     * The string constants hold request parameter names and action values. doPost reads parameters
     * through identical literals rather than these constants, so renaming a constant's value does
     * not change which parameter is read.
     */
    public static final String actionToCall = "actionToCall";
    
    public static final String isOSD = "isOSD";
    
    public static final String computerName = "computerName";
    
    public static final String isDS = "isDS";
    
    public static final String moduleID = "moduleID";
    
    public static final String errorCode = "errorCode";
    
    public static final String statusCode = "statusCode";
    
    public static final String ResourceID = "ResourceID";
    
    public static final String osdResourceID = "osdResourceID";
    
    public static final String customerId = "customerId";
    
    public static final String dsBranchIdentifier = "dsBranchIdentifier";
    
    /**
     * Action values are lowercase because doPost lowercases actionToCall before the switch, so a
     * request sending "SSLErrorStatus" still matches this case.
     */
    public static final String sslErrorStatus = "sslerrorstatus";
    
    public static final String certSyncStatus = "certsyncstatus";
    
    private static Logger logger = Logger.getLogger("CertStatusLogger");
    
    /**
     * Each branch below ends either in a database or API update or in response.sendError(500,
     * ...). A successful update leaves the response body empty, so the container's default status
     * is returned.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response)  throws IOException
        {
            try
            {
                logger.log(Level.INFO, "Data received from host : "+request.getRemoteHost());
                
                // A missing actionToCall becomes "", which matches no case and reaches the default
                // branch, so the caller gets 500 "Wrong action to call ".
                String actionToCall = request.getParameter("actionToCall") != null ? request.getParameter("actionToCall").toLowerCase() : "";
                // Boolean.parseBoolean returns false for null and for any text other than "true"
                // in any case, so absent flags mean a non-OSD, non-DS report.
                boolean isOSD = Boolean.parseBoolean(request.getParameter("isOSD"));
                String computer = request.getParameter("computerName") != null ? request.getParameter("computerName").toLowerCase() : "";
                boolean isDS  = Boolean.parseBoolean(request.getParameter("isDS"));
                // Absent or empty numeric parameters become -1. Non-numeric text throws
                // NumberFormatException, which the outer catch turns into 500 "Unable to retrieve
                // details.". These locals shadow the static fields of the same name, which is why
                // the map keys further down are written as CertStatusServlet.statusCode and
                // similar.
                int moduleID = request.getParameter("moduleID") != null && !request.getParameter("moduleID").isEmpty() ? Integer.parseInt(request.getParameter("moduleID")) : -1;
                int errorCode = request.getParameter("errorCode") != null && !request.getParameter("errorCode").isEmpty() ? Integer.parseInt(request.getParameter("errorCode")) : -1;
                int statusCode = request.getParameter("statusCode") != null && !request.getParameter("statusCode").isEmpty() ? Integer.parseInt(request.getParameter("statusCode")) : -1;
                long resourceID = request.getParameter("ResourceID") != null && !request.getParameter("ResourceID").isEmpty() ? Long.parseLong(request.getParameter("ResourceID")) : -1;
                long osdResourceID = request.getParameter("osdResourceID") != null && !request.getParameter("osdResourceID").isEmpty() ? Long.parseLong(request.getParameter("osdResourceID")) : -1;
                long customerID = request.getParameter("customerId") != null && !request.getParameter("customerId").isEmpty() ? Long.parseLong(request.getParameter("customerId")) : -1;
                long branchOfficeID = request.getParameter("dsBranchIdentifier") != null && !request.getParameter("dsBranchIdentifier").isEmpty() ? Long.parseLong(request.getParameter("dsBranchIdentifier")) : -1;
                boolean isRemarksUpdated = false;
                switch(actionToCall)
                    {
                        case sslErrorStatus:
                            // The OSD path uses errorCode and osdResourceID. statusCode and
                            // resourceID are used only by the non-OSD path.
                            if(isOSD) {
                                DCApiFactoryProvider.getDCOSDApi().updateOSDCommunicationMETrack(isOSD, moduleID, errorCode, osdResourceID, branchOfficeID, customerID);
                                logger.log(Level.INFO, "moduleID : {0} errorcode {1} : isOSD : {2} actionToCall : {3}", new Object[]{moduleID, errorCode, isOSD,actionToCall});           
                            } else {
                                // The time is read once before any update and is written only by
                                // the distribution server branch, as DB_UPDATED_TIME.
                                final long currentTime = System.currentTimeMillis();
                                String remark = SecurityUtil.getRemarkForErrorCode(statusCode);
                                // A null remark or "--" from the lookup rejects the status code,
                                // and the request ends at the 500 response in the else branch
                                // below.
                                if (remark != null && !remark.equals("--")) {
                                    if(!isDS) {
                                        // For an agent, only REMARKS is set, on the
                                        // ManagedComputer row whose RESOURCE_ID matches. With
                                        // resourceID at -1, no row is expected to match.
                                        UpdateQuery updateQuery = new UpdateQueryImpl("ManagedComputer");
                                        updateQuery.setCriteria(new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
                                        updateQuery.setUpdateColumn("REMARKS", remark);
                                        int noOfRowsUpdated = SyMUtil.getPersistence().update(updateQuery);
                                        // The flag is true when the update touched no rows. In
                                        // that case only a log line is written. When one or more
                                        // rows changed, for example when update returns 1, the
                                        // flag is false and the status code is also recorded
                                        // through SoMAgentStatusUpdator.
                                        isRemarksUpdated = noOfRowsUpdated < 1;
                                        if (isRemarksUpdated) {                              
                                            logger.log(Level.INFO, "resourceId : {0} computer {1} : statusCode : {2} customer : {3} isDS: {4} actionToCall: {5} isRemarksUpdated {6} isManagedErrCodeUpdated {7}", new Object[]{resourceID, computer, statusCode, customerID, isDS, actionToCall, isRemarksUpdated, false});
                                        } else {
                                            SoMAgentStatusUpdator.getInstance().addOrUpdateManagedComputerToErrCodeInfo(resourceID, statusCode);
                                            logger.log(Level.INFO, "resourceId : {0} computer {1} : statusCode : {2} customer : {3} isDS: {4} actionToCall: {5} isRemarksUpdated {6} isManagedErrCodeAdded {7}", new Object[]{resourceID, computer, statusCode, customerID, isDS, actionToCall, isRemarksUpdated, true});
                                        }
                                    }
                                    else {
                                        // For a distribution server, rows of DisServerDetails are
                                        // chosen by an inner join on BRANCH_OFFICE_ID with
                                        // DisServerResource, filtered by the reporting
                                        // RESOURCE_ID.
                                        UpdateQuery updateQuery = new UpdateQueryImpl("DisServerDetails");
                                        updateQuery.addJoin(new Join("DisServerDetails", "DisServerResource", new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" }, Join.INNER_JOIN));
                                        updateQuery.setCriteria(new Criteria(Column.getColumn("DisServerResource", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
                                        // BRANCH_OFFICE_ID is overwritten only when
                                        // dsBranchIdentifier was supplied. At the default -1 the
                                        // stored value stays as it is.
                                        if (branchOfficeID != -1) {
                                            updateQuery.setUpdateColumn("BRANCH_OFFICE_ID", branchOfficeID);
                                        }
                                        updateQuery.setUpdateColumn("REMARKS", remark);
                                        updateQuery.setUpdateColumn("ERROR_CODE", statusCode);
                                        updateQuery.setUpdateColumn("DB_UPDATED_TIME", currentTime);
                                        int noOfRowsUpdated = SyMUtil.getPersistence().update(updateQuery);
                                        // In this branch the flag only feeds the log lines. No
                                        // further call depends on it.
                                        isRemarksUpdated = noOfRowsUpdated < 1;
                                        if (isRemarksUpdated) {                              
                                            logger.log(Level.INFO, "resourceId : {0} computer {1} : statusCode : {2} customer : {3} isDS: {4} actionToCall: {5} isRemarksUpdated {6} isManagedErrCodeUpdated {7}", new Object[]{resourceID, computer, statusCode, customerID, isDS, actionToCall, isRemarksUpdated, false});
                                        }
                                        else {
                                            logger.log(Level.INFO, "resourceId : {0} computer {1} : statusCode : {2} customer : {3} isDS: {4} actionToCall: {5} isRemarksUpdated {6} isManagedErrCodeUpdated {7}", new Object[]{resourceID, computer, statusCode, customerID, isDS, actionToCall, isRemarksUpdated, false});
                                        }
                                    }
                                }
                                else {
                                    // isRemarksUpdated is still false here because no update was
                                    // attempted.
                                    logger.log(Level.INFO, "resourceId : {0} computer {1} : statusCode : {2} customer : {3} isDS: {4} actionToCall: {5} isRemarksUpdated {6} isManagedErrCodeUpdated {7}", new Object[]{resourceID, computer, statusCode, customerID, isDS, actionToCall, isRemarksUpdated, false});
                                    response.sendError(500, "Wrong status Code " + statusCode);                    
                                }
                            }
                            break;  
                        case certSyncStatus:
                            // The int array is boxed into a List<Integer> so contains can test
                            // statusCode, which autoboxes to an Integer and is compared by equals.
                            List<Integer> sslCertSyncStatusCode = Arrays.stream(SecuritySettingsConstants.sslCertSyncStatusCode).mapToObj(Integer::valueOf).collect(Collectors.toList());
                            if(sslCertSyncStatusCode.contains(statusCode))
                                {
                                    // The remark is looked up from errorCode, not statusCode. For
                                    // example, statusCode 2 in the allowed list with errorCode
                                    // absent stores the remark for -1, whatever the lookup returns
                                    // for it.
                                    Map certSyncStatusMap = new HashMap();
                                    certSyncStatusMap.put(CertStatusServlet.statusCode, statusCode);
                                    certSyncStatusMap.put("remarks", SecurityUtil.getRemarkForErrorCode(errorCode));
                                    certSyncStatusMap.put(CertStatusServlet.ResourceID, resourceID);
                                    certSyncStatusMap.put(CertStatusServlet.customerId, customerID);
                                    certSyncStatusMap.put(CertStatusServlet.isDS, isDS);
                                    logger.log(Level.INFO, "resourceId : {0} computer {1} : statusCode : {2} errorCode : {3} customerID : {4} isDS: {5} actionToCall: {6}", new Object[]{resourceID, computer, statusCode, errorCode,customerID, isDS, actionToCall});
                                    // The map carries statusCode, remarks, ResourceID, customerId
                                    // and isDS. Keys besides "remarks" use the constants' values,
                                    // so the receiver must read the same spellings.
                                    SecurityUtil.updateCertSyncStatus(certSyncStatusMap);  
                                }
                                else
                                {
                                    // statusCode is passed as a log parameter, but the message has
                                    // no {0} placeholder, so the code does not appear in the
                                    // formatted text. The sendError message on the next line does
                                    // include it.
                                    logger.log(Level.INFO, "Wrong status Code",statusCode);
                                    response.sendError(500, "Wrong status Code " + statusCode);
                                }
                            break;
                        // Reached for an empty actionToCall as well as for any unrecognised value.
                        default:
                            logger.log(Level.INFO, "Wrong actionToCall ",actionToCall);
                            response.sendError(500, "Wrong action to call " + actionToCall);
                            break;
                    }
            }
            catch(Exception e)
                {
                    // An APIException raised by any call in the try block gets the "Mandatory
                    // params missing" reply. Every other exception, including number parsing
                    // failures, gets the generic message.
                    if(e instanceof APIException)
                    {
                        logger.log(Level.SEVERE, "Few mandatory params where missing while reading certStatusUpdate post");
                        response.sendError(500,"Mandatory params missing");
                        return;
                    }
                    logger.log(Level.SEVERE, "Exception occured while updating agent remark to server ", e);
                    response.sendError(500, "Unable to retrieve details.");
                }
        }
    
    }
