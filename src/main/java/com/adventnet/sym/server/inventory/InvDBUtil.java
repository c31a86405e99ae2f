package com.adventnet.sym.server.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Inventory's stored parameters: the server's (InvParams), each technician's (InvTechParams) and
 * each technician's per customer (InvCustTechParams), and value trimming for inventory columns.
 */
public class InvDBUtil {

    private static Logger logger = Logger.getLogger("InventoryLog");

    private static Criteria param(String table, String paramName) {
        return new Criteria(Column.getColumn(table, "PARAM_NAME"), paramName, 0);
    }

    private static Criteria tech(String table, Long techID) {
        return new Criteria(Column.getColumn(table, "TECH_ID"), techID, 0);
    }

    private static Criteria customer(Long customerID) {
        return new Criteria(Column.getColumn("InvCustTechParams", "CUSTOMER_ID"), customerID, 0);
    }

    private static String read(String table, Criteria criteria) {
        try {
            DataObject dataObject = SyMUtil.getPersistence().get(table, criteria);
            if (!dataObject.isEmpty()) {
                return (String) dataObject.getFirstValue(table, "PARAM_VALUE");
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading " + table, ex);
        }
        return null;
    }

    /** Sets PARAM_VALUE of the rows under the criteria; with none, adds the row the keys describe. */
    private static void write(String table, Criteria criteria, Object[][] keys, String value) {
        try {
            Persistence persistence = SyMUtil.getPersistence();
            DataObject dataObject = persistence.get(table, criteria);
            if (dataObject.isEmpty()) {
                Row row = new Row(table);
                for (Object[] key : keys) {
                    row.set((String) key[0], key[1]);
                }
                row.set("PARAM_VALUE", value);
                dataObject.addRow(row);
                persistence.add(dataObject);
                return;
            }
            Iterator rows = dataObject.getRows(table);
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                row.set("PARAM_VALUE", value);
                dataObject.updateRow(row);
            }
            persistence.update(dataObject);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while writing " + table, ex);
        }
    }

    private static void delete(Criteria criteria) {
        try {
            SyMUtil.getPersistence().delete(criteria);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while deleting inventory parameters", ex);
        }
    }

    public static String getInvParameter(String paramName) {
        return read("InvParams", param("InvParams", paramName));
    }

    public static void updateInvParameter(String paramName, String paramValue) {
        write("InvParams", param("InvParams", paramName), new Object[][]{{"PARAM_NAME", paramName}}, paramValue);
    }

    public static void deleteInvParameter(String paramName) {
        delete(param("InvParams", paramName));
    }

    public static void removeInvParameter(String paramName) {
        deleteInvParameter(paramName);
    }

    /** A feature of inventory is on when its parameter is "true". */
    public static boolean isFeatureParamEnabled(String paramName) {
        return Boolean.parseBoolean(getInvParameter(paramName));
    }

    public static boolean updateFeatureParam(String paramName, String paramValue) {
        updateInvParameter(paramName, paramValue);
        return paramValue == null ? getInvParameter(paramName) == null : paramValue.equals(getInvParameter(paramName));
    }

    public static String getInvParameter(Long technicianID, String paramName) {
        return read("InvTechParams", tech("InvTechParams", technicianID).and(param("InvTechParams", paramName)));
    }

    public static void updateInvTechnicianParameter(Long technicianID, String paramName, String paramValue) {
        write("InvTechParams", tech("InvTechParams", technicianID).and(param("InvTechParams", paramName)),
                new Object[][]{{"TECH_ID", technicianID}, {"PARAM_NAME", paramName}}, paramValue);
    }

    public static String getInvCustTechParameter(Long customerID, Long technicianID, String paramName) {
        return read("InvCustTechParams", customer(customerID).and(tech("InvCustTechParams", technicianID)).and(param("InvCustTechParams", paramName)));
    }

    public static void addInvCustTechnicianParameter(Long customerID, Long technicianID, String paramName, String paramValue) {
        write("InvCustTechParams", customer(customerID).and(tech("InvCustTechParams", technicianID)).and(param("InvCustTechParams", paramName)),
                new Object[][]{{"CUSTOMER_ID", customerID}, {"TECH_ID", technicianID}, {"PARAM_NAME", paramName}}, paramValue);
    }

    /** Sets the parameter of every technician of the customer that has it. */
    public static void updateInvCustTechnicianParameter(Long customerID, String paramName, String paramValue) {
        try {
            Persistence persistence = SyMUtil.getPersistence();
            DataObject dataObject = persistence.get("InvCustTechParams", customer(customerID).and(param("InvCustTechParams", paramName)));
            Iterator rows = dataObject.getRows("InvCustTechParams");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                row.set("PARAM_VALUE", paramValue);
                dataObject.updateRow(row);
            }
            persistence.update(dataObject);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while updating " + paramName + " of customer " + customerID, ex);
        }
    }

    /** The value cut to the column's length (no cut when the length is not positive). */
    public static String getTrimmedValue(String value, int length) {
        if (value == null || length <= 0 || value.length() <= length) {
            return value;
        }
        return value.substring(0, length);
    }
}
