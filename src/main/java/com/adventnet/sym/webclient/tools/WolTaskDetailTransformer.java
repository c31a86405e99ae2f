/*
 * Renders each cell of the wake-on-LAN task tables and their per-computer result views, one cell
 * per call, by rewriting the cell's rendered attributes. The parent transformer runs first, then a
 * chain of independent column-name checks fills VALUE with localized text, trims long schedule and
 * creation texts, and attaches a PAYLOAD (a JSON object or an access flag) for the client to read.
 * The view's unique id decides whether a status becomes plain text with a payload, or inline HTML
 * icons. Export requests get plain text instead of markup, and one column reports counts from four
 * database queries.
 */
package com.adventnet.sym.webclient.tools;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.tools.RemoteShutdownUtil;
import com.adventnet.sym.server.util.SchedulerUtil;
import com.adventnet.sym.start.util.DateTime;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.util.Utils;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Only renderCell is overridden. The table framework calls it once per cell, with a context that
 * carries the cell value, the other columns of the same row and the current request.
 */
public class WolTaskDetailTransformer extends ToolsTransformer {

    private static Logger logger = Logger.getLogger("WakeonLanLogger");

    /**
     * The column checks are separate ifs, not an else-if chain, so a column can match more than
     * one block. TaskDetails.TASK_ID is first blanked and then, in the wolTaskTable view, also
     * given an access flag. Any exception ends the whole cell and is only logged, so attributes
     * put before the failure stay as they are.
     */
    public void renderCell(TransformerContext tableContext) {

        logger.log(Level.FINEST, "Entering WolTaskDetailTransformer...");
        try {
            // Runs first so the attributes it sets are in place. The STATUS block below reads the
            // VALUE that is already in the rendered attributes.
            super.renderCell(tableContext);
            HashMap columnProperties = tableContext.getRenderedAttributes();
            Object data = tableContext.getPropertyValue();
            String columnalais = tableContext.getPropertyName();
            ViewContext viewCtx = tableContext.getViewContext();
            String viewName = viewCtx.getUniqueId();

            logger.log(Level.FINE, "Columnalais : {0}", new Object[]{columnalais});

            HttpServletRequest request = viewCtx.getRequest();
            // Any non-null isExport counts as an export in the status and remarks blocks. The
            // STATUS_UPDATE_TIME block asks for the value "true" instead.
            String isExport = request.getParameter("isExport");

            if (columnalais.equals("TaskDetails.STARTTIME")) {
                Long datetime = (Long) data;
                String repeatFrequency = (String) tableContext.getAssociatedPropertyValue("ScheduledTaskDetails.REPEAT_FREQUENCY");
                Boolean scheduleEnable = (Boolean) tableContext.getAssociatedPropertyValue("WakeOnConfiguration.ENABE_SCHEDULE");
                // Index 0 holds the date and index 1 the time. The scheduled message takes time,
                // frequency and then date, while the executed message takes date and then time.
                String[] result = {Utils.getDate(datetime), Utils.getTime(datetime)};
                String repeatFreq_i18n = SchedulerUtil.getI18nValforRepeatFreq(repeatFrequency);
                String sheduleDetail = I18N.getMsg("dc.wol.wolTrans.ScheduledOn", new Object[]{result[1], repeatFreq_i18n, result[0]});
                // With scheduling turned off, the task is shown as executed at its start time, and
                // the repeat frequency is dropped.
                if (!scheduleEnable) {
                    sheduleDetail = I18N.getMsg("dc.wol.wolTrans.ExecutedOn", new Object[]{result[0], result[1]});
                }
                // VALUE is left empty. The client shows the first 18 characters plus " ..." as
                // TRIMMED_VALUE and the full sentence as ACTUAL_VALUE.
                columnProperties.put("VALUE", "");
                String trimmeddata = sheduleDetail.substring(0, 18) + " ...";
                columnProperties.put("TRIMMED_VALUE", trimmeddata);
                columnProperties.put("ACTUAL_VALUE", sheduleDetail);
            }

            if (columnalais.equals("TaskDetails.CREATIONTIME")) {
                Long datetime = (Long) data;
                String date_time = DateTime.longdateToString(datetime, "yyyy-MM-dd HH:mm:ss");
                logger.log(Level.FINE, "Date & Time : {0}", new Object[]{date_time});
                // The pattern has exactly one space, between date and time, so the split yields
                // two parts for the created-on message.
                String[] result = date_time.split(" ");
                String cretionTime = I18N.getMsg("dc.wol.wolTrans.createdOn", new Object[]{result[0], result[1]});
                columnProperties.put("VALUE", "");
                String trimmeddata = cretionTime.substring(0, 18) + " ...";
                columnProperties.put("TRIMMED_VALUE", trimmeddata);
                columnProperties.put("ACTUAL_VALUE", cretionTime);
            }

            if (columnalais.equals("TaskDetails.TASKNAME")) {
                String name_time = (String) data;
                // Removes a trailing underscore followed by digits. For example, "Nightly_1712"
                // becomes "Nightly", and a name without such a suffix is kept whole.
                String[] taskName = name_time.split("_\\d+$");
                columnProperties.put("VALUE", taskName[0]);
                // Only this report view gets a payload that links the deployment name to its
                // schedule page. The task id and the platform are URL-encoded before they go into
                // the path and query.
                if ("wolTaskTableCGReportView".equals(viewName)) {
                    JSONObject payload = new JSONObject();
                    payload.put("deploymentName", taskName[0]);
                    String taskID = tableContext.getAssociatedPropertyValue("TaskDetails.TASK_ID").toString();
                    String platformID = tableContext.getAssociatedPropertyValue("WakeOnConfiguration.TASK_OS_PLATFORM").toString();
                    payload.put("redirectLink", "/webclient#/uems/tools/wol/schedule-wake-up/" + IAMEncoder.encodeURL(taskID) + "?platform=" + IAMEncoder.encodeURL(platformID));
                    columnProperties.put("PAYLOAD", payload);
                }
            }

            if (columnalais.equals("TaskDetails.TASK_ID")) {
                columnProperties.put("VALUE", "");
            }

            if (columnalais.equals("TaskDetails.STATUS")) {
                JSONObject payload = new JSONObject();
                String value = I18N.getMsg("dc.wol.waketask.scheduled");
                // Maps the raw status already in VALUE to a localized label. Any other string,
                // null included, falls back to the scheduled label, while the payload keeps the
                // raw string.
                String status_str = (String) columnProperties.get("VALUE");
                if ("RUNNING".equals(status_str)) {
                    value = I18N.getMsg("dc.db.config.status.in_progress");
                } else if ("COMPLETED".equals(status_str)) {
                    value = I18N.getMsg("dc.common.COMPLETED");
                } else if ("FAILED".equals(status_str)) {
                    value = I18N.getMsg("dc.db.config.status.failed");
                } else if ("SUSPENDED".equals(status_str)) {
                    value = I18N.getMsg("dc.db.config.status.suspended");
                }
                columnProperties.put("VALUE", value);
                payload.put("status", status_str);
                columnProperties.put("PAYLOAD", payload);
            }

            // Turns the task id cell into a 1/0 flag that tells whether the request's user may
            // access this task. It overwrites nothing but PAYLOAD, since VALUE was blanked above.
            if ("wolTaskTable".equals(viewName) && columnalais.equals("TaskDetails.TASK_ID")) {
              	String value = String.valueOf(tableContext.getAssociatedPropertyValue("TaskDetails.TASK_ID"));
                if (RemoteShutdownUtil.getInstance().isTaskAccessibleForUser(value, request)) {
                    columnProperties.put("PAYLOAD", 1);
                } else {
                    columnProperties.put("PAYLOAD", 0);
                }
            }

            // Plain-text status with a payload. It applies to WakeOnTaskResourceRel status in the
            // three listed views, and to WakeOnNowResource status in every view. Codes 2, 5, 8 and
            // 9 mean processing, 4 and 7 mean success, 3, 6 and 10 mean failed, and 1 means
            // scheduled. Codes outside these sets leave VALUE as the parent rendered it and add no
            // payload.
            if (((viewName.equals("computersInWol") || viewName.equalsIgnoreCase("CompCollectionStatusDetailView") || viewName.equalsIgnoreCase("apdSystemView")) && columnalais.equals("WakeOnTaskResourceRel.WOL_STATUS")) || columnalais.equals("WakeOnNowResource.WOL_STATUS")) {
                String wolStatus = "";
                if (data != null) {
                    Integer wol_status = (Integer) data;
                    int status = wol_status.intValue();
                    if (status == 1) {
                        // Status 1 in the wake-now table shows "--" and leaves wolStatus empty, so
                        // no payload is attached for it.
                        if (columnalais.equals("WakeOnNowResource.WOL_STATUS")) {
                            columnProperties.put("VALUE", "--");
                        } else {
                            columnProperties.put("VALUE", I18N.getMsg("dc.wol.waketask.scheduled"));
                            wolStatus = "scheduled";
                        }
                    }
                    if (status == 5 || status == 2 || status == 8 || status == 9) {
                        columnProperties.put("VALUE", I18N.getMsg("dc.common.status.in_progress"));
                        wolStatus = "processing";
                    }
                    if (status == 7 || status == 4) {
                        columnProperties.put("VALUE", I18N.getMsg("dc.common.SUCCESS"));
                        wolStatus = "success";
                    }
                    if (status == 3 || status == 6 || status == 10) {
                        columnProperties.put("VALUE", I18N.getMsg("dc.db.config.status.failed"));
                        wolStatus = "failed";
                    }
                } else {
                    columnProperties.put("VALUE", "--");
                }
                // A payload goes only with a recognized code. A null status gives "--" and no
                // payload.
                if (!wolStatus.equalsIgnoreCase("")) {
                    JSONObject payload = new JSONObject();
                    payload.put("status", wolStatus);
                    columnProperties.put("PAYLOAD", payload);
                }
            }
            // In every other view, WakeOnTaskResourceRel status is shown as inline HTML with
            // icons. Export requests get the plain localized label instead, using the same
            // code-to-label mapping as the block above.
            if (!viewName.equals("computersInWol") && !viewName.equalsIgnoreCase("CompCollectionStatusDetailView") && !viewName.equalsIgnoreCase("apdSystemView") && columnalais.equals("WakeOnTaskResourceRel.WOL_STATUS")) {
                String failureImg = "<img src=\"images/failureicon.gif\" height=\"15\" width=\"15\" alt=\"failed\" align=\"absmiddle\"/>&nbsp;";
                String successImg = "<img src=\"images/hasDS.gif\" height=\"15\" width=\"15\" alt=\"success\" align=\"absmiddle\"/>&nbsp;";
                if (data != null) {
                    Integer wol_status = (Integer) data;
                    int status = wol_status.intValue();
                    if (status == 1) {
                        if (columnalais.equals("WakeOnNowResource.WOL_STATUS")) {
                            columnProperties.put("VALUE", "--");
                        } else {
                            columnProperties.put("VALUE", I18N.getMsg("dc.wol.waketask.scheduled"));
                        }
                    }
                    if (status == 5 || status == 2 || status == 8 || status == 9) {

                        String processingImg = "<img src=\"images/s_progressbar.gif\" title=\""
                                + I18N.getMsg("dc.wol.waketask.processing")
                                + "\" width=\"16\" height=\"16\" hspace=\"3\" vspace=\"0\" align=\"absmiddle\" >"
                                + "<span class=\"bodytextbig\"/>" + I18N.getMsg("dc.common.status.in_progress") + "</span>";
                        // The progress image and its label are built as markup. On export only the
                        // text label is kept, so no HTML ends up in the exported file.
                        if (isExport == null) {
                            columnProperties.put("VALUE", processingImg);
                        } else {
                            columnProperties.put("VALUE", I18N.getMsg("dc.common.status.in_progress"));
                        }
                    }
                    if (status == 7 || status == 4) {
                        if (isExport == null) {
                            columnProperties.put("VALUE", successImg + I18N.getMsg("dc.common.SUCCESS"));
                        } else {
                            columnProperties.put("VALUE", I18N.getMsg("dc.common.SUCCESS"));
                        }
                    }
                    if (status == 3 || status == 6 || status == 10) {
                        if (isExport == null) {
                            columnProperties.put("VALUE", failureImg + I18N.getMsg("dc.db.config.status.failed"));
                        } else {
                            columnProperties.put("VALUE", I18N.getMsg("dc.db.config.status.failed"));
                        }
                    }
                } else {
                    columnProperties.put("VALUE", "--");
                }
            }

            // Remarks come from the row's status code, not from the stored text. The stored text
            // is only used when the code matches none of 1 to 10. The status is read from the
            // WOL_STATUS column of the same table as this remarks column.
            if (columnalais.equals("WakeOnTaskResourceRel.REMARKS") || columnalais.equals("WakeOnNowResource.REMARKS")) {
                String wolRemarks = data == null ? "--" : (String) data;
                Integer wol_status;
                boolean bootupFailed = false;
                if (columnalais.equals("WakeOnNowResource.REMARKS")) {
                    wol_status = (Integer) tableContext.getAssociatedPropertyValue("WakeOnNowResource.WOL_STATUS");
                } else {
                    wol_status = (Integer) tableContext.getAssociatedPropertyValue("WakeOnTaskResourceRel.WOL_STATUS");
                }
                if (wol_status != null) {
                    int status = wol_status.intValue();
                    // Status 1 reads as a scheduled wake-up in the task table. In the wake-now
                    // table it reads "--".
                    if (status == 1) {
                        if (columnalais.equals("WakeOnNowResource.REMARKS")) {
                            wolRemarks = "--";
                        } else {
                            wolRemarks = I18N.getMsg("dc.wol.wolTrans.Scheduledwakeup");
                        }
                    }
                    if (status == 2) {
                        wolRemarks = I18N.getMsg("dc.wol.wolTrans.processUnicast");
                    }
                    if (status == 3) {
                        wolRemarks = I18N.getMsg("dc.wol.wolTrans.ipNotValid");
                    }
                    if (status == 4) {
                        wolRemarks = I18N.getMsg("dc.wol.wolTrans.sysAlreadyrun");
                    }
                    if (status == 5) {
                        wolRemarks = I18N.getMsg("dc.wol.wolTrans.unicastReqsend");
                    }
                    // Codes 6 and 10 both mean boot-up failed. In the four listed views the plain
                    // message is kept and a bootupFailed flag is sent in the payload. Elsewhere,
                    // outside export, the message turns into red markup with a help-article link.
                    if (status == 6) {
                        wolRemarks = I18N.getMsg("dc.wol.wolTrans.bootUpFailed");
                        if (viewName.equals("computersInWol") || viewName.equals("WakeUpNowResourceView") || viewName.equalsIgnoreCase("CompCollectionStatusDetailView") || viewName.equalsIgnoreCase("apdSystemView")) {
                            bootupFailed = true;
                        } else if (isExport == null) {
                            wolRemarks = "<font class='bodytextred'>" + I18N.getMsg("dc.wol.wolTrans.bootUpFailed") + "&nbsp</font>" + "<a target='_blank' style='color: rgb(0, 0, 204);'"
                                    + "href='http://help.example/kb/wake-on-lan-failed.html'" + ">" + I18N.getMsg("dc.common.READ_KB") + "</a>";
                        }
                    }
                    if (status == 7) {
                        wolRemarks = I18N.getMsg("dc.wol.wolTrans.bootSucess");
                    }
                    if (status == 8) {
                        wolRemarks = I18N.getMsg("dc.wol.wolTrans.processwakebymulti");
                    }
                    if (status == 9) {
                        wolRemarks = I18N.getMsg("dc.wol.wolTrans.multicastreq");
                    }
                    if (status == 10) {
                        wolRemarks = I18N.getMsg("dc.wol.wolTrans.bootUpFailed");
                        if (viewName.equals("computersInWol") || viewName.equals("WakeUpNowResourceView") || viewName.equalsIgnoreCase("CompCollectionStatusDetailView") || viewName.equalsIgnoreCase("apdSystemView")) {
                            bootupFailed = true;
                        } else if (isExport == null) {
                            wolRemarks = "<font class='bodytextred'>" + I18N.getMsg("dc.wol.wolTrans.bootUpFailed") + "&nbsp</font>" + "<a target='_blank' style='color: rgb(0, 0, 204);'"
                                    + "href='http://help.example/kb/wake-on-lan-failed.html'" + ">" + I18N.getMsg("dc.common.READ_KB") + "</a>";
                        }
                    }
                    columnProperties.put("VALUE", wolRemarks);
                } else {
                    // With no status code, the stored remark is dropped and "--" is shown.
                    columnProperties.put("VALUE", "--");
                }
                if (bootupFailed) {
                    JSONObject payload = new JSONObject();
                    payload.put("bootupFailed", "true");
                    columnProperties.put("PAYLOAD", payload);
                }
            }

            // Builds a per-task summary by counting rows in WakeOnTaskResourceRel joined to
            // ManagedComputer with MANAGED_STATUS 61. It runs four queries for each rendered row:
            // all computers, then those processing, those succeeded and those failed. It uses the
            // same status groups as the status columns.
            if (columnalais.equals("ScheduledTaskDetails.TASK_ID")) {
                Long taskId = (Long) data;
                JSONObject payload = new JSONObject();
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
                Join resJoin = new Join("ManagedComputer", "WakeOnTaskResourceRel", new String[]{"RESOURCE_ID"},
                        new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
                selectQuery.addJoin(resJoin);

                // comparator 0 is "equal", 8 is "in"
                Criteria taskManCompCrit = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.EQUAL);
                taskManCompCrit = taskManCompCrit.and(new Criteria(Column.getColumn("WakeOnTaskResourceRel", "TASK_ID"), taskId, QueryConstants.EQUAL));
                Criteria crSuccess = new Criteria(Column.getColumn("WakeOnTaskResourceRel", "WOL_STATUS"), new Integer[]{4, 7}, QueryConstants.IN);
                Criteria crFailed = new Criteria(Column.getColumn("WakeOnTaskResourceRel", "WOL_STATUS"), new Integer[]{3, 6, 10}, QueryConstants.IN);
                Criteria crProcessing = new Criteria(Column.getColumn("WakeOnTaskResourceRel", "WOL_STATUS"), new Integer[]{5, 2, 8, 9}, QueryConstants.IN);
                selectQuery.setCriteria(taskManCompCrit);
                // Selects every column, since only the row count of the joined table is read from
                // the result.
                selectQuery.addSelectColumn(Column.getColumn(null, "*"));
                DataObject totCountDO = SyMUtil.getPersistence().get(selectQuery);
                int totalComputers = totCountDO.size("WakeOnTaskResourceRel");
                // A negative size is clamped to zero for the total. The three group counts are not
                // clamped, but they are only added when greater than zero, so negative or zero
                // counts never reach the payload.
                totalComputers = totalComputers > -1 ? totalComputers : 0;

                // Each group reuses one query object and replaces its criteria. The base criteria
                // stay unchanged, because and() returns a new criteria that the result is assigned
                // to.
                Criteria tempCriteria = taskManCompCrit.and(crProcessing);
                selectQuery.setCriteria(tempCriteria);
                totCountDO = SyMUtil.getPersistence().get(selectQuery);
                int computersProcessing = totCountDO.size("WakeOnTaskResourceRel");

                tempCriteria = taskManCompCrit.and(crSuccess);
                selectQuery.setCriteria(tempCriteria);
                totCountDO = SyMUtil.getPersistence().get(selectQuery);
                int computersSuccess = totCountDO.size("WakeOnTaskResourceRel");

                tempCriteria = taskManCompCrit.and(crFailed);
                selectQuery.setCriteria(tempCriteria);
                totCountDO = SyMUtil.getPersistence().get(selectQuery);
                int computersFailed = totCountDO.size("WakeOnTaskResourceRel");

                // Example: a task with five managed computers, two of them succeeded, two
                // processing and one failed, gives totalComputers 5, computersProcessing 2,
                // computersSuccess 2 and computersFailed 1. If none failed, the computersFailed
                // key is left out.
                payload.put("totalComputers", totalComputers);
                if(computersProcessing>0){
                payload.put("computersProcessing", computersProcessing);
                }
                if(computersSuccess>0){
                payload.put("computersSuccess", computersSuccess);
                }
                if(computersFailed>0){
                payload.put("computersFailed", computersFailed);
                }
                // The cell text is just "--", and the client draws the counts from the payload.
                columnProperties.put("VALUE", "--");
                columnProperties.put("PAYLOAD", payload);
            }

            if (columnalais.equals("WakeOnTaskResourceRel.RESOURCE_ID")) {
                columnProperties.put("VALUE", "");
            }

            // SCHEDULE_TIME is not a table column. It shows the next run time that the scheduler
            // API reports for the row's scheduled task id, or "not available" when scheduling is
            // off.
            if (columnalais.equals("SCHEDULE_TIME")) {
                Boolean scheduleEnable = (Boolean) tableContext.getAssociatedPropertyValue("WakeOnConfiguration.ENABE_SCHEDULE");
                if (!scheduleEnable) {
                    columnProperties.put("VALUE", I18N.getMsg("dc.common.NOT_AVAILABLE"));
                } else {
                    Long taskID = (Long) tableContext.getAssociatedPropertyValue("ScheduledTaskDetails.TASK_ID");
                    Long nextTime = ApiFactoryProvider.getSchedulerAPI().getNextExecutionTimeForTask(taskID);
                    columnProperties.put("VALUE", Utils.getEventTime(nextTime));
                }
            }

            if (columnalais.equals("WakeOnNowResource.STATUS_UPDATE_TIME")) {
                String timeInString;
                Long timeValue = (Long) data;
                // A null time or -1 means no status update has been recorded yet, and the cell
                // shows "--".
                if(timeValue != null && !timeValue.equals(-1L)){
                    // Only an isExport value of "true", in any case, switches to the time-only
                    // format. Every other request gets the event-time format.
                    if (isExport != null && isExport.equalsIgnoreCase("true")) {
                        timeInString = Utils.getTime(timeValue);
                    }else{
                    	timeInString = Utils.getEventTime(timeValue);
                    }
					columnProperties.put("VALUE", timeInString);
                }else{
					columnProperties.put("VALUE", "--");
                }
            }

        } catch (Exception e) {
            // The exception is logged with its stack trace and not rethrown, so one bad cell
            // doesn't stop the rest of the table from rendering.
            logger.log(Level.SEVERE, "Exception in WolTaskDetailTransformer", e);
        }
    }

}
