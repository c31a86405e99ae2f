/*
 * Selects the old history rows in memory because the evaluation time is stored as text. It then
 * collects their RuleToDeviceStatus links and hands both row lists to backupAndDelete. The
 * customerId used to find the rules is inherited.
 */
package com.me.mdm.server.backup.moduleimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.me.mdm.server.util.CalendarUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Backs up and removes the customer's old device alert history: the RuleStatusHistory rows of
 * the customer's rules (RuleEngine) evaluated before the cutoff, with their device links
 * (RuleToDeviceStatus).
 */
public class DeviceAlertsHistoryDataBackup extends HistoryDataBackup {

    @Override
    protected void backupOldRows(long cutoffTime) throws Exception {
        List<Object> ruleIds = new ArrayList<Object>();
        // Collects the customer's rule ids; all history is reached through these rules.
        Iterator rules = DataAccess.get("RuleEngine", new Criteria(Column.getColumn("RuleEngine", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)).getRows("RuleEngine");
        while (rules.hasNext()) {
            ruleIds.add(((Row) rules.next()).get("RULE_ID"));
        }
        // The cutoff is formatted as text so it can be compared with the stored evaluation times.
        String cutoff = CalendarUtil.getInstance().getDateAsString(cutoffTime, new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ"));
        List<Row> oldRows = new ArrayList<Row>();
        List<Object> historyIds = new ArrayList<Object>();
        // With no rules, no history is queried and both lists passed on stay empty.
        if (!ruleIds.isEmpty()) {
            Iterator rows = DataAccess.get("RuleStatusHistory", new Criteria(Column.getColumn("RuleStatusHistory", "RULE_ID"), ruleIds.toArray(), QueryConstants.IN)).getRows("RuleStatusHistory");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                // RULE_EVALUATED_TIME holds the device's ISO time text; it is compared as text, as the alert views compare it
                Object evaluated = row.get("RULE_EVALUATED_TIME");
                // Rows with no evaluation time are kept; the comparison is strict, so a time equal
                // to the cutoff is kept as well.
                if (evaluated != null && evaluated.toString().compareTo(cutoff) < 0) {
                    oldRows.add(row);
                    historyIds.add(row.get("RULE_STATUS_HISTORY_ID"));
                }
            }
        }
        List<Row> linkRows = new ArrayList<Row>();
        if (!historyIds.isEmpty()) {
            // Links are fetched only for the history rows chosen above.
            Iterator links = DataAccess.get("RuleToDeviceStatus", new Criteria(Column.getColumn("RuleToDeviceStatus", "RULE_STATUS_HISTORY_ID"), historyIds.toArray(), QueryConstants.IN)).getRows("RuleToDeviceStatus");
            while (links.hasNext()) {
                linkRows.add((Row) links.next());
            }
        }
        // The link rows are handled before the history rows they refer to through
        // RULE_STATUS_HISTORY_ID.
        backupAndDelete("RuleToDeviceStatus", "RULE_STATUS_HISTORY_ID", linkRows);
        backupAndDelete("RuleStatusHistory", "RULE_STATUS_HISTORY_ID", oldRows);
    }
}
