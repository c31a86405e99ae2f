/*
 * Counts the current customer's inventoried computers by antivirus state for the data protection
 * dashboard. A single query joins each computer to its Resource row, which the customer filter
 * needs, and left-joins its antivirus product rows. The rows are then grouped per computer in
 * memory. Each computer is ranked by its best product, and the four counts plus their sum go into
 * the returned map.
 */
package com.adventnet.sym.webclient.admin.dpo;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The console's data protection dashboard graphs, from the computers' inventory of the current
 * customer (every customer when none is chosen).
 */
public class DPODashboardUtil {

    private static final Logger LOGGER = Logger.getLogger("SecurityLogger");

    /**
     * The antivirus state of the inventoried computers (InvComputer), each counted once by its
     * best antivirus (InvAntivirusStatus): "protected" (protection Enabled and Up to Date),
     * "not_up_to_date" (Enabled, not up to date), "disabled" (no product enabled), "no_antivirus"
     * (none reported), and "TOTAL".
     */
    public static HashMap<String, Long> getAntivirusStatus() {
        HashMap<String, Long> status = new HashMap<String, Long>();
        long protectedCount = 0, notUpToDate = 0, disabled = 0, noAntivirus = 0;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("InvComputer"));
            query.addJoin(new Join("InvComputer", "Resource", new String[]{"COMPUTER_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            // The left join keeps computers that have no antivirus row at all; they end with best
            // 0 and are counted as no_antivirus.
            query.addJoin(new Join("InvComputer", "InvAntivirusStatus", new String[]{"COMPUTER_ID"}, new String[]{"COMPUTER_ID"}, Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn("InvComputer", "COMPUTER_ID"));
            query.addSelectColumn(Column.getColumn("InvAntivirusStatus", "*"));
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            if (customerID != null) {
                // Without a chosen customer no criteria is set, so computers of every customer are
                // counted.
                query.setCriteria(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
            }
            DataObject computers = SyMUtil.getPersistence().get(query);
            Set<Object> seen = new HashSet<Object>();
            Iterator rows = computers.getRows("InvComputer");
            while (rows.hasNext()) {
                Object computerID = ((Row) rows.next()).get("COMPUTER_ID");
                // Set.add returns false for an id already seen, so a computer that shows up in
                // more than one InvComputer row is counted only once.
                if (!seen.add(computerID)) {
                    continue;
                }
                int best = 0;
                // Filters this computer's products out of the already fetched DataObject in
                // memory; no further query runs.
                Iterator products = computers.getRows("InvAntivirusStatus", new Criteria(Column.getColumn("InvAntivirusStatus", "COMPUTER_ID"), computerID, QueryConstants.EQUAL));
                while (products.hasNext()) {
                    Row product = (Row) products.next();
                    // String.valueOf turns a missing status into "null", so a product with no
                    // status counts as not enabled; the comparison ignores case.
                    boolean enabled = "Enabled".equalsIgnoreCase(String.valueOf(product.get("PROTECTION_STATUS")));
                    boolean upToDate = "Up to Date".equalsIgnoreCase(String.valueOf(product.get("LICENSE_STATUS")));
                    // Ranks a product 3 when enabled and up to date, 2 when enabled only, and 1
                    // otherwise, keeping the highest. For example, products ranked 2 and 1 give
                    // best 2, so the computer is counted as not_up_to_date.
                    best = Math.max(best, enabled ? (upToDate ? 3 : 2) : 1);
                }
                if (best == 3) {
                    protectedCount++;
                } else if (best == 2) {
                    notUpToDate++;
                } else if (best == 1) {
                    disabled++;
                } else {
                    // best is still 0 only when the loop saw no product row for this computer.
                    noAntivirus++;
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot read the antivirus state of the computers", ex);
        }
        // Filled after the try, so a failed read still returns all five keys. Counts made before
        // the failure are kept, and TOTAL is always their sum.
        status.put("protected", protectedCount);
        status.put("not_up_to_date", notUpToDate);
        status.put("disabled", disabled);
        status.put("no_antivirus", noAntivirus);
        status.put("TOTAL", protectedCount + notUpToDate + disabled + noAntivirus);
        return status;
    }
}
