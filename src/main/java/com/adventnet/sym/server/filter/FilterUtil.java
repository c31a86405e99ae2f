/*
 * Reads the filters linked to collections through the FilterToCollection relation and turns them
 * into per-collection lists of filter DataObjects. It then reads those objects for the domain
 * names or remote office names a collection targets. getFilters runs one bulk IN query and splits
 * the result in memory by collection. The two list helpers read type-8 filters through their
 * FilterComponentExpr and FilterComponentValue rows, and other filters through columns of the
 * Filter row. Two small factories build FilterComponent objects for callers that assemble filters
 * by index.
 */
package com.adventnet.sym.server.filter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CriteriaCustomGroupUtil;
import com.adventnet.sym.server.util.BranchOfficeUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.QueryWrapperDBUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Contains generic filter utility methods for collections.
 * 
 */
public class FilterUtil extends FilterUtilCore {
    /**
     * Logger Object.
     */
    private static Logger logger = Logger.getLogger(FilterUtil.class. getName());

    /**
     * Private constructor, non instantiable.
     */
    private FilterUtil() {}

    /**
     * Get filters added for the collections.
     * 
     * @param collectionIds
     *            Collection IDs.
     * @return {@link List}
     * @throws SyMException
     *             {@link SyMException}
     * @throws DataAccessException
     *             {@link DataAccessException}
     */
    public static List<List> getFilters(List<Long> collectionIds) throws SyMException, DataAccessException {
        // The result follows the order of collectionIds: the i-th inner list holds the filters of
        // the i-th ID, and an ID with no relation rows gets an empty list. A duplicated ID gets a
        // duplicated entry, because the loop walks the original list.
        List<List> result = new ArrayList<>();
        String relTblName = "FilterToCollection";
        Column col = Column.getColumn(relTblName, "COLLECTION_ID");
        // The HashSet removes duplicate IDs before the IN criteria are built.
        List<Criteria> criteriaList = QueryWrapperDBUtil.getInstance().getInCriteriaList(col, new HashSet(collectionIds));
        // This is the one relation fetch for all collections; each collection's rows are then
        // sliced from it in memory.
        DataObject totalDataObject = QueryWrapperDBUtil.getInstance().getDataObject(relTblName, criteriaList);
        for(Long collectionId : collectionIds){
            List filterList = new ArrayList<>();
            try {
                Criteria criteria = new Criteria(col, collectionId, QueryConstants.EQUAL);
                DataObject collRelDO = totalDataObject.getDataObject(relTblName, criteria);
                if (!collRelDO.isEmpty()) {
                    Iterator rows = collRelDO.getRows(relTblName);
                    while (rows.hasNext()) {
                        Row row = (Row) rows.next();
                        Long filterId = (Long) row.get("FILTER_ID");
                        // For each FILTER_ID, the full filter is loaded and the relation row is
                        // attached, so the object carries its collection link. It is then extended
                        // with custom group relation rows and criteria list rows; each helper
                        // returns the DataObject to keep using.
                        DataObject filterDO = getFilter(filterId);
                        filterDO.addRow(row);
                        filterDO = addCGRelRow(filterDO);
                        filterDO = CriteriaCustomGroupUtil.addCGCriteriaListRow(filterDO);
                        filterList.add(filterDO);
                    }
                }
            } catch (DataAccessException ex) {
                // A failure on any collection aborts the whole call with SyMException code 1001
                // that names that collection, so no partial result is returned.
                logger.log(Level.SEVERE,"Error while retrieving filters for collection id: "+collectionId, ex);
                throw new SyMException(1001, ex);
            } catch (Exception ex){
                logger.log(Level.SEVERE,"Error while retrieving filters for collection id: "+collectionId, ex);
                throw new SyMException(1001, ex);
            }
            result.add(filterList);
        }
        return result;
    }

    /**
     * @param filterConstant
     * @param filterValue
     * @param index
     * @return int
     */
    public static int getFilterComponent(int filterConstant, String filterValue, int index, Vector filterVec) {
        // Appends a negated component with the given value at position index, then returns index +
        // 1 so calls can be chained. For example, three calls starting at 0 fill positions 0, 1
        // and 2 and return 3.
        FilterComponent fct = new FilterComponent(filterConstant);
        fct.setProperty("FILTER_COMP_VALUE", filterValue);
        fct.setFilterIndex(index);
        fct.setIsNegate(true);
        filterVec.add(fct);
        index = index + 1;
        logger.log(Level.FINEST,"FilterComponent for value : " + filterValue);
        return index;
    }//getFilterComponent()

    /**
     * Creates a {@link FilterComponent} Object and returns it, calling various
     * setter methods based on the given parameters.
     * 
     * @param type
     *            Filter Type
     * @param category
     *            Component Category
     * @param value
     *            Component Value
     * @param comparator
     *            Comparator
     * @param index
     *            Filter index
     * @param isNegate
     *            negation condition
     * @return FilterComponent Object
     */
    public static FilterComponent createFilterComponent(int type, int category, String value,
            int comparator, int index, boolean isNegate) {
        // The comparator is stored as a string property, so a comparator of 5 becomes "5".
        FilterComponent fct = new FilterComponent(type);
        fct.filterCategory = category;
        fct.setProperty("FILTER_COMP_VALUE", value);
        fct.setProperty("COMPARATOR", String.valueOf(comparator));
        fct.setFilterIndex(index);
        fct.setIsNegate(isNegate);
        return fct;
    }


    /**
     * Returns List of Domain Names which is mapped to the collection.
     * 
     * @param collectionId
     * @return List
     * @throws SyMException
     *             SyMException
     * @throws DataAccessException
     *             DataAccessException
     */
    public static List getDomainList(Long collectionId) throws SyMException, DataAccessException {
        // The type-8 paths add values without checking for duplicates; the other path adds each
        // DOMAIN_NETBIOS_NAME only once.
        List netBIOSNames = new ArrayList(); 
        List filters = getFilters(collectionId);
        int fsize = filters.size();
        for (int s = 0; s < fsize; s++) {
            DataObject filterDO = (DataObject) filters.get(s);
            int filterType = (int) filterDO.getFirstRow("Filter").get("FILTER_TYPE");
            // 8: custom group filter
            if(filterType == 8){ 
                // When the filter has an expression row of type 2, its domain list is read from
                // the values of the single component expression tied to that expression.
                Row domainListRow = filterDO.getRow("FilterExpression", new Criteria(new Column("FilterExpression", "FILTER_EXPRESSION_TYPE"), 2, QueryConstants.EQUAL));
                if (domainListRow != null){
                    Row filterComExpr = filterDO.getRow("FilterComponentExpr", new Criteria(new Column("FilterComponentExpr", "FILTER_EXPRESSION_ID"), domainListRow.get("FILTER_EXPRESSION_ID"), QueryConstants.EQUAL));
                    Iterator<Row> domainsIter = filterDO.getRows("FilterComponentValue", new Criteria(new Column("FilterComponentValue", "FILTER_COMP_EXPR_ID"), filterComExpr.get("FILTER_COMP_EXPR_ID"), QueryConstants.EQUAL));
                    while(domainsIter.hasNext()){
                        netBIOSNames.add(domainsIter.next().get("FILTER_COMP_VALUE"));
                    }
                }else{
                    // Otherwise, two passes run over the included component expressions
                    // (IS_EXCLUDE false). The first collects the DOMAIN_NAME of values not marked
                    // DOMAIN_NOT_APPLICABLE. The second collects FILTER_COMP_VALUE for expressions
                    // of class 1, so such a value row can add both its DOMAIN_NAME and its
                    // FILTER_COMP_VALUE.
                    Criteria domainValid = new Criteria(new Column("FilterComponentValue","DOMAIN_NAME"),"DOMAIN_NOT_APPLICABLE",QueryConstants.NOT_EQUAL);
                    Criteria isNotExclude = new Criteria(new Column("FilterComponentExpr","IS_EXCLUDE"),false,QueryConstants.EQUAL);
                    Criteria isDomainRow = new Criteria(new Column("FilterComponentExpr","FILTER_CLASS_ID"),1,QueryConstants.EQUAL);
                    Iterator<Row> filterCompExprIter = filterDO.getRows("FilterComponentExpr", isNotExclude);
                    while(filterCompExprIter.hasNext()){
                        Criteria filterCompExprIdCrit = new Criteria(new Column("FilterComponentValue","FILTER_COMP_EXPR_ID"),filterCompExprIter.next().get("FILTER_COMP_EXPR_ID"),QueryConstants.EQUAL);
                        Criteria finalCriteria = filterCompExprIdCrit.and(domainValid);
                        Iterator<Row> domainsIter = filterDO.getRows("FilterComponentValue",finalCriteria);
                        while(domainsIter.hasNext()){
                            netBIOSNames.add(domainsIter.next().get("DOMAIN_NAME"));
                        }
                    }
                    Criteria domainRowCrit = isNotExclude.and(isDomainRow);
                    Iterator<Row> domainFilterCompExprIter = filterDO.getRows("FilterComponentExpr", domainRowCrit);
                    while(domainFilterCompExprIter.hasNext()){
                        Criteria domainListCrit = new Criteria(new Column("FilterComponentValue", "FILTER_COMP_EXPR_ID"),domainFilterCompExprIter.next().get("FILTER_COMP_EXPR_ID"), QueryConstants.EQUAL);
                        Iterator<Row> domainListIter = filterDO.getRows("FilterComponentValue", domainListCrit);
                        while(domainListIter.hasNext()){
                            netBIOSNames.add(domainListIter.next().get("FILTER_COMP_VALUE"));
                        }
                    }
                }
            }else{
                // For other filter types, the domain comes from each Filter row's
                // DOMAIN_NETBIOS_NAME.
                Iterator rows = filterDO.getRows("Filter");
                while(rows.hasNext()){
                    Row filterRow = (Row) rows.next();
                    String domainName = (String) filterRow.get("DOMAIN_NETBIOS_NAME");
                    if(!netBIOSNames.contains(domainName)){
                        netBIOSNames.add(domainName);
                    }
                }
            }
        }
        return netBIOSNames;
    }

    /**
     * Returns the list of Remote offices to which this collection includes.
     * 
     * @param collectionID
     * @return ArrayList
     * @throws SyMException
     *             SyMException
     */
    public static ArrayList getRemoteOfficeList(Long collectionID) throws SyMException {
        logger.log(Level.FINEST,"Inside getRemoteList method.., collection id : "+collectionID);
        ArrayList  branchNameList = new ArrayList();
        try{
            List filters = getFilters(collectionID);
            int fsize = filters.size();
            for (int s = 0; s < fsize; s++) {
                DataObject filterDO = (DataObject) filters.get(s);
                int filterType = (int) filterDO.getFirstRow("Filter").get("FILTER_TYPE");
                // 8: custom group filter
                if(filterType == 8){ 
                    // 52: remote office class id
                    Criteria isBranchIDFilter = new Criteria(new Column("FilterComponentExpr","FILTER_CLASS_ID"),52,QueryConstants.EQUAL);
                    // Only included component expressions of class 52 count, and their values are
                    // added as stored, with no duplicate check.
                    Criteria isIncludeFilter = new Criteria(new Column("FilterComponentExpr","IS_EXCLUDE"),false,QueryConstants.EQUAL);
                    Criteria criteria = isBranchIDFilter.and(isIncludeFilter);
                    Iterator roFilterCompExprIter = filterDO.getRows("FilterComponentExpr", criteria);
                    while(roFilterCompExprIter.hasNext()){
                        Row roFilterCOmpExprRow = (Row)roFilterCompExprIter.next();
                        Object filterCompExprID = (Object) roFilterCOmpExprRow.get("FILTER_COMP_EXPR_ID");
                        Criteria filterComponentExprCrit = new Criteria(new Column("FilterComponentValue","FILTER_COMP_EXPR_ID"),filterCompExprID,QueryConstants.EQUAL);
                        Iterator roValuesIter = filterDO.getRows("FilterComponentValue", filterComponentExprCrit);
                        while(roValuesIter.hasNext()){
                            Row roValueRow = (Row)roValuesIter.next();
                            branchNameList.add(roValueRow.get("FILTER_COMP_VALUE"));
                        }
                    }
                }else{
                    // For other filter types, only the first Filter row's FILTER_TYPE_VALUE is
                    // read, and a null value adds nothing.
                    Row filterRow = filterDO.getFirstRow("Filter");
                    Object value = filterRow.get("FILTER_TYPE_VALUE");
                    if(value != null) {
                        // Digit-only values are branch IDs that are resolved to names; for
                        // example, "42" is looked up as branch 42, while "Branch-A" is added as
                        // is. An empty string also matches [0-9]*, so Long.parseLong throws for
                        // it, and the catch below turns that into SyMException.
                        boolean isNumeric = value.toString().matches("[0-9]*");
                        if (isNumeric) {
                            Long branchId = Long.parseLong(value.toString());
                            String branchOfficeName = BranchOfficeUtil.getBranchNameFromBranchId(branchId);
                            branchNameList.add(branchOfficeName);
                        } else {
                            branchNameList.add(value.toString());
                        }
                    }
                }
            }
            return branchNameList;
        } catch( Exception ex){
            // Any exception, including a SyMException from getFilters, is logged and rethrown as
            // SyMException code 1001.
            logger.log(Level.WARNING,"Exception while getting the remote office list for collection id : "+collectionID, ex);
            throw new SyMException(1001, ex);
        }
    }
}
