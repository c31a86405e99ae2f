/*
 * Stamps patch and product rows with version numbers, and writes the XML metadata files that
 * describe products and their patches for download. addOrUpdatePatchVersion(Long[]) maps patches
 * to products through AffectedProduct. It stamps each patch/product pair in PMPatchVersion, then
 * stamps PMProductVersion and fills PMProductData once per distinct product. deletePatchVersion
 * removes pair rows and re-stamps the affected products. generateProductXML picks the products
 * whose VERSION is at least the stored PATCH_PRODUCTS_ZIP_GENERATED_TIME parameter and writes a
 * Product-<id>.xml for each, then one products file per platform and flavor. It ends by storing a
 * new generated time, so the stamps and the parameter together decide what the next run
 * regenerates.
 */
package com.adventnet.sym.server.patch.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.patch.epm.EPMPatchUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.uems.patch_mgmt.common.factory.PatchAPIFactoryProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds no state of its own beyond the logger and the source name used in log calls, so an
 * instance can be created and dropped freely.
 */
public class PatchHandler {

    private Logger logger = Logger.getLogger("PatchManagementLogger");
    /**
     * Passed as the source-class argument to every SyMLogger call below.
     */
    private final String SOURCE_CLASS = "PatchHandler";

    /**
     * Builds a new object on each call, so the synchronized methods lock only that one object and
     * not a shared one.
     */
    public static PatchHandler getInstance() {
        return new PatchHandler();
    }

    /**
     * Failures anywhere in the chain are logged at WARNING and swallowed, so callers get no
     * signal; rows written before the failure stay written.
     */
    public synchronized void addOrUpdatePatchVersion(Long[] patchID) {
        EPMPatchUtil.getInstance();
        try {
            // Patch ids with no AffectedProduct row get no key, so they are skipped entirely; an
            // empty result leads to no writes at all.
            HashMap<Long, ArrayList> hash = getPatchesWithProduct(patchID);
            // Pair rows are stamped first; a DataAccessException thrown here skips the product
            // updates below.
            addOrUpdatePatchVersion(hash);
            ArrayList<Integer> productList = new ArrayList<Integer>();
            for (ArrayList<Integer> value : hash.values()) {
                productList.addAll(value);
            }
            // Merges the per-patch lists and drops repeats while keeping first-seen order, e.g.
            // {10:[5,7], 11:[7,9]} gives [5,7,9], so each product is stamped once.
            Set<Integer> windowListInLongDuplicate = new LinkedHashSet(productList);
            productList.clear();
            productList.addAll(windowListInLongDuplicate);
            if (productList == null) {
                throw new Exception();
            }
            // An empty list becomes an empty array, and both product loops then do nothing.
            Integer[] productId = productList.toArray(new Integer[productList.size()]);
            // The product VERSION stamp is what generateProductXML filters on, so without it the
            // product would not be regenerated.
            addOrUpdateProductVersion(productId);
            // Keeps the PMProductData row that getProductXMLDO inner-joins; a product lacking that
            // row never appears in the generated files.
            addOrUpdateProductData(productId);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occured while persisting the data to DataBase", ex);
        }
    }

    /**
     * The STATUS_ID check spans all given patches at once, so one matching PatchStoreLocation row
     * for any of them skips deletion for the whole array.
     */
    public void deletePatchVersion(Long[] patchID) {
        ArrayList productList = null;
        try {
            Criteria criteria = new Criteria(Column.getColumn("PatchStoreLocation", "PATCHID"), patchID, QueryConstants.IN);
            // Rows with STATUS_ID 221 or 222 for these patches block the deletion below.
            Criteria availableCri = new Criteria(Column.getColumn("PatchStoreLocation", "STATUS_ID"), new Integer[]{Integer.valueOf(221), Integer.valueOf(222)}, QueryConstants.IN);
            DataObject patchDo = ApiFactory.getEPMPersistence().get("PatchStoreLocation", criteria.and(availableCri));
            if (patchDo.isEmpty()) {
                // The list is built from AffectedProduct and is never null; it is empty when no
                // product maps to the patches.
                productList = getAffectedProductID(patchID);
                if (productList == null) {
                    throw new Exception();
                }
                Integer[] productId = (Integer[]) productList.toArray(new Integer[productList.size()]);
                long startTime = PatchUtil.getInstance().getTimeInSeconds();
                // The generated-time parameter is written, only where none is stored yet, before the
                // version rows are deleted and the product versions are re-stamped. A stored one
                // stays, so products stamped since the last generation are still generated.
                if (PatchUtil.getInstance().getPatchDBParameter("PATCH_PRODUCTS_ZIP_GENERATED_TIME") == null) {
                    PatchUtil.getInstance().setPatchDBParam("PATCH_PRODUCTS_ZIP_GENERATED_TIME", String.valueOf(startTime));
                }
                // Removes every stored pair formed from these patches and products before the
                // products are re-stamped.
                deletePatchVersion(patchID, productId);
                // Re-stamping with the current time makes these products pass the VERSION >=
                // generated-time filter on the next generateProductXML run.
                addOrUpdateProductVersion(productId);
            } else {
                // String concatenation of the array logs its object identity, not the ids.
                logger.log(Level.INFO, "deletePatchVersion method, Patchid " + patchID + " other language already availble so we skipped deletion in PMPATCHVERSION table");
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occured while persisting the data to DataBase", ex);
        }
    }

    /**
     * Returns the distinct product ids in row order, never null; on a DataAccessException it logs
     * and returns an empty list.
     */
    private ArrayList getAffectedProductID(Long[] patchID) {
        ArrayList<Integer> productList = new ArrayList<>();
        Criteria criteria = new Criteria(new Column("AffectedProduct", "PATCHID"), patchID, QueryConstants.IN);
        try {
            DataObject productDO = SyMUtil.getPersistence().get("AffectedProduct", criteria);
            if (!productDO.isEmpty()) {
                Iterator iterate = productDO.getRows("AffectedProduct");
                while (iterate.hasNext()) {
                    Row productRow = (Row) iterate.next();
                    Integer productId = (Integer) productRow.get("PRODUCTID");
                    // The linear contains check keeps each product once even when several patches
                    // map to it.
                    if (!productList.contains(productId)) {
                        productList.add(productId);
                    }
                    logger.log(Level.FINE, "Getting product id: " + productId);
                }
            }
        } catch (DataAccessException ex) {
            logger.log(Level.WARNING, "Exception occured while mapping patch id  from DataBase", ex);
        }
        return productList;
    }

    /**
     * Regenerates metadata for products stamped at or after the given time. A null time falls back
     * to the stored parameter, and if that is absent too, every product is processed. Every
     * failure, including those from generatePatchXML, is rethrown as a SyMException with code
     * 1002, and the stored times are then not advanced.
     */
    public synchronized void generateProductXML(final Long time) throws SyMException {
        Long timeValue = time;
        if (timeValue == null) {
            String timeStr = PatchUtil.getInstance().getPatchDBParameter("PATCH_PRODUCTS_ZIP_GENERATED_TIME");
            if (timeStr != null) {
                // Long.valueOf throws NumberFormatException on a non-numeric stored value, and
                // this happens before the try block, so it is not wrapped.
                timeValue = Long.valueOf(timeStr);
            }
        }
        String clientdatadir = DCMetaDataUtil.getInstance().getClientDataDir();

        try {
            long versionValue = timeValue != null ? timeValue : 0L;
            // VERSION stamps are written as int epoch seconds, so the bound is narrowed the same
            // way before comparing, e.g. 1000L becomes 1000 and matches rows with VERSION 1000 or
            // more.
            int versionValueInt = (int) versionValue;
            logger.log(Level.INFO, "generateProductXML version : {0}", versionValueInt);
            // With no bound, criteria stays null and getProductXMLDO applies no filter.
            Criteria criteria = timeValue != null ? new Criteria(new Column("PMProductVersion", "VERSION"), versionValueInt, QueryConstants.GREATER_EQUAL) : null;
            // Collects one Properties per platform/flavor pair; Properties compares by content, so
            // contains() catches repeated pairs built from different products.
            ArrayList platformDetails = new ArrayList();
            DataObject resultDO = this.getProductXMLDO(criteria);
            logger.log(Level.FINE, "Product List DO : {0}", resultDO);
            if (resultDO != null) {
                // Each ProductDetails row gives a product and its platform; its patch file is
                // written immediately, and the shared products files are written after the loop.
                Iterator itr = resultDO.getRows("ProductDetails");
                while (itr.hasNext()) {
                    Row pmpVersionRow = (Row) itr.next();
                    Long productID = (Long) pmpVersionRow.get("PRODUCTID");
                    Integer platform = (Integer) pmpVersionRow.get("PLATFORMID");
                    Properties pro = new Properties();
                    pro.setProperty("platform", platform.toString());
                    // Platforms other than 3 get flavor -1 for the patch file, which
                    // generatePatchXML ignores outside platform 3, and are recorded with flavor
                    // "0".
                    if (platform.intValue() != 3) {
                        this.generatePatchXML(productID.intValue(), platform, -1);
                        pro.setProperty("flavor", "0");
                    } else {
                        // For platform 3 the product's OS flavor decides which flavor directory,
                        // or directories, receive its file.
                        int flovorId = EPMPatchUtil.getInstance().getOSFlavorID(productID.intValue());
                        if (flovorId != 3) {
                            this.generatePatchXML(productID.intValue(), platform, flovorId);
                            pro.setProperty("flavor", String.valueOf(flovorId));
                        } else {
                            // product has no specific Linux flavor, so generate it for every flavor
                            for (int flavorid : PatchConstants.LINUX_FLAVORS) {
                                pro.setProperty("flavor", String.valueOf(flovorId));
                                this.generatePatchXML(productID.intValue(), platform, flavorid);
                                // A clone is stored so each recorded entry is its own object;
                                // setting "flavor" on a shared object would change entries already
                                // in the list.
                                Properties props = (Properties) pro.clone();
                                props.setProperty("flavor", String.valueOf(flavorid));
                                if (!platformDetails.contains(props)) {
                                    platformDetails.add(props);
                                }
                            }
                            // Setting pro to null keeps the check after this branch from adding a
                            // further entry, since each flavor was recorded inside the loop.
                            pro = null;
                        }
                    }
                    if (pro != null && !platformDetails.contains(pro)) {
                        platformDetails.add(pro);
                    }
                }
                // Second pass: one products file, download zip and global metadata entry for each
                // distinct platform/flavor pair gathered above.
                for (int i = 0; i < platformDetails.size(); i++) {
                    Properties pro = (Properties) platformDetails.get(i);
                    Integer pf = Integer.parseInt(pro.getProperty("platform"));
                    // The flavor is 0 for non-Linux pairs, and the name lookup is then used only
                    // in the platform 3 branches.
                    Integer flavor = Integer.parseInt(pro.getProperty("flavor"));
                    String flavorName = PatchConstants.FLAVOR_NAMES.get(flavor);
                    // This query has no VERSION bound, so the products file lists every product of
                    // the platform, not only the changed ones that triggered this pass.
                    Criteria crt = new Criteria(new Column("ProductDetails", "PLATFORMID"), pf, QueryConstants.EQUAL);
                    // For a Linux flavor the file also takes products mapped to flavor 3, e.g.
                    // flavor 2 gives FLAVORID = 2 OR FLAVORID = 3, which matches the products
                    // whose patch files were written for every flavor.
                    if (pf == 3 && flavor != 0) {
                        Criteria crt1 = new Criteria(new Column("ProductToFlavor", "FLAVORID"), flavor, QueryConstants.EQUAL);
                        crt1 = crt1.or(new Criteria(new Column("ProductToFlavor", "FLAVORID"), 3, QueryConstants.EQUAL));
                        crt = crt.and(crt1);
                    }
                    DataObject productDo = this.getProductXMLDO(crt);
                    String metaDataXMLFile;
                    if (pf == 1) {
                        metaDataXMLFile = clientdatadir + File.separator + "patch-resources" + File.separator + "windows" + File.separator + "download" + File.separator + "patch-products.xml";
                    } else if (pf == 3) {
                        metaDataXMLFile = clientdatadir + File.separator + "patch-resources" + File.separator + "linux" + File.separator + flavorName + File.separator + "download" + File.separator + "patch-products.xml";
                        // The AgentParams row is only added to the in-memory DataObject so it
                        // appears in the XML; no persistence call follows it.
                        Row row = new Row("AgentParams");
                        row.set("PARAM_NAME", flavorName + "DependencyDir");
                        row.set("PARAM_VALUE", "store/linux/" + flavorName + "-dependencies/");
                        productDo.addRow(row);

                        //Adding the Patch Dependency Data Object
                        DownloadUtil dutil = new DownloadUtil();
                        // Dependency rows for this flavor are merged only when present, so a
                        // flavor with none still gets its products file.
                        DataObject dataObject = dutil.getLinuxDepDO(flavor);
                        if (!dataObject.isEmpty()) {
                            productDo.merge(dataObject);
                        }
                    } else {
                        metaDataXMLFile = clientdatadir + File.separator + "patch-resources" + File.separator + "mac" + File.separator + "download" + File.separator + "mac-patch-products.xml";
                    }
                    // The XML is written before the download zip is created for this platform and
                    // flavor.
                    DCMetaDataUtil.getInstance().generateXML(productDo, metaDataXMLFile);
                    DownloadUtil dutil = new DownloadUtil();
                    dutil.createDownloadDataZip(pf, flavor);
                    if (pf == 1) {
                        DownloadUtil dUtil = new DownloadUtil();
                        // For platform 1 the registered archive name is .zip or .7z, depending on
                        // isPatchProductsZipFileReq.
                        Boolean zipReq = dUtil.isPatchProductsZipFileReq();
                        if (zipReq) {
                            DCMetaDataUtil.getInstance().addOrUpdateGlobalMetaData("patch-products", 0, "patch-products.zip", "client-data/patch-resources", 10, pf);
                        } else {
                            DCMetaDataUtil.getInstance().addOrUpdateGlobalMetaData("patch-products", 0, "patch-products.7z", "client-data/patch-resources", 10, pf);
                        }
                    } else if (pf == 3) {
                        DCMetaDataUtil.getInstance().addOrUpdateGlobalMetaData(flavorName + "-patch-products", 0, flavorName + "-patch-products.zip", "client-data/patch-resources", 10, pf);
                    } else {
                        DCMetaDataUtil.getInstance().addOrUpdateGlobalMetaData("mac-patch-products", 0, "mac-patch-products.zip", "client-data/patch-resources", 10, pf);
                    }
                }
                // Reached only when the product query returned a DataObject and every file was
                // written.
                long endTime = PatchUtil.getInstance().getTimeInMillieseconds();
                PatchUtil.getInstance().setPatchDBParam("PATCH_PRODUCT_ZIP_CREATED_TIME", String.valueOf(endTime));
                // Two forms of one instant: CREATED_TIME in milliseconds and GENERATED_TIME in
                // seconds, e.g. 1234567 ms stores 1234567 and 1234, which becomes the lower bound
                // for the next run without a time argument.
                PatchUtil.getInstance().setPatchDBParam("PATCH_PRODUCTS_ZIP_GENERATED_TIME", String.valueOf((endTime / 1000L)));
                logger.log(Level.INFO, "Successfully created product xml..");
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Caught exception while generating Product meta data", ex);
            // Wrapping here stops the whole run at the first failing product or platform; files
            // already written are left in place.
            throw new SyMException(1002, ex.getMessage(), ex);
        }
    }

    /**
     * Writes the DataObject from getPatchXMLDO to Product-<id>.xml under the platform's download
     * directory. flavorID is read only for platform 3, where it picks the Linux flavor directory
     * through FLAVOR_NAMES. Any failure is rethrown as a SyMException with code 1002.
     */
    private void generatePatchXML(final Integer productID, final Integer platform, final Integer flavorID) throws SyMException {
        DataObject groupPatchDO = null;
        // This file name matches the PRODUCT_FILE_NAME that addOrUpdateProductData stores for the
        // same product.
        String productfilename = "Product-" + productID.toString() + ".xml";
        try {
            groupPatchDO = this.getPatchXMLDO(productID);
            String clientdatadir = DCMetaDataUtil.getInstance().getClientDataDir();
            String metaDataXMLFile;
            if (platform == 1) {
                metaDataXMLFile = clientdatadir + File.separator + "patch-resources" + File.separator + "windows" + File.separator + "download" + File.separator + productfilename;
            } else if (platform == 3) {
                String flavorName = PatchConstants.FLAVOR_NAMES.get(flavorID);
                metaDataXMLFile = clientdatadir + File.separator + "patch-resources" + File.separator + "linux" + File.separator + flavorName + File.separator + "download" + File.separator + productfilename;
            } else {
                metaDataXMLFile = clientdatadir + File.separator + "patch-resources" + File.separator + "mac" + File.separator + "download" + File.separator + productfilename;
            }
            logger.log(Level.FINE, "generatePatchXML: Printing DO \n" + groupPatchDO);
            DCMetaDataUtil.getInstance().generateXML(groupPatchDO, metaDataXMLFile);
            logger.log(Level.INFO, "Successfully created product xml.." + metaDataXMLFile);
        } catch (final Exception ex) {
            logger.log(Level.WARNING, "Caught exception while grouping patch meta data", ex);
            throw new SyMException(1002, ex.getMessage(), ex);
        }
        logger.log(Level.INFO, "Successfully returned generatePatchxml");
    }

    /**
     * For each product, inserts or updates its PMProductVersion row with the current epoch seconds
     * as an int. One read and one write are made per product. A failure is logged and ends the
     * loop, so later products in the array keep their old stamps.
     */
    private void addOrUpdateProductVersion(Integer[] productID) {
        try {
            for (int i = 0; i < productID.length; i++) {
                Integer product = productID[i];
                Row row = null;
                Criteria criteria = new Criteria(Column.getColumn("PMProductVersion", "PRODUCT_ID"), product, QueryConstants.EQUAL);
                DataObject versionDO = ApiFactory.getEPMPersistence().get("PMProductVersion", criteria);
                // The time is taken inside the loop, so products in one call can differ by a
                // second.
                long startTime = System.currentTimeMillis() / 1000;
                int startTimeInt = (int) startTime;
                logger.log(Level.INFO, "addOrUpdateProductVersion for Product : {0} Version : {1}", new Object[]{product, startTimeInt});
                if (versionDO.isEmpty()) {
                    Row metaDataRow = new Row("PMProductVersion");
                    metaDataRow.set("PRODUCT_ID", product);
                    metaDataRow.set("VERSION", startTimeInt);
                    versionDO.addRow(metaDataRow);
                    ApiFactory.getEPMPersistence().add(versionDO);
                } else {
                    // Only the first row returned is updated; the code relies on one version row
                    // per product.
                    Row metaDataRow = versionDO.getRow("PMProductVersion");
                    metaDataRow.set("VERSION", startTimeInt);
                    versionDO.updateRow(metaDataRow);
                    ApiFactory.getEPMPersistence().update(versionDO);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occured while persisting the data to PMProductVersion Table", ex);
        }
    }

    /**
     * One delete with two IN lists removes every stored pair in the cross product, e.g. patches
     * [10,11] and products [5,7] delete (10,5), (10,7), (11,5) and (11,7) wherever they exist.
     * Failures are logged at SEVERE and swallowed, so the public caller still re-stamps the
     * products.
     */
    private void deletePatchVersion(Long[] patchID, Integer[] productID) {
        try {
            logger.log(Level.INFO, "deletePatchVersion method called, patchID - : " + patchID + ",productID - : " + productID);
            Criteria crit = new Criteria(Column.getColumn("PMPatchVersion", "PATCH_ID"), patchID, QueryConstants.IN);
            Criteria crit1 = new Criteria(Column.getColumn("PMPatchVersion", "PRODUCT_ID"), productID, QueryConstants.IN);
            crit = crit.and(crit1);
            PatchAPIFactoryProvider.getEPMDataAccess().delete(crit);
        } catch (Exception ee) {
            logger.log(Level.SEVERE, "Caught exception while deleting values in  deletePatchVersion method : " + patchID, ee);
        }
    }

    /*creating a hashmap for given patch id and notes down the product-mapped against it*/
    private HashMap<Long, ArrayList> getPatchesWithProduct(Long[] patches) {
        // Maps each patch id to its product ids in row order. On any exception it logs at INFO and
        // returns the entries gathered so far, possibly none.
        HashMap<Long, ArrayList> hash = new HashMap<Long, ArrayList>();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AffectedProduct"));
            selectQuery.addSelectColumn(Column.getColumn("AffectedProduct", "PATCHID"));
            selectQuery.addSelectColumn(Column.getColumn("AffectedProduct", "PRODUCTID"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("AffectedProduct", "PATCHID"), patches, QueryConstants.IN));
            DataObject datObject = SyMUtil.getPersistence().get(selectQuery);
            if (!datObject.isEmpty()) {
                Iterator itr = datObject.getRows("AffectedProduct");
                while (itr.hasNext()) {
                    Row r = (Row) itr.next();
                    Long patchId = (Long) r.get("PATCHID");
                    Integer productId = (Integer) r.get("PRODUCTID");
                    // The first row for a patch stores a fresh list; later rows append to that
                    // list, and the list built for them is discarded.
                    boolean isKeyPresent = hash.containsKey(patchId);
                    ArrayList<Integer> arrayLi = new ArrayList<Integer>();
                    if (isKeyPresent) {
                        hash.get(patchId).add(productId);
                    } else {
                        arrayLi.add(productId);
                        hash.put(patchId, arrayLi);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception Occured ", e);
        }
        return hash;
    }

    /**
     * For every patch/product pair, updates the PMPatchVersion VERSION to the current epoch
     * seconds or inserts a new row. A product listed twice under one patch is stamped twice. A
     * DataAccessException stops the loop and leaves earlier pairs written.
     */
    public void addOrUpdatePatchVersion(HashMap<Long, ArrayList> hash) throws DataAccessException {
        Row metaDataRow = null;
        Long patchID;
        DataObject resultDO = null;
        for (Map.Entry<Long, ArrayList> entry : hash.entrySet()) {
            patchID = entry.getKey();
            ArrayList<Integer> productList = entry.getValue();
            for (int i = 0; i < productList.size(); i++) {
                Integer productId = productList.get(i);
                long startTime = System.currentTimeMillis() / 1000;
                int startTimeInt = (int) startTime;
                // Looks up the existing pair row, if any, to decide between update and insert.
                resultDO = getPatchVersionDO(patchID, productId);
                if (!resultDO.isEmpty()) {
                    metaDataRow = resultDO.getRow("PMPatchVersion");
                    metaDataRow.set("VERSION", startTimeInt);
                    resultDO.updateRow(metaDataRow);
                    ApiFactory.getEPMPersistence().update(resultDO);
                } else {
                    // A fresh DataObject holds the new row for the insert path.
                    resultDO = DataAccess.constructDataObject();
                    metaDataRow = new Row("PMPatchVersion");
                    metaDataRow.set("PATCH_ID", patchID);
                    metaDataRow.set("VERSION", startTimeInt);
                    metaDataRow.set("PRODUCT_ID", productId);
                    resultDO.addRow(metaDataRow);
                    ApiFactory.getEPMPersistence().add(resultDO);
                }
            }
        }
    }

    /**
     * Ensures each product has a PMProductData row naming Product-<id>.xml under
     * client-data/patch-resources, which matches the file generatePatchXML writes. Existing rows
     * are overwritten with the same values. A failure is logged at SEVERE and stops the remaining
     * products.
     */
    public void addOrUpdateProductData(Integer[] productID) {
        try {
            Persistence persistenceAPI = ApiFactory.getEPMPersistence();
            for (int i = 0; i < productID.length; i++) {
                Integer product = productID[i];
                Row row = null;
                Criteria criteria = new Criteria(Column.getColumn("PMProductData", "PRODUCT_ID"), product, QueryConstants.EQUAL);
                DataObject productDataDO = persistenceAPI.get("PMProductData", criteria);
                String productfile = "Product-" + product.toString() + ".xml";
                if (!productDataDO.isEmpty()) {
                    Row productDataRow = productDataDO.getRow("PMProductData");
                    productDataRow.set("PRODUCT_FILE_NAME", productfile);
                    productDataRow.set("PRODUCT_FILE_PATH", "client-data/patch-resources");
                    productDataDO.updateRow(productDataRow);
                    persistenceAPI.update(productDataDO);
                } else {
                    Row productDataRow = new Row("PMProductData");
                    productDataRow.set("PRODUCT_ID", product);
                    productDataRow.set("PRODUCT_FILE_NAME", productfile);
                    productDataRow.set("PRODUCT_FILE_PATH", "client-data/patch-resources");
                    productDataDO.addRow(productDataRow);
                    persistenceAPI.add(productDataDO);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occured while persisting the data to ProductData Table for productID : " + productID, ex);
        }
    }

    /**
     * Selects only PATCH_ID and PRODUCT_ID of the one matching pair row. On an exception it logs
     * and returns null.
     */
    private DataObject getPatchVersionDO(Long patchID, Integer productId) {
        DataObject versionDO = null;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PMPatchVersion"));
            Criteria criteria = new Criteria(Column.getColumn("PMPatchVersion", "PATCH_ID"), patchID, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("PMPatchVersion", "PRODUCT_ID"), productId, QueryConstants.EQUAL));
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn("PMPatchVersion", "PATCH_ID"));
            selectQuery.addSelectColumn(Column.getColumn("PMPatchVersion", "PRODUCT_ID"));
            versionDO = SyMUtil.getPersistence().get(selectQuery);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Caught exception while retrieving pmpatchversion data for given id : " + patchID, ex);
        }
        return versionDO;
    }

    /**
     * Gathers a product's patches, with their locations, checksums, actions, app type, supersede
     * and type rows, into one DataObject for its XML. The inner joins require a PatchStoreLocation
     * row and a PMPatchLocation row with the same patch and language; all other joins are left
     * joins. After the query it marks some patches' status, merges dependency files and renames
     * checksum rows, in that order.
     */
    public DataObject getPatchXMLDO(final Integer productID) throws DataAccessException, QueryConstructionException {

        SelectQuery selectqry = new SelectQueryImpl(new Table("AffectedProduct"));
        Join patchjoin = new Join("AffectedProduct", "PatchStoreLocation", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN);
        Criteria patchidcrit = new Criteria(Column.getColumn("PatchStoreLocation", "PATCHID"), Column.getColumn("PMPatchLocation", "PATCHID"), QueryConstants.EQUAL);
        Criteria langidcrit = new Criteria(Column.getColumn("PatchStoreLocation", "LANGUAGEID"), Column.getColumn("PMPatchLocation", "LANGUAGEID"), QueryConstants.EQUAL);
        Join patchLocjoin = new Join("PatchStoreLocation", "PMPatchLocation", (patchidcrit.and(langidcrit)), Join.INNER_JOIN);
        Join cstopatchjoin = new Join("PMPatchLocation", "CSToPatch", new String[]{"PMLOCATIONID"}, new String[]{"PMLOCATIONID"}, Join.LEFT_JOIN);
        // PMPatchLocationExtn rows join only for patches whose app type contains "office".
        Criteria officePatchCrit = new Criteria(new Column("PMPatchAppType", "APPTYPE"), "office", QueryConstants.CONTAINS);
        Criteria pmLocCrit = new Criteria(Column.getColumn("PMPatchLocation", "PMLOCATIONID"), Column.getColumn("PMPatchLocationExtn", "PMLOCATIONID"), QueryConstants.EQUAL);
        Join checkSumjoin = new Join("CSToPatch", "BinaryChecksumValues", new String[]{"CHECKSUM_ID"}, new String[]{"CHECKSUM_ID"}, Join.LEFT_JOIN);
        Join patchAppType = new Join("PMPatchLocation", "PMPatchAppType", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.LEFT_JOIN);
        Join pmpLocExtnJoin = new Join("PMPatchLocation", "PMPatchLocationExtn", officePatchCrit.and(pmLocCrit), Join.LEFT_JOIN);
        Join depPatchJoin = new Join("PatchStoreLocation", "PMPatchActions", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.LEFT_JOIN);
        Join depPatchActionJoin = new Join("PMPatchActions", "Actions", new String[]{"ACTIONID"}, new String[]{"ACTIONID"}, Join.LEFT_JOIN);
        Criteria pmPatchCri = new Criteria(Column.getColumn("PatchStoreLocation", "PATCHID"), Column.getColumn("PMPatchType", "PATCHID"), QueryConstants.EQUAL);
        // PMPatchType rows join only when their STATUS is 6; others leave those columns empty.
        Criteria supersedeCri = new Criteria(new Column("PMPatchType", "STATUS"), Integer.valueOf(6), QueryConstants.EQUAL);
        Join pmPatchTypeJoin = new Join("PatchStoreLocation", "PMPatchType", (pmPatchCri.and(supersedeCri)), Join.LEFT_JOIN);
        // SupersedeInfo joins rows where this patch is the superseded one.
        Join supersedeInfoJoin = new Join("PatchStoreLocation", "SupersedeInfo", new String[]{"PATCHID"}, new String[]{"SUPERSEDEDPATCHID"}, Join.LEFT_JOIN);
        
        selectqry.addJoin(patchjoin);
        selectqry.addJoin(patchLocjoin);
        selectqry.addJoin(cstopatchjoin);
        selectqry.addJoin(checkSumjoin);
        selectqry.addJoin(patchAppType);
        selectqry.addJoin(pmpLocExtnJoin);
        selectqry.addJoin(depPatchJoin);
        selectqry.addJoin(depPatchActionJoin);
        selectqry.addJoin(pmPatchTypeJoin);
        selectqry.addJoin(supersedeInfoJoin);

        Column storecol = new Column("PatchStoreLocation", "*");
        Column checksumcol = new Column("BinaryChecksumValues", "*");
        Column pmpatchActions = new Column("PMPatchActions", "*");
        Column actions = new Column("Actions", "*");
        Column patchApp = new Column("PMPatchAppType", "*");
        Column pmPatchType = new Column("PMPatchType", "*");
        Column supersedeInfo = new Column("SupersedeInfo", "*");
        Column pmPatchLoc = new Column("PMPatchLocation", "*");
        Column pmPatchCheckSum = new Column("PMPatchLocationExtn", "*");

        selectqry.addSelectColumn(storecol);
        selectqry.addSelectColumn(checksumcol);
        selectqry.addSelectColumn(pmpatchActions);
        selectqry.addSelectColumn(actions);
        selectqry.addSelectColumn(patchApp);
        selectqry.addSelectColumn(pmPatchType);
        selectqry.addSelectColumn(supersedeInfo);

        Criteria criteria1 = new Criteria(new Column("AffectedProduct", "PRODUCTID"), productID, QueryConstants.EQUAL);
        selectqry.setCriteria(criteria1);

        PatchAPIFactoryProvider patchAPIFactoryProvider = new PatchAPIFactoryProvider();
        // Location and location-extension columns are included only when the Microsoft CDN setting
        // is on, or the isDirectDownloadForWindowsFP parameter equals "true" in any letter case.
        if (patchAPIFactoryProvider.getOfficeCTRSettingsAPI().isMicrosoftCDNEnabled() || 
                ((PatchUtil.getInstance().getPatchDBParameter("isDirectDownloadForWindowsFP") != null) && (PatchUtil.getInstance().getPatchDBParameter("isDirectDownloadForWindowsFP").equalsIgnoreCase("true")))) {
            selectqry.addSelectColumn(pmPatchLoc);
            selectqry.addSelectColumn(pmPatchCheckSum);
        }

        DataObject patchDO = ApiFactory.getEPMPersistence().get(selectqry);
        // The SQL text is built only for the log line below.
        String sQuery = RelationalAPI.getInstance().getSelectSQL(selectqry);

        SyMLogger.info(logger, SOURCE_CLASS, "getPatchXMLDO", "PatchxmlDO PATCH PatchStoreLocation DataObj - {0}", DBUtil.getListfromDataObject(patchDO, "PatchStoreLocation").toString());
        SyMLogger.info(logger, SOURCE_CLASS, "getPatchXMLDO", "PatchxmlDO PATCH BINARYCHECKSUMVALUES DataObj - {0}", DBUtil.getListfromDataObject(patchDO, "BinaryChecksumValues").toString());
        SyMLogger.info(logger, SOURCE_CLASS, "getPatchXMLDO", "PatchxmlDO select Query - {0}", sQuery);

        // Distinct patch ids in row order; it drives both the status rewrite and the
        // dependency-file query.
        ArrayList<Long> patchList = new ArrayList<>();
        
        if (!patchDO.isEmpty()) {
        	// The list can hold repeated ids, one per row, and they are used only as IN values.
        	List patchIdList = DBUtil.getColumnValuesAsList(patchDO.getRows("PatchStoreLocation"), "PATCHID");
        	HashMap<Long, Boolean> patchInfoMap = getPartiallySupercededInfoForPatchList(patchIdList);
        	Iterator iter = patchDO.getRows("PatchStoreLocation");
	        while (iter.hasNext()) {
	            Row row = (Row) iter.next();
	            Long patchId = (Long) row.get("PATCHID");
	            Integer statusId = (Integer)row.get("STATUS_ID");
	            // Only the first row seen for each patch id is checked, so later rows of the same
	            // patch, such as another language, keep their status.
	            if (!patchList.contains(patchId)) {
	                patchList.add(patchId);
	                // Boolean.TRUE.equals treats patches missing from the map as false, so they
	                // are never changed.
	                if(Boolean.TRUE.equals(patchInfoMap.get(patchId)) && statusId.intValue() == 223) {
	                	// Only the in-memory row is changed, so the XML shows 226 while the stored
	                	// STATUS_ID stays 223.
	                	row.set("STATUS_ID", Integer.valueOf(226));
	                	SyMLogger.info(logger, SOURCE_CLASS, "getPatchXMLDO", "Supersede download failed status updated");
	                }
	            }
	        }  
        }
                

        DataObject fileDO;
        // The size check avoids an empty IN query when the product has no patches.
        if (patchList != null && patchList.size() > 0) {
            fileDO = getFileXMLDO(patchList);
            if (fileDO != null && !fileDO.isEmpty()) {
                // Merging before replaceBinaryCheckSumRow means the dependency files' checksum
                // rows are converted too.
                patchDO.merge(fileDO);
            }
        }

        SyMLogger.info(logger, SOURCE_CLASS, "getPatchXMLDO", "PatchxmlDO after FILEDO Merge PATCH BINARYCHECKSUMVALUES DataObj - {0}", DBUtil.getListfromDataObject(patchDO, "BinaryChecksumValues").toString());
        SyMLogger.info(logger, SOURCE_CLASS, "getPatchXMLDO", "PatchxmlDO after FILEDO Merge PATCH FileStoreLocation DataObj - {0}", DBUtil.getListfromDataObject(patchDO, "FileStoreLocation").toString());

        patchDO = replaceBinaryCheckSumRow(patchDO);

        return patchDO;
    }	
    
    /**
     * Maps each given patch id to whether its PMPatchType STATUS is 6; with several rows for one
     * patch, the last row read decides. Errors are logged at INFO on another logger, and an empty
     * or partial map is returned, which leaves statuses unchanged.
     */
    private HashMap<Long, Boolean> getPartiallySupercededInfoForPatchList(List<Long> patchList) {
    	HashMap<Long, Boolean> map = new HashMap<>();
    	try {
    		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PMPatchType"));
    		selectQuery.addSelectColumn(Column.getColumn("PMPatchType", "PATCHID"));
    		selectQuery.addSelectColumn(Column.getColumn("PMPatchType", "STATUS"));
    		selectQuery.setCriteria(new Criteria(Column.getColumn("PMPatchType", "PATCHID"), patchList.toArray(new Long[0]), QueryConstants.IN));
    		Logger.getLogger("EPMDataProvider").log(Level.INFO, RelationalAPI.getInstance().getSelectSQL(selectQuery));
    		DataObject dataObject = ApiFactory.getEPMPersistence().get(selectQuery);
    		if(dataObject != null && !dataObject.isEmpty()) {
    			Iterator pmpatchTypeRowIterator = dataObject.getRows("PMPatchType");
    			while (pmpatchTypeRowIterator.hasNext()) {
    				Row pmpatchTypeRow = (Row) pmpatchTypeRowIterator.next();
    				Long patchid = (Long) pmpatchTypeRow.get("PATCHID");
    				Integer status = (Integer) pmpatchTypeRow.get("STATUS");
    				map.put(patchid, status.intValue() == 6);
    			}
    		}
    		
    	}catch (Exception exp) {
    		Logger.getLogger("EPMDataProvider").log(Level.INFO, exp.getMessage());
    	}
    	return map;
    }

    /**
     * Copies five columns of each BinaryChecksumValues row into a new ChecksumValues row in the
     * same DataObject, then removes the originals; columns not copied are dropped. Only the
     * in-memory object changes. A null or empty object, or one without that table, is returned as
     * it came.
     */
    public DataObject replaceBinaryCheckSumRow(DataObject dobj) throws DataAccessException {
        if (dobj != null && !dobj.isEmpty() && (dobj.containsTable("BinaryChecksumValues"))) {
            Iterator itr = dobj.getRows("BinaryChecksumValues");
            List deleteRowsList = new ArrayList<>();
            while (itr.hasNext()) {
                Row binaryChecksumRow = (Row) itr.next();
                Row checksumRow = new Row("ChecksumValues");
                checksumRow.set("CHECKSUM_ID", binaryChecksumRow.get("CHECKSUM_ID"));
                checksumRow.set("CHECKSUM_VAL", binaryChecksumRow.get("CHECKSUM_VAL"));
                checksumRow.set("DOWNLOAD_URL", binaryChecksumRow.get("DOWNLOAD_URL"));
                checksumRow.set("DOWNLOAD_URL_CHECKSUM", binaryChecksumRow.get("DOWNLOAD_URL_CHECKSUM"));
                checksumRow.set("CHECKSUM_TYPE", binaryChecksumRow.get("CHECKSUM_TYPE"));
                dobj.addRow(checksumRow);
                // Ids are gathered and the rows deleted after the loop, which keeps the row
                // iterator away from removals.
                deleteRowsList.add(binaryChecksumRow.get("CHECKSUM_ID"));
            }
            // One IN criteria over all gathered ids removes every copied row in a single call.
            Criteria delCriteria = new Criteria(Column.getColumn("BinaryChecksumValues", "CHECKSUM_ID"), deleteRowsList.toArray(), QueryConstants.IN);
            dobj.deleteRows("BinaryChecksumValues", delCriteria);
            SyMLogger.debug(logger, SOURCE_CLASS, "replaceBinaryCheckSumRow", "After replacing BinaryChecksumValues as ChecksumValues, dataobject : " + dobj);
        } else {
            SyMLogger.debug(logger, SOURCE_CLASS, "replaceBinaryCheckSumRow", "DataObject is either Epmty/Null/Don't have rows in BinaryChecksumValues table, hence returning");
        }

        return dobj;
    }

    /**
     * Fetches dependency files for the given patches: PatchToDepFiles inner-joined to
     * FileStoreLocation, with left joins through CSToFile to BinaryChecksumValues. Six
     * FileStoreLocation columns and all checksum columns are selected. An empty list would give an
     * empty IN, which getPatchXMLDO avoids.
     */
    public DataObject getFileXMLDO(ArrayList patchList) throws DataAccessException {
        DataObject fileDO;
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PatchToDepFiles"));
        Column criteriaColumn = new Column("PatchToDepFiles", "PATCHID");

        Join patchToDepFileJoin = new Join("PatchToDepFiles", "FileStoreLocation", new String[]{"FILE_ID"}, new String[]{"FILE_ID"}, Join.INNER_JOIN);
        Join fileDIXfileJoin = new Join("FileStoreLocation", "CSToFile", new String[]{"FILE_ID"}, new String[]{"FILE_ID"}, Join.LEFT_JOIN);
        Join chkSumJoin = new Join("CSToFile", "BinaryChecksumValues", new String[]{"CHECKSUM_ID"}, new String[]{"CHECKSUM_ID"}, Join.LEFT_JOIN);

        selectQuery.addJoin(patchToDepFileJoin);
        selectQuery.addJoin(fileDIXfileJoin);
        selectQuery.addJoin(chkSumJoin);

        Column checksumcol = new Column("BinaryChecksumValues", "*");
        ArrayList fileStoreLocColList = new ArrayList();
        fileStoreLocColList.add(Column.getColumn("FileStoreLocation", "FILE_ID"));
        fileStoreLocColList.add(Column.getColumn("FileStoreLocation", "WEBPATH"));
        fileStoreLocColList.add(Column.getColumn("FileStoreLocation", "STOREPATH"));
        fileStoreLocColList.add(Column.getColumn("FileStoreLocation", "FILE_SIZE"));
        fileStoreLocColList.add(Column.getColumn("FileStoreLocation", "STATUS_ID"));
        fileStoreLocColList.add(Column.getColumn("FileStoreLocation", "DOWNLOAD_TIME"));
        selectQuery.addSelectColumns(fileStoreLocColList);
        selectQuery.addSelectColumn(checksumcol);
        Criteria criteria = new Criteria(criteriaColumn, patchList.toArray(), QueryConstants.IN);

        selectQuery.setCriteria(criteria);

        fileDO = ApiFactory.getEPMPersistence().get(selectQuery);

        return fileDO;
    }

    /**
     * Fetches product, version, data and details rows matching the given criteria.
     */
    public DataObject getProductXMLDO(Criteria criteria) throws DataAccessException, QueryConstructionException {
        // The three inner joins mean only products with version, data and details rows are
        // returned. ProductToFlavor is left-joined but not selected, so it serves only the
        // FLAVORID criteria that generateProductXML builds. A null criteria returns every such
        // product.
        SelectQuery query = new SelectQueryImpl(new Table("Product"));
        // The product tables use PRODUCT_ID while Product and ProductDetails use PRODUCTID, hence
        // the differing column pairs.
        query.addJoin(new Join("Product", "PMProductVersion", new String[]{"PRODUCTID"}, new String[]{"PRODUCT_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("Product", "PMProductData", new String[]{"PRODUCTID"}, new String[]{"PRODUCT_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("Product", "ProductDetails", new String[]{"PRODUCTID"}, new String[]{"PRODUCTID"}, Join.INNER_JOIN));
        query.addJoin(new Join("Product", "ProductToFlavor", new String[]{"PRODUCTID"}, new String[]{"PRODUCTID"}, Join.LEFT_JOIN));
        query.addSelectColumn(new Column("Product", "*"));
        query.addSelectColumn(new Column("PMProductVersion", "*"));
        query.addSelectColumn(new Column("PMProductData", "*"));
        query.addSelectColumn(new Column("ProductDetails", "*"));
        if (criteria != null) {
            query.setCriteria(criteria);
        }
        SyMLogger.info(logger, SOURCE_CLASS, "getProductXMLDO", " select ProductXMLDO Query - " + RelationalAPI.getInstance().getSelectSQL(query));
        DataObject resultDO = ApiFactory.getEPMPersistence().get(query);
        return resultDO;
    }
}
