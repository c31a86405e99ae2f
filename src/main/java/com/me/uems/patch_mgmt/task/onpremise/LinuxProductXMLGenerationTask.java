/*
 * Regenerates per-product Linux package-dependency XML files, plus a per-flavor index of them,
 * when package data has changed. executeTask walks each flavor in PatchConstants.FLAVOR_NAMES and
 * asks getOSIDsList for that flavor's product IDs. It loads each product's PackageInfo and
 * ProdDepMetaInfo rows through getTableDOForGivenCriteria. When a product needs a new file,
 * getFilteredDo trims its package rows, the XML is written, and addOrUpdateDepPacDetVersion stamps
 * or inserts its ProdDepMetaInfo row, whose MODIFIED_TIME the next run compares against. After a
 * flavor with at least one new file, its ProdDepMetaInfo rows are exported in seconds and
 * registered in global metadata.
 */
package com.me.uems.patch_mgmt.task.onpremise;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.patch.util.PatchConstants;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LinuxProductXMLGenerationTask implements SchedulerExecutionInterface {
private Logger logger = Logger.getLogger("PatchManagementLogger");
	
	@Override
	public void executeTask(Properties taskProps) {
		try {
			// With direct download enabled the method returns before any logging, so not even the
			// final "Executed" line is written.
			if (PatchUtil.getInstance().isDSDirectDownloadEnabled()) {
				return;
			}
			logger.log(Level.INFO, "**********************Executing Linux Product XML Generation Task *************************");
						for (Map.Entry<Integer, String> entry : PatchConstants.FLAVOR_NAMES.entrySet()) {
							String flavorName = entry.getValue();
							Integer flavorID = entry.getKey();

							logger.log(Level.INFO, "**********************" + flavorName + " task started *************************");
							// getOSIDsList returns null rather than an empty array when the flavor
							// has no products or its query fails, so such a flavor only logs its
							// start and end banners.
							Object[] osIDs = getOSIDsList(flavorID);
							Boolean isXMLGenerated = false;
							if(osIDs != null) {
								for(int i = 0; i < osIDs.length; i++){
									// Each product has its own try, so a failure on one product is
									// logged and the loop moves on; isXMLGenerated is per flavor
									// and decides whether the flavor's index is rebuilt
									// afterwards.
									try {
									Boolean isGenerateXML = false;
									Boolean isUpdateDepPacVersion = true;
									// The casts to Long hold because getOSIDsList stores each
									// PRODUCTID as a Long. A null DataObject means the query threw
									// inside getTableDOForGivenCriteria. A product with no
									// PackageInfo rows gets no file.
									DataObject depPacDO = getTableDOForGivenCriteria("PackageInfo", "PRODUCT_ID", (Long)osIDs[i]);
									DataObject depPacVersionDO = getTableDOForGivenCriteria("ProdDepMetaInfo", "PRODUCT_ID", (Long)osIDs[i]);
									if(depPacDO != null && !depPacDO.isEmpty()){
										if(depPacVersionDO != null && !depPacVersionDO.isEmpty()){
											// Regenerate only when some package changed after the last recorded generation
											Iterator itr = depPacDO.getRows("PackageInfo");
											Row depPacVersionRow = depPacVersionDO.getFirstRow("ProdDepMetaInfo");
											Long lastUpdateTime = (Long)depPacVersionRow.get("MODIFIED_TIME");
											while(itr.hasNext()){
												Row depPacRow = (Row)itr.next();
												// Both values are milliseconds, since MODIFIED_TIME
												// is stored from currentTimeMillis. A null
												// LAST_UPDATE_TIME throws on unboxing; the catch
												// below logs it and goes on with the next product.
												if (lastUpdateTime < (Long)depPacRow.get("LAST_UPDATE_TIME")) {
													isGenerateXML = true;
													break;
												}
											}
										} else {
											// A product with packages but no ProdDepMetaInfo row
											// has never been exported, so its file is written and
											// a new row is inserted rather than updated.
											isGenerateXML = true;
											isUpdateDepPacVersion = false;
										}
									}
									if(isGenerateXML){
										// For product 42 the file is product-dep-42.xml in the
										// flavor's dependency directory;
										// addOrUpdateDepPacDetVersion records the same directory
										// and name.
										String filePath = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator +"client-data" + File.separator + "patch-resources" + File.separator + "linux" + File.separator + flavorName + File.separator + "dependency" + File.separator + "product-dep-"+ String.valueOf((Long) osIDs[i]) + ".xml";
										DataObject dataObject = getFilteredDo(depPacDO);
										DCMetaDataUtil.getInstance().generateXML((dataObject),filePath,"product-dep-" + String.valueOf((Long) osIDs[i]));
										// The stamp runs only after generateXML returns, so if
										// generateXML throws, the old MODIFIED_TIME stays and the
										// product is retried next run. addOrUpdateDepPacDetVersion
										// swallows its own errors, so the product still counts as
										// generated if the stamp fails.
										addOrUpdateDepPacDetVersion(isUpdateDepPacVersion, (Long) osIDs[i], flavorID, flavorName);
										isXMLGenerated = true;
									}
									} catch (Exception e) {
										logger.log(Level.SEVERE, "Product XML generation failed for product " + osIDs[i] + " of flavor " + flavorName, e);
									}
								}
								if (isXMLGenerated) {
									DataObject depPacVersionDO = null;
									SelectQuery sq = new SelectQueryImpl(Table.getTable("ProdDepMetaInfo"));
									// The inner join keeps ProdDepMetaInfo rows whose product has
									// PackageInfo rows of this flavor, so the index lists every
									// exported product of the flavor, not only those regenerated
									// now.
									Join join = new Join("ProdDepMetaInfo", "PackageInfo", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, Join.INNER_JOIN);
									sq.addJoin(join);
									Criteria cri = new Criteria(Column.getColumn("PackageInfo", "FLAVOR_ID") , flavorID ,QueryConstants.EQUAL);
									sq.addSelectColumn(Column.getColumn("ProdDepMetaInfo", "*"));
									sq.setCriteria(cri);
									depPacVersionDO = (DataObject)SyMUtil.getPersistence().get(sq);
									String filePath = DCMetaDataUtil.getInstance().getClientDataParentDir()+File.separator +"client-data"+File.separator +  "patch-resources" + File.separator + "linux" + File.separator + flavorName + File.separator + "dependency"+File.separator+"ProdDepMetaInfo" +".xml";
									  // The converted rows are not written back to the database
									  // here, so the stored milliseconds stay available for the
									  // next run's comparison.
									  depPacVersionDO = updateProdDepMetaInfoModifiedTimeToSeconds(depPacVersionDO);
									DCMetaDataUtil.getInstance().generateXML(depPacVersionDO,filePath,"ProdDepMetaInfo");
									String metaKey = "prod-dep-meta-info";
								// Flavor ID 4 keeps the key "prod-dep-meta-info"; another flavor
								// named "abc" would get "abcdependencydetails".
								if(flavorID != 4) {
									 metaKey = flavorName+ "dependencydetails";
								}
									// The registered location uses "/" separators, while the file
									// path on disk and the FILEPATH column use File.separator.
									DCMetaDataUtil.getInstance().addOrUpdateGlobalMetaData(metaKey,0,"ProdDepMetaInfo" + ".xml","client-data/patch-resources/linux/" + flavorName + "/dependency", 10 ,Integer.valueOf(3));
									DCMetaDataUtil.getInstance().generateGlobalMetaData();
									PatchUtil.addOrUpdateCustomerMetaForGlobalMetaDataChanges(new int[]{3},true);
								}
							}
							logger.log(Level.INFO, "**********************" + flavorName + " task ended *************************");
						}
		} catch(Exception e){
			logger.log(Level.SEVERE, "Linux Product XML Generation Task failed", e);
		}
		logger.log(Level.INFO, "**********************Executed Linux Product XML Generation Task *************************");
	}
	
	/**
	 * Copies only PACKAGE_ID, PACKAGE_NAME, PRODUCT_ID, CHECKSUM and CHECKSUM_TYPE, so columns
	 * such as LAST_UPDATE_TIME stay out of the XML. On an exception it returns the rows copied so
	 * far, or null if constructDataObject failed.
	 */
	public DataObject getFilteredDo(DataObject depDO){
		DataObject dataObject = null;
		try{
			dataObject = SyMUtil.getPersistence().constructDataObject();
			java.util.Iterator itr = depDO.getRows("PackageInfo");
			while(itr.hasNext()){
				Row r = (Row)itr.next();
				Row depRow = new Row("PackageInfo");
				depRow.set("PACKAGE_ID",r.get("PACKAGE_ID"));
				depRow.set("PACKAGE_NAME",r.get("PACKAGE_NAME"));
				depRow.set("PRODUCT_ID",r.get("PRODUCT_ID"));
				depRow.set("CHECKSUM",r.get("CHECKSUM"));
				depRow.set("CHECKSUM_TYPE",r.get("CHECKSUM_TYPE"));
				dataObject.addRow(depRow);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return dataObject;
	}
	
	/**
	 * Products must have PLATFORMID 3 in ProductDetails and the given FLAVORID in ProductToFlavor;
	 * the equality on FLAVORID means products without a ProductToFlavor row are not returned.
	 */
	public Object[] getOSIDsList(int flavorID){
		ArrayList OSList = new ArrayList();
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("PMWinOS"));
			sq.addSelectColumn(Column.getColumn("PMWinOS", "*"));
			Join platJoin = new Join("PMWinOS", "ProductDetails", new String[] {"PRODUCTID"}, new String[] {"PRODUCTID"}, Join.INNER_JOIN);
			Join flovorJoin = new Join("PMWinOS", "ProductToFlavor", new String[] {"PRODUCTID"}, new String[] {"PRODUCTID"}, Join.LEFT_JOIN);
			 sq.addJoin(platJoin);
			 sq.addJoin(flovorJoin);
			Criteria crit = new Criteria(Column.getColumn("ProductDetails", "PLATFORMID"), new Integer(3), QueryConstants.EQUAL);
			Criteria crit1 = new Criteria(Column.getColumn("ProductToFlavor", "FLAVORID"), flavorID, QueryConstants.EQUAL);
			sq.setCriteria(crit.and(crit1));
			DataObject OSListDO = (DataObject) SyMUtil.getPersistence().get(sq);
			if (!OSListDO.isEmpty()) {
				java.util.Iterator OSListItr = OSListDO.getRows("PMWinOS");
				while (OSListItr.hasNext()) {
					Row OSListRow = (Row) OSListItr.next();
					Integer OSlist = (Integer) OSListRow.get("PRODUCTID");
					OSList.add(OSlist.longValue());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (OSList.size() > 0) {
			return OSList.toArray();
		}
		return null;
	}
	
	/**
	 * Fetches all columns of tableName where tableColumn equals columnValue, returning null when
	 * the query throws.
	 */
	public DataObject getTableDOForGivenCriteria(String tableName, String tableColumn , Long columnValue) {
		DataObject dataObject = null;
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
			sq.addSelectColumn(Column.getColumn(tableName, "*"));
			Criteria criteria1 = new Criteria(Column.getColumn(tableName, tableColumn), columnValue, QueryConstants.EQUAL);
			sq.setCriteria(criteria1);
			dataObject = (DataObject) SyMUtil.getPersistence().get(sq);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dataObject;
	}
	
	/**
	 * isUpdate true rewrites MODIFIED_TIME, in milliseconds, on the existing row for osID. false
	 * inserts a new row with FILEPATH, FILENAME and MODIFIED_TIME. Exceptions are printed and not
	 * rethrown.
	 */
	public void addOrUpdateDepPacDetVersion(Boolean isUpdate, Long osID, int flavorID , String flavorName){
		try{
		if(isUpdate == true){
		UpdateQuery updateDepPackageVersion = new UpdateQueryImpl("ProdDepMetaInfo");
		Criteria cr = new Criteria(Column.getColumn("ProdDepMetaInfo", "PRODUCT_ID"), osID, QueryConstants.EQUAL);		
		updateDepPackageVersion.setCriteria(cr);
		updateDepPackageVersion.setUpdateColumn("MODIFIED_TIME", System.currentTimeMillis());
		SyMUtil.getPersistence().update(updateDepPackageVersion);
		} else {
			DataObject depPacVersionWriteDO = SyMUtil.getPersistence().constructDataObject();
			Row depPacVersionRow = new Row("ProdDepMetaInfo");
			depPacVersionRow.set("PRODUCT_ID",osID);
			depPacVersionRow.set("FILEPATH","client-data" + File.separator + "patch-resources" + File.separator + "linux" + File.separator + flavorName + File.separator + "dependency");
			depPacVersionRow.set("FILENAME","product-dep-"+String.valueOf(osID)+".xml");
			depPacVersionRow.set("MODIFIED_TIME",System.currentTimeMillis());
			depPacVersionWriteDO.addRow(depPacVersionRow);
			SyMUtil.getPersistence().add(depPacVersionWriteDO);
		}
		}catch (Exception e) {
			e.printStackTrace();
		}
		
	}
/**
 * Integer division truncates, e.g. 5999 ms becomes 5, and the same DataObject is returned. A null
 * MODIFIED_TIME throws on unboxing; the trace is printed and the rows after it keep milliseconds.
 */
private static DataObject updateProdDepMetaInfoModifiedTimeToSeconds(final DataObject actualDO) {
	
    try {
        final Iterator rowIterator = actualDO.getRows("ProdDepMetaInfo");
        while (rowIterator.hasNext()) {
            final Row row = (Row) rowIterator.next();
            final Long timeInms = (Long)row.get("MODIFIED_TIME");
            row.set("MODIFIED_TIME", timeInms / 1000L);
            actualDO.updateRow(row);
        }
    }
    catch (final Exception ee) {
        ee.printStackTrace();
    }
    return actualDO;
}
}
