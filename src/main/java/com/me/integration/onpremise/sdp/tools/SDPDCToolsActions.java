/*
 * Handles one servlet action, addToSDP. It reads the request parameters into a JSONObject and
 * passes it to SDPIntegrationDBUtil.additionToSDPRequest, then writes the returned map back as a
 * JSON body. The parameters are numeric ids, a status, and optional worklog, resolution and note
 * sections. GET and POST take the same path, and every exception ends in one catch block that logs
 * it and returns a server error.
 */
package com.me.integration.onpremise.sdp.tools;

import com.me.dc.integration.core.SDPIntegrationDBUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class SDPDCToolsActions extends HttpServlet
{
    private static Logger sdplog = Logger.getLogger("SDPIntegrationLog");

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse res) throws ServletException, IOException {
        // GET is served exactly like POST, so the same parameters work in a query string.
        this.doPost(request, res);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // A missing actionToCall throws in the check below; the catch logs it and the client
        // gets a server error status.
        String actionToCall = request.getParameter("actionToCall");
        try {
            // Any other actionToCall value falls through without writing a body or an error.
            if (actionToCall.equalsIgnoreCase("addToSDP")) {
                final JSONObject postData = new JSONObject();
                Long ticketID = 0L;
                final String workLog = request.getParameter("worklog");
                final String resolution = request.getParameter("resolution");
                final String notes = request.getParameter("note");
                final String ticketIdParam = request.getParameter("ticketID");
                // A missing or blank ticketID leaves it at 0 rather than failing; a non-numeric
                // one throws and ends in the error status.
                if (ticketIdParam != null && !ticketIdParam.trim().isEmpty()) {
                    ticketID = Long.valueOf(ticketIdParam);
                }
                final String username = request.getParameter("displayname");
                final String domainName = request.getParameter("domainName");
                final String connectionId = request.getParameter("connectionID");
                // connectionID, resourceID and requestStatus must be numeric; otherwise
                // NumberFormatException is logged and an error status is written back.
                final Integer viewerID = Integer.valueOf(connectionId);
                final String resourceIdParam = request.getParameter("resourceID");
                final Long resourceID = Long.valueOf(resourceIdParam);
                final String requestStatus = request.getParameter("requestStatus");
                int reqStatus = Integer.valueOf(requestStatus);
                // A non-zero status is sent one lower, because 0xFFFFFFFF is the int -1:
                // requestStatus 3 is sent as "2", while 0 is sent as "5".
                if (reqStatus != 0) {
                    reqStatus += 0xFFFFFFFF;
                    postData.put("requestStatus", String.valueOf(reqStatus));
                }
                else {
                    postData.put("requestStatus", "5");
                }
                postData.put("connectionID", (Object)viewerID);
                postData.put("ticketID", (Object)ticketID);
                postData.put("resourceID", (Object)resourceID);
                postData.put("displayName", (Object)username);
                postData.put("domainName", (Object)domainName);
                postData.put("resourceID", (Object)resourceID);
                // worklog, resolution and note must each be present, since a null value throws
                // here or below. The value "none", in any case, skips that section; any other
                // value sets the flag and copies the matching description parameter.
                if (!workLog.equalsIgnoreCase("none")) {
                    postData.put("workLog", true);
                    final String workLogDescription = request.getParameter("workLogDesc");
                    postData.put("workLogDesc", (Object)workLogDescription);
                }
                if (!resolution.equalsIgnoreCase("none")) {
                    postData.put("resolution", true);
                    final String resolutionDescription = request.getParameter("resolutionDesc");
                    postData.put("resolutionDesc", (Object)resolutionDescription);
                }
                if (!notes.equalsIgnoreCase("none")) {
                    postData.put("notes", true);
                    final String notesDescription = request.getParameter("notesDesc");
                    postData.put("notesDesc", (Object)notesDescription);
                }
                SDPDCToolsActions.sdplog.log(Level.INFO, "AddWorklog,notes,resolution action called ");
                // The map returned by the utility becomes the JSON body unchanged, so its keys are
                // exactly what the client receives.
                final HashMap status = SDPIntegrationDBUtil.getInstance().additionToSDPRequest(postData);
                final JSONObject responseJson = new JSONObject(status);
                final ServletOutputStream servletStream = response.getOutputStream();
                // The content type is set after the stream is fetched but before anything is
                // printed, so it still applies to the body.
                response.setContentType("application/json");
                servletStream.println(responseJson.toString());
            }
        }
        catch (Exception e) {
            // Every failure ends here and is reported to the client as a server error.
            SDPDCToolsActions.sdplog.log(Level.SEVERE, "SDPDCToolsActions Exception while redirecting - {0}", e);
            // sendError on a committed response would throw IllegalStateException, so once output
            // has gone out the failure is only logged.
            if (!response.isCommitted()) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
    }

}
