package com.adventnet.sym.webclient.reports;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.patch.util.PatchConfigUtil;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.adventnet.sym.webclient.inventory.InvPDFUtil;
import com.adventnet.sym.webclient.patch.PatchPDFUtil;
import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import com.me.uems.patch_mgmt.deployment.apd.util.APDPDFUtil;
import com.me.uems.patch_mgmt.deployment.apd.util.APDReportUtil;
import com.me.uems.patch_mgmt.deployment.test_group.util.TGPDFUtil;
import com.me.uems.patch_mgmt.deployment.test_group.util.TestGroupUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The look of the product's PDF reports (iText): the fonts, the colours of header rows and of
 * alternating rows, the title and footer of a report, and its closing copyright line.
 */
public class PDFUtil {

    public static Logger out = Logger.getLogger("PDFLogger");

    public static final Color WHITE = Color.WHITE;
    public static final Color DARK_BLUE = new Color(0x1F, 0x3A, 0x5F);
    public static final Color ROW_HEADER_BLUE = new Color(0x3B, 0x6E, 0xA5);
    public static final Color BLUE_BORDER = new Color(0xA9, 0xC4, 0xE2);
    public static final Color BLUE_STRIP = new Color(0xD6, 0xE4, 0xF2);
    public static final Color BLUE_BACKGROUND = new Color(0xE8, 0xF0, 0xF8);
    public static final Color ODD_ROW_BLUE = new Color(0xF1, 0xF6, 0xFB);
    public static final Color EVEN_ROW_BLUE = Color.WHITE;

    /** Header row colour of tables; a user's theme may change it (setThemeColorValue). */
    public static Color rowheadercolor = ROW_HEADER_BLUE;
    /** Background of the odd rows of tables. */
    public static Color oddrowcolor = new Color(0xF2, 0xF2, 0xF2);

    public static Font black_text_small;
    public static Font black_text_medium;
    public static Font black_text_bold;
    public static Font black_text_heading;
    public static Font white_text_small;
    public static Font copyright_text;

    static {
        setFonts();
    }

    /** The font the reports are written in (Helvetica, Latin text). */
    public static BaseFont getBaseFontForLocale() {
        try {
            return BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, BaseFont.NOT_EMBEDDED);
        } catch (Exception ex) {
            out.log(Level.SEVERE, "The report font cannot be loaded", ex);
            return null;
        }
    }

    /** Sets the report fonts from getBaseFontForLocale. */
    public static void setFonts() {
        BaseFont bf = getBaseFontForLocale();
        black_text_small = new Font(bf, 8f, Font.NORMAL, Color.BLACK);
        black_text_medium = new Font(bf, 9f, Font.NORMAL, Color.BLACK);
        black_text_bold = new Font(bf, 8f, Font.BOLD, Color.BLACK);
        black_text_heading = new Font(bf, 11f, Font.BOLD, Color.BLACK);
        white_text_small = new Font(bf, 8f, Font.NORMAL, Color.WHITE);
        copyright_text = new Font(bf, 7f, Font.NORMAL, Color.GRAY);
    }

    /** The colour of the row after a row of this colour: odd rows and white rows alternate. */
    public static Color getNextColor(Color currentColour) {
        return oddrowcolor.equals(currentColour) ? WHITE : oddrowcolor;
    }

    /** "Copyright (c) year, product" for the end of a report. */
    public static String getCopyrightString() {
        String product = null;
        try {
            product = ProductUrlLoader.getInstance().getValue("displayname");
        } catch (Exception ex) {
            out.log(Level.WARNING, "The product name cannot be read", ex);
        }
        return "Copyright (c) " + Calendar.getInstance().get(Calendar.YEAR) + (product == null ? "" : ", " + product);
    }

    /** Puts the title and description at the top of the report, and page numbers at the foot of each page. */
    public static void setDocumentHeaderAndFooter(String title, String desc, Document document) throws Exception {
        HeaderFooter footer = new HeaderFooter(new Phrase("", black_text_small), true);
        footer.setAlignment(Element.ALIGN_CENTER);
        document.setFooter(footer);
        if (!document.isOpen()) {
            document.open();
        }
        if (title != null) {
            document.add(new Paragraph(title, black_text_heading));
        }
        if (desc != null) {
            document.add(new Paragraph(desc, black_text_small));
        }
        document.add(new Paragraph(" ", black_text_small));
    }

    /**
     * The header of a tool's report: the user's theme colour, the title, then the description and the filters applied,
     * each when given; a header that cannot be written is logged and left out.
     */
    public static void setDocumentHeaderAndFooter(String toolID, Document document, String title, String desc, String filterParams, Long userID, HttpServletRequest request) {
        setThemeColorValue(request, userID);
        try {
            setDocumentHeaderAndFooter(title, desc, document);
            if (filterParams != null && !filterParams.isEmpty()) {
                document.add(new Paragraph(filterParams, black_text_small));
            }
        } catch (Exception ex) {
            out.log(Level.WARNING, "The header of report " + toolID + " cannot be written", ex);
        }
    }

    /** Ends the report with the copyright line. */
    public static void setEndOfDocument(Document document, HttpServletRequest request) throws Exception {
        Paragraph copyright = new Paragraph(getCopyrightString(), copyright_text);
        copyright.setAlignment(Element.ALIGN_CENTER);
        document.add(copyright);
    }

    /** Header rows take the user's theme colour (user parameter PDF_THEME_COLOR, "#rrggbb") when one is set. */
    public static void setThemeColorValue(HttpServletRequest request, Long userID) {
        try {
            String theme = userID == null ? null : SyMUtil.getUserParameter(userID, "PDF_THEME_COLOR");
            rowheadercolor = theme != null && theme.matches("#[0-9a-fA-F]{6}") ? Color.decode(theme) : ROW_HEADER_BLUE;
        } catch (Exception ex) {
            out.log(Level.WARNING, "The theme colour of user " + userID + " cannot be read", ex);
            rowheadercolor = ROW_HEADER_BLUE;
        }
    }

    /**
     * Adds one name and value pair to a section's list, as a Hashtable with PARAMETER_NAME (a
     * message key) and PARAMETER_VALUE; a missing value is shown as "--".
     */
    public static void putHashInList(List list, String parameterName, String parameterValue) {
        Hashtable paramsMap = new Hashtable();
        paramsMap.put("PARAMETER_NAME", parameterName);
        paramsMap.put("PARAMETER_VALUE", parameterValue == null ? "--" : parameterValue);
        list.add(paramsMap);
    }

    /**
     * Completes the logo row of a report's header: the name of the current customer at its right
     * where the server serves several customers, an empty cell otherwise.
     */
    public static PdfPTable addCustomerNameToPDFReport(PdfPTable table) {
        String customerName = "";
        try {
            if (CustomerInfoUtil.getInstance().isMSP()) {
                Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
                String name = CustomerInfoUtil.getInstance().getCustomerNameFromID(customerID);
                customerName = name == null ? "" : name;
            }
        } catch (Exception ex) {
            out.log(Level.WARNING, "The customer name cannot be read for the report header", ex);
        }
        PdfPCell nameCell = new PdfPCell(new Phrase(customerName, black_text_heading));
        nameCell.setBorder(Rectangle.NO_BORDER);
        nameCell.setVerticalAlignment(Element.ALIGN_TOP);
        nameCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        table.addCell(nameCell);
        return table;
    }

    /**
     * Writes the report of the archived packages about to be removed to pdfFile: a title and one
     * row a package. True when the file is written.
     */
    public static Boolean generatePDFForPkgCleanup(ArrayList packages, String pdfFile) {
        Document document = new Document();
        try {
            File file = new File(pdfFile);
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            PdfWriter.getInstance(document, new FileOutputStream(file));
            setDocumentHeaderAndFooter("Archived Packages Report", "Packages under the archived folder that will be removed permanently", document);
            PdfPTable table = new PdfPTable(2);
            table.setWidthPercentage(100);
            table.setWidths(new float[]{1f, 6f});
            PdfPCell numberHeader = new PdfPCell(new Phrase("#", white_text_small));
            numberHeader.setBackgroundColor(rowheadercolor);
            table.addCell(numberHeader);
            PdfPCell packageHeader = new PdfPCell(new Phrase("Package", white_text_small));
            packageHeader.setBackgroundColor(rowheadercolor);
            table.addCell(packageHeader);
            Color rowColor = WHITE;
            for (int i = 0; i < packages.size(); i++) {
                rowColor = getNextColor(rowColor);
                PdfPCell numberCell = new PdfPCell(new Phrase(String.valueOf(i + 1), black_text_small));
                numberCell.setBackgroundColor(rowColor);
                table.addCell(numberCell);
                PdfPCell packageCell = new PdfPCell(new Phrase(String.valueOf(packages.get(i)), black_text_small));
                packageCell.setBackgroundColor(rowColor);
                table.addCell(packageCell);
            }
            document.add(table);
            setEndOfDocument(document, null);
            return Boolean.TRUE;
        } catch (Exception ex) {
            out.log(Level.SEVERE, "The archived packages report cannot be written to " + pdfFile, ex);
            return Boolean.FALSE;
        } finally {
            if (document.isOpen()) {
                document.close();
            }
        }
    }

    /**
     * The report of the view the tool (a report view id) stands for: its title, and its rows as the view's
     * controller and transformers give them for the request.
     */
    public static ByteArrayOutputStream generateDocument(String toolID, Long resourceID, Long userID, HttpServletRequest request) throws Exception {
        return viewDocument(toolID, null, userID, request);
    }

    /**
     * The report of the tool's view for one object the request names (a network device deployment, 1514), its
     * name under the title; an automatic patch deployment task (91000) and a test group (81000) get their own
     * sections: details, targets and deployment status.
     */
    public ByteArrayOutputStream generateDocument(String toolID, Long id, Long userID, HttpServletRequest request, String name) throws Exception {
        if (!"91000".equals(toolID) && !"81000".equals(toolID)) {
            return viewDocument(toolID, name, userID, request);
        }
        Document document = new Document();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        PdfWriter.getInstance(document, stream);
        try {
            String title = String.valueOf(PDFDataUtil.getViewDetails(Integer.parseInt(toolID)).get("TITLE"));
            setDocumentHeaderAndFooter(toolID, document, "null".equals(title) ? name : I18N.getMsg(title, new Object[0]), name, null, userID, request);
            if ("91000".equals(toolID)) {
                Hashtable taskDetails = APDReportUtil.getAPDTaskDetails(id);
                APDPDFUtil apdPDFUtil = new APDPDFUtil();
                apdPDFUtil.setAPDTaskDetails(document, taskDetails);
                apdPDFUtil.setAPDTaskTargetDetails(document, id);
                apdPDFUtil.setAPDTaskDeploymentDetails(document, id, taskDetails);
            } else {
                new PatchPDFUtil().setTGDetails(document, new TestGroupUtil().getTestGroupDetails(id));
                TGPDFUtil tgPDFUtil = new TGPDFUtil();
                tgPDFUtil.setTGSystemDetails(document, id);
                tgPDFUtil.setTGApprovedPatchesDetails(document, id);
                tgPDFUtil.setTGNotApprovedPatchesDetails(document, id);
            }
            setEndOfDocument(document, request);
        } finally {
            document.close();
        }
        return stream;
    }

    /** The report of the tool's view for the request (the reports 52 and 53). */
    public ByteArrayOutputStream createDocument(String toolID, Long resourceID, Long userID, HttpServletRequest request) throws Exception {
        return viewDocument(toolID, null, userID, request);
    }

    /**
     * The details of one computer (inventory, 1140 and 66): its name, the last scan, and the sections of the
     * selected tab (summary, system, hardware, Software, history, Microsoft Store Apps, missingpatches, Virtual
     * Machine Processor, Virtual Machine Memory). With search conditions (1906, from the shares search) only the
     * computer's shares that match them.
     */
    public static ByteArrayOutputStream generateDocument(String toolID, Long resourceID, String selectedTab, Long userID, ArrayList conditions, HttpServletRequest request) throws Exception {
        InvPDFUtil invPDFUtil = new InvPDFUtil();
        Document document = new Document();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        PdfWriter.getInstance(document, stream);
        try {
            setDocumentHeaderAndFooter(toolID, document, invPDFUtil.getSelectedTabName(selectedTab), SYMClientUtil.getNameOfResource(resourceID), null, userID, request);
            String redactStr = new PatchConfigUtil().getRedactValue();
            if (redactStr.equalsIgnoreCase("--")) {
                redactStr = "*****";
            }
            invPDFUtil.setScanTime(resourceID, document, redactStr);
            if (conditions != null) {
                invPDFUtil.setSharesData(document, resourceID, conditions);
            } else if ("summary".equals(selectedTab)) {
                invPDFUtil.setSummaryData(document, resourceID, redactStr);
            } else if ("system".equals(selectedTab)) {
                invPDFUtil.setSystemData(document, resourceID, com.adventnet.sym.server.inventory.InvDBUtil.getOSType(resourceID), redactStr);
            } else if ("hardware".equals(selectedTab)) {
                invPDFUtil.setHardwareData(document, resourceID, redactStr);
            } else if ("Software".equals(selectedTab)) {
                invPDFUtil.setSoftwareData(document, resourceID);
            } else if ("history".equals(selectedTab)) {
                invPDFUtil.setHistoryData(document, resourceID);
            } else if ("Microsoft Store Apps".equals(selectedTab)) {
                invPDFUtil.setMetroAppsData(document, resourceID, redactStr);
            } else if ("missingpatches".equals(selectedTab)) {
                invPDFUtil.setMissingPatchesData(document, resourceID);
            } else if ("Virtual Machine Processor".equals(selectedTab)) {
                invPDFUtil.setVMProcessorData(document, resourceID, redactStr);
            } else if ("Virtual Machine Memory".equals(selectedTab)) {
                invPDFUtil.setVMMemoryData(document, resourceID);
            }
            setEndOfDocument(document, request);
        } finally {
            document.close();
        }
        return stream;
    }

    /** The view's report: title, subtitle when given, and one table of the view's columns and rows. */
    private static ByteArrayOutputStream viewDocument(String toolID, String subTitle, Long userID, HttpServletRequest request) throws Exception {
        Hashtable view = PDFDataUtil.getViewDetails(Integer.parseInt(toolID));
        String viewName = (String) view.get("VIEW_NAME");
        ViewContext viewCtx = viewName == null ? null : ViewContext.getViewContext(viewName, request);
        if (viewCtx == null) {
            throw new IllegalArgumentException("No view stands for report " + toolID);
        }
        JSONObject model = viewCtx.getModel().getController().getModelAsJSON(viewCtx);
        String title = view.get("TITLE") == null ? viewName : I18N.getMsg((String) view.get("TITLE"), new Object[0]);
        Document document = new Document(PageSize.A4.rotate());
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        PdfWriter.getInstance(document, stream);
        try {
            setDocumentHeaderAndFooter(toolID, document, title, subTitle, null, userID, request);
            JSONArray headers = model.getJSONArray("headers");
            JSONArray rows = model.getJSONArray("rows");
            PdfPTable table = new PdfPTable(Math.max(1, headers.length()));
            table.setWidthPercentage(100);
            table.setHeaderRows(1);
            for (int c = 0; c < headers.length(); c++) {
                PdfPCell cell = new PdfPCell(new Phrase(String.valueOf(headers.getJSONObject(c).opt("displayName")), white_text_small));
                cell.setBackgroundColor(rowheadercolor);
                table.addCell(cell);
            }
            Color rowColor = WHITE;
            for (int r = 0; r < rows.length(); r++) {
                rowColor = getNextColor(rowColor);
                JSONObject row = rows.getJSONObject(r);
                for (int c = 0; c < headers.length(); c++) {
                    Object value = row.opt(headers.getJSONObject(c).getString("columnName"));
                    PdfPCell cell = new PdfPCell(new Phrase(value == null || value == JSONObject.NULL ? "" : String.valueOf(value), black_text_small));
                    cell.setBackgroundColor(rowColor);
                    table.addCell(cell);
                }
            }
            if (headers.length() == 0) {
                table.addCell("");
            }
            document.add(table);
            setEndOfDocument(document, request);
        } finally {
            document.close();
        }
        return stream;
    }
}
