/*
 * Answers an agent's imaged-computer check by comparing the request time with the resource's
 * stored last contact time, and replies with a JSON ACTION code telling the agent to activate,
 * stop status updates or retry. doPost reads the parameters and rejects unsafe computer or domain
 * names. It gets the code from getImageResponse, which reads AgentContact through
 * getLastContactTime, then validates the posted XML body. On activation it records the contact and
 * an event, then writes the reply. Only after that does it queue the raw body through
 * addDataToQueue and log troubleshooting details. Exceptions inside doPost's main try block are
 * logged and not rethrown.
 */
package com.adventnet.sym.webclient.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.agent.AgentStatusUpdator;
import com.adventnet.sym.server.statusupdate.StatusUpdateUtil;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.common.HttpRequestUtil;
import com.me.devicemanagement.framework.server.util.SecurityUtil;
import com.me.devicemanagement.framework.som.AgentTroubleshootHandler;
import com.me.devicemanagement.framework.som.RequestConstants;
import com.me.devicemanagement.framework.utils.XMLUtils;
import com.me.devicemanagement.framework.webclient.common.FileUploadUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ImagedComputerCheckServlet extends HttpServlet {

    public static Logger logger = Logger.getLogger("SoMLogger");
    private static String sourceClass = "ImagedComputerCheckServlet";
    /**
     * Action codes sent back in the ACTION field of the JSON reply; getImageResponse returns one
     * of these three.
     */
    private static final int IMG_ACTIVATE = 0;
    private static final int IMG_STOP_STATUS = 1;
    private static final int IMG_RETRY = 2;
    /**
     * one day in milliseconds for agent image activation
     */
    private static final int IMG_ACTIVATE_INTERVAL = 86400000;

    public void doPost(HttpServletRequest request, HttpServletResponse response) {

        String sourceMethod = "doPost";

        String responseData = null;
        String computerName = null;
        String resourceIDStr = null;
        String customerIdStr = null;
        String domainName = null;
        String isVMware = null;
        Long customerId = null;
        Long imageDiffTime = null;
        Long resourceId = null;
        String compName = request.getParameter("computerName");
        String domName = request.getParameter("domainName");
        computerName = compName;
        domainName = domName;
        customerIdStr = request.getParameter("customerId");
        // customerId is parsed before the try block, so a missing or non-numeric value throws
        // NumberFormatException out of doPost instead of being logged below.
        customerId = Long.parseLong(customerIdStr);
        resourceIDStr = request.getParameter("resourceId");
        isVMware = request.getParameter("isVMware");
        String remarkCode = "";
        // resourceId stays null for a missing, empty or "-1" value; getImageResponse then answers
        // IMG_RETRY, and the troubleshoot map below records the text "null" for it.
        if (resourceIDStr != null && !resourceIDStr.equals("") && !resourceIDStr.equals("-1")) {
            resourceId = Long.parseLong(resourceIDStr);
        }
        try {
            // Request details handed to AgentTroubleshootHandler at the end, together with the
            // remark code chosen from the action.
            HashMap<String, String> computerDetails = new HashMap<String, String>();
            computerDetails.put(RequestConstants.REQUEST_FROM.getCommonKey(), RequestConstants.FROM_TOMCAT.getCommonKey());
            computerDetails.put(RequestConstants.REQUEST_TYPE.getCommonKey(), RequestConstants.ImagedComputer.URI_TYPE.getKey());
            computerDetails.put(RequestConstants.RESOURCE_ID.getCommonKey(), String.valueOf(resourceId));
            computerDetails.put(RequestConstants.COMPUTER_NAME.getCommonKey(), computerName);
            computerDetails.put(RequestConstants.DOMAIN_NAME.getCommonKey(), domainName);
            computerDetails.put(RequestConstants.CUSTOMER_ID.getCommonKey(), customerId.toString());
            computerDetails.put(RequestConstants.UNIQUE_VALUE.getCommonKey(), request.getParameter("uniqueValue"));

            String servletContext = request.getServletContext().getRealPath("");
            String requestURI = SecurityUtil.getNormalizedRequestURI(request);
            String contentType = request.getContentType();
            // One timestamp serves as the comparison time, the contact time recorded on activation
            // and part of the queue file name, so all three agree.
            long postTime = System.currentTimeMillis();

            // && binds tighter than ||, so each name is checked only when it is present; these
            // names later become part of the queue file name.
            if (computerName != null && FileUploadUtil.hasVulnerabilityInFileName(computerName) || domainName != null && FileUploadUtil.hasVulnerabilityInFileName(domainName)) {
                logger.log(Level.SEVERE, "ImagedComputerCheckServlet rejects request : computerName :{0} domainName{1}", new Object[]{computerName, domainName});
                response.sendError(HttpServletResponse.SC_FORBIDDEN, "Request Refused");
                return;
            }

            // The chosen code decides both the remark text below and the JSON reply, e.g. a gap of
            // at least the threshold gives 0 and the remark for activation.
            int imageResponse = getImageResponse(postTime, resourceId, isVMware, imageDiffTime);

            switch (imageResponse) {
                case ImagedComputerCheckServlet.IMG_ACTIVATE:
                    remarkCode = "IMAGED SERVLET - ACTIVATE IMAGE";
                    break;
                case ImagedComputerCheckServlet.IMG_STOP_STATUS:
                    remarkCode = "IMAGED SERVLET - STOP IMAGE";
                    break;
                case ImagedComputerCheckServlet.IMG_RETRY:
                    remarkCode = "IMAGED SERVLET - RETRY IMAGE";
                    break;
                default:
                    break;
            }

            // The reply body is just the code, e.g. {"ACTION":0} for activation.
            JSONObject json = new JSONObject();
            json.put("ACTION", imageResponse);
            responseData = json.toString();

            HttpRequestUtil requestUtil = new HttpRequestUtil();
            // The body is read and validated after the action is chosen; if validation throws, the
            // catch below logs it and no reply, contact update or queue entry follows.
            String strXml = requestUtil.getPostContentData(request);
            XMLUtils.validateXML(strXml);
            logger.log(Level.INFO, sourceMethod + " - > computerName : " + computerName + " , domainName : " + domainName + " , customerId : " + customerId + ",response :" + imageResponse);
            // On activation the last contact is set to postTime, so the next check measures its
            // gap from this request.
            if (imageResponse == ImagedComputerCheckServlet.IMG_ACTIVATE) {
                Long bootUpTime = 0L;
                AgentStatusUpdator.getInstance().updateLastContactFromQueueData(resourceId, postTime, postTime, null, null, bootUpTime, null);

                String i18n = "dc.db.agent.image.activated";
                Object remarksArgs = computerName;
                DCEventLogUtil dcEventLogUtil = DCEventLogUtil.getInstance();
                logger.log(Level.INFO, "ImagedComputerCheckServlet : Action logger entry added ");
                dcEventLogUtil.addEvent(221, "DC-SYSTEM-USER", null, i18n, remarksArgs, false, customerId);
            }

            // The reply is written and closed before queuing, so the agent's answer does not wait
            // for the queue or troubleshoot logging.
            response.setContentType("text/json");
            response.getWriter().write(responseData);
            response.getWriter().close();

            // A request without a content type is queued as application/xml.
            contentType = contentType == null ? "application/xml" : contentType;

            addDataToQueue(postTime, strXml, customerId, computerName, domainName, servletContext, requestURI, contentType, resourceId);
            AgentTroubleshootHandler.getInstance().logDetails(computerDetails, remarkCode);
            logger.log(Level.INFO, " ImagedComputerCheckServlet : End of Image agent response");
        } catch (Exception exp) {
            logger.log(Level.WARNING, "ImagedComputerCheckServlet : Exception occured while proccessing request...{0}", exp);
        }
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) {

    }

    /**
     * If current time - last contact time is at least the diff time then
     * the agent is activated and IMG_ACTIVATE is returned.
     * If current time - last contact time is less than the diff time then the
     * agent is treated as an image and IMG_STOP_STATUS is returned.
     * If the last contact of the agent is not available, or an error occurs,
     * IMG_RETRY is returned which asks the agent to post data again.
     *
     * @return the action code for the agent
     * @throws Exception
     */
    public int getImageResponse(Long imageLastContactTime, Long resourceId, String isVMware, Long imageDiffTime) throws Exception {
        try {
            Long lastContactTime = null;
            lastContactTime = getLastContactTime(resourceId);
            // No stored contact time, including a null resourceId, means there is nothing to
            // compare, so the agent is asked to post again.
            if (lastContactTime == null) {
                return ImagedComputerCheckServlet.IMG_RETRY;
            }
            // Duration in days: one day unless isVMware is exactly "false", in which case the
            // AGENT_IMAGE_DETECT_DURATION parameter replaces it when set. A null isVMware throws
            // here and the catch returns IMG_RETRY.
            Long imageDetectDuration = 1L;
            if (isVMware.equals("false")) {//NO I18N
                logger.log(Level.INFO, "Physical machine requested at agent side.");
                String imageDetectDurationStr = SyMUtil.getSyMParameter("AGENT_IMAGE_DETECT_DURATION");
                if (imageDetectDurationStr != null) {
                    imageDetectDuration = Long.parseLong(imageDetectDurationStr);
                }
            }
            // Long times int is computed in long arithmetic; e.g. a duration of 3 gives 3 ×
            // 86400000 = 259200000 ms.
            imageDiffTime = imageDetectDuration * IMG_ACTIVATE_INTERVAL;
            // With that threshold, a last contact 172800000 ms (two days) before the request gives
            // IMG_STOP_STATUS, while a gap of 259200000 ms or more gives IMG_ACTIVATE.
            if ((imageLastContactTime - lastContactTime) >= imageDiffTime) {
                logger.log(Level.INFO, "ImagedComputerCheckServlet : Activating Agent ");
                return ImagedComputerCheckServlet.IMG_ACTIVATE;
            }
            logger.log(Level.INFO, "ImagedComputerCheckServlet : Agent is an image - stopping further status");
            return ImagedComputerCheckServlet.IMG_STOP_STATUS;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "getImageResponse : Exception occured : {0}", ex);
            return ImagedComputerCheckServlet.IMG_RETRY;
        }
    }

    /**
     * @param resourceId
     * @return last_contact_time
     */
    private Long getLastContactTime(Long resourceId) {
        try {
            // Returns null for a null id, for no AgentContact row or for any query error; the
            // caller treats each of these as IMG_RETRY.
            if (resourceId == null) {
                return null;
            }
            Criteria criteria = new Criteria(Column.getColumn("AgentContact", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL); //NO I18N
            DataObject resultDO = SyMUtil.getPersistence().get("AgentContact", criteria);  //NO I18N
            if (resultDO.isEmpty()) {
                return null;
            }

            // Only the first matching row is read.
            Iterator it = resultDO.getRows("AgentContact");  //NO I18N
            Row acRow = (Row) it.next();
            return (Long) acRow.get("LAST_CONTACT_TIME");  //NO I18N
        } catch (Exception ex) {
            logger.log(Level.WARNING, "getLastContactTime : Exception occured : {0}", ex);
        }
        return null;
    }

    private void addDataToQueue(long postTime, String strXml, Long customerId, String computerName, String domainName, String servletContext, String requestURI, String contentType, Long resourceId) throws Exception {
        try {
            // For customer 1, computer PC01, domain CORP and postTime 1000 this gives
            // "1-PC01-CORP-1000.txt"; doPost screens the name parts before this point.
            String qFileName = customerId + "-" + computerName + "-" + domainName + "-" + postTime + ".txt";
            logger.log(Level.INFO, "ImagedComputerCheckServlet : data added to agent image status update queue ");
            StatusUpdateUtil.addAgentStatusDataToQueue(qFileName, postTime, strXml, 23, servletContext, requestURI, contentType, "", resourceId, customerId); //NO I18N
        } catch (Exception ex) {
            logger.log(Level.WARNING, "addDataToQueue : Exception occured : {0}", ex);
        }
    }
}
