/*
 * Static helpers that build the event-log query and fill an EventLogAPIModel from the values of
 * each returned row. getEventLogQuery joins EventCode to EventLog with an inner join and to
 * CustomerEventLog with a left join, keeps only the requested modules, sorts newest first and caps
 * the row count. Each of the other methods takes one or two raw column values and sets one model
 * field: the module label, a localized event type, HTML-encoded remarks, or the display user name.
 * They share no state, so callers may apply them in any order per row.
 */
package com.me.ems.framework.common.api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.iam.xss.IAMEncoder;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.v1.eventlog.model.EventLogAPIModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class EventLogApiUtil {

    /**
     * A case-insensitive match against majorModule means the row belongs to the main module, so
     * the finer sub-module label is shown instead; for example, module "Patch" with majorModule
     * "patch" sets subModule. A null module throws NullPointerException.
     */
    public static void getEventLogModule(String module, String subModule, String majorModule, EventLogAPIModel eventLogModel) {
        if (module.equalsIgnoreCase(majorModule)) {
            eventLogModel.setModule(subModule);
        } else {
            eventLogModel.setModule(module);
        }
    }

    /**
     * Codes 1, 2 and 3 map to error, information and warning messages, and any other number maps
     * to the not-available message; a null eventType throws NullPointerException from equals.
     */
    public static void getEventType(Integer eventType, EventLogAPIModel eventLogModel) throws Exception {
        String value = "";
        if (eventType.equals(new Integer(1))) {
            value = I18N.getMsg("dc.common.ERROR");
        } else if (eventType.equals(new Integer(2))) {
            value = I18N.getMsg("dc.common.INFORMATION");
        } else if (eventType.equals(new Integer(3))) {
            value = I18N.getMsg("dc.common.WARNING");
        } else {
            value = I18N.getMsg("dc.common.NOT_AVAILABLE");
        }
        eventLogModel.setEventType(value);
    }

    public static void getEventRemarks(String eventRemarks, String eventRemarksArgs, EventLogAPIModel eventLogModel) {
        String encodedRemarksArgs = "";
        if (eventRemarksArgs != null) {
            // Arguments are joined with "@@@", so each piece is HTML-encoded on its own and the
            // pieces are rejoined with the same delimiter, leaving the delimiter itself unencoded
            // for transformRemarks to split. With null arguments an empty string is passed
            // instead.
            String[] tempRemarksArgs = eventRemarksArgs.split("@@@");
            encodedRemarksArgs = DMIAMEncoder.encodeHTML(tempRemarksArgs[0]);
            for (int i = 1; i < tempRemarksArgs.length; i++) {
                encodedRemarksArgs = encodedRemarksArgs + "@@@" + DMIAMEncoder.encodeHTML(tempRemarksArgs[i]);
            }
        }
        eventLogModel.setRemarks(I18NUtil.transformRemarks(eventRemarks, encodedRemarksArgs));
    }

    public static SelectQuery getEventLogQuery(int limit, String majorModule, String otherModule) {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EventCode"));
        selectQuery.addJoin(new Join("EventCode", "EventLog", new String[] { "EVENT_ID" }, new String[] { "EVENT_ID" }, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("EventLog", "CustomerEventLog", new String[] { "EVENT_LOG_ID" }, new String[] { "EVENT_LOG_ID" }, Join.LEFT_JOIN));

        // otherModule is a comma-separated list whose entries are each SQL-encoded, and
        // majorModule is always appended last, so the IN list is never empty; for example, "A,B"
        // with "C" yields A, B, C.
        List<String> modules = new ArrayList<>();
        if (!SyMUtil.isStringEmpty(otherModule)) {
            String[] otherModuleArr = otherModule.split(",");
            modules = Arrays.stream(otherModuleArr).map(x -> IAMEncoder.encodeSQLForNonPatternContext(x)).collect(Collectors.toList());
        }
        modules.add(DMIAMEncoder.encodeSQLForNonPatternContext(majorModule));
        selectQuery.setCriteria(new Criteria(new Column("EventCode", "EVENT_MODULE"), modules.toArray(), QueryConstants.IN, false));

        selectQuery.addSelectColumn(new Column("EventLog", "EVENT_LOG_ID"));
        selectQuery.addSelectColumn(new Column("EventLog", "EVENT_TIMESTAMP"));
        selectQuery.addSelectColumn(new Column("EventLog", "EVENT_REMARKS"));
        selectQuery.addSelectColumn(new Column("EventLog", "EVENT_REMARKS_ARGS"));
        selectQuery.addSelectColumn(new Column("EventLog", "LOGON_USER_NAME"));
        selectQuery.addSelectColumn(new Column("EventCode", "EVENT_ID"));
        selectQuery.addSelectColumn(new Column("EventCode", "EVENT_MODULE"));
        selectQuery.addSelectColumn(new Column("EventCode", "EVENT_MODULE_LABEL"));
        selectQuery.addSelectColumn(new Column("EventCode", "SUB_MODULE"));
        selectQuery.addSelectColumn(new Column("EventCode", "SUB_MODULE_LABEL"));
        selectQuery.addSelectColumn(new Column("EventCode", "EVENT_TYPE"));

        // false sorts by timestamp descending, so Range(0, limit) returns the newest limit rows
        // from offset zero.
        SortColumn sortColumn = new SortColumn(new Column("EventLog", "EVENT_TIMESTAMP"), false);
        selectQuery.addSortColumn(sortColumn);
        Range range = new Range(0, limit);
        selectQuery.setRange(range);
        return selectQuery;
    }

    public static void getUserName(String userName, EventLogAPIModel eventLogModel) {
        // The stored login name is replaced by whatever the auth API returns for event-log
        // display.
        userName = ApiFactoryProvider.getAuthUtilAccessAPI().getUserNameForEventLog(userName);
        eventLogModel.setUserName(userName);
    }

}
