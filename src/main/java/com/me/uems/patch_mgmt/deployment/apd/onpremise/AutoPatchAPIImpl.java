/*
 * Builds the patch-download and dependency-file sections of an automatic patch deployment task's
 * PDF export, and answers related download queries. It implements AutoPatchAPI partly by
 * delegating to APDExportUtil and DownloadUtil and partly by building iText tables itself.
 * setAPDTaskDownloadData renders rows from getAPDDownloadDetails, which queries a task's patches
 * and calls getDownloadStatusForPatch for each. setAPDTaskDepFileFailedData renders rows from
 * getDepFileDetailsforNewAPD, which fetches the task's missing patch ids and passes them to
 * getFileDescription. Most query and PDF methods log and swallow errors, so callers get an empty
 * or partial list, or a document without the table, rather than an exception.
 */
package com.me.uems.patch_mgmt.deployment.apd.onpremise;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.patch.util.DownloadUtil;
import com.adventnet.sym.server.patch.util.PatchConfigUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.server.util.TaskUtil;
import com.adventnet.sym.webclient.patch.PatchPDFUtil;
import com.adventnet.sym.webclient.reports.PDFUtil;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.uems.patch_mgmt.deployment.apd.export.util.APDExportUtil;
import com.me.uems.patch_mgmt.deployment.apd.factory.AutoPatchAPI;

import java.awt.Color;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AutoPatchAPIImpl implements AutoPatchAPI {

    /**
     * Used only to name the out logger below.
     */
    String className = AutoPatchAPIImpl.class.getName();
    /**
     * Receives errors from the two PDF-building methods; the query methods log to the separate
     * PatchManagementLogger instead.
     */
    Logger out = Logger.getLogger(className);

    private Logger logger = Logger.getLogger("PatchManagementLogger");

    /**
     * Border color applied to every header and data cell in both tables this class builds.
     */
    public final Color BLUE_BORDER = new Color(16777215);
    public final Color BLUE_BACKGROUND = new Color(686010);

    /**
     * Font for header cells only; data cells use PDFUtil.black_text_small.
     */
    public Font black_text_bold = FontFactory.getFont("Lato", 8f, Font.BOLD, Color.BLACK);
    public Font white_text_small = FontFactory.getFont("Lato", 8f, Font.NORMAL, Color.WHITE);

    /**
     * Each instance holds its own DownloadUtil, and both alert-count methods forward to it
     * unchanged.
     */
    DownloadUtil downloadUtil = new DownloadUtil();
    PatchPDFUtil patchPDFUtil = PatchPDFUtil.getInstance();

    /**
     * Builds a fresh APDExportUtil on every call and passes the document and task id straight
     * through.
     */
    @Override
    public void setAPDTaskDirectDownloadData(Document newDocument, Long taskId) {
        new APDExportUtil().setAPDTaskDirectDownloadData(newDocument, taskId);
    }

    @Override
    public void setAPDTaskDSDepFileFailedData(Document newDocument, Long taskId) {
        new APDExportUtil().setAPDTaskDSDepFileFailedData(newDocument, taskId);
    }

    /**
     * Both alert-count methods pass lastAlertTime through as is and let DownloadUtil's exceptions
     * reach the caller.
     */
    @Override
    public JSONObject getDloadFailedFileCountJsonForTaskAlert(Long taskId, long lastAlertTime) throws Exception {
        return downloadUtil.getDloadFailedFileCountJsonForTaskAlert(taskId,lastAlertTime);
    }

    @Override
    public JSONObject getDloadPatchCountJsonForTaskAlert(Long taskId, long lastAlertTime, int alertType) throws Exception {
        return downloadUtil.getDloadPatchCountJsonForTaskAlert(taskId,lastAlertTime,alertType);
    }

    /**
     * Returns true only when at least one CollectionToPatch row of the collection has a
     * PackageDownloadStatus of 223 or 246 and passes the approval filter; any exception is logged
     * at INFO and the method returns false.
     */
    @Override
    public boolean isDepDownloadTabPresent(long collectionId, Integer approveStatus) {
        boolean downFailed = 	false;
        try{
            // The customer comes from the current request context here, whereas
            // getAPDDownloadDetails derives it from the task.
            Long customerId 			=	CustomerInfoUtil.getInstance().getCustomerId();
            SelectQuery query			=	new SelectQueryImpl(Table.getTable("CollectionToPatch"));
            query.addJoin(new Join("CollectionToPatch","Patch",new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));
            Criteria cpsJoinCrit1 = new Criteria(Column.getColumn("CollectionToPatch", "PATCHID"), Column.getColumn("CustomerPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
            Criteria cpsJoinCrit2 = new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            // The customer condition sits in the join criteria, so patches with no
            // CustomerPatchStatus row for this customer stay in the result with null status
            // columns instead of being dropped, as a WHERE condition would drop them.
            query.addJoin(new Join("CollectionToPatch","CustomerPatchStatus",cpsJoinCrit1.and(cpsJoinCrit2),Join.LEFT_JOIN));
            query.addJoin(new Join("Patch", "PatchToPackageRel", new String[]{"PATCHID"}, new String[]{"PATCH_ID"}, Join.INNER_JOIN));
            // Although this is a left join, the status filter on PackageDownloadStatus set below
            // means only patches whose package has a matching status row can match.
            query.addJoin(new Join("PatchToPackageRel", "PackageDownloadStatus", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn("CollectionToPatch", "COLLECTION_ID"));
            query.addSelectColumn(Column.getColumn("CollectionToPatch", "PATCHID"));
            query.addSelectColumn(Column.getColumn("PackageDownloadStatus", "PACKAGE_ID"));
            Criteria collCrit 			= 	new Criteria(Column.getColumn("CollectionToPatch", "COLLECTION_ID"),collectionId,QueryConstants.EQUAL); 
            Criteria failedStatusCrit 	= 	new Criteria(Column.getColumn("PackageDownloadStatus", "STATUS_ID"), new Integer[]{223,246}, QueryConstants.IN);

            Criteria approvalCriteria;
            // The customer's PATCH_APPROVAL setting decides which CustomerPatchStatus condition
            // applies.
            boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerId, "PATCH_APPROVAL");
            if(isManualApprovedEnabled){
                // With approval enabled, the patch's status for this customer must equal the
                // caller's approveStatus.
                approvalCriteria		= 	new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"),approveStatus,QueryConstants.EQUAL);
            }else{
                // Without approval the status is compared with null, which targets the left-joined
                // rows that carry no status for this customer.
                approvalCriteria 		= 	new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"),null,QueryConstants.EQUAL);
            }
            // Collection, package status and approval conditions are all ANDed into one WHERE
            // clause.
            query.setCriteria(collCrit.and(failedStatusCrit).and(approvalCriteria));
            DataObject dobj = DataAccess.get(query);
            // Only whether any row came back matters; the selected columns are never read.
            if (!dobj.isEmpty()) {
                downFailed = true;
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception Occured ",e);
        }
        return downFailed;
    }

    @Override
    public void setAPDTaskDownloadData(Document newDocument, Long taskId){
        try {
            patchPDFUtil.addHeading(newDocument, (String) I18N.getMsg("dc.patch.apd.graph.PATCH_DOWNLOAD_SUMMARY")); // NO I18N
            PdfPCell cell;
            // Relative widths sum to 100 with the bulletin column narrowest; iText's setWidths
            // throws DocumentException when the array length differs from the column count, so
            // change both together.
            PdfPTable pTable                           = new PdfPTable(7);
            float[] widths = {15,10,15,15,15,15,15};
            pTable.setWidths(widths);

            // PdfPTable fills cells left to right and wraps after seven, so the header cells here
            // and the data cells in the loop must keep the same order and count, or every later
            // row shifts.
            cell = new PdfPCell(new Paragraph((String) I18N.getMsg("dc.common.PATCH_ID"), black_text_bold));
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            cell.setBorderColor(BLUE_BORDER);
            cell.setColspan(1);
            pTable.addCell(cell);

            cell = new PdfPCell(new Paragraph((String) I18N.getMsg("dc.patch.common.BULLETIN_ID"), black_text_bold));
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            cell.setBorderColor(BLUE_BORDER);
            cell.setColspan(1);
            pTable.addCell(cell);

            cell = new PdfPCell(new Paragraph((String) I18N.getMsg("dc.common.PATCH_DESCRIPTION"),black_text_bold));
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            cell.setBorderColor(BLUE_BORDER);
            cell.setColspan(1);
            pTable.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.DOWNLOAD_STATUS"),black_text_bold));
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            cell.setBorderColor(BLUE_BORDER);
            cell.setColspan(1);
            pTable.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.patch.xml.Download_Time"),black_text_bold));
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            cell.setBorderColor(BLUE_BORDER);
            cell.setColspan(1);
            pTable.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.patch.xml.Size_(in_KB)"),black_text_bold));
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            cell.setBorderColor(BLUE_BORDER);
            cell.setColspan(1);
            pTable.addCell(cell);

            cell = new PdfPCell(new Paragraph((String) I18N.getMsg("dc.common.REMARKS"),black_text_bold));
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            cell.setBorderColor(BLUE_BORDER);
            cell.setColspan(1);
            pTable.addCell(cell);

            // An empty list leaves a table holding only the header row.
            List downloadDetailList = getAPDDownloadDetails(taskId);
            int i = 0;
            for(Iterator iterator = downloadDetailList.iterator(); iterator.hasNext();){
                // The counter rises before the test, so the first data row (i = 1) is white and
                // the second (i = 2) takes oddrowcolor, the header's color, alternating from
                // there.
                i++;
                Color colour =  PDFUtil.WHITE;   
                if (i % 2 == 0) {
                    colour = PDFUtil.oddrowcolor;
                }
                Hashtable downloadDetailHash = (Hashtable) iterator.next();
                // patchId is always stored as a String by getAPDDownloadDetails; a missing key
                // would throw NullPointerException here and abort the whole table.
                cell = new PdfPCell(new Paragraph(downloadDetailHash.get("patchId").toString() , PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);

                cell = new PdfPCell(new Paragraph((String) downloadDetailHash.get("bulletinId"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(BLUE_BORDER);
                cell.setColspan(1);    
                pTable.addCell(cell);

                cell = new PdfPCell(new Paragraph((String) downloadDetailHash.get("description"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(BLUE_BORDER);
                cell.setColspan(1);    
                pTable.addCell(cell);

                cell = new PdfPCell(new Paragraph((String) downloadDetailHash.get("dloadStatus"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(BLUE_BORDER);
                cell.setColspan(1);    
                pTable.addCell(cell);

                cell = new PdfPCell(new Paragraph((String) downloadDetailHash.get("dloadTime"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(BLUE_BORDER);
                cell.setColspan(1);    
                pTable.addCell(cell);

                cell = new PdfPCell(new Paragraph((String) downloadDetailHash.get("size"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(BLUE_BORDER);
                cell.setColspan(1);    
                pTable.addCell(cell);
                
                cell = new PdfPCell(new Paragraph((String) downloadDetailHash.get("remarks"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(BLUE_BORDER);
                cell.setColspan(1);    
                pTable.addCell(cell);
            }
            // The table spans the full page width and leaves 20 units before whatever follows.
            pTable.setWidthPercentage(100);
            pTable.setSpacingAfter(20);
            newDocument.add(pTable);
        } catch(DocumentException ex) { 
            out.log(Level.SEVERE, "Patch Management : Task Details Export PDF : Exception occured while setting download info", ex); // NO I18N
        } catch(Exception ex) {
            out.log(Level.SEVERE, "Patch Management : Task Details Export PDF : Exception occured while setting download info", ex); // NO I18N
        }
    }

    @Override
    public void setAPDTaskDepFileFailedData(Document newDocument, Long taskId){
        try {
            patchPDFUtil.addHeading(newDocument, (String) I18N.getMsg("dc.patch.apd.graph.DEP_FILE_DOWN_FAIL_SUMMARY"));
            PdfPCell cell;
            PdfPTable pTable                           = new PdfPTable(6);
            // Six relative widths summing to 100; their count must match the PdfPTable column
            // count.
            float[] widths = {10,20,20,10,20,20};
            pTable.setWidths(widths);
            cell = new PdfPCell(new Paragraph((String)I18N.getMsg("dc.windowslivetools.shares.File_ID") , black_text_bold));
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            cell.setBorderColor(BLUE_BORDER);
            cell.setColspan(1);
            pTable.addCell(cell);

            cell = new PdfPCell(new Paragraph((String)I18N.getMsg("dc.patch.xml.Dep_File_Name"),black_text_bold));
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            cell.setBorderColor(BLUE_BORDER);
            cell.setColspan(1);
            pTable.addCell(cell);

            cell = new PdfPCell(new Paragraph((String) I18N.getMsg("dc.common.DOWNLOAD_STATUS"),black_text_bold));
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            cell.setBorderColor(BLUE_BORDER);
            cell.setColspan(1);
            pTable.addCell(cell);

            cell = new PdfPCell(new Paragraph((String) I18N.getMsg("dc.patch.xml.Last_Download_Attempt"),black_text_bold));
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            cell.setBorderColor(BLUE_BORDER);
            cell.setColspan(1);
            pTable.addCell(cell);

            cell = new PdfPCell(new Paragraph((String) I18N.getMsg("dc.patch.xml.Size_(in_KB)"),black_text_bold));
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            cell.setBorderColor(BLUE_BORDER);
            cell.setColspan(1);
            pTable.addCell(cell);

            cell = new PdfPCell(new Paragraph((String) I18N.getMsg("dc.common.REMARKS"),black_text_bold));
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            cell.setBorderColor(BLUE_BORDER);
            cell.setColspan(1);
            pTable.addCell(cell);

            // getDepFileDetailsforNewAPD uses the current context's customer, not one derived from
            // the task.
            List downloadDetailList = getDepFileDetailsforNewAPD(taskId);
            int i = 0;
            for(Iterator iterator = downloadDetailList.iterator(); iterator.hasNext();){
                i++;
                Color colour =  PDFUtil.WHITE;   
                // Same striping as the download table: odd rows white, even rows oddrowcolor.
                if (i % 2 == 0){
                    colour = PDFUtil.oddrowcolor;
                }
                Hashtable downloadDetailHash = (Hashtable) iterator.next();
                // fileId is the Long FILE_ID value, so it is converted with toString instead of
                // being cast.
                cell = new PdfPCell(new Paragraph(downloadDetailHash.get("fileId").toString() , PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);

                cell = new PdfPCell(new Paragraph((String) downloadDetailHash.get("fileName"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(BLUE_BORDER);
                cell.setColspan(1);    
                pTable.addCell(cell);

                cell = new PdfPCell(new Paragraph((String) downloadDetailHash.get("downloadStatus"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(BLUE_BORDER);
                cell.setColspan(1);    
                pTable.addCell(cell);

                cell = new PdfPCell(new Paragraph((String) downloadDetailHash.get("dloadTime"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(BLUE_BORDER);
                cell.setColspan(1);    
                pTable.addCell(cell);

                cell = new PdfPCell(new Paragraph((String) downloadDetailHash.get("size"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(BLUE_BORDER);
                cell.setColspan(1);    
                pTable.addCell(cell);
                
                cell = new PdfPCell(new Paragraph((String) downloadDetailHash.get("remarks"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(BLUE_BORDER);
                cell.setColspan(1);    
                pTable.addCell(cell);
            }
            pTable.setWidthPercentage(100);
            // Spacing after this table is 10, half that of the download table.
            pTable.setSpacingAfter(10);
            newDocument.add(pTable);
        } catch(SyMException ex) {
            out.log(Level.SEVERE, "Patch Management : Task Details Export PDF : Exception occured while setting download info", ex); 
        } catch(DocumentException ex) {
            out.log(Level.SEVERE, "Patch Management : Task Details Export PDF : Exception occured while setting download info", ex); // NO I18N
        } catch (Exception ex) {
            out.log(Level.SEVERE, "Patch Management : Task Details Export PDF : Exception occured while setting download info", ex); // NO I18N
        }
    }

    /**
     * Returns one Hashtable per patch of the task with the keys patchId, bulletinId, description,
     * dloadStatus, dloadTime, size and remarks that setAPDTaskDownloadData reads. The two calls
     * before the try are outside the catch, so their exceptions reach the caller.
     */
    public List getAPDDownloadDetails(Long taskId) throws DataAccessException {
        List downloadDetailList = new ArrayList();
        // The customer is derived from the task, so the report reflects the task's owner, not the
        // current context.
        Long customerId = TaskUtil.getInstance().getCustomerIDFromTaskID(taskId);

        boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerId, "PATCH_APPROVAL");
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("TaskToCollection"));
            query.addJoin(new Join("TaskToCollection","CollectionToPatch",new String[]{"COLLECTION_ID"} , new String[]{"COLLECTION_ID"},Join.INNER_JOIN));
            query.addJoin(new Join("CollectionToPatch","Patch",new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));
            Criteria crit = new Criteria(Column.getColumn("CustomerPatchStatus","CUSTOMER_ID"),customerId,QueryConstants.EQUAL);
            crit= crit.and(new Criteria(Column.getColumn("CollectionToPatch","PATCHID"),Column.getColumn("CustomerPatchStatus", "PATCH_ID"),QueryConstants.EQUAL));
            // The customer condition is again in the join, so patches without a status row for
            // this customer survive the left join with null columns.
            query.addJoin(new Join("CollectionToPatch","CustomerPatchStatus",crit,Join.LEFT_JOIN));

            // This inner join drops patches that have no PatchDetails row.
            query.addJoin(new Join("CollectionToPatch","PatchDetails",new String[]{"PATCHID"},new String[]{"PATCHID"},Join.INNER_JOIN));

            query.addSelectColumn(Column.getColumn("CollectionToPatch", "COLLECTION_ID"));
            query.addSelectColumn(Column.getColumn("CollectionToPatch", "PATCHID"));
            query.addSelectColumn(Column.getColumn("Patch", "PATCHID"));
            query.addSelectColumn(Column.getColumn("Patch", "BULLETINID"));
            query.addSelectColumn(Column.getColumn("PatchDetails","PATCHID"));
            query.addSelectColumn(Column.getColumn("PatchDetails","DESCRIPTION"));

            Criteria criteria = new Criteria(Column.getColumn("TaskToCollection","TASK_ID"),taskId,QueryConstants.EQUAL);
            // Same approval split as isDepDownloadTabPresent, but with the fixed status 211
            // instead of a caller-supplied value.
            if (!isManualApprovedEnabled) {
                criteria = criteria.and(Column.getColumn("CustomerPatchStatus", "STATUS_ID"),null,0);
            } else {
                criteria = criteria.and(Column.getColumn("CustomerPatchStatus", "STATUS_ID"),211, 0);
            }

            // Users holding the All_Managed_Computer role see every patch in the task; others only
            // those affecting resources mapped to their login.
            Long loginID = DCCoreUserHandler.getLoginId("PatchMgmt");
            boolean isAdmin = DCCoreUserHandler.isUserInRole(loginID, "All_Managed_Computer");
            if (!isAdmin) {
                // For non-admins, the patch must affect a resource that is both in the task's
                // collection and mapped to the login; joinCriteria ties the CollnToResources and
                // AffectedPatchStatus resources together.
                Join join1 = new Join("CollectionToPatch","AffectedPatchStatus",new String[]{"PATCHID"}, new String[]{"PATCH_ID"}, Join.INNER_JOIN); 
                Join join2 = new Join("TaskToCollection","CollnToResources",new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN); 
                Join join3 = new Join("AffectedPatchStatus","UserResourceMapping",new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN); 

                query.addJoin(join1); 
                query.addJoin(join2); 
                query.addJoin(join3); 

                Criteria userCriteria = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
                Criteria joinCriteria = new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"), QueryConstants.EQUAL);

                criteria = criteria.and(userCriteria).and(joinCriteria);
            }

            query.setCriteria(criteria); 
            // Defaults sit outside the loop, but every iteration overwrites all seven before
            // storing them.
            String dloadTime   = "--";
            String patchId     = "--";
            String bulletinId  = "--";
            String size        = "--";
            String remarks     = "--";
            String description = "--";
            String dloadStatus = "--";

            DataObject dobj = SyMUtil.getPersistence().get(query);
            if(!dobj.isEmpty())
            {
                // Each CollectionToPatch row is matched to its PatchDetails and Patch rows by
                // PATCHID.
                Iterator itr = dobj.getRows("CollectionToPatch");
                while(itr.hasNext())
                {
                    Row r = (Row) itr.next();
                    // Both lookups read from the DataObject already fetched, so they issue no
                    // extra query.
                    Row r1 = dobj.getRow("PatchDetails", new Criteria(Column.getColumn("PatchDetails", "PATCHID"), r.get("PATCHID"), QueryConstants.EQUAL));
                    Row r2 = dobj.getRow("Patch", new Criteria(Column.getColumn("Patch", "PATCHID"), r.get("PATCHID"), QueryConstants.EQUAL));
                    // PATCHID is unboxed to long for getDownloadStatusForPatch and turned into
                    // text for the report.
                    long patch = (Long) r.get("PATCHID");
                    patchId = patch+"";

                    description = (String) r1.get("DESCRIPTION");
                    bulletinId = (String) r2.get("BULLETINID");

                    Hashtable downloadDetailHash = new Hashtable();
                    //Get Status for the patch
                    int dStatus = (Integer) getDownloadStatusForPatch(patch).get("status");
                    Column resCol = Column.getColumn("ConfigStatusDefn", "STATUS_ID");
                    Criteria cri = new Criteria(resCol,dStatus, QueryConstants.EQUAL);
                    // A separate ConfigStatusDefn query per patch converts the numeric status to a
                    // label.
                    DataObject resDO = SyMUtil.getPersistence().get("ConfigStatusDefn", cri);
                    String currState = "--";
                    if (!resDO.isEmpty()) {
                        // LABEL holds a message key, which the next line resolves to display text;
                        // with no matching status row the cell shows "--".
                        currState = (String) resDO.getFirstValue("ConfigStatusDefn", "LABEL");
                        currState = I18N.getMsg(currState);
                    }
                    dloadStatus = currState;

                    // Each of these calls runs the PatchStoreLocation query again and builds a new
                    // Hashtable, from which one field is read.
                    dloadTime = (String) getDownloadStatusForPatch(patch).get("dloadTime");
                    size = (String) getDownloadStatusForPatch(patch).get("dSize");
                    remarks = (String)getDownloadStatusForPatch(patch).get("remarks");

                    // Hashtable rejects null values, so a null description, bulletin or remarks
                    // throws here; the catch then ends the loop and the list gathered so far is
                    // returned.
                    downloadDetailHash.put("patchId",patchId);
                    downloadDetailHash.put("bulletinId",bulletinId);
                    downloadDetailHash.put("description",description);
                    downloadDetailHash.put("dloadStatus",dloadStatus);
                    downloadDetailHash.put("dloadTime",dloadTime);
                    downloadDetailHash.put("size",size);
                    downloadDetailHash.put("remarks",remarks);
                    downloadDetailList.add(downloadDetailHash);
                }
            }
        } catch(Exception exp) {
            // Logged at INFO only; the caller receives whatever rows were added before the
            // failure.
            logger.log(Level.INFO, "Exception Occured ", exp);
        }
        return downloadDetailList;
    }

    /**
     * Reads the patch's PatchStoreLocation row and returns status, dloadTime, dTime, dSize and
     * remarks; with no row the values are 224, "--", 0, "--" and "--". Query exceptions propagate
     * to the caller.
     */
    public Hashtable getDownloadStatusForPatch(long patchId) throws Exception {
        Hashtable downloadStatus = new Hashtable();
        int status = 224;
        String dloadTime = "--";
        String dSize = "--";
        String remarks = "--";
        long dTime = 0;

        SelectQuery psl = new SelectQueryImpl(Table.getTable("PatchStoreLocation"));
        Criteria crit = new Criteria(Column.getColumn("PatchStoreLocation","PATCHID"),patchId,QueryConstants.EQUAL);
        psl.addSelectColumn(Column.getColumn("PatchStoreLocation","*"));
        psl.setCriteria(crit);
        DataObject pslDo = SyMUtil.getPersistence().get(psl);
        if (!pslDo.isEmpty()) {
            // getRow returns the first PatchStoreLocation row if the patch has several.
            Row r = pslDo.getRow("PatchStoreLocation");
            status = (Integer) r.get("STATUS_ID");
            // A null DOWNLOAD_TIME or PATCH_SIZE keeps the default value for that field.
            if (r.get("DOWNLOAD_TIME") != null) {
                dTime = (Long) r.get("DOWNLOAD_TIME");
                Timestamp downloadTime = new Timestamp(dTime);
                // The Timestamp wraps and returns the same milliseconds, which Utils.getTime
                // formats for display.
                dloadTime = Utils.getTime(downloadTime.getTime());
            }
            remarks = (String) r.get("REMARKS");
            // REMARKS is treated as a message key and is not null-checked, unlike time and size.
            remarks = I18N.getMsg(remarks);
            if (r.get("PATCH_SIZE") != null) {
                long size = (Long) r.get("PATCH_SIZE");
                // The raw byte count becomes a display string through PatchUtil.
                dSize = PatchUtil.getInstance().byteCountToDisplaySize(size);
            }
        }

        downloadStatus.put("status",status);
        downloadStatus.put("dloadTime",dloadTime);
        // dTime keeps raw milliseconds, 0 when there was no row or no download time; the report
        // code shown reads only dloadTime.
        downloadStatus.put("dTime",dTime);
        downloadStatus.put("dSize",dSize);
        downloadStatus.put("remarks",remarks);
        return downloadStatus;
    }

    /**
     * Returns one Hashtable per PatchToDepFiles row of the given patches, with fileId, fileName,
     * downloadStatus, dloadTime, size and remarks; exceptions are logged at WARNING and the list
     * built so far is returned.
     */
    public List getFileDescription(Long[] patchIds) {
        List fileList 			   = new ArrayList();
        String downloadStatus 		   = "";
        try{
            Criteria crit 		   = new Criteria(Column.getColumn("Patch","PATCHID"),patchIds,QueryConstants.IN);
            SelectQuery selquery 	   = new SelectQueryImpl(Table.getTable("Patch"));

            Join join1 = new Join("Patch","PatchToDepFiles",new String[]{"PATCHID"},new String[]{"PATCHID"},Join.INNER_JOIN);
            // Although this is a left join, the STATUS_ID = 223 condition added below needs a
            // FileStoreLocation row, so files without one are excluded.
            Join join2 = new Join("PatchToDepFiles","FileStoreLocation",new String[]{"FILE_ID"},new String[]{"FILE_ID"},Join.LEFT_JOIN);
            selquery.addJoin(join1);
            selquery.addJoin(join2);

            // The inner join drops dependency files that lack a DeploymentFileDetails row.
            Join join3 = new Join("PatchToDepFiles","DeploymentFileDetails",new String[]{"FILE_ID"},new String[]{"FILE_ID"},Join.INNER_JOIN);
            selquery.addJoin(join3);

            Column col1 = Column.getColumn("PatchToDepFiles","*");
            Column col2 = Column.getColumn("FileStoreLocation","*");
            Column col3 = Column.getColumn("DeploymentFileDetails","*");
            selquery.addSelectColumn(col1);
            selquery.addSelectColumn(col2);
            selquery.addSelectColumn(col3);
            // Only files whose store location status is 223 reach the loop.
            crit = crit.and(new Criteria(Column.getColumn("FileStoreLocation","STATUS_ID"),223,QueryConstants.EQUAL));

            selquery.setCriteria(crit);
            DataObject dobj = ApiFactory.getEPMPersistence().get(selquery);
            if(!dobj.isEmpty()) {
                Iterator iterate = dobj.getRows("PatchToDepFiles");
                while(iterate.hasNext()) {

                    Hashtable fileDetailHash = new Hashtable();
                    Row fileRow = (Row) iterate.next();
                    Long fileId = (Long) fileRow.get("FILE_ID");
                    fileDetailHash.put("fileId",fileId);

                    Criteria detcrit = new Criteria(Column.getColumn("DeploymentFileDetails","FILE_ID"),fileId,QueryConstants.EQUAL);
                    String fileName = "--";

                    // If several detail rows match, the last FILE_NAME read wins; with none the
                    // name stays "--".
                    Iterator it = dobj.getRows("DeploymentFileDetails",detcrit);
                    while(it.hasNext()) {
                        Row filedetRow = (Row) it.next();
                        fileName = (String) filedetRow.get("FILE_NAME");
                    }
                    fileDetailHash.put("fileName",fileName);

                    Criteria storecrit = new Criteria(Column.getColumn("FileStoreLocation","FILE_ID"),fileId,QueryConstants.EQUAL);
                    String dloadTime = "--";
                    // Size defaults to "0" here, while time and remarks default to "--".
                    String size      = "0";
                    String remarks   = "--";

                    Iterator it1 = dobj.getRows("FileStoreLocation",storecrit);
                    while(it1.hasNext()) {
                        Row filestoreRow = (Row) it1.next();
                        if(filestoreRow.get("DOWNLOAD_TIME") != null) {
                            Long dload = (Long) filestoreRow.get("DOWNLOAD_TIME");
                            // Only positive times are formatted, and only as a date such as "Mar
                            // 05, 2021", with no time of day, unlike the patch table's
                            // Utils.getTime output.
                            if(dload>0){
                                String dateFormat = "MMM dd, yyyy";
                                dloadTime = Utils.longdateToString(dload, dateFormat);
                            }
                        }
                        if(filestoreRow.get("FILE_SIZE") != null) {
                            Long dloadSize = (Long) filestoreRow.get("FILE_SIZE");
                            size = PatchUtil.getInstance().byteCountToDisplaySize(dloadSize);
                        }
                        if(filestoreRow.get("REMARKS") != null) {
                            // Remarks are rendered from the stored key together with REMARKS_ARGS,
                            // not looked up as a plain key.
                            remarks = I18NUtil.transformRemarks((String) filestoreRow.get("REMARKS"), (String) filestoreRow.get("REMARKS_ARGS"));
                        }
                        if (filestoreRow.get("STATUS_ID") != null) {
                            int statusId = (Integer) filestoreRow.get("STATUS_ID");
                            // Status 223 is shown with the dc.db.config.status.failed message.
                            if (statusId == 223) {
                                downloadStatus = (String) I18N.getMsg("dc.db.config.status.failed");
                            } 
                        }
                    }
                    fileDetailHash.put("downloadStatus",downloadStatus);
                    fileDetailHash.put("dloadTime",dloadTime);
                    fileDetailHash.put("size",size);
                    fileDetailHash.put("remarks",remarks);
                    fileList.add(fileDetailHash);
                }
            }
        }catch(Exception ee){
            logger.log(Level.WARNING, "Exception in getPatchesForProdAndServicePack : ", ee);
        }
        return fileList;
    }

    /**
     * Gets the task's missing patches by passing 202 and the current context's customer to
     * PatchConfigUtil, then describes their dependency files. The list must hold only Long values
     * for the array conversion to succeed, and the ArrayList created first is replaced by
     * getFileDescription's result.
     */
    public List getDepFileDetailsforNewAPD(Long taskId) throws SyMException{
        List patchDetailList = new ArrayList();
        List patchList 		= (new PatchConfigUtil().getMissingPatchesList(202, taskId, CustomerInfoUtil.getInstance().getCustomerId()));
        patchDetailList 	= this.getFileDescription((Long[])patchList.toArray(new Long[patchList.size()]));
        return patchDetailList;
    }
}
