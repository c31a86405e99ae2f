/*
 * Rewrites the cells of remote shutdown tables into display text and client data. Each cell is
 * first rendered by the parent transformer. The column's property name and the view's unique id
 * then decide how the raw "VALUE" in the rendered attribute map is replaced with localized text,
 * and some columns also get a "PAYLOAD" entry (a JSONObject or a "1"/"0" string). Numeric
 * operation codes are turned into text by getOperationDescription, status codes become message
 * text plus a status word, and remarks may be message keys carrying arguments. If anything fails
 * while a cell is rendered, a warning is logged and the cell shows "--".
 */
package com.adventnet.sym.webclient.tools;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.sym.server.tools.RemoteShutdownUtil;
import com.adventnet.sym.server.util.SchedulerUtil;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.Utils;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class RemoteShutdownViewTransformer extends ToolsTransformer {

    private static final Logger OUT = Logger.getLogger("RemoteShutdownLogger");

     @Override
    public void renderHeader(TransformerContext tableContext){
        // The parent renders first so the map already holds a default value; only the checkbox
        // column, matched case-insensitively against its localized display name, then has its
        // header text blanked.
        super.renderHeader(tableContext);
        HashMap headerProperties = tableContext.getRenderedAttributes();
        String checkbox = tableContext.getDisplayName();
        if(checkbox.equalsIgnoreCase(I18N.getMsg("dc.common.CHECKBOX_COLUMN"))){
                headerProperties.put("VALUE", "");
        }
    }

    @Override
    public void renderCell(final TransformerContext tableContext) {
        // The whole cell is rendered inside one try, so a bad number, a failed cast or a null
        // value in any branch ends in the catch below, which shows "--" instead of breaking the
        // table.
        try {
            // Every branch below reads the "VALUE" that this parent call put into the map, so it
            // must run first.
            super.renderCell(tableContext);
            ViewContext viewContext = tableContext.getViewContext();
            HttpServletRequest request = viewContext.getRequest();
            // The view's unique id picks between renderings that differ per view for the same
            // column alias.
            String viewName = tableContext.getViewContext().getUniqueId();
            HashMap columnProperties = tableContext.getRenderedAttributes();
            String displyColumn = tableContext.getDisplayName();
            String columnalias = tableContext.getPropertyName();
            String value;
            if(displyColumn.equalsIgnoreCase(I18N.getMsg("dc.common.CHECKBOX_COLUMN"))){
                   columnProperties.put("VALUE", "");
            }
            // The first alias is compared case-insensitively, the other two exactly. A missing
            // value becomes -1, which getOperationDescription turns into "--"; for example "3"
            // becomes the restart text. A non-numeric string throws and the catch shows "--".
            if(columnalias.equalsIgnoreCase("ResourceShutdownStatus.LAST_OPERATION") || columnalias.equals("RmtShtdwnTaskToResourceRel.LAST_OPERATION") || columnalias.equals("RemoteShutdownTaskDetails.OPERATION")){
                String operation_str = (String) columnProperties.get("VALUE");
                int operationCode = -1;
                if (operation_str != null) {
                    operationCode = Integer.parseInt(operation_str);
                }
                value = getOperationDescription(operationCode);
                columnProperties.put("VALUE", value);
            }
            // Mode 2 shows the forced text and 1 the normal text; any other number, or no value,
            // shows "NA".
            if(columnalias.equalsIgnoreCase("RemoteShutdownTaskDetails.SHUTDOWN_MODE")){
                value = "NA";
                String mode_str = (String) columnProperties.get("VALUE");
                if (mode_str != null) {
                    int mode = Integer.parseInt(mode_str);
                    if (mode == 2) {
                        value = I18N.getMsg("dc.rc.addoreditshut.forced", new Object[0]);
                    } else if (mode == 1) {
                        value = I18N.getMsg("dc.common.NORMAL");
                    }
                }
                columnProperties.put("VALUE", value);
            }
            // -1 means no timeout and shows "NA", as does a missing value; any other number is
            // shown as it is, so "30" stays "30".
            if(columnalias.equals("RemoteShutdownTaskDetails.SHUTDOWN_TIMEOUT")){
            	 value = "NA";
                 String timeout_str = (String) columnProperties.get("VALUE");
                 if (timeout_str != null) {
                     int mode = Integer.parseInt(timeout_str);
                     if (mode == -1) {
                         value = "NA";
                     } else {
                         value = mode + "";
                     }
                 }
                 columnProperties.put("VALUE", value);
            }
            // Status comes in two forms. The scheduled-task views hold status words, while all
            // other views hold numeric codes, and the two are handled separately.
            if (columnalias.equals("RmtShtdwnTaskToResourceRel.STATUS") || columnalias.equals("ResourceShutdownStatus.STATUS") || columnalias.equals("TaskDetails.STATUS")) {
            	// Unless the word is RUNNING, COMPLETED, FAILED or SUSPENDED, the cell keeps the
            	// "scheduled" text. The raw word is passed on unchanged in the payload's "status"
            	// entry.
            	if("ScheduledShutdownTasks".equals(viewName) || "ScheduledShutdownTasksCGReportView".equals(viewName)){
            		JSONObject payload = new JSONObject();
                	value = I18N.getMsg("dc.wol.waketask.scheduled");
                    String status_str = (String) columnProperties.get("VALUE");
                    if("RUNNING".equals(status_str)){
                    	value = I18N.getMsg("dc.db.config.status.in_progress");
                    }else if("COMPLETED".equals(status_str)){
                    	value = I18N.getMsg("dc.common.COMPLETED");
                    }else if("FAILED".equals(status_str)){
                    	value = I18N.getMsg("dc.db.config.status.failed");
                    }else if("SUSPENDED".equals(status_str)){
                    	value = I18N.getMsg("dc.db.config.status.suspended");
                    }

                    columnProperties.put("VALUE", value);
                    payload.put("status", status_str);
                    columnProperties.put("PAYLOAD", payload);
            	}else{
            		// Codes 2, 4 and 5 all count as success and COMPLETED, 1 as running, 3 as
            		// failed and 99 as aborted. A null, a literal "--" or any other code leaves
            		// "--" and "UNDEFINED".
            		String taskStatus = "UNDEFINED";
                	JSONObject payload = new JSONObject();
                	value = "--";
                    String status_str = (String) columnProperties.get("VALUE");
                    if (status_str != null && !status_str.equals("--")) {
                        int status = Integer.parseInt(status_str);
                        if (status == 1) {
                            value = I18N.getMsg("dc.db.config.status.in_progress");
                            taskStatus = "RUNNING";
                        } else if (status == 2 || status == 4 || status == 5) {
                            value = I18N.getMsg("dc.common.SUCCESS");
                            taskStatus = "COMPLETED";
                        } else if (status == 3) {
                            value = I18N.getMsg("dc.db.config.status.failed");
                            taskStatus = "FAILED";
                        } else if (status == 99) {
                            value = I18N.getMsg("dc.common.ABORTED");
                            taskStatus = "ABORTED";
                        }
                    }
                    payload.put("status", taskStatus);
                    columnProperties.put("VALUE", value);
                    columnProperties.put("PAYLOAD", payload);
            	}

            }
            
            // In ScheduledShutdownTasks the payload is "1" or "0", depending on whether the
            // requesting user may access the task. In TempAddedCmptsInShutdown the cell is
            // blanked. Other views leave the id as it is.
            if(columnalias.equals("CmptsAddedForShutdownTask.COMPUTER_ID") || columnalias.equals("TaskDetails.TASK_ID")){
            	String taskId = (String) columnProperties.get("VALUE");
            	if("ScheduledShutdownTasks".equals(viewName)){
            		if(RemoteShutdownUtil.getInstance().isTaskAccessibleForUser(taskId, request)) {
            			columnProperties.put("PAYLOAD", "1");
            		} else {
            			columnProperties.put("PAYLOAD", "0");
            		}
            	}else if("TempAddedCmptsInShutdown".equals(viewName)){
            		columnProperties.put("VALUE", "");
            	}
            }

            // The remarks cell shows either the shutdown's own remarks or an agent-install-failure
            // message built from the managed computer's columns.
            if (columnalias.equals("ResourceShutdownStatus.REMARKS")) {
                boolean isShutdownRemarks = false;
                
                String isExport = request.getParameter("isExport");
                String value2 = (String)tableContext.getPropertyValue();
                Long statusTime = (Long)tableContext.getAssociatedPropertyValue("ResourceShutdownStatus.STATUS_UPDATE_TIME");
                Integer lastOperation = (Integer)tableContext.getAssociatedPropertyValue("ResourceShutdownStatus.LAST_OPERATION");
                
                Long mcStatusTime = (Long)tableContext.getAssociatedPropertyValue("ManagedComputer.STATUS_UPDATED_TIME");
                Integer mcInstallStatus = (Integer)tableContext.getAssociatedPropertyValue("ManagedComputer.INSTALLATION_STATUS");
                value = "--";
                // With no status time on the managed computer, the shutdown's own remarks are
                // used.
                if(mcStatusTime == null) {
                    isShutdownRemarks = true;
                }else if((mcInstallStatus == 29) && ((statusTime == null) || (statusTime < mcStatusTime))) {
                    isShutdownRemarks = false;
                    int operationCode = lastOperation==null ? -1 : lastOperation;
                    value = I18N.getMsg("dc.tools.shutdown.agent_install_failure", new Object[]{getOperationDescription(operationCode)});
                } else {
                    isShutdownRemarks = true;
                }
                if(isShutdownRemarks) {
                	// With null remarks the cell keeps whatever the parent rendered, while the
                	// payload below gets "--".
                	if (value2 != null) {
                		// Remarks may hold an i18n key and comma-separated arguments joined by "@@@"
                		if (value2.contains("@@@")) {
                            // For example "key@@@a,b" looks up "key" with the arguments "a" and
                            // "b". Only the first two pieces of the split are used.
                            String transFormString[] = value2.split("@@@");
                            String[] parameters = transFormString[1].split(",");
                            value = I18N.getMsg(transFormString[0], parameters);
                        } else {
                            value = I18N.getMsg(value2, new Object[0]);
                        }
                		columnProperties.put("VALUE", value);
                	}
                }else {
                    // In normal page rendering the failure text is left out of the cell and sent
                    // only in the payload; in an export, which has the isExport parameter, it is
                    // written into the cell.
                    if (isExport == null) {
                    	columnProperties.put("VALUE", "");
                    }else {
                    		columnProperties.put("VALUE", value);
                    }
                }
                // The payload always carries the text that was chosen, even when the cell itself
                // was blanked.
                JSONObject payload = new JSONObject();
                payload.put("mcRemarks", value);
                columnProperties.put("PAYLOAD", payload);
                }

            // In non-export requests, the name columns are rendered by SYMClientUtil with the
            // managed computer's resource id as a string, or null when the id is absent.
            if(columnalias.equals("Resource.NAME") || columnalias.equals("ManagedComputer.FULL_NAME") || columnalias.equals("ContainerADObjectRel.NAME")) {
                String isExport = request.getParameter("isExport");
                if(isExport == null) {
                	Object data = tableContext.getPropertyValue();
                    Long resIdLong = (Long)tableContext.getAssociatedPropertyValue("ManagedComputer.RESOURCE_ID");
                    String resourceId = resIdLong == null == true ? null : resIdLong.toString();
                    JSONObject payload = new JSONObject();
                	SYMClientUtil.renderResourceActionEmber(tableContext, columnProperties, data, resourceId, payload);
                }
            }

            // The remarks value is treated as a message key. In CmptsAddedInShutdownTask, a status
            // of 99 (the code shown as aborted above) also sends the translated remarks as
            // "taskRemarks".
            if (columnalias.equals("RmtShtdwnTaskToResourceRel.REMARKS")) {
                String remarks = (String) tableContext.getAssociatedPropertyValue("RmtShtdwnTaskToResourceRel.REMARKS");
                if (remarks != null) {
                    remarks = I18N.getMsg(remarks, new Object[0]);
                    columnProperties.put("VALUE", remarks);
                }
                if ("CmptsAddedInShutdownTask".equalsIgnoreCase(viewName)) {
                    Integer status = (Integer) tableContext.getAssociatedPropertyValue("RmtShtdwnTaskToResourceRel.STATUS");
                    if (status == 99) {
                        JSONObject payload = new JSONObject();
                        payload.put("taskRemarks", remarks);
                        columnProperties.put("PAYLOAD", payload);
                    }
                }
            }

            // The repeat frequency comes from the associated column and is localized by
            // SchedulerUtil.
            if (columnalias.equals("ScheduledTaskDetails.REPEAT_FREQUENCY")) {
                String frequency = (String) tableContext.getAssociatedPropertyValue("ScheduledTaskDetails.REPEAT_FREQUENCY");
                String repeatFreq_i18n = SchedulerUtil.getI18nValforRepeatFreq(frequency);
                columnProperties.put("VALUE", repeatFreq_i18n);
            }
            // SCHEDULE_TIME is a computed column: the scheduler API returns the task's next run
            // time, which Utils.getEventTime then formats.
            if (columnalias.equals("SCHEDULE_TIME")) {
                Long taskID = (Long) tableContext.getAssociatedPropertyValue("TaskDetails.TASK_ID");
                Long nextTime = ApiFactoryProvider.getSchedulerAPI().getNextExecutionTimeForTask(taskID);
                columnProperties.put("VALUE", Utils.getEventTime(nextTime));
            }
            // Only in the CG report view does the task name get a payload holding the name and a
            // link to the schedule page. The task id and platform are URL-encoded with IAMEncoder
            // before being put into the path and the query string.
            if("TaskDetails.TASKNAME".equals(columnalias) && "ScheduledShutdownTasksCGReportView".equals(viewName)){
            	String taskName = tableContext.getPropertyValue().toString();
            	String taskID = tableContext.getAssociatedPropertyValue("TaskDetails.TASK_ID").toString();
            	String platformID = tableContext.getAssociatedPropertyValue("RemoteShutdownTaskDetails.TASK_OS_PLATFORM").toString();
            	columnProperties.put("VALUE", taskName);
            	JSONObject payload = new JSONObject();
				payload.put("deploymentName", taskName);
				payload.put("redirectLink", "/webclient#/uems/tools/remote-shutdown/schedule-shutdown/"+IAMEncoder.encodeURL(taskID)+"?platform="+IAMEncoder.encodeURL(platformID));
				columnProperties.put("PAYLOAD", payload);
            }
        } catch (Exception ex) {
            // Only "VALUE" is reset here, so a "PAYLOAD" set earlier in the same call stays in the
            // map.
            OUT.log(Level.WARNING, "RemoteShutdownViewTransformer: Exception occured while rendering cell value for remote shutdown views", ex);
            HashMap columnProperties = tableContext.getRenderedAttributes();
            columnProperties.put("VALUE", "--");
        }
    }

    /**
     * Codes 1 to 9 map to log off current user, shutdown, restart, hibernate, stand by, lock, log
     * off all, log off inactive and log off specific users. Any other code, including the -1 used
     * for missing values, gives "--". Its callers are inside renderCell's try, so an exception it
     * throws is caught there.
     */
    private String getOperationDescription(int operationCode) throws Exception {
        String opDesc = "--";
        switch (operationCode) {
            case 1: {
                opDesc = I18N.getMsg("dc.rc.shutdown.logoffcurstr", new Object[0]);
                break;
            }
            case 2: {
                opDesc = I18N.getMsg("dc.common.SHUTDOWN", new Object[0]);
                break;
            }
            case 3: {
                opDesc = I18N.getMsg("dc.common.RESTART", new Object[0]);
                break;
            }
            case 4: {
                opDesc = I18N.getMsg("dc.common.HIBERNATE", new Object[0]);
                break;
            }
            case 5: {
                opDesc = I18N.getMsg("dc.common.STAND_BY", new Object[0]);
                break;
            }
            case 6: {
                opDesc = I18N.getMsg("dc.rc.addoreditshut.lockComps");
                break;
            }
            case 7: {
                opDesc = I18N.getMsg("dc.rc.shutdown.logoffallstr", new Object[0]);
                break;
            }
            case 8: {
                opDesc = I18N.getMsg("dc.rc.shutdown.logoffinactivestr", new Object[0]);
                break;
            }
            case 9: {
                opDesc = I18N.getMsg("dc.rc.shutdown.logoffspecificstr", new Object[0]);
            }
        }
        return opDesc;
    }
}
