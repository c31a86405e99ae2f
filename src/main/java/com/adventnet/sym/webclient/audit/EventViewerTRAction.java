package com.adventnet.sym.webclient.audit;

import com.adventnet.client.components.table.web.DMViewRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * The action log (event viewer) views: the request's common filters on the events (EventLog),
 * added to the criteria the view already holds. user: events logged by that login name ("all" or
 * empty: everyone's); startDate and endDate: the days from one to the other (in the event viewer's
 * date format), else days: the last that many days; resourceID: events about that computer
 * (ResourceEventLogRel). Then the view's search.
 */
public class EventViewerTRAction extends DMViewRetrieverAction {

    private static final Logger LOGGER = Logger.getLogger(EventViewerTRAction.class.getName());

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        HttpServletRequest request = viewCtx.getRequest();
        Criteria criteria = null;
        try {
            String user = request.getParameter("user");
            if (isGiven(user) && !"all".equalsIgnoreCase(user)) {
                criteria = and(criteria, new Criteria(Column.getColumn("EventLog", "LOGON_USER_NAME"), user, QueryConstants.EQUAL, false));
            }
            String startDate = request.getParameter("startDate");
            String endDate = request.getParameter("endDate");
            String days = request.getParameter("days");
            if (isGiven(startDate) && isGiven(endDate)) {
                criteria = and(criteria, com.me.devicemanagement.framework.webclient.audit.EventViewerTRAction.getTimeRangeCriteria("EventLog", "EVENT_TIMESTAMP", startDate, endDate));
            } else if (isGiven(days) && !"all".equalsIgnoreCase(days)) {
                long from = System.currentTimeMillis() - Long.parseLong(days.trim()) * DAY_MILLIS;
                criteria = and(criteria, new Criteria(Column.getColumn("EventLog", "EVENT_TIMESTAMP"), from, QueryConstants.GREATER_EQUAL));
            }
            String resourceID = request.getParameter("resourceID");
            if (isGiven(resourceID)) {
                Long resource = Long.valueOf(resourceID.trim());
                selectQuery.addJoin(new Join("EventLog", "ResourceEventLogRel", new String[]{"EVENT_LOG_ID"}, new String[]{"EVENT_LOG_ID"}, Join.INNER_JOIN));
                criteria = and(criteria, new Criteria(Column.getColumn("ResourceEventLogRel", "RESOURCE_ID"), resource, QueryConstants.EQUAL));
            }
        } catch (RuntimeException ex) {
            LOGGER.log(Level.WARNING, "Event viewer filters of the request left out", ex);
            criteria = null;
        }
        if (criteria != null) {
            selectQuery.setCriteria(and(selectQuery.getCriteria(), criteria));
        }
        super.setCriteria(selectQuery, viewCtx);
    }

    private static boolean isGiven(String value) {
        return value != null && !value.trim().isEmpty();
    }

    private static Criteria and(Criteria first, Criteria second) {
        return first == null ? second : first.and(second);
    }
}
