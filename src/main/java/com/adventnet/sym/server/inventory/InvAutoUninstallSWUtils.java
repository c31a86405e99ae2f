/*
 * Builds the per-customer data for automatic uninstallation of prohibited software and manages the
 * exclusion filters that exempt computers or custom groups from it. generateXMLFile merges the
 * customer's InvProhibitedSWParams rows with the software rows flagged prohibited into
 * prohibited-sw.xml, then registers metadata so that file is published for domains. addFilterForSW
 * turns comma-separated resource ids into filter DataObjects through getExcludeVector and
 * constructFilterDO, and links each filter to a software and a customer through FilterToInvSW and
 * PSWExclusionToFilterRel. The getFilter* methods read those filters back as Hashtables, the
 * delete methods remove them, and generateExclusionFilterXML writes one filter.xml per software.
 * All state is static and reached through getInstance; most methods log failures and return null,
 * false or partial results instead of throwing.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.persistence.xml.Do2XmlConverterException;
import com.adventnet.sym.server.admin.CustomGroupingHandler;
import com.adventnet.sym.server.filter.FilterComponent;
import com.adventnet.sym.server.filter.FilterHandler;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.me.dc.server.factory.SoMApiFactoryProvider;
import com.me.dc.som.core.DcMetaDataObject;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.factory.DBHandlerFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.resource.ResourceDataProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Logger;

public class InvAutoUninstallSWUtils
{
    /**
     * All messages go through SyMLogger to this logger, tagged with sourceClass and a per-method
     * name kept in each method's local sourceMethod.
     */
    private static Logger logger = Logger.getLogger("InventoryLog");
    private static String sourceClass = "InvAutoUninstallSWUtils";
    /**
     * Holds the single instance handed out by getInstance; the private constructor below keeps
     * other code from creating more.
     */
    private static InvAutoUninstallSWUtils uninstallSWUtil = null;
    
    private InvAutoUninstallSWUtils()
    {
    }
    
    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static InvAutoUninstallSWUtils getInstance()
    {
        if (uninstallSWUtil == null)
        {
            uninstallSWUtil = new InvAutoUninstallSWUtils();
        }
        return uninstallSWUtil;
    }
    
    /**
     * Reads the customer's InvProhibitedSWParams row and reports whether ENABLE_SW_UNINSTALLATION
     * holds true. Any exception on the way, such as a missing row or a null column value, is
     * logged at info and debug level and turns into false, so callers only ever see true or false.
     */
    public boolean isAutoUninstallEnabled(Long customerID)
    {
        String sourceMethod = "isAutoUninstallEnabled";
        try
        {
            Criteria criteria = new Criteria(Column.getColumn(
                            "InvProhibitedSWParams", "CUSTOMER_ID"),
                            customerID, QueryConstants.EQUAL);
            DataObject paramsDO = SyMUtil.getPersistence().get(
                            "InvProhibitedSWParams", criteria);
            Row r = paramsDO.getFirstRow("InvProhibitedSWParams");
            // toString lets the column come back either as a Boolean or as text; Boolean.TRUE
            // becomes "true" and passes the case-insensitive check below. A null value throws
            // NullPointerException here, which the catch turns into false.
            String status = r.get("ENABLE_SW_UNINSTALLATION").toString();
            SyMLogger.info(logger, sourceClass, sourceMethod,
                            "ENABLE_SW_UNINSTALLATION : " + status);
            if (status.equalsIgnoreCase("true"))
            {
                SyMLogger.debug(logger, sourceClass, sourceMethod,
                                "Automatic uninstallation of software is Enabled");
                return true;
            }
            SyMLogger.debug(logger, sourceClass, sourceMethod,
                            "Automatic uninstallation of software is disabled");
            return false;
        }
        catch (Exception ex)
        {
            SyMLogger.info(logger, sourceClass, sourceMethod,
                            "Exception occured : Automatic uninstallation of software is disabled");
            SyMLogger.debug(logger, sourceClass, sourceMethod,
                            "No Harm.. Exception occured." + ex);
            return false;
        }
    }
    
    /**
     * Runs the full publish sequence for one customer: write prohibited-sw.xml, register the
     * metadata parameters and repository entry, then build the metadata object. The returned flag
     * reflects only the XML step. The metadata steps still run when the XML step returned false,
     * because that step reports failure by its return value and does not throw.
     */
    public boolean generateXMLFile(Long customerID)
    {
        String sourceMethod = "generateXMLFile";
        boolean generated = false;
        try
        {
            generated = generateUninstallSWDetailsXML(customerID);
            // The two keys handed to DcMetaDataObject on the next line, AutoUninstallSWData and
            // EnableUninstallSW, are the ones this call registers, so this call comes before
            // generateMetaData.
            setMetaDataParams(customerID);
            DcMetaDataObject metaDataObject = new DcMetaDataObject(customerID, new String[] {"AutoUninstallSWData","EnableUninstallSW"},"INVENTORY"); 
            DCMetaDataUtil.getInstance().generateMetaData(metaDataObject);
        }
        catch (Exception ex)
        {
            SyMLogger.error(
                            logger,
                            sourceClass,
                            sourceMethod,
                            "Exception occured while generating XML for software uninstallation",
                            ex);
        }
        return generated;
    }
    
    /**
     * Combines two DataObjects into one empty DataObject and writes it as XML with root element
     * prohibited-sw. The first is the customer's uninstall settings and the second is the
     * prohibited software list. When either helper returns null after a logged failure, that part
     * is left out and the file is still written with whatever remains. Returns true only after the
     * transform finishes; every failure is logged and yields false.
     */
    public boolean generateUninstallSWDetailsXML(Long customerID)
    {
        String sourceMethod = "generateUninstallSWDetailsXML";
        boolean success = false;
        OutputStream outStream = null;
        try
        {
            DataObject xmlDobj = SyMUtil.getPersistence()
                            .constructDataObject();
            DataObject uninstallPropsDobj = getUninstallPropsDobj(customerID);
            if (uninstallPropsDobj != null)
            {
                SyMLogger.debug(logger, sourceClass, sourceMethod,
                                "going to add Uninstallation Properties...");
                // merge copies the settings rows into the combined DataObject, so the XML carries
                // the uninstall settings alongside the software rows.
                xmlDobj.merge(uninstallPropsDobj);
            }
            SyMLogger
                            .info(logger,
                                            sourceClass,
                                            sourceMethod,
                                            "Automatic Uninstallation is ENABLED.  Going to Generate XML with software details");
            // creating a dobj with the details of SW to be uninstalled
            DataObject swDetailsDobj = getProhibitedDO(customerID);
            if (swDetailsDobj != null)
            {
                SyMLogger.debug(logger, sourceClass, sourceMethod,
                                "going to add Software Details...");
                // The software rows include the InvSWProhibited columns picked up by the join in
                // getProhibitedDO.
                xmlDobj.merge(swDetailsDobj);
            }
            SyMLogger
                            .debug(logger,
                                            sourceClass,
                                            sourceMethod,
                                            "Final DataObject created before generating XML File is : "
                                                            + xmlDobj);
            // The directory comes from InvProhibitedSWReqUtil for the "prohibitedList" kind. The
            // file name appended next must match the prohibited-sw.xml name registered in
            // setMetaDataParams so the published repository entry points at this file.
            String xmlPathName = InvProhibitedSWReqUtil.getXMLFilePath(
                    customerID, null, "prohibitedList", null);
            xmlPathName += File.separator + "prohibited-sw.xml";
            if (xmlPathName == "")
            {
                return false;
            }
            // An existing file is removed first so the new stream starts from an empty file rather
            // than writing over old content.
            if (ApiFactoryProvider.getFileAccessAPI()
                            .isFileExists(xmlPathName))
            {
                ApiFactoryProvider.getFileAccessAPI().deleteFile(xmlPathName);
            }
            outStream = ApiFactoryProvider.getFileAccessAPI().writeFile(
                            xmlPathName);
            Do2XmlConverter.transform(xmlDobj, outStream, "prohibited-sw",
                            true);
            SyMLogger.info(logger, sourceClass, sourceMethod,
                            "Successfully created xml file : " + xmlPathName);
            success = true;
        }
        catch (DataAccessException ex)
        {
            SyMLogger
                            .error(logger,
                                            sourceClass,
                                            sourceMethod,
                                            "DataAccessException while generating XML file for software uninstallation",
                                            ex);
        }
        catch (Do2XmlConverterException ex)
        {
            SyMLogger
                            .error(logger,
                                            sourceClass,
                                            sourceMethod,
                                            "Do2XmlConverterException while generating XML file for software uninstallation",
                                            ex);
        }
        catch (Exception ex)
        {
            SyMLogger.error(
                            logger,
                            sourceClass,
                            sourceMethod,
                            "Exception occured while generating XML for software uninstallation",
                            ex);
        }
        finally
        {
            // The stream is closed on every path, including after a failed transform; a failure
            // while closing is only logged and leaves the returned flag as it was.
            if (outStream != null)
            {
                try
                {
                    outStream.close();
                }
                catch (Exception e)
                {
                    SyMLogger.error(logger, sourceClass, sourceMethod,
                                    "Exception while closing streams", e);
                }
            }
        }
        return success;
    }
    
    /**
     * Single-domain form of the metadata registration. It stores EnableUninstallSW as "true" or
     * "false" from isAutoUninstallEnabled and registers the AutoUninstallSWData repository entry
     * for the customer's prohibited-sw directory as global data. It then adds the metadata for the
     * one given domain. Only SyMException is caught here; any other exception reaches the caller.
     */
    public void setMetaDataParams(Long customerID, String domain)
    {
        // code to set meta data param and add meta data object
        String sourceMethod = "setMetaDataParams";
        try
        {
            boolean autoUninstallEnabled = isAutoUninstallEnabled(customerID);
            Long timeStamp = new Long(
                            System.currentTimeMillis() / 1000);
            SyMLogger.info(logger, sourceClass, sourceMethod,
                            "Going to set Meta Data Params for Uninstall SW");
            // Boolean.toString gives exactly "true" or "false", and isAutoUninstallEnabled already
            // maps every read failure to false.
            SoMApiFactoryProvider.getDcMetaDataAPI().addOrUpdateMetaDataParam("EnableUninstallSW",
                    Boolean.toString(autoUninstallEnabled));
            // For customer 3 on a system with a backslash separator this yields
            // client-data\3\inventory\prohibited-sw, the folder that receives prohibited-sw.xml.
            String directory = "client-data"+ File.separator + customerID+ File.separator +
            "inventory" +File.separator+"prohibited-sw";
            SoMApiFactoryProvider.getDcMetaDataAPI().addOrUpdateMasterRepository("AutoUninstallSWData",
                    directory, "prohibited-sw.xml",DCMetaDataUtil.DS_GLOBAL_DATA ,customerID);
            SoMApiFactoryProvider.getDcMetaDataAPI().addOrUpdateMetaData("AutoUninstallSWData",customerID.longValue(), domain);
            SyMLogger.info(logger, sourceClass, sourceMethod,
                            "successfully set Meta Data Params for Uninstall SW for domain: "
                                            + domain);
        }
        catch (SyMException ex)
        {
            SyMLogger.error(logger, sourceClass, sourceMethod,
                            "Exception while setting meta data params", ex);
        }
    }

    /**
     * Same parameter and repository registration as the domain form, but the metadata entry is
     * then added for every managed domain found in the database. Each entry uses the customer id
     * stored with that domain's Resource row, not the customerID argument, so domains of all
     * customers receive an AutoUninstallSWData entry. The argument only decides the enable flag
     * and the repository directory.
     */
    public void setMetaDataParams(Long customerID)
    {
        // code to set meta data param and add meta data object
        String sourceMethod = "setMetaDataParams";
        try
        {
            boolean autoUninstallEnabled = isAutoUninstallEnabled(customerID);
            Long timeStamp = new Long(
                            System.currentTimeMillis() / 1000);
            SyMLogger.info(logger, sourceClass, sourceMethod,
                            "Going to set Meta Data Params for Uninstall SW");
            SoMApiFactoryProvider.getDcMetaDataAPI().addOrUpdateMetaDataParam("EnableUninstallSW",
                    Boolean.toString(autoUninstallEnabled));
            String directory = "client-data"+ File.separator + customerID + File.separator +
            "inventory" +File.separator+"prohibited-sw";
            SoMApiFactoryProvider.getDcMetaDataAPI().addOrUpdateMasterRepository("AutoUninstallSWData",
                    directory, "prohibited-sw.xml",DCMetaDataUtil.DS_GLOBAL_DATA,customerID);
            
            // The inner join keeps only ManagedDomain rows that have a matching Resource row,
            // since the domain name and customer id are both read from Resource.
            SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedDomain"));
            query.addJoin(new Join("ManagedDomain","Resource",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
            query.addSelectColumn(new Column("Resource","DOMAIN_NETBIOS_NAME"));
            query.addSelectColumn(new Column("Resource","CUSTOMER_ID"));
            
            RelationalAPI relapi = RelationalAPI.getInstance();
            Connection conn = null;
            DataSet ds = null;
            try
            {
                conn = relapi.getConnection();
                ds = relapi.executeQuery(query, conn);
                
                while (ds.next())
                {
                    // Column positions follow the order of addSelectColumn above: position 1 is
                    // DOMAIN_NETBIOS_NAME and position 2 is CUSTOMER_ID. Reordering those calls
                    // would swap the casts and fail with ClassCastException.
                    String domain = (String) ds.getValue(1);
                    Long customerIdFromDb = (Long) ds.getValue(2);
                    // Each call is made as its row is read, so entries added before a failure stay
                    // in place when the catch below stops the loop.
                    SoMApiFactoryProvider.getDcMetaDataAPI().addOrUpdateMetaData("AutoUninstallSWData",customerIdFromDb.longValue(), domain);
                }
            }
            catch(Exception ex)
            {
                // A query or loop failure is logged here and does not reach the outer catch, so
                // the success message below is still written.
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while setting meta data params", ex);
            }
            finally
            {
                try
                {
                    // The data set and connection are closed even when the query or the loop fails.
                    if(ds != null)
                    {
                        ds.close();
                    }
                    if(conn != null)
                    {
                        conn.close();
                    }
                }
                catch(Exception ex)
                {
                    // Close failures are printed to standard error only and do not affect the
                    // registration already done.
                    ex.printStackTrace();
                }
            }
            SyMLogger.info(logger, sourceClass, sourceMethod,
                            "successfully set Meta Data Params for Uninstall SW");
        }  
        catch (SyMException ex)
        {
            SyMLogger.error(logger, sourceClass, sourceMethod,
                            "Exception while setting meta data params", ex);
        }
    }

    /**
     * Runs the per-customer XML generation for each customer id from CustomerInfoUtil's
     * getCxIdsWithMspFilter(0); a null array means nothing is generated. generateXMLFile catches
     * its own exceptions, so one customer's failure does not stop the remaining customers. Only an
     * exception from fetching the ids propagates.
     */
    public void generateSWUnistallXMLForCustomers() throws Exception {
        Long[] customerIds = CustomerInfoUtil.getInstance().getCxIdsWithMspFilter(0);
        if (customerIds != null) {
            for (int i = 0; i < customerIds.length; i++) {
                Long customerId = customerIds[i];
                generateSWUnistallXML(customerId);
            }
        }
    }
    
    /**
     * Logs a start marker, runs generateXMLFile on the calling thread, and logs the end marker.
     * The boolean result only decides whether the success line is written; nothing is returned and
     * the caller cannot see a failure.
     */
    public void generateSWUnistallXML(Long customerID)
    {
                SyMLogger
                                .info(logger,
                                                sourceClass,
                                                "generateXMLInThread",
                                                "**********Thread to generate xml for automatic uninstallation of prohibited software has been started************");
                boolean generated = generateXMLFile(customerID);
                if (generated)
                {
                    SyMLogger
                                    .info(logger,
                                                    sourceClass,
                                                    "generateXMLInThread",
                                                    "Successfully Created XML File for Automatic Uninstallation of Prohibited Software!!!");
                }
                SyMLogger
                                .info(logger,
                                                sourceClass,
                                                "generateXMLInThread",
                                                "**********Thread to generate xml for automatic uninstallation of prohibited software has been completed************");
    }
    
    // to get the list of softwares which have been marked as prohibited which
    // should be uninstalled
    private DataObject getProhibitedDO(Long customerID)
    {
        // Loads the customer's InvSW rows whose IS_USAGE_PROHIBITED equals 2, together with their
        // InvSWProhibited rows. The left join keeps software that has no InvSWProhibited row, and
        // selecting every column brings both tables into the DataObject written by
        // generateUninstallSWDetailsXML. Returns null when the query fails.
        DataObject prohibitedDO = null;
        String sourceMethod = "getProhibitedDO";
        try
        {
            // Select query to find out list of software's which are marked as
            // prohibited
            SelectQuery query = new SelectQueryImpl(Table.getTable("InvSW"));
            query.addJoin(new Join("InvSW", "InvSWProhibited",
                            new String[] { "SOFTWARE_ID" },
                            new String[] { "SOFTWARE_ID" }, Join.LEFT_JOIN));
            Criteria prohibitedSWCriteria = new Criteria(Column.getColumn(
                            "InvSW", "IS_USAGE_PROHIBITED"), Integer.valueOf(2),
                            QueryConstants.EQUAL);
            // customer filter
            Criteria custIDCrit = new Criteria(Column.getColumn("InvSW",
                            "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
            // Both conditions must hold, so software flagged 2 under another customer id is not
            // included.
            query.setCriteria(prohibitedSWCriteria.and(custIDCrit));
            query.addSelectColumn(Column.getColumn(null, "*"));
            
            prohibitedDO = SyMUtil.getPersistence().get(query);
        }
        catch (Exception ex)
        {
            SyMLogger.error(logger, sourceClass, sourceMethod,
                            "Exception occured while getting prohibitedDO", ex);
        }
        return prohibitedDO;
    }
    
    // The filter Hashtable should contain the following params
    // ENVIRONMENT_TYPE
    // DOMAIN_NETBIOS_NAME
    // 100
    public DataObject constructFilterDO(Hashtable filter, String filterType,
                    Long customerID)
    {
        // Lets FilterHandler build the Filter, expression and component rows from the filter
        // Hashtable. It then gives each FilterComponentExpr row a FilterComponentParams row named
        // RESOURCE_GUID carrying the resolved resource id, linked through FILTER_COMP_EXPR_ID.
        // Returns null if FilterHandler fails. If a later step fails, it returns the DataObject
        // with the parameter rows added so far.
        String sourceMethod = "getFilterDO";
        DataObject dobj = null;
        int resType = 101;
        try
        {
            dobj = FilterHandler.getInstance().constructFilterDO(filter);
            String domainName = (String) filter
                            .get("DOMAIN_NETBIOS_NAME");
            // A DataObject without component rows is returned as FilterHandler built it, with no
            // parameter rows added.
            if (dobj.containsTable("FilterComponentExpr"))
            {
                Iterator iterator = dobj.getRows("FilterComponentExpr");
                while (iterator.hasNext())
                {
                    Row filterCompExprRow = (Row) iterator.next();
                    String filterValue = (String) filterCompExprRow
                                    .get("FILTER_COMP_VALUE");
                    // Unboxing the Integer throws NullPointerException when FILTER_CLASS_ID is
                    // missing, which ends the loop through the catch below.
                    int filterClassID = (Integer) filterCompExprRow
                                    .get("FILTER_CLASS_ID");
                    Row filterComponentParamRow = new Row(
                                    "FilterComponentParams");
                    filterComponentParamRow.set("FILTER_COMP_EXPR_ID",
                                    filterCompExprRow.get("FILTER_COMP_EXPR_ID"));
                    filterComponentParamRow.set("FC_PARAM_NAME", new String(
                                    "RESOURCE_GUID"));
                    // resType is reset on every row. Filter class 16 selects resource type 101 and
                    // any other class selects 1; for example a component built by getExcludeVector
                    // with class 9 is looked up with type 1.
                    resType = 1;
                    if (filterClassID == 16)
                    {
                        resType = 101;
                    }
                    if (resType > 0)
                    {
                        // The component value is first tried as a custom group; only when that
                        // gives null is it looked up as a managed computer in the filter's domain
                        // with the chosen resource type and customer. When both lookups give null,
                        // the parameter row is still added with a null value.
                        Long resourceID = CustomGroupingHandler.getCustomGroupID(filterValue);
                        if(resourceID == null) {
                            resourceID = InvDBUtil.getManagedComputerResID(
                                        filterValue, domainName, resType,customerID);
                        }
                        filterComponentParamRow.set("FC_PARAM_VALUE",
                                        resourceID);
                        dobj.addRow(filterComponentParamRow);
                        SyMLogger
                                        .debug(logger,
                                                        sourceClass,
                                                        sourceMethod,
                                                        "Successfully constructed filter do for : "
                                                                        + filterValue);
                    }
                    else
                    {
                        SyMLogger
                                        .debug(logger,
                                                        sourceClass,
                                                        sourceMethod,
                                                        "Cannot construct a proper filter data object since the resource type is null for : "
                                                                        + filterValue);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            SyMLogger.error(logger, sourceClass, sourceMethod,
                            "Exception while constructing filter DO", ex);
        }
        return dobj;
    }
    
    /**
     * Returns the customer's InvProhibitedSWParams rows as a DataObject for merging into the
     * uninstall XML; it uses the same criteria as isAutoUninstallEnabled. A failed read is logged
     * and gives null, which generateUninstallSWDetailsXML treats as having no settings to add.
     */
    private DataObject getUninstallPropsDobj(Long customerID)
    {
        DataObject uninstallPropsDobj = null;
        String sourceMethod = "getUninstallPropsDobj";
        try
        {
            Criteria crit = new Criteria(Column.getColumn(
                            "InvProhibitedSWParams", "CUSTOMER_ID"),
                            customerID, QueryConstants.EQUAL);
            uninstallPropsDobj = SyMUtil.getPersistence().get(
                            "InvProhibitedSWParams", crit);
            SyMLogger.debug(logger, sourceClass, sourceMethod,
                            "uninstallPropsDobj : " + uninstallPropsDobj);
        }
        catch (Exception ex)
        {
            SyMLogger.error(logger, sourceClass, sourceMethod,
                            "Exception occured while getting uninstallPropsDobj", ex);
        }
        return uninstallPropsDobj;
    }

    /**
     * Stores exclusion filters, one set per domain key in excludedValues. Each key is a domain
     * resource id (Long) and its value is a comma-separated string of computer or custom group
     * resource ids. Each domain's DataObject is saved with its own add call, so when an exception
     * is logged and rethrown, the domains already handled stay saved. For example, {5L: "11,12"}
     * with filterType globalExc builds one filter with two components and environment type 19. It
     * is linked to the customer with exclusion type 1, and it is linked to no software when
     * softwareID is 0.
     */
    public void addFilterForSW(Long softwareID, Hashtable excludedValues, String filterType,
                    Long customerID) throws Exception
        {
        String sourceMethod = "addFilterForSW";
        String domainName = null;
        try
        {
            Enumeration enumeration = excludedValues.keys();
            while (enumeration.hasMoreElements())
            {
                Long domainID = (Long) enumeration.nextElement();
                // The domain id is resolved to its name because the filter rows and the computer
                // lookups in constructFilterDO work with domain names.
                domainName = ResourceDataProvider.getResourceName(domainID);
                String customGroupIds = (String)excludedValues.get(domainID);
                // For "11,12" this gives {"11","12"}. getExcludeVector parses each piece with new
                // Long, so a piece with spaces or an empty piece throws NumberFormatException and
                // aborts the whole call.
                String[] cgArray = customGroupIds.split(",");
                // Non-global exclusions use environment type 1 with exclusion type 2; globalExc,
                // compared case-insensitively, switches to environment type 19 with exclusion type
                // 1. The exclusion type is written to PSWExclusionToFilterRel below.
                int envType = 1;
                int excType = 2;
                if("globalExc".equalsIgnoreCase(filterType)){
                    excType = 1;
                    envType = 19;
                }
                Hashtable table = getExcludeVector(cgArray);
                Vector typeVector = (Vector) table.get("typeVector");
                Hashtable filter = new Hashtable();
                filter.put("ENVIRONMENT_TYPE", envType);
                filter.put("DOMAIN_NETBIOS_NAME", domainName);
                // The key is the Integer 100 produced by autoboxing, not a String, matching the
                // key listed in the comment above constructFilterDO; its value is the vector of
                // negated FilterComponents.
                filter.put(100,
                                typeVector);
    
                DataObject dobj = constructFilterDO(filter, filterType, customerID);
                if (dobj != null)
                {
                    Iterator iter = dobj.getRows("Filter");
                    while (iter.hasNext())
                    {
                        Row filterRow = (Row) iter.next();
                        // When softwareID is zero or negative no FilterToInvSW row is created, so
                        // the filter is tied only to the customer. A null softwareID throws
                        // NullPointerException on unboxing.
                        if (softwareID > 0){
                            Row filterToSWRow = new Row("FilterToInvSW");
                            filterToSWRow.set("FILTER_ID", filterRow.get("FILTER_ID"));
                            filterToSWRow.set("SOFTWARE_ID", softwareID);
                            filterToSWRow.set("FILTER_INDEX", new Integer(1));
                            dobj.addRow(filterToSWRow);
                        }
                        // Every filter gets a PSWExclusionToFilterRel row. The getFilter* and
                        // delete methods join on this table to restrict results to one customer,
                        // so a filter without it would never be found by them.
                        Row filterToCustIDRow = new Row("PSWExclusionToFilterRel");
                        filterToCustIDRow.set("FILTER_ID", filterRow.get("FILTER_ID"));
                        filterToCustIDRow.set("CUSTOMER_ID", customerID);
                        filterToCustIDRow.set("EXCLUSION_TYPE", Integer.valueOf(excType));
                        dobj.addRow(filterToCustIDRow);
                    }
                }
                SyMLogger.debug(logger, sourceClass, sourceMethod,
                                "=================> dataobject <================== : "+dobj);
                DBHandlerFactoryProvider.getDBHandler().add(dobj);
                if("globalExc".equalsIgnoreCase(filterType)){
                    // For global exclusions, the directly chosen computers and all members of the
                    // chosen groups are gathered into one list of resource ids, and their pending
                    // requests are deleted through InvSWUtils with both other arguments set to 0.
                    List allResID = getGlobalExcResIDList(table);
                    InvSWUtils.getInstance().deleteRequestsFromUsers(allResID,Long.valueOf(0L),Long.valueOf(0L));
                }
            }
        }
        catch (Exception ex)
        {
            SyMLogger.error(logger, sourceClass, sourceMethod,
                            "Exception while saving excluded values", ex);
            throw ex;
        }
    }
    
    /**
     * Wraps one computer or group name as a negated FilterComponent of the given class, with
     * filter category 100 and the given position. getExcludeVector calls it once per id with
     * increasing indexes.
     */
    public FilterComponent getFilterComponent(String computerName,
                    int filterClass, int filterIndex)
    {
        FilterComponent fc = new FilterComponent(filterClass);
    
        fc.filterCategory = 100;
        fc.setProperty("FILTER_COMP_VALUE", computerName);
        fc.setIsNegate(true);
        fc.setFilterIndex(filterIndex);
    
        return fc;
    }
    
    /**
     * Turns resource id strings into filter components and also gathers the resources they cover.
     * An id whose resource type is 1 becomes a class 9 component named by the computer's
     * ManagedComputer FULL_NAME and is added to "computers". Any other type, including 0 for an
     * unknown resource, becomes a class 16 component named by the resource name; the group's
     * members are stored under that name in "allGroupMembersList". For {"11","12"}, with 11 a type
     * 1 computer and 12 a group, the result is index 1 class 9 and index 2 class 16. Exceptions
     * are logged and rethrown.
     */
    private Hashtable getExcludeVector(String[] customGpArray) throws Exception
    {
        String sourceMethod = "getExcludeVector";
        Hashtable groupRes = new Hashtable();
        Hashtable table = new Hashtable();
        List computers = new ArrayList();
        Vector typeVector = new Vector();
        int filterConstant;
        FilterComponent fc;
    
        int index = 1;
        Long resID;
        String resourceName, cgID;
        try {
            int len = customGpArray.length;
            for (int i = 0; i < len; i++) {
                filterConstant = 9;
                cgID = customGpArray[i];
                resID = new Long(cgID);
                resourceName = ResourceDataProvider.getResourceName(resID);
                // getResourceType matches both name and id, so a resource whose current name
                // differs from the stored one gives 0 and is treated as a group.
                int resType = getResourceType(resourceName,resID);
                if (resType != 1) {
                    filterConstant = 16;
                    List grpMembers = CustomGroupingHandler.getMembersInCustomGroup(resourceName,false);
                    if (grpMembers != null) {
                        // groupRes is keyed by group name, so two groups with the same name keep
                        // only the members of the last one; a null member list leaves the group
                        // out of the map while its component is still created.
                        groupRes.put(resourceName, grpMembers);
                    }
                } else {
                    resourceName = String.valueOf(DBUtil.getValueFromDB("ManagedComputer", "RESOURCE_ID", resID, "FULL_NAME"));
                    computers.add(resID);
                }
    
                fc = getFilterComponent(resourceName, filterConstant,
                                index);
                // Indexes start at 1 and follow the order of the ids in the input string.
                index++;
                typeVector.add(fc);
            }
    
            table.put("typeVector", typeVector);
            table.put("allGroupMembersList", groupRes);
            table.put("computers", computers);
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod,
                    "Exception while getting exclude vector : " + customGpArray, ex);
            throw ex;
        }
        return table;
    }
    
    /**
     * Lists the items excluded for one software under the customer, for display or selection. Each
     * component's name is resolved to a resource id, first in the filter's own domain and then in
     * MULTIDOMAIN. Each distinct component value yields one Hashtable with EX_ITEM_ID,
     * EXCLUDED_ITEM and RESOURCE_ID. Returns null for a null software id, when no filter matches,
     * or when the query fails. A failure inside the loop returns the list built so far.
     */
    public List getFilterListForSW(Long softwareID, Long customerID)
    {
        List filterDetailList = null;
        // addedList spans all filters of the software, so a name excluded in two domains appears
        // only once, with the first domain met.
        List addedList = new ArrayList();
        String sourceMethod = "getFilterDetailsForSW";
        if (softwareID == null)
        {
            SyMLogger.warning(logger, sourceClass, sourceMethod,
                            "Software ID is null. Returning null");
            return null;
        }
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("Filter"));
            query.addJoin(new Join("Filter", "FilterExpression",
                            new String[] { "FILTER_ID" },
                            new String[] { "FILTER_ID" }, Join.INNER_JOIN));
            query.addJoin(new Join("FilterExpression",
                            "FilterComponentExpr",
                            new String[] { "FILTER_EXPRESSION_ID" },
                            new String[] { "FILTER_EXPRESSION_ID" }, Join.INNER_JOIN));
            query.addJoin(new Join("Filter", "FilterToInvSW",
                new String[] { "FILTER_ID" }, new String[] { "FILTER_ID" },
                Join.INNER_JOIN));
            // The inner joins with FilterToInvSW and PSWExclusionToFilterRel keep only filters
            // linked to this software that belong to this customer.
            query.addJoin(new Join("Filter", "PSWExclusionToFilterRel", new String[] { "FILTER_ID" }, new String[] { "FILTER_ID" }, Join.INNER_JOIN));
            Criteria customerCriteria = new Criteria(Column.getColumn("PSWExclusionToFilterRel", "CUSTOMER_ID"),customerID,QueryConstants.EQUAL);
            Criteria criteria = new Criteria(Column.getColumn("FilterToInvSW",
                "SOFTWARE_ID"), softwareID, QueryConstants.EQUAL);
           
            query.setCriteria(criteria.and(customerCriteria));
            query.addSelectColumn(Column.getColumn(null, "*"));

            // getSelectSQL renders the query only for this log line; the DataObject itself is
            // fetched through the persistence layer below.
            SyMLogger.warning(
                logger,
                sourceClass,
                sourceMethod,
                "query in getFilterListForSW : "
                    + RelationalAPI.getInstance().getSelectSQL(query));
            DataObject dobj = SyMUtil.getPersistence().get(query);
            if (dobj.containsTable("Filter"))
            {
                filterDetailList = new ArrayList();

                Iterator iterator = dobj.getRows("Filter");
                while (iterator.hasNext())
                {
                    Row filterRow = (Row) iterator.next();
                    Long filterID = (Long) filterRow.get("FILTER_ID");
                    String domainName = (String) filterRow.get("DOMAIN_NETBIOS_NAME");
                    // The domain's resource id is found by using the domain name as both the name
                    // and the domain, with resource type 5; it becomes the first half of
                    // EX_ITEM_ID.
                    Long domainId = ResourceDataProvider.getResourceIdFromDB(domainName,domainName,5,customerID,null);

                    Criteria filterCrit = new Criteria(Column.getColumn(
                                                    "FilterExpression",
                                                    "FILTER_ID"), filterID,
                                                    QueryConstants.EQUAL);
                    // The fetched DataObject holds the rows of every matching filter, so rows are
                    // narrowed first by FILTER_ID and then by FILTER_EXPRESSION_ID to pick only
                    // this filter's components.
                    Iterator filterExprIterator = dobj.getRows(
                                                    "FilterExpression",
                                                    filterCrit);
                    while (filterExprIterator.hasNext())
                    {
                        Row filterExprRow = (Row) filterExprIterator.next();
                        Long filterExprID = (Long) filterExprRow
                                                        .get("FILTER_EXPRESSION_ID");
                        Criteria filterExprCrit = new Criteria(
                                                        Column.getColumn(
                                                                        "FilterComponentExpr",
                                                                        "FILTER_EXPRESSION_ID"),
                                                        filterExprID,
                                                        QueryConstants.EQUAL);
                        Iterator filterCompIterator = dobj
                                                        .getRows("FilterComponentExpr",
                                                                        filterExprCrit);
                        while (filterCompIterator.hasNext())
                        {
                            Row filterComponentRow = (Row) filterCompIterator
                                                            .next();
                            String filterValue = (String) filterComponentRow
                                                            .get("FILTER_COMP_VALUE");
                            Long customGPID = 0L;
                            int filterClassID = (Integer) filterComponentRow
                                            .get("FILTER_CLASS_ID");
                            int resType = 1;
                            String itemType = "C";
                            // Class 16 components are looked up as type 101 and labelled G; all
                            // other classes use type 1 and label C.
                            if (filterClassID == 16)
                            {
                                resType = 101;
                                itemType = "G";
                            }

                            //We are checking for the cgid with both the domain name and multidomain so that even computers whose name is same but domain is different 
                            //are handled
                            customGPID = ResourceDataProvider.getResourceIdFromDB(filterValue, domainName, resType,customerID,null);
                            if(customGPID == null) {
                                customGPID = ResourceDataProvider.getResourceIdFromDB(filterValue, "MULTIDOMAIN", resType,customerID,null);
                            }
                            if(!addedList.contains(filterValue))
                            {
                                Hashtable filterDetailHash = new Hashtable();
                                // For domain id 7, resource 42 and value PC1 this stores
                                // EX_ITEM_ID "7_42" and EXCLUDED_ITEM "PC1 (C)".
                                filterDetailHash.put("EX_ITEM_ID", domainId + "_" + customGPID);
                                filterDetailHash.put("EXCLUDED_ITEM", filterValue+" ("+itemType+")");
                                filterDetailHash.put("RESOURCE_ID",customGPID);
                                filterDetailList.add(filterDetailHash);
                                addedList.add(filterValue);
                            }
                            }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            SyMLogger.error(logger, sourceClass, sourceMethod,
                            "Error while getting filter details for software : "
                                            + softwareID, ex);
        }
        return filterDetailList;
    }

    
    /**
     * Summarizes each filter linked to the software under the customer as one Hashtable holding
     * FILTER_ID, DOMAIN_NETBIOS_NAME, COMPUTERS and CUSTOM_GROUPS. Unlike getFilterListForSW,
     * there is no per-name lookup and no merging of duplicates across filters. Returns null for a
     * null software id, when no filter matches, or when the query fails; a failure inside the loop
     * returns the entries built so far.
     */
    public List getFilterDetailsForSW(Long softwareID, Long customerID)
    {
        List filterDetailList = null;
        String sourceMethod = "getFilterDetailsForSW";
        if (softwareID == null)
        {
            SyMLogger.warning(logger, sourceClass, sourceMethod,
                            "Software ID is null. Returning null");
            return null;
        }
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("Filter"));
            query.addJoin(new Join("Filter", "FilterExpression",
                            new String[] { "FILTER_ID" },
                            new String[] { "FILTER_ID" }, Join.INNER_JOIN));
            query.addJoin(new Join("FilterExpression",
                            "FilterComponentExpr",
                            new String[] { "FILTER_EXPRESSION_ID" },
                            new String[] { "FILTER_EXPRESSION_ID" }, Join.INNER_JOIN));
            query.addJoin(new Join("Filter", "FilterToInvSW",
                new String[] { "FILTER_ID" }, new String[] { "FILTER_ID" },
                Join.INNER_JOIN));
            query.addJoin(new Join("Filter", "PSWExclusionToFilterRel", new String[] { "FILTER_ID" }, new String[] { "FILTER_ID" }, Join.INNER_JOIN));
            Criteria customerCriteria = new Criteria(Column.getColumn("PSWExclusionToFilterRel", "CUSTOMER_ID"),customerID,QueryConstants.EQUAL);
            Criteria criteria = new Criteria(Column.getColumn("FilterToInvSW",
                            "SOFTWARE_ID"), softwareID, QueryConstants.EQUAL);
           
            query.setCriteria(criteria.and(customerCriteria));
            query.addSelectColumn(Column.getColumn(null, "*"));
            DataObject dobj = SyMUtil.getPersistence().get(query);
            if (dobj.containsTable("Filter"))
            {
                filterDetailList = new ArrayList();
                Iterator iterator = dobj.getRows("Filter");
                while (iterator.hasNext())
                {
                    Row filterRow = (Row) iterator.next();
                    Long filterID = (Long) filterRow.get("FILTER_ID");
                    String domainName = (String) filterRow.get("DOMAIN_NETBIOS_NAME");
                    // The names are collected with a leading comma and trimmed after the loops;
                    // both strings stay empty when the filter has no component of that class.
                    String computerNames = "";
                    String customGroupNames = "";
                    Criteria filterCrit = new Criteria(Column.getColumn(
                                                    "FilterExpression",
                                                    "FILTER_ID"), filterID,
                                                    QueryConstants.EQUAL);
                    Iterator filterExprIterator = dobj.getRows(
                                                    "FilterExpression",
                                                    filterCrit);
                    while (filterExprIterator.hasNext())
                    {
                        Row filterExprRow = (Row) filterExprIterator.next();
                        Long filterExprID = (Long) filterExprRow
                                                        .get("FILTER_EXPRESSION_ID");
                        Criteria filterExprCrit = new Criteria(
                                                        Column.getColumn(
                                                                        "FilterComponentExpr",
                                                                        "FILTER_EXPRESSION_ID"),
                                                        filterExprID,
                                                        QueryConstants.EQUAL);
                        Iterator filterCompIterator = dobj
                                                        .getRows("FilterComponentExpr",
                                                                        filterExprCrit);
                        while (filterCompIterator.hasNext())
                        {
                            Row filterComponentRow = (Row) filterCompIterator
                                                            .next();
                            int filterClass = (Integer) filterComponentRow
                                                            .get("FILTER_CLASS_ID");
                            String filterValue = (String) filterComponentRow
                                                            .get("FILTER_COMP_VALUE");
                            // Only classes 9 and 16, the two classes getExcludeVector creates, are
                            // shown; components of any other class are skipped. For PC1 and PC2 in
                            // class 9 and Sales in class 16, COMPUTERS becomes "PC1,PC2" and
                            // CUSTOM_GROUPS becomes "Sales".
                            if (filterClass == 9)
                            {
                                computerNames += "," + filterValue;
                            }
                            else if (filterClass == 16)
                            {
                                customGroupNames += "," + filterValue;
                            }
                        }
                    }
                    // strip the leading comma
                    if (computerNames.length() > 0)
                    {
                        computerNames = computerNames.substring(1, computerNames
                                        .length());
                    }
                    if (customGroupNames.length() > 0)
                    {
                        customGroupNames = customGroupNames.substring(1,
                                        customGroupNames.length());
                    }
                    Hashtable filterDetailHash = new Hashtable();
                    filterDetailHash.put("FILTER_ID", filterID);
                    filterDetailHash.put("DOMAIN_NETBIOS_NAME", domainName);
                    filterDetailHash.put("COMPUTERS", computerNames);
                    filterDetailHash.put("CUSTOM_GROUPS", customGroupNames);
                    filterDetailList.add(filterDetailHash);
                }
            }
        }
        catch (Exception ex)
        {
            SyMLogger.error(logger, sourceClass, sourceMethod,
                            "Error while getting filter details for software : "
                                            + softwareID, ex);
        }
        return filterDetailList;
    }
    
    /**
     * Builds the same summary Hashtable as getFilterDetailsForSW for a single filter id, without
     * requiring a software link. It still returns null unless the filter belongs to the customer
     * through PSWExclusionToFilterRel. A null id, no match or a failed query also gives null.
     */
    public Hashtable getFilterDetails(Long filterID, Long customerID)
    {
        Hashtable filterDetailHash = null;
        String sourceMethod = "getFilterDetails";
        if (filterID == null)
        {
            SyMLogger.warning(logger, sourceClass, sourceMethod,
                            "filterID is null. Returning null");
            return null;
        }
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("Filter"));
            query.addJoin(new Join("Filter", "FilterExpression",
                            new String[] { "FILTER_ID" },
                            new String[] { "FILTER_ID" }, Join.INNER_JOIN));
            query.addJoin(new Join("FilterExpression",
                            "FilterComponentExpr",
                            new String[] { "FILTER_EXPRESSION_ID" },
                            new String[] { "FILTER_EXPRESSION_ID" }, Join.INNER_JOIN));
            query.addJoin(new Join("Filter", "PSWExclusionToFilterRel", new String[] { "FILTER_ID" }, new String[] { "FILTER_ID" }, Join.INNER_JOIN));
            Criteria customerCriteria = new Criteria(Column.getColumn("PSWExclusionToFilterRel", "CUSTOMER_ID"),customerID,QueryConstants.EQUAL);
            Criteria criteria = new Criteria(Column.getColumn("Filter",
                            "FILTER_ID"), filterID, QueryConstants.EQUAL);
           
            query.setCriteria(criteria.and(customerCriteria));
            query.addSelectColumn(Column.getColumn(null, "*"));
            DataObject dobj = SyMUtil.getPersistence().get(query);
            if (dobj.containsTable("Filter"))
            {
                // The criteria fix a single FILTER_ID, so the first Filter row is the requested
                // filter and supplies the domain name.
                Row filterRow = dobj.getFirstRow("Filter");
                String domainName = (String) filterRow
                                .get("DOMAIN_NETBIOS_NAME");
                String computerNames = "";
                String customGroupNames = "";
                Criteria filterCrit = new Criteria(Column.getColumn(
                                "FilterExpression", "FILTER_ID"), filterID,
                                QueryConstants.EQUAL);
                Iterator filterExprIterator = dobj.getRows("FilterExpression",
                                filterCrit);
                while (filterExprIterator.hasNext())
                {
                    Row filterExprRow = (Row) filterExprIterator.next();
                    Long filterExprID = (Long) filterExprRow
                                    .get("FILTER_EXPRESSION_ID");
                    Criteria filterExprCrit = new Criteria(
                                    Column.getColumn("FilterComponentExpr",
                                                    "FILTER_EXPRESSION_ID"),
                                    filterExprID, QueryConstants.EQUAL);
                    Iterator filterCompIterator = dobj.getRows(
                                    "FilterComponentExpr", filterExprCrit);
                    while (filterCompIterator.hasNext())
                    {
                        Row filterComponentRow = (Row) filterCompIterator.next();
                        int filterClass = (Integer) filterComponentRow
                                        .get("FILTER_CLASS_ID");
                        String filterValue = (String) filterComponentRow
                                        .get("FILTER_COMP_VALUE");
                        if (filterClass == 9)
                        {
                            computerNames += "," + filterValue;
                        }
                        else if (filterClass == 16)
                        {
                            customGroupNames += "," + filterValue;
                        }
                    }
                }
                // strip the leading comma
                if (computerNames.length() > 0)
                {
                    computerNames = computerNames.substring(1, computerNames.length());
                }
                if (customGroupNames.length() > 0)
                {
                    customGroupNames = customGroupNames.substring(1,
                                    customGroupNames.length());
                }
                filterDetailHash = new Hashtable();
                filterDetailHash.put("FILTER_ID", filterID);
                filterDetailHash.put("DOMAIN_NETBIOS_NAME", domainName);
                filterDetailHash.put("COMPUTERS", computerNames);
                filterDetailHash.put("CUSTOM_GROUPS", customGroupNames);
            }
        }
        catch (Exception ex)
        {
            SyMLogger.error(logger, sourceClass, sourceMethod,
                            "Error while getting filter details for software : "
                                            + filterID, ex);
        }
        return filterDetailHash;
    }
    
    /**
     * Removes one filter of the customer. deleteFiltersAndRelEntries adds the customer join, so an
     * id that belongs to another customer matches nothing and nothing is deleted. A null id is
     * only logged.
     */
    public void deleteFilter(Long filterID, Long customerID)
    {
        String sourceMethod = "deleteFilter";
        if (filterID == null)
        {
            SyMLogger.warning(logger, sourceClass, sourceMethod,
                            "Filter ID is null, cannot perform delete");
            return;
        }
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("Filter"));
            Criteria criteria = new Criteria(Column.getColumn("Filter",
                            "FILTER_ID"), filterID, QueryConstants.EQUAL);
            deleteFiltersAndRelEntries("Filter", query,criteria,customerID);
        }
        catch (Exception ex)
        {
            SyMLogger.error(logger, sourceClass, sourceMethod,
                            "Exception while deleting filter " + filterID, ex);
        }
    }
    
    /**
     * Loads the complete filter graph for one software under the customer: the FilterToInvSW link,
     * Filter, expressions, components and their parameters. This is the data written to the
     * software's filter.xml. The left joins keep filters whose lower levels are missing, while the
     * inner join with PSWExclusionToFilterRel drops filters not owned by the customer. Returns
     * null when the query fails.
     */
    private DataObject getFilterDO(Long swID, Long customerID)
    {
        DataObject filterDO = null;
        String sourceMethod = "getFilterDO";

        try
        {
            // Select query to find out the exclusion filters of the given software
            SelectQuery query = new SelectQueryImpl(Table.getTable("FilterToInvSW"));
            query.addJoin(new Join("FilterToInvSW", "Filter",new String[] { "FILTER_ID" }, new String[] { "FILTER_ID" }, Join.LEFT_JOIN));
            query.addJoin(new Join("Filter", "FilterExpression",new String[] { "FILTER_ID" }, new String[] { "FILTER_ID" }, Join.LEFT_JOIN));
            query.addJoin(new Join("FilterExpression","FilterComponentExpr",new String[] { "FILTER_EXPRESSION_ID" },new String[] { "FILTER_EXPRESSION_ID" }, Join.LEFT_JOIN));
            query.addJoin(new Join("FilterComponentExpr", "FilterComponentParams",new String[] { "FILTER_COMP_EXPR_ID" },new String[] { "FILTER_COMP_EXPR_ID" }, Join.LEFT_JOIN));
            query.addJoin(new Join("Filter", "PSWExclusionToFilterRel",new String[] { "FILTER_ID" },new String[] { "FILTER_ID" }, Join.INNER_JOIN));
            Criteria customerCriteria = new Criteria(Column.getColumn("PSWExclusionToFilterRel", "CUSTOMER_ID"),customerID,QueryConstants.EQUAL);
            Criteria prohibitedSWCriteria = new Criteria(Column.getColumn("FilterToInvSW","SOFTWARE_ID"), swID, QueryConstants.EQUAL);
       
            query.setCriteria(prohibitedSWCriteria.and(customerCriteria));
            query.addSelectColumn(Column.getColumn(null, "*"));

            filterDO = SyMUtil.getPersistence().get(query);
        }
        catch (Exception ex)
        {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured while getting filterDO", ex);
        }
        return filterDO;
    }

/**
 * Same graph as the single-id form, but for several software ids in one IN query;
 * generateExclusionFilterXML splits the result per software afterwards.
 */
private DataObject getFilterDO(Long[] swIDs, Long customerID)
{
    DataObject filterDO = null;
    String sourceMethod = "getFilterDO";

    try
    {
        // Select query to find out the exclusion filters of the given softwares
        SelectQuery query = new SelectQueryImpl(Table.getTable("FilterToInvSW"));
        query.addJoin(new Join("FilterToInvSW", "Filter",new String[] { "FILTER_ID" }, new String[] { "FILTER_ID" }, Join.LEFT_JOIN));
        query.addJoin(new Join("Filter", "FilterExpression",new String[] { "FILTER_ID" }, new String[] { "FILTER_ID" }, Join.LEFT_JOIN));
        query.addJoin(new Join("FilterExpression","FilterComponentExpr",new String[] { "FILTER_EXPRESSION_ID" },new String[] { "FILTER_EXPRESSION_ID" }, Join.LEFT_JOIN));
        query.addJoin(new Join("FilterComponentExpr", "FilterComponentParams",new String[] { "FILTER_COMP_EXPR_ID" },new String[] { "FILTER_COMP_EXPR_ID" }, Join.LEFT_JOIN));
        query.addJoin(new Join("Filter", "PSWExclusionToFilterRel",new String[] { "FILTER_ID" },new String[] { "FILTER_ID" }, Join.INNER_JOIN));
        Criteria customerCriteria = new Criteria(Column.getColumn("PSWExclusionToFilterRel", "CUSTOMER_ID"),customerID,QueryConstants.EQUAL);
        Criteria prohibitedSWCriteria = new Criteria(Column.getColumn("FilterToInvSW","SOFTWARE_ID"), swIDs, QueryConstants.IN);
   
        query.setCriteria(prohibitedSWCriteria.and(customerCriteria));
        query.addSelectColumn(Column.getColumn(null, "*"));

        filterDO = SyMUtil.getPersistence().get(query);
    }
    catch (Exception ex)
    {
        SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured while getting filterDO", ex);
    }
    return filterDO;
}
    
    /**
     * Rewrites one software's filter.xml from its filter graph under root element filter. The
     * version is bumped through InvProhibitedSWReqUtil.updateVersion only after the transform
     * finishes, so a failed write leaves the version unchanged. Failures are logged and give
     * false, and the finally block closes the stream.
     */
    public boolean generateExclusionFilterXML(Long swID, boolean isInt, Long customerID)
    {
        String sourceMethod = "generateExclusionFilterXML";
        boolean success = false;
        OutputStream outStream = null;
        try
        {
            // creating a dobj with the exclusion filter details of the SW
            DataObject swDetailsDobj = getFilterDO(swID, customerID);
            SyMLogger
                            .debug(logger,
                                            sourceClass,
                                            sourceMethod,
                                            "Final DataObject created before generating XML File is : "
                                                            + swDetailsDobj);

            // The path comes from InvProhibitedSWReqUtil for the "filter" kind and the software
            // id, giving one directory per software that each holds a file named filter.xml.
            String filePath = InvProhibitedSWReqUtil.getXMLFilePath(customerID, null, "filter", swID.toString());
           
            filePath += File.separator+"filter.xml";
            ApiFactoryProvider.getFileAccessAPI().deleteFile(filePath);
            
            outStream = ApiFactoryProvider.getFileAccessAPI().writeFile(
                            filePath);
            Do2XmlConverter.transform(swDetailsDobj, outStream, "filter", true);
            InvProhibitedSWReqUtil.updateVersion(customerID, swID);
            success = true;
        }
        catch (Exception ex)
        {
            SyMLogger.error(
                            logger,
                            sourceClass,
                            sourceMethod,
                            "Exception occured while generating XML for software uninstallation",
                            ex);
        }
        finally
        {
            if (outStream != null)
            {
                try
                {
                    outStream.close();
                }
                catch (Exception e)
                {
                    SyMLogger.error(logger, sourceClass, sourceMethod,
                                    "Exception while closing streams", e);
                }
            }
        }
        return success;
    }
    
    /**
     * Writes one filter.xml per software from a single combined query. Each file is filled from
     * the part of the combined DataObject selected by that software's FilterToInvSW rows. Versions
     * are updated together, once, after every file is written. A failure part way through leaves
     * the earlier files rewritten without any version update and returns false.
     */
    public boolean generateExclusionFilterXML(Long[] swIDs, boolean isInt, Long customerID)
    {
        String sourceMethod = "generateExclusionFilterXML";
        boolean success = false;
        OutputStream outStream = null;
        try
        {
            // creating a dobj with the exclusion filter details of the SWs
            DataObject swDetailsDobj = getFilterDO(swIDs, customerID);
            SyMLogger
                            .debug(logger,
                                            sourceClass,
                                            sourceMethod,
                                            "Final DataObject created before generating XML File is : "
                                                            + swDetailsDobj);

            for(Long swID : swIDs) {
                String filePath = InvProhibitedSWReqUtil.getXMLFilePath(customerID, null, "filter",
                        swID.toString());

                filePath += File.separator + "filter.xml";
                ApiFactoryProvider.getFileAccessAPI().deleteFile(filePath);

                outStream = ApiFactoryProvider.getFileAccessAPI().writeFile(
                        filePath);
                Criteria criteria = new Criteria(
                        Column.getColumn("FilterToInvSW", "SOFTWARE_ID"), swID,
                        QueryConstants.EQUAL);
                // Narrowing by SOFTWARE_ID keeps each software's file from containing the filters
                // of the other ids fetched by the IN query.
                DataObject curSwDetailsDobj = swDetailsDobj.getDataObject("FilterToInvSW",criteria);
                Do2XmlConverter.transform(curSwDetailsDobj, outStream, "filter", true);
                // Closing and clearing the stream in each pass makes the finally block close only
                // a stream left open by a failure in the current pass.
                outStream.close();
                outStream = null;
            }
            InvProhibitedSWReqUtil.updateVersion(customerID, swIDs);
            success = true;
        }
        catch (Exception ex)
        {
            SyMLogger.error(
                            logger,
                            sourceClass,
                            sourceMethod,
                            "Exception occured while generating XML for software uninstallation",
                            ex);
        }
        finally
        {
            if (outStream != null)
            {
                try
                {
                    outStream.close();
                }
                catch (Exception e)
                {
                    SyMLogger.error(logger, sourceClass, sourceMethod,
                                    "Exception while closing streams", e);
                }
            }
        }
        return success;
    }
    
    /**
     * Returns the RESOURCE_TYPE of the Resource row matching both the given name and id. It
     * returns 0 when no row matches, when the stored type is zero or negative, or when the lookup
     * fails. getExcludeVector relies on this: only a result of exactly 1 is handled as a computer.
     */
    public static int getResourceType(String filterValue,Long resID)
    {
        String sourceMethod = "getResourceType";
        int resourceType = 0;
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
            Criteria criteria = new Criteria(Column.getColumn("Resource",
            "NAME"), filterValue, QueryConstants.EQUAL,false);
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resID, QueryConstants.EQUAL,false));
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn(null, "*"));

            DataObject resDo = SyMUtil.getPersistence().get(query);
            if (resDo.isEmpty())
            {
                return 0;
            }

            Row row = resDo.getFirstRow("Resource");
            resourceType = (Integer)row.get("RESOURCE_TYPE");
            if(resourceType <= 0){
                return 0;
            }
            return resourceType;

        }
        catch (Exception ex)
        {
            SyMLogger.error(
                            logger,
                            sourceClass,
                            sourceMethod,
                            "Exception occured while generating XML for software uninstallation",
                            ex);
        }
        return 0;
    }

    /**
     * Appends the RESOURCE_ID of every member of every group in allGroupMembersList to the
     * computers list from getExcludeVector and returns that same list, so the Hashtable's list is
     * changed in place. For computers [11] and group members with ids 21 and 22, the result is
     * [11, 21, 22]. An id excluded both directly and through a group appears twice.
     */
    public List getGlobalExcResIDList(Hashtable table) {
        List computers = (ArrayList)table.get("computers");
        Hashtable grpMembers = (Hashtable)table.get("allGroupMembersList");
        if (grpMembers != null && grpMembers.size() > 0)
        {
            Collection col = grpMembers.values();
            Object[] al = col.toArray();
            int listSize = al.length;
            for (int groupIndex = 0; groupIndex < listSize; groupIndex++)
            {
                ArrayList list = (ArrayList)al[groupIndex];
                for(int j=0; j<list.size(); j++){
                    Hashtable ht = (Hashtable)list.get(j);
                    // Parsing the toString form accepts a RESOURCE_ID stored either as a number or
                    // as text; a missing RESOURCE_ID throws NullPointerException, which reaches
                    // the caller.
                    Long resID = Long.parseLong(ht.get("RESOURCE_ID").toString());
                    computers.add(resID);
                }
            }
        }
        return computers;
    }
    
    /**
     * Deletes the rows of tableName selected by the caller's query and criteria, limited to the
     * customer. It adds a PSWExclusionToFilterRel join and customer condition to the passed query,
     * so the caller's SelectQuery object is changed. Deletions are marked on the fetched
     * DataObject and saved with DataAccess.update. Failures are only logged.
     */
    public void deleteFiltersAndRelEntries(String tableName, SelectQuery query, Criteria criteria, Long customerID) {
        try {
            ArrayList rowsToDelete = new ArrayList();
            Criteria customerCriteria = null;
            Iterator iter = null;

            query.addJoin(new Join(tableName, "PSWExclusionToFilterRel", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));
            customerCriteria = new Criteria(Column.getColumn("PSWExclusionToFilterRel", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
            criteria = criteria.and(customerCriteria);

            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn(null, "*"));
            SyMLogger.debug(logger, sourceClass, "deleteFiltersAndRelEntries", "Select query for delete filters : " + RelationalAPI.getInstance().getSelectSQL(query));
            DataObject dobj = SyMUtil.getPersistence().get(query);

            // Rows are first copied into a list and deleted afterwards so the DataObject is not
            // changed while its own row iterator is in use.
            if (!dobj.isEmpty()) {
                SyMLogger.debug(logger, sourceClass, "deleteFiltersAndRelEntries", "dobj : " + dobj);
                iter = dobj.getRows(tableName);
                while (iter.hasNext()) {
                    Row r = (Row) iter.next();
                    rowsToDelete.add(r);
                }
            }
            SyMLogger.debug(logger, sourceClass, "deleteFiltersAndRelEntries", "Rows to be deleted : " + rowsToDelete);
            for (int i = 0; i < rowsToDelete.size(); i++) {
                dobj.deleteRow((Row) rowsToDelete.get(i));
            }
            DataAccess.update(dobj);
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, "deleteFiltersAndRelEntries", "Exception while deleting filters and filter to exc rel entries ", ex);
        }
    }

    /**
     * Deletes the filters that match the software and or the given resource criteria, then
     * optionally republishes the approval data. The query itself has no customer condition;
     * customerID is used only for file paths and the republish calls. When swID is not positive
     * and resCrit is null, the criteria stay null and every Filter row reachable through the joins
     * is selected and deleted.
     */
    public void deleterFilterToInvSWRel(Long customerID, Long swID, Criteria resCrit, boolean generateXML) {
        String sourceMethod = "deleterFilterToInvSWRel";
        OutputStream outStream = null;
        try {
            ArrayList delList = new ArrayList();
            SelectQuery query = new SelectQueryImpl(Table.getTable("Filter"));
            query.addJoin(new Join("Filter", "FilterExpression", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("FilterExpression", "FilterComponentExpr", new String[]{"FILTER_EXPRESSION_ID"}, new String[]{"FILTER_EXPRESSION_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("FilterComponentExpr", "FilterComponentParams", new String[]{"FILTER_COMP_EXPR_ID"}, new String[]{"FILTER_COMP_EXPR_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("Filter", "FilterToInvSW", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("Filter", "PSWExclusionToFilterRel", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn(null, "*"));

            Criteria criteria = null;
            if (swID > 0) {
                criteria = new Criteria(Column.getColumn("FilterToInvSW", "SOFTWARE_ID"), swID, QueryConstants.EQUAL);
            }
            if (resCrit != null) {
                if (criteria != null) {
                    criteria = criteria.and(resCrit);
                } else {
                    criteria = resCrit;
                }
            }
            query.setCriteria(criteria);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Select query for delete filters : " + RelationalAPI.getInstance().getSelectSQL(query));
            DataObject dobj = SyMUtil.getPersistence().get(query);
            String domainName = "";
            if (!dobj.isEmpty()) {
                Iterator iter = dobj.getRows("Filter");
                while (iter.hasNext()) {
                    Row r = (Row) iter.next();
                    if (r != null) {
                        // domainName ends as the domain of the last Filter row read and is the
                        // only domain used for the approval path below; with no rows it stays
                        // empty.
                        domainName = (String) r.get("DOMAIN_NETBIOS_NAME");
                        delList.add(r.get("FILTER_ID"));
                    }
                }
            }

            // All collected ids are deleted in one IN criteria on the fetched DataObject and saved
            // by the following update.
            dobj.deleteRows("Filter", new Criteria(Column.getColumn("Filter", "FILTER_ID"), delList.toArray(), QueryConstants.IN));
            DataAccess.update(dobj);
            // The republish order is: write the approval filter.xml under root
            // ApprovedProhibitedSWRequests, bump the software's version, regenerate the customer's
            // prohibited-sw.xml, then set the approval metadata. swID is turned into text for the
            // path, so a null swID would already have failed at the comparison above.
            if (generateXML) {
                String filePath = InvProhibitedSWReqUtil.getXMLFilePath(customerID, domainName.toLowerCase(),
                        "approval", swID.toString());
                filePath += File.separator + "filter.xml";
                ApiFactoryProvider.getFileAccessAPI().deleteFile(filePath);

                outStream = ApiFactoryProvider.getFileAccessAPI().writeFile(filePath);
                DataObject xmlDO = InvProhibitedSWReqUtil.getFilterDOForApprovedReq(swID, customerID);
                Do2XmlConverter.transform(xmlDO, outStream, "ApprovedProhibitedSWRequests", true);
                InvProhibitedSWReqUtil.updateVersion(customerID, swID);
                getInstance().generateSWUnistallXML(customerID);
                InvProhibitedSWReqUtil.setMetaDataParams("approval");
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod,
                    "Exception while deleting filtertoinvsw rel entries ", ex);
        } finally {
            try {
                if (outStream != null) {
                    outStream.close();
                }
            } catch (IOException ex) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while closing stream... ", ex);
            }
        }
    }
    
    /**
     * Collects the RESOURCE_ID of each Hashtable from getFilterListForSW as Long values, in list
     * order; a null list gives an empty list. For entries with RESOURCE_ID 42 and "57", the result
     * is [42, 57].
     */
    public List getCustomGroupIDS(List filterListForSW){
        List customGroupIDs = new ArrayList();
        if(filterListForSW == null){
            return customGroupIDs;
        }
        for(int i = 0; i< filterListForSW.size(); i++){
            Hashtable filterDetailHash = (Hashtable)filterListForSW.get(i);
            customGroupIDs.add(Long.valueOf(Long.parseLong(filterDetailHash.get("RESOURCE_ID").toString())));
        }
        return customGroupIDs;
    }
}
