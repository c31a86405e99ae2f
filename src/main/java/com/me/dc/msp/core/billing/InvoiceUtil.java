/*
 * Builds a customer's billing invoice as a PDF in memory, then either returns it for download or
 * saves it and queues it as an email attachment. getPDFContent queries the selected billing
 * records together with their plan, customer and address rows. It then lays out a provider header,
 * a customer block and one charge table per billing record. When any record counted computers,
 * servers or mobile devices, it adds detail pages listing them per billing period. Building the
 * PDF also stores consolidation mode, customer name, bill number and display dates in instance
 * fields, which getFileName and the mail body read afterwards, so the PDF must be built before
 * either is used.
 */
package com.me.dc.msp.core.billing;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.webclient.common.FileUploadUtil;
import com.adventnet.sym.webclient.reports.DCPDFTheme;
import com.adventnet.sym.webclient.reports.PDFUtil;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.me.dc.integration.mdm.mdmactions.ComputerAction;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.mailmanager.MailDetails;
import com.me.devicemanagement.framework.server.rebrand.core.RebrandUtil;
import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances carry the state of the last invoice they built, so one instance should build a PDF and
 * then name or mail that same PDF before it builds another.
 */
public class InvoiceUtil {

    private static Logger logger = Logger.getLogger("CustomerLogger");
    /**
     * Base font that PDFUtil picks for the locale; every font field below derives from it, so all
     * invoice text shares its glyph coverage.
     */
    private BaseFont basefont = PDFUtil.getBaseFontForLocale();
    /**
     * Shared by all instances; its selector processes every string that goes into a cell, and
     * getPDFContent calls includeFonts on it before each build.
     */
    private static final DCPDFTheme theme = new DCPDFTheme();
    /**
     * In this PDF library a style of 1 is bold and 0 is normal; the first number is the size in
     * points.
     */
    private Font black_bold_12 = new Font(basefont, 12, 1, Color.black);
    private Font black_bold_9_8 = new Font(basefont, 9.8f, 1, Color.black);
    private Font black_normal_9_8 = new Font(basefont, 9.8f, 0, Color.black);
    private Font black_bold_8 = new Font(basefont, (float) 8, 1, Color.black);
    private Font black_normal_9 = new Font(basefont, 9, 0, Color.black);
    /**
     * Colors are packed RGB integers; header rows and odd detail rows use the first, plain cells
     * and even detail rows the second.
     */
    private Color odd_row_blue = new Color(0xf9f9f9);
    private Color even_row_blue = new Color(0xffffff);
    private Color white = new Color(0xffffff);
    /**
     * Border color passed to every getTableCell call and to the boxed frames around the device
     * lists.
     */
    private Color table_border = new Color(0xe0e0e0);
    /**
     * Set by getPDFContent to true when more than one billing ID is requested; it selects the
     * per-record bill header layout, the fixed file name and the consolidated email body.
     */
    private boolean isConsolidated = false;
    /**
     * Bill number of a single invoice, copied from BILL_NO; it stays -1 until a non-consolidated
     * PDF is built and is read only when building file names.
     */
    private Long invoiceId = -1L;
    /**
     * Customer name from the first queried billing row; getFileName turns each run of spaces into
     * one underscore.
     */
    private String customerName = "";
    /**
     * Indices 0 and 1 are rewritten for every billing row, so they end up holding the last row's
     * period; index 2 is set only when a single invoice is built.
     */
    private String[] emailContentDates = {"", "", ""}; //1st Index - Billing Start Date,2nd Index - Billing End Date,3rd Index - Due Date

    /**
     * Builds the PDF, writes it under a billing directory and queues an email with it attached to
     * billingMailAddress. Every failure is logged and swallowed, so the caller cannot tell whether
     * a mail was queued.
     */
    public void sendInvoiceToCustomer(final Long customerId, final Long[] billingIds, final String billingMailAddress) {
        try {
            String dir = System.getProperty("server.home") + File.separator + "webapps" + File.separator + "DesktopCentral" + File.separator + "billing";
            // When isSASAndMSP holds, the file goes under a per-customer client-data path instead
            // of the server's web app folder, and the mail is flagged further down to read
            // attachments with readAttachmentsFromDFS.
            if (CustomerInfoUtil.isSASAndMSP()) {
                dir = File.separator + "client-data" + File.separator + customerId + File.separator + "billing";
            }
            logger.log(Level.INFO, "Start of InvoiceUtil - sendInvoiceToCustomer...");
            // Must run before getFileName and before the body text below, because it sets
            // isConsolidated, customerName, invoiceId and the email dates that they read.
            final ByteArrayOutputStream bos = getPDFContent(customerId, billingIds);
            final String fileName = getFileName();
            if ((fileName != null)) {
                // If the upload checker rejects the name for the pdf type, the thrown exception
                // skips both the file write and the mail; the outer catch only logs it.
                if (FileUploadUtil.hasVulnerabilityInFileName(fileName, "pdf")) {
                    logger.log(Level.WARNING, "InvoiceUtil : Going to reject the file creation {0}", fileName);
                    throw new Exception("Request Refused");
                }
            }
            final String pdfFilePathName = dir + File.separator + fileName;
            try {
                ApiFactory.getFileAccessAPI().writeFile(pdfFilePathName, bos.toByteArray());
                // String.split returns the whole path as a one-element array when the path has no
                // apostrophe; that array becomes the attachment list.
                final String[] attachFile = pdfFilePathName.split("'");
                // Sender display name and address come from the configured mail server properties,
                // not from the customer record.
                Properties smtpProps = ApiFactoryProvider.getMailSettingAPI().getMailServerDetailsProps();
                final String fromName = smtpProps.getProperty("mail.fromName");
                final String fromAddress = smtpProps.getProperty("mail.fromAddress");
                final MailDetails mDetails = new MailDetails(fromAddress, billingMailAddress);
                mDetails.senderDisplayName = fromName;
                mDetails.bodyContent = I18N.getMsg("dc.msp.billing.mail.body_greeting");
                if (CustomerInfoUtil.isSASAndMSP()) {
                    mDetails.additionalParams.put("readAttachmentsFromDFS", Boolean.TRUE);
                }
                // A consolidated mail gets a fixed body. A single invoice fills the message with
                // period start, period end and due date from emailContentDates, then appends a
                // closing line.
                if (isConsolidated) {
                    mDetails.bodyContent += I18N.getMsg("dc.msp.billing.mail.body_consolidated_content");
                } else {
                    mDetails.bodyContent += I18N.getMsg("dc.msp.billing.mail.body_non_consolidated_content", emailContentDates[0], emailContentDates[1], emailContentDates[2]) + I18N.getMsg("dc.msp.billing.mail.body_have_great_service");
                }
                mDetails.subject = I18N.getMsg("dc.msp.billing.mail.subject");
                mDetails.attachment = attachFile;
                mDetails.toAddress = billingMailAddress;
                ApiFactoryProvider.getMailSettingAPI().addToMailQueue(mDetails, 0);
                bos.close();
            } catch (IOException ie) {
                logger.log(Level.WARNING, "InvoiceUtil - sendInvoiceToCustomer : ", ie);
            } finally {
                // Closing a ByteArrayOutputStream has no effect in the JDK, so this close after
                // the one in the try block changes nothing.
                try {
                    bos.close();
                } catch (Exception ie) {
                    logger.log(Level.WARNING, "InvoiceUtil - sendInvoiceToCustomer - close ByteArrayOutputStream", ie);
                }
            }
        } catch (Exception exception) {
            logger.log(Level.WARNING, "InvoiceUtil - sendInvoiceToCustomer : ", exception);
        }
    }

    /**
     * Consolidated PDFs always get one fixed name. A single invoice encodes the customer and bill
     * number: customer "Blue  Sky" with bill 42 gives DCMSP_Blue_Sky_42_Invoice.pdf. Before any
     * PDF is built on this instance, the result is DCMSP__-1_Invoice.pdf.
     */
    public String getFileName() {
        if (isConsolidated) {
            return "Bill_Consolidated.pdf";
        }
        return "DCMSP_" + customerName.replaceAll(" +", "_") + "_" + invoiceId + "_Invoice.pdf";
    }

    /**
     * Returns null only if getPDFContent throws. That happens only for failures before its main
     * try block, such as theme.includeFonts or handler construction. Later failures yield a
     * possibly partial stream instead.
     */
    public ByteArrayOutputStream downloadBillAsPDF(final Long customerId, final Long[] billingIds) {
        ByteArrayOutputStream streamToWritePdf = null;
        try {
            logger.log(Level.INFO, "Start of InvoiceUtil - downloadBillAsPDF...");
            streamToWritePdf = getPDFContent(customerId, billingIds);
        } catch (Exception exception) {
            logger.log(Level.WARNING, "InvoiceUtil - downloadBillAsPDF : CustomerName : ", exception);
        }
        return streamToWritePdf;
    }

    /**
     * Builds the invoice into a new stream. Failures inside the main block are logged and the
     * document is still closed, so the caller can get a partial or empty PDF rather than an
     * exception. As a side effect, it sets the state fields used for the file name and mail body.
     */
    private ByteArrayOutputStream getPDFContent(final Long customerId, final Long[] billingIds) throws Exception {
        logger.log(Level.INFO, "Start of InvoiceUtil - getPDFContent...");
        theme.includeFonts();
        final ComputerManagedDetailsHandler computerManagedDetailsHandler = new ComputerManagedDetailsHandler();
        final BillingOtherAmountsHandler billingOtherAmountsHandler = new BillingOtherAmountsHandler();
        final BillingDateTimeUtils billingDateTimeUtils = new BillingDateTimeUtils();
        final Document document = new Document();
        final ByteArrayOutputStream streamToWritePdf = new ByteArrayOutputStream();
        PdfWriter pdfwriter = null;
        try {
            // One timestamp serves both as the START_DATE filter value and as the end of live
            // counts for periods without an end date, so both use the same instant.
            final Long currentCustomerMilliTime = System.currentTimeMillis();
            // Joins each billing record to its plan mapping, plan, customer and address, so a
            // single query returns every row the header and the charge tables need.
            SelectQuery query = new SelectQueryImpl(Table.getTable("CustomerBillingDetails"));
            query.addJoin(new Join("CustomerBillingDetails", "CustomerPlanMapping", new String[]{"CUSTOMER_PLAN_ID"}, new String[]{"CUSTOMER_PLAN_ID"}, 2));
            query.addJoin(new Join("CustomerPlanMapping", "ServicePlan", new String[]{"PLAN_ID"}, new String[]{"PLAN_ID"}, 2));
            query.addJoin(new Join("CustomerPlanMapping", "CustomerInfo", new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, 2));
            query.addJoin(new Join("CustomerPlanMapping", "CustomerAddress", new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, 2));
            query.addSelectColumn(new Column("CustomerInfo", "CUSTOMER_ID"));
            query.addSelectColumn(new Column("CustomerInfo", "CUSTOMER_NAME"));
            query.addSelectColumn(new Column("CustomerAddress", "CUSTOMER_ID"));
            query.addSelectColumn(new Column("CustomerAddress", "COMPANY_NAME"));
            query.addSelectColumn(new Column("CustomerPlanMapping", "*"));
            query.addSelectColumn(new Column("CustomerBillingDetails", "*"));
            query.addSelectColumn(new Column("ServicePlan", "*"));
            // Rows are ordered by BILL_NO, so in a consolidated PDF the charge tables follow
            // bill-number order.
            final SortColumn column = new SortColumn(new Column("CustomerBillingDetails", "BILL_NO"), true);
            query.addSortColumn(column);
            // Keeps only the requested billing IDs and adds a START_DATE comparison against the
            // current time.
            Criteria checkCriteria = new Criteria(new Column("CustomerBillingDetails", "CUSTOMER_BILLING_ID"), billingIds, 8);
            checkCriteria = checkCriteria.and(new Criteria(new Column("CustomerBillingDetails", "START_DATE"), currentCustomerMilliTime, 6));
            query.setCriteria(checkCriteria);
            // The writer and its page-number event must be set up before document.open; content
            // added afterwards is rendered through that writer into streamToWritePdf.
            pdfwriter = PdfWriter.getInstance(document, streamToWritePdf);
            pdfwriter.setPageEvent(new InvoicePageNumeration());
            document.open();
            // Header order: the provider logo and address, a thin grey rule, then a white spacer,
            // both rules built by getLineTable.
            document.add(this.getProviderDetailsTable());
            document.add(this.getLineTable(new Color(0xe1dede), 0, 1.0f));
            document.add(this.getLineTable(this.white, 0, 2.0f));
            final TimeZone timezone = CustomerInfoUtil.getInstance().getCustomerTimeZone(customerId);
            // Consolidation depends only on how many IDs were requested, not on how many rows
            // matched. Two IDs with only one matching row still get the consolidated layout.
            this.isConsolidated = (billingIds.length > 1);
            Properties customerAndBillDetails = new Properties();
            DataObject dataObject = SyMUtil.getPersistenceLite().get(query);
            Iterator dataItr = dataObject.getRows("CustomerBillingDetails");
            Row customerAddressRow = null;
            Row customerInfoRow = null;
            Row servicePlanRow = null;
            Row customerPlanMappingRow = null;
            Row customerBillingDetailsRow = null;
            // Only the first billing row fills the customer block. With no rows, every Row stays
            // null, customerAndBillDetails stays empty and the charge loop below is skipped.
            if (dataItr.hasNext()) {
                customerBillingDetailsRow = (Row) dataItr.next();
                // The DataObject stores rows per table, so each related row is looked up by key.
                // The plan mapping is found by CUSTOMER_PLAN_ID, then customer info, address and
                // plan through the mapping's CUSTOMER_ID and PLAN_ID.
                Criteria criteria = new Criteria(Column.getColumn("CustomerPlanMapping", "CUSTOMER_PLAN_ID"), customerBillingDetailsRow.get("CUSTOMER_PLAN_ID"), 0);
                customerPlanMappingRow = dataObject.getRow("CustomerPlanMapping", criteria);
                criteria = new Criteria(Column.getColumn("CustomerInfo", "CUSTOMER_ID"), customerPlanMappingRow.get("CUSTOMER_ID"), 0);
                customerInfoRow = dataObject.getRow("CustomerInfo", criteria);
                criteria = new Criteria(Column.getColumn("CustomerAddress", "CUSTOMER_ID"), customerPlanMappingRow.get("CUSTOMER_ID"), 0);
                customerAddressRow = dataObject.getRow("CustomerAddress", criteria);
                criteria = new Criteria(Column.getColumn("ServicePlan", "PLAN_ID"), customerPlanMappingRow.get("PLAN_ID"), 0);
                servicePlanRow = dataObject.getRow("ServicePlan", criteria);
                this.customerName = (String) customerInfoRow.get("CUSTOMER_NAME");
                customerAndBillDetails.put("customerName", this.customerName);
                customerAndBillDetails.put("companyName", customerAddressRow.get("COMPANY_NAME"));
                // A single invoice adds billNo, billDate and dueDate. That raises the property
                // count above two, which makes getCustomerAndBillDetailsTable draw the bill block
                // beside the customer.
                if (!this.isConsolidated) {
                    this.invoiceId = (Long) customerBillingDetailsRow.get("BILL_NO");
                    customerAndBillDetails.put("billNo", String.valueOf(this.invoiceId));
                    Long endDate = (Long) customerBillingDetailsRow.get("END_DATE");
                    Long billDate = (Long) customerBillingDetailsRow.get("BILL_DATE");
                	// The result is read as [bill date, due date], derived from the period,
                	// billing cycle and due days for the customer's time zone; the due date is
                	// also kept for the email body.
                	String[] result = billingDateTimeUtils.getBillAndDueDate(customerId,
                            (Long) customerBillingDetailsRow.get("START_DATE"), 
                            endDate, billDate,
                            (int) customerPlanMappingRow.get("BILLING_CYCLE"), 
                            (int) customerPlanMappingRow.get("DUE_DAYS"), timezone);
                    this.emailContentDates[2] = result[1];
                    customerAndBillDetails.put("billDate", result[0]);
                    customerAndBillDetails.put("dueDate", result[1]);
                } else {
                	// Every consolidated build, whether downloaded or mailed, adds one to the
                	// BillingConsolidatedBillDownloads parameter. An absent value starts at "1",
                	// and a stored "4" becomes "5".
                	String consolidatedDownloads = SoMUtil.getSoMParameter("BillingConsolidatedBillDownloads");
                	if (consolidatedDownloads == null) {
						SoMUtil.updateSoMParameter("BillingConsolidatedBillDownloads", "1");
					} else {
						Long consolidatedDownloadsLng = Long.valueOf(consolidatedDownloads);
						consolidatedDownloadsLng++;
						SoMUtil.updateSoMParameter("BillingConsolidatedBillDownloads", consolidatedDownloadsLng.toString());
					}
                }
            }
            document.add(this.getCustomerAndBillDetailsTable(customerId, customerAndBillDetails));
            document.add(this.getLineTable(this.white, 0, 2.0f));
            document.add(this.getAlignedTextTable(I18N.getMsg("dc.msp.billing.bill_summary"), this.black_bold_12, 8.0f, 0, 1));
            document.add(this.getLineTable(this.white, 0, 2.0f));
            // A one-column outer table holds one cell that wraps the ten-column charge table.
            // setSplitLate(false) lets that big cell break across pages instead of first moving
            // whole to the next page.
            final PdfPTable outerTable = new PdfPTable(1);
            outerTable.setWidthPercentage(100.0f);
            outerTable.setSplitLate(false);
            // Consolidated totals across all billing rows: device charges, non-negative other
            // amounts, and the absolute values of negative other amounts.
            BigDecimal overAllDeviceAmount = new BigDecimal("0.00");
            BigDecimal overAllAdditionalAmount = new BigDecimal("0.00");
            BigDecimal overAllDiscountAmount = new BigDecimal("0.00");
            // All billing rows append their tables into this single ten-column table; the wrapping
            // cell is created now but gets its colspan and border inside the loop.
            final PdfPTable servicePlanDetailsTable = new PdfPTable(10);
            final PdfPCell servicePlanDetailsCell = new PdfPCell(servicePlanDetailsTable);
            Long startingPeriod = -1L;
            Long endingPeriod = -1L;
            // Each flag turns true once any period has a non-zero count of that kind, and each
            // true flag adds one detail section after the charge tables.
            boolean hasComputers = false;
            boolean hasMobileDevices = false;
            boolean hasServers = false;
            // Maps each period's end date to its start date for the detail sections. Two rows with
            // the same end date keep only the later row's start.
            final Hashtable<Long, Long> dateHashTable = new Hashtable<Long, Long>();
            boolean isFirstRowProcessed = false;
            // On the first pass the loop uses the row already read above; later passes read the
            // next row and look up its plan mapping and plan again. A null first row skips the
            // loop entirely.
            while (customerBillingDetailsRow != null && (dataItr.hasNext() || !isFirstRowProcessed)) {
                if (isFirstRowProcessed) {
                    customerBillingDetailsRow = (Row) dataItr.next();
                    Criteria criteria = new Criteria(Column.getColumn("CustomerPlanMapping", "CUSTOMER_PLAN_ID"), customerBillingDetailsRow.get("CUSTOMER_PLAN_ID"), 0);
                    customerPlanMappingRow = dataObject.getRow("CustomerPlanMapping", criteria);
                    criteria = new Criteria(Column.getColumn("ServicePlan", "PLAN_ID"), customerPlanMappingRow.get("PLAN_ID"), 0);
                    servicePlanRow = dataObject.getRow("ServicePlan", criteria);
                }
                isFirstRowProcessed = true;
                // Per-row total: the device charges plus this bill's other amounts; it is shown as
                // the row's net amount.
                BigDecimal netAmount = new BigDecimal("0.00");
                final Long startDate = (Long) customerBillingDetailsRow.get("START_DATE");
                Long endDate = (Long) customerBillingDetailsRow.get("END_DATE");
                Long billDate = (Long) customerBillingDetailsRow.get("BILL_DATE");
                final BigDecimal chargePerUnit = (BigDecimal) servicePlanRow.get("COST_PER_UNIT");
                final BigDecimal chargePerMobile = (BigDecimal) servicePlanRow.get("COST_PER_MOBILE");
                final BigDecimal chargePerServer = (BigDecimal) servicePlanRow.get("COST_PER_SERVER");
                // Counts stored on the billing record; they are replaced with live counts below
                // when the period has no end date.
                Long noOfServers = (Long) customerBillingDetailsRow.get("NO_OF_SERVERS_CONSUMED");
                Long noOfComputers = (Long) customerBillingDetailsRow.get("NO_OF_UNITS_CONSUMED");
                Long noOfMobileDevices = (Long) customerBillingDetailsRow.get("NO_OF_MOBILES_CONSUMED");
                final Long currentBillId = (Long) customerBillingDetailsRow.get("CUSTOMER_BILLING_ID");
                final String servicePlanName = (String) servicePlanRow.get("NAME");
                final int paymentCycle = (int) customerPlanMappingRow.get("BILLING_CYCLE");
                // Billing cycle months map to labels: 1 is monthly, 3 quarterly, 6 half yearly,
                // and any other value yearly.
                final String billingCycle = (paymentCycle == 1) ? I18N.getMsg("dc.common.MONTHLY", new Object[0]) : ((paymentCycle == 3) ? I18N.getMsg("dc.msp.billing.Quarterly", new Object[0]) : ((paymentCycle == 6) ? I18N.getMsg("dc.msp.billing.Half_Yearly", new Object[0]) : I18N.getMsg("dc.msp.billing.Yearly", new Object[0])));
                final List otherAmounts = billingOtherAmountsHandler.getOtherAmountsforBillId(currentBillId);
                // In a consolidated PDF each billing row first gets its own line with invoice
                // number, bill date and due date above its charge table.
                if (this.isConsolidated) {
                	String[] result = billingDateTimeUtils.getBillAndDueDate(customerId, startDate, endDate,
                             billDate, paymentCycle,(int) customerPlanMappingRow.get("DUE_DAYS"), timezone);
                    final PdfPTable billDetailsTable = new PdfPTable(9);
                    // Nine widths cover three label/value pairs with two narrow gaps. The gap
                    // cells use border 4, the left-only border in this library, so they draw a
                    // divider between the groups.
                    billDetailsTable.setWidths(new float[]{11.0f, 9.0f, 3.0f, 11.0f, 13.0f, 3.0f, 11.0f, 13.0f, 26.0f});
                    billDetailsTable.addCell(this.getTableCell(I18N.getMsg("dc.msp.billing.invoice_number") + " : ", this.black_bold_9_8, 1, 1, this.even_row_blue, 0, this.table_border, new float[]{1.0f}, 0, 5));
                    billDetailsTable.addCell(this.getTableCell(String.valueOf(customerBillingDetailsRow.get("BILL_NO")), this.black_normal_9_8, 1, 1, this.even_row_blue, 0, this.table_border, new float[]{1.0f}, 0, 5));
                    billDetailsTable.addCell(this.getTableCell("", this.black_normal_9_8, 1, 1, this.even_row_blue, 4, this.table_border, new float[]{1.0f}, 0, 5));
                    billDetailsTable.addCell(this.getTableCell(I18N.getMsg("dc.msp.billing.bill_date") + " : ", this.black_bold_9_8, 1, 1, this.even_row_blue, 0, this.table_border, new float[]{1.0f}, 0, 5));
                    billDetailsTable.addCell(this.getTableCell(result[0], this.black_normal_9_8, 1, 1, this.even_row_blue, 0, this.table_border, new float[]{1.0f}, 0, 5));
                    billDetailsTable.addCell(this.getTableCell("", this.black_normal_9_8, 1, 1, this.even_row_blue, 4, this.table_border, new float[]{1.0f}, 0, 5));
                    billDetailsTable.addCell(this.getTableCell(I18N.getMsg("dc.msp.billing.due_date") + " : ", this.black_bold_9_8, 1, 1, this.even_row_blue, 0, this.table_border, new float[]{1.0f}, 0, 5));
                    billDetailsTable.addCell(this.getTableCell(result[1], this.black_normal_9_8, 1, 1, this.even_row_blue, 0, this.table_border, new float[]{1.0f}, 0, 5));
                    // Eight cells plus one empty cell complete the nine-column row. The wrapping
                    // cell then spans 9 of the 10 charge columns, and the 11 empties finish that
                    // row and add one blank row.
                    this.setEmptyCell(billDetailsTable, 1);
                    final PdfPCell billDetailsCell = new PdfPCell(billDetailsTable);
                    billDetailsCell.setColspan(9);
                    billDetailsCell.setBorder(0);
                    servicePlanDetailsTable.addCell(billDetailsCell);
                    this.setEmptyCell(servicePlanDetailsTable, 11);
                }
                // An end date of -1 marks a period with no stored end. Its computer, server and
                // mobile counts are computed live from the start up to now, and the end becomes
                // the expected cycle end for the display and detail sections.
                if (endDate == -1L) {
                    final JSONObject noOfComputersJSON = computerManagedDetailsHandler.getNoOfServerAndWorkStationsConsumed(customerId, startDate, currentCustomerMilliTime);
                    JSONObject billingDetails = new JSONObject();
                    billingDetails.put("customerID", customerId);
                    billingDetails.put("startTime", startDate);
                    billingDetails.put("endTime", currentCustomerMilliTime);
                    // Mobile device counts come from the modern management API rather than the
                    // computer tables, using the same customer, start and current time.
                    JSONObject noOfMobilesJSON = DCApiFactoryProvider.getDCModernMgmtAPI().computerListener(ComputerAction.GET_DEVICE_COUNT_FOR_BILLING, billingDetails);
                    noOfMobileDevices = noOfMobilesJSON.optLong("noOfDevices");
                    endDate = billingDateTimeUtils.getExpectedEndDateMillis(customerId, startDate, paymentCycle, timezone);
                    noOfComputers = noOfComputersJSON.optLong("WORKSTATION_COUNT");
                    noOfServers = noOfComputersJSON.optLong("SERVER_COUNT");
                }
                // The flags are ORed across rows, so one period with devices is enough to add that
                // section for the whole PDF.
                hasComputers = ((noOfComputers > 0) || hasComputers);
                hasServers = ((noOfServers > 0) || hasServers);
                hasMobileDevices = ((noOfMobileDevices > 0) || hasMobileDevices);
                if (startingPeriod == -1L || startingPeriod > startDate) {
                    startingPeriod = startDate;
                }
                if (endingPeriod == -1L || endingPeriod < endDate) {
                    endingPeriod = endDate;
                }
                // Start and end are formatted in the customer's time zone; the period text puts a
                // line break after "to" so it fits its narrow column.
                this.emailContentDates[0] = billingDateTimeUtils.getDateFromMillisecond(startDate, "MMM dd, YYYY", timezone);
                this.emailContentDates[1] = billingDateTimeUtils.getDateFromMillisecond(endDate, "MMM dd, YYYY", timezone);
                final String billingPeriod = this.emailContentDates[0] + " to \n" + this.emailContentDates[1];
                dateHashTable.put(endDate, startDate);
                final String currency = (String) servicePlanRow.get("CURRENCY");
                // Device charge is the sum of the per-unit cost times count for each kind.
                // Example: 2.00 × 10 computers + 1.50 × 4 mobiles + 5.00 × 2 servers = 20.00 +
                // 6.00 + 10.00 = 36.00.
                final BigDecimal deviceAmount = chargePerUnit.multiply(new BigDecimal(noOfComputers)).add(chargePerMobile.multiply(new BigDecimal(noOfMobileDevices))).add(chargePerServer.multiply(new BigDecimal(noOfServers)));
                netAmount = netAmount.add(deviceAmount);
                overAllDeviceAmount = overAllDeviceAmount.add(deviceAmount);
                // Ten widths match the ten header and value cells added below, and they are
                // reapplied for every row.
                float[] widths1 = {24.0f, 19.0f, 23.0f, 20.0f, 22.0f, 20.0f, 19.0f, 20.0f, 19.0f, 15.5f};
                servicePlanDetailsTable.setWidths(widths1);
                servicePlanDetailsTable.setWidthPercentage(100.0f);
                servicePlanDetailsCell.setColspan(10);
                servicePlanDetailsCell.setBorder(0);
                // Border values are bit sums in this PDF library: top 1, bottom 2, left 4, right
                // 8. For example, 5 is top and left, and 11 is top, bottom and right. These values
                // round the corners of the framed charge block.
                int borderTopLeft = 5;
                int borderTopRight = 9;
                int borderBottomLeft = 6;
                int borderBottomRight = 10;
                int borderTopBottomLeft = 7;
                int borderTopBottomRight = 11;
                // Header row of ten cells. Horizontal alignment 0 is left, 1 center and 2 right;
                // vertical 5 is middle. Count columns are centered, and the amount column is
                // right-aligned with the plan currency in its title.
                servicePlanDetailsTable.addCell(this.getTableCell(I18N.getMsg("dc.msp.billing.billing_period", new Object[0]), this.black_bold_8, 1, 1, this.odd_row_blue, borderTopLeft, this.table_border, new float[]{5.0f}, 0, 5));
                servicePlanDetailsTable.addCell(this.getTableCell(I18N.getMsg("dc.msp.billing.billing_cycle", new Object[0]), this.black_bold_8, 1, 1, this.odd_row_blue, 1, this.table_border, new float[]{5.0f}, 0, 5));
                servicePlanDetailsTable.addCell(this.getTableCell(I18N.getMsg("dc.msp.billing.plan_name", new Object[0]), this.black_bold_8, 1, 1, this.odd_row_blue, 1, this.table_border, new float[]{5.0f}, 0, 5));
                servicePlanDetailsTable.addCell(this.getTableCell(I18N.getMsg("dc.msp.billing.charge_per_computer"), this.black_bold_8, 1, 1, this.odd_row_blue, 1, this.table_border, new float[]{5.0f}, 0, 5));
                servicePlanDetailsTable.addCell(this.getTableCell(I18N.getMsg("dc.msp.billing.no_of_computers"), this.black_bold_8, 1, 1, this.odd_row_blue, 1, this.table_border, new float[]{5.0f}, 1, 5));
                servicePlanDetailsTable.addCell(this.getTableCell(I18N.getMsg("dc.msp.billing.charge_per_server"), this.black_bold_8, 1, 1, this.odd_row_blue, 1, this.table_border, new float[]{5.0f}, 0, 5));
                servicePlanDetailsTable.addCell(this.getTableCell(I18N.getMsg("dc.msp.billing.no_of_servers"), this.black_bold_8, 1, 1, this.odd_row_blue, 1, this.table_border, new float[]{5.0f}, 1, 5));
                servicePlanDetailsTable.addCell(this.getTableCell(I18N.getMsg("dc.msp.billing.charge_per_mobile"), this.black_bold_8, 1, 1, this.odd_row_blue, 1, this.table_border, new float[]{5.0f}, 0, 5));
                servicePlanDetailsTable.addCell(this.getTableCell(I18N.getMsg("dc.msp.billing.no_of_mobile_devices"), this.black_bold_8, 1, 1, this.odd_row_blue, 1, this.table_border, new float[]{5.0f}, 1, 5));
                servicePlanDetailsTable.addCell(this.getTableCell(I18N.getMsg("dc.msp.billing.amount") + "(" + currency + ")", this.black_bold_8, 1, 1, this.odd_row_blue, borderTopRight, this.table_border, new float[]{5.0f}, 2, 5));
                // Value row, matching the header column for column. The middle cells use border 2,
                // bottom only, so a line separates this row from whatever follows.
                servicePlanDetailsTable.addCell(this.getTableCell(billingPeriod, this.black_normal_9, 1, 1, this.even_row_blue, borderBottomLeft, this.table_border, new float[]{5.0f}, 0, 5));
                servicePlanDetailsTable.addCell(this.getTableCell(billingCycle, this.black_normal_9, 1, 1, this.even_row_blue, 2, this.table_border, new float[]{5.0f}, 0, 5));
                servicePlanDetailsTable.addCell(this.getTableCell(servicePlanName, this.black_normal_9, 1, 1, this.even_row_blue, 2, this.table_border, new float[]{5.0f}, 0, 5));
                servicePlanDetailsTable.addCell(this.getTableCell(currency + " " + chargePerUnit.toString(), this.black_normal_9, 1, 1, this.even_row_blue, 2, this.table_border, new float[]{5.0f}, 0, 5));
                servicePlanDetailsTable.addCell(this.getTableCell(noOfComputers.toString(), this.black_normal_9, 1, 1, this.even_row_blue, 2, this.table_border, new float[]{5.0f}, 1, 5));
                servicePlanDetailsTable.addCell(this.getTableCell(currency + " " + chargePerServer.toString(), this.black_normal_9, 1, 1, this.even_row_blue, 2, this.table_border, new float[]{5.0f}, 0, 5));
                servicePlanDetailsTable.addCell(this.getTableCell(noOfServers.toString(), this.black_normal_9, 1, 1, this.even_row_blue, 2, this.table_border, new float[]{5.0f}, 1, 5));
                servicePlanDetailsTable.addCell(this.getTableCell(currency + " " + chargePerMobile.toString(), this.black_normal_9, 1, 1, this.even_row_blue, 2, this.table_border, new float[]{5.0f}, 0, 5));
                servicePlanDetailsTable.addCell(this.getTableCell(noOfMobileDevices.toString(), this.black_normal_9, 1, 1, this.even_row_blue, 2, this.table_border, new float[]{5.0f}, 1, 5));
                servicePlanDetailsTable.addCell(this.getTableCell(deviceAmount.toString(), this.black_normal_9, 1, 1, this.even_row_blue, borderBottomRight, this.table_border, new float[]{5.0f}, 2, 5));
                // Each other amount gets its own row: the description spans nine columns with a
                // left border, and the value sits in the last column with a right border, so the
                // frame stays closed on both sides.
                if (otherAmounts.size() > 0) {
                    for (int i = 0; i < otherAmounts.size(); ++i) {
                        final Map otherAmount = (Map) otherAmounts.get(i);
                        BigDecimal cost = new BigDecimal(otherAmount.get("cost").toString());
                        // A negative cost is shown as "- " followed by its absolute value and
                        // counts toward discounts; zero or positive counts toward additional
                        // charges. For example, -15.00 shows as "- 15.00".
                        final String type = (cost.compareTo(BigDecimal.ZERO) >= 0) ? "" : "- ";
                        cost = cost.abs();
                        if (type.equals("")) {
                            overAllAdditionalAmount = overAllAdditionalAmount.add(cost);
                        } else {
                            overAllDiscountAmount = overAllDiscountAmount.add(cost);
                        }
                        servicePlanDetailsTable.addCell(this.getTableCell(otherAmount.get("amountDesc").toString(), this.black_normal_9, 9, 1, this.even_row_blue, 4, this.table_border, new float[]{5.0f}, 2, 5));
                        servicePlanDetailsTable.addCell(this.getTableCell(type + cost.toString(), this.black_normal_9, 1, 1, this.even_row_blue, 8, this.table_border, new float[]{5.0f}, 2, 5));
                    }
                    // The net amount adds the handler's total for this bill, not a sum of the
                    // costs listed above.
                    final BigDecimal otherAmountTotal = billingOtherAmountsHandler.getOtherAmountsTotalforBillId(currentBillId);
                    netAmount = netAmount.add(otherAmountTotal);
                }
                // Negative net amounts display with a "- " prefix. Example: device 36.00 plus
                // other amounts of -50.00 gives -14.00, shown as "- 14.00".
                final String type = (netAmount.compareTo(BigDecimal.ZERO) >= 0) ? "" : "- ";
                netAmount = netAmount.abs();
                // The net row spans nine columns. Borders 7 and 11 close the framed block on top,
                // bottom and sides.
                servicePlanDetailsTable.addCell(this.getTableCell(I18N.getMsg("dc.msp.billing.net_amount", new Object[0]), this.black_bold_8, 9, 1, this.odd_row_blue, borderTopBottomLeft, this.table_border, new float[]{5.0f}, 2, 5));
                servicePlanDetailsTable.addCell(this.getTableCell(type + netAmount.toString(), this.black_bold_8, 1, 1, this.odd_row_blue, borderTopBottomRight, this.table_border, new float[]{5.0f}, 2, 5));
                // Thirty empty cells add three blank ten-column rows between one billing row's
                // table and the next.
                this.setEmptyCell(servicePlanDetailsTable, 30);
            }
            // The consolidated summary shows total = device + additional - discount. Example:
            // 100.00 + 20.00 - 15.00 = 105.00.
            if (this.isConsolidated) {
                servicePlanDetailsTable.addCell(this.getTableCell(I18N.getMsg("dc.msp.billing.bill_amount"), this.black_bold_8, 9, 1, this.even_row_blue, 0, this.table_border, new float[]{5.0f}, 2, 5));
                servicePlanDetailsTable.addCell(this.getTableCell(overAllDeviceAmount.toString(), this.black_bold_8, 1, 1, this.even_row_blue, 0, this.table_border, new float[]{5.0f}, 2, 5));
                servicePlanDetailsTable.addCell(this.getTableCell(I18N.getMsg("dc.msp.billing.additional_charges"), this.black_bold_8, 9, 1, this.even_row_blue, 0, this.table_border, new float[]{5.0f}, 2, 5));
                servicePlanDetailsTable.addCell(this.getTableCell(overAllAdditionalAmount.toString(), this.black_bold_8, 1, 1, this.even_row_blue, 0, this.table_border, new float[]{5.0f}, 2, 5));
                servicePlanDetailsTable.addCell(this.getTableCell(I18N.getMsg("dc.msp.billing.discounts"), this.black_bold_8, 9, 1, this.even_row_blue, 0, this.table_border, new float[]{5.0f}, 2, 5));
                servicePlanDetailsTable.addCell(this.getTableCell(overAllDiscountAmount.toString(), this.black_bold_8, 1, 1, this.even_row_blue, 0, this.table_border, new float[]{5.0f}, 2, 5));
                servicePlanDetailsTable.addCell(this.getTableCell(I18N.getMsg("dc.msp.billing.total_amount"), this.black_bold_8, 9, 1, this.even_row_blue, 0, this.table_border, new float[]{5.0f}, 2, 5));
                servicePlanDetailsTable.addCell(this.getTableCell(overAllDeviceAmount.add(overAllAdditionalAmount).subtract(overAllDiscountAmount).toString(), this.black_bold_8, 1, 1, this.even_row_blue, 0, this.table_border, new float[]{5.0f}, 2, 5));
            }
            outerTable.addCell(servicePlanDetailsCell);
            document.add(outerTable);
            // Each detail section starts on a new page and covers every period in dateHashTable.
            if (hasComputers) {
                document.newPage();
                document.add(this.getAlignedTextTable(I18N.getMsg("dc.inv.common.COMPUTER_DETAILS"), this.black_bold_12, 3.0f, 0, 5));
                this.setComputerManagedDetail(document, dateHashTable, customerId, false);
            }
            if (hasServers) {
                document.newPage();
                document.add(this.getAlignedTextTable(I18N.getMsg("dc.inv.common.SERVER_DETAILS"), this.black_bold_12, 3.0f, 0, 5));
                this.setComputerManagedDetail(document, dateHashTable, customerId, true);
            }
            if (hasMobileDevices) {
                document.newPage();
                document.add(this.getAlignedTextTable(I18N.getMsg("dc.inv.common.MOBILE_DETAILS"), this.black_bold_12, 3.0f, 0, 5));
                this.setMobileDeviceManagedDetail(document, dateHashTable, customerId);
            }
        } catch (Exception exception) {
            // Any failure after the writer exists is logged here; the finally block still closes
            // the document, so the stream holds whatever was written before the failure.
            logger.log(Level.WARNING, "InvoiceUtil - getPDFContent : customerId : " + customerId, exception);
        } finally {
            try {
                document.close();
                pdfwriter.close();
            } catch (Exception e) {
                logger.log(Level.WARNING, "InvoiceUtil - getPDFContent : ", e);
            }
        }
        return streamToWritePdf;
    }

    /**
     * Adds one table per billing period listing the machines managed in that period, restricted to
     * server or non-server operating systems by isOsServer. Periods with no matching machines get
     * no heading, only an empty outer table. Any exception stops all remaining periods and is only
     * logged.
     */
    private void setComputerManagedDetail(final Document document, final Hashtable<Long, Long> dateHashTable, final Long customerID, final Boolean isOsServer) {
        try {
            ComputerManagedDetailsHandler computerManagedDetailsHandler = new ComputerManagedDetailsHandler();
            BillingDateTimeUtils billingDateTimeUtils = new BillingDateTimeUtils();
            final TimeZone timezone = CustomerInfoUtil.getInstance().getCustomerTimeZone(customerID);
            // The query is built once, and only its criteria are replaced for each period.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ComputerManagedDetails"));
            selectQuery.addJoin(new Join("ComputerManagedDetails", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            selectQuery.addSelectColumn(Column.getColumn("ComputerManagedDetails", "ID"));
            selectQuery.addSelectColumn(Column.getColumn("ComputerManagedDetails", "RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ComputerManagedDetails", "INSTALLED_TIME"));
            selectQuery.addSelectColumn(Column.getColumn("ComputerManagedDetails", "UNINSTALLED_TIME"));
            selectQuery.addSelectColumn(Column.getColumn("ComputerManagedDetails", "BRANCH_OFFICE_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("ComputerManagedDetails", "OS_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("Resource", "NAME"));
            Criteria serverCriteria = null;
            // Periods come out in Hashtable enumeration order, which is not sorted by date.
            final Enumeration enumeration = dateHashTable.keys();
            while (enumeration.hasMoreElements()) {
                final Long endDate = (Long) enumeration.nextElement();
                final Long startDate = dateHashTable.get(endDate);
                final String billingPeriod = billingDateTimeUtils.getDateFromMillisecond(startDate, "MMM dd, YYYY", timezone) + " to " + billingDateTimeUtils.getDateFromMillisecond(endDate, "MMM dd, YYYY", timezone);
                // The handler gives the ComputerManagedDetails IDs that count for this period, and
                // the query fetches only those IDs for this customer.
                ArrayList<Long> list = computerManagedDetailsHandler.computerManagedDetailsList(customerID, startDate, endDate);
                Criteria customerCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0);
                Criteria computerCriteria = new Criteria(Column.getColumn("ComputerManagedDetails", "ID"), list.toArray(new Long[list.size()]), 8);
                // SoMUtil supplies the server or non-server condition on OS_NAME and IS_SERVER_OS,
                // so the computer and server sections never list the same rows.
                if (isOsServer) {
                    serverCriteria = SoMUtil.getInstance().isServerCriteria(Column.getColumn("ComputerManagedDetails", "OS_NAME"), Column.getColumn("ComputerManagedDetails", "IS_SERVER_OS"));
                } else {
                    serverCriteria = SoMUtil.getInstance().isNotServerCriteria(Column.getColumn("ComputerManagedDetails", "OS_NAME"), Column.getColumn("ComputerManagedDetails", "IS_SERVER_OS"));
                }
                selectQuery.setCriteria(customerCriteria.and(computerCriteria).and(serverCriteria));
                DataObject dataObject = SyMUtil.getPersistenceLite().get(selectQuery);
                Iterator dataItr = dataObject.getRows("ComputerManagedDetails");
                int rowCount = 0;
                final PdfPTable computerOutsideTable = new PdfPTable(5);
                final PdfPTable computerTable = new PdfPTable(5);
                final PdfPCell computerDetailCell = new PdfPCell(computerTable);
                while (dataItr.hasNext()) {
                    // The period heading and the header row are added only when the first data row
                    // arrives, so an empty period adds no heading.
                    if (rowCount == 0) {
                        document.add(this.getLineTable(this.white, 0, 4.0f));
                        document.add(this.getAlignedTextTable(I18N.getMsg("dc.msp.billing.billing_period") + " : " + billingPeriod, this.black_normal_9_8, 3.0f, 0, 5));
                        document.add(this.getLineTable(this.white, 0, 4.0f));
                        computerOutsideTable.setWidthPercentage(100.0f);
                        float[] widths1 = {40.0f, 50.0f, 40.0f, 40.0f, 30.0f};
                        computerTable.setWidths(widths1);
                        computerTable.setWidthPercentage(100.0f);
                        computerDetailCell.setColspan(5);
                        // Border 15 is all four sides in this library, so the list is drawn as a
                        // box in the table border color.
                        computerDetailCell.setBorder(15);
                        computerDetailCell.setBorderColor(this.table_border);
                        final Phrase computerNamePhrase = new Phrase();
                        computerNamePhrase.setFont(this.black_bold_9_8);
                        computerNamePhrase.add(theme.getSelector().process(I18N.getMsg("dc.common.COMP_NAME", new Object[0])));
                        final PdfPCell computerCell = new PdfPCell(computerNamePhrase);
                        computerCell.setBackgroundColor(this.odd_row_blue);
                        computerCell.setBorder(0);
                        computerCell.setPadding(6.0f);
                        computerTable.addCell(computerCell);
                        final Phrase osNamePhrase = new Phrase();
                        osNamePhrase.setFont(this.black_bold_9_8);
                        osNamePhrase.add(theme.getSelector().process(I18N.getMsg("dc.common.OS_NAME", new Object[0])));
                        final PdfPCell osCell = new PdfPCell(osNamePhrase);
                        osCell.setBackgroundColor(this.odd_row_blue);
                        osCell.setBorder(0);
                        osCell.setPadding(6.0f);
                        computerTable.addCell(osCell);
                        final Phrase domainNamePhrase = new Phrase();
                        domainNamePhrase.setFont(this.black_bold_9_8);
                        domainNamePhrase.add(theme.getSelector().process(I18N.getMsg("dc.common.DOMAIN_NAME", new Object[0])));
                        final PdfPCell domainCell = new PdfPCell(domainNamePhrase);
                        domainCell.setBackgroundColor(this.odd_row_blue);
                        domainCell.setBorder(0);
                        domainCell.setPadding(6.0f);
                        computerTable.addCell(domainCell);
                        final Phrase remoteOfficePhrase = new Phrase();
                        remoteOfficePhrase.setFont(this.black_bold_9_8);
                        remoteOfficePhrase.add(theme.getSelector().process(I18N.getMsg("dc.common.REMOTE_OFFICE", new Object[0])));
                        final PdfPCell remoteOfficeCell = new PdfPCell(remoteOfficePhrase);
                        remoteOfficeCell.setBackgroundColor(this.odd_row_blue);
                        remoteOfficeCell.setBorder(0);
                        remoteOfficeCell.setPadding(6.0f);
                        computerTable.addCell(remoteOfficeCell);
                        final Phrase agentPhrase = new Phrase();
                        agentPhrase.setFont(this.black_bold_9_8);
                        agentPhrase.add(theme.getSelector().process(I18N.getMsg("xml.som.Agent_Installed_On", new Object[0])));
                        final PdfPCell agentCell = new PdfPCell(agentPhrase);
                        agentCell.setBackgroundColor(this.odd_row_blue);
                        agentCell.setBorder(0);
                        agentCell.setPadding(6.0f);
                        computerTable.addCell(agentCell);
                    }
                    final Row computerManagedDetailsRow = (Row) dataItr.next();
                    final Long resourceID = (Long) computerManagedDetailsRow.get("RESOURCE_ID");
                    Criteria resCriteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceID, 0);
                    // The Resource row for each machine is found in the same DataObject by
                    // RESOURCE_ID, to supply its name and domain.
                    Row resourceRow = dataObject.getRow("Resource", resCriteria);
                    // Row colors alternate, starting with the even color for the first data row.
                    final Color rowColor = (rowCount % 2 == 0) ? this.even_row_blue : this.odd_row_blue;
                    // The agent install time is shown with date and clock time in the customer's
                    // time zone.
                    final String agentInstalledTime = billingDateTimeUtils.getDateFromMillisecond((Long) computerManagedDetailsRow.get("INSTALLED_TIME"), "MMM dd, YYYY h:mm a", timezone);
                    final Phrase resourcePhrase = new Phrase();
                    resourcePhrase.setFont(this.black_normal_9_8);
                    resourcePhrase.add(theme.getSelector().process((String) resourceRow.get("NAME")));
                    final PdfPCell resourceCell = new PdfPCell(resourcePhrase);
                    resourceCell.setBackgroundColor(rowColor);
                    resourceCell.setBorder(0);
                    resourceCell.setPadding(6.0f);
                    computerTable.addCell(resourceCell);
                    final Phrase osServerNamePhrase = new Phrase();
                    osServerNamePhrase.setFont(this.black_normal_9_8);
                    osServerNamePhrase.add(theme.getSelector().process((String) computerManagedDetailsRow.get("OS_NAME")));
                    final PdfPCell osServerNameCell = new PdfPCell(osServerNamePhrase);
                    osServerNameCell.setBackgroundColor(rowColor);
                    osServerNameCell.setBorder(0);
                    osServerNameCell.setPadding(6.0f);
                    computerTable.addCell(osServerNameCell);
                    final Phrase domainPhrase = new Phrase();
                    domainPhrase.setFont(this.black_normal_9_8);
                    domainPhrase.add(theme.getSelector().process((String) resourceRow.get("DOMAIN_NETBIOS_NAME")));
                    final PdfPCell domainNameCell = new PdfPCell(domainPhrase);
                    domainNameCell.setBackgroundColor(rowColor);
                    domainNameCell.setBorder(0);
                    domainNameCell.setPadding(6.0f);
                    computerTable.addCell(domainNameCell);
                    final Phrase remoteOfficeNamePhrase = new Phrase();
                    remoteOfficeNamePhrase.setFont(this.black_normal_9_8);
                    remoteOfficeNamePhrase.add(theme.getSelector().process((String) computerManagedDetailsRow.get("BRANCH_OFFICE_NAME")));
                    final PdfPCell remoteOfficeNameCell = new PdfPCell(remoteOfficeNamePhrase);
                    remoteOfficeNameCell.setBackgroundColor(rowColor);
                    remoteOfficeNameCell.setBorder(0);
                    remoteOfficeNameCell.setPadding(6.0f);
                    computerTable.addCell(remoteOfficeNameCell);
                    final Phrase agentTimePhrase = new Phrase();
                    agentTimePhrase.setFont(this.black_normal_9_8);
                    agentTimePhrase.add(theme.getSelector().process(agentInstalledTime));
                    final PdfPCell agentTimeCell = new PdfPCell(agentTimePhrase);
                    agentTimeCell.setBackgroundColor(rowColor);
                    agentTimeCell.setBorder(0);
                    agentTimeCell.setPadding(6.0f);
                    computerTable.addCell(agentTimeCell);
                    ++rowCount;
                }
                // The outer one-column table wraps the list cell and is added for every period,
                // even one without rows.
                computerOutsideTable.addCell(computerDetailCell);
                document.add(computerOutsideTable);
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "InvoiceUtil - setComputerManagedDetail : ", e);
        }
    }

    /**
     * Adds one six-column device table per billing period, using device details from the modern
     * management API. As with the computer lists, the heading and header row appear only when a
     * period has devices. Any exception ends all remaining periods.
     */
    private void setMobileDeviceManagedDetail(final Document document, final Hashtable<Long, Long> dateHashTable, final Long customerID) {
        try {
            BillingDateTimeUtils billingDateTimeUtils = new BillingDateTimeUtils();
            final TimeZone timezone = CustomerInfoUtil.getInstance().getCustomerTimeZone(customerID);
            final Enumeration enumeration = dateHashTable.keys();
            while (enumeration.hasMoreElements()) {
                final Long endDate = (Long) enumeration.nextElement();
                final Long startDate = dateHashTable.get(endDate);
                final String billingPeriod = billingDateTimeUtils.getDateFromMillisecond(startDate, "MMM dd, YYYY", timezone) + " to " + billingDateTimeUtils.getDateFromMillisecond(endDate, "MMM dd, YYYY", timezone);
                JSONObject billingDetails = new JSONObject();
                billingDetails.put("customerID", customerID);
                billingDetails.put("startTime", startDate);
                billingDetails.put("endTime", endDate);
                // The API receives the customer and the period bounds, and its reply is expected
                // to hold the list under devicesArray.
                JSONObject deviceDataJSON = DCApiFactoryProvider.getDCModernMgmtAPI().computerListener(ComputerAction.GET_DEVICE_DETAILS_FOR_BILLING, billingDetails);
                // getJSONArray throws when the key is missing; the catch then logs and skips every
                // remaining period.
                final JSONArray devicesArray = deviceDataJSON.getJSONArray("devicesArray");
                int rowCount = 0;
                final PdfPTable deviceOutsideTable = new PdfPTable(6);
                final PdfPTable deviceTable = new PdfPTable(6);
                final PdfPCell deviceDetailCell = new PdfPCell(deviceTable);
                for (int deviceCount = 0; deviceCount < devicesArray.length(); ++deviceCount) {
                    // The heading, widths and header row are set up only before the first device,
                    // as in setComputerManagedDetail.
                    if (rowCount == 0) {
                        document.add(this.getLineTable(this.white, 0, 4.0f));
                        document.add(this.getAlignedTextTable(I18N.getMsg("dc.msp.billing.billing_period") + " : " + billingPeriod, this.black_normal_9_8, 3.0f, 0, 5));
                        document.add(this.getLineTable(this.white, 0, 4.0f));
                        deviceOutsideTable.setWidthPercentage(100.0f);
                        float[] widths1 = {35.0f, 35.0f, 35.0f, 30.0f, 35.0f, 35.0f};
                        deviceTable.setWidths(widths1);
                        deviceTable.setWidthPercentage(100.0f);
                        deviceDetailCell.setColspan(6);
                        deviceDetailCell.setBorder(15);
                        deviceDetailCell.setBorderColor(this.table_border);
                        final Phrase deviceNamePhrase = new Phrase();
                        deviceNamePhrase.setFont(this.black_bold_9_8);
                        deviceNamePhrase.add(theme.getSelector().process(I18N.getMsg("dc.common.DEVICE_NAME", new Object[0])));
                        final PdfPCell deviceNameCell = new PdfPCell(deviceNamePhrase);
                        deviceNameCell.setBackgroundColor(this.odd_row_blue);
                        deviceNameCell.setBorder(0);
                        deviceNameCell.setPadding(8.0f);
                        deviceTable.addCell(deviceNameCell);
                        final Phrase imeiPhrase = new Phrase();
                        imeiPhrase.setFont(this.black_bold_9_8);
                        imeiPhrase.add(theme.getSelector().process(I18N.getMsg("dc.mdm.inv.imei", new Object[0])));
                        final PdfPCell imeiCell = new PdfPCell(imeiPhrase);
                        imeiCell.setBackgroundColor(this.odd_row_blue);
                        imeiCell.setBorder(0);
                        imeiCell.setPadding(8.0f);
                        deviceTable.addCell(imeiCell);
                        final Phrase udidPhrase = new Phrase();
                        udidPhrase.setFont(this.black_bold_9_8);
                        udidPhrase.add(theme.getSelector().process(I18N.getMsg("dc.mdm.enroll.UDID", new Object[0])));
                        final PdfPCell udidCell = new PdfPCell(udidPhrase);
                        udidCell.setBackgroundColor(this.odd_row_blue);
                        udidCell.setBorder(0);
                        udidCell.setPadding(8.0f);
                        deviceTable.addCell(udidCell);
                        final Phrase serialNoPhrase = new Phrase();
                        serialNoPhrase.setFont(this.black_bold_9_8);
                        serialNoPhrase.add(theme.getSelector().process(I18N.getMsg("dc.common.SERIAL_NUMBER", new Object[0])));
                        final PdfPCell serialNoCell = new PdfPCell(serialNoPhrase);
                        serialNoCell.setBackgroundColor(this.odd_row_blue);
                        serialNoCell.setBorder(0);
                        serialNoCell.setPadding(8.0f);
                        deviceTable.addCell(serialNoCell);
                        final Phrase enrolledTimePhrase = new Phrase();
                        enrolledTimePhrase.setFont(this.black_bold_9_8);
                        enrolledTimePhrase.add(theme.getSelector().process(I18N.getMsg("dc.msp.billing.device_managed_time", new Object[0])));
                        final PdfPCell enrolledTimeCell = new PdfPCell(enrolledTimePhrase);
                        enrolledTimeCell.setBackgroundColor(this.odd_row_blue);
                        enrolledTimeCell.setBorder(0);
                        enrolledTimeCell.setPadding(8.0f);
                        deviceTable.addCell(enrolledTimeCell);
                        final Phrase unEnrolledTimePhrase = new Phrase();
                        unEnrolledTimePhrase.setFont(this.black_bold_9_8);
                        unEnrolledTimePhrase.add(theme.getSelector().process(I18N.getMsg("dc.msp.billing.device_unmanaged_time", new Object[0])));
                        final PdfPCell unEnrolledTimeCell = new PdfPCell(unEnrolledTimePhrase);
                        unEnrolledTimeCell.setBackgroundColor(this.odd_row_blue);
                        unEnrolledTimeCell.setBorder(0);
                        unEnrolledTimeCell.setPadding(8.0f);
                        deviceTable.addCell(unEnrolledTimeCell);
                    }
                    final JSONObject deviceDetails = devicesArray.getJSONObject(deviceCount);
                    final Color rowColor = (rowCount % 2 == 0) ? this.even_row_blue : this.odd_row_blue;
                    final String deviceName = deviceDetails.optString("device_name");
                    final String udid = deviceDetails.optString("udid");
                    final String serialNo = deviceDetails.optString("sl_no");
                    final String imei = deviceDetails.optString("imei");
                    // optLong returns 0 for a missing time, and the unenrolled column treats any
                    // value that is not positive as still enrolled.
                    final Long enrolledTimeInMillis = deviceDetails.optLong("enrolled_time");
                    final String enrolledTime = billingDateTimeUtils.getDateFromMillisecond(enrolledTimeInMillis, "MMM dd, YYYY h:mm a", timezone);
                    final Long unEnrolledTimeInMillis = deviceDetails.optLong("unenrolled_time");
                    String unEnrolledTime = "--";
                    // A device without a positive unenrolled time shows "--" in that column.
                    if (unEnrolledTimeInMillis > 0) {
                        unEnrolledTime = billingDateTimeUtils.getDateFromMillisecond(unEnrolledTimeInMillis, "MMM dd, YYYY h:mm a", timezone);
                    }
                    final Phrase deviceNamePhrase2 = new Phrase();
                    deviceNamePhrase2.setFont(this.black_normal_9_8);
                    deviceNamePhrase2.add(theme.getSelector().process(deviceName));
                    final PdfPCell deviceNameCell2 = new PdfPCell(deviceNamePhrase2);
                    deviceNameCell2.setBackgroundColor(rowColor);
                    deviceNameCell2.setBorder(0);
                    deviceNameCell2.setPadding(8.0f);
                    deviceTable.addCell(deviceNameCell2);
                    final Phrase imeiPhrase2 = new Phrase();
                    imeiPhrase2.setFont(this.black_normal_9_8);
                    imeiPhrase2.add(theme.getSelector().process(imei));
                    final PdfPCell imeiCell2 = new PdfPCell(imeiPhrase2);
                    imeiCell2.setBackgroundColor(rowColor);
                    imeiCell2.setBorder(0);
                    imeiCell2.setPadding(8.0f);
                    deviceTable.addCell(imeiCell2);
                    final Phrase udidPhrase2 = new Phrase();
                    udidPhrase2.setFont(this.black_normal_9_8);
                    udidPhrase2.add(theme.getSelector().process(udid));
                    final PdfPCell udidCell2 = new PdfPCell(udidPhrase2);
                    udidCell2.setBackgroundColor(rowColor);
                    udidCell2.setBorder(0);
                    udidCell2.setPadding(8.0f);
                    deviceTable.addCell(udidCell2);
                    final Phrase serialNoPhrase2 = new Phrase();
                    serialNoPhrase2.setFont(this.black_normal_9_8);
                    serialNoPhrase2.add(theme.getSelector().process(serialNo));
                    final PdfPCell serialNoCell2 = new PdfPCell(serialNoPhrase2);
                    serialNoCell2.setBackgroundColor(rowColor);
                    serialNoCell2.setBorder(0);
                    serialNoCell2.setPadding(8.0f);
                    deviceTable.addCell(serialNoCell2);
                    final Phrase enrolledTimePhrase2 = new Phrase();
                    enrolledTimePhrase2.setFont(this.black_normal_9_8);
                    enrolledTimePhrase2.add(theme.getSelector().process(enrolledTime));
                    final PdfPCell enrolledTimeCell2 = new PdfPCell(enrolledTimePhrase2);
                    enrolledTimeCell2.setBackgroundColor(rowColor);
                    enrolledTimeCell2.setBorder(0);
                    enrolledTimeCell2.setPadding(8.0f);
                    deviceTable.addCell(enrolledTimeCell2);
                    final Phrase unEnrolledTimePhrase2 = new Phrase();
                    unEnrolledTimePhrase2.setFont(this.black_normal_9_8);
                    unEnrolledTimePhrase2.add(theme.getSelector().process(unEnrolledTime));
                    final PdfPCell unEnrolledTimeCell2 = new PdfPCell(unEnrolledTimePhrase2);
                    unEnrolledTimeCell2.setBackgroundColor(rowColor);
                    unEnrolledTimeCell2.setBorder(0);
                    unEnrolledTimeCell2.setPadding(8.0f);
                    deviceTable.addCell(unEnrolledTimeCell2);
                    ++rowCount;
                }
                deviceOutsideTable.addCell(deviceDetailCell);
                document.add(deviceOutsideTable);
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "InvoiceUtil - setMobileDeviceManagedDetail : ", e);
        }
    }

    /**
     * Builds one styled cell from text. The padding array can hold one value for all sides, or
     * three: left, right, and a value shared by top and bottom. Border and alignment use this
     * library's numeric constants.
     */
    private PdfPCell getTableCell(String value, final Font font, final int colspan, final int rowspan, final Color backgroundColor, final int border, final Color borderColor, final float[] padding, final int hAlignment, final int vAlignment) {
        final Phrase phrase = new Phrase();
        phrase.setFont(font);
        phrase.add(theme.getSelector().process(value));
        final PdfPCell cell = new PdfPCell(phrase);
        cell.setColspan(colspan);
        cell.setRowspan(rowspan);
        cell.setBackgroundColor(backgroundColor);
        cell.setHorizontalAlignment(hAlignment);
        cell.setVerticalAlignment(vAlignment);
        cell.setBorder(border);
        cell.setBorderColor(borderColor);
        // Any array longer than one is read at indices 0 to 2, so it must hold at least three
        // values.
        if (padding.length > 1) {
            cell.setPaddingLeft(padding[0]);
            cell.setPaddingRight(padding[1]);
            cell.setPaddingTop(padding[2]);
            cell.setPaddingBottom(padding[2]);
        } else {
            cell.setPadding(padding[0]);
        }
        return cell;
    }

    /**
     * Returns a one-column full-width table holding one borderless text cell. The padding is
     * applied on all sides and then zeroed on the aligned side, so left-aligned text sits flush
     * with the page margin.
     */
    private PdfPTable getAlignedTextTable(final String text, final Font font, final float padding, final int hAlignment, final int vAlignment) {
        final PdfPTable textTable = new PdfPTable(1);
        textTable.setWidthPercentage(100.0f);
        final Phrase phrase = new Phrase();
        phrase.setFont(font);
        phrase.add(theme.getSelector().process(text));
        final PdfPCell cell = new PdfPCell(phrase);
        cell.setPadding(padding);
        // An alignment of 0 means left; any other value clears the right padding instead.
        if (hAlignment == 0) {
            cell.setPaddingLeft(0.0f);
        } else {
            cell.setPaddingRight(0.0f);
        }
        cell.setHorizontalAlignment(hAlignment);
        cell.setVerticalAlignment(vAlignment);
        cell.setBorder(0);
        textTable.addCell(cell);
        return textTable;
    }

    /**
     * A full-width table with one empty cell whose background and border share one color. The
     * padding sets its height, so it serves as a spacer when white and as a rule when grey.
     */
    private PdfPTable getLineTable(final Color color, final int border, final float padding) {
        final PdfPTable lineTable = new PdfPTable(1);
        lineTable.setWidthPercentage(100.0f);
        final PdfPCell emptyCell = new PdfPCell(new Phrase(""));
        emptyCell.setBackgroundColor(color);
        emptyCell.setBorder(border);
        emptyCell.setBorderColor(color);
        emptyCell.setPadding(padding);
        lineTable.addCell(emptyCell);
        return lineTable;
    }

    /**
     * Appends cellCount borderless empty cells, all sharing the same cell object, to fill out
     * rows. The library lays cells out row by row, so these keep later cells in the right columns.
     * Returns the same table for chaining.
     */
    private PdfPTable setEmptyCell(final PdfPTable table, final int cellCount) {
        final Phrase spacePhrase = new Phrase();
        spacePhrase.add(new Chunk("", this.black_bold_12));
        final PdfPCell spaceCell = new PdfPCell(spacePhrase);
        spaceCell.setBorder(0);
        for (int i = 0; i < cellCount; ++i) {
            table.addCell(spaceCell);
        }
        return table;
    }

    /**
     * Loads the logo image into a borderless cell spanning rowspan rows. If loading fails, the
     * default new cell is returned, with rowspan 1 and the library's default border.
     */
    private PdfPCell getLogoCell(final String logoPath, final int rowspan) {
        PdfPCell logoCell = new PdfPCell();
        try {
            Image image = Image.getInstance(logoPath);
            // scaleToFit shrinks the image to fit within 181 by 49 points while keeping its aspect
            // ratio.
            image.scaleToFit(181.0f,49.0f);
            Chunk chunk = new Chunk(image, 0.0f, 0.0f);
            logoCell = new PdfPCell(new Phrase(chunk));
            logoCell.setBorder(0);
            logoCell.setVerticalAlignment(4);
            logoCell.setHorizontalAlignment(0);
            logoCell.setRowspan(rowspan);
            logoCell.setPadding(2.0f);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "InvoiceUtil - getLogoCell : ", ex);
        }
        return logoCell;
    }

    /**
     * Returns address lines, then phone and email. A null customerId reads the provider's rebrand
     * contact details under the EMAIL key; otherwise it reads the customer's details under
     * CUSTOMER_EMAIL. Values that are empty or "--" are skipped. Failures are logged, and whatever
     * text was built so far is returned.
     */
    private String getAddress(Long customerId) {
        String[] requiredProperties = {"DOOR_NO", "STREET", "LANDMARK", "CITY", "STATE", "COUNTRY", "POSTALCODE"};
        StringBuilder address = new StringBuilder();
        try {
            String currentPropertyValue;
            int addressLength;
            Properties addressProperties = new Properties();
            String emailKey;
            if (customerId == null) {
                emailKey = "EMAIL";
                addressProperties.putAll(RebrandUtil.getRebrandCommDetails());
            } else {
                emailKey = "CUSTOMER_EMAIL";
                addressProperties = CustomerInfoUtil.getInstance().getAllDetailsOfCustomer(customerId);
            }
            // Each kept part is followed by ", ", so the parts join into one comma-separated line.
            for (String property : requiredProperties) {
                currentPropertyValue = (String) addressProperties.get(property);
                if (!currentPropertyValue.isEmpty() && !currentPropertyValue.equals("--")) {
                    address.append(currentPropertyValue).append(", ");
                }
            }
            // The trailing ", " becomes a line break. Example: "12, Main St, " has length 13;
            // index 12 (the space) is deleted, then index 11 (the comma) becomes '\n'.
            addressLength = address.length();
            if (addressLength != 0) {
                address.deleteCharAt(addressLength - 1);
                address.setCharAt(addressLength - 2, '\n');
            }
            // A kept landline is followed by " / " and then the email; if the email is skipped,
            // the separator stays at the end.
            String landline = addressProperties.getProperty("LANDLINE");
            if (!landline.isEmpty() && !landline.equals("--")) {
                address.append(landline).append(" / ");
            }
            String email = addressProperties.getProperty(emailKey);
            if (!email.isEmpty() && !email.equals("--")) {
                address.append(email);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "InvoiceUtil - getAddress : ", ex);
        }
        return address.toString();
    }

    /**
     * Three columns: the customer block on the left, an empty middle, and the bill block on the
     * right. The bill block is drawn only when customerAndBillDetails holds more than its two
     * customer entries.
     */
    private PdfPTable getCustomerAndBillDetailsTable(Long customerId, Properties customerAndBillDetails) {
        PdfPTable detailsTable = new PdfPTable(3);
        try {
            detailsTable.setWidths(new float[]{40.0f, 35.0f, 25.0f});
            detailsTable.setWidthPercentage(100.0f);
            PdfPTable customerDetailsTable = new PdfPTable(1);
            String companyName = (String) customerAndBillDetails.get("companyName");
            customerDetailsTable.addCell(this.getTableCell((String) customerAndBillDetails.get("customerName"), this.black_normal_9_8, 1, 1, this.even_row_blue, 0, this.table_border, new float[]{1.0f}, 0, 5));
            // A company name of "--" means none is stored, so that line is left out.
            if (!companyName.equals("--")) {
                customerDetailsTable.addCell(this.getTableCell(companyName, this.black_normal_9_8, 1, 1, this.even_row_blue, 0, this.table_border, new float[]{1.0f}, 0, 5));
            }
            // Three padding values mean left 1, right 1, and 2 for top and bottom; vertical
            // alignment 4 keeps the address at the top of its cell.
            customerDetailsTable.addCell(this.getTableCell(this.getAddress(customerId), this.black_normal_9, 1, 1, this.even_row_blue, 0, this.table_border, new float[]{1.0f, 1.0f, 2.0f}, 0, 4));
            PdfPCell customerDetailsCell = new PdfPCell(customerDetailsTable);
            customerDetailsCell.setBorder(0);
            detailsTable.addCell(customerDetailsCell);
            // Only a single invoice adds billNo, billDate and dueDate, giving five entries. A
            // consolidated build has two, and its empty middle and right columns are filled
            // instead.
            if (customerAndBillDetails.size() > 2) {
                detailsTable = setEmptyCell(detailsTable, 1);
                PdfPTable billDetailsTable = new PdfPTable(3);
                billDetailsTable.setWidths(new float[]{40.0f, 5.0f, 55.0f});
                billDetailsTable.addCell(this.getTableCell(I18N.getMsg("dc.msp.billing.invoice_number", new Object[0]), this.black_normal_9_8, 1, 1, this.even_row_blue, 0, this.table_border, new float[]{3.0f}, 0, 4));
                billDetailsTable.addCell(this.getTableCell(":", this.black_normal_9_8, 1, 1, this.even_row_blue, 0, this.table_border, new float[]{3.0f}, 1, 4));
                billDetailsTable.addCell(this.getTableCell((String) customerAndBillDetails.get("billNo"), this.black_normal_9_8, 1, 1, this.even_row_blue, 0, this.table_border, new float[]{3.0f}, 0, 4));
                billDetailsTable.addCell(this.getTableCell(I18N.getMsg("dc.msp.billing.bill_date", new Object[0]), this.black_normal_9_8, 1, 1, this.even_row_blue, 0, this.table_border, new float[]{3.0f}, 0, 4));
                billDetailsTable.addCell(this.getTableCell(":", this.black_normal_9_8, 1, 1, this.even_row_blue, 0, this.table_border, new float[]{3.0f}, 1, 4));
                billDetailsTable.addCell(this.getTableCell((String) customerAndBillDetails.get("billDate"), this.black_normal_9_8, 1, 1, this.even_row_blue, 0, this.table_border, new float[]{3.0f}, 0, 4));
                billDetailsTable.addCell(this.getTableCell(I18N.getMsg("dc.msp.billing.due_date", new Object[0]), this.black_normal_9_8, 1, 1, this.even_row_blue, 0, this.table_border, new float[]{3.0f}, 0, 4));
                billDetailsTable.addCell(this.getTableCell(":", this.black_normal_9_8, 1, 1, this.even_row_blue, 0, this.table_border, new float[]{3.0f}, 1, 4));
                billDetailsTable.addCell(this.getTableCell((String) customerAndBillDetails.get("dueDate"), this.black_normal_9_8, 1, 1, this.even_row_blue, 0, this.table_border, new float[]{3.0f}, 0, 4));
                PdfPCell billDetailsCell = new PdfPCell(billDetailsTable);
                billDetailsCell.setBorder(0);
                // The bill block cell is copied into a new cell, which takes the table's default
                // border instead of the borderless one set just above.
                detailsTable.addCell(new PdfPCell(billDetailsCell));
            } else {
                detailsTable = setEmptyCell(detailsTable, 2);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "InvoiceUtil - getCustomerAndBillDetailsTable : ", ex);
        }
        return detailsTable;
    }

    /**
     * Provider header: the logo on the left, an empty middle, and the provider address
     * right-aligned. Any failure is logged, and the table is returned as built so far.
     */
    private PdfPTable getProviderDetailsTable() {
        PdfPTable detailsTable = new PdfPTable(3);
        try {
            detailsTable.setWidths(new float[]{40.0f, 20.0f, 40.0f});
            detailsTable.setWidthPercentage(100.0f);
            String logoPath;
            if (CustomerInfoUtil.isSASAndMSP()) {
                // The query string is cut off the web console logo path, and the rest is appended
                // to the client-data or web app base directory to form a file path.
                logoPath = DCMetaDataUtil.getInstance().getClientDataParentDir() + CustomerInfoUtil.getInstance().getRebrandLogoPathForWebConsole().split("\\?")[0];
            } else {
                logoPath = ApiFactoryProvider.getUtilAccessAPI().getServerHome() + "/webapps/DesktopCentral" + CustomerInfoUtil.getInstance().getRebrandLogoPathForWebConsole().split("\\?")[0];
            }
            // The logo and the address each span three rows. Row one takes logo, empty and
            // address; rows two and three each have only the middle column free, so the two
            // trailing empty cells fill them.
            detailsTable.addCell(this.getLogoCell(logoPath, 3));
            detailsTable = setEmptyCell(detailsTable, 1);
            detailsTable.addCell(this.getTableCell(this.getAddress(null), this.black_normal_9, 1, 3, this.even_row_blue, 0, this.table_border, new float[]{2.0f}, 2, 5));
            detailsTable = setEmptyCell(detailsTable, 2);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "InvoiceUtil - getProviderDetailsTable : ", ex);
        }
        return detailsTable;
    }
}
