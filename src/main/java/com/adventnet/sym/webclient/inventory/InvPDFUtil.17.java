package com.adventnet.sym.webclient.inventory;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.webclient.reports.PDFUtil;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.me.dc.inventory.core.pdf.FontProperties;
import com.me.devicemanagement.framework.server.exception.SyMException;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InvPDFUtil
{

	static Logger out = Logger.getLogger(InvPDFUtil.className);

	private final FontProperties fontProperties = new FontProperties();

	public void groupDetails(String groupID, Document doc)
	{
		try {
			// An empty map comes back for a missing, empty or "0" id or when no group row exists;
			// each value cell then shows the text "null", since string concatenation turns a
			// missing entry into that text.
			LinkedHashMap groupDetails = this.setGroupDescription(groupID);
			PdfPTable pTable = new PdfPTable(1);
			PdfPTable innerTable1 = new PdfPTable(2);
			PdfPCell cell2 = new PdfPCell(
					new Paragraph(I18N.getMsg("dc.rep.viewparams.group_details", new Object[]{}), fontProperties.white_text_small));
			cell2.setBackgroundColor(PDFUtil.rowheadercolor);
			cell2.setBorderColor(PDFUtil.rowheadercolor);
			// The header spans both columns so it sits above the label/value pairs.
			cell2.setColspan(2);
			innerTable1.addCell(cell2);
			// Relative widths, so the label column takes 30% and the value column 70% of the inner
			// table.
			float widths[] = {30.0f, 70.f};
			innerTable1.setWidths(widths);

			PdfPCell cell1 = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.GROUP_NAME", new Object[]{}), PDFUtil.black_text_small));
			cell1.setBorderColor(fontProperties.BLUE_BORDER);
			innerTable1.addCell(cell1);
			cell1 = new PdfPCell(new Paragraph("" + groupDetails.get("dc.common.GROUP_NAME"), PDFUtil.black_text_small));
			cell1.setBorderColor(fontProperties.BLUE_BORDER);
			innerTable1.addCell(cell1);

			cell1 = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.DESCRIPTION", new Object[]{}), PDFUtil.black_text_small));
			// Description and status rows are shaded with oddrowcolor to alternate with the name
			// and SID rows; label and value cells must match.
			cell1.setBackgroundColor(PDFUtil.oddrowcolor);
			cell1.setBorderColor(fontProperties.BLUE_BORDER);
			innerTable1.addCell(cell1);
			cell1 = new PdfPCell(new Paragraph(""
					+ groupDetails.get("dc.common.DESCRIPTION"), PDFUtil.black_text_small));
			cell1.setBorderColor(fontProperties.BLUE_BORDER);
			cell1.setBackgroundColor(PDFUtil.oddrowcolor);
			innerTable1.addCell(cell1);

			cell1 = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.GROUP_SID", new Object[]{}), PDFUtil.black_text_small));
			cell1.setBorderColor(fontProperties.BLUE_BORDER);
			innerTable1.addCell(cell1);
			cell1 = new PdfPCell(new Paragraph("" + groupDetails.get("dc.common.GROUP_SID"), PDFUtil.black_text_small));
			cell1.setBorderColor(fontProperties.BLUE_BORDER);
			innerTable1.addCell(cell1);

			cell1 = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.grp.GROUP_STATUS", new Object[]{}), PDFUtil.black_text_small));
			cell1.setBorderColor(fontProperties.BLUE_BORDER);
			cell1.setBackgroundColor(PDFUtil.oddrowcolor);
			innerTable1.addCell(cell1);
			cell1 = new PdfPCell(new Paragraph(""
					+ groupDetails.get("dc.inv.grp.GROUP_STATUS"), PDFUtil.black_text_small));
			cell1.setBorderColor(fontProperties.BLUE_BORDER);
			cell1.setBackgroundColor(PDFUtil.oddrowcolor);
			innerTable1.addCell(cell1);

			innerTable1.setHorizontalAlignment(Element.ALIGN_LEFT);
			// The two-column table is nested in a one-column table so that full page width and
			// spacing after apply to the whole block.
			pTable.addCell(innerTable1);
			pTable.setWidthPercentage(100);
			pTable.setSpacingAfter(10.0f);
			doc.add(pTable);
		}
		catch (SyMException ex) {
			out.log(Level.SEVERE,
					"Inventory Management : Software Details Export PDF : " + "Exception occured while adding software details", ex);
		}
		catch (DocumentException ex) {
			out.log(Level.SEVERE,
					"Inventory Management : Software Details Export PDF : " + "Exception occured while adding software details", ex);
		}
		catch (Exception ex) {
			out.log(Level.SEVERE,
					"Inventory Management : Software Details Export PDF : " + "Exception occured while adding software details", ex);
		}

	}

	private LinkedHashMap setGroupColumnDetails() throws Exception
	{
		LinkedHashMap hashMap = new LinkedHashMap();
		hashMap.put(I18N.getMsg("dc.common.GROUP_NAME", new Object[]{}), I18N.getMsg("dc.common.GROUP_NAME", new Object[]{}));
		hashMap.put(I18N.getMsg("dc.common.DESCRIPTION", new Object[]{}), I18N.getMsg("dc.common.DESCRIPTION", new Object[]{}));
		hashMap.put(I18N.getMsg("dc.common.GROUP_SID", new Object[]{}), I18N.getMsg("dc.common.GROUP_SID", new Object[]{}));
		hashMap.put(I18N.getMsg("dc.inv.grp.GROUP_STATUS", new Object[]{}), I18N.getMsg("dc.inv.grp.GROUP_STATUS", new Object[]{}));
		return hashMap;
	}

	/**
	 * The map keys are the untranslated message keys, which groupDetails reads back. A non-numeric
	 * id makes Long.valueOf throw, and this method passes that on.
	 */
	private LinkedHashMap setGroupDescription(String groupID) throws Exception
	{

		LinkedHashMap hashMap = new LinkedHashMap();
		if (groupID == null || (groupID.equals("") || (groupID.equals("0")))) {
			return hashMap;
		}
		SelectQuery groupQuery = new SelectQueryImpl(Table.getTable("InvGroups"));
		// comparator 0: equality match on the group id
		Criteria criteria = new Criteria(new Column("InvGroups", "COMPONENT_ID"), Long.valueOf(groupID), 0);
		groupQuery.setCriteria(criteria);
		groupQuery.addSelectColumn(Column.getColumn("InvGroups", "COMPONENT_ID"));
		groupQuery.addSelectColumn(Column.getColumn("InvGroups", "NAME"));
		groupQuery.addSelectColumn(Column.getColumn("InvGroups", "DESCRIPTION"));
		groupQuery.addSelectColumn(Column.getColumn("InvGroups", "SID"));
		groupQuery.addSelectColumn(Column.getColumn("InvGroups", "STATUS"));
		DataObject dataObject = DataAccess.get(groupQuery);
		if (dataObject != null) {
			if (!dataObject.isEmpty()) {
				// Only the first matching row is used.
				Row groupRow = dataObject.getFirstRow("InvGroups");
				if (groupRow != null) {
					hashMap.put("dc.common.GROUP_NAME", groupRow.get("NAME"));
					hashMap.put("dc.common.DESCRIPTION", groupRow.get("DESCRIPTION"));
					hashMap.put("dc.common.GROUP_SID", groupRow.get("SID"));
					hashMap.put("dc.inv.grp.GROUP_STATUS", groupRow.get("STATUS"));
				}
			}

		}
		return hashMap;
	}

	/**
	 * A non-empty redactString replaces value, and an empty one leaves value unchanged. A null
	 * redactString throws.
	 */
	private String maskValuesIfApplicableAndGetResult(String value, String redactString)
	{
		return redactString.isEmpty() ? value : redactString;
	}
}
