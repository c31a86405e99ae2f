/*
 * Reads inventory values from a DataObject of WMIFetchedValue rows, each keyed by CLASS_ID,
 * PROPERTY_ID and INDEX and holding a PROPERTY_VALUE, and also builds a software metering JSON
 * from database queries. The index helpers collect distinct INDEX values by class or property.
 * excludeMetroApp filters such a list, and getPropertyValueFromWMIData or getUserIDFromWMIData
 * then read one value per index. Those readers pass every result through alterCharacters, so
 * callers get a trimmed, XML-safe string and never null. getSWMeteringDetails runs one joined
 * query for a resource and calls getStartTime once per result row. Every public method catches its
 * exceptions, logs them and returns whatever it had built so far.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDPWMIDataHandler 
{

    /**
     * Shared by every method here; failures are logged, not thrown to callers.
     */
    private static Logger logger = Logger.getLogger("SDPIntegrationLog");
    /**
     * Passed as the class name to each SyMLogger call.
     */
    private static String sourceClass ="SDPWMIDataHandler";
    
    // constants
    
    private static final int REPEATED_OS_PROPERTY_ID = 117;
    /**
     * Used only by getRepeatedOSProperties to find the property 117 row of class 1.
     */
    private static final int REPEATED_OS_CLASS_ID = 1;
    
    // SW Metering related classes and properties
 
    public static final String SW_METRER_CLASS_ID = "98";
    
    /**
     * These strings become the keys of each per-usage JSON object built in getSWMeteringDetails,
     * whose array is stored under the literal "98", the same text as SW_METRER_CLASS_ID.
     */
    public static final String RUN_COUNT="9802";     
    public static final String RUN_TIME ="9803";
    public static final String LAST_USED ="9804";       
    public static final String USER_NAME ="9805";      
    public static final String DOMAIN_NAME ="9806";
    public static final String SW_NAME ="9807";
    /**
     * Filled with the value from getStartTime, or with the summary LAST_USED when that returns
     * null.
     */
    public static final String SW_STARTTIME ="9809";
    public static final String SW_SID = "9810";
    
    /**
     * Returns the distinct INDEX values of all rows of the given class, in the order the
     * DataObject yields them. For example, rows with INDEX 0, 0, 1 give [0, 1]. No rows gives an
     * empty list, and an exception gives the indexes collected before it.
     */
    public static List getClassIDIndexes(DataObject wmiDObj, int nClassID)
    {
        String sourceMethod = "getClassIDIndexes";

        List listIndex = new ArrayList();
        try {
            Column colClassID = Column.getColumn("WMIFetchedValue", "CLASS_ID");
            Criteria criteria = new Criteria(colClassID, new Integer(nClassID), QueryConstants.EQUAL);
            Iterator iter = wmiDObj.getRows("WMIFetchedValue", criteria);

            while (iter.hasNext()) {
                Row invObject = (Row) iter.next();
                SyMLogger.debug(logger, sourceClass, sourceMethod, "WMI row : {0}",new Object[]{invObject});
                Integer index = (Integer) invObject.get("INDEX");
                // The contains check keeps the list free of duplicates; it is a linear scan, so
                // cost grows with the square of the distinct index count.
                if(!listIndex.contains(index))
                {
                    listIndex.add(index);
                }
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while getting index data for CLASS_ID : "+nClassID, ex);
        }
        return listIndex;
    }
    /**
     * Removes from the caller's list, in place, every index that has a class 18 row with property
     * 1816 equal to "3", then returns that same list. For example, [3, 5, 7] with such a row at
     * index 5 becomes [3, 7].
     */
    public static List excludeMetroApp(DataObject wmiDObj, List elementIndexes)
    {
        String sourceMethod = "excludeMetroApp";
        List listIndex = new ArrayList();
        try{
            
              // rows of class 18 with property 1816 set to "3" mark the entries to drop
              Column colClassID = Column.getColumn("WMIFetchedValue", "CLASS_ID");
              Criteria criteria = new Criteria(colClassID, Integer.valueOf(18), QueryConstants.EQUAL);
              Column colPropertyID = Column.getColumn("WMIFetchedValue", "PROPERTY_ID");
              Criteria propIDCriteria = new Criteria(colPropertyID, Integer.valueOf(1816), QueryConstants.EQUAL);
              Column colPropertyValue = Column.getColumn("WMIFetchedValue", "PROPERTY_VALUE");
              Criteria propvalueCriteria = new Criteria(colPropertyValue, "3", QueryConstants.EQUAL);
              // The three criteria are ANDed, so a row must match class, property and value at
              // once.
              Iterator iter = wmiDObj.getRows("WMIFetchedValue", criteria.and(propIDCriteria).and(propvalueCriteria));
                while (iter.hasNext()) 
                {
                    Row invObject = (Row) iter.next();
                    SyMLogger.debug(logger, sourceClass, sourceMethod, "WMI row : {0}",new Object[]{invObject});
                    Integer index = (Integer) invObject.get("INDEX");
                    if(!listIndex.contains(index))
                    {
                        listIndex.add(index);
                    }
                }
                // removeAll uses Integer equality and drops every occurrence. If the query throws,
                // this line is skipped and the list comes back as it was passed.
                elementIndexes.removeAll(listIndex);
            }
        catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while excluding Metro App from SW list",ex);
        }
        return elementIndexes;
        
    }
    /**
     * Keeps only the INDEX of the last row of the class the iterator yields, so the list holds
     * zero or one element. Which row is last follows the DataObject's iteration order, not the
     * largest index; rows iterated as 0, 1, 2 give [2].
     */
    public static List getFinalIterationClassIDIndex(DataObject wmiDObj, int nClassID)
    {
        String sourceMethod = "getFinalIterationClassIDIndex";

        List listIndex = new ArrayList();
        try {
            Column colClassID = Column.getColumn("WMIFetchedValue", "CLASS_ID");
            Criteria criteria = new Criteria(colClassID, new Integer(nClassID), QueryConstants.EQUAL);
            Iterator iter = wmiDObj.getRows("WMIFetchedValue", criteria);
            Integer index = null;
            while (iter.hasNext()) {
                Row invObject = (Row) iter.next();
                SyMLogger.debug(logger, sourceClass, sourceMethod, "WMI row : {0}",new Object[]{invObject});
                index = (Integer) invObject.get("INDEX");
                
            }
            if(index != null)
                listIndex.add(index);
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while getting index data for CLASS_ID : "+nClassID, ex);
        }
        return listIndex;
    }
    /**
     * Filters on PROPERTY_ID equal to sContent and skips rows whose value is "-" or empty. It
     * returns the distinct indexes that carry a usable value for that property, in iteration
     * order.
     */
    public static List getIndexesByContent(DataObject wmiDObj, String sContent)
    {
        String sourceMethod = "getIndexesByContent";

        List listIndex = new ArrayList();
        try {
            Column colPropertyValue = Column.getColumn("WMIFetchedValue", "PROPERTY_VALUE");
            Criteria criteria = new Criteria(colPropertyValue, "-", QueryConstants.NOT_EQUAL);
            Criteria emptyCriteria = new Criteria(colPropertyValue, "", QueryConstants.NOT_EQUAL);
            Column colPropertyID = Column.getColumn("WMIFetchedValue", "PROPERTY_ID");
            Criteria propIDCriteria = new Criteria(colPropertyID, sContent, QueryConstants.EQUAL);

            // The criteria value is a String compared against PROPERTY_ID, so sContent must hold
            // the property number as text.
            Iterator iter = wmiDObj.getRows("WMIFetchedValue", criteria.and(emptyCriteria).and(propIDCriteria));
            while (iter.hasNext()) {
                Row invObject = (Row) iter.next();
                SyMLogger.debug(logger, sourceClass, sourceMethod, "WMI row : {0}",new Object[]{invObject});
                Integer index = (Integer) invObject.get("INDEX");
                if(!listIndex.contains(index))
                {
                    listIndex.add(index);
                }
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while getting index data for CLASS_ID : ", ex);
        }
        return listIndex;
    }

    /**
     * Uses two lookups. The WMIFetchedValue row at the given property and index supplies USER_ID,
     * and the WMIData row with that USER_ID supplies USER_SID. A missing row, a "-" value or an
     * exception all yield "".
     */
    public static String getUserIDFromWMIData(DataObject wmiDObj, int propertyID, int index)
    {
        String sourceMethod = "getPropertyValueFromWMIData";
        
        String sPropertyValue = null;
        try
        {
            Column classidCol = Column.getColumn("WMIFetchedValue", "PROPERTY_ID");
            Column indexCol = Column.getColumn("WMIFetchedValue", "INDEX");
            
            Criteria crit1 = new Criteria(classidCol, new Integer(propertyID), QueryConstants.EQUAL);
            Criteria crit2 = new Criteria(indexCol, new Integer(index), QueryConstants.EQUAL);
            crit1 = crit1.and(crit2);

            SyMLogger.debug(logger, sourceClass, sourceMethod, "Criteria : {0}",new Object[]{crit1});
            Row row = wmiDObj.getRow("WMIFetchedValue", crit1);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Row : {0}",new Object[]{row});
            if(row != null)
            {
                SyMLogger.debug(logger, sourceClass, sourceMethod, "Inside row != null");
                // Unboxing a null USER_ID throws here; the catch below turns that into an empty
                // result.
                int userId = (Integer)row.get("USER_ID");
                Column useridCol = Column.getColumn("WMIData", "USER_ID");
                Criteria crit3 = new Criteria(useridCol, userId, QueryConstants.EQUAL);
                Row row1 = wmiDObj.getRow("WMIData", crit3);
                if(row1 != null)
                {
                    sPropertyValue = (String)row1.get("USER_SID");
                }
            }
            
        }
        catch(Exception ex)
        {
            SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception while getting user id value from WMI data : "+ex);
        }

        // Missing values and the "-" placeholder both become "", so alterCharacters never sees
        // null and callers always get a string.
        if(sPropertyValue == null || "-".equals(sPropertyValue.trim()))
        {
            sPropertyValue = "";
        }
        
        sPropertyValue = alterCharacters(sPropertyValue);
        return sPropertyValue;

    }
    
    /**
     * Normally matches the row with the given property and index and returns its PROPERTY_VALUE.
     * Property 2219 takes a two-step path instead. The result is normalised like
     * getUserIDFromWMIData: null or "-" becomes "", then alterCharacters runs.
     */
    public static String getPropertyValueFromWMIData(DataObject wmiDObj, int propertyID, int index)
    {
        String sourceMethod = "getPropertyValueFromWMIData";
        
        String sPropertyValue = null;
        try
        {
            Column classidCol = Column.getColumn("WMIFetchedValue", "PROPERTY_ID");
            Column indexCol = Column.getColumn("WMIFetchedValue", "INDEX");
            
            Criteria crit1 = new Criteria(classidCol, new Integer(propertyID), QueryConstants.EQUAL);
            // for property 2219 the row whose value is "true" is looked up, ignoring the given index
            if(propertyID == 2219){
                Column propertyvalueCol = Column.getColumn("WMIFetchedValue", "PROPERTY_VALUE");
                Criteria crit2 = new Criteria(propertyvalueCol, "true", QueryConstants.EQUAL);
                crit1 = crit1.and(crit2);
            }
            else{
                Criteria crit2 = new Criteria(indexCol, new Integer(index), QueryConstants.EQUAL);
                 crit1 = crit1.and(crit2);
            }
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Criteria : {0}",new Object[]{crit1});
             // getRow yields a single row, so only one match is used even if several rows fit the
             // criteria.
             Row row = wmiDObj.getRow("WMIFetchedValue", crit1);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Row : {0}",new Object[]{row});
            if(row != null)
            {
                
                SyMLogger.debug(logger, sourceClass, sourceMethod, "Inside row != null");
                if(propertyID == 2219){
                    // read property 2209 at the index of the matching row
                    int sPropertyValuInteger =(Integer)row.get("INDEX");
                    // If no 2209 row exists at that index, this text of the index, for example
                    // "4", is what the method returns.
                    sPropertyValue = String.valueOf(sPropertyValuInteger);
                    crit1 = new Criteria(classidCol, new Integer(2209), QueryConstants.EQUAL);
                    // The index string just built is parsed back to an Integer to match the INDEX
                    // column.
                    Criteria crit3 = new Criteria(indexCol, new Integer(sPropertyValue), QueryConstants.EQUAL);
                    crit1 = crit1.and(crit3);
                    row = wmiDObj.getRow("WMIFetchedValue", crit1);
                    if(row != null)
                    {
                        sPropertyValue = (String)row.get("PROPERTY_VALUE");
                    }
                }
                else{
                sPropertyValue = (String)row.get("PROPERTY_VALUE");
                }
            }
            
        }
        catch(Exception ex)
        {
            SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception while getting property value from WMI data : "+ex);
        }

        // Runs after the catch, so even a failed lookup returns "" rather than null.
        if(sPropertyValue == null || "-".equals(sPropertyValue.trim()))
        {
            sPropertyValue = "";
        }
        
        sPropertyValue = alterCharacters(sPropertyValue);
        return sPropertyValue;

    }
    
    /**
     * Null comes back as null. Otherwise the four entities become ### markers, characters invalid
     * in XML are dropped, and the result is trimmed. For example, " a &amp; b " becomes "a
     * ###AND### b".
     */
    private static String alterCharacters(String data){
		if (data != null){
			if(data.indexOf("&amp;") != -1){
				// The &amp; replacement runs first, so an escaped entity such as "&amp;lt;"
				// becomes "###AND###lt;" and is never turned into a bracket marker. Moving it
				// later would change that output. replaceAll takes a regex, and none of these
				// patterns or replacements contain special characters. A new one with "$" or "\"
				// would need quoting.
				data = data.replaceAll("&amp;", "###AND###");
			}
			if(data.indexOf("&lt;") != -1){
				data = data.replaceAll("&lt;", "###[###");
			}
			if(data.indexOf("&gt;") != -1){
				data = data.replaceAll("&gt;", "###]###");
			}
			if(data.indexOf("&quot;") != -1){
				data = data.replaceAll("&quot;", "###DQ###");
			}
			// The invalid-character filter keeps tab, newline and carriage return, and trim then
			// strips any of them at either end.
			data = removeInvalidXMLChar(data).trim();
		}
		return data;
	}
	
	private static String removeInvalidXMLChar(String s) {
		StringBuilder out = new StringBuilder();
		// Advancing by charCount moves two chars past a surrogate pair, so its low half is not
		// tested again on its own.
		for(int i = 0, cp; i < s.length(); i += Character.charCount(cp)) {
			cp = s.codePointAt(i);
			if (cp == 0x9 || cp ==0xA || cp == 0xD || cp >= 0x20 && cp <= 0xD7FF 
							|| cp >= 0xE000 && cp <= 0xFFFD || cp >= 0x10000 && cp <= 0x10FFFF) {
				out.append(Character.toChars(cp));
			}
		}
		return out.toString();
	}


	// gets the index and value of property id 117 in class id 1
	public static HashMap getRepeatedOSProperties(DataObject wmiDObj)
    {
        int repeatedOSPropertyID = REPEATED_OS_PROPERTY_ID;     
        int repeatedOSClassID = REPEATED_OS_CLASS_ID;
        String sourceMethod = "getRepeatedOSProperties";
        // Holds "INDEX" (Integer) and "PROPERTY_VALUE" (String) when the row exists; otherwise it
        // stays empty, so callers must check for the keys.
        HashMap repeatedOSProperties = new HashMap();
        
        try
        {
            Column propertyidCol = Column.getColumn("WMIFetchedValue", "PROPERTY_ID");
            Column classidCol = Column.getColumn("WMIFetchedValue", "CLASS_ID");
            Criteria crit1 = new Criteria(propertyidCol, new Integer(repeatedOSPropertyID), QueryConstants.EQUAL);
            Criteria crit2 = new Criteria(classidCol, new Integer(repeatedOSClassID), QueryConstants.EQUAL);
            crit1 = crit1.and(crit2);

            SyMLogger.debug(logger, sourceClass, sourceMethod, "Criteria : {0}",new Object[]{crit1});
            // Only one row is read, so a second class 1, property 117 row would not appear in the
            // map.
            Row row = wmiDObj.getRow("WMIFetchedValue", crit1);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Row : {0}",new Object[]{row});
            if(row != null)
            {
                SyMLogger.debug(logger, sourceClass, sourceMethod, "Inside row != null");

                repeatedOSProperties.put("INDEX", (Integer)row.get("INDEX"));
                // Unlike getPropertyValueFromWMIData, the value is not passed through
                // alterCharacters, so "-" or entities come back unchanged.
                repeatedOSProperties.put("PROPERTY_VALUE", (String)row.get("PROPERTY_VALUE"));
               
            }
            
        }
        catch(Exception ex)
        {
            SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception while getting property value from WMI data : "+ex);
        }

        return repeatedOSProperties;
        
    }
    
    /**
     * Looks up usage rows for one application, resource and user component, sorted ascending by
     * LAST_USED. It returns the LAST_USED of the first InvSoftwareMeteringUsage row in the result.
     * It returns null when nothing matches or the query fails.
     */
    public static Long getStartTime(Long appDefnId, Long resId, Long userComId)
    {
        
        Long startTime = null;
        try {
            SelectQueryImpl sq = new SelectQueryImpl(
                    Table.getTable("InvSoftwareMeteringUsage"));

            Column resCol = Column.getColumn("InvSoftwareMeteringUsage",
                    "RESOURCE_ID");
            Column appDefnCol = Column.getColumn("InvSoftwareMeteringUsage",
                    "APP_DEFINITION_ID");
            Column lastUsedCol = Column.getColumn("InvSoftwareMeteringUsage",
                    "LAST_USED");
            Column userComCol = Column.getColumn("InvSoftwareMeteringUsage",
                    "USER_COMPONENT_ID");
            Column compCol = Column.getColumn("InvSoftwareMeteringUsage",
                    "COMPONENT_ID");

            sq.addSelectColumn(lastUsedCol);
            sq.addSelectColumn(resCol);
            sq.addSelectColumn(appDefnCol);
            sq.addSelectColumn(userComCol);
            sq.addSelectColumn(compCol);

            sq.addSortColumn(new SortColumn(Column.getColumn(
                    "InvSoftwareMeteringUsage", "LAST_USED"), true));

            Criteria resourceCrit = new Criteria(Column.getColumn(
                    "InvSoftwareMeteringUsage", "RESOURCE_ID"), resId,
                    QueryConstants.EQUAL);

            Criteria appIdCrit = new Criteria(Column.getColumn(
                    "InvSoftwareMeteringUsage", "APP_DEFINITION_ID"), appDefnId,
                    QueryConstants.EQUAL);

            Criteria userCrit = new Criteria(Column.getColumn(
                    "InvSoftwareMeteringUsage", "USER_COMPONENT_ID"), userComId,
                    QueryConstants.EQUAL);

            // All three conditions are ANDed, so a row must match app, resource and user at once.
            resourceCrit = appIdCrit.and(resourceCrit);
            resourceCrit = resourceCrit.and(userCrit);

            sq.setCriteria(resourceCrit);

            DataObject DO = SyMUtil.getPersistence().get(sq);

            // An empty result leaves startTime null, which getSWMeteringDetails treats as a cue to
            // use its own LAST_USED.
            if (!DO.isEmpty()) {

                Row invswUsage = DO
                        .getFirstRow("InvSoftwareMeteringUsage");
                
                if (invswUsage != null) {
                    
                    // The cast assumes the column value is a Long; any other type throws and is
                    // caught, giving null.
                    startTime = (Long) invswUsage.get("LAST_USED"); 
                }
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting the started time: ", e);

        }
            
    return startTime;
    }
    
    /**
     * Builds {"98": [ ... ]} with one object per user-and-software usage summary row of the
     * resource, sorted by software name. Each row costs one extra getStartTime query. The DataSet
     * and the Connection are opened here and closed in the finally block.
     */
    public static JSONObject getSWMeteringDetails(Long res_id) {
        JSONObject meteringJSON = new JSONObject();
        Connection conn = null;
        DataSet ds = null;
        try
        {
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("InvSoftwareMeteringUserUsageSummary"));
            // All joins are inner, so a summary row lacking a matching app definition, user,
            // customer relation, software or computer row is left out.
            sq.addJoin(new Join("InvSoftwareMeteringUserUsageSummary","AppDefinitionDetails",new String[] { "APP_DEFINITION_ID" }, new String[] { "APP_DEFINITION_ID" }, Join.INNER_JOIN));
            sq.addJoin(new Join("InvSoftwareMeteringUserUsageSummary","InvSoftwareMeteringUsers",new String[] { "USER_COMPONENT_ID" }, new String[] { "COMPONENT_ID" }, Join.INNER_JOIN));
            sq.addJoin(new Join("InvSoftwareMeteringUserUsageSummary","AppDefDetailsToCustomerRel",new String[] { "APP_DEFINITION_ID" }, new String[] { "APP_DEFINITION_ID" }, Join.INNER_JOIN));
            sq.addJoin(new Join("AppDefDetailsToCustomerRel","InvSW",new String[] { "SOFTWARE_ID" }, new String[] { "SOFTWARE_ID" }, Join.INNER_JOIN));
            sq.addJoin(new Join("InvSoftwareMeteringUserUsageSummary","InvComputer",new String[] { "RESOURCE_ID" }, new String[] { "COMPUTER_ID" }, Join.INNER_JOIN));
            ArrayList columns = new ArrayList();
            columns.add(Column.getColumn("InvSW", "SOFTWARE_NAME"));
            columns.add(Column.getColumn("InvSoftwareMeteringUserUsageSummary", "TOTAL_RUN_COUNT"));
            columns.add(Column.getColumn("InvSoftwareMeteringUserUsageSummary", "TOTAL_RUN_TIME"));
            columns.add(Column.getColumn("InvSoftwareMeteringUserUsageSummary", "LAST_USED"));
            columns.add(Column.getColumn("InvSoftwareMeteringUsers", "USER_NAME"));
            columns.add(Column.getColumn("InvSoftwareMeteringUsers", "DOMAIN"));
            columns.add(Column.getColumn("InvSoftwareMeteringUsers", "SID"));
            columns.add(Column.getColumn(
                    "InvSoftwareMeteringUserUsageSummary", "APP_DEFINITION_ID"));
            columns.add(Column.getColumn(
                    "InvSoftwareMeteringUserUsageSummary", "USER_COMPONENT_ID"));
            columns.add(Column.getColumn(
                    "InvSoftwareMeteringUsers", "COMPONENT_ID"));
            columns.add(Column.getColumn(
                    "InvSW", "SOFTWARE_ID"));
            columns.add(Column.getColumn(
                    "InvComputer", "COMPUTER_ID"));
            sq.addSelectColumns(columns);
            sq.addSortColumn(new SortColumn(Column.getColumn("InvSW", "SOFTWARE_NAME"), true));
            Criteria resourceCrit = new Criteria(Column.getColumn("InvSoftwareMeteringUserUsageSummary", "RESOURCE_ID"), res_id, QueryConstants.EQUAL);
            Criteria invCrit = new Criteria(Column.getColumn("InvComputer", "COMPUTER_ID"), res_id, QueryConstants.EQUAL);
            // Only app definitions whose APP_DEFINITION_STATUS is true contribute rows.
            Criteria rulesCrit= new Criteria(Column.getColumn("AppDefDetailsToCustomerRel", "APP_DEFINITION_STATUS"), true,QueryConstants.EQUAL);
            invCrit = invCrit.and(rulesCrit);
            // Both RESOURCE_ID and COMPUTER_ID must equal res_id.
            sq.setCriteria(resourceCrit.and(invCrit));
            RelationalAPI relapi;
            relapi = RelationalAPI.getInstance();
            conn = relapi.getConnection();
            ds = relapi.executeQuery(sq, conn);
            JSONArray propArray = new JSONArray();
            // The array is attached before the loop, so a failure mid-loop still returns the rows
            // already added under "98". A failure before this line returns an empty object.
            meteringJSON.put("98",propArray);
            while (ds.next()) {
                JSONObject props = new JSONObject();
                // getValue positions are 1-based and follow the order of the columns list above,
                // so reordering that list changes which value lands under each key; positions 10
                // to 12 are not read.
                props.put(SW_NAME, ds.getValue(1));
                props.put(RUN_COUNT, ds.getValue(2));
                props.put(RUN_TIME, ds.getValue(3));
                props.put(LAST_USED, ds.getValue(4));
                props.put(USER_NAME, ds.getValue(5));
                props.put(DOMAIN_NAME, ds.getValue(6));
                props.put(SW_SID, ds.getValue(7));
                // Positions 8 and 9 are the app definition and user component ids. A null there
                // throws in toString, ending the loop through the catch.
                Long lastScanTime = getStartTime(Long.parseLong(ds.getValue(8).toString()),res_id,Long.parseLong(ds.getValue(9).toString()));
                if(lastScanTime != null)
                {                        
                    props.put(SW_STARTTIME, lastScanTime); 
                }
                else
                {
                    // Falls back to the summary row's LAST_USED, the same value stored under
                    // LAST_USED.
                    props.put(SW_STARTTIME, ds.getValue(4));
                }
                propArray.put(props);
        }
          }catch(Exception ex) {
           logger.log(Level.WARNING, "Exception while getting the software metering data",ex);
    } finally {
        try
        {
            // The DataSet is closed before its connection, each in its own try, so a failure
            // closing one still lets the other close.
            if (ds != null)
            {
                ds.close();
            }
        }
        catch (Exception ex3)
        {
            logger.log(Level.SEVERE, "Exception while closing the software metering data set ", ex3);
        }
        
        try 
        {
            if (conn != null) 
            {
              conn.close(); 
            } 
 
        } 
        catch (Exception ex2) 
        {
            logger.log(Level.SEVERE, "Exception while getting the software metering data ", ex2);
        }
            
    }
        // Always a JSONObject, never null, even when the query fails.
        return meteringJSON;         
}
}
