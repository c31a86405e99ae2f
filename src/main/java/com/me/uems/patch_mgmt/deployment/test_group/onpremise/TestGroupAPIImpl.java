/*
 * Builds the download-failure sections of a test-group PDF export and reports download-failure
 * counts for a patch collection. Each of the two table builders calls a matching query method.
 * That method reads patch or file store records through SyMUtil's persistence layer and returns
 * one list of Strings per row. The order of those Strings must match the header cells the builder
 * adds, because PdfPTable fills cells left to right and wraps after the declared column count. The
 * count methods run one count query each through PatchConfigUtil and return 0 on any failure, and
 * the distribution-server variants pass straight to TGExportUtil.
 */
package com.me.uems.patch_mgmt.deployment.test_group.onpremise;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.patch.util.PatchConfigUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.patch.PatchPDFUtil;
import com.adventnet.sym.webclient.patch.PatchTransformUtil;
import com.adventnet.sym.webclient.reports.PDFUtil;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.uems.patch_mgmt.deployment.test_group.export.util.TGExportUtil;
import com.me.uems.patch_mgmt.deployment.test_group.factory.TestGroupAPI;
import com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler;

import java.awt.Color;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TestGroupAPIImpl implements TestGroupAPI {
	String className = TestGroupAPIImpl.class.getName();
	/**
	 * Logger named after this class; only the two PDF table builders write to it, to report
	 * failures while building their sections.
	 */
	Logger out = Logger.getLogger(className);
        
        /**
         * Shared patch-management logger used by the two count methods, both for query failures
         * and for failures while closing resources in the finally block.
         */
        private Logger logger = Logger.getLogger("PatchManagementLogger");
        
	public final Color BLUE_BORDER = new Color(0xFFFFFF);
	public final Color BLUE_BACKGROUND = new Color(0xA77BA);
	/**
	 * Font for the header cells of both tables; data cells use PDFUtil.black_text_small instead.
	 */
	public Font black_text_bold = FontFactory.getFont("Lato", 8, Font.BOLD, Color.BLACK);
	public Font white_text_small = FontFactory.getFont("Lato",8,Font.NORMAL,Color.WHITE);
        /**
         * Singleton helper that writes the section heading placed before each table.
         */
        PatchPDFUtil patchPDFUtil = PatchPDFUtil.getInstance();
	
	/**
	 * Writes a heading and a nine-column table of failed patches for the collection: header cells
	 * first, then one row per list returned by getTGDownloadFailedNotApprovedPatchesDetails. The
	 * heading and header row are written even when that list is empty. Any exception is logged and
	 * swallowed, so the caller carries on and the document keeps whatever was already added, such
	 * as the heading.
	 */
	public void setTGDownloadFailedPatchesDetails(Document doc, Long collectionID){
		try{
			patchPDFUtil.addHeading(doc,I18N.getMsg("dc.patch.apd.download_failed_patches"));
			PdfPTable pTable=new PdfPTable(9);
			// These are relative widths, so nine equal values give nine equal columns. The array
			// length must equal the column count passed to PdfPTable, or setWidths throws a
			// DocumentException.
			float[] widths = {11.1f,11.1f,11.1f,11.1f,11.1f,11.1f,11.1f,11.1f,11.1f};
			pTable.setWidths(widths);
			PdfPCell cell = new PdfPCell();
			// Header labels in the order the row lists fill their cells. Adding or moving one
			// means the same change in getTGDownloadFailedNotApprovedPatchesDetails and in the
			// column count above.
			ArrayList<String> keysList = new ArrayList<String>();
			keysList.add(I18N.getMsg("dc.common.PATCH_ID"));
			keysList.add(I18N.getMsg("dc.common.PATCH_DESCRIPTION"));
			keysList.add(I18N.getMsg("dc.common.DOWNLOAD_STATUS"));
			keysList.add(I18N.getMsg("dc.patch.xml.Download_Time"));
			keysList.add(I18N.getMsg("dc.common.REMARKS"));
			keysList.add(I18N.getMsg("dc.common.MISSING_SYSTEMS"));
			keysList.add(I18N.getMsg("dc.common.INSTALLED_SYSTEMS"));
			keysList.add(I18N.getMsg("dc.common.FAILED_SYSTEMS"));
			keysList.add(I18N.getMsg("dc.common.RELEASE_DATE"));
			
			for(int i=0;i<keysList.size();i++){
				cell = new PdfPCell(new Paragraph(keysList.get(i),black_text_bold));
				cell.setBackgroundColor(PDFUtil.oddrowcolor);
				cell.setBorderColor(BLUE_BORDER);
				cell.setColspan(1);
				pTable.addCell(cell);
			}
			List patchDetailList=getTGDownloadFailedNotApprovedPatchesDetails(collectionID);
			// i counts data rows from 1, so odd rows are white and even rows get the same shade as
			// the header; for example, the third patch (i=3) is white and the fourth (i=4) is
			// shaded.
			int i=0;
                        for (Object patchDetailList1 : patchDetailList) {
                            i++;
                            Color colour = PDFUtil.WHITE;
                            if (i % 2 == 0) {
                                colour = PDFUtil.oddrowcolor;
                            }
                            ArrayList detailsList = (ArrayList) patchDetailList1;
                            for (int j = 0; j < detailsList.size(); j++) {
                                // Each element is cast to String, which holds because the query
                                // method adds only Strings, with numbers already turned into text
                                // by String.valueOf.
                                cell = new PdfPCell(new Paragraph((String) detailsList.get(j), PDFUtil.black_text_small));
                                cell.setBackgroundColor(colour);
                                cell.setBorderColor(BLUE_BORDER);
                                cell.setColspan(1);
                                pTable.addCell(cell);
                            }
                        }
			// Stretches the table to the full page width and leaves a 10-point gap before whatever
			// section follows.
			pTable.setWidthPercentage(100);
			pTable.setSpacingAfter(10);
			doc.add(pTable);
		}
		catch(SyMException ex1){
			out.log(Level.SEVERE,"Patch Management : Task Details Export PDF : Exception occured while setting download failed patches info",ex1);
		} 
		catch(DocumentException ex2){
			out.log(Level.SEVERE,"Patch Management : Task Details Export PDF : Exception occured while setting download failed patches info",ex2);
		} 
		catch(Exception ex2){
			out.log(Level.SEVERE,"Patch Management : Task Details Export PDF : Exception occured while setting download failed patches info",ex2);
		}
	}
	
	/**
	 * Writes the six-column table of dependent files that failed to download. Unlike the patch
	 * table, the heading and header row appear only when getTGDownloadFailedFileDetails returns at
	 * least one row, so an empty result leaves the document untouched. Errors, including those
	 * thrown by the query, are logged and swallowed.
	 */
	public void setTGDownloadFailedFileDetails(Document doc, Long collectionID){
		try{
			List fileDetailList=getTGDownloadFailedFileDetails(collectionID);
			if(fileDetailList.size()>0){
				patchPDFUtil.addHeading(doc, I18N.getMsg("dc.patch.download.Dload_Failed_File"));
				PdfPTable pTable=new PdfPTable(6);
				// Six equal relative widths; the array must have exactly six entries to match the
				// column count.
				float[] widths = {16.6f,16.6f,16.6f,16.6f,16.6f,16.6f};
				pTable.setWidths(widths);
				PdfPCell cell = new PdfPCell();
				// Label order must match the six values per row built in
				// getTGDownloadFailedFileDetails: file id, name, size, status, last attempt,
				// remarks.
				ArrayList<String> keysList = new ArrayList<String>();
				keysList.add(I18N.getMsg("dc.patch.xml.Dependent_File"));
				keysList.add(I18N.getMsg("dc.patch.xml.Dep_File_Name"));
				keysList.add(I18N.getMsg("dc.patch.xml.Size_(in_KB)"));
				keysList.add(I18N.getMsg("dc.common.DOWNLOAD_STATUS"));
				keysList.add(I18N.getMsg("dc.patch.xml.Last_Download_Attempt"));
				keysList.add(I18N.getMsg("dc.common.REMARKS"));                                
				
				for(int i=0;i<keysList.size();i++){
					cell = new PdfPCell(new Paragraph(keysList.get(i),black_text_bold));
					cell.setBackgroundColor(PDFUtil.oddrowcolor);
					cell.setBorderColor(BLUE_BORDER);
					cell.setColspan(1);
					pTable.addCell(cell);
				}
				// Same alternation as the patch table: the first data row is white, the second
				// shaded, and so on.
				int i=0;
                                for (Object fileDetailList1 : fileDetailList) {
                                    i++;
                                    Color colour = PDFUtil.WHITE;
                                    if (i % 2 == 0) {
                                        colour = PDFUtil.oddrowcolor;
                                    }
                                    ArrayList<String> fileDetailsHash = (ArrayList<String>) fileDetailList1;
                                    for (int j = 0; j < fileDetailsHash.size(); j++) {
                                        cell = new PdfPCell(new Paragraph(fileDetailsHash.get(j), PDFUtil.black_text_small));
                                        cell.setBackgroundColor(colour);
                                        cell.setBorderColor(BLUE_BORDER);
                                        cell.setColspan(1);
                                        pTable.addCell(cell);
                                    }
                                }
				pTable.setWidthPercentage(100);
				pTable.setSpacingAfter(10);
				doc.add(pTable);
			}
		}
		catch(SyMException ex1){
			out.log(Level.SEVERE,"Patch Management : Task Details Export PDF : Exception occured while setting download failed files info",ex1);
		} 
		catch(DocumentException ex2){
			out.log(Level.SEVERE,"Patch Management : Task Details Export PDF : Exception occured while setting download failed files info",ex2);
		} 
		catch(Exception ex2){
			out.log(Level.SEVERE,"Patch Management : Task Details Export PDF : Exception occured while setting download failed files info",ex2);
		}
	}
	
	/**
	 * Distribution-server variant; a fresh TGExportUtil does all the work, including any heading
	 * and error handling.
	 */
	public void setTGDSDownloadFailedPatchesDetails(Document doc,Long collectionID){
		TGExportUtil tgExportUtil = new TGExportUtil();
		tgExportUtil.setTGDSDownloadFailedPatchesDetails(doc, collectionID);
	}
	
	/**
	 * File counterpart of the method above, also handed to a new TGExportUtil.
	 */
	public void setTGDSDownloadFailedFileDetails(Document doc, Long collectionID){
		TGExportUtil tgExportUtil = new TGExportUtil();
		tgExportUtil.setTGDSDownloadFailedFileDetails(doc, collectionID);
	}
        
        /**
         * Counts patches in the collection that have at least one package with download status 223
         * or 246. Joining through PatchToPackageRel expands each patch into its packages, and
         * counting distinct PATCH_ID folds them back, so a patch with three matching packages
         * counts once. Any exception is logged and reported as 0, which a caller cannot tell apart
         * from a real zero.
         */
        public int getDownloadFailedDepPkgsCount(long collectionId) {
            
            try {
                SelectQuery query = new SelectQueryImpl(Table.getTable("CollectionToPatch"));
                query.addJoin(new Join("CollectionToPatch", "Patch", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));
                query.addJoin(new Join("Patch", "PatchToPackageRel", new String[]{"PATCHID"}, new String[]{"PATCH_ID"}, Join.INNER_JOIN));
                // Although this is a left join, the IN filter on STATUS_ID below drops packages
                // with no status row, since their STATUS_ID is null and null never matches IN.
                query.addJoin(new Join("PatchToPackageRel", "PackageDownloadStatus", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, Join.LEFT_JOIN));
                query.addSelectColumn(Column.getColumn("PatchToPackageRel", "PATCH_ID").distinct().count());
                Criteria collCrit = new Criteria(Column.getColumn("CollectionToPatch", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL);
                // Both status values are treated alike; a package in either one makes its patch
                // count.
                Criteria failedStatusCrit = new Criteria(Column.getColumn("PackageDownloadStatus", "STATUS_ID"), new Integer[]{223, 246}, QueryConstants.IN);
                query.setCriteria(collCrit.and(failedStatusCrit));
                return new PatchConfigUtil().getCountFromQuery(query).intValue();
            }
            catch (Exception e) {
                logger.log(Level.SEVERE,null,e);
                return 0;
            }
        }
	
	/**
	 * Counts patches in the collection that have a dependency patch whose store location status is
	 * 223. The joins go from CollectionToPatch to PatchDependencies on the collection patch, then
	 * to Patch and PatchStoreLocation on DEPENDENCYPATCHID. The status checked is therefore the
	 * dependency's, not the collection patch's. Errors are logged and return 0.
	 */
	public int getDownloadFailedDepPatchesCount(long collectionId){
		Connection connection=null;
		DataSet dataSet=null;
		DataSet dataSet1=null;
		
		try{
                        SelectQuery depQuery = new SelectQueryImpl(Table.getTable("CollectionToPatch"));
                        depQuery.addJoin(new Join("CollectionToPatch", "PatchDependencies", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));
                        depQuery.addJoin(new Join("PatchDependencies", "Patch", new String[]{"DEPENDENCYPATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));
                        depQuery.addJoin(new Join("Patch", "PatchStoreLocation", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));
                        // Counting distinct PatchDependencies.PATCHID means a patch with two
                        // failed dependencies adds one, not two.
                        depQuery.addSelectColumn(Column.getColumn("PatchDependencies", "PATCHID").distinct().count());
                        Criteria collCrit = new Criteria(Column.getColumn("CollectionToPatch", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL);
                        Criteria failedStatusCrit = new Criteria(Column.getColumn("PatchStoreLocation", "STATUS_ID"), 223, QueryConstants.EQUAL);
                        depQuery.setCriteria(collCrit.and(failedStatusCrit));
			return new PatchConfigUtil().getCountFromQuery(depQuery).intValue();
		}catch(Exception e){
                        logger.log(Level.SEVERE,null,e);
                        return 0;
		}finally{
			if(connection != null){
				try{
					connection.close();
				}catch(SQLException e){
                                    logger.log(Level.INFO,"Exception Occured ",e);
				}
			}
			if(dataSet != null){
				try{
					dataSet.close();
				}catch(SQLException e){
                                    logger.log(Level.INFO,"Exception Occured ",e);
				}
			}
			if(dataSet1 != null){
				try{
					dataSet1.close();
				}catch(SQLException e){
                                    logger.log(Level.INFO,"Exception Occured ",e);
				}
			}
		}
	}

	/**
	 * Returns one nine-String list for each collection patch whose store location status is 223
	 * and which has no CustomerPatchStatus row for the collection's customer. Rows come from a
	 * single DataObject fetched with the query. Each patch then triggers three more count queries
	 * through PatchConfigUtil, so the cost grows with the number of failed patches. Exceptions
	 * reach the caller, and no matches give an empty list.
	 */
	public List getTGDownloadFailedNotApprovedPatchesDetails(Long
			 collectionId) throws Exception {
			List patchDeployDetailList=new ArrayList();
		 	DataObject dobj=null;		 	
		 	Long customerId=CustomerInfoUtil.getInstance().getCustomerIDForCollnID(collectionId);
			 SelectQuery query=new SelectQueryImpl(Table.getTable("CollectionToPatch"));
                        query.addJoin(new Join("CollectionToPatch","Patch" , new String[]{"PATCHID"} , new String[]{"PATCHID"} , Join.INNER_JOIN));
                        query.addJoin(new Join("Patch","PMPatchType" , new String[]{"PATCHID"} , new String[]{"PATCHID"} , Join.INNER_JOIN));
						
		 	// Join condition for the left join below: match the patch and the customer resolved
		 	// from the collection. Because the customer test is in the join rather than the WHERE
		 	// clause, patches without a row for that customer are kept, and the STATUS_ID null
		 	// test then selects exactly those.
		 	Criteria customerToPatchJoinCrit  = new Criteria(Column.getColumn("CollectionToPatch", "PATCHID"),Column.getColumn("CustomerPatchStatus", "PATCH_ID"),QueryConstants.EQUAL);
		 				 	customerToPatchJoinCrit = customerToPatchJoinCrit.and(new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"),customerId,QueryConstants.EQUAL));
        			query.addJoin(new Join("CollectionToPatch","CustomerPatchStatus" , customerToPatchJoinCrit , Join.LEFT_JOIN));

			query.addJoin(new Join("CollectionToPatch","PatchDetails" , new String[]{"PATCHID"} , new String[]{"PATCHID"} , Join.INNER_JOIN));
			
			query.addJoin(new Join("CollectionToPatch","PatchStoreLocation" , new String[]{"PATCHID"} , new String[]{"PATCHID"} , Join.INNER_JOIN));
			
        	Criteria criteria = new Criteria(Column.getColumn("CollectionToPatch", "COLLECTION_ID"),collectionId,QueryConstants.EQUAL);
        		criteria = criteria.and(Column.getColumn("CustomerPatchStatus", "STATUS_ID"),null,QueryConstants.EQUAL);
		 // With the superseded-patch extension, PatchDBHandler supplies the whole filter.
		 // Otherwise the query keeps patches not marked superseded whose PMPatchType status is in
		 // PatchUtil's supported list.
		 if(PatchDBHandler.isSupersededPatchesExtensionSupported()){
			 Criteria supercededCriteria = PatchDBHandler.getSupersededPatchExtensionSupportCri();
			 criteria  = criteria.and(supercededCriteria);
		 }else{
		 	criteria = criteria.and(Column.getColumn("Patch", "ISSUPERCEDED"),0 ,QueryConstants.EQUAL);
			criteria   = criteria.and(Column.getColumn("PMPatchType", "STATUS"),PatchUtil.getInstance().SupportedPatchTypes(),QueryConstants.IN);
		 }
		 criteria = criteria.and(Column.getColumn("PatchStoreLocation", "STATUS_ID"),223,QueryConstants.EQUAL);
		 query.setCriteria(criteria);
		 		
        	// PATCHID is selected for each table whose rows are read back below, since the getRow
        	// lookups in the loop filter on that column.
        	query.addSelectColumn(Column.getColumn("CollectionToPatch", "COLLECTION_ID"));
        	query.addSelectColumn(Column.getColumn("CollectionToPatch", "PATCHID"));
			
        	query.addSelectColumn(Column.getColumn("Patch", "PATCHID"));
        	query.addSelectColumn(Column.getColumn("Patch", "BULLETINID"));

			query.addSelectColumn(Column.getColumn("PatchDetails", "PATCHID"));
        	query.addSelectColumn(Column.getColumn("PatchDetails", "DESCRIPTION"));
			query.addSelectColumn(Column.getColumn("PatchDetails", "RELEASEDTIME"));
			
			query.addSelectColumn(Column.getColumn("PatchStoreLocation", "PATCHID"));
        	query.addSelectColumn(Column.getColumn("PatchStoreLocation", "LANGUAGEID"));
        	query.addSelectColumn(Column.getColumn("PatchStoreLocation", "DOWNLOAD_TIME"));
			query.addSelectColumn(Column.getColumn("PatchStoreLocation", "REMARKS"));
                        query.addSelectColumn(Column.getColumn("PatchStoreLocation", "REMARKS_ARGS"));
			
			 dobj=SyMUtil.getPersistence().get(query);
			long patchId=0;
			Long releasedTime = null;
			String description="--";
			String releasedTimeStr="--";
			int missingSys=0;
			int failedSys=0;
			int installedSys=0;
			
			if(!dobj.isEmpty()){    
			// Iterating CollectionToPatch rows gives one entry per patch. Its PatchDetails and
			// PatchStoreLocation rows are then fetched from the same DataObject by PATCHID,
			// without another query.
			Iterator itr=dobj.getRows("CollectionToPatch");
			while(itr.hasNext()){
				Row row=(Row)itr.next();
			 	 patchId=(Long)row.get("PATCHID");
                                 row=dobj.getRow("PatchDetails", new Criteria(Column.getColumn("PatchDetails", "PATCHID"),patchId,QueryConstants.EQUAL));
                                 description=(String)row.get("DESCRIPTION");
                                 releasedTime=(Long) row.get("RELEASEDTIME");
                                 releasedTimeStr=Utils.getDate(releasedTime);
			 	// Missing, installed and failed counts each run their own query. The installed and
			 	// failed counts both use getInstalledSystemCountForPatch and differ only in the
			 	// status code passed, 201 or 206.
			 	missingSys=new PatchConfigUtil().getMissingSystemCountForPatch(collectionId, patchId, 202);
			 	installedSys=new PatchConfigUtil().getInstalledSystemCountForPatch(collectionId, patchId, 201);
			 	failedSys=new PatchConfigUtil().getInstalledSystemCountForPatch(collectionId, patchId, 206);
			    ArrayList<String> patchDeployDetailHash = new ArrayList<String>();
			        row=dobj.getRow("PatchStoreLocation", (new Criteria(Column.getColumn("PatchStoreLocation", "PATCHID"),patchId,QueryConstants.EQUAL)));
				Long dloadTime=(Long)row.get("DOWNLOAD_TIME");
                                // REMARKS is used as the I18N key and the whole REMARKS_ARGS value
                                // as its single argument, so only placeholder {0} is filled.
                                String remarks=I18N.getMsg((String)row.get("REMARKS"),new Object[]{row.get("REMARKS_ARGS")});    
				String downloadTime=Utils.getDate(dloadTime);
				// Order must match the nine headers in setTGDownloadFailedPatchesDetails. The
				// status column is always the localised failed text, since the query admits only
				// status 223 rows.
				patchDeployDetailHash.add(String.valueOf(patchId));
				patchDeployDetailHash.add (description);
				patchDeployDetailHash.add (I18N.getMsg("dc.db.config.status.failed"));
				patchDeployDetailHash.add (downloadTime);
				patchDeployDetailHash.add (remarks);
				patchDeployDetailHash.add (String.valueOf(missingSys));
				patchDeployDetailHash.add (String.valueOf(installedSys));
				patchDeployDetailHash.add (String.valueOf(failedSys));
				patchDeployDetailHash.add (releasedTimeStr);
				patchDeployDetailList.add (patchDeployDetailHash); 
			}
		}
                return patchDeployDetailList;
	}
	
	/**
	 * Returns one six-String list for each dependent file with FileStoreLocation status 223,
	 * reached from the collection's patches through PatchToDepFiles and DeploymentFileDetails.
	 * Those patches pass the same customer-status and superseded filters as in
	 * getTGDownloadFailedNotApprovedPatchesDetails. Exceptions reach the caller, and no matches
	 * give an empty list.
	 */
	public List getTGDownloadFailedFileDetails(Long collectionId) throws Exception {
		List fileDeployDetailList=new ArrayList();
		Long customerId=CustomerInfoUtil.getInstance().getCustomerIDForCollnID(collectionId);
		SelectQuery query=new SelectQueryImpl(Table.getTable("CollectionToPatch"));
		query.addJoin(new Join("CollectionToPatch","Patch" , new String[]{"PATCHID"} , new String[]{"PATCHID"} , Join.INNER_JOIN));
                query.addJoin(new Join("Patch","PMPatchType" , new String[]{"PATCHID"} , new String[]{"PATCHID"} , Join.INNER_JOIN));
		
		Criteria customerToPatchJoinCrit  = new Criteria(Column.getColumn("CollectionToPatch", "PATCHID"),Column.getColumn("CustomerPatchStatus", "PATCH_ID"),QueryConstants.EQUAL);
		customerToPatchJoinCrit = customerToPatchJoinCrit.and(new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"),customerId,QueryConstants.EQUAL));
		query.addJoin(new Join("CollectionToPatch","CustomerPatchStatus" , customerToPatchJoinCrit , Join.LEFT_JOIN));
		        			
		query.addJoin(new Join("CollectionToPatch","PatchToDepFiles" , new String[]{"PATCHID"} , new String[]{"PATCHID"} , Join.INNER_JOIN));
		
		query.addJoin(new Join("PatchToDepFiles","DeploymentFileDetails" , new String[]{"FILE_ID"} , new String[]{"FILE_ID"} , Join.INNER_JOIN));
		
		query.addJoin(new Join("DeploymentFileDetails","FileStoreLocation" , new String[]{"FILE_ID"} , new String[]{"FILE_ID"} , Join.INNER_JOIN));
	
		Criteria criteria = new Criteria(Column.getColumn("CollectionToPatch", "COLLECTION_ID"),collectionId,QueryConstants.EQUAL);
		criteria = criteria.and(Column.getColumn("CustomerPatchStatus", "STATUS_ID"),null,QueryConstants.EQUAL);
		// Only this branch adds the PatchDetails join; the other branch filters on Patch and
		// PMPatchType, which are already joined.
		if(PatchDBHandler.isSupersededPatchesExtensionSupported()){
			Join patchDetailsJoin = new Join("Patch", "PatchDetails", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN);
			query.addJoin(patchDetailsJoin);
			Criteria supercededCriteria = PatchDBHandler.getSupersededPatchExtensionSupportCri();
			criteria  = criteria.and(supercededCriteria);
		}else{
			criteria = criteria.and(Column.getColumn("Patch", "ISSUPERCEDED"),0 ,QueryConstants.EQUAL);
			criteria   = criteria.and(Column.getColumn("PMPatchType", "STATUS"),PatchUtil.getInstance().SupportedPatchTypes(),QueryConstants.IN);
		}
		criteria = criteria.and(Column.getColumn("FileStoreLocation", "STATUS_ID"),223,QueryConstants.EQUAL);
		query.setCriteria(criteria);
		
		query.addSelectColumn(Column.getColumn("CollectionToPatch", "COLLECTION_ID"));
		query.addSelectColumn(Column.getColumn("CollectionToPatch", "PATCHID"));
		
		query.addSelectColumn(Column.getColumn("DeploymentFileDetails", "FILE_ID"));
		query.addSelectColumn(Column.getColumn("DeploymentFileDetails", "FILE_NAME"));
		
		query.addSelectColumn(Column.getColumn("FileStoreLocation", "FILE_ID"));
		query.addSelectColumn(Column.getColumn("FileStoreLocation", "FILE_SIZE"));
		query.addSelectColumn(Column.getColumn("FileStoreLocation", "DOWNLOAD_TIME"));
		query.addSelectColumn(Column.getColumn("FileStoreLocation", "REMARKS"));
		query.addSelectColumn(Column.getColumn("FileStoreLocation", "REMARKS_ARGS"));
		
		
		DataObject dobj=SyMUtil.getPersistence().get(query);
		String fileName="--";
		String size="--";
		String downloadTime="--";
		String remarks="--";
		if(!dobj.isEmpty()){
			// Iterating DeploymentFileDetails rows gives one entry per file, and each file's
			// FileStoreLocation row is looked up in the same DataObject by FILE_ID.
			Iterator itr=dobj.getRows("DeploymentFileDetails");
			while(itr.hasNext()){
				Row row=(Row)itr.next();
				Long fileId=(Long)row.get("FILE_ID");
                                fileName=(String)row.get("FILE_NAME");
				PatchTransformUtil patchTransformUtil = PatchTransformUtil.getInstance();
				row=dobj.getRow("FileStoreLocation", (new Criteria(Column.getColumn("FileStoreLocation", "FILE_ID"),fileId,QueryConstants.EQUAL)));
				// FILE_SIZE is turned into a display string by PatchTransformUtil rather than
				// shown as a raw number.
				size=patchTransformUtil.byteCountToDisplaySize((Long)row.get("FILE_SIZE"));
				Long downloadTimeInLong=(Long)row.get("DOWNLOAD_TIME");
				downloadTime=Utils.getDate(downloadTimeInLong);
				// As in the patch query, REMARKS is the message key and the whole REMARKS_ARGS
				// value fills its single placeholder.
				remarks = I18N.getMsg((String)row.get("REMARKS"), new Object[]{row.get("REMARKS_ARGS")});
				ArrayList<String> detailsList = new ArrayList<String>();
                                // The six values follow the header order in
                                // setTGDownloadFailedFileDetails. The status cell is always the
                                // localised failed text, because only status 223 files reach this
                                // loop.
                                detailsList.add(String.valueOf(fileId));
                                detailsList.add(fileName);
                                detailsList.add(size);
                                detailsList.add(I18N.getMsg("dc.db.config.status.failed"));
                                detailsList.add(downloadTime);
                                detailsList.add(remarks);
                                fileDeployDetailList.add(detailsList);
			}
	}
                return fileDeployDetailList;
}
}
