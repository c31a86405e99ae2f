/*
 * Counts used for branch-office reporting: branch offices that have a master agent, agents in
 * branches with and without one, and the resource ids of DisServerResource rows. The two agent
 * counts run the same four-table join with the same MANAGED_STATUS filter and differ only in the
 * HAS_MASTERAGENT value. Together they therefore split the matching agents by that flag.
 */
package com.adventnet.sym.server.util;

import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.query.select.EcSelectQuery;

import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Set;

public class SomCountUtil {

  /**
   * Counts BranchOfficeDetails rows whose HAS_MASTERAGENT is true.
   */
  public static int getDSCount() throws Exception {
    return EcSelectQuery.PRE_DEF.getRowCount("BranchOfficeDetails", query -> {
      query.where("HAS_MASTERAGENT").equal(true);
    });
  }

  /**
   * Joins AgentContact to ManagedComputer, then to branch membership and branch details. It counts
   * member RESOURCE_IDs in branches without a master agent, limited to the listed MANAGED_STATUS
   * values.
   */
  public static int getDirectCommunicationCount() throws SQLException, QueryConstructionException {
    String AGENTS_COUNT = "AGENTS_COUNT";
    DMDataSetWrapper ds = EcSelectQuery.from("AgentContact")
        .innerJoin("ManagedComputer").on("RESOURCE_ID").equals("AgentContact", "RESOURCE_ID")
        .innerJoin("BranchMemberResourceRel").on("RESOURCE_ID").equals("ManagedComputer", "RESOURCE_ID")
        .innerJoin("BranchOfficeDetails").on("BRANCH_OFFICE_ID").equals("BranchMemberResourceRel", "BRANCH_OFFICE_ID")
        .selectFrom("BranchMemberResourceRel").count("RESOURCE_ID", AGENTS_COUNT)
        .where("BranchOfficeDetails", "HAS_MASTERAGENT").equal(false)
        .and("ManagedComputer", "MANAGED_STATUS").in(new int[]{61, 65, 66})
        .build().getThroughRelationalAPI();
    // Moves to the single aggregate row, then parses the aliased count from its string form.
    ds.next();
    return Integer.parseInt(String.valueOf(ds.getValue(AGENTS_COUNT)));
  }

  /**
   * Same join and status filter as getDirectCommunicationCount, but counts agents in branches that
   * do have a master agent.
   */
  public static int getAgentCommunicationCountThroughDS() throws SQLException, QueryConstructionException {
    String AGENTS_COUNT = "AGENTS_COUNT";
    DMDataSetWrapper ds = EcSelectQuery.from("AgentContact")
        .innerJoin("ManagedComputer").on("RESOURCE_ID").equals("AgentContact", "RESOURCE_ID")
        .innerJoin("BranchMemberResourceRel").on("RESOURCE_ID").equals("ManagedComputer", "RESOURCE_ID")
        .innerJoin("BranchOfficeDetails").on("BRANCH_OFFICE_ID").equals("BranchMemberResourceRel", "BRANCH_OFFICE_ID")
        .selectFrom("BranchMemberResourceRel").count("RESOURCE_ID", AGENTS_COUNT)
        .where("BranchOfficeDetails", "HAS_MASTERAGENT").equal(true)
        .and("ManagedComputer", "MANAGED_STATUS").in(new int[]{61, 65, 66})
        .build().getThroughRelationalAPI();
    ds.next();
    return Integer.parseInt(String.valueOf(ds.getValue(AGENTS_COUNT)));
  }

  /**
   * Returns the RESOURCE_ID of each DisServerResource row in the order the rows come back. The
   * LinkedHashSet collapses duplicates, and an empty table gives an empty set.
   */
  public static Set<Long> getDistributionServerIds() throws DataAccessException {
    DataObject dataObject = EcSelectQuery.from("DisServerResource")
        .selectFrom("DisServerResource")
        .columns("BRANCH_OFFICE_ID", "RESOURCE_ID")
        .build().getThroughPersistence();
    Set<Long> ids = new LinkedHashSet<>();
    if (dataObject.isEmpty()) {
      return ids;
    }
    dataObject.getRows("DisServerResource").forEachRemaining(row -> ids.add((Long) ((Row) row).get("RESOURCE_ID")));
    return ids;
  }

}
