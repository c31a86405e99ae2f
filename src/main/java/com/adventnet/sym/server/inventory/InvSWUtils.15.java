package com.adventnet.sym.server.inventory;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.common.api.v1.model.DCViewFilter;
import com.me.devicemanagement.framework.common.api.v1.model.DCViewFilterCriteria;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.dcViewFilter.DCViewFilterUtil;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class InvSWUtils {
    private static Logger logger = Logger.getLogger("InventoryLog");
    private static Logger softwareDeploymentLogger = Logger.getLogger("SWDeploymentLogger");
    private static String sourceClass = "InvSWUtils";

    
    public List getArchitectures(){
        SelectQuery sq = new SelectQueryImpl(Table.getTable("InvSWExtn"));
        Column c = new Column("InvSWExtn", "ARCHITECTURE");
        sq.addSelectColumn(c.distinct());
        Connection conn = null;
        DataSet ds = null;
        List architectures = new ArrayList();
        try {
            conn = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(sq, conn);
            while(ds.next()){
                // DISTINCT applies to the stored values, so entries differing only in case can
                // repeat after lowering.
                architectures.add(((String)ds.getValue(1)).toLowerCase());
            }
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "getArchitectures", "Exception occurred while getting list of available architetures ", e);
        }finally {
            try {
                if(ds != null)
                    ds.close();
                if(conn != null)
                    conn.close();
            } catch (Exception e) {
                SyMLogger.error(logger, sourceClass, "getArchitectures", "Exception occurred while closing connection and dataset ", e);
            }
        }
        // On failure, the values read so far are returned; the list is never null.
        return architectures;
    }
    
    /**
     *
     * @return criteriaList JSON String of the criteria and the tool id, empty if there is no matching criteria
     */
    
    public static String getComputerWithOrWithoutSoftwareCriteria(String criteriaJSONString, String viewId, String placeHolder ) {
        // Stays "" when the filter string is null, when no criterion matches the placeholder, or
        // when anything fails.
        String criteriaList = ""; //The criteriaList
        try {
            JSONObject criteriaListJSON = new JSONObject(); //Store the JSON for the criteria list
            JSONArray criteriaListArrayJSON = new JSONArray(); //The JSONArray of the criteria to JSONObject mapping
            // Only criteria on columns bound to this placeholder are carried over. Other criteria
            // in the filter are ignored.
            ArrayList columnIdList = DCViewFilterUtil.getInstance().getColumnIdsForPlaceHolder(viewId, placeHolder, 1);
            if (criteriaJSONString != null) {
                DCViewFilter dcViewFilter = DCViewFilter.dcViewFilterMapper(criteriaJSONString);
                List<DCViewFilterCriteria> dcViewFilterCriteriaList = dcViewFilter.getDcViewFilterCriteriaList();
                for(int i = 0; i < dcViewFilterCriteriaList.size(); i++){
                    DCViewFilterCriteria dcViewFilterCriteria = dcViewFilterCriteriaList.get(i);
                    Long columnID = dcViewFilterCriteria.getColumnID();
                    if(columnIdList.contains(columnID)){
                        JSONObject individualCriteria = new JSONObject();
                        String comparator = dcViewFilterCriteria.getComparator();
                        String value = null;
                        String searchValue2 = null;
                        List searchValue = dcViewFilterCriteria.getSearchValue();
                        if(searchValue != null && !searchValue.isEmpty()) {
                            value = (String) searchValue.get(0);
                            if ( dcViewFilterCriteria.getComparator().equalsIgnoreCase("between") ){
                                searchValue2 = (String) searchValue.get(1);
                            } else {
                                value = (String) searchValue.stream().collect(Collectors.joining("$@$"));   //all search values joined with the "$@$" separator
                            }
                        }
                        // Removing whitespace means a comparator written with spaces, such as "not
                        // like", reaches constructMultipleSWSubQuery as "notlike".
                        comparator = comparator.replaceAll("\\s", "");
                        individualCriteria.put("swCriteria", comparator);
                        // With no search value this puts null, which org.json treats as removing
                        // the key. The reader then gets an empty name from optString.
                        individualCriteria.put("swName", value);
                        // The logical operator is stored only from the second matching criterion
                        // on, so the first never starts with an operator.
                        if( criteriaListArrayJSON.length() != 0 ) {
                            String logOperator = dcViewFilterCriteria.getLogicalOperator();
                            individualCriteria.put("logOperator", logOperator);
                        }
                        criteriaListArrayJSON.put(individualCriteria);
                    }
                }
                if (criteriaListArrayJSON.length() != 0){
                    criteriaListJSON.put("TOOLID", viewId);
                    criteriaListJSON.put("VALUES", criteriaListArrayJSON);
                    criteriaList = criteriaListJSON.toString();
                }
            }
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "getComputerWithOrWithoutSoftwareCriteria", "Exception occurred while getting computer with or without criteria status ", e);
        }
        return criteriaList;
    }
    /**
     * Builds a SQL fragment with one Resource.RESOURCE_ID IN / NOT IN subquery per entry of the
     * JSON from getComputerWithOrWithoutSoftwareCriteria. It returns "" when there is no VALUES
     * array or the input cannot be parsed, which includes the empty string that method returns
     * when nothing matched.
     */
    public static String constructMultipleSWSubQuery(String criteriaList) {
        try {
            JSONObject criteriaObject = new JSONObject(criteriaList);
	    String logicalOperator = "";
	    String swCriteria ="";
	    String swName ="";
            //If there are no criterias
            if (criteriaObject.isNull("VALUES")) {
                return "";
            }
            JSONArray criteriaArray = criteriaObject.getJSONArray("VALUES");
            logger.log(Level.INFO, "CriteriaList: " + criteriaArray);
            String criteria = "";
            
            for (int i = 0; i < criteriaArray.length(); i++) {
                // A failure on one entry is logged, that entry adds nothing, and the remaining
                // entries are still processed.
                try {
			JSONObject criteriaObj = criteriaArray.getJSONObject(i);
			swName = criteriaObj.optString("swName");
			logicalOperator = criteriaObj.optString("logOperator");
			swCriteria = criteriaObj.optString("swCriteria");
			SelectQuery sq = InvDBUtil.getManagedComputerInvSWInstalledQuery();                        
			if (sq != null){			
				int comparator = 0;
				// "equal" and "notequal" build the same name match, as do "like" and "notlike".
				// The negation comes only from choosing NOT IN below. The name comparison ignores
				// case.
				if (swCriteria.equalsIgnoreCase("equal")){
					sq.setCriteria(new Criteria(Column.getColumn("InvSW", "SOFTWARE_NAME"), swName,  QueryConstants.EQUAL, false));
					comparator = 8;	//Criteria.In_Comparator
				}
				else if (swCriteria.equalsIgnoreCase("like")){
					// "*" is the LIKE wildcard here, so the name may appear anywhere inside
					// SOFTWARE_NAME.
					sq.setCriteria(new Criteria(Column.getColumn("InvSW", "SOFTWARE_NAME"),"*"+swName+"*",  QueryConstants.LIKE, false));
					comparator = 8;
				}
				else if (swCriteria.equalsIgnoreCase("notequal")){
					sq.setCriteria(new Criteria(Column.getColumn("InvSW", "SOFTWARE_NAME"), swName,  QueryConstants.EQUAL, false));
					comparator = 9; 	//Criteria.NOT_IN_Comparator
				}
				else if (swCriteria.equalsIgnoreCase("notlike")){
					sq.setCriteria(new Criteria(Column.getColumn("InvSW", "SOFTWARE_NAME"), "*"+swName+"*",  QueryConstants.LIKE, false));
					comparator = 9;
				} 
				String resCriteria = RelationalAPI.getInstance().getSelectSQL(sq);
				// The first entry carries no logOperator, so the fragment starts with a bare
				// condition and later entries are joined by "and" or "or".
				if (logicalOperator.trim().equalsIgnoreCase("and")) {
					criteria +="and ";
				}
				else if (logicalOperator.trim().equalsIgnoreCase("or")) {
					criteria +="or ";
				}				
				if (comparator == 8){    //Criteria.In_Comparator
					criteria += " Resource.RESOURCE_ID IN ( "+ resCriteria +" ) ";
				}
				else 	{						//Criteria.NOT_IN_Comparator
					criteria += " Resource.RESOURCE_ID NOT IN ( "+ resCriteria +" ) ";
				}                            
			}
		}
                catch (Exception e) {
                    SyMLogger.error(logger, "InvSoftwareAuditViewController", "getVariableVale", "Exception occurred while constructing criteria for comptuer with/without specific software report .. ", e);
                }                 
            }
            return criteria;
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "constructMultipleSWSubQuery", "Exception occurred while constructing Multiple SW SubQuery ", e);
        }
        return "";
    }
    
    /*
     * This method fetches the uninstall string for given softwarename n version
     * @param: software name to e searched, version 
     * @returns: uninstall string , null in case not found
     */
    public static String getUninsStringForSWVersion(String softwareName, String swVer,Integer startIndex, Integer limit,Long technicianID) throws Exception{
        String uninstallStr = null;
        try{
            SelectQuery query = new SelectQueryImpl(new Table("InvSW"));
            Criteria criteria = new Criteria(Column.getColumn("InvSW", "SOFTWARE_NAME"), softwareName, QueryConstants.EQUAL,false);
            Criteria criteria1 = new Criteria(Column.getColumn("InvSW", "SOFTWARE_VERSION"), swVer, QueryConstants.EQUAL,false);
            Join join1 = new Join("InvSW","InvSWInstalled",new String[]{"SOFTWARE_ID"},new String[]{"SOFTWARE_ID"},Join.LEFT_JOIN);
            query.setCriteria(criteria.and(criteria1));
            query.addJoin(join1);
            Column col1= new Column("InvSW","SOFTWARE_ID");
            col1.setColumnAlias("InvSW.SOFTWARE_ID");
            query.addSelectColumn(col1);
            query.addSelectColumn(new Column("InvSWInstalled","UNINSTALL_STRING"));
	    query.setCriteria(criteria.and(criteria1));
	    query = checkAndAddScopeCriteria(query, technicianID, "InvSW", "SOFTWARE_ID");
            query.setRange(new Range(startIndex,limit));
            Connection c = null;
            DataSet ds = null;
            try{
                //get uninstall string
                c = RelationalAPI.getInstance().getConnection();
                ds=RelationalAPI.getInstance().executeQuery(query, c);
                // Only the first row of the requested range is read. A row where the left join
                // found no uninstall string leaves the result null.
                if (ds.next()) {
                    if(ds.getString("UNINSTALL_STRING")!=null)
                        uninstallStr = ds.getString("UNINSTALL_STRING");
                }
            }finally{
                try{
                    if(ds!=null){
                        ds.close();
                    }
                    if(!c.isClosed()){
                        c.close();
                    }
                }catch(Exception exc){
                    softwareDeploymentLogger.log(Level.WARNING, "Exception while getting unins string for software name:: {0} ,version:: {1}  ", new Object[] {softwareName, swVer});
                }
            }
        }catch(Exception ex){
            // Failures are logged and give a null result; nothing is rethrown despite the throws
            // clause.
            softwareDeploymentLogger.log(Level.WARNING, "Exception while getting uninstall string for software name:: {0} ,version:: {1}  ", new Object[] {softwareName, swVer});
        }
        return uninstallStr;
    }
    
     /*
     * This method fetches the silent switch for given software name and version
     * @param: swName - software name, swVersion - software version
     * @returns: silent switch
     */
    public static String getSilentSwitch(String swName, String swVersion,String searchChar,Integer startIndex, Integer limit,Long technicianID) {
        String silentSwitch = null;
        DataObject dobj = null;
        try {
            softwareDeploymentLogger.log(Level.FINEST, "Get silent switch for software name:: {0} ,version:: {1}  ", new Object[]{swName, swVersion});
            SelectQuery query = new SelectQueryImpl(new Table("InvSW"));
            Join join = new Join("InvSW", "InvSWSwitches", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, Join.LEFT_JOIN);
            query.addJoin(join);
            Criteria nameCriteria = new Criteria(Column.getColumn("InvSW", "SOFTWARE_NAME"), swName, QueryConstants.EQUAL);
            Criteria versionCriteria = new Criteria(Column.getColumn("InvSW", "SOFTWARE_VERSION"), swVersion, QueryConstants.EQUAL);
            // This is a prefix match on the switch that ignores case. Because it tests a column of
            // the left-joined table, software with no switch row yields no rows and therefore a
            // null result.
            Criteria filterCri = new Criteria(Column.getColumn("InvSWSwitches", "SILENT_SWITCH"),searchChar+"*",QueryConstants.LIKE,false);
            Criteria criteria = nameCriteria.and(versionCriteria);
	    criteria = criteria.and(filterCri);
            query.setCriteria(criteria);
	    query = checkAndAddScopeCriteria(query, technicianID, "InvSW", "SOFTWARE_ID");
            query.setRange(new Range(startIndex, limit));
            query.addSelectColumn(new Column("InvSW", "SOFTWARE_ID"));
            query.addSelectColumn(new Column("InvSWSwitches", "SOFTWARE_ID"));
            query.addSelectColumn(new Column("InvSWSwitches", "SILENT_SWITCH"));
            dobj = SyMUtil.getPersistence().get(query);
            if (dobj != null && !dobj.isEmpty()) {
                // Only the first switch row is returned, even when the range holds several.
                Row row = dobj.getRow("InvSWSwitches");
                if (row != null) {
                    silentSwitch = (String) row.get("SILENT_SWITCH");
                }
            }
        } catch (Exception e) {
            softwareDeploymentLogger.log(Level.WARNING, "Exception while getting silent switch for software name:: {0} ,version:: {1}  ", new Object[]{swName, swVersion});
            softwareDeploymentLogger.log(Level.WARNING,"",e);
        } 
        softwareDeploymentLogger.log(Level.FINEST, "silent switch ::{0}", new Object[]{silentSwitch});
        return silentSwitch;
    }

     /**
      * Returns the query without running it. The inner join limits names to software installed
      * somewhere, and DISTINCT collapses the one row per installation into one row per name.
      */
     public static SelectQuery getSoftwareName(String searchChar, Integer startIndex, Integer limit,Long technicianID) {
        SelectQuery softwareDetailsQuery = new SelectQueryImpl(Table.getTable("InvSW"));
        Join invswJoin = new Join("InvSW", "InvSWInstalled", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, Join.INNER_JOIN);
        
        softwareDetailsQuery.addJoin(invswJoin);
	Criteria criteria = new Criteria(Column.getColumn("InvSW", "SW_FAMILY"), 1, QueryConstants.EQUAL);
        // Prefix search on the name, ignoring case.
        criteria = criteria.and(new Criteria(Column.getColumn("InvSW", "SOFTWARE_NAME"),searchChar+"*", QueryConstants.LIKE,false));
        softwareDetailsQuery.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_NAME"));
        softwareDetailsQuery.addSortColumn(new SortColumn(Column.getColumn("InvSW", "SOFTWARE_NAME"), true));
        softwareDetailsQuery.setCriteria(criteria);
        softwareDetailsQuery = checkAndAddScopeCriteria(softwareDetailsQuery, technicianID, "InvSW", "SOFTWARE_ID");
        softwareDetailsQuery.setDistinct(true);
        softwareDetailsQuery.setRange(new Range(startIndex, limit));
        return softwareDetailsQuery;
    }
    
      public static SelectQuery getSoftwareVersion(String swName,String searchChar, Integer startIndex, Integer limit,Long technicianID) {
        SelectQuery softwareDetailsQuery = new SelectQueryImpl(Table.getTable("InvSW"));
        Join invswJoin = new Join("InvSW", "InvSWInstalled", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, Join.INNER_JOIN);
        softwareDetailsQuery.addJoin(invswJoin);
        softwareDetailsQuery.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_ID"));
        Criteria criteria = new Criteria(Column.getColumn("InvSW", "SW_FAMILY"), 1, QueryConstants.EQUAL);
        // These version values are kept out of the list.
        String[] junkVal = new String[]{"-","--","",null};
	criteria = criteria.and(new Criteria(Column.getColumn("InvSW", "SOFTWARE_NAME"),swName,QueryConstants.EQUAL));
	criteria = criteria.and(new Criteria(Column.getColumn("InvSW", "SOFTWARE_VERSION"),junkVal, QueryConstants.NOT_IN));
	criteria = criteria.and(new Criteria(Column.getColumn("InvSW", "SOFTWARE_VERSION"),searchChar+"*", QueryConstants.LIKE,false));
        softwareDetailsQuery.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_VERSION"));
        softwareDetailsQuery.addSortColumn(new SortColumn(Column.getColumn("InvSW", "SOFTWARE_VERSION"), true));
        softwareDetailsQuery.setCriteria(criteria);
        softwareDetailsQuery = checkAndAddScopeCriteria(softwareDetailsQuery, technicianID, "InvSW", "SOFTWARE_ID");
        softwareDetailsQuery.setDistinct(true);
        softwareDetailsQuery.setRange(new Range(startIndex, limit));
        return softwareDetailsQuery;
    }

     /**
      * The scope restriction applies only to a non-null technician who does not manage all
      * computers, and only outside MSP mode. It ANDs onto the criteria already on the query, so
      * callers must set their own criteria first; a later setCriteria would drop the scope.
      */
     private static SelectQuery checkAndAddScopeCriteria(SelectQuery query, Long technicianID, String joinTableName, String joinColumnName) {
        Boolean isAdmin = DMUserHandler.isUserManagingAllComputers(technicianID);
        Boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
        Criteria scopeCriteria = null;

        if(!isAdmin && !isMSP && technicianID != null) {
            Criteria criteria = query.getCriteria();
            query.addJoin(new Join(joinTableName, "InvTechSWSummary", new String[]{joinColumnName}, new String[]{"SOFTWARE_ID"}, Join.LEFT_JOIN));
            // Requiring TECH_ID on the left-joined table drops software that has no summary row
            // for this technician.
            scopeCriteria = new Criteria(Column.getColumn("InvTechSWSummary", "TECH_ID"), technicianID, QueryConstants.EQUAL);
            criteria = (criteria != null) ? criteria.and(scopeCriteria) : scopeCriteria;
            query.setCriteria(criteria);
        }
        return query;
    }
     
     /*
    * It returns if any approval waiting or approval failed exclusion request for prohibited sw exists
    * @returns true / false 
    */
    public boolean toShowProhibitSWAlert() {
        try {
            String tablename = "InvSWProhibitedExcReq";
            SelectQuery query = new SelectQueryImpl(new Table(tablename));
            ArrayList columnList = new ArrayList();
            columnList.add(new Column(tablename, "*"));
            query.addSelectColumns(columnList);
            
            Criteria failedCrit = new Criteria(Column.getColumn(tablename, "PSW_APPROVAL_STATUS"), Integer.valueOf(4), QueryConstants.EQUAL);
            Criteria approvalWaitingCrit = new Criteria(Column.getColumn(tablename, "PSW_APPROVAL_STATUS"), Integer.valueOf(3), QueryConstants.EQUAL);

            failedCrit = failedCrit.or(approvalWaitingCrit);
            query.setCriteria(failedCrit);
            
            DataObject resultDO = com.adventnet.sym.server.util.SyMUtil.getPersistence().get(query);
            // Any row with status 3 or 4 is enough; the row contents are not used.
            if (!resultDO.isEmpty()) {
                return true;
            }
            return false;
        } catch (Exception e) {
            InvSWUtils.logger.log(Level.SEVERE, "Exception while getting approval waiting task details", e);
        }

        // An error answers true, so the alert is shown when the state cannot be read.
        return true;
    }
    
    /* method to get the formatted software name
     */
    public static String getNormalizedSoftwareName(String softwareName) {
        try {
             // A null name is returned unchanged. On any exception the input is also returned as
             // given.
             if(softwareName == null) {
                 return softwareName;
             }
            // The match is greedy, so everything from the first opening bracket to the last
            // closing one of the same kind is removed. For example, "A (x) B (y)" becomes "A ".
            String normalizedSoftwareName = softwareName.replaceAll("(\\(.*\\))|(\\[.*\\])", "");
            // Each whitespace, each hyphen and the end of the name become two spaces. That way
            // every token, including the last, still has a space on each side after the
            // neighbouring token's match has used one up.
            normalizedSoftwareName = normalizedSoftwareName.replaceAll("\\s|-|$","  ");
            // This drops whole tokens made only of non-letters, or of x/X/v/V mixed with
            // non-letters. For "Foo 2.0 x64", the padded "Foo  2.0  x64  " loses " 2.0 " and " x64
            // ", and the last two steps then leave "Foo".
            normalizedSoftwareName = normalizedSoftwareName.replaceAll("\\s([^a-zA-Z\\s]|x|X|v|V)+\\s", "");
            normalizedSoftwareName = normalizedSoftwareName.replaceAll("\\s+"," ");
            return normalizedSoftwareName.trim();
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "getNormalizedSoftwareName", "Exception While getting the Normalized Software Name ", e);
            return softwareName;
        }
    }
}
