package com.adventnet.sym.server.inventory;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

public class InvSWUtils {

    private static Logger logger = Logger.getLogger("InventoryLog");
    private static String sourceClass = "InvSWUtils";

    public List getSoftwareByCategory(){
        String sourceMethod = "getSoftwareByCategory";
        Connection conn = null;
        DataSet ds = null;
        List softwareList = new ArrayList();
        try{
            // Retrieve the software details based on the softwre category.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvSW"));
            selectQuery.addJoin(new Join("InvSW","InvSWCategoryRel",new String[] { "SOFTWARE_ID"},new String[] {"SOFTWARE_ID"},1));
            selectQuery.addJoin(new Join("InvSWCategoryRel","InvSWCategory",new String[] { "SW_CATEGORY_ID"},new String[] {"SW_CATEGORY_ID"},1));
            SortColumn sortColumn = new SortColumn(Column.getColumn("InvSW","SOFTWARE_NAME"),true);
            selectQuery.addSortColumn(sortColumn);
            selectQuery.addSelectColumn(new Column("InvSW","SOFTWARE_ID").distinct());
            selectQuery.addSelectColumn(Column.getColumn("InvSW","SOFTWARE_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("InvSWCategory","SW_CATEGORY_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("InvSWCategory","SW_CATEGORY_ID"));
            RelationalAPI relapi = RelationalAPI.getInstance();
            conn = relapi.getConnection();
            ds = relapi.executeQuery(selectQuery, conn);
            Hashtable swHash = null;
            while(ds.next()){
                long swId = ((Long)ds.getValue(1)).longValue();
                String swName =(String) ds.getValue(2);
                String swCategory =(String) ds.getValue(3);
                Long categoryId =  (Long) ds.getValue(4);
                if(swCategory == null) swCategory = "Not Assigned";
                if(categoryId == null) categoryId = -1L;
                String swDisplyName = swName;
                int length = swName.length();
                if(length > 35) swDisplyName = swName.substring(0, 34)+"...";
                swHash = new Hashtable();
                swHash.put("SW_ID",swId);
                swHash.put("SW_DISPLAY_NAME",swDisplyName);
                swHash.put("SW_NAME",swName);
                swHash.put("SW_CATEGORY",swCategory);
                swHash.put("SW_CATEGORY_ID",categoryId);
                softwareList.add(swHash);
            }
            SyMLogger.debug(logger, sourceClass , sourceMethod,"Software by Category List : {0}",new Object[]{softwareList});
        }catch(Exception exp){
            SyMLogger.error(logger, sourceClass , sourceMethod,"Caught exception while retrieving software by caregories : ",exp);
        }finally{
            try {
                    conn.close();
                    if(ds!=null){
                        ds.close();
                    }
            }catch (Exception e) {
               SyMLogger.error(logger, sourceClass , sourceMethod,"Could not close the connection ",e);
            }
        }
        return softwareList;
    }

    /**
     * This method returns software names along with versions that are not assigned to a software category.
     */
     public List getAllSWByCategory(long exclude[],String filterChar,String osType,int offset){
        String sourceMethod = "getAllSWByCategory";
        Connection conn = null;
        List softwareList = new ArrayList();
        try{
            Criteria osTypeCri = null;
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvSW"));
            selectQuery.addJoin(new Join("InvSW","InvSWCategoryRel",new String[] { "SOFTWARE_ID"},new String[] {"SOFTWARE_ID"},1));
            selectQuery.addJoin(new Join("InvSWCategoryRel","InvSWCategory",new String[] { "SW_CATEGORY_ID"},new String[] {"SW_CATEGORY_ID"},1));

            Criteria criteria = null;
            if(exclude[0] != 0){
                criteria = new Criteria(Column.getColumn("InvSW","SOFTWARE_ID"),exclude,9);
            }
            if("".equals(filterChar)){

                Criteria filterCri = new Criteria(new Column("InvSW", "SOFTWARE_NAME"), filterChar, 10, false);
                criteria = criteria == null ? filterCri : criteria.and(filterCri);

                if(offset != -1){
                    selectQuery.setRange(new Range(offset,30));
                    selectQuery.setDistinct(true);
                }
            }else if(filterChar != null && filterChar.length() < 3){
                Criteria startsWithCrit = new Criteria(Column.getColumn("InvSW","SOFTWARE_NAME"),filterChar, 10, false);
                criteria = criteria != null ?  criteria.and(startsWithCrit) : startsWithCrit;
            }else{
                Criteria containsCrit = new Criteria(Column.getColumn("InvSW","SOFTWARE_NAME"),filterChar, 12, false);
                criteria = criteria != null ?  criteria.and(containsCrit) : containsCrit;
            }

            if(osType != null && !"all".equalsIgnoreCase(osType)){
                selectQuery.addJoin(new Join("InvSW", "InvSWToOSRel", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, 2));
                osTypeCri = new Criteria(new Column("InvSWToOSRel","OS_PLATFORM"),(osType.equalsIgnoreCase("windows") ? 1 : (osType.equalsIgnoreCase("mac") ? 2 : (osType.equalsIgnoreCase("linux") ? 3 : 0))),0); 

                criteria = criteria == null ? osTypeCri : criteria.and(osTypeCri);
            }

            criteria = criteria.and(new Criteria(Column.getColumn("InvSWCategoryRel", "SW_CATEGORY_ID"), null, 0));

            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(new Column("InvSW","SOFTWARE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("InvSW","SOFTWARE_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("InvSWCategory","SW_CATEGORY_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("InvSWCategory","SW_CATEGORY_ID"));
            selectQuery.addSelectColumn(Column.getColumn("InvSW","SOFTWARE_VERSION"));

            DataObject dobj = (DataObject) SyMUtil.getPersistence().get(selectQuery);
            if(dobj.isEmpty() && filterChar.length()<3) {
                criteria = null;
                if(exclude[0] !=0){
                    criteria = new Criteria(Column.getColumn("InvSW","SOFTWARE_ID"), exclude, 9);
                }
                Criteria containsCrit = new Criteria(Column.getColumn("InvSW","SOFTWARE_NAME"),filterChar, 12, false);
                criteria = (criteria != null ?  criteria.and(containsCrit) : containsCrit);
                criteria =  (osTypeCri == null ? criteria : criteria.and(osTypeCri));
                criteria = criteria.and(new Criteria(Column.getColumn("InvSWCategoryRel", "SW_CATEGORY_ID"), null, 0));
                selectQuery.setCriteria(criteria);
                dobj = (DataObject) SyMUtil.getPersistence().get(selectQuery);
            }

            if(!dobj.isEmpty() && dobj.containsTable("InvSW")){
                Iterator iter;
                Hashtable swHash;
                iter = dobj.getRows("InvSW");
                while(iter.hasNext()){
                    Row row = (Row)iter.next();
                    long swId = ((Long) row.get("SOFTWARE_ID")).longValue();
                    String swName = (String)row.get("SOFTWARE_NAME");
                    swHash = new Hashtable();
                    // Appending the software version with the repected software name.
                    swName = swName + "(" + ((String)row.get("SOFTWARE_VERSION"))+ ")";
                    swHash.put("ATTRIBUTES", swId);
                    swHash.put("SOFTWARE_ID", swId);
                    swHash.put("SOFTWARE_NAME", swName);
                    softwareList.add(swHash);
                }
                SyMLogger.debug(logger, sourceClass , sourceMethod,"Software by Category List : {0}",new Object[]{softwareList});
            }
        }catch(Exception exp){
            SyMLogger.error(logger, sourceClass , sourceMethod,"Caught exception while retrieving software by caregories : ",exp);
        }
        return softwareList;
    }

    public List getUnCategorizedSW(long[] exclude, Long technicianID, String filterChar, String osType, int offset) {
        return getUnCategorizedSW(exclude, technicianID, filterChar, osType, offset, 30);
    }

    public List getUnCategorizedSW(long[] exclude, Long technicianID, String filterChar, String osType, int offset, int range) {
        List availableSWList = new ArrayList();
        Boolean isAllComputersManaged = DMUserHandler.isUserManagingAllComputers(technicianID);
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvSW"));
            Criteria criteria = null;
            Criteria techCri = null,osTypeCri = null;
            if (exclude[0] != 0) {
                criteria = new Criteria(Column.getColumn("InvSW","SOFTWARE_ID"),exclude, 9);
            }
            selectQuery.addJoin(new Join("InvSW", "InvSWCategoryRel", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, 1));
            selectQuery.addJoin(new Join("InvSW", "InvManagedSW", new String[]{"SOFTWARE_ID"}, new String[]{"MANAGED_SW_ID"}, 2));

            // Getting available softwares in the given computers only.
            if(technicianID != null && !isAllComputersManaged){
                selectQuery.addJoin(new Join("InvSW","InvTechSWSummary",new String[] { "SOFTWARE_ID"},new String[] {"SOFTWARE_ID"},1));
                techCri = new Criteria(Column.getColumn("InvTechSWSummary","TECH_ID"),technicianID,0);
                criteria = (criteria == null ? techCri : criteria.and(techCri));
            }

            if("".equals(filterChar)){

                Criteria filterCri = new Criteria(new Column("InvSW", "DISPLAY_NAME"), filterChar, 10, false);
                criteria = criteria == null ? filterCri : criteria.and(filterCri);
            }else if(filterChar != null && filterChar.length() < 3){
                Criteria startsWithCrit = new Criteria(Column.getColumn("InvSW","DISPLAY_NAME"),filterChar, 10, false);
                criteria = criteria != null ?  criteria.and(startsWithCrit) : startsWithCrit;
            }else{
                Criteria containsCrit = new Criteria(Column.getColumn("InvSW","DISPLAY_NAME"),filterChar, 12, false);
                criteria = criteria != null ?  criteria.and(containsCrit) : containsCrit;
            }

            if(offset != -1){
                selectQuery.setRange(new Range(offset,range));
                selectQuery.setDistinct(true);
            }

            if(osType != null && !"all".equalsIgnoreCase(osType)){
                selectQuery.addJoin(new Join("InvSW", "InvSWToOSRel", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, 2));
                osTypeCri = new Criteria(new Column("InvSWToOSRel","OS_PLATFORM"),(osType.equalsIgnoreCase("windows") ? 1 : (osType.equalsIgnoreCase("mac") ? 2 : (osType.equalsIgnoreCase("linux") ? 3 : 0))),0); 
                criteria = criteria.and(osTypeCri);
            }

            criteria = criteria.and(new Criteria(Column.getColumn("InvSWCategoryRel", "SW_CATEGORY_ID"), null, 0));

            selectQuery.setCriteria(criteria);

            selectQuery.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("InvSW", "DISPLAY_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("InvSW", "MANUFACTURER_ID"));
            selectQuery.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_VERSION"));

            SortColumn sortColumn = new SortColumn(Column.getColumn("InvSW","DISPLAY_NAME"),true);
            selectQuery.addSortColumn(sortColumn);

            DataObject dobj = SyMUtil.getPersistence().get(selectQuery);
            if(dobj.isEmpty() && filterChar.length() < 3) {
                criteria = null;
                if (exclude[0] != 0) {
                    criteria = new Criteria(Column.getColumn("InvSW","SOFTWARE_ID"),exclude, 9);
                }
                Criteria containsCrit = new Criteria(Column.getColumn("InvSW","DISPLAY_NAME"), filterChar, 12, false);
                criteria = criteria != null ?  criteria.and(containsCrit) : containsCrit;
                criteria =  (osTypeCri == null ) ? criteria : criteria.and(osTypeCri);
                criteria =  (techCri == null ) ? criteria : criteria.and(techCri);
                criteria = criteria.and(new Criteria(Column.getColumn("InvSWCategoryRel", "SW_CATEGORY_ID"), null, 0));
                selectQuery.setCriteria(criteria);
                dobj = (DataObject) SyMUtil.getPersistence().get(selectQuery);
            }
            DataObject manDO = SyMUtil.getPersistence().get("InvManufacturer", (Criteria)null);
            if (!dobj.isEmpty() && dobj.containsTable("InvSW")) {
                Iterator rowIterator = dobj.getRows("InvSW");
                while (rowIterator.hasNext()) {
                    Row row = (Row)rowIterator.next();
                    Hashtable swHash = new Hashtable();

                    long swID = (Long)row.get("SOFTWARE_ID");
                    String swName = (String)row.get("DISPLAY_NAME");
                    String version = (String)row.get("SOFTWARE_VERSION");
                    String swDisplayName = swName+"(" +version+ ")";
                    Long manufacturerID = (Long)row.get("MANUFACTURER_ID");
                    Criteria manufCrit =new Criteria(Column.getColumn("InvManufacturer", "MANUFACTURER_ID"),manufacturerID,0);
                    Row manRow = manDO.getRow("InvManufacturer",manufCrit);
                    String manufacturer = (String)manRow.get("MANUFACTURER_NAME");

                    swHash.put("softwareID",String.valueOf(swID));
                    swHash.put("softwareName", swName);
                    swHash.put("softwareDisplayName", swDisplayName);
                    swHash.put("softwareVersion", version);
                    swHash.put("softwareManufacturer", manufacturer);
                    availableSWList.add(swHash);
                }
            }
        } catch (DataAccessException ex) {
            SyMLogger.error(logger, sourceClass, "getUnCategorizedSW", "Inventory Management : Exception while getting available softwares for manage sw category", ex);
        }
        return availableSWList;
    }

    public  List getSWByCategory(Long categoryID){
        List swList =  new ArrayList();
        String sourceMethod = "getSWByCategory";
        Connection conn = null;
        if(categoryID == null){
            SyMLogger.warning(logger, sourceClass , sourceMethod,"Category ID is null so returning empty list");
            return swList;
        }
        try{
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvSW"));
            selectQuery.addJoin(new Join("InvSW","InvSWCategoryRel",new String[] { "SOFTWARE_ID"},new String[] {"SOFTWARE_ID"},1));
            selectQuery.addJoin(new Join("InvSWCategoryRel","InvSWCategory",new String[] { "SW_CATEGORY_ID"},new String[] {"SW_CATEGORY_ID"},1));
            Criteria criteria = new Criteria(Column.getColumn("InvSWCategoryRel","SW_CATEGORY_ID"),categoryID, 0);
            selectQuery.setCriteria(criteria);
            SortColumn sortColumn = new SortColumn(Column.getColumn("InvSW","SOFTWARE_NAME"),true);
            selectQuery.addSortColumn(sortColumn);
            selectQuery.addSelectColumn(new Column("InvSW","SOFTWARE_ID").distinct());
            selectQuery.addSelectColumn(Column.getColumn("InvSW","SOFTWARE_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("InvSWCategory","SW_CATEGORY_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("InvSWCategory","SW_CATEGORY_ID"));
            selectQuery.addSelectColumn(Column.getColumn("InvSW","SOFTWARE_VERSION"));
            RelationalAPI relapi = RelationalAPI.getInstance();
            conn = relapi.getConnection();
            DataSet ds = relapi.executeQuery(selectQuery, conn);
            Hashtable swHash = null;
            while(ds.next()){
                long swId = ((Long)ds.getValue(1)).longValue();
                String swName =(String) ds.getValue(2);
                String swCategory =(String) ds.getValue(3);
                Long categoryId =  (Long) ds.getValue(4);
                String version = (String) ds.getValue(5);

                swHash = new Hashtable();
                swHash.put("softwareID",swId);
                swHash.put("softwareDisplayName", swName+""+"("+version+")");
                swHash.put("softwareName", swName+""+"("+version+")");
                swHash.put("softwareCategory",I18N.getMsg(swCategory));
                swHash.put("categoryID",categoryId);
                swList.add(swHash);
            }
            ds.close();
            SyMLogger.debug(logger, sourceClass , sourceMethod,"Software by Category List : {0}",new Object[]{swList});
        }catch( Exception exp ){
            SyMLogger.error(logger, sourceClass , sourceMethod,"Caught exception while retrieving software by caregories : ",exp);
        }finally{
            try {
                    conn.close();
            }catch ( Exception e ) {
               SyMLogger.error(logger, sourceClass , sourceMethod,"Could not close the connection ",e);
            }
        }
        return swList;
    }

    public String getSWCategoryName(Long categoryID)throws Exception{
        String sourceMethod = "getSWCategoryName";
        String categoryName = null;
        Column col = Column.getColumn("InvSWCategory", "SW_CATEGORY_ID");
        Criteria cri = new Criteria(col,categoryID,0);
        try{
            DataObject dobj  = SyMUtil.getPersistence().get("InvSWCategory",cri);
            Row swCategoryRow = dobj.getFirstRow("InvSWCategory");
            categoryName = (String)swCategoryRow.get("SW_CATEGORY_NAME");
            categoryName=I18N.getMsg(categoryName);
        }catch(DataAccessException ex){
            SyMLogger.error(logger, sourceClass , sourceMethod,"Caught exception while retrieving software category name for ID "+categoryID+" : ",ex);
        }
        return categoryName;
    }

    public List getAvailableSWCategories(){
        String sourceMethod = "getAvailableSWCategories";
        List swCategoryList = new ArrayList();
        try{
            SelectQuery query = new SelectQueryImpl(Table.getTable("InvSWCategory"));
            SortColumn sortColumn = new SortColumn(Column.getColumn("InvSWCategory","SW_CATEGORY_NAME"),true);
            query.addSortColumn(sortColumn);
            query.addSelectColumn(Column.getColumn(null, "*"));
            DataObject dataObject = SyMUtil.getPersistence().get(query);
            Iterator iterator = dataObject.getRows("InvSWCategory");
            while (iterator.hasNext()){
                Hashtable swCategoryHash = new Hashtable();
                Row row = (Row) iterator.next();
                long categoryId = ((Long)row.get("SW_CATEGORY_ID")).longValue();
                String categoryName = I18N.getMsg((String)row.get("SW_CATEGORY_NAME"));
                swCategoryHash.put("SW_CATEGORY_ID",new Long(categoryId));
                swCategoryHash.put("SW_CATEGORY_NAME",new String(categoryName));
                swCategoryList.add(swCategoryHash);
            }
            SyMLogger.debug(logger, sourceClass , sourceMethod,"Software Category List : {0}",new Object[]{swCategoryList});
          }catch(Exception exp){
              SyMLogger.error(logger, sourceClass , sourceMethod,"Caught exception while retrieving software caregories : ",exp);
          }
          return swCategoryList;
    }

}
