/*
 * Turns the rows of an event-log query into a list of EventLogAPIModel objects, one per row.
 * EventLogApiUtil builds the query from the limit and module filters, and DMDataSetWrapper runs
 * it. Each row's columns are then passed, together with a fresh model, to EventLogApiUtil helpers
 * for module, event type, remarks and user name. The event time is formatted here with SyMUtil.
 * Any exception on the way is logged and replaced by an APIException carrying code GENERIC0005.
 */
package com.me.ems.framework.common.api.v1.eventlog.service;

import com.adventnet.ds.query.DMDataSetWrapper;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.common.api.utils.EventLogApiUtil;
import com.me.ems.framework.common.api.v1.eventlog.model.EventLogAPIModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EventLogAPIService
{
        private static final Logger LOGGER = Logger.getLogger(EventLogAPIService.class.getName());

        /**
         * Rows are read in the order the query returns them, so the list keeps that order; when no
         * row matches, the list is empty. majorModule is used twice: once to build the query and
         * once for every row when the module label is resolved.
         */
        public List<EventLogAPIModel> getNRecentEventLogs(final Integer limit, String majorModule, String otherModules) throws APIException
        {
                try
                {
                        DMDataSetWrapper dmDataSetWrapper = DMDataSetWrapper.executeQuery(EventLogApiUtil.getEventLogQuery(limit, majorModule, otherModules));
                        List<EventLogAPIModel> eventLogModelList = new ArrayList();
                        while (dmDataSetWrapper.next())
                        {
                                EventLogAPIModel eventLogModel = new EventLogAPIModel();
                                String subModule = (String) dmDataSetWrapper.getValue("SUB_MODULE_LABEL");
                                String module = (String) dmDataSetWrapper.getValue("EVENT_MODULE_LABEL");
                                EventLogApiUtil.getEventLogModule(module, subModule, majorModule, eventLogModel);

                                Integer eventType = (Integer) dmDataSetWrapper.getValue("EVENT_TYPE");
                                EventLogApiUtil.getEventType(eventType, eventLogModel);

                                String eventRemarks = (String) dmDataSetWrapper.getValue("EVENT_REMARKS");
                                String eventRemarksArgs = (String) dmDataSetWrapper.getValue("EVENT_REMARKS_ARGS");
                                EventLogApiUtil.getEventRemarks(eventRemarks, eventRemarksArgs, eventLogModel);

                                String userName = (String) dmDataSetWrapper.getValue("LOGON_USER_NAME");
                                EventLogApiUtil.getUserName(userName, eventLogModel);

                                // EVENT_TIMESTAMP is read as a Long and passed to new Date(long),
                                // so it is taken as epoch milliseconds; a null value fails on
                                // unboxing and ends in the catch below.
                                Long eventTimeStamp = (Long) dmDataSetWrapper.getValue("EVENT_TIMESTAMP");
                                eventLogModel.setEventTime(SyMUtil.getDateTimeString(new Date(eventTimeStamp)));
                                eventLogModelList.add(eventLogModel);
                        }
                        return eventLogModelList;
                }
                catch (Exception exception)
                {
                        // Any failure, including a column cast that does not match, is only logged
                        // with its cause; callers get nothing but the code GENERIC0005.
                        LOGGER.log(Level.SEVERE, "Exception in getNRecentEventLogs", exception);
                        throw new APIException("GENERIC0005");
                }
        }

}
