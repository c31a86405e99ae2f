/*
 * Builds the query objects used for Red Hat patch settings: selects over managed computers,
 * certificate detail rows and nominated agents, plus one delete by certificate ID. Each public
 * final field holds a lambda that constructs a new query on every call, so a caller can add
 * criteria or columns to the result without affecting other callers. Several builders reuse
 * others: the resource-by-ID query extends the managed resources query, and the edition count and
 * edition listing queries wrap the computers query as a derived table named RedhatResources, whose
 * EDITION column comes from a CASE expression. The single instance comes from getInstance, and the
 * fields keep no query state between calls.
 */
package com.me.uems.patch_mgmt.redhat_settings.onpremise.constants;

import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.server.config.ConfigConstants;
import com.me.uems.patch_mgmt.redhat_settings.constants.RhCertStatusCode;

import java.sql.Types;
import java.util.Collections;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

public class RedhatPatchQuery {

    //singleton for this class
    private static RedhatPatchQuery redhatPatchQuery = null;

    /**
     * Creates the instance on the first call and returns that same object afterwards; the builders
     * are instance fields, so callers reach them through this instance.
     */
    public static RedhatPatchQuery getInstance(){
        if(redhatPatchQuery == null){
            redhatPatchQuery = new RedhatPatchQuery();
        }
        return redhatPatchQuery;
    }

    /**
     * Private so that getInstance is the only way to obtain an instance.
     */
    private RedhatPatchQuery(){

    }

    /**
     * Function to return Redhat Managed Resources Query
     * @Note: This query is only the base query. Use the filters according to your need
     */

    public final Function<Long, SelectQuery> getManagedRedhatResourcesQuery=(customerId)->{

        // Selects ManagedComputer rows joined to Resource and Computer on RESOURCE_ID and to
        // OSFamily on OSFAMILY_ID. The criteria below combine MANAGED_STATUS against 61,
        // OSFLAVOR_ID against 32, PROCESSOR_ARCHITECTURE against ConfigConstants.LINUX_AMD with
        // comparator 8, and the customer ID.
        SelectQuery query=new SelectQueryImpl(Table.getTable("ManagedComputer"));
        query.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID"));
        query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
        query.addSelectColumn(Column.getColumn("Computer", "RESOURCE_ID"));
        query.addSelectColumn(Column.getColumn("OSFamily", "OSFAMILY_ID"));

        query.addJoin(new Join("ManagedComputer", "Resource",
                new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
        query.addJoin(new Join("ManagedComputer", "Computer",
                new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
        query.addJoin(new Join("Computer", "OSFamily",
                new String[]{"OSFAMILY_ID"}, new String[]{"OSFAMILY_ID"}, 2));

        Criteria managedStatusCriteria=new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61),
                0);
        Criteria redhatFlavorCriteria=new Criteria(Column.getColumn("OSFamily","OSFLAVOR_ID"),Integer.valueOf(32),0);
        Criteria archCriteria=new Criteria(Column.getColumn("Computer","PROCESSOR_ARCHITECTURE"), ConfigConstants.LINUX_AMD,8);

        Criteria customerCriteria=new Criteria(Column.getColumn("Resource","CUSTOMER_ID"),customerId,0);
        // The grouping is managed AND (flavor AND architecture) AND customer; since every link is
        // AND, the nesting does not change the result. getRedhatResourceByIdQuery relies on this
        // criteria being set so that it can append to it.
        query.setCriteria(managedStatusCriteria.and(redhatFlavorCriteria.and(archCriteria)).and(customerCriteria));
        return query;
    };


    /**
     * Builds the managed resources query for the customer and adds a match on
     * Resource.RESOURCE_ID. For example, customer 1 with resource 42 yields rows only if computer
     * 42 belongs to customer 1 and also passes the status, flavor and architecture checks.
     */
    public final BiFunction<Long,Long,SelectQuery> getRedhatResourceByIdQuery=(customerId,resourceId)->{
       SelectQuery query=getManagedRedhatResourcesQuery.apply(customerId);
        Criteria resCriteria=new Criteria(Column.getColumn("Resource","RESOURCE_ID"),resourceId,0);
        // query.getCriteria() cannot be null here because the base builder always sets criteria
        // before returning.
        query.setCriteria(query.getCriteria().and(resCriteria));
        return query;
    };


    /**
     * Lists the RedhatCertDetails rows of one customer with all stored fields, including
     * CLIENT_CERT, CLIENT_KEY and CA_CERT. It joins through Resource for the customer filter and
     * on to ManagedComputer so that the MANAGED_STATUS of the owning computer comes back with each
     * row.
     */
    public final Function<Long, SelectQuery> getRedhatCertDetailsQuery=(customerId)->{

        SelectQuery query=new SelectQueryImpl(Table.getTable("RedhatCertDetails"));
        query.addSelectColumn(Column.getColumn("RedhatCertDetails", "ID"));
        query.addSelectColumn(Column.getColumn("RedhatCertDetails", "EDITION"));
        query.addSelectColumn(Column.getColumn("RedhatCertDetails", "RESOURCE_ID"));
        query.addSelectColumn(Column.getColumn("RedhatCertDetails", "VENDOR_URL"));
        query.addSelectColumn(Column.getColumn("RedhatCertDetails", "CLIENT_CERT"));
        query.addSelectColumn(Column.getColumn("RedhatCertDetails", "CLIENT_KEY"));
        query.addSelectColumn(Column.getColumn("RedhatCertDetails", "CA_CERT"));
        query.addSelectColumn(Column.getColumn("RedhatCertDetails", "ZIP_FILE_NAME"));
        query.addSelectColumn(Column.getColumn("RedhatCertDetails", "EXPIRY_DATE"));
        query.addSelectColumn(Column.getColumn("RedhatCertDetails", "IS_AUTO_UPLOAD"));
        query.addSelectColumn(Column.getColumn("RedhatCertDetails", "RETRY_COUNT"));
        query.addSelectColumn(Column.getColumn("RedhatCertDetails", "CHECKSUM"));
        query.addSelectColumn(Column.getColumn("RedhatCertDetails", "STATUS_CODE"));
        query.addSelectColumn(Column.getColumn("RedhatCertDetails", "REMARKS"));
        query.addSelectColumn(Column.getColumn("RedhatCertDetails", "REMARKS_ARGS"));
        query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
        query.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID"));
        query.addSelectColumn(Column.getColumn("ManagedComputer", "MANAGED_STATUS"));


        // ManagedComputer is joined from Resource rather than from RedhatCertDetails; all three
        // tables share RESOURCE_ID, so the chain links each cert row to its computer.
        query.addJoin(new Join("RedhatCertDetails","Resource",
                new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
        query.addJoin(new Join("Resource","ManagedComputer",
                new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));

        Criteria customerCriteria=new Criteria(Column.getColumn("Resource","CUSTOMER_ID"),customerId,0);
        query.setCriteria(customerCriteria);

        return query;
    };

    /**
     * Uses the same cert columns as getRedhatCertDetailsQuery but has no ManagedComputer join or
     * columns, and it is narrowed to one customer and one EDITION string. The join in
     * getManagedRedhatResourcesByEditionQuery compares this same column with the CASE labels
     * server, workstation and desktop.
     */
    public final BiFunction<Long,String,SelectQuery> getRedhatCertDetailsByEditionQuery=(customerId,edition)->{

        SelectQuery query=new SelectQueryImpl(Table.getTable("RedhatCertDetails"));
        query.addSelectColumn(Column.getColumn("RedhatCertDetails", "ID"));
        query.addSelectColumn(Column.getColumn("RedhatCertDetails", "EDITION"));
        query.addSelectColumn(Column.getColumn("RedhatCertDetails", "RESOURCE_ID"));
        query.addSelectColumn(Column.getColumn("RedhatCertDetails", "VENDOR_URL"));
        query.addSelectColumn(Column.getColumn("RedhatCertDetails", "CLIENT_CERT"));
        query.addSelectColumn(Column.getColumn("RedhatCertDetails", "CLIENT_KEY"));
        query.addSelectColumn(Column.getColumn("RedhatCertDetails", "CA_CERT"));
        query.addSelectColumn(Column.getColumn("RedhatCertDetails", "ZIP_FILE_NAME"));
        query.addSelectColumn(Column.getColumn("RedhatCertDetails", "EXPIRY_DATE"));
        query.addSelectColumn(Column.getColumn("RedhatCertDetails", "IS_AUTO_UPLOAD"));
        query.addSelectColumn(Column.getColumn("RedhatCertDetails", "RETRY_COUNT"));
        query.addSelectColumn(Column.getColumn("RedhatCertDetails", "CHECKSUM"));
        query.addSelectColumn(Column.getColumn("RedhatCertDetails", "STATUS_CODE"));
        query.addSelectColumn(Column.getColumn("RedhatCertDetails", "REMARKS"));
        query.addSelectColumn(Column.getColumn("RedhatCertDetails", "REMARKS_ARGS"));
        query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));

        query.addJoin(new Join("RedhatCertDetails","Resource",
                new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));

        Criteria customerCriteria=new Criteria(Column.getColumn("Resource","CUSTOMER_ID"),customerId,0);
        Criteria editionCriteria=new Criteria(Column.getColumn("RedhatCertDetails","EDITION"),edition,0);

        query.setCriteria(customerCriteria.and(editionCriteria));

        return query;

    };

    /**
     * Has the same columns as the edition variant but is narrowed by resource instead of edition.
     * The filter is on Resource.RESOURCE_ID, which the join ties to RedhatCertDetails.RESOURCE_ID,
     * so it can return more than one row when several cert rows share that resource.
     */
    public final BiFunction<Long,Long,SelectQuery> getRedhatCertDetailsByResourceQuery=(customerId,resourceId)->{

        SelectQuery query=new SelectQueryImpl(Table.getTable("RedhatCertDetails"));
        query.addSelectColumn(Column.getColumn("RedhatCertDetails", "ID"));
        query.addSelectColumn(Column.getColumn("RedhatCertDetails", "EDITION"));
        query.addSelectColumn(Column.getColumn("RedhatCertDetails", "RESOURCE_ID"));
        query.addSelectColumn(Column.getColumn("RedhatCertDetails", "VENDOR_URL"));
        query.addSelectColumn(Column.getColumn("RedhatCertDetails", "CLIENT_CERT"));
        query.addSelectColumn(Column.getColumn("RedhatCertDetails", "CLIENT_KEY"));
        query.addSelectColumn(Column.getColumn("RedhatCertDetails", "CA_CERT"));
        query.addSelectColumn(Column.getColumn("RedhatCertDetails", "ZIP_FILE_NAME"));
        query.addSelectColumn(Column.getColumn("RedhatCertDetails", "EXPIRY_DATE"));
        query.addSelectColumn(Column.getColumn("RedhatCertDetails", "IS_AUTO_UPLOAD"));
        query.addSelectColumn(Column.getColumn("RedhatCertDetails", "RETRY_COUNT"));
        query.addSelectColumn(Column.getColumn("RedhatCertDetails", "CHECKSUM"));
        query.addSelectColumn(Column.getColumn("RedhatCertDetails", "STATUS_CODE"));
        query.addSelectColumn(Column.getColumn("RedhatCertDetails", "REMARKS"));
        query.addSelectColumn(Column.getColumn("RedhatCertDetails", "REMARKS_ARGS"));
        query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));

        query.addJoin(new Join("RedhatCertDetails","Resource",
                new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));

        Criteria customerCriteria=new Criteria(Column.getColumn("Resource","CUSTOMER_ID"),customerId,0);
        Criteria resCriteria=new Criteria(Column.getColumn("Resource","RESOURCE_ID"),resourceId,0);

        query.setCriteria(customerCriteria.and(resCriteria));

        return query;
    };

    /**
     * Removes RedhatCertDetails rows by their ID column only; there is no customer filter, so the
     * ID alone decides which rows go.
     */
    public final Function<Long,DeleteQuery> deleteRedhatCertDetailsByIdQuery=(id)->{
        DeleteQuery deleteQuery=new DeleteQueryImpl("RedhatCertDetails");
        Criteria certIdCriteria=new Criteria(Column.getColumn("RedhatCertDetails","ID"),id,0);
        deleteQuery.setCriteria(certIdCriteria);
        return deleteQuery;
    };

    /**
     * Applies the same managed status, flavor, architecture and customer criteria as
     * getManagedRedhatResourcesQuery. It also joins ResourceLiveStatus for STATUS and
     * PatchMgmtOSInfo for SERVICE_PACK, the latter with join type 1 instead of 2, and adds a
     * computed EDITION column.
     */
    public final Function<Long, SelectQuery> getRedhatComputersQuery = (customerId) -> {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));
        query.addJoin(new Join("ManagedComputer", "Resource",
                new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
        query.addJoin(new Join("ManagedComputer", "ResourceLiveStatus",
                new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
        query.addJoin(new Join("ManagedComputer", "Computer",
                new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
        query.addJoin(new Join("ManagedComputer","PatchMgmtOSInfo",
                new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"},1));
        query.addJoin(new Join("Computer", "OSFamily",
                new String[]{"OSFAMILY_ID"}, new String[]{"OSFAMILY_ID"}, 2));

        Criteria managedStatusCriteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61),
                0);
        Criteria redhatFlavorCriteria = new Criteria(Column.getColumn("OSFamily", "OSFLAVOR_ID"), Integer.valueOf(32), 0);
        Criteria archCriteria = new Criteria(Column.getColumn("Computer", "PROCESSOR_ARCHITECTURE"), ConfigConstants.LINUX_AMD, 8);

        Criteria customerCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, 0);
        query.setCriteria(managedStatusCriteria.and(redhatFlavorCriteria.and(archCriteria)).and(customerCriteria));

        /*
        Logic to find RH edition from the service pack or the OS name,
        for eg "Red Hat Enterprise Linux Server"
         */
        CaseExpression caseExpression=new CaseExpression("EDITION");
        // Each branch tests SERVICE_PACK and then OS_NAME against a starred pattern with
        // comparator 2 and flag false, and either column matching is enough. The branches are
        // added in the order server, workstation, desktop, so under SQL CASE order a string
        // containing both server and desktop gets the label server. No else branch is added, so a
        // computer matching none of the three gets no label from these branches.
        Column servicePackColumn = Column.getColumn("PatchMgmtOSInfo", "SERVICE_PACK");
        Column osNameColumn = Column.getColumn("Computer", "OS_NAME");
        Criteria caseServer = new Criteria(servicePackColumn, "*server*", 2, false)
                .or(new Criteria(osNameColumn, "*server*", 2, false));
        Criteria caseWorkstation = new Criteria(servicePackColumn, "*workstation*", 2, false)
                .or(new Criteria(osNameColumn, "*workstation*", 2, false));
        Criteria caseDesktop = new Criteria(servicePackColumn, "*desktop*", 2, false)
                .or(new Criteria(osNameColumn, "*desktop*", 2, false));
        caseExpression.addWhen(caseServer, "server");
        caseExpression.addWhen(caseWorkstation, "workstation");
        caseExpression.addWhen(caseDesktop, "desktop");

        // The derived-table queries below read RESOURCE_ID, NAME, STATUS and EDITION from this
        // query by name, so renaming or dropping one of these columns or the EDITION alias breaks
        // them.
        query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
        query.addSelectColumn(Column.getColumn("Resource", "NAME"));
        query.addSelectColumn(Column.getColumn("ResourceLiveStatus", "STATUS"));
        query.addSelectColumn(Column.getColumn("Resource", "CUSTOMER_ID"));
        query.addSelectColumn(caseExpression);

        return query;
    };

    /**
     * Wraps getRedhatComputersQuery as the derived table RedhatResources so that the computed
     * EDITION can be read as an ordinary column, then counts RESOURCE_ID per EDITION. For three
     * computers labelled server, server and desktop, the result rows are server with
     * RESOURCE_COUNT 2 and desktop with 1.
     */
    public final Function<Long, SelectQuery> getResourceCountByEditionQuery = (customerId) -> {
        SelectQuery query = getRedhatComputersQuery.apply(customerId);
        DerivedTable redhatResourcesTable = new DerivedTable("RedhatResources", query);

        SelectQuery selectQuery = new SelectQueryImpl(redhatResourcesTable);
        Column redhatResEditionColumn = Column.getColumn("RedhatResources", "EDITION");
        Column redhatResCountColumn = Column.getColumn("RedhatResources", "RESOURCE_ID").count();
        redhatResCountColumn.setColumnAlias("RESOURCE_COUNT");
        // The count is exposed under the alias RESOURCE_COUNT with a BIGINT type, and readers of
        // the result fetch it by that name.
        redhatResCountColumn.setType(Types.BIGINT);
        selectQuery.addSelectColumn(redhatResEditionColumn);
        selectQuery.addSelectColumn(redhatResCountColumn);

        List<GroupByColumn> groupByColumnList = Collections.singletonList(new GroupByColumn(redhatResEditionColumn, false));
        GroupByClause groupByEdition = new GroupByClause(groupByColumnList);
        selectQuery.setGroupByClause(groupByEdition);

        return selectQuery;
    };

    /**
     * The parameter order is edition first and then customer ID, which is the reverse of
     * getRedhatCertDetailsByEditionQuery. Lists RESOURCE_ID, NAME and STATUS of the customer's
     * computers of that edition from the RedhatResources derived table, sorted on NAME with flag
     * true.
     */
    public final BiFunction<String,Long, SelectQuery> getManagedRedhatResourcesByEditionQuery = (edition,customerId) -> {
        SelectQuery query = getRedhatComputersQuery.apply(customerId);
        DerivedTable redhatResourcesTable = new DerivedTable("RedhatResources", query);

        SelectQuery selectQuery = new SelectQueryImpl(redhatResourcesTable);

        selectQuery.addSelectColumn(Column.getColumn("RedhatResources", "RESOURCE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("RedhatResources", "NAME"));
        selectQuery.addSelectColumn(Column.getColumn("RedhatResources", "STATUS"));

        // The cert join must match on both RESOURCE_ID and EDITION, so a cert row stored for the
        // same computer under another edition does not match this row.
        Criteria certDetailsJoinCriteria = new Criteria(Column.getColumn("RedhatResources", "RESOURCE_ID"),
                Column.getColumn("RedhatCertDetails", "RESOURCE_ID"), 0);
        certDetailsJoinCriteria = certDetailsJoinCriteria.and(new Criteria(Column.getColumn("RedhatResources", "EDITION"),
                Column.getColumn("RedhatCertDetails", "EDITION"), 0));
        selectQuery.addJoin(new Join(redhatResourcesTable, Table.getTable("RedhatCertDetails"), certDetailsJoinCriteria, 1));

        Criteria editionCriteria=new Criteria(Column.getColumn("RedhatResources","EDITION"),edition,0);
        // Both conditions must hold: EDITION matches the argument, and the joined cert RESOURCE_ID
        // is compared with null rather than with any resource passed in. Rows are therefore kept
        // according to whether a cert matching both the resource and the edition was joined.
        Criteria skipCurrResCriteria=new Criteria(Column.getColumn("RedhatCertDetails","RESOURCE_ID"),null,0);

        selectQuery.setCriteria(editionCriteria.and(skipCurrResCriteria));

        selectQuery.addSortColumn(new SortColumn("RedhatResources","NAME",true));

        return selectQuery;
    };

    /**
     * Reads NominatedAgents rows with OS edition, version, sync and subscription status and
     * remarks, joined to Resource. No criteria is set, so rows of all customers come back, each
     * with its Resource.CUSTOMER_ID.
     */
    public final Supplier<SelectQuery> getNominatedAgentDetails = () -> {

        SelectQuery query = new SelectQueryImpl(Table.getTable("NominatedAgents"));
        query.addJoin(new Join("NominatedAgents", "Resource", new String[]{"RESOURCE_ID"},
                new String[]{"RESOURCE_ID"}, 2));
        query.addSelectColumn(Column.getColumn("NominatedAgents", "RESOURCE_ID"));
        query.addSelectColumn(Column.getColumn("NominatedAgents", "OS_EDITION"));
        query.addSelectColumn(Column.getColumn("NominatedAgents", "OS_VERSION"));
        query.addSelectColumn(Column.getColumn("NominatedAgents", "SYNC_STATUS"));
        query.addSelectColumn(Column.getColumn("NominatedAgents", "SUBSCRIPTION_STATUS"));
        query.addSelectColumn(Column.getColumn("NominatedAgents", "REMARKS"));
        query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
        query.addSelectColumn(Column.getColumn("Resource", "CUSTOMER_ID"));
        return query;
    };

    /**
     * Function to find the list of RedhatCertDetails.
     * The final result would be set of all the valid certificate entries, sorted by customer.
     */
    public final Supplier<SelectQuery> getApplicableEditions = () -> {
        // The only criterion keeps cert rows whose STATUS_CODE matches the code from
        // RhCertStatusCode.CERT_VALID_DOMAIN_REACHABLE_STATUS_CODE. There is no customer filter,
        // and sorting on CUSTOMER_ID places each customer's rows next to each other.
        SelectQuery query = new SelectQueryImpl(Table.getTable("RedhatCertDetails"));
        query.addJoin(new Join("RedhatCertDetails", "Resource", new String[]{"RESOURCE_ID"},
                new String[]{"RESOURCE_ID"}, 2));
        query.addSelectColumn(Column.getColumn("RedhatCertDetails", "ID"));
        query.addSelectColumn(Column.getColumn("RedhatCertDetails", "RESOURCE_ID"));
        query.addSelectColumn(Column.getColumn("RedhatCertDetails", "EDITION"));
        query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
        query.addSelectColumn(Column.getColumn("Resource", "CUSTOMER_ID"));
        query.addSortColumn(new SortColumn("Resource", "CUSTOMER_ID", true));
        Criteria validCertificateCriteria = new Criteria(Column.getColumn("RedhatCertDetails", "STATUS_CODE"), RhCertStatusCode.CERT_VALID_DOMAIN_REACHABLE_STATUS_CODE.getStatusCode(), 0);
        query.setCriteria(validCertificateCriteria);
        return query;
    };

    /**
     * Function to find the cert details of the given edition whose computers are not in the managed state.
     */
    public final BiFunction<Long, String, SelectQuery> getCertUploadedAgentUninstalledQuery = (customerId, edition) -> {
        // Returns cert IDs for one customer and edition, joined through Resource to
        // ManagedComputer on RESOURCE_ID. Here MANAGED_STATUS is compared with 61 using comparator
        // 1, while the managed-computer queries above use comparator 0 with the same value.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RedhatCertDetails"));

        Join resourceJoin = new Join("RedhatCertDetails", "Resource", new String[]{"RESOURCE_ID"},
                new String[]{"RESOURCE_ID"}, 2);

        Join managedComJoin = new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"},
                new String[]{"RESOURCE_ID"}, 2);

        selectQuery.addJoin(resourceJoin);
        selectQuery.addJoin(managedComJoin);

        selectQuery.addSelectColumn(Column.getColumn("RedhatCertDetails", "ID"));
        selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID"));

        Criteria customerCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, 0);
        Criteria notManagedCriteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 1);
        Criteria editionCriteria = new Criteria(Column.getColumn("RedhatCertDetails", "EDITION"), edition, 0);
        // All three conditions must hold for a row to be returned: customer, managed status
        // comparison and edition.
        selectQuery.setCriteria(customerCriteria.and(notManagedCriteria).and(editionCriteria));

        return selectQuery;
    };

    /**
     * Function to find set of customers who have uploaded Redhat cert details
     */
    public final Supplier<SelectQuery> getRedhatManagingCustomers = () -> {
        // Returns CUSTOMER_ID values taken from all cert rows, with no criteria. setDistinct
        // collapses repeats, so a customer with certs for both the server and desktop editions
        // appears in a single row. The ManagedComputer join adds no selected columns; it only ties
        // each cert to a ManagedComputer row of its resource.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RedhatCertDetails"));

        Join resourceJoin = new Join("RedhatCertDetails", "Resource", new String[]{"RESOURCE_ID"},
                new String[]{"RESOURCE_ID"}, 2);

        Join managedComJoin = new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"},
                new String[]{"RESOURCE_ID"}, 2);

        selectQuery.addSelectColumn(Column.getColumn("Resource", "CUSTOMER_ID"));
        selectQuery.setDistinct(Boolean.TRUE);
        selectQuery.addJoin(resourceJoin);
        selectQuery.addJoin(managedComJoin);

        return selectQuery;
    };

}
