/*
 * Serves configuration deployment in three ways, and keeps no instance state beyond the shared
 * static logger and message prefix. It passes configuration property sets to ConfigRequestHandler
 * with a request code chosen from "actionToPerform". It fetches directory objects such as users,
 * OUs, domains and sites through ADAccessProvider with a fixed name/objectGUID attribute list, and
 * gets work groups, branch offices and custom groups from other handlers. It also reads SWPackage
 * rows and builds new DataObjects that describe active MSI/EXE packages and their customer
 * relations, where the relation's CUSTOMER_ID column carries the customer name.
 */
package com.adventnet.sym.server.mesolutions.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomGroupingHandler;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.SoMHandler;
import com.adventnet.sym.server.config.ConfigRequestHandler;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.configurations.BrowserUtil;
import com.adventnet.sym.winaccess.ADAccessProvider;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * DCConfigAPIUtil is util for DCConfigAPI to deploy configurations
 * 
 */
public class DCConfigAPIUtil {
    /**
     * Shared by all instances; every message is prefixed with className so entries from this
     * utility can be told apart in the shared log.
     */
    private static Logger logger = Logger.getLogger("SDPLogger");
    private static String className = "DCConfigAPIUtil | ";

    /**
     * PACKAGE_TYPE codes matched by the package queries; fetchPackageDetails labels code 1 as
     * "MSI" and any other code as "EXE".
     */
    public static final Integer MSI_INT_VALUE = 1;
    public static final Integer EXE_INT_VALUE = 2;
    /**
     * Compared with IS_FOR_ALL_CUSTOMERS to split packages into those shared by every customer and
     * those related to customers through SWPkgToCustomerRel rows.
     */
    public static final boolean ALL_CUSTOMER_PACKAGE = true;
    public static final boolean NOT_ALL_CUSTOMER_PACKAGE = false;

    /**
     * This method is used to persist and deploy configuration
     * 
     * @param addCollProps
     *            Collection Props
     * @return Collection Props
     * @exception SyMException
     */
    public Properties persistAndDeploy(Properties addCollProps) throws SyMException {
        Properties collProps = null;
        try {
            ConfigRequestHandler crh = new ConfigRequestHandler();
            // The value must be an Integer; a missing key fails at intValue() with a
            // NullPointerException, and a wrong type fails with a ClassCastException, and both are
            // rewrapped below as SyMException 1002.
            Integer actionToPerform = (Integer) addCollProps.get("actionToPerform");
            logger.log(Level.INFO, className + "In persistAndDeploy method.., actionToPerform: " + actionToPerform);
            // A value of 2 sends request code 2 to the handler; any other value, for example 0 or
            // 1, sends code 1.
            if (actionToPerform.intValue() == 2) {

                collProps = crh.handleRequest(2, addCollProps);
            } else {

                collProps = crh.handleRequest(1, addCollProps);
            }
            return collProps;
        } catch (SyMException exp) {
            logger.log(Level.WARNING, className + " SyMException while adding single configuration to DB...", exp);
            throw exp;
        } catch (Exception exp) {
            logger.log(Level.WARNING, className + " Exception while adding single configuration to DB...", exp);
            throw new SyMException(1002, exp);
        }
    }

    /**
     * This method is used to modify and deploy configuration
     * 
     * @param modifyCollProps
     *            Collection Props
     * @return Collection Props
     * @exception SyMException
     */
    public Properties modifyAndDeploy(Properties modifyCollProps) throws SyMException {
        Properties collProps = null;
        try {
            ConfigRequestHandler crh = new ConfigRequestHandler();
            // Same contract as persistAndDeploy: the Integer must be present, or the call ends in
            // SyMException 1002.
            Integer actionToPerform = (Integer) modifyCollProps.get("actionToPerform");
            logger.log(Level.INFO, className + "In modifyAndDeploy method.., actionToPerform: " + actionToPerform);
            // The modify path uses request codes 4 and 3, parallel to codes 2 and 1 in
            // persistAndDeploy: 2 maps to 4, and anything else maps to 3.
            if (actionToPerform.intValue() == 2) {

                collProps = crh.handleRequest(4, modifyCollProps);
            } else {

                collProps = crh.handleRequest(3, modifyCollProps);
            }
            return collProps;
        } catch (SyMException exp) {
            logger.log(Level.WARNING, className + "SyMException while adding single configuration to DB...", exp);
            throw exp;
        } catch (Exception exp) {
            logger.log(Level.WARNING, className + "Exception while adding single configuration to DB...", exp);
            throw new SyMException(1002, exp);
        }
    }

    public List getDomainUser(String envValue) throws SyMException {
        logger.log(Level.INFO, className + "Inside getDomainUser method ...");
        List valueList = new ArrayList();
        // A null envValue returns an empty list without contacting the directory; otherwise the
        // lookup passes type code 2 and the attribute list from getAttributesList.
        if (envValue != null) {
            valueList = ADAccessProvider.getInstance().getADObjects(envValue, 2,
                    null, getAttributesList(), false);//No I18N
        }
        return valueList;
    }

    public List getOU(String envValue) throws SyMException {
        logger.log(Level.INFO, className + "Inside getOU method ...");
        List valueList = new ArrayList();
        if (envValue != null) {
            // Passes the int 1 as the last argument where the other directory lookups pass false,
            // so a different getADObjects overload is called.
            valueList = ADAccessProvider.getInstance().getADObjects(envValue, 6, null,
                    getAttributesList(), 1);
        }
        return valueList;
    }

    public List getDomain(String envValue) throws SyMException {
        logger.log(Level.INFO, className + "Inside getDomain method ...");
        List valueList = new ArrayList();
        if (envValue != null) {
            valueList = ADAccessProvider.getInstance().getADObjects(envValue, 5, null,
                    getAttributesList(), false);//No I18N
        }
        return valueList;
    }

    public TreeMap getDomainEnvObject(TreeMap somEnvObject) {

        logger.log(Level.INFO, className + "Inside getDomainEnvObject method ...");
        // BrowserUtil's returned map replaces the argument reference, so callers must use the
        // return value rather than rely on their passed map.
        somEnvObject = BrowserUtil.getSOMEnvObject(somEnvObject);
        logger.log(Level.FINEST, className + "SOM Environment Hash Constructed: " + somEnvObject);
        return somEnvObject;
    }

    public List getGroup(String envValue) throws SyMException {
        List valueList = new ArrayList();
        logger.log(Level.INFO, className + "Inside getGroup method ...");
        if (envValue != null) {
            // Work groups come from BrowserUtil rather than ADAccessProvider; a null envValue
            // again yields an empty list.
            valueList = BrowserUtil.getThisWorkGroupList(envValue);
        }
        return valueList;
    }

    public List getSite(String envValue) throws SyMException {
        logger.log(Level.INFO, className + "Inside getSite method ...");
        List valueList = new ArrayList();
        if (envValue != null) {
            valueList = ADAccessProvider.getInstance().getADObjects(envValue, 4, null,
                    getAttributesList(), false);//No I18N
        }
        return valueList;
    }

    public List getCustomGroup(String envValue, String selectedConfigType) throws SyMException {
        logger.log(Level.INFO, className + "Inside getCustomGroup method ...");
        List valueList = new ArrayList();
        if (envValue != null) {
            // selectedConfigType is forwarded unchanged to narrow the custom groups returned for
            // the given environment value.
            valueList = CustomGroupingHandler.getGroupsInList(envValue, selectedConfigType);
        }
        return valueList;
    }

    public List getBranchOffice(String envValue) throws SyMException {
        logger.log(Level.INFO, className + "Inside getBranchOffice ...");
        List valueList = new ArrayList();
        if (envValue != null) {
            valueList = BrowserUtil.getBranchOfficeList(envValue);
        }
        return valueList;
    }

    public boolean isADDomain(String envValue, Long customerID) throws SyMException {

        // A null customer ID falls back to the default customer before the check is made.
        if (customerID == null) {
            customerID = CustomerInfoUtil.getInstance().getDefaultCustomer();
        }
        boolean isADDomain = false;
        // With a null envValue the method answers false without consulting SoMHandler.
        if (envValue != null) {

            isADDomain = SoMHandler.getInstance().isADDomain(envValue, customerID);
        }
        return isADDomain;
    }

    public LinkedHashMap getBranchEnvObject(LinkedHashMap somEnvObject) throws SyMException {
        logger.log(Level.INFO, className + "Inside getBranchEnvObject ...");
        // As in getDomainEnvObject, the map BrowserUtil returns replaces the argument.
        somEnvObject = BrowserUtil.getBranchEnvObject(somEnvObject);
        logger.log(Level.FINEST, className + "SOM Environment Hash Constructed: " + somEnvObject);
        return somEnvObject;
    }

    /**
     * Private Method for creating Attributes list.
     * 
     * @return ArrayList, returns the Attributes List object
     */
    private ArrayList getAttributesList() {
        logger.log(Level.INFO, className + "Inside getAttributesList method ...");
        // A new list is built per call and holds only the two attributes that every
        // ADAccessProvider lookup in this class requests.
        ArrayList attributeList = new ArrayList();
        attributeList.add("name");//No I18N
        attributeList.add("objectGUID");//No I18N
        return attributeList;
    }
    
    public Hashtable getPackageDetails(int packageType) throws SyMException{
        try {
            // Builds five parallel arrays for packages of the given type; for example, 3 matching
            // rows give arrays of length 3 where index i holds the i-th row's name, root path,
            // version, source URL and ID.
            Column column = new Column("SWPackage","PACKAGE_TYPE");
            Criteria criteria = new Criteria(column,packageType,QueryConstants.EQUAL);
            DataObject dataObject = SyMUtil.getPersistence().get("SWPackage",criteria);
            Iterator iterator = dataObject.getRows("SWPackage");
            int size    = dataObject.size("SWPackage");
            // Clamps a negative row count to zero so the array allocation below cannot throw
            // NegativeArraySizeException.
            if(size < 0)
               size = 0;
            String [][] PackNames = new String[5][size];
             // size is reused from here on as the write index into each of the five arrays.
             size = 0;
             Hashtable packNameProp = new Hashtable();
             while(iterator.hasNext()){
                 Row row = (Row)iterator.next();
                 PackNames[0][size] = (String)row.get("PACKAGE_NAME");
                 PackNames[1][size] = (String)row.get("ROOT_PATH");
                 PackNames[2][size] = (String)row.get("PACKAGE_VERSION");
                 PackNames[3][size] = (String)row.get("PACKAGE_SOURCE_URL");
                 Long packId = (Long)row.get("PACKAGE_ID");
                 // The ID is stored as text; a null PACKAGE_ID throws NullPointerException here,
                 // which ends up as SyMException 1001.
                 PackNames[4][size] = packId.toString();
                 ++size;
             }
             packNameProp.put("PACKAGE_NAME",PackNames[0]);
             packNameProp.put("ROOT_PATH",PackNames[1]);
             packNameProp.put("PACKAGE_VERSION",PackNames[2]);
             packNameProp.put("PACKAGE_SOURCE_URL",PackNames[3]);
             packNameProp.put("PACKAGE_ID",PackNames[4]);
             logger.log(Level.FINEST,className+"Package name and path fetched...");
             return packNameProp;
        } catch (DataAccessException ex) {
             logger.log(Level.WARNING,className+"Caught DataAccessException while initializing msi Form for Windows Installer.",ex);
             throw new SyMException(1001, ex);
        }
        catch (Exception ex) {
             // Any other failure, such as a ClassCastException from a row value, is wrapped with
             // the same code 1001.
             logger.log(Level.WARNING,className+"Caught RemoteException while initializing msi Form for Windows Installer.",ex);
             throw new SyMException(1001, ex);
        }
    }
    
    /**
     * Fetch the details for all packages
     * 
     * @return Data object containing details for all packages
     * @throws SyMException
     */
    public DataObject fetchPackageDetails() throws SyMException{
        try {
            
            Criteria msiPackageTypeCri = new Criteria(new Column("SWPackage","PACKAGE_TYPE"),MSI_INT_VALUE,QueryConstants.EQUAL);
            Criteria exePackageTypeCri = new Criteria(new Column("SWPackage","PACKAGE_TYPE"),EXE_INT_VALUE,QueryConstants.EQUAL);
            // Matches rows of type 1 or 2; the state condition added next keeps only packages
            // whose PACKAGE_STATE is 0.
            Criteria packageTypeCri = msiPackageTypeCri.or(exePackageTypeCri);
            
            packageTypeCri = packageTypeCri.and(new Criteria(new Column("SWPackage","PACKAGE_STATE"),Integer.valueOf(0),QueryConstants.EQUAL));
            
            DataObject dataObject = SyMUtil.getPersistence().get("SWPackage",packageTypeCri);
            
            // The result holds new rows rather than the fetched ones, and copies only ID, name,
            // type label and a timestamp.
            DataObject finalDO = SyMUtil.getPersistence().constructDataObject();
            
            Iterator itr = dataObject.getRows("SWPackage");
            
            while(itr.hasNext()) {
                Row swPackageRow = (Row)itr.next();
                Row newSWPackageRow = new Row("SWPackage");
                newSWPackageRow.set("PACKAGE_ID",swPackageRow.get("PACKAGE_ID")); //No I18N
                newSWPackageRow.set("PACKAGE_NAME",swPackageRow.get("PACKAGE_NAME")); //No I18N
                
                // Unboxing assumes PACKAGE_TYPE is never null; since the criteria admit only 1 and
                // 2, the else branch here labels type 2 as "EXE".
                int packageType = (Integer)swPackageRow.get("PACKAGE_TYPE");
                if(packageType == 1) {
                    newSWPackageRow.set("PACKAGE_TYPE","MSI"); //No I18N
                }
                else {
                    newSWPackageRow.set("PACKAGE_TYPE","EXE"); //No I18N
                }
                // The timestamp is taken per row, so rows may differ by a few milliseconds;
                // updateTemplatePackageToCustomerRelForSDPMSP instead stamps all its rows with one
                // value.
                newSWPackageRow.set("DB_UPDATED_TIME",System.currentTimeMillis()); //No I18N
                finalDO.addRow(newSWPackageRow);
            }
            return finalDO;
            
        } catch (DataAccessException ex) {
            logger.log(Level.WARNING,className+"Caught DataAccessException while initializing msi Form for Windows Installer.",ex);
            throw new SyMException(1001, ex);
            
        }catch (Exception ex) {
            logger.log(Level.WARNING,className+"Caught RemoteException while initializing msi Form for Windows Installer.",ex);
            throw new SyMException(1001, ex);
        }
    }
    
    /**
     * Fetch the details for SWPackageToCustomer rel for the required customers
     * 
     * @param customerNames Array of customer for which the information to be fetched
     * @return DataObject containing SWPackageToCustomer Rel details
     * @throws SyMException
     */
    public DataObject fetchCustomerToPackageDetails(String[] customerNames) throws SyMException{
        try {
            // Both helpers add rows to this one DataObject: stored relations of per-customer
            // packages first, then generated relations for all-customer packages.
            DataObject finalDO = SyMUtil.getPersistence().constructDataObject();
            getSWPackageToCustomerRel(customerNames,finalDO);
            
            // Relate every all-customer package to each of the given customers
            updateTemplatePackageToCustomerRelForSDPMSP(customerNames, finalDO);
            
            return finalDO;
            
        } catch (DataAccessException ex) {
            logger.log(Level.WARNING,className+"Caught DataAccessException while initializing msi Form for Windows Installer.",ex);
            throw new SyMException(1001, ex);
            
        }catch (Exception ex) {
            logger.log(Level.WARNING,className+"Caught RemoteException while initializing msi Form for Windows Installer.",ex);
            throw new SyMException(1001, ex);
        }
    }
    
    /**
     * Covers only packages with IS_FOR_ALL_CUSTOMERS false, active state 0, and type MSI or EXE,
     * and reads them together with their relation and customer rows.
     */
    private void getSWPackageToCustomerRel(String[] customerNames, DataObject finalDO) throws Exception{
        
        Criteria msiPackageTypeCri = new Criteria(new Column("SWPackage","PACKAGE_TYPE"),MSI_INT_VALUE,QueryConstants.EQUAL);
        Criteria exePackageTypeCri = new Criteria(new Column("SWPackage","PACKAGE_TYPE"),EXE_INT_VALUE,QueryConstants.EQUAL);
        Criteria allCusNameCri = new Criteria(Column.getColumn("SWPackage","IS_FOR_ALL_CUSTOMERS"),NOT_ALL_CUSTOMER_PACKAGE, QueryConstants.EQUAL);
        Criteria packageTypeCri = allCusNameCri.and(msiPackageTypeCri.or(exePackageTypeCri));
        
        packageTypeCri = packageTypeCri.and(new Criteria(new Column("SWPackage","PACKAGE_STATE"),Integer.valueOf(0),QueryConstants.EQUAL));
        
        // With null names no customer filter is added, so relations of every customer that passes
        // the joins are returned.
        if(customerNames!=null){
            ArrayList<String> nameList = new ArrayList<String>(Arrays.asList(customerNames));
            Criteria cusNameCri = new Criteria(Column.getColumn("CustomerInfo", "CUSTOMER_NAME"), nameList.toArray(), QueryConstants.IN); //No I18N
            packageTypeCri= packageTypeCri.and(cusNameCri);
        }
        
        SelectQuery query = new SelectQueryImpl(new Table("SWPackage"));//No I18N
        query.addSelectColumn(new Column(null, "*"));//No I18N
        // Inner joins drop any package that has no relation row or whose related customer has no
        // CustomerInfo row.
        query.addJoin(new Join("SWPackage", "SWPkgToCustomerRel", new String[] {"PACKAGE_ID"}, new String[] {"PACKAGE_ID"}, Join.INNER_JOIN));//No I18N
        query.addJoin(new Join("SWPkgToCustomerRel", "CustomerInfo", new String[] {"CUSTOMER_ID"}, new String[] {"CUSTOMER_ID"}, Join.INNER_JOIN));//No I18N
        // In MSP mode only customers that have an IntegratedProductCustomerMapping row are kept;
        // when MSP_BUNDLED is set and SKIP_CUSTOMER_ASSOCIATION is not, the mapping must also have
        // IS_ACTIVE true.
        if(CustomerInfoUtil.getInstance().isMSP()){
            query.addJoin(new Join("CustomerInfo", "IntegratedProductCustomerMapping", new String[] {"CUSTOMER_ID"}, new String[] {"CUSTOMER_ID"}, Join.INNER_JOIN));   //No I18N
            if(SolutionUtil.getInstance().getIntegrationParams("MSP_BUNDLED") && !SolutionUtil.getInstance().getIntegrationParams("SKIP_CUSTOMER_ASSOCIATION")){
                packageTypeCri= packageTypeCri.and(Column.getColumn("IntegratedProductCustomerMapping", "IS_ACTIVE"), Boolean.TRUE, 0);
            }
        }
        query.setCriteria(packageTypeCri);
        
        DataObject dataObject = SyMUtil.getPersistence().get(query);
        
        Iterator itr = dataObject.getRows("SWPackage");
        
        while(itr.hasNext()) {
            Row swPackageRow = (Row)itr.next();
            
            // Selects, within the fetched result, the relation rows that belong to the current
            // package.
            Criteria customerCri = new Criteria(new Column("SWPkgToCustomerRel","PACKAGE_ID"),swPackageRow.get("PACKAGE_ID"),QueryConstants.EQUAL);
            // Every relation row of the package is read, so one row is emitted for each of the
            // requested customers the package is related to.
            Iterator relItr = dataObject.getRows("SWPkgToCustomerRel", customerCri);
            while(relItr.hasNext()){
                Row swpkgToCusRow = (Row)relItr.next();
                Criteria customerInfoCri = new Criteria(new Column("CustomerInfo","CUSTOMER_ID"),swpkgToCusRow.get("CUSTOMER_ID"),QueryConstants.EQUAL);
                // Looks up the customer inside the same result to turn the numeric customer ID
                // into a name; for example, package 10 related to customers A and B yields rows
                // (10, "A") and (10, "B").
                Row customerInfo = dataObject.getRow("CustomerInfo", customerInfoCri);
                
                Row newSWPackageToCusRelRow = new Row("SWPkgToCustomerRel");
                newSWPackageToCusRelRow.set("PACKAGE_ID",swPackageRow.get("PACKAGE_ID")); //No I18N
                // The CUSTOMER_ID column of the output row carries the customer name, matching the
                // names callers pass in.
                newSWPackageToCusRelRow.set("CUSTOMER_ID",customerInfo.get("CUSTOMER_NAME")); //No I18N
                newSWPackageToCusRelRow.set("DB_UPDATED_TIME",System.currentTimeMillis()); //No I18N
                finalDO.addRow(newSWPackageToCusRelRow);
            }
        }
        
    }

    /**
     * Relates each active MSI/EXE package with IS_FOR_ALL_CUSTOMERS true to every requested name,
     * whether or not the database stores such relations.
     */
    private void updateTemplatePackageToCustomerRelForSDPMSP(String[] customerNames, DataObject finalDO)
                                                             throws Exception {
   
       SelectQuery query = new SelectQueryImpl(new Table("SWPackage"));//NO I18N
       query.addSelectColumn(new Column(null, "*")); //No I18N
      
       Criteria msiPackageTypeCri = new Criteria(new Column("SWPackage","PACKAGE_TYPE"),MSI_INT_VALUE,QueryConstants.EQUAL);
       Criteria exePackageTypeCri = new Criteria(new Column("SWPackage","PACKAGE_TYPE"),EXE_INT_VALUE,QueryConstants.EQUAL);
       Criteria allCusNameCri = new Criteria(Column.getColumn("SWPackage","IS_FOR_ALL_CUSTOMERS"),ALL_CUSTOMER_PACKAGE, QueryConstants.EQUAL);
       Criteria alivePkgCri = new Criteria(new Column("SWPackage","PACKAGE_STATE"),Integer.valueOf(0),QueryConstants.EQUAL);
       query.setCriteria(allCusNameCri.and(msiPackageTypeCri.or(exePackageTypeCri)).and(alivePkgCri));
       // The query runs even when customerNames is null, but no rows are added in that case.
       DataObject data = SyMUtil.getPersistence().get(query);
       
       Iterator itr = data.getRows("SWPackage");
       // A single timestamp is taken once and shared by every generated row.
       Long time = System.currentTimeMillis();
       while(itr.hasNext()) {
           Row swPackageRow = (Row)itr.next();
           if(customerNames!=null) {
               // Produces the cross product of packages and names; for example, 2 all-customer
               // packages and 3 names add 6 rows, each with the name in CUSTOMER_ID.
               for(int i=0;i<customerNames.length;i++) {
                   Row newSWPackageToCusRelRow = new Row("SWPkgToCustomerRel");
                   newSWPackageToCusRelRow.set("PACKAGE_ID",swPackageRow.get("PACKAGE_ID")); //No I18N
                   newSWPackageToCusRelRow.set("CUSTOMER_ID",customerNames[i]); //No I18N
                   newSWPackageToCusRelRow.set("DB_UPDATED_TIME",time); //No I18N
                   finalDO.addRow(newSWPackageToCusRelRow);
               }
           }
           
       }
       
   }
    
}
