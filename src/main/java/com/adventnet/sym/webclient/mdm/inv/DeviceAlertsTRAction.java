/*
 * Builds the filter for the device alerts list from fixed status and rule criteria plus optional
 * request parameters: alert type, a day range on RULE_EVALUATED_TIME, and a single device id. The
 * combined criteria are built fresh, without the criteria already on the query, and set on it
 * before the parent setCriteria runs.
 */
package com.adventnet.sym.webclient.mdm.inv;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.webclient.mdm.MDMEmberTableRetrieverAction;
import com.me.mdm.server.util.CalendarUtil;

import java.text.SimpleDateFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DeviceAlertsTRAction extends MDMEmberTableRetrieverAction {

    public Logger logger = Logger.getLogger(DeviceListTRAction.class.getName());

    @Override
    public void setCriteria(SelectQuery query, ViewContext viewCtx) {
        try {
            // Base filter, all required: MANAGED_STATUS 2, RULE_STATUS 802 and RULE_CRITERIA_TYPE
            // 3.
            Criteria deviceEnrolledCri=new Criteria(new Column("ManagedDevice", "MANAGED_STATUS"),2,QueryConstants.EQUAL,false);
            Criteria ruleTypeCri = new Criteria(new Column("RuleCriteria","RULE_CRITERIA_TYPE"),3,QueryConstants.EQUAL,false);
            Criteria ruleStatusCri = new Criteria(new Column("RuleStatusHistory","RULE_STATUS"),802,QueryConstants.EQUAL,false);   
            Criteria criteria = deviceEnrolledCri.and(ruleStatusCri).and(ruleTypeCri);
            HttpServletRequest request = viewCtx.getRequest();
            String deviceId = request.getParameter("deviceId");
            String alertStartTime = request.getParameter("alertStartTime");
            String alertEndTime = request.getParameter("alertEndTime");
            String alertType = request.getParameter("alertType");
            // A missing alertType or "all" skips the type filter; any other value must parse as an
            // int, or the NumberFormatException abandons the whole block.
            if (alertType!=null && !alertType.equalsIgnoreCase("all")) {
                Criteria alertTypeCri = new Criteria(new Column("DeviceAlertRuleCriteria","ALERT_TYPE"),Integer.parseInt(alertType),QueryConstants.EQUAL,false);
                criteria = criteria.and(alertTypeCri);
            }
            
            if (alertStartTime != null && !alertStartTime.isEmpty()) {
                // Dates are day-only and parsed in the JVM's default time zone; the bounds are
                // then written as ISO timestamps with a zone offset for comparison with
                // RULE_EVALUATED_TIME.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                long start = 0;
                long end = 0;
                Criteria alertTimeCri;

                start = sdf.parse(alertStartTime).getTime();
                if (alertEndTime != null && !alertEndTime.isEmpty()) {
                    // end date is inclusive: extend to the start of the following day
                    end = sdf.parse(alertEndTime).getTime()+(24 * 60 * 60 * 1000);
                    // Lower bound inclusive, upper bound exclusive, so a range ending on day D
                    // matches everything up to midnight starting the next day.
                    alertTimeCri = new Criteria(new Column("RuleStatusHistory", "RULE_EVALUATED_TIME"), CalendarUtil.getInstance().getDateAsString(start, new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ")), QueryConstants.GREATER_EQUAL).and(new Criteria(new Column("RuleStatusHistory", "RULE_EVALUATED_TIME"), CalendarUtil.getInstance().getDateAsString(end, new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ")), QueryConstants.LESS_THAN));
                } else {
                    // With no end date the range is open-ended from midnight of the start day.
                    alertTimeCri = new Criteria(new Column("RuleStatusHistory", "RULE_EVALUATED_TIME"), CalendarUtil.getInstance().getDateAsString(start, new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ")), QueryConstants.GREATER_EQUAL);
                }

                criteria = criteria.and(alertTimeCri);
            }
            if (deviceId != null) {
                long resourceId = Long.parseLong(deviceId);
                // The device filter passes the literal 0 as its comparison argument.
                criteria = criteria.and(Column.getColumn("ManagedDevice", "RESOURCE_ID"), resourceId, 0);
            }
            query.setCriteria(criteria);
        } catch (Exception ex) {
            // On any failure above, such as a bad date or number, no criteria are set here, yet
            // the parent setCriteria still runs.
            logger.log(Level.SEVERE, "Exception in DeviceAlertTRAction ", ex);
        }
        super.setCriteria(query, viewCtx);
    }
}
