/*
 * Turns a view-filter request for an inventory column into a query Criteria.
 * getDCViewFilterCriteria looks up the column's table, name and data type through
 * InventoryFilterUtil, flattens the search values, and then builds the criteria only for a few
 * known column aliases, adding special values and extra conditions per column. Most cases start
 * from DCViewFilterUtil's generic criteria and widen or narrow it; the certificate-issuer case
 * replaces it with a sub-query on InvCertToComputerRel. The native-SQL variant always returns
 * null.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.common.api.v1.model.DCViewFilterCriteria;
import com.me.devicemanagement.framework.server.dcViewFilter.DCViewFilterHandler;
import com.me.devicemanagement.framework.server.dcViewFilter.DCViewFilterUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONObject;

/**
 * Holds no state apart from the logger; every criteria is built from the request passed in.
 */
public class InventoryViewFilterHandler implements DCViewFilterHandler {

    private Logger logger = Logger.getLogger(getClass().getName());
    /**
     * Always returns null, so this handler offers no native-SQL form of a filter.
     */
    @Override
    public String getNativeDCViewFilterCriteria(DCViewFilterCriteria dcViewFilterCriteria){
        String criteria = null;
        return criteria;
    }

    /**
     * Returns null when the column ID or alias is blank or the alias is not one of the five
     * handled below. Any exception is logged and rethrown as a RuntimeException.
     */
    @Override
    public Criteria getDCViewFilterCriteria(DCViewFilterCriteria dcViewFilterCriteria) {
        Criteria criteria = null;
        JSONObject columnDetails = new JSONObject();
        // searchValue2 is set only for "between"; for other comparators every value is packed into
        // searchValue1 joined by the $@$ separator.
        String searchValue1 = null, searchValue2 = null;
        try
        {
            String columnID = dcViewFilterCriteria.getColumnID().toString();
            if(columnID != null && !columnID.trim().isEmpty()){
                // With a blank ID, columnDetails stays an empty JSONObject, and
                // getFilterColumnName is still called with it.
                columnDetails = InventoryFilterUtil.getInstance().getFilterColumnDetails(columnID);
            }
            String columnAlias = InventoryFilterUtil.getInstance().getFilterColumnName(columnDetails);
            
            // A blank alias skips all branches, so criteria stays null and null is returned.
            if (columnAlias != null && !columnAlias.trim().isEmpty())
            {
                // JSONObject.get throws when a key is missing, so column details without these
                // three keys end in the catch block and a RuntimeException.
                String dataType = columnDetails.get("dataType").toString();
                String tableName = columnDetails.get("tableName").toString();
                String columnName = columnDetails.get("columnName").toString();
                String comparator = dcViewFilterCriteria.getComparator();
                String customComparator = dcViewFilterCriteria.getCustomComparator();
                List searchValue = dcViewFilterCriteria.getSearchValue();
                
                if (searchValue != null && !searchValue.isEmpty()) {
                    searchValue1 = (String) searchValue.get(0);
                    // For "between", values ["10","20"] give searchValue1 "10" and searchValue2
                    // "20"; otherwise ["a","b","c"] become searchValue1 "a$@$b$@$c".
                    if (dcViewFilterCriteria.getComparator().equalsIgnoreCase("between")) {
                        searchValue2 = (String) searchValue.get(1);
                    }
                    else{
                        searchValue1 = (String) searchValue.stream().collect(Collectors.joining("$@$"));
                    }
                }

                // filtering the branch office details in the user's scope
                if ("BranchOfficeDetails.BRANCH_OFFICE_NAME".equalsIgnoreCase(columnAlias)) {
                    // The generic criteria is built first and is narrowed to the user's scope only
                    // if it is non-null.
                    criteria = DCViewFilterUtil.getInstance().getDCViewFilterCriteria(dataType,tableName,columnName,comparator,customComparator,searchValue1,searchValue2);
                    if (criteria != null) {
                        Long loginID = DCApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
                        ArrayList<Long> branchIDs = InventoryFilterUtil.getInstance().getBranchIDsInUserScope(loginID);
                        // If the logged-in user has no branch IDs in scope, the criteria is
                        // returned without the extra BRANCH_OFFICE_ID condition.
                        if(!branchIDs.isEmpty()){
                            Criteria scopeCriteria = new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), branchIDs.toArray(), 8);
                            criteria = criteria.and(scopeCriteria);
                        }
                    }
                }

                // mapping the custom scan status filter values to SCAN_STATUS criteria
                else if("InvClientScanStatus.SCAN_STATUS".equalsIgnoreCase(columnAlias)){
                    criteria =  DCViewFilterUtil.getInstance().getDCViewFilterCriteria(dataType,tableName,columnName,comparator,customComparator,searchValue1,searchValue2);
                    // Splits the joined values back into a list so exact values can be tested;
                    // contains on the list matches "1" only as a whole element, not inside "-1".
                    List<String> filter = Arrays.stream(searchValue1.split("\\$@\\$"))
                    .collect(Collectors.toList());
                    // Each UI value adds an OR on SCAN_STATUS: "-1" adds null, "0" adds 0, "1"
                    // adds 5 and "4" adds 4. For example "0$@$1" ORs the generic criteria with
                    // SCAN_STATUS 0 and SCAN_STATUS 5.
                    if(filter.contains(String.valueOf(-1))){
                        criteria = criteria.or(Column.getColumn("InvClientScanStatus","SCAN_STATUS"),null,0,false);
                    }                 
                    if(filter.contains(String.valueOf(0))){
                        criteria = criteria.or(Column.getColumn("InvClientScanStatus","SCAN_STATUS"),0,0,false);
                    }
                    if(filter.contains(String.valueOf(1))){
                        criteria = criteria.or(Column.getColumn("InvClientScanStatus","SCAN_STATUS"),5,0,false);
                    }
                    if(filter.contains(String.valueOf(4))){
                        criteria = criteria.or(Column.getColumn("InvClientScanStatus","SCAN_STATUS"),4,0,false);
                    }
                }

                // custom compliance filter values: "5" matches expired licenses, "-1" matches usages without compliant status
                else if("InvSWComplianceType.COMPLIANCE_TYPE".equalsIgnoreCase(columnAlias)){
                
                    // Worked example for "5$@$2$@$-1": "5" is found at index 0, so an
                    // IS_LICENSE_EXPIRED criteria is created and "5$@$" is removed, leaving
                    // "2$@$-1".
                    if (searchValue1.contains("5")){
                        criteria = criteria == null ? new Criteria(Column.getColumn("InvSWLicenseUsage","IS_LICENSE_EXPIRED"),true,0)
                        : criteria.or(new Criteria(Column.getColumn("InvSWLicenseUsage","IS_LICENSE_EXPIRED"),true,0));
                        // Three removals cover the value being alone, first, or later in the list;
                        // "2$@$5" loses "$@$5" and becomes "2".
                        searchValue1 = searchValue1.equals("5") ?  searchValue1.replace("5","") : searchValue1.indexOf("5") == 0 ? searchValue1.replace("5$@$","") : searchValue1.replace("$@$5","");
                    }
                    // Continuing the example, "2$@$-1" contains "-1" at a non-zero index, so a
                    // null COMPLIANT_STATUS criteria is ORed in and "$@$-1" is removed, leaving
                    // "2".
                    if (searchValue1.contains("-1")){
                        criteria = criteria == null ? new Criteria(Column.getColumn("InvSWLicenseUsage","COMPLIANT_STATUS"),null,0)
                            : criteria.or(new Criteria(Column.getColumn("InvSWLicenseUsage","COMPLIANT_STATUS"),null,0));
                        searchValue1 = searchValue1.equals("-1") ?  searchValue1.replace("-1","") : searchValue1.indexOf("-1") == 0 ? searchValue1.replace("-1$@$","") : searchValue1.replace("$@$-1","");
                    }
                    // Only values other than the special ones reach the generic criteria; "2" is
                    // ORed with the criteria built above, and if nothing remains the special
                    // criteria is returned alone.
                    if(searchValue1.length()>0){
                        Criteria crit = DCViewFilterUtil.getInstance().getDCViewFilterCriteria(dataType,tableName,columnName,comparator,customComparator,searchValue1,searchValue2);
                        criteria = criteria == null ? crit : crit.or(criteria);
                    }
                }

                // "not equal" also matches software without a category
                else if("InvSWCategory.SW_CATEGORY_NAME".equalsIgnoreCase(columnAlias)){
                    criteria = DCViewFilterUtil.getInstance().getDCViewFilterCriteria(dataType,tableName,columnName,comparator,customComparator,searchValue1,searchValue2);
                    // The OR with a null SW_CATEGORY_NAME makes "not equal" also return rows with
                    // no category.
                    if(comparator.equalsIgnoreCase("not equal")){
                        criteria = criteria.or(Column.getColumn("InvSWCategory","SW_CATEGORY_NAME"),null,0,false);
                    }
                }
                
            //using sub-query to filter computers by the issuer of their certificates
            else  if("InvCertificates.ISSUED_BY".equalsIgnoreCase(columnAlias)){
                Criteria issuedByCrit = null;
                // The sub-query always uses the positive comparator ("equal" or "like"); for any
                // other comparator issuedByCrit stays null and the sub-query is built without
                // criteria.
                if(comparator.equalsIgnoreCase("equal") || comparator.equalsIgnoreCase("not equal")){
                    issuedByCrit = DCViewFilterUtil.getInstance().getDCViewFilterCriteria(dataType,"InvCertificates","ISSUED_BY","equal",customComparator,searchValue1,searchValue2);
                }
                if(comparator.equalsIgnoreCase("like") || comparator.equalsIgnoreCase("not like")){
                    issuedByCrit = DCViewFilterUtil.getInstance().getDCViewFilterCriteria(dataType,"InvCertificates","ISSUED_BY","like",customComparator,searchValue1,searchValue2);
                }
                Integer compIDComparator = 8;
                // Negation is applied to the outer comparison instead: the negated comparators
                // change its comparator from 8 to 9 against the same positive sub-query.
                if(comparator.equalsIgnoreCase("not like") || comparator.equalsIgnoreCase("not equal")){
                    compIDComparator = 9;
                }
                // The sub-query selects distinct COMPUTER_IDs from InvCertToComputerRel joined to
                // InvCertificates on CERTIFICATE_ID with join type 2, filtered by the issuer
                // criteria.
                SelectQuery subQuery = new SelectQueryImpl(Table.getTable("InvCertToComputerRel"));
                Join certToCompRelJoin = new Join("InvCertToComputerRel", "InvCertificates", new String[]{"CERTIFICATE_ID"}, new String[]{"CERTIFICATE_ID"}, 2); 
                Column certCompIDCol = Column.getColumn("InvCertToComputerRel", "COMPUTER_ID");
                subQuery.addSelectColumn(certCompIDCol);
                subQuery.addJoin(certToCompRelJoin);
                subQuery.setCriteria(issuedByCrit);
                subQuery.setDistinct(true); 
                DerivedColumn derivedColumn = new DerivedColumn("COMPUTER_ID", subQuery);
                // Resource.RESOURCE_ID is compared with the sub-query's COMPUTER_ID list, so the
                // filter is expressed through the computers that have matching certificates.
                criteria=new Criteria(Column.getColumn("Resource", "RESOURCE_ID"),derivedColumn,compIDComparator);
            }
        }
        }
        catch(Exception e)
        {
            // Any failure is logged with the column details and rethrown, so that no null or
            // partly built criteria is returned.
            logger.log(Level.SEVERE,"Exception while constructing criteria in InventoryViewFilterHandler for criteriaDetails" + columnDetails,e);
            throw new RuntimeException("Exception while constructing criteria in InventoryViewFilterHandler", e);
        }
        
        // Null for unhandled aliases; otherwise the criteria built by the matching branch.
        return criteria;
    }
}
