package com.adventnet.sym.server.filter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds filter DataObjects (Filter, FilterExpression, FilterComponentExpr, FilterComponentValue,
 * FilterComponentParams) from filter components, deletes the filters of collections and finds the
 * groups, remote offices and domains that resources belong to.
 */
public class FilterHandler extends FilterHandlerCore {

    private static Logger logger = Logger.getLogger(FilterHandler.class.getName());

    /** Operator of an expression whose components are ORed. */
    public static final int OR_OPERATOR = 22;

    private static FilterHandler filterHandler = null;

    public static synchronized FilterHandler getInstance() {
        if (filterHandler == null) {
            filterHandler = new FilterHandler();
        }
        return filterHandler;
    }

    /** A filter DataObject holding one Filter row of the given type. */
    public DataObject constructFilterDOWithDefaultValues(int filterType) {
        DataObject filterDO = DataAccess.constructDataObject();
        Row filterRow = new Row("Filter");
        filterRow.set("FILTER_TYPE", filterType);
        addRow(filterDO, filterRow);
        return filterDO;
    }

    /**
     * A filter DataObject from the filter Hashtable: ENVIRONMENT_TYPE (the filter type),
     * DOMAIN_NETBIOS_NAME, optional FILTER_TYPE_VALUE and Target_CustomGroup_Id, and for each Integer key (the category) a
     * Vector of FilterComponents, which becomes one ORed expression.
     */
    public DataObject constructFilterDO(Hashtable filters) throws SyMException {
        Object envType = filters.get("ENVIRONMENT_TYPE");
        DataObject filterDO = constructFilterDOWithDefaultValues(envType == null ? 0 : ((Number) envType).intValue());
        try {
            Row filterRow = filterDO.getFirstRow("Filter");
            filterRow.set("DOMAIN_NETBIOS_NAME", filters.get("DOMAIN_NETBIOS_NAME"));
            if (filters.get("FILTER_TYPE_VALUE") != null) {
                filterRow.set("FILTER_TYPE_VALUE", String.valueOf(filters.get("FILTER_TYPE_VALUE")));
            }
            filterDO.updateRow(filterRow);
            // A filter that targets a custom group is tied to it (read back through FilterToCollection).
            if (filters.get("Target_CustomGroup_Id") != null) {
                Row cgRelRow = new Row("FilterToCustomGroupRel");
                cgRelRow.set("FILTER_ID", filterRow.get("FILTER_ID"));
                cgRelRow.set("GROUP_RESOURCE_ID", Long.valueOf(filters.get("Target_CustomGroup_Id").toString()));
                filterDO.addRow(cgRelRow);
            }
            int index = 0;
            for (Object key : filters.keySet()) {
                if (key instanceof Integer && filters.get(key) instanceof Vector) {
                    Row exprRow = addFilterExpr(filterDO, filterRow, (Vector) filters.get(key), OR_OPERATOR, index++);
                    exprRow.set("FILTER_EXPRESSION_TYPE", 1);
                    filterDO.updateRow(exprRow);
                }
            }
        } catch (DataAccessException ex) {
            logger.log(Level.SEVERE, "Exception while constructing the filter for " + filters, ex);
            throw new SyMException(1002, ex);
        }
        return filterDO;
    }

    /**
     * Adds to the filter DataObject one expression of the filter with the given operator and index,
     * holding one FilterComponentExpr row (with its value and parameter rows) per component.
     */
    public Row addFilterExpr(DataObject filterDO, Row filterRow, Vector filterComponents, int operator, int index)
            throws DataAccessException {
        Row exprRow = new Row("FilterExpression");
        exprRow.set("FILTER_ID", filterRow.get("FILTER_ID"));
        exprRow.set("FILTER_EXPR_OPERATOR", operator);
        exprRow.set("FILTER_EXPR_INDEX", index);
        exprRow.set("FILTER_EXPRESSION_TYPE", 0);
        filterDO.addRow(exprRow);
        for (Object o : filterComponents) {
            FilterComponent fc = (FilterComponent) o;
            Row compRow = new Row("FilterComponentExpr");
            compRow.set("FILTER_EXPRESSION_ID", exprRow.get("FILTER_EXPRESSION_ID"));
            compRow.set("FILTER_CLASS_ID", fc.filterClass);
            compRow.set("FILTER_CATEGORY_ID", fc.filterCategory);
            compRow.set("FILTER_COMP_VALUE", fc.getProperty("FILTER_COMP_VALUE"));
            Object comparator = fc.getProperty("COMPARATOR");
            if (comparator != null) {
                compRow.set("COMPARATOR", Integer.valueOf(comparator.toString()));
            }
            compRow.set("FILTER_INDEX", fc.getFilterIndex());
            compRow.set("IS_EXCLUDE", fc.isNegate());
            filterDO.addRow(compRow);
            if (fc.getProperty("FILTER_COMP_VALUE") != null) {
                Row valueRow = new Row("FilterComponentValue");
                valueRow.set("FILTER_COMP_EXPR_ID", compRow.get("FILTER_COMP_EXPR_ID"));
                valueRow.set("FILTER_COMP_VALUE", fc.getProperty("FILTER_COMP_VALUE"));
                // Each value has an ID of its own (TargetsUpdateUtilNew keys the values by it): its
                // DN, or its name where it has none or where the DN names only its domain (a
                // workgroup user's), which the domain's other values share.
                Object dn = fc.getProperty("DN");
                Object id = dn != null && !dn.equals(fc.getProperty("NAMESPACE")) ? dn : fc.getProperty("FILTER_COMP_VALUE");
                valueRow.set("ID", String.valueOf(id));
                valueRow.set("DOMAIN_NAME", fc.getProperty("NAMESPACE"));
                filterDO.addRow(valueRow);
            }
            for (Map.Entry<String, String> param : fc.getCommonFCParams().entrySet()) {
                Row paramRow = new Row("FilterComponentParams");
                paramRow.set("FILTER_COMP_EXPR_ID", compRow.get("FILTER_COMP_EXPR_ID"));
                paramRow.set("FC_PARAM_NAME", param.getKey());
                paramRow.set("FC_PARAM_VALUE", param.getValue());
                filterDO.addRow(paramRow);
            }
        }
        return exprRow;
    }

    /** Deletes the filters of the collection (their child rows go with them) and the relation rows. */
    public void deleteFiltersForCollection(Long collectionId) throws SyMException {
        try {
            DataObject relDO = DataAccess.get("FilterToCollection",
                    new Criteria(Column.getColumn("FilterToCollection", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
            List filterIds = new ArrayList();
            Iterator rows = relDO.getRows("FilterToCollection");
            while (rows.hasNext()) {
                filterIds.add(((Row) rows.next()).get("FILTER_ID"));
            }
            DataAccess.delete(new Criteria(Column.getColumn("FilterToCollection", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
            for (Object filterId : filterIds) {
                deleteFilter((Long) filterId);
            }
        } catch (DataAccessException ex) {
            logger.log(Level.SEVERE, "Exception while deleting the filters of collection " + collectionId, ex);
            throw new SyMException(1001, ex);
        }
    }

    /** The custom groups (in the login's scope) that hold any of the resources. */
    public List getCGListForResource(Long[] resourceIds, Long loginID) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"), resourceIds, QueryConstants.IN);
        return getCGList(criteria, loginID);
    }

    /** The custom groups (in the login's scope) that hold resources of the given domains. */
    public List getCGListForDomain(List domainList, Long loginID) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainList.toArray(), QueryConstants.IN, false);
        return getCGList(criteria, loginID);
    }

    private List getCGList(Criteria criteria, Long loginID) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("CustomGroupMemberRel"));
        query.addJoin(new Join("CustomGroupMemberRel", "Resource", new String[]{"MEMBER_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.setCriteria(criteria);
        DataObject dataObject = DataAccess.get(query);
        List inScope = loginID == null ? null : TargetGenerationUtil.getCGInScope(loginID);
        List cgList = new ArrayList();
        Iterator rows = dataObject.getRows("CustomGroupMemberRel");
        while (rows.hasNext()) {
            Long groupId = (Long) ((Row) rows.next()).get("GROUP_RESOURCE_ID");
            if (!cgList.contains(groupId) && (inScope == null || inScope.isEmpty() || inScope.contains(groupId))) {
                cgList.add(groupId);
            }
        }
        return cgList;
    }

    /** The remote offices (BRANCH_OFFICE_ID) that the resources are members of. */
    public List getRoListForResource(Long[] resourceIds) throws DataAccessException {
        DataObject dataObject = DataAccess.get("BranchMemberResourceRel",
                new Criteria(Column.getColumn("BranchMemberResourceRel", "RESOURCE_ID"), resourceIds, QueryConstants.IN));
        List roList = new ArrayList();
        Iterator rows = dataObject.getRows("BranchMemberResourceRel");
        while (rows.hasNext()) {
            Object branchId = ((Row) rows.next()).get("BRANCH_OFFICE_ID");
            if (!roList.contains(branchId)) {
                roList.add(branchId);
            }
        }
        return roList;
    }

    /** The domains (Resource.DOMAIN_NETBIOS_NAME) of the resources. */
    public List getDomainsListForResource(Long[] resourceIds) throws DataAccessException {
        DataObject dataObject = DataAccess.get("Resource",
                new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceIds, QueryConstants.IN));
        List domainList = new ArrayList();
        Iterator rows = dataObject.getRows("Resource");
        while (rows.hasNext()) {
            Object domain = ((Row) rows.next()).get("DOMAIN_NETBIOS_NAME");
            if (domain != null && !domainList.contains(domain)) {
                domainList.add(domain);
            }
        }
        return domainList;
    }

    private static void addRow(DataObject dataObject, Row row) {
        try {
            dataObject.addRow(row);
        } catch (DataAccessException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
