/*
 * Turns a parser's output into a column-oriented table read through a forward-moving row cursor.
 * processParserResponse fills two parallel lists: paramName holds the column names, and
 * paramValues holds, at the same index, an ArrayList of that column's values, one per row. The row
 * count comes from the first column. next, first and last move rowPointer, and getString and
 * getObject read at that row. rowPointer starts at -1, so a cursor move must come before any value
 * is read. close nulls both lists.
 */
package com.adventnet.protocol.cli.connector.cci.model;

import com.adventnet.protocol.connector.cci.ProtocolTableRecord;
import com.adventnet.util.parser.regex.ColumnObject;
import com.adventnet.util.parser.regex.ParserResponseObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.ResourceWarning;

public class CLITableRecord implements ProtocolTableRecord, Serializable {

	/**
	 * Column names; index i here matches index i in paramValues.
	 */
	ArrayList paramName = null;
	/**
	 * One ArrayList per column, each holding that column's values in row order.
	 */
	ArrayList paramValues = null;
	/**
	 * Zero-based current row; -1 means no row has been selected yet.
	 */
	int rowPointer = -1;
	String recName = null;
	private transient  LogManager logMgr;
	private transient  Logger out;

	public CLITableRecord() {
		paramName = new ArrayList();
		paramValues = new ArrayList();
		// Values are logged at FINEST on the "CLIOUT" logger.
		out = Logger.getLogger("CLIOUT");
		if(out == null){
			out = Logger.getLogger("global");
		}
	}
    
	/**
	 * Method to process the response object if it is a Vector/Properties/ParserResponseObject/Hashtable.
	 */
	public void processParserResponse(Object response) {
	        // A Vector is taken as a list of Hashtables, one per row. Column names come only from
	        // the first row's keys, in its enumeration order. For example, rows {a=1,b=2} and
	        // {a=3,b=4} give paramName [a,b] and paramValues [[1,3],[2,4]]. An empty Vector adds
	        // nothing, and each call appends to any columns already present.
	        if(response instanceof java.util.Vector) {
		    Vector paramsVector =(Vector) response;
		    if(paramsVector.size()> 0) {
                        Hashtable paramsTable = (Hashtable)paramsVector.elementAt(0);
                        Enumeration en = paramsTable.keys();
                        while(en.hasMoreElements()) {
                            String param = (String) en.nextElement();
                            paramName.add(param);
			}
                        // The outer loop runs over columns and the inner loop over rows. A key
                        // missing from a later row therefore puts null at that row's position,
                        // while keys found only in later rows are dropped.
                        for(int j=0;j<paramName.size();j++) {
                            ArrayList values = new ArrayList();
                            for(int i=0;i<paramsVector.size();i++) {
                                paramsTable = (Hashtable)paramsVector.elementAt(i);
                                String colVal = (String)paramsTable.get(paramName.get(j));
                                values.add(colVal);
			}
                            paramValues.add(values);
                        }
                    }
		}
	    else if(response instanceof java.util.Properties) {
		    Properties result = (Properties) response;
		    Enumeration enumeration = result.keys();
		    while(enumeration.hasMoreElements()) {
			String param = (String)enumeration.nextElement();
			paramName.add(param);
			String val = (String) result.get(param);
			ArrayList values = new ArrayList();
			values.add(val);
			paramValues.add(values);
		    }
		}
	    else if(response instanceof ParserResponseObject){
		ParserResponseObject parserResponseObj = (ParserResponseObject) response;
		ColumnObject colObj = null;
		Iterator e = parserResponseObj.keySet().iterator();
		while (e.hasNext()) {
		    colObj = (ColumnObject)parserResponseObj.get(e.next());	
		    paramName.add(colObj.getName());
		    paramValues.add(colObj.getValues());
		}
	    }
	    else {
		Hashtable result =(Hashtable)response;
		Enumeration enumeration = result.keys();
		while(enumeration.hasMoreElements()) {
		    String param = (String)enumeration.nextElement();
		    paramName.add(param);
		    ArrayList values = (ArrayList)result.get(param);
		    paramValues.add(values);
		}
		
	    }
        out.log(Level.FINEST, "CLITableRecord: paramName {0}", paramName);
        out.log(Level.FINEST, "CLITableRecord: paramValues {0}", paramValues);
    }

	/**
	 * Sets the Name of this record
	 *
	 * @param name Name of the record
	 */
	public void setRecordName(String name) {
		recName = name;
	}
	/**
	 * Returns the Name of this record
	 *
	 * @return Name of the record
	 */
	public String getRecordName() {
		return recName;
	}
	public void clearWarnings() throws ResourceException {
	}
	public ResourceWarning getWarnings() {
		return null;
	}
	/**
	 * Column numbers are zero-based, and an out-of-range number gives null rather than an
	 * exception.
	 */
	public String getColumnName(int columnNumber) throws ResourceException {
         if((columnNumber >=0)&&(columnNumber < paramName.size())){
             return (String)paramName.get(columnNumber);
         }
             return null;
         
    }
	public String getColumnType(String columnName) throws ResourceException {
		throw new NotSupportedException("Column Type Not Supported");
	}
	public String getColumnLabel(int column) throws ResourceException {
			// Unlike getColumnName, there is no bounds check, so an out-of-range column throws
			// IndexOutOfBoundsException.
			return (String)paramName.get(column);
	}
	/**
	 * The match ignores case and the first match wins, so "HOST" finds a column named "host". It
	 * returns -1 for null, empty or unknown names.
	 */
	public int findColumn(String columnName) throws ResourceException {
        int index = -1;
        if(columnName == null || columnName.equals("")){
            return index;
        }
        int paramSize = paramName.size();
        for(int i =0; i < paramSize; i++){
            String param = (String)paramName.get(i);
            if(param != null && param.equalsIgnoreCase(columnName)){
                index = i;
                break;
            }
        }
        return index;
    }
    
	/**
	 * Columns are assumed to be the same length; the others are not checked.
	 */
	public int getRowCount() throws ResourceException {
        // rows are the values held by the first column
        if(paramValues.size() == 0){
            return 0;
        }
        ArrayList firstColValues = (ArrayList)paramValues.get(0);
        return firstColValues.size();
    }
	public int getColumnCount() throws ResourceException {
		return paramName.size();
	}    
	/**
	 * Returns null for a bad column number or a column with no values. Otherwise it reads the
	 * value at rowPointer, so calling it before next or first, with rowPointer at -1, throws
	 * IndexOutOfBoundsException.
	 */
	public String getString(int columnNumber) throws ResourceException {
        int paramSize = paramName.size();
        if((paramSize == 0) || (columnNumber < 0) || (columnNumber >= paramSize)){
            return null;
        }
        ArrayList columnVal = (ArrayList)paramValues.get(columnNumber);
        if(columnVal.size() == 0){
            return null;
        }
        return (String)columnVal.get(rowPointer);
				
	}
	/**
	 * Resolves the name with findColumn and then reads at rowPointer exactly as the numeric form
	 * does.
	 */
	public String getString(String columnName) throws ResourceException {
        int index = findColumn(columnName);
        if(index == -1){
            return null;
        }
        ArrayList columnVal = (ArrayList)paramValues.get(index);
        if(columnVal.size() == 0){
            return null;
        }
        return (String)columnVal.get(rowPointer);
	}
	/**
	 * Values are stored as Strings, so the objects are those same Strings.
	 */
	public Object getObject(int columnNumber) throws ResourceException {
		return getString(columnNumber);
	}
    public Object getObject(String columnName) throws ResourceException {
        return getString(columnName);
    }
	/**
	 * Advances only while rowPointer is below the first column's last index. With 3 rows, calls
	 * move -1 to 0, 1 and 2 and return true, then the next call returns false. After close,
	 * paramValues is null and this throws NullPointerException.
	 */
	public boolean next() throws ResourceException {
        if((paramValues.size() > 0) && (((ArrayList)paramValues.get(0)).size() - 1 > rowPointer)) {
            rowPointer++;
            return true;
        }else{
     	    return false;
        }
	}
	public void setFetchSize(int i) throws ResourceException {
		throw new NotSupportedException("Fetch Size not Supported.");
	}
	public int getFetchSize() throws ResourceException {
		throw new NotSupportedException("Fetch Size not Supported.");
	}
	/**
	 * Drops both lists. first and last then return false, and most other readers throw
	 * NullPointerException.
	 */
	public void close() throws ResourceException {
		paramValues = null;
		paramName = null;
	}
	/**
	 * Labels and names are the same list, so the lookup is findColumn.
	 */
	public int findColumnByLabel(String columnLabel) throws ResourceException {
        return findColumn(columnLabel);
	}
	public int[] findKeyColumns() throws ResourceException {
		throw new NotSupportedException("key columns not supported");
	}
	public String getStringByLabel(String label) throws ResourceException {
		return getString(label);
	}
	public Object getObjectByLabel(String label) throws ResourceException {
		return getString(label);
	}
	public boolean absolute(int row) throws ResourceException {
		throw new NotSupportedException("Not supported");
	}
	/**
	 * Resets the cursor to row 0, which allows another pass after next has run out. It returns
	 * false for a table with no columns or no rows.
	 */
	public boolean first() throws ResourceException {
        if((paramValues!=null) && (paramValues.size() > 0) && (((ArrayList)paramValues.get(0)).size() > 0)){
            rowPointer = 0;
            return true;
        }else{
            return false;
        }
    }
	/**
	 * Moves to the first column's last index, so with 3 rows rowPointer becomes 2.
	 */
	public boolean last() throws ResourceException {
       if((paramValues!=null) && (paramValues.size() > 0) && (((ArrayList)paramValues.get(0)).size() > 0)){
            rowPointer = ((ArrayList)paramValues.get(0)).size()-1;
            return true;
        }else{
            return false;
        }
    }
	/**
	 * Zero-based, and -1 before the first cursor move.
	 */
	public int getRow() throws ResourceException {
       return rowPointer;
    }    

    public String toString(){
        return "paramValues " + paramValues + " paramName " + paramName;
    }

}
