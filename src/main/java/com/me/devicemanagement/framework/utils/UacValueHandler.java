/*
 * Resolves column values from XML attribute values: when a creator or modifier user-id column
 * carries the marker DC-SYSTEM-USER, getColumnValue asks getUserIdForDcSystemUser to read the
 * matching id from the UVHValues table and returns it. The other interface methods produce no
 * data. Lookup failures are logged and passed on as DynamicValueHandlingException.
 */
package com.me.devicemanagement.framework.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.DynamicValueHandler;
import com.adventnet.persistence.xml.DynamicValueHandlingException;
import com.adventnet.persistence.xml.SQLDynamicValueHandler;

import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UacValueHandler implements DynamicValueHandler {

        /**
         * Log records are filed under the SQLDynamicValueHandler logger name, not this class's
         * name.
         */
        private static final Logger LOGGER  = Logger.getLogger(SQLDynamicValueHandler.class.getName());
	/* (non-Javadoc)
	 * @see com.adventnet.persistence.xml.DynamicValueHandler#set(java.lang.Object)
	 */
	@Override
	public void set(Object xmlAttrValue) {
	}

	/* (non-Javadoc)
	 * @see com.adventnet.persistence.xml.DynamicValueHandler#get()
	 */
	@Override
	public DataObject get() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.adventnet.persistence.xml.DynamicValueHandler#getAttributeValue(java.lang.String, java.lang.String, java.util.Properties, java.lang.Object)
	 */
	@Override
	public String getAttributeValue(String arg0, String arg1, Properties arg2,
			Object arg3) throws DynamicValueHandlingException {
           return null;
	}

	/* (non-Javadoc)
	 * @see com.adventnet.persistence.xml.DynamicValueHandler#getColumnValue(java.lang.String, java.lang.String, java.util.Properties, java.lang.String)
	 */
	
        @Override
	public Object getColumnValue(String tableName, String columnName, Properties properties, String xmlAttrValue) throws DynamicValueHandlingException {
        Object colVal = null;
        // A null or empty attribute value skips all lookups and falls through to return null.
        if(xmlAttrValue != null && !xmlAttrValue.equalsIgnoreCase("")){
        StringTokenizer stoken = new StringTokenizer(xmlAttrValue, "/");
        // The first slash-separated token is skipped. For DC-SYSTEM-USER, which has no slash, that
        // token is the whole value, so domainName stays "-".
        stoken.nextToken(); //a default value
        String domainName = "-";
        if(stoken.hasMoreTokens()) {
            domainName = stoken.nextToken();
        }
        try {
            if( columnName.equals("CREATED_BY_USER_ID") || columnName.equals("MODIFIED_BY_USER_ID") ){
                // This is an exact, case-sensitive match on the full attribute value; any other
                // value on these columns leaves colVal null.
                if(xmlAttrValue.equals("DC-SYSTEM-USER"))
                {
                    colVal = getUserIdForDcSystemUser();
                }
            }
        }
        catch (DataAccessException dae) {
            LOGGER.log(Level.SEVERE, "DataAccess Exception in UacvalueHandler", dae);
            // Wrapping turns the checked lookup failure into the exception type the interface
            // method declares.
            throw new DynamicValueHandlingException("Unable to read the system user id", dae);
        } 
        // Only a Long result is returned; anything else, including no row found, gives null.
        if(colVal instanceof Long) {
            return colVal;
        }
         }
        return null;
	}

        private Long getUserIdForDcSystemUser() throws DataAccessException {
	String dcSystemUserUvhPattern = "AaaUser:user_id:1";
        // Rows are matched where PATTERN equals this literal; if several rows match, only the
        // first one is read.
        Criteria criteria = new Criteria(Column.getColumn("UVHValues", "PATTERN"), dcSystemUserUvhPattern, QueryConstants.EQUAL);
        DataObject dobj = null;
        try {
            dobj = DataAccess.get("UVHValues", criteria);
            
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "DataAccess Exception in getUserIdForDcSystemUser", e);
            // Rethrowing the caught variable keeps its precise type, so the method needs to
            // declare only DataAccessException. A DataAccessException is logged here and again by
            // the caller.
            throw e;
        } 
        if (dobj != null && !dobj.isEmpty()) {
            Row accRow = dobj.getFirstRow("UVHValues");
            // A null GENVALUES cell yields null, which getColumnValue then returns as a null
            // column value.
            return (Long)accRow.get("GENVALUES");
        }
	// When no row matches, the result is null, so getColumnValue returns null too.
	return null;
	}

}
