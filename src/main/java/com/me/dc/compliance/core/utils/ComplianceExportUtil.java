/*
 * Exports compliance rule results for one computer, either as spreadsheet rows through an Apache
 * POI streaming workbook or as a PDF summary. For the spreadsheet, generateHeaders and
 * generateSheets prepare the sheet. getSummaryViewDetails or getProfileBenchMarkDetails then query
 * rule results joined up through the nested group hierarchy, and each row passes through
 * fetchDataSetValues into generateRows. For the PDF, getSummaryViewDataSet runs summaryGroupQuery
 * and lets renderDataSetValues build an indented group and rule table, then writes one linked
 * detail section per rule. maximumNumberOfGroupLevels fixes how many level joins each query gets,
 * and so which column holds each value.
 */
package com.me.dc.compliance.core.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.patch.util.PatchConfigUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.reports.PDFUtil;
import com.lowagie.text.Chapter;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.me.dc.compliance.api.v1.service.ComplianceDataService;

import java.awt.Color;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;

public class ComplianceExportUtil {

	/**
	 * Index of the next sheet row to create, starting at zero. generateHeaders and generateRows
	 * each create their row at this index and advance it by one, so headers must be written first
	 * and one instance should serve one sheet.
	 */
	private int startRow;
	/**
	 * Platform codes compared with the Computer OS_PLATFORM column in getResourceDetails to choose
	 * the platform label.
	 */
	public final int WINDOWS = 1;
	public final int MAC = 2;
	public final int LINUX = 3;

	/**
	 * PDF fonts built once in the constructor. Body and status fonts are 8 pt, labels 9 pt bold
	 * and rule titles 10 pt bold; renderDataSetValues picks a coloured status font by result code.
	 */
	public final Font normalFont;
	public final Font boldFont;
	public final Font titleFont;
	public final Font greenFont;
	public final Font redFont;
	public final Font greyFont;
	public final Font getRedFont;
	public final Font blackFont;
	public final Font orangeFont;
	public final Font yellowFont;
	public final Font magnetaFont;
	public final Font blueFont;
	private static Logger logger = Logger.getLogger("ComplianceLogger");
	
	/**
	 * Supplies the redact value; when it is not empty, the spreadsheet exports write it in place
	 * of the resource name and IP address.
	 */
	PatchConfigUtil patchConfigUtil = new PatchConfigUtil();
	
	/**
	 * Every font shares the base font returned for the current locale and differs only in size,
	 * weight and colour.
	 */
	public ComplianceExportUtil() {
		this.startRow = startRow;
		BaseFont bf = PDFUtil.getBaseFontForLocale();

		this.normalFont = new Font(bf, 8.0F, 0, Color.BLACK);
		this.boldFont = new Font(bf, 9.0F, Font.BOLD, Color.BLACK);
		this.titleFont = new Font(bf, 10.0F, Font.BOLD, Color.BLACK);
		this.greenFont = new Font(bf, 8.0F, Font.BOLD, Color.GREEN);
		this.redFont = new Font(bf, 8.0F, Font.BOLD, Color.RED);
		this.greyFont = new Font(bf, 8.0F, Font.BOLD, Color.DARK_GRAY);
		this.getRedFont = new Font(bf, 8.0F, Font.BOLD, Color.red);
		this.blackFont = new Font(bf, 8.0F, Font.BOLD, Color.BLACK);
		this.orangeFont = new Font(bf, 8.0F, Font.BOLD, Color.ORANGE);
		this.yellowFont = new Font(bf, 8.0F, Font.BOLD, Color.YELLOW);
		this.magnetaFont = new Font(bf, 8.0F, Font.BOLD, Color.MAGENTA);
		this.blueFont = new Font(bf, 8.0F, Font.BOLD, Color.BLUE);

	}

	/**
	 * Writes one spreadsheet row per rule result that matches the given collection, resource and
	 * profile, after applying the optional result filter. The query's column order must match the
	 * offsets read by fetchDataSetValues.
	 */
	public void getSummaryViewDetails(SXSSFWorkbook workbook, SXSSFSheet sheet, XSSFCellStyle cellStyle, String cgName,
			String resName, String ipAddress, String osName, String platform, Long profileId, Integer profileType,
			Long resourceId, Long collectionId, String filter) {
		Connection connection = null;
		DataSet dataSet = null;
		try {
			// The query starts from rule results. Inner joins drop any result whose rule, extended
			// info, group, policy or profile mapping is missing.
			SelectQuery summaryQuery = new SelectQueryImpl(Table.getTable("XCCDFRuleResult"));

			summaryQuery.addJoin(new Join("XCCDFRuleResult", "XCCDFRules", new String[] { "RULE_ID" },
					new String[] { "RULE_ID" }, Join.INNER_JOIN));
			summaryQuery.addJoin(new Join("XCCDFRules", "XCCDFGroupRuleExtendedInfo", new String[] { "RULE_ID" },
					new String[] { "ITEM_ID" }, Join.INNER_JOIN));
			// XCCDFCommonItemProperties is joined twice under two aliases: ruleProperties holds
			// the rule's own identifier, and LEVEL1 holds the properties of the group that
			// directly contains the rule.
			summaryQuery.addJoin(new Join("XCCDFRules", "XCCDFCommonItemProperties", new String[] { "RULE_ID" },
					new String[] { "ITEM_ID" }, "XCCDFRules", "ruleProperties", Join.INNER_JOIN));
			summaryQuery.addJoin(new Join("XCCDFRules", "XCCDFCommonItemProperties", new String[] { "GROUP_ID" },
					new String[] { "ITEM_ID" }, "XCCDFRules", "LEVEL1", Join.INNER_JOIN));
			summaryQuery.addJoin(new Join("XCCDFCommonItemProperties", "XCCDFGroups", new String[] { "ITEM_ID" },
					new String[] { "GROUP_ID" }, "LEVEL1", "XCCDFGroups", Join.INNER_JOIN));
			summaryQuery.addJoin(new Join("XCCDFGroups", "CISPolicyDetails", new String[] { "POLICYID" },
					new String[] { "POLICYID" }, Join.INNER_JOIN));

			// The profile mapping must match both the group's policy and the result's profile, so
			// a policy shared by several profiles yields only the row for this result's profile.
			Criteria joinCriteria = new Criteria(Column.getColumn("XCCDFPolicyToProfiles", "POLICYID"),
					Column.getColumn("CISPolicyDetails", "POLICYID"), QueryConstants.EQUAL);
			joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("XCCDFPolicyToProfiles", "PROFILE_ID"),
					Column.getColumn("XCCDFRuleResult", "PROFILE_ID"), QueryConstants.EQUAL));
			summaryQuery.addJoin(new Join("CISPolicyDetails", "XCCDFPolicyToProfiles", joinCriteria, Join.INNER_JOIN));

			summaryQuery.addJoin(new Join("XCCDFPolicyToProfiles", "XCCDFProfileMetaData",
					new String[] { "PROFILE_ID" }, new String[] { "PROFILE_ID" }, Join.INNER_JOIN));
			summaryQuery.addSelectColumn(Column.getColumn("CISPolicyDetails", "POLICYNAME"));
			summaryQuery.addSelectColumn(Column.getColumn("XCCDFProfileMetaData", "TITLE"));

			// Runs its own queries on separate connections before the main query opens one.
			int maximumGroupLevels = maximumNumberOfGroupLevels();
			// Each pass climbs one level, from LEVEL i through its XCCDFGroupChildren entry to the
			// parent group LEVEL i+1. Left joins keep rules nested less deeply, with nulls in the
			// higher levels. With 3 levels the columns are policy 1, title 2, levels 3 to 5
			// (innermost first), rule identifier 6, description 7, rationale 8, fix 9 and result
			// 10.
			for (int i = 1; i < maximumGroupLevels + 1; i++) {

				summaryQuery.addJoin(new Join("XCCDFCommonItemProperties", "XCCDFGroupChildren",
						new String[] { "ITEM_ID" }, new String[] { "GRP_CHILDREN_ID" }, "LEVEL" + i,
						"CHILDRENLEVEL" + i, Join.LEFT_JOIN));
				summaryQuery.addJoin(new Join("XCCDFGroupChildren", "XCCDFCommonItemProperties",
						new String[] { "GROUP_ID" }, new String[] { "ITEM_ID" }, "CHILDRENLEVEL" + i, "LEVEL" + (i + 1),
						Join.LEFT_JOIN));
				summaryQuery.addSelectColumn(Column.getColumn("LEVEL" + i, "ITEM_IDENTIFIER"));

			}
			summaryQuery.addSelectColumn(Column.getColumn("ruleProperties", "ITEM_IDENTIFIER"));
			summaryQuery.addSelectColumn(Column.getColumn("XCCDFRules", "DESCRIPTION"));
			summaryQuery.addSelectColumn(Column.getColumn("XCCDFGroupRuleExtendedInfo", "RATIONALE"));
			summaryQuery.addSelectColumn(Column.getColumn("XCCDFRules", "FIX_TEXT"));
			summaryQuery.addSelectColumn(Column.getColumn("XCCDFRuleResult", "RESULT"));

			// These criteria pin the results to one collection, one resource and one profile.
			Criteria levelCriteria = new Criteria(Column.getColumn("XCCDFRuleResult", "COLLECTION_ID"), collectionId,
					QueryConstants.EQUAL);
			levelCriteria = levelCriteria.and(new Criteria(Column.getColumn("XCCDFRuleResult", "RESOURCE_ID"),
					resourceId, QueryConstants.EQUAL));
			levelCriteria = levelCriteria.and(new Criteria(Column.getColumn("XCCDFRuleResult", "PROFILE_ID"),
					profileId, QueryConstants.EQUAL));
			levelCriteria = levelCriteria.and(new Criteria(Column.getColumn("XCCDFRuleResult", "PROFILE_ID"),
					profileId, QueryConstants.EQUAL));

			// A null, empty, "all" or "undefined" filter adds no result condition. "3" keeps
			// results 2 and 3, "5" keeps results 4 to 8, and any other number keeps only that
			// result. Text that is not a number makes Integer.valueOf throw, and the catch below
			// rethrows that as a RuntimeException.
			if (filter == null || filter.length() <= 0 || filter.equalsIgnoreCase("all")
					|| filter.equalsIgnoreCase("undefined")) {
				summaryQuery.setCriteria(levelCriteria);
			} else if (Integer.valueOf(filter).equals(Integer.valueOf(3))) {
				levelCriteria = levelCriteria.and(new Criteria(Column.getColumn("XCCDFRuleResult", "RESULT"),
						new Integer[] { Integer.valueOf(2), Integer.valueOf(3) }, QueryConstants.IN));
				summaryQuery.setCriteria(levelCriteria);

			} else if (Integer.valueOf(filter).equals(Integer.valueOf(5))) {
				levelCriteria = levelCriteria.and(new Criteria(Column.getColumn("XCCDFRuleResult", "RESULT"),
						new Integer[] { Integer.valueOf(4), Integer.valueOf(5), Integer.valueOf(6), Integer.valueOf(7),
								Integer.valueOf(8) },
						QueryConstants.IN));
				summaryQuery.setCriteria(levelCriteria);

			} else {
				levelCriteria = levelCriteria.and(new Criteria(Column.getColumn("XCCDFRuleResult", "RESULT"),
						Integer.valueOf(filter), QueryConstants.EQUAL));
				summaryQuery.setCriteria(levelCriteria);
			}

			// Sorting by profile, then group, then rule keeps each group's rules together in the
			// sheet.
			summaryQuery.addSortColumn(new SortColumn(Column.getColumn("XCCDFProfileMetaData", "PROFILE_ID"), true));

			summaryQuery.addSortColumn(new SortColumn(Column.getColumn("XCCDFGroups", "GROUP_ID"), true));
			summaryQuery.addSortColumn(new SortColumn(Column.getColumn("XCCDFRules", "RULE_ID"), true));
			connection = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(summaryQuery, connection);
			
			// The redact value is read once per export, and when it is not empty it overrides the
			// name and IP on every row.
			String maskValue = patchConfigUtil.getRedactValue();
			while (dataSet.next()) {
				if (!maskValue.isEmpty()) {
					ipAddress = maskValue;
					resName = maskValue;
				}
				HashMap rulesMap = fetchDataSetValues(cgName, resName, ipAddress, osName, platform, dataSet,
						maximumGroupLevels);

				generateRows(workbook, sheet, cellStyle, rulesMap);
			}
			dataSet.close();
			connection.close();
		} catch (final Exception ex) {
			logger.log(Level.SEVERE, "Exception while fetching the dataset values" + ex);
			throw new RuntimeException(ex);
		} finally {
			try {
				if (dataSet != null) {
					dataSet.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (final Exception ex) {
				logger.log(Level.WARNING, "exception while closing connection", ex);
			}
		}
	}

	/**
	 * Writes the PDF summary for one resource, collection and profile. The caller supplies
	 * maximumGroupLevels, and it must match the level count used to build the query, because
	 * renderDataSetValues reads columns by offsets derived from it.
	 */
	public void getSummaryViewDataSet(Document document, Integer maximumGroupLevels, Long profileId, Long resourceId,
			Long collectionId, String filter) {

		Connection connection = null;
		DataSet dataSet = null;
		try {
			// Maps each rule's display name to [anchor, status, summary, rationale, fix].
			// Insertion order keeps the detail sections in query order, and a repeated name
			// replaces the details but keeps its first position.
			LinkedHashMap reDirectionMap = new LinkedHashMap();

			// Current path of profile title and open groups, shared across rows so each group
			// header is printed only once per run of rows.
			ArrayList<String> groupsList = new ArrayList<String>();

			// Two columns: the name column at 85 percent of the width and the status column at 15
			// percent.
			float[] widths = { 85, 15 };
			final PdfPTable pTable = new PdfPTable(2);
			pTable.setWidthPercentage(100.0f);
			pTable.setWidths(widths);

			SelectQuery summaryQuery = summaryGroupQuery(maximumGroupLevels, resourceId, collectionId, profileId,
					filter);

			connection = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(summaryQuery, connection);

			while (dataSet.next()) {
				renderDataSetValues(pTable, dataSet, groupsList, reDirectionMap, maximumGroupLevels);
			}
			// The whole table is added before the detail sections, so each rule link in the table
			// jumps forward to its section.
			document.add(pTable);

			Iterator iterator = reDirectionMap.keySet().iterator();
			while (iterator.hasNext()) {
				String ruleName = (String) iterator.next();
				ArrayList ruleDetails = (ArrayList) reDirectionMap.get(ruleName);

				String redirectRule = (String) ruleDetails.get(0);

				Chunk chunk = new Chunk(ruleName, titleFont);

				// The destination name is the same string renderDataSetValues passed to
				// setLocalGoto, and that is what joins the table entry to this section.
				chunk.setLocalDestination(redirectRule);
				Chapter chapter = new Chapter(new Paragraph(chunk), 1);
				// A number depth of zero keeps the chapter number out of the title shown.
				chapter.setNumberDepth(0);
				document.add(chapter);
				Paragraph paragraph = new Paragraph("Rule Status : ", boldFont);
				paragraph.setSpacingBefore(15);
				paragraph.setSpacingAfter(5);
				document.add(paragraph);

				String ruleStatus = (String) ruleDetails.get(1);
				paragraph = new Paragraph(ruleStatus, normalFont);
				document.add(paragraph);

				paragraph = new Paragraph("Summary : ", boldFont);
				paragraph.setSpacingBefore(5);
				paragraph.setSpacingAfter(5);
				document.add(paragraph);
				String desc = (String) ruleDetails.get(2);
				paragraph = new Paragraph(desc, normalFont);
				document.add(paragraph);

				paragraph = new Paragraph("Rationale : ", boldFont);
				paragraph.setSpacingBefore(5);
				paragraph.setSpacingAfter(5);
				document.add(paragraph);
				String rationale = (String) ruleDetails.get(3);
				paragraph = new Paragraph(rationale, normalFont);
				document.add(paragraph);

				paragraph = new Paragraph("How to fix : ", boldFont);
				paragraph.setSpacingBefore(5);
				paragraph.setSpacingAfter(5);
				document.add(paragraph);
				String fix = (String) ruleDetails.get(4);
				paragraph = new Paragraph(fix, normalFont);
				paragraph.setSpacingAfter(15);
				document.add(paragraph);

			}

			dataSet.close();
			connection.close();
		}

		catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while fetching the dataset values" + ex);
			throw new RuntimeException(ex);
		} finally {
			try {
				if (dataSet != null && !dataSet.isClosed()) {
					dataSet.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (final Exception ex) {
				logger.log(Level.WARNING, "exception while closing connection", ex);
			}
		}

	}

	/**
	 * Adds one table entry for a row of summaryGroupQuery: a header and group-result cell for each
	 * group not yet open, then the linked rule name and its coloured status. The rule's details
	 * are stored in reDirectionMap. Column layout for n levels is policy 1, title 2, then for
	 * level k the identifier at 2k+1 and the group result at 2k+2, then the rule identifier,
	 * description, rationale, fix, resource, collection, profile, rule id and result at 2n+3 to
	 * 2n+11.
	 */
	public void renderDataSetValues(PdfPTable pTable, DataSet dataSet, ArrayList<String> groupsList,
			LinkedHashMap reDirectionMap, int maximumGroupLevels) throws SQLException {
		ArrayList reDirectionList = new ArrayList();
		HashMap rulesMap = new HashMap();
		String policyName = (String) dataSet.getValue(1);
		String profileTitle = (String) dataSet.getValue(2);

		policyName = policyName.replaceAll("_", " ");

		// Only the part of the policy name before the first "-xccdf.xml" is kept, followed by the
		// profile title.
		profileTitle = policyName.split("-xccdf.xml")[0] + " " + profileTitle;

		// A new profile title resets the path to the title alone, so every group header is printed
		// again under it.
		if ((groupsList.isEmpty())
				|| ((groupsList.size() > 0) && (!profileTitle.equalsIgnoreCase(groupsList.get(0))))) {
			groupsList.clear();
			groupsList.add(profileTitle);

		}

		int j = 1;
		PdfPCell cell;
		// i starts at the result column of the outermost level (2n+2) and steps down two at a time
		// to 4, so i-1 is that level's identifier column. Empty levels are skipped without
		// advancing j, so j counts only the groups the rule really sits in. With n=3 and a rule
		// two groups deep, level 3 is skipped, the outer group gets j=1, the inner group j=2, and
		// the loop ends with j=3.
		for (int i = 3 + 2 * maximumGroupLevels - 1; i >= 3; i -= 2) {
			if (dataSet.getValue(i - 1) == null) {
				continue;
			}

			String groupName = (String) dataSet.getValue(i - 1);
			// Keeps the text after the first "_group_" and turns underscores into spaces, so
			// "x_group_1.1_Foo" becomes "1.1 Foo". An identifier without that marker throws here.
			groupName = groupName.split("_group_")[1].replaceAll("_", " ");

			// A header is printed when the path has no entry at depth j or holds a different name
			// there. Deeper entries are dropped first, so a changed outer group also reopens every
			// inner one. This only works when rows with the same group path arrive one after
			// another.
			if ((groupsList.size() <= j)
					|| ((groupsList.size() > j) && (!groupName.equalsIgnoreCase(groupsList.get(j))))) {
				groupsList.subList(j, groupsList.size()).clear();

				// new char[k] is k NUL characters, and each one is replaced by four spaces; after
				// truncation the path holds j entries, so depth 1 gets no indent and depth 2 gets
				// four spaces.
				String groupSpaces = new String(new char[groupsList.size() - 1]).replace("\000", "    ");
				groupSpaces += groupName;

				Chunk chunk = new Chunk(groupSpaces, boldFont);

				cell = new PdfPCell(new Paragraph(chunk));

				cell.setBackgroundColor(PDFUtil.oddrowcolor);
				cell.setBorderColor(PDFUtil.BLUE_BORDER);
				cell.setPadding(7.0F);

				pTable.addCell(cell);

				String result = (String) dataSet.getValue(i);

				cell = new PdfPCell(new Paragraph(result + " passed", boldFont));

				cell.setBackgroundColor(PDFUtil.oddrowcolor);
				cell.setBorderColor(PDFUtil.BLUE_BORDER);
				cell.setHorizontalAlignment(1);
				cell.setPadding(7.0F);

				pTable.addCell(cell);

				groupsList.add(groupName);
			}

			j++;
		}

		String ruleName = (String) dataSet.getValue(3 + 2 * maximumGroupLevels);
		// Keeps the text after the first "_rule_", turns underscores into spaces and puts a period
		// after the first word, so "x_rule_1.1.1_Ensure_y" becomes "1.1.1. Ensure y".
		ruleName = ruleName.split("_rule_")[1].replaceAll("_", " ").replaceFirst(" ", ". ");

		// The rule is indented j units, one more than its deepest group header, so with two groups
		// the headers sit at 0 and 4 spaces and the rule at 12.
		String ruleSpace = new String(new char[j]).replace("\000", "    ");
		ruleSpace += ruleName;

		String ruleResourceId = String.valueOf(dataSet.getValue(7 + 2 * maximumGroupLevels));
		String ruleCollectionId = String.valueOf(dataSet.getValue(8 + 2 * maximumGroupLevels));
		String ruleProfileId = String.valueOf(dataSet.getValue(9 + 2 * maximumGroupLevels));
		String ruleRedirectId = String.valueOf(dataSet.getValue(10 + 2 * maximumGroupLevels));
		// The four ids are joined into one string that serves as both the link target here and the
		// destination in getSummaryViewDataSet.
		String redirectRule = ruleResourceId + ruleCollectionId + ruleProfileId + ruleRedirectId;
		reDirectionList.add(redirectRule);

		Chunk chunk = new Chunk(ruleSpace, blueFont);

		chunk.setLocalGoto(redirectRule);

		cell = new PdfPCell(new Paragraph(chunk));

		cell.setBackgroundColor(PDFUtil.WHITE);
		cell.setBorderColor(PDFUtil.BLUE_BORDER);
		cell.setPadding(5.0F);

		pTable.addCell(cell);

		Integer result = (Integer) dataSet.getValue(11 + 2 * maximumGroupLevels);
		// The result service puts the display text for this result code under "status".
		rulesMap = ComplianceDataService.getInstance().getXCCDFResultText(rulesMap, result);
		String ruleStatus = (String) rulesMap.get("status");
		// Each result code from 0 to 8 selects its own coloured font for the status cell.
		switch (result.intValue()) {
		case 0:
			cell = new PdfPCell(new Phrase(ruleStatus, greenFont));
			break;
		case 1:
			cell = new PdfPCell(new Phrase(ruleStatus, redFont));
			break;
		case 2:
			cell = new PdfPCell(new Phrase(ruleStatus, greyFont));
			break;
		case 3:
			cell = new PdfPCell(new Phrase(ruleStatus, getRedFont));
			break;
		case 4:
			cell = new PdfPCell(new Phrase(ruleStatus, blackFont));
			break;
		case 5:
			cell = new PdfPCell(new Phrase(ruleStatus, blueFont));
			break;
		case 6:
			cell = new PdfPCell(new Phrase(ruleStatus, orangeFont));
			break;
		case 7:
			cell = new PdfPCell(new Phrase(ruleStatus, yellowFont));
			break;
		case 8:
			cell = new PdfPCell(new Phrase(ruleStatus, magnetaFont));
			break;
		}

		cell.setBorderColor(PDFUtil.BLUE_BORDER);
		cell.setHorizontalAlignment(1);
		pTable.addCell(cell);

		reDirectionList.add(ruleStatus);

		// Removes the two-character text sequences backslash-n and backslash-r, not real line
		// breaks. The last pattern then deletes every <...> tag, leaving plain text for the PDF.
		String desc = (String) dataSet.getValue(4 + 2 * maximumGroupLevels);
		desc = desc.replaceAll("\\\\n", "");
		desc = desc.replaceAll("\\\\r", "");
		desc = desc.replaceAll("code_block", "code_block text--red");
		desc = desc.replaceAll("xhtml:a ", "xhtml:a class=\\\"anchor-text\\\" ");
		desc = desc.replaceAll("<[^>]*>", "");
		reDirectionList.add(desc);

		String rationale = (String) dataSet.getValue(5 + 2 * maximumGroupLevels);
		rationale = rationale.replaceAll("\\\\n", "");
		rationale = rationale.replaceAll("\\\\r", "");
		rationale = rationale.replaceAll("code_block", "code_block text--red");
		rationale = rationale.replaceAll("xhtml:a ", "xhtml:a class=\\\"anchor-text\\\" ");
		rationale = rationale.replaceAll("<[^>]*>", "");
		reDirectionList.add(rationale);

		String fix = (String) dataSet.getValue(6 + 2 * maximumGroupLevels);
		fix = fix.replaceAll("\\\\n", "");
		fix = fix.replaceAll("\\\\r", "");
		fix = fix.replaceAll("code_block", "code_block text--red");
		fix = fix.replaceAll("xhtml:a ", "xhtml:a class=\\\"anchor-text\\\" ");
		fix = fix.replaceAll("<[^>]*>", "");
		reDirectionList.add(fix);

		reDirectionMap.put(ruleName, reDirectionList);
	}

	/**
	 * Builds the PDF summary query. It is the same join spine as the spreadsheet queries, but each
	 * level join also matches POLICYID, and each level carries its group's result. The query also
	 * selects the ids needed to build link anchors.
	 */
	public SelectQuery summaryGroupQuery(Integer maximumGroupLevels, Long resourceId, Long collectionId, Long profileId,
			String filter) {
		SelectQuery summaryQuery = new SelectQueryImpl(Table.getTable("XCCDFRuleResult"));
		summaryQuery.addJoin(new Join("XCCDFRuleResult", "XCCDFRules", new String[] { "RULE_ID" },
				new String[] { "RULE_ID" }, Join.INNER_JOIN));
		summaryQuery.addJoin(new Join("XCCDFRules", "XCCDFGroupRuleExtendedInfo", new String[] { "RULE_ID" },
				new String[] { "ITEM_ID" }, Join.INNER_JOIN));
		summaryQuery.addJoin(new Join("XCCDFRules", "XCCDFCommonItemProperties", new String[] { "RULE_ID" },
				new String[] { "ITEM_ID" }, "XCCDFRules", "ruleProperties", Join.INNER_JOIN));
		summaryQuery.addJoin(new Join("XCCDFRules", "XCCDFCommonItemProperties", new String[] { "GROUP_ID" },
				new String[] { "ITEM_ID" }, "XCCDFRules", "LEVEL1", Join.INNER_JOIN));
		summaryQuery.addJoin(new Join("XCCDFCommonItemProperties", "XCCDFGroups", new String[] { "ITEM_ID" },
				new String[] { "GROUP_ID" }, "LEVEL1", "XCCDFGroups", Join.INNER_JOIN));
		summaryQuery.addJoin(new Join("XCCDFGroups", "CISPolicyDetails", new String[] { "POLICYID" },
				new String[] { "POLICYID" }, Join.INNER_JOIN));

		Criteria joinCriteria = new Criteria(Column.getColumn("XCCDFPolicyToProfiles", "POLICYID"),
				Column.getColumn("CISPolicyDetails", "POLICYID"), QueryConstants.EQUAL);
		joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("XCCDFPolicyToProfiles", "PROFILE_ID"),
				Column.getColumn("XCCDFRuleResult", "PROFILE_ID"), QueryConstants.EQUAL));
		summaryQuery.addJoin(new Join("CISPolicyDetails", "XCCDFPolicyToProfiles", joinCriteria, Join.INNER_JOIN));
		summaryQuery.addJoin(new Join("XCCDFPolicyToProfiles", "XCCDFProfileMetaData", new String[] { "PROFILE_ID" },
				new String[] { "PROFILE_ID" }, Join.INNER_JOIN));
		summaryQuery.addSelectColumn(Column.getColumn("CISPolicyDetails", "POLICYNAME"));
		summaryQuery.addSelectColumn(Column.getColumn("XCCDFProfileMetaData", "TITLE"));

		for (int i = 1; i < maximumGroupLevels + 1; i++) {

			summaryQuery.addJoin(new Join("XCCDFCommonItemProperties", "XCCDFGroupChildren", new String[] { "ITEM_ID" },
					new String[] { "GRP_CHILDREN_ID" }, "LEVEL" + i, "CHILDRENLEVEL" + i, Join.LEFT_JOIN));
			// Matching POLICYID as well as the group id keeps a parent group from another policy
			// with the same item id out of the chain.
			summaryQuery.addJoin(new Join("XCCDFGroupChildren", "XCCDFCommonItemProperties",
					new String[] { "GROUP_ID", "POLICYID" }, new String[] { "ITEM_ID", "POLICYID" },
					"CHILDRENLEVEL" + i, "LEVEL" + (i + 1), Join.LEFT_JOIN));

			// GROUP i is the result row for the group at LEVEL i for the same profile, collection
			// and resource. As a left join, a group without a stored result yields a null result
			// column rather than dropping the row.
			Criteria criteria = new Criteria(Column.getColumn("LEVEL" + i, "ITEM_ID"),
					Column.getColumn("GROUP" + i, "GROUP_ID"), QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("GROUP" + i, "PROFILE_ID"), profileId, QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn("GROUP" + i, "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn("GROUP" + i, "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));

			summaryQuery.addJoin(
					new Join("XCCDFCommonItemProperties", "LEVEL" + i, "XCCDFGrpResult", "GROUP" + i, criteria, Join.LEFT_JOIN));
			summaryQuery.addSelectColumn(Column.getColumn("LEVEL" + i, "ITEM_IDENTIFIER"));
			summaryQuery.addSelectColumn(Column.getColumn("GROUP" + i, "RESULT"));
		}

		summaryQuery.addSelectColumn(Column.getColumn("ruleProperties", "ITEM_IDENTIFIER"));
		summaryQuery.addSelectColumn(Column.getColumn("XCCDFRules", "DESCRIPTION"));
		summaryQuery.addSelectColumn(Column.getColumn("XCCDFGroupRuleExtendedInfo", "RATIONALE"));
		summaryQuery.addSelectColumn(Column.getColumn("XCCDFRules", "FIX_TEXT"));
		summaryQuery.addSelectColumn(Column.getColumn("XCCDFRuleResult", "RESOURCE_ID"));
		summaryQuery.addSelectColumn(Column.getColumn("XCCDFRuleResult", "COLLECTION_ID"));
		summaryQuery.addSelectColumn(Column.getColumn("XCCDFRuleResult", "PROFILE_ID"));
		summaryQuery.addSelectColumn(Column.getColumn("XCCDFRuleResult", "RULE_ID"));
		summaryQuery.addSelectColumn(Column.getColumn("XCCDFRuleResult", "RESULT"));

		Criteria levelCriteria = new Criteria(Column.getColumn("XCCDFRuleResult", "COLLECTION_ID"), collectionId,
				QueryConstants.EQUAL);
		levelCriteria = levelCriteria.and(new Criteria(Column.getColumn("XCCDFRuleResult", "RESOURCE_ID"), resourceId,
				QueryConstants.EQUAL));
		levelCriteria = levelCriteria.and(new Criteria(Column.getColumn("XCCDFRuleResult", "PROFILE_ID"), profileId,
				QueryConstants.EQUAL));

		if (filter == null || filter.length() <= 0 || filter.equalsIgnoreCase("all")
				|| filter.equalsIgnoreCase("undefined")) {
			summaryQuery.setCriteria(levelCriteria);
		} else if (Integer.valueOf(filter).equals(Integer.valueOf(3))) {
			levelCriteria = levelCriteria.and(new Criteria(Column.getColumn("XCCDFRuleResult", "RESULT"),
					new Integer[] { Integer.valueOf(2), Integer.valueOf(3) }, QueryConstants.IN));
			summaryQuery.setCriteria(levelCriteria);

		} else if (Integer.valueOf(filter).equals(Integer.valueOf(5))) {
			levelCriteria = levelCriteria.and(new Criteria(Column.getColumn("XCCDFRuleResult", "RESULT"),
					new Integer[] { Integer.valueOf(4), Integer.valueOf(5), Integer.valueOf(6), Integer.valueOf(7),
							Integer.valueOf(8) },
					QueryConstants.IN));
			summaryQuery.setCriteria(levelCriteria);

		} else {
			levelCriteria = levelCriteria.and(new Criteria(Column.getColumn("XCCDFRuleResult", "RESULT"),
					Integer.valueOf(filter), QueryConstants.EQUAL));
			summaryQuery.setCriteria(levelCriteria);
		}

		// Sorting by every level identifier, from innermost to outermost, puts rows with the same
		// group path next to each other, which the header logic in renderDataSetValues depends on.
		for (int i = 1; i < maximumGroupLevels + 1; i++) {
			summaryQuery.addSortColumn(new SortColumn(Column.getColumn("LEVEL" + i, "ITEM_IDENTIFIER"), true));
		}

		summaryQuery.addSortColumn(new SortColumn(Column.getColumn("XCCDFProfileMetaData", "PROFILE_ID"), true));
		return summaryQuery;
	}

	/**
	 * Returns one more than the longest chain of parent links above any rule's group. It returns 1
	 * when no rule's group has a parent, and 2 when some group has a parent but no parent has one
	 * of its own. Each pass adds another parent join and queries again, opening a fresh connection
	 * each time, until a query returns no rows.
	 */
	public int maximumNumberOfGroupLevels() {
		Connection connection = null;
		DataSet dataSet = null;
		int result = 1;
		try {

			SelectQuery levelsQuery = new SelectQueryImpl(Table.getTable("XCCDFRules"));
			levelsQuery.addJoin(new Join("XCCDFRules", "XCCDFGroupChildren", new String[] { "GROUP_ID" },
					new String[] { "GRP_CHILDREN_ID" }, "XCCDFRules", "LevelGroupChildren" + result, Join.INNER_JOIN));
			levelsQuery.addSelectColumn(Column.getColumn("XCCDFRules", "RULE_ID"));

			// Each pass adds one more parent-group join until no rule is nested that deep
			while (true) {
				connection = RelationalAPI.getInstance().getConnection();
				dataSet = RelationalAPI.getInstance().executeQuery(levelsQuery, connection);
				if (!dataSet.next()) {
					break;
				}
				result++;
				connection.close();
				dataSet.close();
				// The new alias joins the previous alias's GROUP_ID to the next child entry,
				// extending the chain one parent further up.
				levelsQuery.addJoin(new Join("XCCDFRules", "XCCDFGroupChildren", new String[] { "GROUP_ID" },
						new String[] { "GRP_CHILDREN_ID" }, "LevelGroupChildren" + (result - 1),
						"LevelGroupChildren" + result, Join.INNER_JOIN));
			}
		} catch (final Exception ex) {
			logger.log(Level.SEVERE, "Exception while maximum number of levels" + ex);
			throw new RuntimeException(ex);
		} finally {
			try {
				if (dataSet != null) {
					dataSet.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (final Exception ex) {
				logger.log(Level.WARNING, "exception while closing connection", ex);
			}
		}
		return result;
	}

	/**
	 * Adds one "key   :   value" line with the key in bold; a document error is only logged, so
	 * the export goes on without that line.
	 */
	public void paragraphRendering(Document document, String filter, String key) {
		try {
			Paragraph paragraph = new Paragraph();
			paragraph.add(new Chunk(key + "   :   ", boldFont));
			paragraph.add(new Chunk(filter, normalFont));
			paragraph.setSpacingBefore(5);
			paragraph.setSpacingAfter(5);
			document.add(paragraph);
		} catch (DocumentException ex) {
			logger.log(Level.WARNING, "documentException while rendering paragraph : " + ex);

		}
	}

	/**
	 * Returns the group's name and the resource's name, IP, OS name and platform under fixed keys.
	 * The query has no criteria, so the two ids are matched in memory against the returned rows.
	 * Any exception is logged, and the map comes back holding only the keys set before it.
	 */
	public HashMap<String, String> getResourceDetails(Long grpResourceId, Long resourceId) throws DataAccessException {

		HashMap<String, String> resourceDetails = new HashMap<String, String>();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
			query.addJoin(new Join("Resource", "ResourceMACIP", new String[] { "RESOURCE_ID" },
					new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
			query.addJoin(new Join("ResourceMACIP", "Computer", new String[] { "RESOURCE_ID" },
					new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));

			query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
			query.addSelectColumn(Column.getColumn("Resource", "NAME"));
			query.addSelectColumn(Column.getColumn("ResourceMACIP", "RESOURCE_ID"));
			query.addSelectColumn(Column.getColumn("ResourceMACIP", "IP_ADDRESS"));
			query.addSelectColumn(Column.getColumn("Computer", "RESOURCE_ID"));
			query.addSelectColumn(Column.getColumn("Computer", "OS_NAME"));
			query.addSelectColumn(Column.getColumn("Computer", "OS_PLATFORM"));
			DataObject resourceObject = SyMUtil.getPersistence().get(query);
			if (!resourceObject.isEmpty()) {
				Criteria criteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), grpResourceId,
						QueryConstants.EQUAL);
				Row row = resourceObject.getRow("Resource", criteria);
				String cgName = (String) row.get("NAME");
				resourceDetails.put("cgName", cgName);

				criteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
				row = resourceObject.getRow("Resource", criteria);
				String resName = (String) row.get("NAME");
				resourceDetails.put("resName", resName);

				// The criterion built for resourceId is reused to pick that resource's IP row and
				// computer row.
				row = resourceObject.getRow("ResourceMACIP", criteria);
				String ipAddress = (String) row.get("IP_ADDRESS");
				resourceDetails.put("ipAddress", ipAddress);

				row = resourceObject.getRow("Computer", criteria);
				String osName = (String) row.get("OS_NAME");
				int osPlatform = (int) row.get("OS_PLATFORM");
				// Codes 1, 2 and 3 map to their labels, and any other code keeps the "Windows"
				// label, while platformID always holds the raw code.
				String platform = "Windows";
				if (osPlatform == this.WINDOWS) {
					platform = "Windows";
				} else if (osPlatform == this.MAC) {
					platform = "Mac";
				} else if (osPlatform == this.LINUX) {
					platform = "Linux";
				}
				resourceDetails.put("osName", osName);
				resourceDetails.put("platformID", String.valueOf(osPlatform));
				resourceDetails.put("platformStr", platform);

			}

		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception while fetching the resource details", ex);

		}
		return resourceDetails;
	}

	/**
	 * Same export as getSummaryViewDetails but without the profile condition, so rule results from
	 * every profile of this collection and resource are written and sorted by profile.
	 */
	public void getProfileBenchMarkDetails(SXSSFWorkbook workbook, SXSSFSheet sheet, XSSFCellStyle cellStyle,
			String cgName, String resName, String ipAddress, String osName, String platform, Long collectionId,
			Long resourceId, String filter) {
		Connection connection = null;
		DataSet dataSet = null;
		try {
			SelectQuery summaryQuery = new SelectQueryImpl(Table.getTable("XCCDFRuleResult"));

			summaryQuery.addJoin(new Join("XCCDFRuleResult", "XCCDFRules", new String[] { "RULE_ID" },
					new String[] { "RULE_ID" }, Join.INNER_JOIN));
			summaryQuery.addJoin(new Join("XCCDFRules", "XCCDFGroupRuleExtendedInfo", new String[] { "RULE_ID" },
					new String[] { "ITEM_ID" }, Join.INNER_JOIN));
			summaryQuery.addJoin(new Join("XCCDFRules", "XCCDFCommonItemProperties", new String[] { "RULE_ID" },
					new String[] { "ITEM_ID" }, "XCCDFRules", "ruleProperties", Join.INNER_JOIN));
			summaryQuery.addJoin(new Join("XCCDFRules", "XCCDFCommonItemProperties", new String[] { "GROUP_ID" },
					new String[] { "ITEM_ID" }, "XCCDFRules", "LEVEL1", Join.INNER_JOIN));
			summaryQuery.addJoin(new Join("XCCDFCommonItemProperties", "XCCDFGroups", new String[] { "ITEM_ID" },
					new String[] { "GROUP_ID" }, "LEVEL1", "XCCDFGroups", Join.INNER_JOIN));
			summaryQuery.addJoin(new Join("XCCDFGroups", "CISPolicyDetails", new String[] { "POLICYID" },
					new String[] { "POLICYID" }, Join.INNER_JOIN));

			Criteria joinCriteria = new Criteria(Column.getColumn("XCCDFPolicyToProfiles", "POLICYID"),
					Column.getColumn("CISPolicyDetails", "POLICYID"), QueryConstants.EQUAL);
			joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("XCCDFPolicyToProfiles", "PROFILE_ID"),
					Column.getColumn("XCCDFRuleResult", "PROFILE_ID"), QueryConstants.EQUAL));
			summaryQuery.addJoin(new Join("CISPolicyDetails", "XCCDFPolicyToProfiles", joinCriteria, Join.INNER_JOIN));

			summaryQuery.addJoin(new Join("XCCDFPolicyToProfiles", "XCCDFProfileMetaData",
					new String[] { "PROFILE_ID" }, new String[] { "PROFILE_ID" }, Join.INNER_JOIN));
			summaryQuery.addSelectColumn(Column.getColumn("CISPolicyDetails", "POLICYNAME"));
			summaryQuery.addSelectColumn(Column.getColumn("XCCDFProfileMetaData", "TITLE"));

			// The level count sets the column offsets that fetchDataSetValues reads, so it must be
			// computed before the level joins are added.
			int maximumGroupLevels = maximumNumberOfGroupLevels();
			for (int i = 1; i < maximumGroupLevels + 1; i++) {

				summaryQuery.addJoin(new Join("XCCDFCommonItemProperties", "XCCDFGroupChildren",
						new String[] { "ITEM_ID" }, new String[] { "GRP_CHILDREN_ID" }, "LEVEL" + i,
						"CHILDRENLEVEL" + i, Join.LEFT_JOIN));
				summaryQuery.addJoin(new Join("XCCDFGroupChildren", "XCCDFCommonItemProperties",
						new String[] { "GROUP_ID" }, new String[] { "ITEM_ID" }, "CHILDRENLEVEL" + i, "LEVEL" + (i + 1),
						Join.LEFT_JOIN));
				summaryQuery.addSelectColumn(Column.getColumn("LEVEL" + i, "ITEM_IDENTIFIER"));

			}
			summaryQuery.addSelectColumn(Column.getColumn("ruleProperties", "ITEM_IDENTIFIER"));
			summaryQuery.addSelectColumn(Column.getColumn("XCCDFRules", "DESCRIPTION"));
			summaryQuery.addSelectColumn(Column.getColumn("XCCDFGroupRuleExtendedInfo", "RATIONALE"));
			summaryQuery.addSelectColumn(Column.getColumn("XCCDFRules", "FIX_TEXT"));
			summaryQuery.addSelectColumn(Column.getColumn("XCCDFRuleResult", "RESULT"));

			Criteria levelCriteria = new Criteria(Column.getColumn("XCCDFRuleResult", "COLLECTION_ID"), collectionId,
					QueryConstants.EQUAL);
			levelCriteria = levelCriteria.and(new Criteria(Column.getColumn("XCCDFRuleResult", "RESOURCE_ID"),
					resourceId, QueryConstants.EQUAL));

			if (filter == null || filter.length() <= 0 || filter.equalsIgnoreCase("all")
					|| filter.equalsIgnoreCase("undefined")) {
				summaryQuery.setCriteria(levelCriteria);
			} else if (Integer.valueOf(filter).equals(Integer.valueOf(3))) {
				levelCriteria = levelCriteria.and(new Criteria(Column.getColumn("XCCDFRuleResult", "RESULT"),
						new Integer[] { Integer.valueOf(2), Integer.valueOf(3) }, QueryConstants.IN));
				summaryQuery.setCriteria(levelCriteria);

			} else if (Integer.valueOf(filter).equals(Integer.valueOf(5))) {
				levelCriteria = levelCriteria.and(new Criteria(Column.getColumn("XCCDFRuleResult", "RESULT"),
						new Integer[] { Integer.valueOf(4), Integer.valueOf(5), Integer.valueOf(6), Integer.valueOf(7),
								Integer.valueOf(8) },
						QueryConstants.IN));
				summaryQuery.setCriteria(levelCriteria);

			} else {
				levelCriteria = levelCriteria.and(new Criteria(Column.getColumn("XCCDFRuleResult", "RESULT"),
						Integer.valueOf(filter), QueryConstants.EQUAL));
				summaryQuery.setCriteria(levelCriteria);
			}
			summaryQuery.addSortColumn(new SortColumn(Column.getColumn("XCCDFProfileMetaData", "PROFILE_ID"), true));

			summaryQuery.addSortColumn(new SortColumn(Column.getColumn("XCCDFGroups", "GROUP_ID"), true));
			summaryQuery.addSortColumn(new SortColumn(Column.getColumn("XCCDFRules", "RULE_ID"), true));
			connection = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(summaryQuery, connection);

			String maskValue = patchConfigUtil.getRedactValue();
			while (dataSet.next()) {
				if (!maskValue.isEmpty()) {
					ipAddress = maskValue;
					resName = maskValue;
				}
				HashMap rulesMap = fetchDataSetValues(cgName, resName, ipAddress, osName, platform, dataSet,
						maximumGroupLevels);

				generateRows(workbook, sheet, cellStyle, rulesMap);
			}
			dataSet.close();
			connection.close();
		} catch (final Exception ex) {
			logger.log(Level.SEVERE, "Exception while fetching the profiles benchmarks" + ex);
			throw new RuntimeException(ex);
		} finally {
			try {
				if (dataSet != null) {
					dataSet.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (final Exception ex) {
				logger.log(Level.WARNING, "exception while closing connection", ex);
			}
		}

	}

	/**
	 * Writes one row of fourteen cells, columns 0 to 13, in the same order as generateHeaders. A
	 * failure is logged and the row left partly filled, and startRow has already advanced by then.
	 */
	public void generateRows(SXSSFWorkbook workbook, SXSSFSheet sheet, XSSFCellStyle cellStyle, HashMap rulesMap) {
		try {
			int rowCell = 0;
			// Post-increment claims the current row index and moves the shared counter on for the
			// next call.
			SXSSFRow row = sheet.createRow(startRow++);
			String cgName = (String) rulesMap.get("cgName");
			settingRowCellData(rowCell++, row, cellStyle, cgName);

			String resName = (String) rulesMap.get("resName");
			settingRowCellData(rowCell++, row, cellStyle, resName);

			String ipAddress = (String) rulesMap.get("ipAddress");
			settingRowCellData(rowCell++, row, cellStyle, ipAddress);

			String osName = (String) rulesMap.get("osName");
			settingRowCellData(rowCell++, row, cellStyle, osName);

			String platform = (String) rulesMap.get("platform");
			settingRowCellData(rowCell++, row, cellStyle, platform);

			String profileTitle = (String) rulesMap.get("profileTitle");
			settingRowCellData(rowCell++, row, cellStyle, profileTitle);

			String mainGroup = (String) rulesMap.get("mainGroup");
			settingRowCellData(rowCell++, row, cellStyle, mainGroup);

			String subGroup = (String) rulesMap.get("subGroup");
			settingRowCellData(rowCell++, row, cellStyle, subGroup);

			String subSectionGroup = (String) rulesMap.get("subSectionGroup");
			settingRowCellData(rowCell++, row, cellStyle, subSectionGroup);

			String ruleName = (String) rulesMap.get("ruleName");
			settingRowCellData(rowCell++, row, cellStyle, ruleName);

			String ruleSummary = (String) rulesMap.get("ruleSummary");
			settingRowCellData(rowCell++, row, cellStyle, ruleSummary);

			String ruleRationale = (String) rulesMap.get("ruleRationale");
			settingRowCellData(rowCell++, row, cellStyle, ruleRationale);

			String ruleFix = (String) rulesMap.get("ruleFix");
			settingRowCellData(rowCell++, row, cellStyle, ruleFix);

			String status = (String) rulesMap.get("status");
			SXSSFCell cell;
			// The plain status cell is written first, then replaced below by a copy that carries
			// the coloured status style.
			if (status.length() > 0) {
				cell = row.createCell((short) rowCell);
				cell.setCellValue(status);
				cell.setCellStyle(cellStyle);
			} else {
				cell = row.createCell((short) rowCell);
				cell.setCellStyle(cellStyle);
			}
			// A new style is created for each row, filled white and then recoloured by the status
			// text, which is matched without regard to case. Text that matches none of the cases
			// stays white.
			XSSFCellStyle statusStyle = (XSSFCellStyle) workbook.createCellStyle();
			statusStyle.setWrapText(true);
			statusStyle.setAlignment(HorizontalAlignment.CENTER);
			statusStyle.setVerticalAlignment(VerticalAlignment.CENTER);
			statusStyle.setFillForegroundColor(IndexedColors.WHITE.getIndex());
					

			if (status.equalsIgnoreCase("Passed")) {
				statusStyle.setFillForegroundColor(IndexedColors.GREEN.getIndex());
			} else if (status.equalsIgnoreCase("Failed")) {
				statusStyle.setFillForegroundColor(IndexedColors.DARK_RED.getIndex());
			} else if (status.equalsIgnoreCase("Unknown")) {
				statusStyle.setFillForegroundColor(IndexedColors.GREY_80_PERCENT.getIndex());
			} else if (status.equalsIgnoreCase("Error")) {
				statusStyle.setFillForegroundColor(IndexedColors.RED.getIndex());
			} else if (status.equalsIgnoreCase("Not Applicable")) {
				statusStyle.setFillForegroundColor(IndexedColors.BLACK.getIndex());
			} else if (status.equalsIgnoreCase("Unscored")) {
				statusStyle.setFillForegroundColor(IndexedColors.LIGHT_BLUE.getIndex());
			} else if (status.equalsIgnoreCase("Informational")) {
				statusStyle.setFillForegroundColor(IndexedColors.YELLOW.getIndex());
			} else if (status.equalsIgnoreCase("Fixed")) {
				statusStyle.setFillForegroundColor(IndexedColors.LIGHT_GREEN.getIndex());
			}
			// A solid fill pattern is needed for the foreground colour to show in the cell.
			statusStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			
			cell.setCellValue(status);
			cell.setCellStyle(statusStyle);

		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception while generating rows of xlsx sheet", ex);
		}
	}

	/**
	 * Puts text into column j with the given style; an empty string still gets a styled blank
	 * cell, and a null value throws inside and is only logged, so no cell is created.
	 */
	public void settingRowCellData(int j, SXSSFRow row, XSSFCellStyle cellStyle, String rowCellData) {
		try {
			if (rowCellData.length() > 0) {
				SXSSFCell cell = row.createCell((short) j);
				cell.setCellValue(rowCellData);
				cell.setCellStyle(cellStyle);
			} else {
				SXSSFCell cell = row.createCell((short) j);
				cell.setCellStyle(cellStyle);
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while setting row data value" + ex);
		}
	}

	/**
	 * Turns one row of the spreadsheet query into the key map that generateRows reads. Columns 3
	 * to 2+n hold the group levels from innermost to outermost, followed by the rule identifier,
	 * description, rationale, fix and result. An exception is logged, and the map is returned with
	 * whatever it already held.
	 */
	public HashMap fetchDataSetValues(String cgName, String resName, String ipAddress, String osName, String platform,
			DataSet dataSet, int maximumGroupLevels) {
		Stack<String> stack = new Stack<String>();
		HashMap rulesMap = new HashMap();

		try {
			rulesMap.put("cgName", cgName);

			rulesMap.put("resName", resName);

			rulesMap.put("ipAddress", ipAddress);

			rulesMap.put("osName", osName);

			rulesMap.put("platform", platform);

			String policyName = (String) dataSet.getValue(1);
			String title = (String) dataSet.getValue(2);

			policyName = policyName.replaceAll("_", " ");

			title = policyName.split("-xccdf.xml")[0] + " " + title;
			rulesMap.put("profileTitle", title);

			// Levels are pushed from innermost to outermost, skipping nulls, so popping gives the
			// outermost group first.
			for (int i = 3; i < 3 + maximumGroupLevels; i++) {
				if (dataSet.getValue(i) != null) {
					stack.push((String) dataSet.getValue(i));
				}
			}
			// The outermost group becomes mainGroup and the next one subGroup. Any further levels
			// are joined outer to inner with " >>> ". For levels A, B, C and D from inner to
			// outer, the result is main D, sub C and subsection "B >>> A".
			if (!stack.empty()) {
				String groupName = stack.pop();
				groupName = groupName.split("_group_")[1].replaceAll("_", " ");
				rulesMap.put("mainGroup", groupName);
			}

			if (!stack.empty()) {
				String subGroupName = stack.pop();
				subGroupName = subGroupName.split("_group_")[1].replaceAll("_", " ");
				rulesMap.put("subGroup", subGroupName);
			}

			StringBuilder sb = new StringBuilder();
			if (!stack.empty()) {
				String subSection = stack.pop();
				subSection = subSection.split("_group_")[1].replaceAll("_", " ");
				sb.append(subSection);
			}

			while (!stack.empty()) {
				sb.append(" >>> ");
				String groupSection = stack.pop();
				groupSection = groupSection.split("_group_")[1].replaceAll("_", " ");
				sb.append(groupSection);
			}
			// subSectionGroup is always set, as an empty string when the rule sits in two levels
			// or fewer.
			String subBenchMarkGroup = sb.toString();
			rulesMap.put("subSectionGroup", subBenchMarkGroup);

			String ruleName = (String) dataSet.getValue(3 + maximumGroupLevels);
			ruleName = ruleName.split("_rule_")[1].replaceAll("_", " ").replaceFirst(" ", ". ");
			rulesMap.put("ruleName", ruleName);

			String desc = (String) dataSet.getValue(4 + maximumGroupLevels);
			desc = desc.replaceAll("\\\\n", "");
			desc = desc.replaceAll("\\\\r", "");
			desc = desc.replaceAll("code_block", "code_block text--red");
			desc = desc.replaceAll("xhtml:a ", "xhtml:a class=\\\"anchor-text\\\" ");
			desc = desc.replaceAll("<[^>]*>", "");
			rulesMap.put("ruleSummary", desc);

			String rationale = (String) dataSet.getValue(5 + maximumGroupLevels);
			rationale = rationale.replaceAll("\\\\n", "");
			rationale = rationale.replaceAll("\\\\r", "");
			rationale = rationale.replaceAll("code_block", "code_block text--red");
			rationale = rationale.replaceAll("xhtml:a ", "xhtml:a class=\\\"anchor-text\\\" ");
			rationale = rationale.replaceAll("<[^>]*>", "");
			rulesMap.put("ruleRationale", rationale);

			String fix = (String) dataSet.getValue(6 + maximumGroupLevels);
			fix = fix.replaceAll("\\\\n", "");
			fix = fix.replaceAll("\\\\r", "");
			fix = fix.replaceAll("code_block", "code_block text--red");
			fix = fix.replaceAll("xhtml:a ", "xhtml:a class=\\\"anchor-text\\\" ");
			fix = fix.replaceAll("<[^>]*>", "");
			rulesMap.put("ruleFix", fix);

			// The result code comes from column 7+n, and the service adds its display text under
			// "status".
			Integer status = (Integer) dataSet.getValue(7 + maximumGroupLevels);
			rulesMap = ComplianceDataService.getInstance().getXCCDFResultText(rulesMap, status);
		} catch (final Exception ex) {
			logger.log(Level.SEVERE, "Exception while fetching the dataSet values" + ex);
		}
		return rulesMap;
	}

	/**
	 * Sets widths for the fourteen columns that generateRows fills, in POI's units of 1/256 of a
	 * character width.
	 */
	public void generateSheets(SXSSFSheet sheet) {
		try {
			
			sheet.setColumnWidth(0, 5000);
			sheet.setColumnWidth(1, 5000);
			sheet.setColumnWidth(2, 5000);
			sheet.setColumnWidth(3, 6000);
			sheet.setColumnWidth(4, 5000);
			sheet.setColumnWidth(5, 10000);
			sheet.setColumnWidth(6, 10000);
			sheet.setColumnWidth(7, 9000);
			sheet.setColumnWidth(8, 10000);
			sheet.setColumnWidth(9, 10000);
			sheet.setColumnWidth(10, 15000);
			sheet.setColumnWidth(11, 15000);
			sheet.setColumnWidth(12, 15000);
			sheet.setColumnWidth(13, 5000);
			
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception while setting the sheet column width", ex);
		}
	}

	/**
	 * Writes the bold, centred header row at the current startRow and advances it, so it must run
	 * before any data rows. The fourteen localised labels sit in the same column order as
	 * generateRows.
	 */
	public void generateHeaders(SXSSFWorkbook workbook, SXSSFSheet sheet) {
		try {
			XSSFCellStyle style = workbook.getXSSFWorkbook().createCellStyle();
			style.setWrapText(true);
		    style.setAlignment(HorizontalAlignment.CENTER);
		    style.setVerticalAlignment(VerticalAlignment.CENTER);

			 org.apache.poi.ss.usermodel.Font font = workbook.createFont();
		      font.setBold(true);
		      style.setFont(font);
			SXSSFRow row = sheet.createRow(startRow++);
			int j = 0;
			SXSSFCell cell = row.createCell((short) j++);
			cell.setCellValue(I18N.getMsg("dc.rep.pdf.cg_name", new Object[0]));
			cell.setCellStyle(style);

			cell = row.createCell((short) j++);
			cell.setCellValue(I18N.getMsg("dc.compliance.export.target", new Object[0]));
			cell.setCellStyle(style);

			cell = row.createCell((short) j++);
			cell.setCellValue(I18N.getMsg("dc.common.IP_ADDRESS", new Object[0]));
			cell.setCellStyle(style);

			cell = row.createCell((short) j++);
			cell.setCellValue(I18N.getMsg("dc.common.OPERATING_SYSTEM", new Object[0]));
			cell.setCellStyle(style);

			cell = row.createCell((short) j++);
			cell.setCellValue(I18N.getMsg("dc.som.allSoMComputers.os_platform", new Object[0]));
			cell.setCellStyle(style);

			cell = row.createCell((short) j++);
			cell.setCellValue(I18N.getMsg("dc.compliance.export.profile", new Object[0]));
			cell.setCellStyle(style);

			cell = row.createCell((short) j++);
			cell.setCellValue(I18N.getMsg("dc.common.Policy_NAME", new Object[0]));
			cell.setCellStyle(style);

			cell = row.createCell((short) j++);
			cell.setCellValue(I18N.getMsg("dc.compliance.export.group", new Object[0]));
			cell.setCellStyle(style);

			cell = row.createCell((short) j++);
			cell.setCellValue(I18N.getMsg("dc.compliance.export.sub_group", new Object[0]));
			cell.setCellStyle(style);

			cell = row.createCell((short) j++);
			cell.setCellValue(I18N.getMsg("dc.common.RULE_NAME", new Object[0]));
			cell.setCellStyle(style);

			cell = row.createCell((short) j++);
			cell.setCellValue(I18N.getMsg("dc.compliance.export.rule_summary", new Object[0]));
			cell.setCellStyle(style);

			cell = row.createCell((short) j++);
			cell.setCellValue(I18N.getMsg("dc.compliance.export.rule_rationale", new Object[0]));
			cell.setCellStyle(style);

			cell = row.createCell((short) j++);
			cell.setCellValue(I18N.getMsg("dc.compliance.export.rule_fix", new Object[0]));
			cell.setCellStyle(style);

			cell = row.createCell((short) j);
			cell.setCellValue(I18N.getMsg("dc.compliance.export.status", new Object[0]));
			cell.setCellStyle(style);

		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception while generating headers for the sheet", ex);
		}
	}
}
