/*
 * Recounts the hardware summaries for the hardware that a scan's audit entries name.
 * updateHWSummary collects the distinct HARDWARE_IDs and runs one joined query over
 * InvHWComponent. The rows are grouped, for each hardware, into sets of computers: all computers,
 * those in the given domain, those in the given branch office, and those under each login. Each
 * set size is then written through store, which adds or updates the summary row, or deletes it
 * when the count is 0. Domain rows are written only when domainProps has a RESOURCE_ID, branch
 * rows only when a branch office ID is given, and technician rows only outside MSP. Errors are
 * logged and not thrown.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * After a scan, the hardware it added or removed (the audit entries' HARDWARE_ID) is counted again: on how many
 * managed computers each is found in all (InvHWSummary), in the computer's domain (InvHWDomainSummary), in its
 * remote office (InvHWBranchSummary) and, without MSP, among each technician's computers (InvTechHWSummary).
 */
public class InvHWSummaryUtil {

    private static Logger logger = Logger.getLogger("InventoryLog");

    /**
     * Each audit entry is parsed again from its toString, so entries can be JSONObjects or JSON
     * strings; entries without HARDWARE_ID are ignored.
     */
    public void updateHWSummary(JSONArray auditList, Long branchOfficeID, Properties domainProps) {
        try {
            List<Long> hardwareIDs = new ArrayList<>();
            for (int i = 0; i < auditList.length(); i++) {
                JSONObject entry = new JSONObject(auditList.get(i).toString());
                if (entry.has("HARDWARE_ID")) {
                    Long hardwareID = Long.valueOf(entry.get("HARDWARE_ID").toString());
                    if (!hardwareIDs.contains(hardwareID)) {
                        hardwareIDs.add(hardwareID);
                    }
                }
            }
            // When no hardware ID is found, nothing is queried or written.
            if (hardwareIDs.isEmpty()) {
                return;
            }
            // The name is used to match query rows and the ID is used to key the summary row; if
            // domainProps has a RESOURCE_ID but no NAME, no row matches, the count is 0, and store
            // removes that domain row.
            String domainName = domainProps == null || domainProps.get("NAME") == null ? null : domainProps.get("NAME").toString();
            Long domainID = domainProps == null || domainProps.get("RESOURCE_ID") == null ? null : Long.valueOf(domainProps.get("RESOURCE_ID").toString());
            boolean perTechnician = !CustomerInfoUtil.getInstance().isMSP();
            Map<Long, Set<Long>> all = new HashMap<>();
            Map<Long, Set<Long>> inDomain = new HashMap<>();
            Map<Long, Set<Long>> inBranch = new HashMap<>();
            Map<Long, Map<Long, Set<Long>>> perTech = new HashMap<>();
            // Every ID starts with empty sets, so hardware found on no computer gets a count of 0
            // and its summary rows are removed.
            for (Long hardwareID : hardwareIDs) {
                all.put(hardwareID, new HashSet<>());
                inDomain.put(hardwareID, new HashSet<>());
                inBranch.put(hardwareID, new HashSet<>());
                perTech.put(hardwareID, new HashMap<>());
            }
            SelectQuery query = new SelectQueryImpl(Table.getTable("InvHWComponent"));
            // The inner joins keep only computers that have ManagedComputer and Resource rows; the
            // left joins keep computers with no branch or no mapped login, whose columns 4 and 5
            // are then null.
            query.addJoin(new Join("InvHWComponent", "ManagedComputer", new String[]{"COMPUTER_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("InvHWComponent", "Resource", new String[]{"COMPUTER_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("InvHWComponent", "BranchMemberResourceRel", new String[]{"COMPUTER_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("InvHWComponent", "UserResourceMapping", new String[]{"COMPUTER_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn("InvHWComponent", "HW_ID"));
            query.addSelectColumn(Column.getColumn("InvHWComponent", "COMPUTER_ID"));
            query.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"));
            query.addSelectColumn(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"));
            query.addSelectColumn(Column.getColumn("UserResourceMapping", "LOGIN_ID"));
            // Only rows whose MANAGED_STATUS equals 61 are counted.
            query.setCriteria(new Criteria(Column.getColumn("InvHWComponent", "HW_ID"), hardwareIDs.toArray(), QueryConstants.IN)
                    .and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.EQUAL)));
            try (Connection connection = RelationalAPI.getInstance().getConnection()) {
                DataSet dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
                try {
                    while (dataSet.next()) {
                        // getValue indexes follow the order of addSelectColumn: 1 is HW_ID, 2
                        // COMPUTER_ID, 3 DOMAIN_NETBIOS_NAME, 4 BRANCH_OFFICE_ID and 5 LOGIN_ID.
                        Long hardwareID = ((Number) dataSet.getValue(1)).longValue();
                        Long computerID = ((Number) dataSet.getValue(2)).longValue();
                        // The sets count each computer once; for example, computer 7 mapped to
                        // logins 3 and 4 gives two rows, yet the total holds 7 once and each of
                        // the two logins gets 7.
                        all.get(hardwareID).add(computerID);
                        // The domain name is compared ignoring case.
                        if (domainName != null && domainName.equalsIgnoreCase(String.valueOf(dataSet.getValue(3)))) {
                            inDomain.get(hardwareID).add(computerID);
                        }
                        if (branchOfficeID != null && dataSet.getValue(4) != null && branchOfficeID.longValue() == ((Number) dataSet.getValue(4)).longValue()) {
                            inBranch.get(hardwareID).add(computerID);
                        }
                        if (dataSet.getValue(5) != null) {
                            perTech.get(hardwareID).computeIfAbsent(((Number) dataSet.getValue(5)).longValue(), login -> new HashSet<>()).add(computerID);
                        }
                    }
                } finally {
                    // The data set is closed here, and the connection is closed by the
                    // try-with-resources.
                    dataSet.close();
                }
            }
            for (Long hardwareID : hardwareIDs) {
                store("InvHWSummary", new Object[][]{{"HW_ID", hardwareID}}, all.get(hardwareID).size());
                // Only the row for the given domain or branch is written, and rows for other
                // domains or branches of this hardware are left as they are.
                if (domainID != null) {
                    store("InvHWDomainSummary", new Object[][]{{"HW_ID", hardwareID}, {"DOMAIN_ID", domainID}}, inDomain.get(hardwareID).size());
                }
                if (branchOfficeID != null) {
                    store("InvHWBranchSummary", new Object[][]{{"HW_ID", hardwareID}, {"BRANCH_OFFICE_ID", branchOfficeID}}, inBranch.get(hardwareID).size());
                }
                if (perTechnician) {
                    // This removes technician rows for this hardware whose TECH_ID was not found
                    // by the query; when no login was found, every technician row of the hardware
                    // is removed.
                    Criteria staleTechs = new Criteria(Column.getColumn("InvTechHWSummary", "HW_ID"), hardwareID, QueryConstants.EQUAL);
                    if (!perTech.get(hardwareID).isEmpty()) {
                        staleTechs = staleTechs.and(new Criteria(Column.getColumn("InvTechHWSummary", "TECH_ID"), perTech.get(hardwareID).keySet().toArray(), QueryConstants.NOT_IN));
                    }
                    SyMUtil.getPersistence().delete(staleTechs);
                    for (Map.Entry<Long, Set<Long>> tech : perTech.get(hardwareID).entrySet()) {
                        store("InvTechHWSummary", new Object[][]{{"HW_ID", hardwareID}, {"TECH_ID", tech.getKey()}}, tech.getValue().size());
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while updating the hardware summary", ex);
        }
    }

    /** Sets the count of the summary row the keys name; a count of 0 removes the row. */
    private static void store(String table, Object[][] keys, int count) throws Exception {
        // The conditions for all key pairs are joined with AND, in order; keys must not be empty,
        // or the criteria stays null.
        Criteria criteria = null;
        for (Object[] key : keys) {
            Criteria next = new Criteria(Column.getColumn(table, (String) key[0]), key[1], QueryConstants.EQUAL);
            criteria = criteria == null ? next : criteria.and(next);
        }
        Persistence persistence = SyMUtil.getPersistence();
        // A count of 0 deletes the matching row without reading it first.
        if (count == 0) {
            persistence.delete(criteria);
            return;
        }
        DataObject dataObject = persistence.get(table, criteria);
        // The first matching row is reused, or a new row is built when none matches, and the key
        // columns are set in both cases.
        Row row = dataObject.isEmpty() ? new Row(table) : dataObject.getFirstRow(table);
        for (Object[] key : keys) {
            row.set((String) key[0], key[1]);
        }
        row.set("HW_COUNT", count);
        row.set("DB_UPDATED_TIME", System.currentTimeMillis());
        if (dataObject.isEmpty()) {
            dataObject.addRow(row);
            persistence.add(dataObject);
        } else {
            dataObject.updateRow(row);
            persistence.update(dataObject);
        }
    }
}
