package com.me.devicemanagement.framework.webclient.common;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import com.adventnet.client.components.table.web.TableViewModel;
import com.adventnet.client.view.web.ViewContext;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Helpers of the web console.
 */
public class DMWebClientCommonUtil {

    /**
     * The folder the web console is served from, ending in the separator as the servlet context's real path does:
     * the request's web application root, else the console's folder under the server home (webapps/DesktopCentral).
     */
    public static String getWebappsContextPath(HttpServletRequest request) {
        String path = request == null || request.getServletContext() == null ? null : request.getServletContext().getRealPath("/");
        if (path == null) {
            path = SyMUtil.getServerHomeDir() + File.separator + "webapps" + File.separator + "DesktopCentral";
        }
        return path.endsWith(File.separator) ? path : path + File.separator;
    }

    /** The values of the column (by its alias) in the rows of the view's current page, in row order; empty without rows. */
    public List getColumnValues(ViewContext viewCtx, String columnAlias) {
        ArrayList values = new ArrayList();
        Object model = viewCtx.getViewModel();
        if (model instanceof TableViewModel) {
            TableViewModel tableModel = (TableViewModel) model;
            int column = tableModel.getColumnIndex(columnAlias);
            for (int row = 0; column >= 0 && row < tableModel.getRowCount(); row++) {
                values.add(tableModel.getValueAt(row, column));
            }
        }
        return values;
    }

    /**
     * Puts the scheduler's next run time of each task on the view's current page into the view context
     * (transient state NEXT_EXEC_TIME: task id to time in ms, -1 when the task has no next run). The task
     * id is the column TaskDetails.TASK_ID, else ScheduledTaskDetails.TASK_ID.
     */
    public void setNextExecTimeinViewContext(ViewContext viewCtx) {
        List taskIDs = getColumnValues(viewCtx, "TaskDetails.TASK_ID");
        if (taskIDs.isEmpty()) {
            taskIDs = getColumnValues(viewCtx, "ScheduledTaskDetails.TASK_ID");
        }
        HashMap<Long, Long> nextExecTimes = new HashMap<>();
        for (Object taskID : taskIDs) {
            if (taskID != null) {
                Long id = Long.valueOf(taskID.toString());
                Long nextTime = ApiFactoryProvider.getSchedulerAPI().getNextExecutionTimeForTask(id);
                nextExecTimes.put(id, nextTime == null ? -1L : nextTime);
            }
        }
        viewCtx.setTransientState("NEXT_EXEC_TIME", nextExecTimes);
    }
}
