/*
 * Supplies search suggestions for custom groups. getSuggestData asks getCGList for groups whose
 * Resource name contains the search text, filtered by a comma-separated params string. It turns
 * each result into a Properties holding the display name, the resource id and an icon path chosen
 * by group category. getCGList builds a Resource-to-CustomGroup query, limits it to groups shared
 * with the caller's customer unless the login is an admin or has the CA_Write role, and sorts by
 * name. Both methods log failures and return null rather than throw.
 */
package com.adventnet.sym.server.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.customgroup.core.CustomGroupCoreUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.search.SuggestQueryIfc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CGSuggestionHandler implements SuggestQueryIfc {
    private static Logger out = Logger.getLogger(CGSuggestionHandler.class.getName());

    /**
     * Returns null, not an empty list, both when the query fails and when it finds nothing, so
     * callers must handle null.
     */
    public List getSuggestData(String searchString, String params) {
        try {
            DataObject dataObj = this.getCGList(params, searchString);
            if (dataObj == null || dataObj.isEmpty()) {
                out.log(Level.INFO, "DataObject is empty for search string '"+searchString+"' and params '"+params+"'");
                return null;
            }
            List dataList = new ArrayList();

            if (!dataObj.isEmpty()) {
                // Pairs the n-th Resource row with the n-th CustomGroup row by position; the loop
                // ends as soon as either iterator runs out.
                Iterator iterator1 = dataObj.getRows("Resource"); 
                Iterator iterator2 = dataObj.getRows("CustomGroup"); 
                while (iterator1.hasNext() && iterator2.hasNext()) {
                    Row resRow = (Row)iterator1.next();
                    Row cgRow = (Row)iterator2.next();
                    Long resID = (Long)resRow.get("RESOURCE_ID");
                    String computerName = (String)resRow.get("NAME");
                    Integer cgCategory = (Integer)cgRow.get("GROUP_CATEGORY");
                    // Categories 1 and 5 share the static-group image, 2 gets the dynamic-group
                    // image and 10 the all-computers image. Any other category leaves an empty
                    // path.
                    String imgName = "";
                    if(cgCategory.intValue() == 1 || cgCategory.intValue() == 5){
                		imgName = "/images/staticgroup.png";
                	} else if(cgCategory.intValue() == 2){
                  		imgName = "/images/dynamicgroup.png"; 
                	} else if(cgCategory.intValue() == 10){
                		imgName = "/images/allcomputers.png";
                	} 

                    Properties dataProperty = new Properties();
                    dataProperty.put("dataValue", computerName); //Value to display
                    dataProperty.put("dataId", resID); //Hidden data
                    dataProperty.put("dataImg", imgName);
                    dataList.add(dataProperty);
                }
            }
            return dataList;
        } catch (Exception ex) {
            out.log(Level.SEVERE, "Exception while getting CG list with search string : "+searchString+" and params : "+params, ex);
            return null;
        }
    }

    private DataObject getCGList(String params, String searchString) {
        // The first field is the group type, parsed as a Long. An optional second field selects a
        // filter (1902, 154 or 1010), and a third field is a domain name used only with 1010. A
        // null params throws here, outside this try, and getSuggestData's catch handles it.
        String[] criteriaParams = params.split(",");
        try {
        	Long type = Long.parseLong(criteriaParams[0]);
            Criteria criteria = new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"),type,QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "NAME"),searchString,QueryConstants.CONTAINS,false));
            // Mirrors the category exclusions added to the criteria, so the share criteria
            // appended later get the same reduced set. Example: params "1,154" keeps group type 1,
            // excludes categories 10 and 2, and leaves [1, 5] here.
            List<Integer> groupCategories=new ArrayList<Integer>();
  	      	groupCategories.addAll(Arrays.asList(new Integer[]{Integer.valueOf(1),Integer.valueOf(5),Integer.valueOf(2),Integer.valueOf(10)}));
        	if(criteriaParams.length>1){
        		if(Integer.parseInt(criteriaParams[1]) == 1902){
              criteria = criteria.and(new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), Integer.valueOf(2), QueryConstants.NOT_EQUAL));
              groupCategories.remove(Integer.valueOf(2));
        		}else if(Integer.parseInt(criteriaParams[1]) == 154){
              criteria = criteria.and(new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), Integer.valueOf(10), QueryConstants.NOT_EQUAL));
              criteria = criteria.and(new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), Integer.valueOf(2), QueryConstants.NOT_EQUAL));
              groupCategories.remove(Integer.valueOf(2));
              groupCategories.remove(Integer.valueOf(10));
        		}else if(Integer.parseInt(criteriaParams[1]) == 1010){
        			// With 1010 the domain filter applies only when a third field is present;
        			// otherwise this case adds no restriction at all.
        			if(criteriaParams.length>2 && criteriaParams[2]!=null){
        				criteria = criteria.and(new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"),criteriaParams[2],QueryConstants.EQUAL));
        			}
        		}
        	}
            SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
            query.addJoin(new Join("Resource", "CustomGroup", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("Resource", "NAME"));
            query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
            query.addSelectColumn(Column.getColumn("CustomGroup", "RESOURCE_ID"));
            query.addSelectColumn(Column.getColumn("CustomGroup", "GROUP_CATEGORY"));
            // Categories 11 and 13 are excluded for every params value, in addition to any filter
            // chosen above.
            criteria = criteria.and(new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"),Integer.valueOf(11),QueryConstants.NOT_EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"),Integer.valueOf(13),QueryConstants.NOT_EQUAL));
            query.setCriteria(criteria);
            Long loginId = DMUserHandler.getLoginId();
      		
      		// Admins and CA_Write users see all matching groups. Others get the share criteria,
      		// with the customer id falling back to the login user's customer when none is set.
      		if(!DMUserHandler.isUserInAdminRole(loginId) && !DMUserHandler.isUserInRole(loginId, "CA_Write")){
      			Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
                if (customerId == null) {
                    customerId = CustomerInfoUtil.getInstance().getCustomerIDForLoginUser();
                }
                // The Long type is converted to Integer through its string form; a value outside
                // int range throws NumberFormatException, which the catch below logs before
                // returning null.
                CustomGroupCoreUtil.appendCGShareCriteria(query, customerId, Arrays.asList(new Integer[] { Integer.parseInt(String.valueOf(type)) }), groupCategories, false);
      		}
            SortColumn sortColumn = new SortColumn(Column.getColumn("Resource", "NAME"), true);
            query.addSortColumn(sortColumn);
            // Distinct drops repeated rows, so a group that appears more than once through the
            // join shows up once in the suggestions.
            query.setDistinct(true);
            DataObject dobj = SyMUtil.getPersistence().get(query);
            return dobj;
        } catch (DataAccessException ex) {
            out.log(Level.SEVERE, "DataAccessException while getting CG name list with searchString '"+searchString+"' and params '"+params+"'", ex);
        } catch (Exception ex) {
            out.log(Level.SEVERE, "Exception while getting CG name list with searchString '"+searchString+"' and params '"+params+"'", ex);
        }
        // Reached only after a caught exception; getSuggestData treats this null like an empty
        // result and returns null itself.
        return null;
    }
}
