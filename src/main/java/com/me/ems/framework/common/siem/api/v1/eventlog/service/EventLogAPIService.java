/*
 * Marks the request with a "SiemApi" attribute and only then resolves the named view's ViewContext
 * from that request. It then passes both to EventLogAPIUtil.getEventLog and returns that model,
 * which holds either the rows or the error details.
 */
package com.me.ems.framework.common.siem.api.v1.eventlog.service;

import com.adventnet.client.view.web.ViewContext;
import com.me.ems.framework.common.siem.api.v1.eventlog.core.EventLogAPIUtil;
import com.me.ems.framework.common.siem.api.v1.eventlog.model.ActionLogAPIModel;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class EventLogAPIService {
    private static final Logger LOGGER = Logger.getLogger(EventLogAPIService.class.getName());

    public static ActionLogAPIModel mickeyViewToJSON (String viewName,HttpServletRequest request) {
		request.setAttribute("SiemApi","true");
		ViewContext vc = ViewContext.getViewContext(viewName, request);
		return EventLogAPIUtil.getEventLog(vc, request);
    }
}
