/*
 * Builds the download-failure sections of a PDF export for one collection. Two query methods read
 * the failed branch office downloads of dependent files and of patches for the collection's
 * customer, and turn each result row into a list of seven strings. Two writer methods call those
 * query methods, passing their taskId as the collection ID, and lay the lists out as seven-column
 * tables with localized headers under a heading in an iText document. The string order a query
 * method produces must match the header order its writer builds, because cells are placed purely
 * by position. Errors inside the writers are logged and not rethrown.
 */
package com.me.uems.patch_mgmt.deployment.test_group.export.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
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
import com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TGExportUtil {

	String className = TGExportUtil.class.getName();
	/**
	 * Logger named after this class; the four catch blocks in the two writer methods log to it.
	 */
	Logger out = Logger.getLogger(className);

	private Logger logger = Logger.getLogger("PatchManagementLogger");

	/**
	 * Color(int) reads the value as 0xRRGGBB, so 255*65536 + 255*256 + 255 = 16777215 gives red,
	 * green and blue of 255 each; every header and data cell uses it as its border.
	 */
	public final Color BLUE_BORDER = new Color(255 * 256 * 256
			+ 255 * 256 + 255);
	/**
	 * Packs red 10, green 119 and blue 186 the same way: 655360 + 30464 + 186 = 686010.
	 */
	public final Color BLUE_BACKGROUND = new Color(10 * 256 * 256
			+ 119 * 256 + 186);

	/**
	 * Bold black 8-point font used for the header cells of both tables; data cells use
	 * PDFUtil.black_text_small instead.
	 */
	public Font black_text_bold = FontFactory.getFont("Lato",
			8, Font.BOLD, Color.BLACK);
	public Font white_text_small = FontFactory.getFont("Lato",
			8, Font.NORMAL, Color.WHITE);

	/**
	 * Returns one list of seven strings per dependent-file row whose branch office download
	 * matched the failure status, limited to patches of the given collection. The order is office
	 * name, file ID, file name, display size, localized failed status, last attempt time and
	 * remarks, which matches the headers in setTGDSDownloadFailedFileDetails. Returns an empty
	 * list when nothing matches, and propagates any query or lookup exception.
	 */
	public List getTGDSDownloadFailedFileDetails(Long collectionId)
			throws Exception {
		List fileDeployDetailList = new ArrayList();
		Long customerId = CustomerInfoUtil.getInstance()
				.getCustomerIDForCollnID(collectionId);
		SelectQuery query = new SelectQueryImpl(
				Table.getTable("CollectionToPatch"));
		query.addJoin(new Join("CollectionToPatch", "Patch",
				new String[] { "PATCHID" },
				new String[] { "PATCHID" }, Join.INNER_JOIN));

		query.addJoin(new Join("Patch", "PMPatchType",
				new String[] { "PATCHID" },
				new String[] { "PATCHID" }, Join.INNER_JOIN));

		// The customer condition sits in the join itself rather than in the WHERE criteria, so
		// with the LEFT join a collection patch is still kept when it has no CustomerPatchStatus
		// row for this customer.
		Criteria customerToPatchJoinCrit = new Criteria(
				Column.getColumn("CollectionToPatch",
						"PATCHID"),
				Column.getColumn("CustomerPatchStatus",
						"PATCH_ID"), QueryConstants.EQUAL);
		customerToPatchJoinCrit = customerToPatchJoinCrit.and(new Criteria(
				Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"),
				customerId, QueryConstants.EQUAL));
		query.addJoin(new Join("CollectionToPatch", "CustomerPatchStatus",
				customerToPatchJoinCrit, Join.LEFT_JOIN));

		query.addJoin(new Join("CollectionToPatch", "PatchToDepFiles",
				new String[] { "PATCHID" },
				new String[] { "PATCHID" }, Join.INNER_JOIN));

		query.addJoin(new Join("PatchToDepFiles",
				"DeploymentFileDetails",
				new String[] { "FILE_ID" },
				new String[] { "FILE_ID" }, Join.INNER_JOIN));

		query.addJoin(new Join("DeploymentFileDetails",
				"BOFileDownloadStatus",
				new String[] { "FILE_ID" },
				new String[] { "FILE_ID" }, Join.INNER_JOIN));

		query.addJoin(new Join("BOFileDownloadStatus",
				"BranchOfficeDetails",
				new String[] { "BRANCH_OFFICE_ID" },
				new String[] { "BRANCH_OFFICE_ID" }, Join.INNER_JOIN));

		Criteria criteria = new Criteria(
				Column.getColumn("CollectionToPatch", "COLLECTION_ID"),
				collectionId, QueryConstants.EQUAL);
		// Adds a condition on STATUS_ID against null; it applies to the LEFT-joined
		// CustomerPatchStatus table, whose columns are null wherever no status row matched.
		criteria = criteria.and(
				Column.getColumn("CustomerPatchStatus", "STATUS_ID"),
				null, 0);

		// PatchDetails is joined only in this branch, before the handler's superseded criterion is
		// added; the other branch filters on Patch.ISSUPERCEDED and on the supported patch types
		// from PatchUtil instead.
		if (PatchDBHandler.isSupersededPatchesExtensionSupported()) {
			Join patchDetailsJoin = new Join("Patch", "PatchDetails",
					new String[] { "PATCHID" },
					new String[] { "PATCHID" }, Join.INNER_JOIN);
			query.addJoin(patchDetailsJoin);
			Criteria supercededCriteria = PatchDBHandler
					.getSupersededPatchExtensionSupportCri();
			criteria = criteria.and(supercededCriteria);
		} else {
			criteria = criteria.and(
					Column.getColumn("Patch",
							"ISSUPERCEDED"),
					Integer.valueOf(0), 0);
			criteria = criteria.and(
					Column.getColumn("PMPatchType",
							"STATUS"),
					PatchUtil.getInstance()
					.SupportedPatchTypes(), 8);
		}

		// only files whose download to the branch office failed
		criteria = criteria.and(Column.getColumn("BOFileDownloadStatus",
				"STATUS_ID"),
				Integer.valueOf(223), 0);

		query.setCriteria(criteria);

		query.addSelectColumn(Column.getColumn("CollectionToPatch",
				"COLLECTION_ID"));

		query.addSelectColumn(Column.getColumn("CollectionToPatch",
				"PATCHID"));

		query.addSelectColumn(Column.getColumn("DeploymentFileDetails",
				"FILE_ID"));

		query.addSelectColumn(Column.getColumn("DeploymentFileDetails",
				"FILE_NAME"));

		query.addSelectColumn(Column.getColumn("BOFileDownloadStatus",
				"FILE_ID"));

		query.addSelectColumn(Column.getColumn("BOFileDownloadStatus",
				"FILE_SIZE"));

		query.addSelectColumn(Column.getColumn("BOFileDownloadStatus",
				"DOWNLOAD_TIME"));

		query.addSelectColumn(Column.getColumn("BOFileDownloadStatus",
				"REMARKS"));

		query.addSelectColumn(Column.getColumn("BOFileDownloadStatus",
				"REMARKS_ARGS"));

		query.addSelectColumn(Column.getColumn("BOFileDownloadStatus",
				"BRANCH_OFFICE_ID"));

		query.addSelectColumn(Column.getColumn("BranchOfficeDetails",
				"BRANCH_OFFICE_ID"));

		query.addSelectColumn(Column.getColumn("BranchOfficeDetails",
				"BRANCH_OFFICE_NAME"));

		// All joined tables come back in one DataObject, so the loop below reads each table's rows
		// separately and links them by FILE_ID and BRANCH_OFFICE_ID.
		DataObject dobj = SyMUtil.getPersistence().get(query);

		String fileName = "--";
		String size = "--";
		String downloadTime = "--";
		String remarks = "--";

		// An empty result skips the loop and returns the empty list, so the writer adds neither
		// heading nor table.
		if (!dobj.isEmpty()) {
			// Iterates DeploymentFileDetails rows, so the list gets one entry per file row in the
			// result.
			Iterator itr = dobj.getRows("DeploymentFileDetails");

			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				Long fileId = (Long) row.get("FILE_ID");
				fileName = (String) row.get("FILE_NAME");
				// Reuses the row variable for the BOFileDownloadStatus row whose FILE_ID equals
				// this file's ID; the size, time, remarks and office ID below are read from that
				// row.
				row = dobj.getRow("BOFileDownloadStatus",
						new Criteria(Column.getColumn(
								"BOFileDownloadStatus",
								"FILE_ID"), fileId, QueryConstants.EQUAL));

				PatchTransformUtil patchTransformUtil = PatchTransformUtil.getInstance();
				// Turns the raw FILE_SIZE count into a readable size string with
				// PatchTransformUtil.
				size = patchTransformUtil
						.byteCountToDisplaySize((Long) row
								.get("FILE_SIZE"));

				Long downloadTimeInLong = (Long) row.get("DOWNLOAD_TIME");
				Long branchOfficeId = (Long) row.get("BRANCH_OFFICE_ID");
				downloadTime = Utils.getDate(downloadTimeInLong);
				// REMARKS holds an I18N key, and the single REMARKS_ARGS value is passed as its
				// one format argument.
				remarks = I18N.getMsg(
						(String) row.get("REMARKS"),
						new Object[] { row.get("REMARKS_ARGS") });

				ArrayList<String> detailsList = new ArrayList();
				// Looks up the office name by the BRANCH_OFFICE_ID taken from the download status
				// row.
				row = dobj.getRow("BranchOfficeDetails",
						new Criteria(Column.getColumn(
								"BranchOfficeDetails",
								"BRANCH_OFFICE_ID"), branchOfficeId, QueryConstants.EQUAL));

				String branchOfficeName = (String) row.get("BRANCH_OFFICE_NAME");

				// The seven adds below must keep this order; the writer's seven header cells
				// assume it.
				detailsList.add(branchOfficeName);

				detailsList.add(String.valueOf(fileId));

				detailsList.add(fileName);

				detailsList.add(size);

				// Status is a fixed localized "failed" label rather than a column value, since the
				// criteria keep only rows with the failure status.
				detailsList.add(I18N
						.getMsg("dc.db.config.status.failed", new Object[0]));
				detailsList.add(downloadTime);
				detailsList.add(remarks);

				fileDeployDetailList.add(detailsList);
			}
		}
		return fileDeployDetailList;
	}

	/**
	 * Returns one list of seven strings per collection patch whose branch office download matched
	 * the failure status. The order is office name, patch ID, description, localized failed
	 * status, download time, remarks and release date, which matches the headers in
	 * setTGDSDownloadFailedPatchesDetails. Returns an empty list when nothing matches.
	 */
	public List getTGDSDownloadFailedNotApprovedPatchesDetails(Long collectionId)
			throws Exception {
		List patchDeployDetailList = new ArrayList();
		Long customerId = CustomerInfoUtil.getInstance()
				.getCustomerIDForCollnID(collectionId);

		SelectQuery query = new SelectQueryImpl(Table.getTable("CollectionToPatch"));
		query.addJoin(new Join("CollectionToPatch", "Patch",
				new String[] { "PATCHID" },
				new String[] { "PATCHID" }, Join.INNER_JOIN));

		query.addJoin(new Join("Patch", "PMPatchType",
				new String[] { "PATCHID" },
				new String[] { "PATCHID" }, Join.INNER_JOIN));

		Criteria customerToPatchJoinCrit = new Criteria(
				Column.getColumn("CollectionToPatch",
						"PATCHID"),
				Column.getColumn("CustomerPatchStatus",
						"PATCH_ID"), QueryConstants.EQUAL);
		customerToPatchJoinCrit = customerToPatchJoinCrit.and(new Criteria(
				Column.getColumn("CustomerPatchStatus",
						"CUSTOMER_ID"), customerId, QueryConstants.EQUAL));

		query.addJoin(new Join("CollectionToPatch", "CustomerPatchStatus",
				customerToPatchJoinCrit, Join.LEFT_JOIN));

		// PatchDetails is always joined here because DESCRIPTION and RELEASEDTIME are read for
		// every row, so the superseded branch below adds no join of its own.
		query.addJoin(new Join("CollectionToPatch", "PatchDetails",
				new String[] { "PATCHID" },
				new String[] { "PATCHID" }, Join.INNER_JOIN));

		// Download status here is per patch, joined on PATCHID, rather than per dependent file as
		// in the file query.
		query.addJoin(new Join("CollectionToPatch", "BODownloadStatus",
				new String[] { "PATCHID" },
				new String[] { "PATCHID" }, Join.INNER_JOIN));

		query.addJoin(new Join("BODownloadStatus", "BranchOfficeDetails",
				new String[] { "BRANCH_OFFICE_ID" },
				new String[] { "BRANCH_OFFICE_ID" }, Join.INNER_JOIN));

		Criteria criteria = new Criteria(
				Column.getColumn("CollectionToPatch", "COLLECTION_ID"),
				collectionId, QueryConstants.EQUAL);
		criteria = criteria.and(
				Column.getColumn("CustomerPatchStatus", "STATUS_ID"),
				null, 0);
		if (PatchDBHandler.isSupersededPatchesExtensionSupported()) {
			Criteria supercededCriteria = PatchDBHandler
					.getSupersededPatchExtensionSupportCri();
			criteria = criteria.and(supercededCriteria);
		} else {
			criteria = criteria.and(
					Column.getColumn("Patch",
							"ISSUPERCEDED"),
					Integer.valueOf(0), 0);
			criteria = criteria.and(
					Column.getColumn("PMPatchType",
							"STATUS"),
					PatchUtil.getInstance()
					.SupportedPatchTypes(), 8);
		}
		// only patches whose download to the branch office failed
		criteria = criteria.and(
				Column.getColumn("BODownloadStatus",
						"STATUS_ID"),
				Integer.valueOf(223), 0);

		query.setCriteria(criteria);

		query.addSelectColumn(Column.getColumn("CollectionToPatch",
				"COLLECTION_ID"));

		query.addSelectColumn(Column.getColumn("CollectionToPatch",
				"PATCHID"));

		query.addSelectColumn(Column.getColumn("Patch", "PATCHID"));

		query.addSelectColumn(Column.getColumn("Patch",
				"BULLETINID"));

		query.addSelectColumn(Column.getColumn("PatchDetails",
				"PATCHID"));

		query.addSelectColumn(Column.getColumn("PatchDetails",
				"DESCRIPTION"));

		query.addSelectColumn(Column.getColumn("PatchDetails",
				"RELEASEDTIME"));

		query.addSelectColumn(Column.getColumn("BODownloadStatus",
				"PATCHID"));

		query.addSelectColumn(Column.getColumn("BODownloadStatus",
				"LANGUAGEID"));

		query.addSelectColumn(Column.getColumn("BODownloadStatus",
				"DOWNLOAD_TIME"));

		query.addSelectColumn(Column.getColumn("BODownloadStatus",
				"REMARKS"));

		query.addSelectColumn(Column.getColumn("BODownloadStatus",
				"REMARKS_ARGS"));

		query.addSelectColumn(Column.getColumn("BODownloadStatus",
				"BRANCH_OFFICE_ID"));

		query.addSelectColumn(Column.getColumn("BranchOfficeDetails",
				"BRANCH_OFFICE_ID"));

		query.addSelectColumn(Column.getColumn("BranchOfficeDetails",
				"BRANCH_OFFICE_NAME"));

		DataObject dobj = SyMUtil.getPersistence().get(query);

		String description = "--";

		if (!dobj.isEmpty()) {
			// Iterates CollectionToPatch rows, and each patch ID then keys the lookups in
			// PatchDetails and BODownloadStatus.
			Iterator itr = dobj.getRows("CollectionToPatch");

			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				// The Long is unboxed into a primitive and boxed again with Long.valueOf for each
				// lookup criterion.
				long patch = (Long) row.get("PATCHID");
				row = dobj.getRow("PatchDetails",
						new Criteria(Column.getColumn("PatchDetails",
								"PATCHID"), Long.valueOf(patch), QueryConstants.EQUAL));

				description = (String) row.get("DESCRIPTION");

				Long releasedTime = (Long) row.get("RELEASEDTIME");
				String releasedTimeStr = Utils.getDate(releasedTime);

				ArrayList<String> detailsList = new ArrayList();
				// Picks the download status row by PATCHID alone; its BRANCH_OFFICE_ID then
				// selects the office name.
				row = dobj.getRow("BODownloadStatus",
						new Criteria(Column.getColumn("BODownloadStatus","PATCHID"), Long.valueOf(patch), QueryConstants.EQUAL));

				Long dloadTime = (Long) row.get("DOWNLOAD_TIME");
				String remarks = I18N.getMsg((String) row.get("REMARKS"),
						new Object[] { row.get("REMARKS_ARGS") });

				String downloadTime = Utils.getDate(dloadTime);

				Long branchOfficeId = (Long) row.get("BRANCH_OFFICE_ID");
				row = dobj.getRow("BranchOfficeDetails",
						new Criteria(Column.getColumn("BranchOfficeDetails",
								"BRANCH_OFFICE_ID"), branchOfficeId, QueryConstants.EQUAL));

				String branchOfficeName = (String) row.get("BRANCH_OFFICE_NAME");

				// The seven adds below must keep this order to line up with the seven header cells
				// in the writer.
				detailsList.add(branchOfficeName);

				detailsList.add(String.valueOf(patch));

				detailsList.add(description);

				detailsList.add(I18N.getMsg("dc.db.config.status.failed",
						new Object[0]));

				detailsList.add(downloadTime);
				detailsList.add(remarks);

				detailsList.add(releasedTimeStr);

				patchDeployDetailList.add(detailsList);
			}
		}
		return patchDeployDetailList;
	}

	/**
	 * Writes the failed dependent-file section into doc. taskId is passed straight through as the
	 * collection ID. Nothing is added when there are no rows, and any failure is logged rather
	 * than thrown, so the caller's export carries on. A failure after the heading is added leaves
	 * the heading without its table.
	 */
	public void setTGDSDownloadFailedFileDetails(Document doc, Long taskId) {
		try {
			List fileDetailList = getTGDSDownloadFailedFileDetails(taskId);
			if (fileDetailList.size() > 0) {
				PatchPDFUtil.getInstance()
				.addHeading(
						doc,
						I18N.getMsg(
								"dc.patch.download.Dload_Failed_File",
								new Object[0]));
				// Seven columns, one for each string in a detail list; setWidths takes relative
				// values, so seven equal 14.2 values give seven equal columns.
				PdfPTable pTable = new PdfPTable(7);
				float[] widths = { 14.2F, 14.2F, 14.2F, 14.2F, 14.2F,
						14.2F, 14.2F };
				pTable.setWidths(widths);
				PdfPCell cell = new PdfPCell();

				ArrayList<String> keysList = new ArrayList();
				keysList.add(I18N.getMsg(
						"dc.common.REMOTE_OFFICE",
						new Object[0]));
				keysList.add(I18N.getMsg(
						"dc.patch.xml.Dependent_File",
						new Object[0]));
				keysList.add(I18N
						.getMsg("dc.patch.xml.Dep_File_Name",
								new Object[0]));
				keysList.add(I18N.getMsg("dc.patch.xml.Size_(in_KB",
						new Object[0]));
				keysList.add(I18N.getMsg("dc.common.DOWNLOAD_STATUS",
						new Object[0]));
				keysList.add(I18N.getMsg(
						"dc.patch.xml.Last_Download_Attempt",
						new Object[0]));
				keysList.add(I18N.getMsg("dc.common.REMARKS",
						new Object[0]));

				// The header row uses the bold font on PDFUtil.oddrowcolor, the same fill the even
				// data rows get.
				for (int i = 0; i < keysList.size(); i++) {
					cell = new PdfPCell(new Paragraph(keysList.get(i),
							black_text_bold));
					cell.setBackgroundColor(PDFUtil.oddrowcolor);
					cell.setBorderColor(BLUE_BORDER);
					cell.setColspan(1);

					pTable.addCell(cell);
				}

				// i is incremented before the parity test, so row 1 is white, row 2 gets
				// oddrowcolor, row 3 is white again, and so on.
				int i = 0;
				Iterator iterator = fileDetailList.iterator();
				Color colour;
				while (iterator.hasNext()) {
					i++;

					colour = PDFUtil.WHITE;

					if (i % 2 == 0) {
						colour = PDFUtil.oddrowcolor;
					}
					ArrayList<String> fileDetailsHash = (ArrayList) iterator
							.next();

					// PdfPTable wraps to a new row after every seven cells, so a detail list with
					// more or fewer than seven strings would shift every later cell.
					for (int j = 0; j < fileDetailsHash.size(); j++) {
						cell = new PdfPCell(new Paragraph(fileDetailsHash
								.get(j), PDFUtil.black_text_small));
						cell.setBackgroundColor(colour);
						cell.setBorderColor(BLUE_BORDER);
						cell.setColspan(1);

						pTable.addCell(cell);
					}
				}

				// Stretches the table to the full page width and leaves 10 points before the next
				// element.
				pTable.setWidthPercentage(100.0F);
				pTable.setSpacingAfter(10.0F);

				doc.add(pTable);
			}
		} catch (SyMException ex1) {
			// Logged and swallowed, so the export continues without this section.
			out.log(Level.SEVERE,
					"Patch Management : Task Details Export PDF : Exception occured while setting download failed files info",
					ex1);
		} catch (DocumentException ex2) {
			out.log(Level.SEVERE,
					"Patch Management : Task Details Export PDF : Exception occured while setting download failed files info",
					ex2);
		} catch (Exception ex2) {
			out.log(Level.SEVERE,
					"Patch Management : Task Details Export PDF : Exception occured while setting download failed files info",
					ex2);
		}
	}

	/**
	 * Writes the failed patches section into doc, using taskId as the collection ID. Unlike the
	 * file section, the heading and header row are always added, so the table appears even when no
	 * patch rows follow. Errors are logged and not thrown.
	 */
	public void setTGDSDownloadFailedPatchesDetails(Document doc, Long taskId) {
		try {
			// The heading is added before any query runs, so it stays in the document even if the
			// data fetch below fails.
			PatchPDFUtil.getInstance()
			.addHeading(
					doc,
					I18N.getMsg(
							"dc.patch.apd.download_failed_patches",
							new Object[0]));
			PdfPTable pTable = new PdfPTable(7);
			float[] widths = { 14.2F, 14.2F, 14.2F, 14.2F, 14.2F,
					14.2F, 14.2F };
			pTable.setWidths(widths);
			PdfPCell cell = new PdfPCell();

			ArrayList<String> keysList = new ArrayList();
			keysList.add(I18N.getMsg("dc.common.REMOTE_OFFICE",
					new Object[0]));
			keysList.add(I18N.getMsg("dc.common.PATCH_ID",
					new Object[0]));
			keysList.add(I18N.getMsg(
					"dc.common.PATCH_DESCRIPTION",
					new Object[0]));
			keysList.add(I18N.getMsg("dc.common.DOWNLOAD_STATUS",
					new Object[0]));
			keysList.add(I18N.getMsg(
					"dc.patch.xml.Download_Time",
					new Object[0]));
			keysList.add(I18N.getMsg("dc.common.REMARKS",
					new Object[0]));
			keysList.add(I18N.getMsg("dc.common.RELEASE_DATE",
					new Object[0]));

			for (int i = 0; i < keysList.size(); i++) {
				cell = new PdfPCell(new Paragraph(keysList.get(i),
						black_text_bold));
				cell.setBackgroundColor(PDFUtil.oddrowcolor);
				cell.setBorderColor(BLUE_BORDER);
				cell.setColspan(1);

				pTable.addCell(cell);
			}

			// Data is fetched only after the header cells are built; an exception here skips
			// doc.add, leaving just the heading in the document.
			List patchDetailList = getTGDSDownloadFailedNotApprovedPatchesDetails(taskId);

			int i = 0;
			Iterator iterator = patchDetailList.iterator();
			Color colour;
			while (iterator.hasNext()) {
				i++;

				colour = PDFUtil.WHITE;

				if (i % 2 == 0) {
					colour = PDFUtil.oddrowcolor;
				}

				ArrayList<String> patchDetailsHash = (ArrayList) iterator.next();

				for (int j = 0; j < patchDetailsHash.size(); j++) {
					cell = new PdfPCell(new Paragraph(patchDetailsHash.get(j),
							PDFUtil.black_text_small));
					cell.setBackgroundColor(colour);
					cell.setBorderColor(BLUE_BORDER);
					cell.setColspan(1);

					pTable.addCell(cell);
				}
			}

			pTable.setWidthPercentage(100.0F);
			pTable.setSpacingAfter(10.0F);

			// The table reaches the document only here, after every header and data cell has been
			// added.
			doc.add(pTable);
		} catch (SyMException ex1) {
			out.log(Level.SEVERE,
					"Patch Management : Task Details Export PDF : Exception occured while setting download failed patches info",
					ex1);
		} catch (DocumentException ex2) {
			out.log(Level.SEVERE,
					"Patch Management : Task Details Export PDF : Exception occured while setting download failed patches info",
					ex2);
		} catch (Exception ex2) {
			out.log(Level.SEVERE,
					"Patch Management : Task Details Export PDF : Exception occured while setting download failed patches info",
					ex2);
		}
	}
}
