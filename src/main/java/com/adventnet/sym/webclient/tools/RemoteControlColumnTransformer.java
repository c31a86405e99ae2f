/*
 * Renders the cells of a remote-control sessions table by overriding entries in each cell's
 * rendered-attributes map according to the column alias. renderCell first lets ToolsTransformer
 * render the cell, then a chain of independent alias checks overwrites VALUE, TRIMMED_VALUE or
 * PAYLOAD. For meeting status and remarks, the payload is built from associated row values, the
 * logged-in user and remote-access lookups. Any exception in any branch is logged, and the cell's
 * VALUE falls back to "--".
 */
package com.adventnet.sym.webclient.tools;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.sym.server.admin.DCLicenseHandler;
import com.adventnet.sym.server.tools.RDSUtil;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.devicemanagement.framework.webclient.schedulereport.ScheduleReportUtil;
import com.me.ems.framework.common.factory.CommonServiceFactoryProvider;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class RemoteControlColumnTransformer extends ToolsTransformer {

    /**
     * Each transformer instance holds its own reference to the logger named "RDSLogger".
     */
    private Logger logger = Logger.getLogger("RDSLogger");

    /**
     * The checkbox column is never rendered by this transformer, matched case-insensitively. Every
     * other column defers to the parent's decision.
     */
    @Override
    protected boolean checkIfColumnRendererable(final TransformerContext tableContext) throws Exception {
        if (tableContext.getPropertyName().equalsIgnoreCase("CHECKBOX")) {
            return false;
        }
        return super.checkIfColumnRendererable(tableContext);
    }

    @Override
    public void renderCell(final TransformerContext tablecontext) {
        try {
            // The parent renders first, so the attributes map already holds defaults such as
            // TRIMMED_VALUE, which the IP address branch reads back. The branches below only
            // overwrite keys in that map.
            super.renderCell(tablecontext);
            // This is the live attributes map of the cell, so each put changes what the view
            // outputs.
            final HashMap columnProperties = tablecontext.getRenderedAttributes();
            final ViewContext vc = tablecontext.getViewContext();
            Object data = tablecontext.getPropertyValue();

            final String columnalais = tablecontext.getPropertyName();
            final ViewContext viewContext = tablecontext.getViewContext();
            final HttpServletRequest request = viewContext.getRequest();
            // On a standard license the name is written as the plain VALUE. Otherwise the name
            // gets a resource-action payload, but only outside exports and when the server enables
            // resource actions.
            if (columnalais.equals("Resource.NAME") && data != null) {
                final String licenseType = DCLicenseHandler.getInstance().getProductType();
                Long resourceID = null;
                // A null product type throws here, and the catch turns the cell into "--".
                if (!"standard".equals(licenseType.toLowerCase())) {
                    // The resource ID is unboxed, so a missing associated ID throws and the cell
                    // ends up as "--".
                    resourceID = ((Long) tablecontext.getAssociatedPropertyValue("Resource.RESOURCE_ID")).longValue();
                    final String isExport = vc.getRequest().getParameter("isExport");
                    // Any value of isExport, not just "true", skips the action payload and leaves
                    // the parent's rendering.
                    if (isExport == null) {
                        if (CommonServiceFactoryProvider.getServerConfigurationsService().isResourceActionsNeeded()) {
                            final JSONObject payload = new JSONObject();
                            final boolean hasinvAccess = request.isUserInRole("Inventory_Read");
                            // The link to the computer inventory route is added only for users
                            // with the Inventory_Read role. Without that role the payload stays
                            // empty but is still attached.
                            if (hasinvAccess) {
                                final JSONObject link = new JSONObject();
                                link.put("route", "dc.inventory.computers.computer");
                                link.put("urlParams", resourceID);
                                payload.put("link", link);
                            }
                            // In the home page RDS connections view neither the payload nor the
                            // resource-action rendering is applied.
                            if (!vc.getUniqueId().equalsIgnoreCase("EmberHomePageRDSConnectionsView")) {
                                columnProperties.put("PAYLOAD", payload);
                                SYMClientUtil.renderResourceActionEmber(tablecontext, columnProperties, data, String.valueOf(resourceID), payload);
                            }
                        }
                    }
                } else {
                    columnProperties.put("VALUE", data);
                }

            }
            // The cutoff is 30 characters. A 45-character value reuses the TRIMMED_VALUE produced
            // by the parent, while a 12-character value is written whole as VALUE.
            if (columnalais.equals("ResourceMACIP.IP_ADDRESS") && data != null) {
                final String ipAddress = (String) data;
                final String ipImage = "";
                String ipElem = ipImage + ipAddress;
                String value = null;
                final int dataLen = ipAddress.length();

                if (dataLen > 30) {
                    value = (String) columnProperties.get("TRIMMED_VALUE");
                }
                if (dataLen > 30) {
                    ipElem = ipImage + value;
                    columnProperties.put("TRIMMED_VALUE", ipElem);
                } else {
                    columnProperties.put("VALUE", ipElem);
                }
            }
            // The payload carries the current login name. When that name is null no payload is
            // set.
            if (columnalais.equals("ManagedComputer.INSTALLATION_STATUS")) {
                final String userName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
                if (userName != null) {
                    final JSONObject payload = new JSONObject();
                    payload.put("userName", userName);
                    columnProperties.put("PAYLOAD", payload);
                }
            }

            // A null status defaults to 7. Only status 1 computes viewer liveness, same-user and
            // disconnect authorization, so every other status sends false, false and true for
            // those three flags.
            if (columnalais.equals("RCOnGoingMeetings.MEETING_STATUS")) {
                int meetingStatus = 7;
                if (data != null) {
                    meetingStatus = (Integer) data;
                }
                final Long resourceID = (Long) tablecontext.getAssociatedPropertyValue("Resource.RESOURCE_ID");
                Long userID = 0L;
                boolean sameUser = false;
                boolean isViewerAlive = false;
                boolean isDisconnectAuthorized = true;
                if (meetingStatus == 1) {
                    final Long connectedUserId = (Long) tablecontext.getAssociatedPropertyValue("RCOnGoingMeetings.LOGIN_ID");
                    final String loginUserName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
                    final String loginUserRole = DMUserHandler.getRoleForUser(loginUserName);
                    this.logger.log(Level.WARNING, " LoginUserName - {0}  LoginUserRole - {1}", new Object[]{loginUserName, loginUserRole});

                    // Disconnect is denied only when three things hold: the viewer's role is
                    // neither Administrator nor Summary Server Admin, the session belongs to a
                    // different user, and that user's role is Administrator. For example, a
                    // non-admin viewing an Administrator's session gets isDisconnectAuthorized
                    // false.
                    if (!loginUserRole.equals("Administrator")) {
                        if (!loginUserRole.equals("Summary Server Admin")) {
                            // The lookup returns an array, and only its first element is used as
                            // the session owner's name.
                            final String[] userName = ScheduleReportUtil.getInstance().getLoginName(connectedUserId);
                            final String connectedUserName = userName[0];
                            if (!connectedUserName.equals(loginUserName)) {
                                final String connectedUserRole = DMUserHandler.getRoleForUser(connectedUserName);
                                if (connectedUserRole.equals("Administrator")) {
                                    isDisconnectAuthorized = false;
                                }
                            }
                        }
                    }

                    // Liveness is checked for this resource and the logged-in user's name, not for
                    // the session owner.
                    isViewerAlive = DCApiFactoryProvider.getDCRemoteAccessAPI().isViewerAliveForResID(resourceID, loginUserName);
                    userID = SyMUtil.getInstance().getLoggedInUserID();
                    // sameUser becomes true only when both IDs are non-null and equal.
                    if (userID != null && connectedUserId != null) {
                        if (connectedUserId.equals(userID)) {
                            sameUser = true;
                        }
                    }
                }

                final JSONObject payload = new JSONObject();
                payload.put("meetingStatus", meetingStatus);
                payload.put("isViewerAlive", isViewerAlive);
                payload.put("isDisconnectAuthorized", isDisconnectAuthorized);
                payload.put("isSameUserConnected", sameUser);
                columnProperties.put("PAYLOAD", payload);
                // VALUE is blanked, so this cell shows only what the payload drives.
                columnProperties.put("VALUE", "");
            }
            // The stored label is run through remark translation. A null label is written as a
            // null VALUE.
            if (columnalais.equalsIgnoreCase("ConfigStatusDefn.LABEL")) {

                String status = (String) tablecontext.getAssociatedPropertyValue("ConfigStatusDefn.LABEL");
                if (status != null) {
                    status = I18NUtil.transformRemarks(status, null);
                }
                columnProperties.put("VALUE", status);
            }

            if (columnalais.equals("RCOnGoingMeetings.REMARKS")) {

                // Missing remark text is shown as "--".
                if (data == null) {
                    data = "--";
                }
                boolean isErr = false;
                boolean showErr = false;
                String remarksArgs = (String) tablecontext.getAssociatedPropertyValue("RCOnGoingMeetings.REMARKS_ARGS");
                Integer status = null;
                if (tablecontext.getAssociatedPropertyValue("RCOnGoingMeetings.MEETING_STATUS") != null) {
                    status = (Integer) tablecontext.getAssociatedPropertyValue("RCOnGoingMeetings.MEETING_STATUS");
                }
                
                // This is a 12-hour pattern with an AM/PM marker. It parses today's date joined to
                // a trailing time taken from the remark arguments.
                final DateFormat f = new SimpleDateFormat("dd:MM:yyyy hh:mm:ss aa");
                
                // Time rewriting happens only when both the arguments and the status exist, and
                // the status is 1 or 6.
                if (remarksArgs != null && status != null) {
                    if (status == 1 || status == 6) {
                        final int remarksArgsLen = remarksArgs.length();
                        // The last 11 characters carry a time of day that is re-rendered in the user's format
                        if (remarksArgsLen >= 11 && !remarksArgs.contains("@@@")) {
                            String temp = remarksArgs;
                            // "hh:mm:ss aa" renders as exactly 11 characters, for example
                            // "10:15:30 AM". So "opened by x 10:15:30 AM" is split into "opened by
                            // x " and that time. An unparsable tail throws, and the cell becomes
                            // "--".
                            remarksArgs = remarksArgs.substring(remarksArgsLen - 11);
                            final SimpleDateFormat f1 = new SimpleDateFormat("dd:MM:yyyy");
                            final String current_date = f1.format(System.currentTimeMillis());
                            final Date d = f.parse(current_date + " " + remarksArgs);
                            final long milliseconds = d.getTime();
                            final String isExport = request.getParameter("isExport");
                            // Both formats produce a date-and-time string, and the replace strips
                            // the date part so only the time is left. Export output uses the plain
                            // time format, while the screen uses the event format.
                            if (isExport != null && isExport.equalsIgnoreCase("true")) {
                                remarksArgs = Utils.getTime(milliseconds);
                                remarksArgs = remarksArgs.replace(Utils.getDate(milliseconds), "");
                            } else {
                                remarksArgs = Utils.getEventTime(milliseconds);
                                remarksArgs = remarksArgs.replace(Utils.getEventDate(milliseconds), "");
                            }
                            // The original prefix before the 11-character time is put back in
                            // front of the reformatted time.
                            temp = temp.substring(0, remarksArgsLen - 11);
                            remarksArgs = temp + remarksArgs;
                        }
                        // In SAS mode, arguments holding "@@@" and no colon carry epoch
                        // milliseconds after the separator. That value is rendered as "hh:mm:ss a"
                        // in the user's locale and time zone. A non-numeric value throws, and the
                        // cell becomes "--".
                        if (CustomerInfoUtil.isSAS && remarksArgs.contains("@@@") && !remarksArgs.contains(":")) {
                            final String[] temp = remarksArgs.split("@@@");
                            if (temp[1] != null) {
                                remarksArgs = temp[0] + "@@@" + Utils.getTime(Long.parseLong(temp[1]), "hh:mm:ss a", ApiFactoryProvider.getAuthUtilAccessAPI().getUserLocale(), ApiFactoryProvider.getAuthUtilAccessAPI().getUserTimeZone());
                            }
                        }
                    }
                }
                
                final String ipAddress = (String) tablecontext.getAssociatedPropertyValue("RCOnGoingMeetings.IP_ADDRESS");

                // The status is read again for error classification and again defaults to 7 when
                // missing.
                int meetingStatus = 7;
                if (tablecontext.getAssociatedPropertyValue("RCOnGoingMeetings.MEETING_STATUS") != null) {
                    meetingStatus = (Integer) tablecontext.getAssociatedPropertyValue("RCOnGoingMeetings.MEETING_STATUS");
                }
                String newdata = (String) data;
                // The && binds tighter than the ||, so status 2 flags an error only when an IP
                // address is present. Statuses 300, 301, 17, 19 and 23 always set both flags.
                // Status 2 with a null IP falls to the else branch and keeps both flags false.
                if ( (meetingStatus == 2) && (ipAddress != null) || (meetingStatus == 300) || (meetingStatus == 301)|| 
        	  (meetingStatus == 17) || (meetingStatus == 19) || (meetingStatus == 23)) {
                    isErr = true;
                    showErr = true;
                } else {
                    // Status 10 marks an error without showing it. Status 8 swaps the text for the
                    // entry keyed 8 in the remark status map and shows it with isErr false, and a
                    // missing entry yields null text.
                    if (meetingStatus == 10) {
                        isErr = true;
                    } else if (meetingStatus == 8) {
                        final HashMap remarkStatusMap = RDSUtil.getInstance().getRemarkStatusMap();
                        newdata = (String) remarkStatusMap.get(meetingStatus);
                        showErr = true;
                    }
                }
                columnProperties.put("VALUE", newdata);
                // The final text, the rewritten arguments and both flags go to the shared remarks
                // renderer, which receives the attributes map for this cell.
                com.me.devicemanagement.framework.webclient.common.SYMClientUtil.emberRenderRemarksWithKB(tablecontext, columnProperties, newdata, remarksArgs, isErr, showErr);
            }

            // Unlike the config label, this label is translated without a null check.
            if (columnalais.equalsIgnoreCase("RDSStatusDefn.LABEL")) {

                String status = (String) tablecontext.getAssociatedPropertyValue("RDSStatusDefn.LABEL");
                status = I18NUtil.transformRemarks(status, null);
                columnProperties.put("VALUE", status);
            }

            if (columnalais.equalsIgnoreCase("UserResource.NAME")) {
                // A missing list of active users is shown as "NA".
                String activeUsers = (String) tablecontext.getAssociatedPropertyValue("UserResource.NAME");
                if (activeUsers == null) {
                    activeUsers = "NA";
                }
                // Only strings shorter than 20 characters replace VALUE. Longer ones keep whatever
                // the parent rendered.
                if (activeUsers.length() < 20) {
                    columnProperties.put("VALUE", activeUsers);
                }
            }

            if (columnalais.equalsIgnoreCase("OSPlatformType.OS_PLATFORM_NAME")) {
                String type = "";
                // The OS name payload is set only for real names, so null and the "--" placeholder
                // add nothing.
                if (data != null && !data.equals("--")) {
                    type = (String) data;
                    final JSONObject payload = new JSONObject();
                    payload.put("osName", type);
                    columnProperties.put("PAYLOAD", payload);
                }
            }

            // The config status label is translated again here, and VALUE is overwritten with the
            // result.
            if (columnalais.equalsIgnoreCase("ConfigStatusDefn.LABEL")) {

                String status = (String) tablecontext.getAssociatedPropertyValue("ConfigStatusDefn.LABEL");
                if (status != null) {
                    status = I18NUtil.transformRemarks(status, null);
                }
                columnProperties.put("VALUE", status);
            }

        } catch (final Exception ex) {

            // A failure in any branch is logged with its stack trace. Attributes written before
            // the failure stay in the map.
            this.logger.log(Level.WARNING, "Exception occured while rendering cell value rds ongoing meetings view..  ", ex);
            final HashMap columnProperties2 = tablecontext.getRenderedAttributes();
            // Only VALUE is reset to "--". PAYLOAD or TRIMMED_VALUE set earlier are left as they
            // are.
            columnProperties2.put("VALUE", "--");
        }
    }
}
