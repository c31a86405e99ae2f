/*
 * Writes inventory details into an iText Document as a series of tables. It covers per-computer
 * sections (summary, system, hardware, software, store apps, virtual machines, security, history
 * and missing patches) and single-item sheets for a software, hardware item, policy, metering
 * rule, license or group. Most public writers fetch rows through InvReportsUtil, InvSecurityUtil
 * or direct queries, turn them into label and value cells, and add the finished table to the
 * caller's Document. The PDF therefore follows the order in which the caller invokes them. Fields
 * that can identify users or hosts pass through maskValuesIfApplicableAndGetResult with a
 * caller-supplied redact string.
 */
package com.adventnet.sym.webclient.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.inventory.InvDBUtil;
import com.adventnet.sym.server.inventory.InvUtil;
import com.adventnet.sym.server.patch.util.PatchConfigUtil;
import com.adventnet.sym.webclient.reports.PDFUtil;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.me.dc.common.customcolumn.api.v1.service.CustomColumnCoreService;
import com.me.dc.inventory.core.pdf.FontProperties;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.Utils;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import com.me.dc.common.api.v1.service.CustomDataService;
import java.awt.Color;
import java.util.HashMap;
import com.adventnet.sym.server.inventory.InvSecurityUtil;
import com.adventnet.sym.server.inventory.InvScanSettingsUtil;
import com.lowagie.text.Rectangle;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import java.util.Enumeration;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.sym.server.inventory.BlockExecUtil;
import com.adventnet.sym.server.inventory.InvSWLicenseHandler;
import com.adventnet.sym.server.inventory.InvSWUtils;
import com.lowagie.text.Element;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.sym.server.inventory.InvSWMeteringUtil;
import com.adventnet.sym.webclient.reports.DCPdfDocument;
import com.adventnet.sym.webclient.reports.DCPdfHorizontalSection;
import com.adventnet.sym.webclient.reports.DCPdfVerticalSection;
import com.lowagie.text.Chunk;
import com.lowagie.text.Phrase;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import javax.servlet.http.HttpServletRequest;

/**
 * Writes inventory details of a computer into a PDF document: shares, tab
 * headings, scan time, summary data and custom fields.
 */
public class InvPDFUtil {
    /**
     * Logger name taken from the class itself. It is static, non-final and shared by every
     * instance, and is used only to build the logger on the next line.
     */
    static String className = InvPDFUtil.class.getName();
    /**
     * Shared logger for every section writer. Almost every writer reports its failure here at
     * SEVERE and then returns normally. A section that fails leaves a gap in the PDF while the
     * caller goes on adding the next section, so the log is the only place a missing table is
     * explained.
     */
    static Logger out = Logger.getLogger(className);
    /**
     * Per-instance fonts, colours and border tones: tab titles, white header text, dark blue
     * subtitles, blue borders and the blue heading background. Body text mostly uses the static
     * fonts on PDFUtil instead. Cells here mix both sources, so changing one set does not restyle
     * the whole document.
     */
    private final FontProperties fontProperties = new FontProperties();

    /**
     * Creating an instance is the setup step for everything below. The constructor calls
     * PDFUtil.setFonts so that the static PDFUtil fonts, such as black_text_small and
     * black_text_bold, are ready before any writer reads them. Writers should only be called on an
     * instance built through this constructor.
     */
    public InvPDFUtil() {
        PDFUtil.setFonts();
    }

    /**
     * Writes just the shares section, narrowed by the caller's conditions list, for callers that
     * do not hold a redact string. It resolves the redact value from the patch configuration
     * itself and then delegates all table building to setSystemSharesData. Any failure, including
     * the configuration lookup, is logged and nothing is added.
     */
    public void setSharesData(Document document, Long resourceID, List conditions) {
        out.log(Level.INFO, "In setSharesData method..,");
        try {
            // Reads the configured redact value. A setting of "--", compared ignoring case,
            // becomes five asterisks, and any other value is passed on unchanged. An empty value
            // leaves share names and paths readable; any non-empty value replaces each masked
            // field with that text. A null value throws at equalsIgnoreCase and ends in the catch
            // below.
            String redactStr = new PatchConfigUtil().getRedactValue();
            if (redactStr.equalsIgnoreCase("--")) {
                redactStr = "*****";
            }
            // Forwards the caller's conditions list to the shares query, whereas setSystemData
            // passes null for the same parameter when it builds the full system tab.
            setSystemSharesData(document, resourceID, conditions, redactStr);
        } catch (Exception ex) {
            out.log(Level.WARNING, "Exception while setting the shares data of doc..", ex);
        }
    }

    /**
     * Translates a tab key into its localized heading text. Matching is exact and case-sensitive:
     * "Software" is recognised but "software" is not. Any unmatched key, including null, leaves
     * the result as the empty string. addHeading relies on this, so a heading has visible text
     * only when its argument is one of the nine keys tested here.
     */
    public String getSelectedTabName(String selectedTab) {
        String tabName = "";
        try {
            if ("summary".equals(selectedTab)) {
                tabName = I18N.getMsg("dc.wc.inv.common.Summary_Details",new Object[0]);
            } else if ("system".equals(selectedTab)) {
                tabName = I18N.getMsg("dc.common.SYSTEM_DETAILS",new Object[0]);
            } else if ("hardware".equals(selectedTab)) {
                tabName = I18N.getMsg("dc.wc.inv.common.Hardware_Details",new Object[0]);
            } else if ("Software".equals(selectedTab)) {
                tabName = I18N.getMsg("dc.common.SOFTWARE_INSTALLED",new Object[0]);
            } else if ("history".equals(selectedTab)) {
                tabName = I18N.getMsg("dc.common.HISTORY_DETAILS",new Object[0]);
            } else if ("Microsoft Store Apps".equals(selectedTab)) {
                tabName = I18N.getMsg("dc.inv.common.Metro_Apps",new Object[0]);
            } else if ("missingpatches".equals(selectedTab)) {
                tabName = I18N.getMsg("dc.common.MISSING_PATCHES",new Object[0]);
            }else if ("Virtual Machine Processor".equals(selectedTab)) {
                tabName = I18N.getMsg("dc.common.VM_PROCESSOR", new Object[0]);
            } else if ("Virtual Machine Memory".equals(selectedTab)) {
                tabName = I18N.getMsg("dc.common.VM_MEMORY", new Object[0]);
            }
        } catch (Exception ex) {
            out.log(Level.SEVERE, "Inventory Management : Exception occured :", ex);
        }
        return tabName;
    }

    /**
     * Adds a borderless, shaded information band for one computer: last successful scan, last boot
     * time, the currently logged-on user and, for OS type 1 only, the last logon user. Both user
     * names are masked when a redact string is given. Any failure is logged by one of three
     * handlers with the same message, and the band is then left out entirely.
     */
    public void setScanTime(Long resourceID, Document document, String redactStr) {
        try {
            InvReportsUtil reportsUtil = new InvReportsUtil();
            // Scan status arrives as a Hashtable, and only its LAST_SUCCESSFUL_SCAN entry is used
            // here. The entry is cast to Long, so a value of another type throws
            // ClassCastException and the whole band is skipped.
            Hashtable invScanInfoHash = reportsUtil.getScanStatusInfo(resourceID);
            String scanInfoStr = I18N.getMsg("dc.wc.inv.common.Last_Scan",new Object[0]) + Utils.getEventTime((Long) invScanInfoHash.get("LAST_SUCCESSFUL_SCAN"));
            String userName = reportsUtil.getUserName(resourceID);
            String userInfoStr = I18N.getMsg("dc.wc.inv.common.User_Currently_Logged_on",new Object[0]) + maskValuesIfApplicableAndGetResult(userName, redactStr);
            // The OS type decides the column count so that every row of the band is full. iText
            // does not draw a row whose columns are not all filled, so the number of cells added
            // below must be a multiple of the count chosen here.
            int osType = InvDBUtil.getOSType(resourceID);
            PdfPTable pTable = null;
            // Type 1 adds four cells (scan, boot, user, last logon) to two columns, giving two
            // full rows. Every other type adds three cells to three columns, giving one row.
            // Adding or removing a cell means revisiting both branches and the conditional cell
            // further down.
            if (osType == 1) {
                pTable = new PdfPTable(2);
            } else {
                pTable = new PdfPTable(3);
            }
            PdfPCell cell = new PdfPCell(new Paragraph(scanInfoStr, fontProperties.black_text_medium));
            cell.setColspan(1);
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            cell.setBorder(0);
            pTable.addCell(cell);
            // Boot time comes from SoMUtil as a timestamp and is formatted with the same
            // Utils.getEventTime used for the scan time, so both entries read alike. It is never
            // masked.
            String lastBootTime = Utils.getEventTime(SoMUtil.getInstance().getLastBootUpTime(resourceID));
            String lastBootTimeInfo = I18N.getMsg("dc.common.LAST_BOOTUP_TIME", new Object[0]) + ": " + lastBootTime;
            cell = new PdfPCell(new Paragraph(lastBootTimeInfo, fontProperties.black_text_medium));
            cell.setColspan(1);
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            cell.setBorder(0);
            pTable.addCell(cell);
            cell = new PdfPCell(new Paragraph(userInfoStr, fontProperties.black_text_medium));
            cell.setColspan(1);
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            cell.setBorder(0);
            pTable.addCell(cell);
            // The fourth cell is added only for OS type 1, matching the 2-column layout chosen
            // above. In a 3-column table it would start an incomplete second row.
            if (osType == 1) {
                String lastLogonUser = InvUtil.getLastLogonUserForComputer(resourceID);
                String lastLogonInfoStr = I18N.getMsg("dc.inv.views.common.Last_Logon_User", new Object[0]) + ": " + maskValuesIfApplicableAndGetResult(lastLogonUser, redactStr);
                cell = new PdfPCell(new Paragraph(lastLogonInfoStr, fontProperties.black_text_medium));
                cell.setColspan(1);
                cell.setBackgroundColor(PDFUtil.oddrowcolor);
                cell.setBorder(0);
                pTable.addCell(cell);
            }
            // Full width with 5 points below, so the band sits close to the section that follows
            // it.
            pTable.setWidthPercentage(100);
            pTable.setSpacingAfter(5);
            document.add(pTable);
        } catch (DocumentException ex) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting scan time", ex);
        } catch (SyMException ex) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting scan time", ex);
        } catch (Exception ex) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting scan time", ex);
        }
    }

    /**
     * Adds a section heading as a full-width, borderless table with one blue-filled cell. The text
     * is getSelectedTabName(selectedTab), so only the keys recognised there produce visible text;
     * any other argument yields an empty blue bar. The security writers repeat this same style
     * inline when they build their own heading.
     */
    public void addHeading(Document document, String selectedTab) {
        try {
            PdfPTable pTable = new PdfPTable(1);
            String tabName = getSelectedTabName(selectedTab);
            PdfPCell cell = new PdfPCell(new Paragraph(tabName, fontProperties.tab_title));
            cell.setBackgroundColor(fontProperties.BLUE_BACKGROUND);
            cell.setColspan(1);
            cell.setBorder(0);
            // Extra bottom padding keeps the title text off the lower edge of the filled cell.
            cell.setPaddingBottom(5f);
            pTable.addCell(cell);
            pTable.setWidthPercentage(100);
            // Ten points above separate the heading from the previous section. Five points below
            // bring the section's first table close to it.
            pTable.setSpacingBefore(10);
            pTable.setSpacingAfter(5);
            document.add(pTable);
        } catch (DocumentException ex) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while adding heading", ex);
        } catch (Exception ex) {
            // The generic handler includes the tab key in its message, so a failure can be traced
            // to the section that requested the heading.
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception while adding heading for " + selectedTab, ex);
        }
    }

    /**
     * Builds the summary tab: heading, general info, the paired OS and asset tables, hardware
     * summary, computer custom fields and user-defined custom fields, in that order. All data is
     * gathered first into detailHash, diskHash and processorList, and the writers only read from
     * them. Each writer catches its own failures, so one broken table does not stop the next.
     */
    public void setSummaryData(Document document, Long resourceID, String redactStr) {
        try {
            // The argument is already localized text, not a tab key. addHeading turns it into
            // heading text only through getSelectedTabName's exact matching.
            addHeading(document, I18N.getMsg("dc.wc.inv.common.summary",new Object[0]));
            Hashtable detailHash = new Hashtable();
            InvReportsUtil reportsUtil = new InvReportsUtil();
            // Each InvReportsUtil call receives detailHash and its return value replaces it, so
            // entries from every step are available together afterwards. setGeneralInfo,
            // setOSAndAssetSummary and setHardwareSummary then read keys such as
            // GENERAL_Resource__NAME, HARDWARE_COUNT, TOTAL_SW_COUNT and MISSING_PATCH_COUNT from
            // the result.
            detailHash = reportsUtil.getComputerInfo(resourceID, detailHash);
            detailHash = reportsUtil.getSoftwareInfo(resourceID, detailHash);
            detailHash = reportsUtil.getHardwareCount(resourceID.longValue(), detailHash);
            detailHash = reportsUtil.getMissingPatchInfo(resourceID, detailHash);
            // Disk totals stay in their own table and reach only setHardwareSummary, where
            // totalSize, freeSpace and usedSpace fill the disk space message.
            Hashtable diskHash = reportsUtil.getDiskInfo(resourceID);
            List processorList = new ArrayList();
            // Processor entries are Hashtables read for HW_NAME when setHardwareSummary joins
            // processor names. The list size also becomes the count shown in the processor label.
            processorList = reportsUtil.getProcessorInfo(resourceID);
            detailHash = reportsUtil.getHardwareCount(resourceID.longValue(), detailHash);
            // FINE-level dumps of the collected tables help trace missing values without appearing
            // at default log levels.
            out.log(Level.FINE, "Inventory Management : Computer Details Export PDF : detailhash for summary info" + detailHash);
            out.log(Level.FINE, "diskhash for summary info" + diskHash);
            out.log(Level.FINE, "Finished Executing InventoryComputerDetails.getSummaryDetails()");
            // The display order of the summary tab is exactly the order of these five calls. Each
            // call adds its own table to the document before the next call runs.
            setGeneralInfo(detailHash, document, redactStr);
            setOSAndAssetSummary(detailHash, document, redactStr);
            setHardwareSummary(detailHash, diskHash, processorList, document, redactStr);
            // Computer custom details come from CustomDataService and user-defined fields from
            // CustomColumnCoreService. Both are queried by resource id rather than read from
            // detailHash.
            setCustomComputerDetails(resourceID, document, redactStr);
            setCustomFieldsData(resourceID, document, redactStr);

        } catch (SyMException ex) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting summary data", ex);
        } catch (Exception ex) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception while setting summary details ", ex);
        }
    }

    /**
     * Builds one Hashtable per custom column of tableName, pairing column metadata with this
     * computer's stored value. Each entry carries display name, value, data type, description,
     * default, size limit, column name, extended type, PII flag, creator and a localized
     * input-format label. Any failure is logged, and the list built so far, possibly empty, is
     * returned.
     */
    public ArrayList getCustomFields(String tableName, Long resourceID) {
        ArrayList customFields = new ArrayList();
        try {
            // Localized labels for the four extended types CHAR, INTEGER, BOOLEAN and FILE. Any
            // other extended type appears by its raw name in the inputFormat entry.
            Hashtable inputFormat = new Hashtable();
            inputFormat.put("CHAR", I18N.getMsg("dc.customColumn.dataType_CHAR",new Object[0]));
            inputFormat.put("INTEGER", I18N.getMsg("dc.customColumn.dataType_INT",new Object[0]));
            inputFormat.put("BOOLEAN", I18N.getMsg("dc.customColumn.dataType_BOOLEAN",new Object[0]));
            inputFormat.put("FILE", I18N.getMsg("dc.customColumn.dataType_File",new Object[0]));
            JSONArray customFieldsMetaData = getCustomFieldsMetaData(tableName);
            // Null when the computer has no ManagedComputerCustomFields row or the read failed. In
            // that case every field falls back to its metadata default.
            Row managedComputerCustomFieldRow = getManagedComputerCustomFieldRow(resourceID);
            for (int i = 0; i < customFieldsMetaData.length(); i++) {
                // Metadata objects come from getCustomFieldsMetaData, so the keys read below are
                // the ones set there.
                JSONObject customField = (JSONObject) customFieldsMetaData.get(i);
                Hashtable hashtable = new Hashtable();
                // JSONObject.get throws when a key is absent. Metadata built without an extension
                // row has no extendedDataType, so such a column stops the loop, and the catch
                // returns the fields gathered before it.
                String extendedDatatype = customField.get("extendedDataType").toString();
                hashtable.put("displayName", customField.get("displayName"));
                // Value precedence: the stored column value when the row exists and that column is
                // non-null, otherwise the metadata default, which is "--" for a column without
                // one. For example, no stored row and no default gives "--", while a stored 5
                // gives 5 whatever the default says.
                hashtable.put("value", managedComputerCustomFieldRow != null ? ((managedComputerCustomFieldRow.get(((String) customField.get("columnName"))) == null) ? customField.get("defaultValue") : managedComputerCustomFieldRow.get(((String) customField.get("columnName")))) : customField.get("defaultValue"));
                hashtable.put("dataType", customField.get("dataType"));
                hashtable.put("description", customField.get("description"));
                hashtable.put("defaultValue", customField.get("defaultValue"));
                hashtable.put("maxAllowedSize", customField.get("maxAllowedSize"));
                hashtable.put("columnName", customField.get("columnName"));
                hashtable.put("extendedDataType", extendedDatatype);
                // These keys are also read with get, which throws for a key never stored. org.json
                // also drops a key whose put value was null, so a null size or display name in the
                // metadata has the same effect.
                hashtable.put("isPIIColumn", customField.get("isPIIColumn"));
                hashtable.put("addedBy", customField.get("addedBy"));
                hashtable.put("inputFormat", inputFormat.containsKey(extendedDatatype) ? inputFormat.get(extendedDatatype) : extendedDatatype);
                customFields.add(hashtable);
            }
        } catch (Exception e) {
            out.log(Level.SEVERE, "Exception while getting custom fields for the given resource ", e);
        }
        return customFields;
    }

    /**
     * Returns the ManagedComputerCustomFields row for one resource, or null when none exists or
     * the read fails. Comparator 0 is the equality match, as noted in setGroupDescription. If
     * several rows matched, getRow would hand back just one of them.
     */
    private Row getManagedComputerCustomFieldRow(Long resourceID) {
        Row row = null;
        try {
            DataObject dataObject = DataAccess.get("ManagedComputerCustomFields", new Criteria(Column.getColumn("ManagedComputerCustomFields", "RESOURCE_ID"), resourceID, 0));
            // A null or empty DataObject leaves row as null, which getCustomFields treats as
            // having no stored values.
            if (dataObject != null && !dataObject.isEmpty()) {
                row = dataObject.getRow("ManagedComputerCustomFields");
            }
        } catch (DataAccessException e) {
            out.log(Level.SEVERE, "Exception while getting custom field row for the given resource ", e);
        }
        return row;
    }

    /**
     * Reads column metadata for a table by joining TableDetails, ColumnDetails, the column
     * extension table and the login table. Returns one JSON object per ColumnDetails row with
     * name, data type, description, default, size and display name, plus extended type, PII flag
     * and creator name when present. Errors are logged, and the objects gathered so far are
     * returned.
     */
    private JSONArray getCustomFieldsMetaData(String tableName) {
        JSONArray customFieldsMetaData = new JSONArray();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("TableDetails"));
        // ColumnDetails joins on TABLE_ID, the extension on COLUMN_ID, and the login table on
        // ADDED_BY matched to LOGIN_ID, so that the creator's login name can be shown.
        selectQuery.addJoin(new Join("TableDetails", "ColumnDetails", new String[]{"TABLE_ID"}, new String[]{"TABLE_ID"}, 2));
        selectQuery.addJoin(new Join("ColumnDetails", "ColumnDetailsExtn", new String[]{"COLUMN_ID"}, new String[]{"COLUMN_ID"}, 1));
        selectQuery.addJoin(new Join("ColumnDetailsExtn", "AaaLogin", new String[]{"ADDED_BY"}, new String[]{"LOGIN_ID"}, 1));
        // Selects every column of every joined table, so all rows needed later are present in the
        // single DataObject fetched below.
        selectQuery.addSelectColumn(new Column(null, "*"));
        // Filters on the requested TABLE_NAME, combined with AND to a second criterion on
        // COLUMN_NAME against RESOURCE_ID.
        Criteria criteria = new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), tableName, 0, Boolean.FALSE);
        criteria = criteria.and(new Criteria(Column.getColumn("ColumnDetails", "COLUMN_NAME"), "RESOURCE_ID", 1, Boolean.FALSE));
        selectQuery.setCriteria(criteria);
        try {
            DataObject dataObject = DataAccess.get(selectQuery);
            if (dataObject != null && !dataObject.isEmpty()) {
                // Iterates ColumnDetails rows only. The extension and login rows are found per
                // column inside the same DataObject, without another query.
                Iterator iterator = dataObject.getRows("ColumnDetails");
                while (iterator.hasNext()) {
                    Row columnRow = (Row) iterator.next();
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("columnName", columnRow.get("COLUMN_NAME"));
                    jsonObject.put("dataType", columnRow.get("DATA_TYPE"));
                    // A missing description or default becomes "--", so consumers always get
                    // non-null text under these two keys.
                    jsonObject.put("description", columnRow.get("COLUMN_DESC") == null ? "--" : columnRow.get("COLUMN_DESC"));
                    jsonObject.put("defaultValue", columnRow.get("DEFAULT_VALUE") == null ? "--" : columnRow.get("DEFAULT_VALUE"));
                    jsonObject.put("maxAllowedSize", columnRow.get("MAX_SIZE"));
                    jsonObject.put("displayName", columnRow.get("DISPLAY_NAME"));
                    // Finds this column's extension row by COLUMN_ID inside the already-fetched
                    // result.
                    Row columnDetailsExtn = dataObject.getRow("ColumnDetailsExtn", new Criteria(Column.getColumn("ColumnDetailsExtn", "COLUMN_ID"), columnRow.get("COLUMN_ID"), 0));
                    // Without an extension row the object lacks extendedDataType, isPIIColumn and
                    // addedBy. Without a login row it lacks only addedBy.
                    if (columnDetailsExtn != null) {
                        jsonObject.put("extendedDataType", columnDetailsExtn.get("EXTENDED_DATA_TYPE_NAME"));
                        jsonObject.put("isPIIColumn", columnDetailsExtn.get("IS_PII"));
                        Row loginRow = dataObject.getRow("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), columnDetailsExtn.get("ADDED_BY"), 0));
                        if (loginRow != null) {
                            jsonObject.put("addedBy", loginRow.get("NAME"));
                        }
                    }
                    customFieldsMetaData.put(jsonObject);
                }
            }
        } catch (Exception e) {
            out.log(Level.SEVERE, "Exception while getting custom field meta information for the given resource ", e);
        }
        return customFieldsMetaData;
    }

    /**
     * Adds the user-defined custom fields table for a computer: a header spanning both columns,
     * then one label/value row per field from CustomColumnCoreService. Nothing is added when the
     * list is empty, so the section disappears instead of showing an empty table.
     */
    private void setCustomFieldsData(Long resourceID, Document document, String redactStr) {
        try {
            // Each element is a Hashtable read for displayName, value and isPIIColumn.
            ArrayList customFieldsList = new CustomColumnCoreService().getCustomFields("ManagedComputerCustomFields", "RESOURCE_ID", resourceID);
            if ((customFieldsList.size() > 0)) {
                // Relative widths 35:65 give 35% of the width to labels and 65% to values.
                float[] widths = {35f, 65f};
                PdfPTable pTable = new PdfPTable(2);
                pTable.setWidths(widths);
            
                PdfPCell cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.customData.CUSTOM_FIELDS", new Object[0]), fontProperties.white_text_small));
                cell.setBackgroundColor(PDFUtil.rowheadercolor);
                cell.setBorderColor(PDFUtil.rowheadercolor);
                cell.setPaddingBottom(5f);
                cell.setColspan(2);
                pTable.addCell(cell);
                for (int i = 0; i < customFieldsList.size(); i++) {
                    Hashtable customFieldData = (Hashtable) customFieldsList.get(i);
                    cell = new PdfPCell(new Paragraph(customFieldData.get("displayName").toString(), PDFUtil.black_text_small));
                    cell.setBorderColor(fontProperties.BLUE_BORDER);
                    pTable.addCell(cell);
                    // A missing PII flag counts as false. Only fields flagged as PII are masked;
                    // every other value prints as stored.
                    boolean isPIIColumn = (Boolean) customFieldData.getOrDefault("isPIIColumn", false);
                    // toString() needs a non-null value. A null throws NullPointerException, the
                    // generic catch logs it, and the whole table is lost, including rows already
                    // built.
                    String value = customFieldData.get("value").toString();
                    if (isPIIColumn) {
                        value = maskValuesIfApplicableAndGetResult(value, redactStr);
                    }
                    cell = new PdfPCell(new Paragraph(value, PDFUtil.black_text_small));
                    cell.setBorderColor(fontProperties.BLUE_BORDER);
                    pTable.addCell(cell);
                }
                pTable.setWidthPercentage(100);
                pTable.setSpacingAfter(10);
                // The table is added only after every row is built, which is why one bad field
                // drops the whole section.
                document.add(pTable);
            }
        } catch (DocumentException ex) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting custom fields info", ex);
        } catch (Exception ex) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting custom fields info", ex);
        }
    }

    /**
     * Adds the computer custom fields table with eight label/value rows under a full-width header:
     * location, owner, search tag, owner email, product number, shipping date, warranty end date
     * and notes. The second, fourth, sixth and eighth rows are shaded by giving both of their
     * cells the odd-row background.
     */
    private void setCustomComputerDetails(Long resourceID, Document document, String redactStr) {
        try {
            Hashtable customFields = new CustomDataService().getResourceDetails(resourceID);

            // Relative widths 35:65 keep labels narrower than values, matching the other summary
            // tables.
            float colwidth[] = {35f, 65f};
            PdfPTable pTable = new PdfPTable(2);
            pTable.setWidths(colwidth);
            PdfPCell cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.customData.COMPUTER_CUSTOM_FIELDS", new Object[0]), fontProperties.white_text_small));
            cell.setBackgroundColor(PDFUtil.rowheadercolor);
            cell.setBorderColor(PDFUtil.rowheadercolor);
            cell.setPaddingBottom(5);
            cell.setColspan(2);
            pTable.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.COMP_LOC", new Object[0]), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            pTable.addCell(cell);
            // Location, owner and owner email are masked. Search tag, product number, dates and
            // notes print as stored.
            cell = new PdfPCell(new Paragraph(maskValuesIfApplicableAndGetResult((String) customFields.get("location"), redactStr), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            pTable.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.customData.OWNER", new Object[0]), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            pTable.addCell(cell);
            cell = new PdfPCell(new Paragraph(maskValuesIfApplicableAndGetResult((String) customFields.get("owner"), redactStr), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            pTable.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.SEARCH_TAG", new Object[0]), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            pTable.addCell(cell);
            // A String cast rather than toString(), so a null here does not throw at this point.
            cell = new PdfPCell(new Paragraph((String) customFields.get("searchTag"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            pTable.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.OWNER_EMAIL_ID", new Object[0]), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            pTable.addCell(cell);
            // ownerEmail, productNumber and shippingDate use toString(), so each must be non-null.
            // A missing one throws, and the whole table is left out.
            cell = new PdfPCell(new Paragraph(maskValuesIfApplicableAndGetResult(customFields.get("ownerEmail").toString(), redactStr), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            pTable.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.PRODUCT_NUMBER", new Object[0]), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            pTable.addCell(cell);
            cell = new PdfPCell(new Paragraph(customFields.get("productNumber").toString(), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            pTable.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.SHIPPING_DATE", new Object[0]), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            pTable.addCell(cell);
            cell = new PdfPCell(new Paragraph(customFields.get("shippingDate").toString(), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            pTable.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.VALID_TO", new Object[0]), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            pTable.addCell(cell);
            cell = new PdfPCell(new Paragraph((String) customFields.get("expiryDate"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            pTable.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.customData.NOTES", new Object[0]), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            pTable.addCell(cell);
            cell = new PdfPCell(new Paragraph((String) customFields.get("notes"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            pTable.addCell(cell);

            pTable.setWidthPercentage(100f);
            pTable.setSpacingAfter(10f);
            document.add(pTable);

        } catch (DocumentException ex) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting custom fields info", ex);
        } catch (Exception ex) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting custom fields info", ex);
        }
    }

    /**
     * Adds the borderless general block at the top of the summary: computer name, domain, IP
     * addresses and primary owner. Each value is prefixed with a colon and three spaces so the
     * colons line up under one another. All four values are masked when a redact string is set.
     */
    private void setGeneralInfo(Hashtable detailHash, Document document, String redactStr) {
        try {
            PdfPTable pTable = new PdfPTable(2);
            float colwidth[] = {35f, 65f};
            // Relative widths 35:65 for label and value.
            pTable.setWidths(colwidth);
            PdfPCell cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.COMP_NAME", new Object[0]), PDFUtil.black_text_small));
            cell.setBorder(PdfPCell.NO_BORDER);
            pTable.addCell(cell);
            // detailHash keys follow the GENERAL_<table>__<column> form. The cast expects String,
            // so any other type throws and the whole block is skipped.
            cell = new PdfPCell(new Paragraph(":   " + maskValuesIfApplicableAndGetResult((String) detailHash.get("GENERAL_Resource__NAME"), redactStr), PDFUtil.black_text_small));
            cell.setBorder(PdfPCell.NO_BORDER);
            pTable.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.DOMAIN", new Object[0]), PDFUtil.black_text_small));
            cell.setBorder(PdfPCell.NO_BORDER);
            pTable.addCell(cell);
            cell = new PdfPCell(new Paragraph(":   " + maskValuesIfApplicableAndGetResult((String) detailHash.get("GENERAL_Resource__DOMAIN_NETBIOS_NAME"), redactStr), PDFUtil.black_text_small));
            cell.setBorder(PdfPCell.NO_BORDER);
            pTable.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.IP_ADDRESS", new Object[0]), PDFUtil.black_text_small));
            cell.setBorder(PdfPCell.NO_BORDER);
            pTable.addCell(cell);
            // IP_ADDRESS_ALL is shown as one cell and masked as a whole.
            cell = new PdfPCell(new Paragraph(":   " + maskValuesIfApplicableAndGetResult((String) detailHash.get("GENERAL_ResourceMACIP__IP_ADDRESS_ALL"), redactStr), PDFUtil.black_text_small));
            cell.setBorder(PdfPCell.NO_BORDER);
            pTable.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.PRIMARY_OWNER", new Object[0]), PDFUtil.black_text_small));
            cell.setBorder(PdfPCell.NO_BORDER);
            pTable.addCell(cell);
            cell = new PdfPCell(new Paragraph(":   " + maskValuesIfApplicableAndGetResult((String) detailHash.get("GENERAL_InvComputer__PRIMARY_OWNER_NAME"), redactStr), PDFUtil.black_text_small));
            cell.setBorder(PdfPCell.NO_BORDER);
            pTable.addCell(cell);

            // At 90% width the table is narrower than the full-width tables around it. iText
            // centres a table by default, so the block appears inset on both sides.
            pTable.setWidthPercentage(90f);
            pTable.setSpacingAfter(10f);
            document.add(pTable);

        } catch (DocumentException ex) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting general info", ex);
        } catch (Exception ex) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception while setting general info ", ex);
        }
    }

    /**
     * Adds the asset summary and OS summary side by side. A 3-column outer table holds the asset
     * table, an empty spacer cell and the OS table, all without borders, so the two inner tables
     * look like separate boxes on one row.
     */
    private void setOSAndAssetSummary(Hashtable detailHash, Document document, String redactStr) {
        try {
            // Relative widths 49:2:49: two equal halves with a 2% gutter between them.
            float colwidth[] = {49f, 2f, 49f};
            PdfPTable pTable = new PdfPTable(3);
            pTable.setWidths(colwidth);

            // Asset table: two columns with a header across both, then hardware count, total
            // software, commercial, non-commercial and prohibited software counts, and missing
            // patches.
            PdfPTable innerTable_asset = new PdfPTable(2);
            PdfPCell cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.common.ASSET_SUMMARY", new Object[0]), fontProperties.white_text_small));
            cell.setBackgroundColor(PDFUtil.rowheadercolor);
            cell.setBorderColor(PDFUtil.rowheadercolor);
            cell.setPaddingBottom(5);
            cell.setColspan(2);
            innerTable_asset.addCell(cell);

            // Widths set after the header cell still apply to the whole table at layout time.
            // 70:30 gives the counts a narrow column.
            float innercolwidth[] = {70f, 30f};
            innerTable_asset.setWidths(innercolwidth);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.TOTAL_HARDWARE", new Object[0]), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable_asset.addCell(cell);
            // Prefixing with "" turns each count into text and prints "null" for a missing key
            // instead of throwing.
            cell = new PdfPCell(new Paragraph("" + detailHash.get("HARDWARE_COUNT"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable_asset.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.TOTAL_SOFTWARE", new Object[0]), PDFUtil.black_text_small));
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable_asset.addCell(cell);
            cell = new PdfPCell(new Paragraph("" + detailHash.get("TOTAL_SW_COUNT"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            innerTable_asset.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.sw.COMMERCIAL_SW", new Object[0]), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable_asset.addCell(cell);
            cell = new PdfPCell(new Paragraph("" + detailHash.get("COMM_SW_COUNT"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable_asset.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.wc.inv.common.Non_CommercialSoftware", new Object[0]), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            innerTable_asset.addCell(cell);
            cell = new PdfPCell(new Paragraph("" + detailHash.get("NONCOMM_SW_COUNT"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            innerTable_asset.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.PROHIBITED_SOFTWARE", new Object[0]), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable_asset.addCell(cell);
            cell = new PdfPCell(new Paragraph("" + detailHash.get("PROHIBITEDSW_COUNT"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable_asset.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.MISSING_PATCHES", new Object[0]), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            innerTable_asset.addCell(cell);
            cell = new PdfPCell(new Paragraph("" + detailHash.get("MISSING_PATCH_COUNT"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            innerTable_asset.addCell(cell);
            // Alignment hint is left here and right on the OS table.
            innerTable_asset.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
            PdfPCell innestrtablecell = new PdfPCell(innerTable_asset);
            innestrtablecell.setBorder(PdfPCell.NO_BORDER);
            innestrtablecell.setColspan(1);
            pTable.addCell(innestrtablecell);

            // Empty cell occupying the 2% gutter. Without it the OS table would land in the gutter
            // column and the outer row would be left incomplete.
            innestrtablecell = new PdfPCell(new Paragraph("", fontProperties.tab_title));
            innestrtablecell.setBorder(PdfPCell.NO_BORDER);
            innestrtablecell.setColspan(1);
            pTable.addCell(innestrtablecell);

            // Inner table holding the OS summary: operating system, version, registered user,
            // product id, CD key, license type and status, language, system drive, build number
            // and service pack.
            PdfPTable innerTable_hw = new PdfPTable(2);
            float innercolwidth_hw[] = {35f, 65f};
            innerTable_hw.setWidths(innercolwidth_hw);
            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.OS_SUMMARY", new Object[0]), fontProperties.white_text_small));
            cell.setBackgroundColor(PDFUtil.rowheadercolor);
            cell.setBorderColor(PDFUtil.rowheadercolor);
            cell.setPaddingBottom(5);
            cell.setColspan(2);
            innerTable_hw.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.OPERATING_SYSTEM", new Object[0]), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable_hw.addCell(cell);
            // OS values are cast to String. A non-String entry throws ClassCastException, and the
            // whole side-by-side row is lost.
            cell = new PdfPCell(new Paragraph((String) detailHash.get("GENERAL_Computer__OS_NAME"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable_hw.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.OS_VERSION", new Object[0]), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            innerTable_hw.addCell(cell);
            cell = new PdfPCell(new Paragraph((String) detailHash.get("GENERAL_Computer__OS_VERSION"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            innerTable_hw.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.REGISTERED_TO", new Object[0]), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable_hw.addCell(cell);
            // Registered user, product id and CD key are masked. The other OS rows are shown
            // unmasked.
            cell = new PdfPCell(new Paragraph(maskValuesIfApplicableAndGetResult((String) detailHash.get("GENERAL_InvComputerOSRel__REGISTERED_USER"), redactStr), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable_hw.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.SERIAL_NUMBER", new Object[0]), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            innerTable_hw.addCell(cell);
            cell = new PdfPCell(new Paragraph(maskValuesIfApplicableAndGetResult((String) detailHash.get("GENERAL_InvSWInstalledCDKey__PRODUCT_ID"), redactStr), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            innerTable_hw.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.OS_CD_KEY", new Object[0]), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable_hw.addCell(cell);
            cell = new PdfPCell(new Paragraph(maskValuesIfApplicableAndGetResult((String) detailHash.get("GENERAL_InvSWInstalledCDKey__CD_KEY"), redactStr), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable_hw.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.LICENSE_TYPE", new Object[0]), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            innerTable_hw.addCell(cell);
            cell = new PdfPCell(new Paragraph((String) detailHash.get("GENERAL_InvComputerOSRel__LICENSE_TYPE"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            innerTable_hw.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.LICENSE_STATUS", new Object[0]), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable_hw.addCell(cell);
            cell = new PdfPCell(new Paragraph((String) detailHash.get("GENERAL_InvOSLicenseStatus__LICENSE_STATUS"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable_hw.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.LANGUAGE", new Object[0]), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            innerTable_hw.addCell(cell);
            cell = new PdfPCell(new Paragraph((String) detailHash.get("GENERAL_InvOSLanguage__DESCRIPTION"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            innerTable_hw.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.dyna_var.System_Drive", new Object[0]), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable_hw.addCell(cell);
            cell = new PdfPCell(new Paragraph((String) detailHash.get("GENERAL_InvComputerOSRel__SYSTEM_DRIVE"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable_hw.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.OS_BUILD_NUMBER", new Object[0]), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            innerTable_hw.addCell(cell);
            cell = new PdfPCell(new Paragraph((String) detailHash.get("GENERAL_InvComputerOSRel__BUILD_NUMBER"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            innerTable_hw.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.OS_SERVICE_PACK", new Object[0]), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable_hw.addCell(cell);
            cell = new PdfPCell(new Paragraph((String) detailHash.get("GENERAL_Computer__SERVICE_PACK"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable_hw.addCell(cell);

            innerTable_hw.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
            innestrtablecell = new PdfPCell(innerTable_hw);
            innestrtablecell.setBorder(PdfPCell.NO_BORDER);
            innestrtablecell.setColspan(1);
            // The OS table is added last, completing the single three-cell row of the outer table.
            pTable.addCell(innestrtablecell);

            pTable.setWidthPercentage(100f);
            pTable.setSpacingAfter(10f);
            document.add(pTable);

        } catch (DocumentException ex) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting asset and os info", ex);
        } catch (Exception ex) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting os and asset info", ex);
        }
    }

	/**
	 * this method is for export Hardware Summary information
	 * @param detailHash
	 * @param diskHash
	 * @param processorList
	 * @param document
	 * @param redactStr
	 */

	private void setHardwareSummary(Hashtable detailHash, Hashtable diskHash,
			java.util.List processorList, Document document,
			String redactStr) {

		// Builds the hardware summary table: manufacturer, model, device type, disk space,
		// processors, memory, service tag, product number, shipping date, warranty expiry and,
		// when set, the asset tag. Alternate rows are shaded by explicit background settings. Any
		// failure is logged and the table is left out.
		try {

			com.lowagie.text.pdf.PdfPTable pTable = null;
			com.lowagie.text.pdf.PdfPCell cell = null;

			// Relative widths 35:65, as in the other summary tables.
			float[] widths = { 35, 65 };
			pTable = new com.lowagie.text.pdf.PdfPTable(2);
			pTable.setWidths(widths);
			
			cell = new com.lowagie.text.pdf.PdfPCell(new Paragraph(I18N
					.getMsg("dc.common.HARDWARE_SUMMARY"),
					fontProperties.white_text_small));
			cell.setBackgroundColor(PDFUtil.rowheadercolor);
			cell.setBorderColor(PDFUtil.rowheadercolor);
			cell.setPaddingBottom(5);
			cell.setColspan(2);
			pTable.addCell(cell);

			// Hardware Details
			cell = new com.lowagie.text.pdf.PdfPCell(new Paragraph(I18N
					.getMsg("dc.common.DEVICE_MANUFACTURER"),
					PDFUtil.black_text_small));
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			pTable.addCell(cell);

			cell = new com.lowagie.text.pdf.PdfPCell(new Paragraph(
					(String) detailHash
							.get("GENERAL_InvManufacturer__MANUFACTURER_NAME"),
					PDFUtil.black_text_small));
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			pTable.addCell(cell);

			cell = new com.lowagie.text.pdf.PdfPCell(new Paragraph(I18N
					.getMsg("dc.common.DEVICE_MODEL"),
					PDFUtil.black_text_small));
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setBackgroundColor(PDFUtil.oddrowcolor);
			pTable.addCell(cell);

			cell = new com.lowagie.text.pdf.PdfPCell(new Paragraph(
					(String) detailHash.get("GENERAL_InvComputer__MODEL"),
					PDFUtil.black_text_small));
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setBackgroundColor(PDFUtil.oddrowcolor);
			pTable.addCell(cell);

			cell = new com.lowagie.text.pdf.PdfPCell(new Paragraph(I18N
					.getMsg("dc.common.DEVICE_TYPE"),
					PDFUtil.black_text_small));
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			pTable.addCell(cell);

			cell = new com.lowagie.text.pdf.PdfPCell(new Paragraph(
					(String) detailHash
							.get("GENERAL_ComputerType__DISPLAY_LABEL"),
					PDFUtil.black_text_small));
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			pTable.addCell(cell);

			// Disk Space
			cell = new com.lowagie.text.pdf.PdfPCell(new Paragraph(I18N
					.getMsg("dc.wc.inv.common.Disk_Space"),
					PDFUtil.black_text_small));
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setBackgroundColor(PDFUtil.oddrowcolor);
			pTable.addCell(cell);

			// The message receives totalSize, freeSpace and usedSpace in that order. A missing
			// diskHash entry passes null into the formatted message.
			String diskSpaceStr = I18N.getMsg(
					"dc.wc.inv.common.Total__0GB__Free", new Object[] {
							diskHash.get("totalSize"),
							diskHash.get("freeSpace"),
							diskHash.get("usedSpace") });
			cell = new com.lowagie.text.pdf.PdfPCell(new Paragraph(diskSpaceStr,
					PDFUtil.black_text_small));
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setBackgroundColor(PDFUtil.oddrowcolor);
			pTable.addCell(cell);

			// Processor
			cell = new com.lowagie.text.pdf.PdfPCell(new Paragraph(I18N.getMsg(
					"dc.wc.inv.common.Processor_0", new Object[] { processorList
							.size() }), PDFUtil.black_text_small));
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			pTable.addCell(cell);

			// Joins processor names with ", " and no trailing separator. For example, names A and
			// B give "A, B". An empty list gives an empty value cell, while the label shows a
			// count of 0.
			String processorStr = "";
			for (int i = 0; i < processorList.size(); i++) {
				Hashtable processorHash = (Hashtable) processorList.get(i);
				// A Hashtable without HW_NAME appends the text "null" for that processor.
				processorStr += ((processorHash.get("HW_NAME")));
				if (i != processorList.size() - 1) {
					processorStr += ", ";
				}
			}
			cell = new com.lowagie.text.pdf.PdfPCell(new Paragraph(
					processorStr, PDFUtil.black_text_small));
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			pTable.addCell(cell);

			// Memory
			cell = new com.lowagie.text.pdf.PdfPCell(new Paragraph(I18N
					.getMsg("dc.common.MEMORY"),
					PDFUtil.black_text_small));
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setBackgroundColor(PDFUtil.oddrowcolor);
			pTable.addCell(cell);

			cell = new com.lowagie.text.pdf.PdfPCell(new Paragraph(
					(detailHash.get("GENERAL_InvComputer__TOTAL_RAM_MEMORY"))
							+ I18N.getMsg("dc.common.MB_OF_RAM"),
					PDFUtil.black_text_small));
			// RAM value and MB suffix are joined by concatenation. A missing value prints "null"
			// followed by the suffix.
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setBackgroundColor(PDFUtil.oddrowcolor);
			pTable.addCell(cell);

			// Service Tag
			cell = new com.lowagie.text.pdf.PdfPCell(new Paragraph(I18N
					.getMsg("dc.common.SERVICE_TAG"),
					PDFUtil.black_text_small));
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			pTable.addCell(cell);

			// The service tag is printed unmasked.
			cell = new com.lowagie.text.pdf.PdfPCell(new Paragraph(
					(String) detailHash.get("GENERAL_InvComputer__SERVICETAG"),
					PDFUtil.black_text_small));
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			pTable.addCell(cell);

			// Product Number
			cell = new PdfPCell(new Paragraph(I18N
					.getMsg("dc.common.PRODUCT_NUMBER"),
					PDFUtil.black_text_small));
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setBackgroundColor(PDFUtil.oddrowcolor);
			pTable.addCell(cell);

			cell = new PdfPCell(new Paragraph(
					(String) detailHash
							.get("GENERAL_InvComputerExtn__PRODUCT_NUMBER"),
					PDFUtil.black_text_small));
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setBackgroundColor(PDFUtil.oddrowcolor);
			pTable.addCell(cell);
			// Shipping Date
			cell = new PdfPCell(new Paragraph(I18N
					.getMsg("dc.common.SHIPPING_DATE"),
					PDFUtil.black_text_small));
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			pTable.addCell(cell);

			cell = new PdfPCell(new Paragraph(
					(String) detailHash
							.get("GENERAL_InvComputerExtn__SHIPPING_DATE"),
					PDFUtil.black_text_small));
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			pTable.addCell(cell);
			// Expiry Date
			cell = new PdfPCell(new Paragraph(I18N
					.getMsg("dc.common.EXPIRY_DATE"), PDFUtil.black_text_small));
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setBackgroundColor(PDFUtil.oddrowcolor);
			pTable.addCell(cell);

			cell = new PdfPCell(new Paragraph(
					(String) detailHash
							.get("GENERAL_InvComputerExtn__WARRANTY_EXPIRY_DATE"),
					PDFUtil.black_text_small));
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setBackgroundColor(PDFUtil.oddrowcolor);
			pTable.addCell(cell);

			// The asset tag row is added only when the value is neither "-" nor "--". The key must
			// be present: a null value throws NullPointerException here, and the whole hardware
			// summary is lost.
			if (!detailHash.get("GENERAL_InvComputer__ASSET_TAG").equals("-")
					&& !detailHash.get("GENERAL_InvComputer__ASSET_TAG")
							.equals("--")) {
				// Asset Tag
				cell = new PdfPCell(new Paragraph(I18N
						.getMsg("dc.inv.views.common.Asset_Tag"),
						PDFUtil.black_text_small));
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				pTable.addCell(cell);

				cell = new PdfPCell(new Paragraph(
						(String) detailHash
								.get("GENERAL_InvComputer__ASSET_TAG"),
						PDFUtil.black_text_small));
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				pTable.addCell(cell);
			}

			// Full width with 10 points below, like the other summary tables.
			pTable.setWidthPercentage(100);
			pTable.setSpacingAfter(10);

			document.add(pTable);

		} catch (DocumentException ex) {
			out
					.log(
							Level.SEVERE,
							"Inventory Management : Computer Details Export PDF : Exception occured while setting hardware info",
							ex);
		} catch (Exception ex) {
			out
					.log(
							Level.SEVERE,
							"Inventory Management : Computer Details Export PDF : Exception occured while setting hardware info",
							ex);
		}

	}

	/**
	 * Builds a six-column network adapter table: a header band, a shaded column-header row, then
	 * one row per adapter Hashtable with name, MAC, IP, gateway, DHCP status and DHCP server.
	 * Values are cast to String and printed unmasked. Failures are logged and the table is left
	 * out.
	 */
	private void setNetworkInfo(java.util.List networksList, Document document) {

		try {

			com.lowagie.text.pdf.PdfPTable pTable = null;
			com.lowagie.text.pdf.PdfPCell cell = null;

			// Relative widths give the adapter name 25 and each other column 15, summing to 100.
			float[] widths = { 25, 15, 15, 15, 15, 15 };
			pTable = new com.lowagie.text.pdf.PdfPTable(6);
			pTable.setWidths(widths);
			
			cell = new com.lowagie.text.pdf.PdfPCell(new Paragraph(I18N
					.getMsg("dc.common.NETWORK_ADAPTERS"),
					fontProperties.white_text_small));
			cell.setBackgroundColor(PDFUtil.rowheadercolor);
			cell.setBorderColor(PDFUtil.rowheadercolor);
			cell.setPaddingBottom(5);
			cell.setColspan(6);
			pTable.addCell(cell);

			// Table Header
			cell = new com.lowagie.text.pdf.PdfPCell(new Paragraph(I18N
					.getMsg("dc.inv.nw.ADAPTER_NAME"),
					PDFUtil.black_text_bold));
			cell.setBackgroundColor(PDFUtil.oddrowcolor);
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setColspan(1);
			pTable.addCell(cell);

			cell = new com.lowagie.text.pdf.PdfPCell(new Paragraph(I18N
					.getMsg("dc.common.MAC_ADDRESS"),
					PDFUtil.black_text_bold));
			cell.setBackgroundColor(PDFUtil.oddrowcolor);
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setColspan(1);
			pTable.addCell(cell);

			cell = new com.lowagie.text.pdf.PdfPCell(new Paragraph(I18N
					.getMsg("dc.common.IP_ADDRESS"),
					PDFUtil.black_text_bold));
			cell.setBackgroundColor(PDFUtil.oddrowcolor);
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setColspan(1);
			pTable.addCell(cell);

			cell = new com.lowagie.text.pdf.PdfPCell(new Paragraph(I18N
					.getMsg("dc.common.GATEWAY"),
					PDFUtil.black_text_bold));
			cell.setBackgroundColor(PDFUtil.oddrowcolor);
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setColspan(1);
			pTable.addCell(cell);

			cell = new com.lowagie.text.pdf.PdfPCell(new Paragraph(I18N
					.getMsg("dc.common.DHCP_STATUS"),
					PDFUtil.black_text_bold));
			cell.setBackgroundColor(PDFUtil.oddrowcolor);
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setColspan(1);
			pTable.addCell(cell);

			cell = new com.lowagie.text.pdf.PdfPCell(new Paragraph(I18N
					.getMsg("dc.common.DHCP_SERVER"),
					PDFUtil.black_text_bold));
			cell.setBackgroundColor(PDFUtil.oddrowcolor);
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setColspan(1);
			pTable.addCell(cell);

			Iterator iter = networksList.iterator();
			int i = 0;

			// i is incremented before the test, so adapter 1 is white, adapter 2 shaded, adapter 3
			// white, and so on.
			while (iter.hasNext()) {
				i++;
				Color colour = PDFUtil.WHITE;
				if (i % 2 == 0) {
					colour = PDFUtil.oddrowcolor;
				}
				// Each element must be a Hashtable; any other type throws ClassCastException and
				// the table is lost.
				Hashtable detailHash = (Hashtable) iter.next();
				// Adapter Details

				cell = new com.lowagie.text.pdf.PdfPCell(new Paragraph(
						(String) detailHash.get("HW_NAME"),
						PDFUtil.black_text_small));
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setColspan(1);
				cell.setBackgroundColor(colour);
				pTable.addCell(cell);

				cell = new com.lowagie.text.pdf.PdfPCell(new Paragraph(
						(String) detailHash.get("MAC_ADDR"),
						PDFUtil.black_text_small));
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setColspan(1);
				cell.setBackgroundColor(colour);
				pTable.addCell(cell);

				cell = new com.lowagie.text.pdf.PdfPCell(new Paragraph(
						(String) detailHash.get("IP_ADDR"),
						PDFUtil.black_text_small));
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setColspan(1);
				cell.setBackgroundColor(colour);
				pTable.addCell(cell);

				cell = new com.lowagie.text.pdf.PdfPCell(new Paragraph(
						(String) detailHash.get("GATEWAY"),
						PDFUtil.black_text_small));
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setColspan(1);
				cell.setBackgroundColor(colour);
				pTable.addCell(cell);

				cell = new com.lowagie.text.pdf.PdfPCell(new Paragraph(
						(String) detailHash.get("DHCP_STATUS"),
						PDFUtil.black_text_small));
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setColspan(1);
				cell.setBackgroundColor(colour);
				pTable.addCell(cell);

				cell = new com.lowagie.text.pdf.PdfPCell(new Paragraph(
						(String) detailHash.get("DHCP_SERVER"),
						PDFUtil.black_text_small));
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setColspan(1);
				cell.setBackgroundColor(colour);
				pTable.addCell(cell);
			}
			pTable.setWidthPercentage(100);
			pTable.setSpacingAfter(10);
			document.add(pTable);
		} catch (DocumentException ex) {
			out
					.log(
							Level.SEVERE,
							"Inventory Management : Computer Details Export PDF : Exception occured while setting network info",
							ex);
		} catch (Exception ex) {
			out
					.log(
							Level.SEVERE,
							"Inventory Management : Computer Details Export PDF : Exception occured while setting network info",
							ex);
		}

	}

	/**
	 * Adds the software heading and a seven-column table of installed software: name, version,
	 * manufacturer, install date, usage, compliance and access. It has a header row and
	 * alternating row shading. Rows come from getSoftwareDetails with argument 1, and no value is
	 * masked.
	 */
	public void setSoftwareData(Document document, final Long resourceID) {
		try {
			
			// The localized heading text is matched through getSelectedTabName; see there for
			// which values produce visible text.
			addHeading(document, I18N.getMsg("dc.common.SOFTWARE"));
			
			com.lowagie.text.pdf.PdfPTable pTable = null;
			com.lowagie.text.pdf.PdfPCell cell = null;

			pTable = new com.lowagie.text.pdf.PdfPTable(7);
			// Seven relative widths for seven columns, summing to 100. iText rejects a width array
			// whose length differs from the column count.
			float[] widths = { 25, 15, 15, 15, 10, 10, 10 };
			pTable.setWidths(widths);

			// Header

			cell = new com.lowagie.text.pdf.PdfPCell(new Paragraph(I18N
					.getMsg("dc.common.SOFTWARE_NAME"),
					fontProperties.white_text_small));
			cell.setBackgroundColor(PDFUtil.rowheadercolor);
			cell.setPaddingBottom(5);
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setColspan(1);
			pTable.addCell(cell);

			cell = new PdfPCell(new Paragraph(I18N
					.getMsg("dc.common.VERSION"),
					fontProperties.white_text_small));
			cell.setBackgroundColor(PDFUtil.rowheadercolor);
			cell.setPaddingBottom(5);
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setColspan(1);
			pTable.addCell(cell);

			cell = new PdfPCell(new Paragraph(I18N
					.getMsg("dc.common.MANUFACTURER"),
					fontProperties.white_text_small));
			cell.setBackgroundColor(PDFUtil.rowheadercolor);
			cell.setPaddingBottom(5);
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setColspan(1);
			pTable.addCell(cell);

			cell = new PdfPCell(new Paragraph(I18N
					.getMsg("dc.common.INSTALL_DATE"),
					fontProperties.white_text_small));
			cell.setBackgroundColor(PDFUtil.rowheadercolor);
			cell.setPaddingBottom(5);
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setColspan(1);
			pTable.addCell(cell);

			cell = new PdfPCell(new Paragraph(I18N
					.getMsg("dc.wc.inv.common.Frequency_ofUse"),
					fontProperties.white_text_small));
			cell.setBackgroundColor(PDFUtil.rowheadercolor);
			cell.setPaddingBottom(5);
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setColspan(1);
			pTable.addCell(cell);

			cell = new PdfPCell(new Paragraph(I18N
					.getMsg("dc.inv.common.COMPLIANT_STATUS"),
					fontProperties.white_text_small));
			cell.setBackgroundColor(PDFUtil.rowheadercolor);
			cell.setPaddingBottom(5);
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setColspan(1);
			pTable.addCell(cell);

			cell = new PdfPCell(new Paragraph(I18N
					.getMsg("dc.inv.common.ACCESS_TYPE"),
					fontProperties.white_text_small));
			cell.setBackgroundColor(PDFUtil.rowheadercolor);
			cell.setPaddingBottom(5);
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setColspan(1);
			pTable.addCell(cell);

			// Contents
			java.util.List swDetailList = new InvReportsUtil()
					.getSoftwareDetails(resourceID, 1);
			// Rows are fetched after the header cells are built. Nothing reaches the document
			// until the end, so a fetch failure discards the headers too.
			Iterator iterator = swDetailList.iterator();

			int i = 0;
			while (iterator.hasNext()) {
				// The counter runs from 1, so odd rows are white and even rows take the odd-row
				// colour.
				i++;
				Color colour = PDFUtil.WHITE;
				if (i % 2 == 0) {
					colour = PDFUtil.oddrowcolor;
				}
				Hashtable swDetailHash = (Hashtable) iterator.next();

				cell = new PdfPCell(new Paragraph((String) swDetailHash
						.get("swName"), PDFUtil.black_text_small));
				cell.setBackgroundColor(colour);
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setColspan(1);
				pTable.addCell(cell);

				cell = new PdfPCell(new Paragraph((String) swDetailHash
						.get("swVersion"), PDFUtil.black_text_small));
				cell.setBackgroundColor(colour);
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setColspan(1);
				pTable.addCell(cell);

				cell = new PdfPCell(new Paragraph((String) swDetailHash
						.get("manufacturer"), PDFUtil.black_text_small));
				cell.setBackgroundColor(colour);
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setColspan(1);
				pTable.addCell(cell);

				cell = new PdfPCell(new Paragraph((String) swDetailHash
						.get("installDate"), PDFUtil.black_text_small));
				cell.setBackgroundColor(colour);
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setColspan(1);
				pTable.addCell(cell);

				cell = new PdfPCell(new Paragraph((String) swDetailHash
						.get("usage"), PDFUtil.black_text_small));
				cell.setBackgroundColor(colour);
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setColspan(1);
				pTable.addCell(cell);

				cell = new PdfPCell(new Paragraph((String) swDetailHash
						.get("compliantStatus"), PDFUtil.black_text_small));
				cell.setBackgroundColor(colour);
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setColspan(1);
				pTable.addCell(cell);

				cell = new PdfPCell(new Paragraph((String) swDetailHash
						.get("access"), PDFUtil.black_text_small));
				cell.setBackgroundColor(colour);
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setColspan(1);
				pTable.addCell(cell);

			}
			pTable.setWidthPercentage(100);
			pTable.setSpacingAfter(10);
			// Unlike the store-app writer, an empty list here adds only the header row, with no
			// no-data notice after it.
			document.add(pTable);
		} catch (SyMException ex1) {
			out
					.log(
							Level.SEVERE,
							"Inventory Management : Computer Details Export PDF : Exception occured while setting software info",
							ex1);
		} catch (DocumentException ex2) {
			out
					.log(
							Level.SEVERE,
							"Inventory Management : Computer Details Export PDF : Exception occured while setting software info",
							ex2);
		} catch (Exception ex2) {
			out
					.log(
							Level.SEVERE,
							"Inventory Management : Computer Details Export PDF : Exception occured while setting software info",
							ex2);
		}

	}

    /**
     * Adds the store-app heading and a six-column table of apps: name, version, manufacturer,
     * install location, installing user and that user's domain. Location, user and domain are
     * masked. An empty result still adds the header table, followed by a one-cell no-data notice.
     */
    public void setMetroAppsData(Document document, Long resourceID, String redactStr) {
        try {
            // This literal is one of the keys getSelectedTabName recognises, so the heading shows
            // its localized title.
            this.addHeading(document, "Microsoft Store Apps");

            PdfPTable pTable = new PdfPTable(6);

            // Relative widths 25, then 15 for each of the five other columns, summing to 100.
            float[] widths = new float[]{25f, 15f, 15f, 15f, 15f, 15f};
            pTable.setWidths(widths);

            PdfPCell cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.SOFTWARE_NAME"), fontProperties.white_text_small));
            cell.setBackgroundColor(PDFUtil.rowheadercolor);
            cell.setPaddingBottom(5f);
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setColspan(1);
            pTable.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.VERSION"), fontProperties.white_text_small));
            cell.setBackgroundColor(PDFUtil.rowheadercolor);
            cell.setPaddingBottom(5f);
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setColspan(1);
            pTable.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.MANUFACTURER"), fontProperties.white_text_small));
            cell.setBackgroundColor(PDFUtil.rowheadercolor);
            cell.setPaddingBottom(5f);
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setColspan(1);
            pTable.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.views.common.Installed_Location"), fontProperties.white_text_small));
            cell.setBackgroundColor(PDFUtil.rowheadercolor);
            cell.setPaddingBottom(5f);
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setColspan(1);
            pTable.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.swSummary.INSTALLED_USER"), fontProperties.white_text_small));
            cell.setBackgroundColor(PDFUtil.rowheadercolor);
            cell.setPaddingBottom(5f);
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setColspan(1);
            pTable.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.swSummary.INSTALLED_USER_DOMAIN"), fontProperties.white_text_small));
            cell.setBackgroundColor(PDFUtil.rowheadercolor);
            cell.setPaddingBottom(5f);
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setColspan(1);
            pTable.addCell(cell);

            // Argument 3 is passed here, where setSoftwareData passes 1 to the same method.
            List swDetailList = new InvReportsUtil().getSoftwareDetails(resourceID, 3);
            Hashtable swDetailHash;
            int i = 0;
            for (Iterator iterator = swDetailList.iterator(); iterator.hasNext();) {
                i++;
                Color colour = PDFUtil.WHITE;
                if (i % 2 == 0) {
                    colour = PDFUtil.oddrowcolor;
                }
                swDetailHash = (Hashtable) iterator.next();

                cell = new PdfPCell(new Paragraph((String) swDetailHash.get("swName"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);

                cell = new PdfPCell(new Paragraph((String) swDetailHash.get("swVersion"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);

                cell = new PdfPCell(new Paragraph((String) swDetailHash.get("manufacturer"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);

                // Location, user name and domain go through masking. Name, version and
                // manufacturer do not.
                cell = new PdfPCell(new Paragraph(this.maskValuesIfApplicableAndGetResult((String) swDetailHash.get("location"), redactStr), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);

                cell = new PdfPCell(new Paragraph(this.maskValuesIfApplicableAndGetResult((String) swDetailHash.get("userName"), redactStr), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);

                cell = new PdfPCell(new Paragraph(this.maskValuesIfApplicableAndGetResult((String) swDetailHash.get("userDomain"), redactStr), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);

            }
            pTable.setWidthPercentage(100);
            pTable.setSpacingAfter(10f);
            document.add(pTable);
            // The notice is added after the header-only table, so an empty result shows the column
            // headings followed by a shaded no-data line with 15 points below.
            if (swDetailList.size() == 0) {
                PdfPTable pTableNew = new PdfPTable(1);
                String title = I18N.getMsg("dc.conf.resbrowser.no_data_avil");
                cell = new PdfPCell(new Paragraph(title, PDFUtil.black_text_small));
                cell.setColspan(1);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setBackgroundColor(PDFUtil.oddrowcolor);
                pTableNew.addCell(cell);
                pTableNew.setWidthPercentage(100);
                pTableNew.setSpacingAfter(15f);
                document.add(pTableNew);
            }
        } catch (SyMException ex1) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting software info", ex1);
        } catch (DocumentException ex2) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting software info", ex2);
        } catch (Exception ex2) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting software info", ex2);
        }
    }

    /**
     * Writes the VM processor table and then the VM memory table. Each writer catches its own
     * failures, so the memory table is still attempted when the processor table fails.
     */
    public void setVMData(Document document, Long resourceID, String redactStr) {
        this.setVMProcessorData(document, resourceID, redactStr);
        // No redact string is passed, because the memory table has no masked columns.
        this.setVMMemoryData(document, resourceID);
    }

    /**
     * Adds a heading and a seven-column table of per-VM processor settings: machine name, VM name,
     * OS, IP address, reservation, limit and weight. Only the IP address is masked, and rows
     * alternate white and shaded.
     */
    public void setVMProcessorData(Document document, Long resourceID, String redactStr) {
        PdfPCell cell;
        try {
            // The heading text is the localized message, matched through getSelectedTabName.
            this.addHeading(document, I18N.getMsg("dc.common.VM_PROCESSOR"));
            PdfPTable pTable = new PdfPTable(7);

            // Same relative widths as the software table: 25, three 15s and three 10s, summing to
            // 100.
            float[] widths = new float[]{25f, 15f, 15f, 15f, 10f, 10f, 10f};
            pTable.setWidths(widths);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.VM_MACHINE_NAME"), fontProperties.white_text_small));
            cell.setBackgroundColor(PDFUtil.rowheadercolor);
            cell.setPaddingBottom(5f);
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setColspan(1);
            pTable.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.VM_NAME"), fontProperties.white_text_small));
            cell.setBackgroundColor(PDFUtil.rowheadercolor);
            cell.setPaddingBottom(5f);
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setColspan(1);
            pTable.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.OS"), fontProperties.white_text_small));
            cell.setBackgroundColor(PDFUtil.rowheadercolor);
            cell.setPaddingBottom(5f);
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setColspan(1);
            pTable.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.IP_ADDRESS"), fontProperties.white_text_small));
            cell.setBackgroundColor(PDFUtil.rowheadercolor);
            cell.setPaddingBottom(5f);
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setColspan(1);
            pTable.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.RESERVATION_IN_PERCENTAGE"), fontProperties.white_text_small));
            cell.setBackgroundColor(PDFUtil.rowheadercolor);
            cell.setPaddingBottom(5f);
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setColspan(1);
            pTable.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.LIMIT_IN_PERCENTAGE"), fontProperties.white_text_small));
            cell.setBackgroundColor(PDFUtil.rowheadercolor);
            cell.setPaddingBottom(5f);
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setColspan(1);
            pTable.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.WEIGHT"), fontProperties.white_text_small));
            cell.setBackgroundColor(PDFUtil.rowheadercolor);
            cell.setPaddingBottom(5f);
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setColspan(1);
            pTable.addCell(cell);

            // Each element is a Hashtable of String values keyed vmMachineName, vmName, os,
            // ipAddress, reservation, limit and weight.
            List vmDetailList = new InvReportsUtil().getVMProcessorDetails(resourceID);

            Hashtable swDetailHash;
            int i = 0;
            for (Iterator iterator = vmDetailList.iterator(); iterator.hasNext();) {
                i = i + 1;
                Color colour = PDFUtil.WHITE;
                if (i % 2 == 0) {
                    colour = PDFUtil.oddrowcolor;
                }
                swDetailHash = (Hashtable) iterator.next();

                cell = new PdfPCell(new Paragraph((String) swDetailHash.get("vmMachineName"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);

                cell = new PdfPCell(new Paragraph((String) swDetailHash.get("vmName"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);

                cell = new PdfPCell(new Paragraph((String) swDetailHash.get("os"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);

                // The only field in this table routed through masking.
                cell = new PdfPCell(new Paragraph(this.maskValuesIfApplicableAndGetResult((String) swDetailHash.get("ipAddress"), redactStr), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);

                cell = new PdfPCell(new Paragraph((String) swDetailHash.get("reservation"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);

                cell = new PdfPCell(new Paragraph((String) swDetailHash.get("limit"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);

                cell = new PdfPCell(new Paragraph((String) swDetailHash.get("weight"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);
            }

            pTable.setWidthPercentage(100);
            pTable.setSpacingAfter(10f);
            document.add(pTable);
        } catch (DocumentException ex2) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting Virtual Machine info", ex2);
        } catch (Exception ex2) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting Virtual Machine info", ex2);
        }
    }

    /**
     * Adds a heading and a five-column table of per-VM memory settings with name, reservation,
     * limit, weight and memory columns. No value is masked.
     */
    public void setVMMemoryData(Document document, Long resourceID) {
        PdfPCell cell;
        try {
            this.addHeading(document, I18N.getMsg("dc.common.VM_MEMORY"));
            PdfPTable pTable = new PdfPTable(5);

            // Five equal relative widths of 20.
            float[] widths = new float[]{20f, 20f, 20f, 20f, 20f};
            pTable.setWidths(widths);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.VM_NAME"), fontProperties.white_text_small));
            cell.setBackgroundColor(PDFUtil.rowheadercolor);
            cell.setPaddingBottom(5f);
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setColspan(1);
            pTable.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.RESERVATION_IN_MB"), fontProperties.white_text_small));
            cell.setBackgroundColor(PDFUtil.rowheadercolor);
            cell.setPaddingBottom(5f);
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setColspan(1);
            pTable.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.LIMIT_IN_MB"), fontProperties.white_text_small));
            cell.setBackgroundColor(PDFUtil.rowheadercolor);
            cell.setPaddingBottom(5f);
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setColspan(1);
            pTable.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.WEIGHT"), fontProperties.white_text_small));
            cell.setBackgroundColor(PDFUtil.rowheadercolor);
            cell.setPaddingBottom(5f);
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setColspan(1);
            pTable.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.MEMORY_IN_MB"), fontProperties.white_text_small));
            cell.setBackgroundColor(PDFUtil.rowheadercolor);
            cell.setPaddingBottom(5f);
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setColspan(1);
            pTable.addCell(cell);

            List vmDetailList = new InvReportsUtil().getVMMemoryDetails(resourceID);
            Hashtable swDetailHash;
            int i = 0;
            // Same alternation as the other tables: the first data row is white.
            for (Iterator iterator = vmDetailList.iterator(); iterator.hasNext();) {
                i++;
                Color colour = PDFUtil.WHITE;
                if (i % 2 == 0) {
                    colour = PDFUtil.oddrowcolor;
                }
                swDetailHash = (Hashtable) iterator.next();

                cell = new PdfPCell(new Paragraph((String) swDetailHash.get("vmMachineName"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);

                cell = new PdfPCell(new Paragraph((String) swDetailHash.get("reservation"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);

                cell = new PdfPCell(new Paragraph((String) swDetailHash.get("limit"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);

                cell = new PdfPCell(new Paragraph((String) swDetailHash.get("weight"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);

                cell = new PdfPCell(new Paragraph((String) swDetailHash.get("memoryInMB"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);
            }

            pTable.setWidthPercentage(100);
            pTable.setSpacingAfter(10f);
            document.add(pTable);
        } catch (DocumentException ex2) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting Virtual Machine info", ex2);
        } catch (Exception ex2) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting Virtual Machine info", ex2);
        }
    }

    /**
     * Adds a logon history subtitle and a three-column table of user name, logon time and logoff
     * time, one row per entry. Only the user name is masked. An empty history keeps the header
     * table and adds a one-cell no-data notice after it.
     */
    public void setUserLogonHistoryData(Document document, Long resourceID, String redactStr) {
        try {
            List<List> userLogonHistoryList = new InvReportsUtil().getUserLogonHistoryDetails(resourceID);
            // The subtitle is a borderless one-cell table in the dark blue small font, spaced 5
            // points above and below.
            PdfPTable titleTable = new PdfPTable(1);
            PdfPCell titleCell = new PdfPCell(new Paragraph(I18N.getMsg("dc.rep.viewparams.logon_histroy"), fontProperties.dark_blue_text_small));
            titleCell.setColspan(1);
            titleCell.setBorder(0);
            titleTable.addCell(titleCell);
            titleTable.setWidthPercentage(100);
            titleTable.setSpacingAfter(5f);
            titleTable.setSpacingBefore(5f);
            document.add(titleTable);
            PdfPTable pTable = new PdfPTable(3);

            // Relative widths 15:20:20, so the two times get slightly more room than the name.
            float[] widths = new float[]{15f, 20f, 20f};
            pTable.setWidths(widths);

            // Header message keys, in the same order as the data keys in columns below. The two
            // arrays must stay aligned.
            String[] headers = new String[]{
                "dc.common.USER_NAME", "dc.common.LOGON_TIME", "dc.common.LOGOFF_TIME"
            };

            PdfPCell cell;
            for (String header : headers) {
                cell = new PdfPCell(new Paragraph(I18N.getMsg(header), fontProperties.white_text_small));
                cell.setBackgroundColor(PDFUtil.rowheadercolor);
                cell.setPaddingBottom(5f);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);
            }
            
            String[] columns = new String[]{
                 "USER_NAME", "LOG_ON_TIME", "LOG_OFF_TIME"
            };

            HashMap logonHash;
            int i = 0;

            // Each element is cast to HashMap. The raw Iterator lets that cast compile against the
            // List<List> declaration.
            for (Iterator iterator = userLogonHistoryList.iterator(); iterator.hasNext();) {
                i++;
                Color colour = PDFUtil.WHITE;
                if (i % 2 == 0) {
                    colour = PDFUtil.oddrowcolor;
                }
                logonHash = (HashMap) iterator.next();

                for (String column : columns) {
                	// String.valueOf prints "null" for a missing key rather than throwing.
                	String value = String.valueOf(logonHash.get(column));
                	// Only the USER_NAME column is masked; logon and logoff times print as stored.
                	if(column.equalsIgnoreCase("USER_NAME"))
                		value = this.maskValuesIfApplicableAndGetResult(value, redactStr);
                	
                	cell = new PdfPCell(new Paragraph(value, PDFUtil.black_text_small));
                   
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(fontProperties.BLUE_BORDER);
                    cell.setColspan(1);
                    pTable.addCell(cell);
                }
            }
            pTable.setWidthPercentage(100);
            pTable.setSpacingAfter(10f);
            document.add(pTable);
            
            if (userLogonHistoryList.size() == 0) {
                PdfPTable pTableNew = new PdfPTable(1);
                String title = I18N.getMsg("dc.conf.resbrowser.no_data_avil");
                cell = new PdfPCell(new Paragraph(title, PDFUtil.black_text_small));
                cell.setColspan(1);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setBackgroundColor(PDFUtil.oddrowcolor);
                pTableNew.addCell(cell);
                pTableNew.setWidthPercentage(100);
                pTableNew.setSpacingAfter(15f);
                document.add(pTableNew);
            }
        } catch (SyMException ex1) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting user logon history info", ex1);
        } catch (DocumentException ex2) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting user logon history info", ex2);
        } catch (Exception ex2) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting user logon history info", ex2);
        }
    }

    /**
     * Adds the security heading and, when drive encryption data exists, a subtitle followed by one
     * two-column table per logical drive. Each table shows the drive header, protection,
     * encryption status and method, lock status, volume type and recovery key status. Nothing is
     * masked and rows are not shaded.
     */
    public void setBitlockerData(Document document, Long resourceID) {
        try {
            // The heading is built inline in the addHeading style, so it appears even when no
            // drive data follows. The antivirus and firewall writers add only subtitles of their
            // own.
            PdfPTable pTable = new PdfPTable(1);
            PdfPCell cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.SECURITY", new Object[0]), this.fontProperties.tab_title));
            cell.setBackgroundColor(this.fontProperties.BLUE_BACKGROUND);
            cell.setColspan(1);
            cell.setBorder(0);
            pTable.addCell(cell);
            pTable.setWidthPercentage(100.0f);
            pTable.setSpacingBefore(10.0f);
            pTable.setSpacingAfter(5.0f);
            document.add(pTable);

            // Nested lists: the outer list holds groups of drive maps, and each map describes one
            // drive.
            List<List> parentBitlockerDetailsList = InvSecurityUtil.getParentBitlockerDetailsList(resourceID);

            // The subtitle is added only when the outer list is non-empty. An outer list whose
            // inner lists are all empty still shows the subtitle with no tables under it.
            if (parentBitlockerDetailsList.size() > 0) {
                pTable = new PdfPTable(1);
                cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.BITLOCKER", new Object[0]), fontProperties.dark_blue_text_small));
                cell.setColspan(1);
                cell.setBorder(0);
                pTable.addCell(cell);
                pTable.setWidthPercentage(100.0f);
                pTable.setSpacingAfter(5.0f);
                pTable.setSpacingBefore(5.0f);
                document.add(pTable);
            }
            for (List<HashMap<String, String>> bitlockerDetailsList : parentBitlockerDetailsList) {
                for (HashMap<String, String> bitlockerDetails : bitlockerDetailsList) {
                    Color colour = PDFUtil.WHITE;

                    // A new table for each drive. Spacing is set here and again before the table
                    // is added; the later value of 10 points after is the one in effect.
                    pTable = new PdfPTable(2);
                    pTable.setWidthPercentage(100.0f);
                    pTable.setSpacingAfter(5.0f);
                    pTable.setSpacingBefore(10.0f);

                    // The drive name header spans both columns. Below it each row is a localized
                    // label and the drive's value.
                    cell = new PdfPCell(new Paragraph(bitlockerDetails.get("LOGICAL_DRIVE"), this.fontProperties.black_text_bold));
                    cell.setBackgroundColor(PDFUtil.rowheadercolor);
                    cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                    cell.setColspan(2);
                    pTable.addCell(cell);

                    cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.DRIVE_ENCRYPTION", new Object[0]), PDFUtil.black_text_small));
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                    pTable.addCell(cell);

                    cell = new PdfPCell(new Paragraph(bitlockerDetails.get("PROTECTION_STATUS"), PDFUtil.black_text_small));
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                    cell.setColspan(1);
                    pTable.addCell(cell);

                    cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.ENCRYPTION_STATUS", new Object[0]), PDFUtil.black_text_small));
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                    pTable.addCell(cell);

                    cell = new PdfPCell(new Paragraph(bitlockerDetails.get("ENCRYPTION_STATUS"), PDFUtil.black_text_small));
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                    cell.setColspan(1);
                    pTable.addCell(cell);

                    cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.ENCRYPTION_METHOD", new Object[0]), PDFUtil.black_text_small));
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                    pTable.addCell(cell);

                    cell = new PdfPCell(new Paragraph(bitlockerDetails.get("ENCRYPTION_METHOD"), PDFUtil.black_text_small));
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                    cell.setColspan(1);
                    pTable.addCell(cell);

                    cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.LOCK_STATUS", new Object[0]), PDFUtil.black_text_small));
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                    pTable.addCell(cell);

                    cell = new PdfPCell(new Paragraph(bitlockerDetails.get("LOCK_STATUS"), PDFUtil.black_text_small));
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                    cell.setColspan(1);
                    pTable.addCell(cell);

                    cell = new PdfPCell(new Paragraph(I18N.getMsg("desktopcentral.inventory.computerDetails.hardware.DRIVE_TYPE", new Object[0]), PDFUtil.black_text_small));
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                    pTable.addCell(cell);

                    cell = new PdfPCell(new Paragraph(bitlockerDetails.get("VOLUME_TYPE"), PDFUtil.black_text_small));
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                    cell.setColspan(1);
                    pTable.addCell(cell);

                    cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.security.RECOVERY_KEY_STATUS", new Object[0]), PDFUtil.black_text_small));
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                    pTable.addCell(cell);

                    cell = new PdfPCell(new Paragraph(bitlockerDetails.get("RECOVERY_KEY_STATUS"), PDFUtil.black_text_small));
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                    cell.setColspan(1);
                    pTable.addCell(cell);

                    pTable.setWidthPercentage(100.0f);
                    pTable.setSpacingAfter(10.0f);
                    document.add(pTable);
                }
            }
        } catch (DocumentException ex2) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting software info", ex2);
        } catch (Exception ex2) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting software info", ex2);
        }
    }

    /**
     * Adds an antivirus subtitle, when there is data, and one two-column table per product: name
     * header, protection status, license status, version, manufacturer and installation path. Only
     * the path is masked. No security heading is added here.
     */
    public void setAntivirusData(Document document, Long resourceID,String redactStr) {
        try {
            PdfPTable pTable;
            PdfPCell cell;

            List<List> parentAntivirusDetailsList = InvSecurityUtil.getParentAntivirusDetailsList(resourceID);
            if (parentAntivirusDetailsList.size() > 0) {
                pTable = new PdfPTable(1);
                cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.ANTIVIRUS", new Object[0]), this.fontProperties.dark_blue_text_small));
                cell.setColspan(1);
                cell.setBorder(0);
                pTable.addCell(cell);
                pTable.setWidthPercentage(100.0f);
                pTable.setSpacingAfter(5.0f);
                pTable.setSpacingBefore(5.0f);
                document.add(pTable);
            }
            // Same nested-list shape as the drive encryption data: groups of product maps.
            for (List<HashMap<String, String>> antivirusDetailsList : parentAntivirusDetailsList) {
                for (HashMap<String, String> antivirusDetails : antivirusDetailsList) {
                    Color colour = PDFUtil.WHITE;

                    pTable = new PdfPTable(2);
                    pTable.setWidthPercentage(100.0f);
                    pTable.setSpacingAfter(5.0f);
                    pTable.setSpacingBefore(10.0f);

                    cell = new PdfPCell(new Paragraph(antivirusDetails.get("ANTIVIRUS_NAME"), this.fontProperties.black_text_bold));
                    cell.setBackgroundColor(PDFUtil.rowheadercolor);
                    cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                    cell.setColspan(2);
                    pTable.addCell(cell);

                    cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.PROTECTION_STATUS", new Object[0]), PDFUtil.black_text_small));
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                    pTable.addCell(cell);

                    cell = new PdfPCell(new Paragraph(antivirusDetails.get("PROTECTION_STATUS"), PDFUtil.black_text_small));
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                    cell.setColspan(1);
                    pTable.addCell(cell);

                    cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.LICENSE_STATUS", new Object[0]), PDFUtil.black_text_small));
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                    pTable.addCell(cell);

                    cell = new PdfPCell(new Paragraph(antivirusDetails.get("LICENSE_STATUS"), PDFUtil.black_text_small));
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                    cell.setColspan(1);
                    pTable.addCell(cell);

                    cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.VERSION", new Object[0]), PDFUtil.black_text_small));
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                    pTable.addCell(cell);

                    cell = new PdfPCell(new Paragraph(antivirusDetails.get("VERSION"), PDFUtil.black_text_small));
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                    cell.setColspan(1);
                    pTable.addCell(cell);

                    cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.MANUFACTURER", new Object[0]), PDFUtil.black_text_small));
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                    pTable.addCell(cell);

                    cell = new PdfPCell(new Paragraph(antivirusDetails.get("MANUFACTURER"), PDFUtil.black_text_small));
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                    cell.setColspan(1);
                    pTable.addCell(cell);

                    cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.INSTALLATION_PATH", new Object[0]), PDFUtil.black_text_small));
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                    pTable.addCell(cell);

                    // The installation path is replaced by the redact string when masking is on.
                    cell = new PdfPCell(new Paragraph(maskValuesIfApplicableAndGetResult(antivirusDetails.get("INSTALLATION_PATH"),redactStr), PDFUtil.black_text_small));
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                    cell.setColspan(1);
                    pTable.addCell(cell);

                    pTable.setWidthPercentage(100.0f);
                    pTable.setSpacingAfter(10.0f);
                    document.add(pTable);
                }
            }
        } catch (DocumentException ex2) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting software info", ex2);
        } catch (Exception ex2) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting software info", ex2);
        }
    }

    /**
     * Adds a firewall subtitle, when there is data, and one two-column table per record with the
     * standard, domain and public profile statuses. The data is a flat list of maps, unlike
     * setFirewallData's nested lists. Labels use the bold font and nothing is masked.
     */
    public void setWindowsFirewallData(Document document, Long resourceID) {
        try {
            PdfPTable pTable;
            PdfPCell cell;

            List<HashMap<String, String>> windowsFirewallDetailsList = InvSecurityUtil.getWindowsFirewallDetailsList(resourceID);
            if (windowsFirewallDetailsList.size() > 0) {
                pTable = new PdfPTable(1);
                cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.WINDOWS_FIREWALL", new Object[0]), this.fontProperties.dark_blue_text_small));
                cell.setColspan(1);
                cell.setBorder(0);
                pTable.addCell(cell);
                pTable.setWidthPercentage(100.0f);
                pTable.setSpacingAfter(5.0f);
                pTable.setSpacingBefore(5.0f);
                document.add(pTable);
            }
            // Flat list: each map is one record holding the three profile keys.
            for (HashMap<String, String> windowsFirewallDetails : windowsFirewallDetailsList) {
                Color colour = PDFUtil.WHITE;

                pTable = new PdfPTable(2);
                pTable.setWidthPercentage(100.0f);
                pTable.setSpacingAfter(5.0f);
                pTable.setSpacingBefore(10.0f);

                cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.STANDARD_PROFILE_STATUS", new Object[0]), this.fontProperties.black_text_bold));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                pTable.addCell(cell);

                cell = new PdfPCell(new Paragraph(windowsFirewallDetails.get("STANDARD_PROFILE_STATUS"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);

                cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.DOMAIN_PROFILE_STATUS", new Object[0]), this.fontProperties.black_text_bold));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                pTable.addCell(cell);

                cell = new PdfPCell(new Paragraph(windowsFirewallDetails.get("DOMAIN_PROFILE_STATUS"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);

                cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.PUBLIC_PROFILE_STATUS", new Object[0]), this.fontProperties.black_text_bold));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                pTable.addCell(cell);

                cell = new PdfPCell(new Paragraph(windowsFirewallDetails.get("PUBLIC_PROFILE_STATUS"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);

                pTable.setWidthPercentage(100.0f);
                pTable.setSpacingAfter(10.0f);
                document.add(pTable);
            }
        } catch (DocumentException ex2) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting software info", ex2);
        } catch (Exception ex2) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting software info", ex2);
        }
    }

    /**
     * Adds a firewall subtitle, when there is data, and one two-column table per firewall product.
     * Each table shows the name header, protection and license status, version, manufacturer,
     * installation path and last access time. Only the path is masked.
     */
    public void setFirewallData(Document document, Long resourceID,String redactStr) {
        try {
            PdfPTable pTable;
            PdfPCell cell;

            List<List> parentFirewallDetailsList = InvSecurityUtil.getParentFirewallDetailsList(resourceID);
            if (parentFirewallDetailsList.size() > 0) {
                pTable = new PdfPTable(1);
                cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.FIREWALL", new Object[0]), this.fontProperties.dark_blue_text_small));
                cell.setColspan(1);
                cell.setBorder(0);
                pTable.addCell(cell);
                pTable.setWidthPercentage(100.0f);
                pTable.setSpacingAfter(5.0f);
                pTable.setSpacingBefore(5.0f);
                document.add(pTable);
            }
            // Nested lists as in the antivirus writer: groups of product maps.
            for (List<HashMap<String, String>> firewallDetailsList : parentFirewallDetailsList) {
                for (HashMap<String, String> firewallDetails : firewallDetailsList) {
                    Color colour = PDFUtil.WHITE;

                    pTable = new PdfPTable(2);
                    pTable.setWidthPercentage(100.0f);
                    pTable.setSpacingAfter(5.0f);
                    pTable.setSpacingBefore(10.0f);

                    cell = new PdfPCell(new Paragraph(firewallDetails.get("FIREWALL_NAME"), this.fontProperties.black_text_bold));
                    cell.setBackgroundColor(PDFUtil.rowheadercolor);
                    cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                    cell.setColspan(2);
                    pTable.addCell(cell);

                    cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.PROTECTION_STATUS", new Object[0]), PDFUtil.black_text_small));
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                    pTable.addCell(cell);

                    cell = new PdfPCell(new Paragraph(firewallDetails.get("PROTECTION_STATUS"), PDFUtil.black_text_small));
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                    cell.setColspan(1);
                    pTable.addCell(cell);

                    cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.LICENSE_STATUS", new Object[0]), PDFUtil.black_text_small));
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                    pTable.addCell(cell);

                    cell = new PdfPCell(new Paragraph(firewallDetails.get("LICENSE_STATUS"), PDFUtil.black_text_small));
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                    cell.setColspan(1);
                    pTable.addCell(cell);

                    cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.VERSION", new Object[0]), PDFUtil.black_text_small));
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                    pTable.addCell(cell);

                    cell = new PdfPCell(new Paragraph(firewallDetails.get("VERSION"), PDFUtil.black_text_small));
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                    cell.setColspan(1);
                    pTable.addCell(cell);

                    cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.MANUFACTURER", new Object[0]), PDFUtil.black_text_small));
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                    pTable.addCell(cell);

                    cell = new PdfPCell(new Paragraph(firewallDetails.get("MANUFACTURER"), PDFUtil.black_text_small));
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                    cell.setColspan(1);
                    pTable.addCell(cell);

                    cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.INSTALLATION_PATH", new Object[0]), PDFUtil.black_text_small));
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                    pTable.addCell(cell);

                    cell = new PdfPCell(new Paragraph(maskValuesIfApplicableAndGetResult(firewallDetails.get("INSTALLATION_PATH"),redactStr), PDFUtil.black_text_small));
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                    cell.setColspan(1);
                    pTable.addCell(cell);

                    cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.windowslivetools.LAST_ACCESS_TIME", new Object[0]), PDFUtil.black_text_small));
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                    pTable.addCell(cell);

                    cell = new PdfPCell(new Paragraph(firewallDetails.get("LAST_ACCESS_TIME"), PDFUtil.black_text_small));
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                    cell.setColspan(1);
                    pTable.addCell(cell);

                    pTable.setWidthPercentage(100.0f);
                    pTable.setSpacingAfter(10.0f);
                    document.add(pTable);
                }
            }
        } catch (DocumentException ex2) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting software info", ex2);
        } catch (Exception ex2) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting software info", ex2);
        }
    }

    /**
     * Retrieves the hardware info from the database and adds the value to the passed document.
     * @param document the document to which the hardware data is to be added.<br>
     * <p>
     * @param resourceID the resource ID of the managed computer.<br>
     * <p>
     */
    public  void setHardwareData(Document document,Long resourceID, String redactStr) {
        try{
            // The heading comes first, then one titled block per hardware type present on the
            // computer.
            addHeading(document, I18N.getMsg("dc.wc.inv.common.hardware",new Object[0]));
            // Each hardware type entry carries hwName, the internal name used for the query and
            // the layout choice, and realHWName, the display title.
            List hwTypeList = new InvReportsUtil().getHardwareTypes(resourceID);
            Iterator iterator = hwTypeList.iterator();
            // One InvHardwareDetails serves every type. constructPrimaryTNHash runs at the start
            // of each pass, before the query and table-name lookup that use the same object.
            InvHardwareDetails hwDetail = new InvHardwareDetails();
            while(iterator.hasNext()){
                Hashtable hwTypeHash = (Hashtable)iterator.next();
                String hwName = (String)hwTypeHash.get("hwName");
                String realHWName = (String)hwTypeHash.get("realHWName");
                hwDetail.constructPrimaryTNHash();
                SelectQuery query = hwDetail.getHardwareDetailsQuery(resourceID,hwName);
                // The hardware query for this type runs through the persistence layer and returns
                // every row needed for the type's tables in one DataObject.
                DataObject dataObject = SyMUtil.getPersistence().get(query);
                out.log(Level.FINE,"Inventory Management : Computer Details Export PDF : Data Object : "+dataObject);
                String tableName = hwDetail.getPrimaryTableName(hwName);
                // The title count is the row count of the type's primary table but never less than
                // 1. A type with no primary rows therefore still reads "(1)".
                int rowcount = dataObject.size(tableName);
                if(rowcount < 1){
                    rowcount = 1;
                }
                setHardwareTitle(realHWName,rowcount,document);
                // Pairs each InvHWComponent row's COMPONENT_ID and HW_ID.
                // getHashFromDoMultipleRows receives these pairs with the DataObject and returns
                // the per-device records.
                Iterator iter = dataObject.getRows("InvHWComponent");
                List inventoryID = new ArrayList();
                while(iter.hasNext()){
                    Row row = (Row)iter.next();
                    // Unboxing into long throws when either id column is null. The outer catch
                    // then stops this type and every type after it.
                    long componentID = (Long)row.get("COMPONENT_ID");
                    long hwID = (Long)row.get("HW_ID");
                    Hashtable hwIDHash = new Hashtable();
                    hwIDHash.put("COMPONENT_ID",componentID);
                    hwIDHash.put("HW_ID",hwID);
                    inventoryID.add(hwIDHash);
                }
                out.log(Level.FINE,"Inventory Management : Computer Details Export PDF : inventoryID : "+inventoryID);
                List detailHash = hwDetail.getHashFromDoMultipleRows(dataObject,inventoryID);
                out.log(Level.FINE,"Inventory Management : Computer Details Export PDF : Detail Hash List : "+detailHash);
                // Partitions are loaded only for harddisk. Other types pass the empty list, which
                // setHardwareDetails ignores for them.
                List hdHash = new ArrayList();
                if(hwName.equals("harddisk")){
                    hdHash = hwDetail.getLogicalDiskHash(resourceID);
                    out.log(Level.FINE,"Logical Partion : "+hdHash);
                }
                // setHardwareDetails chooses the layout by hwName and adds the tables under the
                // title just written.
                setHardwareDetails(hwName,detailHash,hdHash,document,resourceID, redactStr);
            }
        }catch(DataAccessException ex2){
            out.log(Level.SEVERE,"Inventory Management : Computer Details Export PDF : Exception occured while setting hardware info",ex2);
        }catch(SyMException ex3){
            out.log(Level.SEVERE,"Inventory Management : Computer Details Export PDF : Exception occured while setting hardware info",ex3);
        }catch(Exception ex3){
            out.log(Level.SEVERE,"Inventory Management : Computer Details Export PDF : Exception occured while setting hardware info",ex3);
        }
    }

    /**
     * Retrieves the system info from the database and adds it to the passed document.
     * @param document to which the system data is to be added.<br>
     * <p>
     * @param resourceID the resource ID of the managed computer.<br>
     * <p>
     * @param osType the OS type of the resource.<br>
     * <p>
     */
    public  void setSystemData(Document document, Long resourceID,int osType, String redactStr) {
        try{
            // Scan exclusions are kept per customer, so the current customer's id is resolved
            // first.
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            // Class ids listed here were excluded from scanning. Ids 31, 30 and 42 gate the
            // services, shares and drivers tables below.
            ArrayList<Integer> excludedClassList = InvScanSettingsUtil.getExcludedClassList(customerID);
            addHeading(document,I18N.getMsg("dc.wc.inv.common.system",new Object[0]));
            // Services print unless id 31 is excluded or the OS type is 2. For example, OS type 2
            // gets only the users table: services, groups and shares are skipped for it, and
            // drivers need OS type 1.
            if(!(excludedClassList.contains(31) || osType == 2)){
                setSystemServicesData(document,resourceID, redactStr);
            }
            // Groups depend only on the OS type, not on the exclusion list.
            if(osType != 2){
                setSystemGroupsData(document,resourceID, redactStr);
            }
            // Users always print, whatever the OS type or exclusions.
            setSystemUsersData(document,resourceID, redactStr);
            if(!(excludedClassList.contains(30) || osType == 2)){
                // Shares follow the services rule with id 30 and are passed null conditions.
                setSystemSharesData(document,resourceID,null, redactStr);
            }
            // Drivers need OS type 1 and id 42 not excluded.
            if(!excludedClassList.contains(42) && osType == 1){
                setSystemDriversData(document,resourceID);
            }
        }catch(Exception ex){
            out.log(Level.SEVERE,"Inventory Management : Exception occured :",ex);
        }
    }

    /**
     * Adds a bold, borderless one-cell row with the title and the count in parentheses, spaced 5
     * points above and below. For example, title Processor and count 2 give "Processor (2)".
     */
    private  void setHardwareTitle(String title,int count, Document document){
        try{
            PdfPTable pTable = new PdfPTable(1);
            String tabName = title+" ("+count+")";
            PdfPCell cell = new PdfPCell(new Paragraph(tabName,fontProperties.black_text_bold));
            cell.setColspan(1);
            cell.setBorder(Rectangle.NO_BORDER);
            pTable.addCell(cell);
            pTable.setWidthPercentage(100);
            pTable.setSpacingAfter(5f);
            pTable.setSpacingBefore(5f);
            document.add(pTable);
        }catch(DocumentException ex){
            out.log(Level.SEVERE,"Inventory Management : Computer Details Export PDF : Exception occured while setting hardware title",ex);
        }catch(Exception ex){
            out.log(Level.SEVERE,"Inventory Management : Computer Details Export PDF : Exception occured while setting hardware title",ex);
        }
    }

    /**
     * Routes one hardware type to its layout. The nine simple types listed first become a single
     * grid via getHwDetailList and iterateAndAddHWDetail. physicalmemory gets the slot table.
     * Every other type gets one label/value table per device from addHardwareDetail. harddisk then
     * also gets the logical partition table.
     */
    private  void setHardwareDetails(String hwType, List detailHash, List hdHash, Document document, Long resourceID, String redactStr){
        if("modem".equals(hwType) || "monitor".equals(hwType) || "pointingdevice".equals(hwType) || "printer".equals(hwType) || "serialport".equals(hwType) || "parallelport".equals(hwType) || "usb".equals(hwType) || "usbcontroller".equals(hwType) || "tpm".equals(hwType)) {

            List hwDetailList = getHwDetailList(hwType,detailHash, redactStr);
            iterateAndAddHWDetail(hwDetailList,document);
        } else if("physicalmemory".equals(hwType)){
            try{
                // Only SyMException is caught here. Any other exception, such as one from an empty
                // memory info list, propagates to setHardwareData and ends the hardware section.
                ArrayList memoryInfo = new InvHardwareDetails().getMemoryInfoHash(resourceID,detailHash);
                setPhysicalMemoryInfo(memoryInfo,detailHash,document);
            }catch(SyMException ex){
                out.log(Level.SEVERE,"Inventory Management : Computer Details Export PDF : Exception occured while setting physical memory details",ex);
            }
        } else {
            addHardwareDetail(hwType,detailHash,document, redactStr);
        }
        // A separate if that runs after addHardwareDetail has added the disk tables, so partitions
        // follow the disks.
        if("harddisk".equals(hwType)){
            addLogicalDriveDetails(hdHash,document);
        }
    }

    /**
     * Builds the physical memory table: total RAM, location and slot count as label/value rows,
     * then a Slots Used label. The value cell of that label holds a nested five-column table of
     * modules showing slot, type, capacity, speed and bank label.
     */
    private  void setPhysicalMemoryInfo( ArrayList memoryInfo, List detailHash, Document document){
        // Only the first element of memoryInfo is read, and outside the try, so an empty list
        // throws to the caller.
        Hashtable memoryInfoHash = (Hashtable)memoryInfo.get(0);
        try{
            PdfPTable pTable;
            PdfPTable innerTable;
            PdfPCell cell;
            PdfPCell innerCell;
            int i=0;
            {
                float[] widths = {35f,65f};
                pTable = new PdfPTable(2);
                pTable.setWidths(widths);
                cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.PHYSICAL_MEMORY",new Object[0]), fontProperties.white_text_small));
                cell.setBackgroundColor(PDFUtil.rowheadercolor);
                cell.setBorderColor(PDFUtil.rowheadercolor);
                cell.setPaddingBottom(5);
                cell.setColspan(2);
                pTable.addCell(cell);

                cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.TOTAL_AVAILABLE_RAM", new Object[0]), PDFUtil.black_text_small));
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setBackgroundColor(PDFUtil.oddrowcolor);
                pTable.addCell(cell);
                // Concatenating "" prints "null" for a missing key instead of throwing.
                cell = new PdfPCell(new Paragraph(memoryInfoHash.get("TOTAL_RAM_MEMORY")+"", PDFUtil.black_text_small));
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setBackgroundColor(PDFUtil.oddrowcolor);
                pTable.addCell(cell);

                cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.LOCATION", new Object[0]), PDFUtil.black_text_small));
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                pTable.addCell(cell);
                cell = new PdfPCell(new Paragraph(memoryInfoHash.get("LOCATION")+"", PDFUtil.black_text_small));
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                pTable.addCell(cell);

                cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.wc.inv.common.No_ofSlotsAvailable", new Object[0]), PDFUtil.black_text_small));
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setBackgroundColor(PDFUtil.oddrowcolor);
                pTable.addCell(cell);
                cell = new PdfPCell(new Paragraph(memoryInfoHash.get("NO_OF_SLOTS")+"", PDFUtil.black_text_small));
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setBackgroundColor(PDFUtil.oddrowcolor);
                pTable.addCell(cell);

                // This label fills the first column. The nested slot table added at the end fills
                // the second column of the same row.
                cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.SLOTS_USED", new Object[0]), PDFUtil.black_text_small));
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                pTable.addCell(cell);
            }
            {
                // Five equal relative widths for the slot grid.
                innerTable = new PdfPTable(5);
                float[] innerWidths = {20f,20f,20f,20f,20f};
                innerTable.setWidths(innerWidths);
                innerCell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.SLOT", new Object[0]), fontProperties.white_text_small));
                innerCell.setBackgroundColor(PDFUtil.rowheadercolor);
                cell.setPaddingBottom(5);
                innerCell.setBorderColor(fontProperties.BLUE_BORDER);
                innerCell.setColspan(1);
                innerTable.addCell(innerCell);
                innerCell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.MEMORY_TYPE", new Object[0]), fontProperties.white_text_small));
                innerCell.setBackgroundColor(PDFUtil.rowheadercolor);
                cell.setPaddingBottom(5);
                innerCell.setBorderColor(fontProperties.BLUE_BORDER);
                innerCell.setColspan(1);
                innerTable.addCell(innerCell);
                innerCell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.hw.AVAILABLE_MEM", new Object[0]), fontProperties.white_text_small));
                innerCell.setBackgroundColor(PDFUtil.rowheadercolor);
                cell.setPaddingBottom(5);
                innerCell.setBorderColor(fontProperties.BLUE_BORDER);
                innerCell.setColspan(1);
                innerTable.addCell(innerCell);
                innerCell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.SPEED", new Object[0]), fontProperties.white_text_small));
                innerCell.setBackgroundColor(PDFUtil.rowheadercolor);
                cell.setPaddingBottom(5);
                innerCell.setBorderColor(fontProperties.BLUE_BORDER);
                innerCell.setColspan(1);
                innerTable.addCell(innerCell);
                innerCell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.hw.BANK_LABEL", new Object[0]), fontProperties.white_text_small));
                innerCell.setBackgroundColor(PDFUtil.rowheadercolor);
                cell.setPaddingBottom(5);
                innerCell.setBorderColor(fontProperties.BLUE_BORDER);
                innerCell.setColspan(1);
                innerTable.addCell(innerCell);

                Iterator iterator = detailHash.iterator();
                while(iterator.hasNext()){
                    // The module counter starts from the 0 declared above, so the first module row
                    // is white and the second shaded.
                    i++;
                    Color colour = PDFUtil.WHITE;
                    if(i%2 == 0){
                        colour = PDFUtil.oddrowcolor;
                    }

                    Hashtable memoryDetailHash = (Hashtable)iterator.next();
                    innerCell = new PdfPCell(new Paragraph(memoryDetailHash.get("InvPhysicalMemory__DEVICE_LOCATOR")+"", PDFUtil.black_text_small));
                    innerCell.setBackgroundColor(colour);
                    innerCell.setBorderColor(fontProperties.BLUE_BORDER);
                    innerCell.setColspan(1);
                    innerTable.addCell(innerCell);
                    innerCell = new PdfPCell(new Paragraph(memoryDetailHash.get("InvPhysicalMemory__MEMORY_TYPE")+"", PDFUtil.black_text_small));
                    innerCell.setBackgroundColor(colour);
                    innerCell.setBorderColor(fontProperties.BLUE_BORDER);
                    innerCell.setColspan(1);
                    innerTable.addCell(innerCell);
                    innerCell = new PdfPCell(new Paragraph(memoryDetailHash.get("InvPhysicalMemory__CAPACITY")+"", PDFUtil.black_text_small));
                    innerCell.setBackgroundColor(colour);
                    innerCell.setBorderColor(fontProperties.BLUE_BORDER);
                    innerCell.setColspan(1);
                    innerTable.addCell(innerCell);
                    innerCell = new PdfPCell(new Paragraph(memoryDetailHash.get("InvPhysicalMemory__SPEED")+"", PDFUtil.black_text_small));
                    innerCell.setBackgroundColor(colour);
                    innerCell.setBorderColor(fontProperties.BLUE_BORDER);
                    innerCell.setColspan(1);
                    innerTable.addCell(innerCell);
                    innerCell = new PdfPCell(new Paragraph(memoryDetailHash.get("InvPhysicalMemory__BANK_LABEL")+"", PDFUtil.black_text_small));
                    innerCell.setBackgroundColor(colour);
                    innerCell.setBorderColor(fontProperties.BLUE_BORDER);
                    innerCell.setColspan(1);
                    innerTable.addCell(innerCell);
                }
                pTable.setWidthPercentage(95);
                pTable.setSpacingAfter(10f);
                // The nested table becomes one blue-bordered cell, completing the Slots Used row.
                cell = new PdfPCell(innerTable);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                pTable.addCell(cell);
            }
            // These replace the 95% width and spacing set a few lines earlier, so the table is
            // added at full width.
            pTable.setWidthPercentage(100);
            pTable.setSpacingAfter(10f);
            document.add(pTable);

        }catch(DocumentException ex){
            out.log(Level.SEVERE,"Inventory Management : Computer Details Export PDF : Exception occured while setting hardware info",ex);
        }catch(Exception ex){
            out.log(Level.SEVERE,"Inventory Management : Computer Details Export PDF : Exception occured while setting hardware info",ex);
        }
    }

    /**
     * Draws one grid for all devices of a simple hardware type. Column headers come from the keys
     * of the first record: hardware name and manufacturer first, then every other non-empty key.
     * Each record then becomes one row. An empty list throws at get(0), which is logged, so no
     * grid is added.
     */
    private  void iterateAndAddHWDetail( List hwDetailList, Document document){
        try{
            PdfPTable pTable;
            PdfPCell cell;
            Hashtable detailHash = (Hashtable)hwDetailList.get(0);
            Enumeration keys = detailHash.keys();
            String header = "";
            int count = 0;
            // Counts the non-empty keys of the first record. The empty key collects unlabelled
            // fields in getHwDetailList and never becomes a column. For example, keys Hardware
            // Name, Manufacturer, Device Status, Description and the empty key give 4 columns.
            while(keys.hasMoreElements()){
                header = (String)keys.nextElement();
                if(!"".equals(header)){
                    count++;
                }
            }
            {
                // Keys are enumerated again from the same Hashtable for the headers. Its
                // enumeration order does not change while the table is unmodified, so the headers
                // follow the same order as the first record's cells.
                keys = detailHash.keys();
                pTable = new PdfPTable(count);
                // Two fixed header cells come first. The loop below skips the matching keys so
                // they are not repeated.
                cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.HARDWARE_NAME", new Object[0]), fontProperties.white_text_small));
                cell.setBackgroundColor(PDFUtil.rowheadercolor);
                cell.setPaddingBottom(5);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);
                cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.MANUFACTURER", new Object[0]), fontProperties.white_text_small));
                cell.setBackgroundColor(PDFUtil.rowheadercolor);
                cell.setPaddingBottom(5);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);

                while(keys.hasMoreElements()){
                    header = (String)keys.nextElement();
                    // The fixed keys are the literal texts "Hardware Name" and "Manufacturer". For
                    // the column count to match the header cells, both keys must appear in the
                    // first record.
                    if("Hardware Name".equals(header) || "Manufacturer".equals(header) || "".equals(header)){
                        continue;
                    }
                    cell = new PdfPCell(new Paragraph(header, fontProperties.white_text_small));
                    cell.setBackgroundColor(PDFUtil.rowheadercolor);
                    cell.setPaddingBottom(5);
                    cell.setBorderColor(fontProperties.BLUE_BORDER);
                    cell.setColspan(1);
                    pTable.addCell(cell);
                }
            }
            String value = "";
            // count is reused as the row counter and reset to 0, so the first device row is white.
            count =0;
            Iterator iterator = hwDetailList.iterator();
            while(iterator.hasNext()){
                count++;
                Color colour = PDFUtil.WHITE;
                if(count%2 == 0){
                    colour = PDFUtil.oddrowcolor;
                }
                detailHash = (Hashtable)iterator.next();
                // The fixed cells read the same literal keys; a missing key gives the cell a null
                // value.
                String hwName = (String)detailHash.get("Hardware Name");
                cell = new PdfPCell(new Paragraph(hwName, PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);

                String manufacturer = (String)detailHash.get("Manufacturer");
                cell = new PdfPCell(new Paragraph(manufacturer, PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);

                // The remaining cells follow this record's own key enumeration, skipping the fixed
                // and empty keys exactly as the header loop did.
                keys = detailHash.keys();
                while(keys.hasMoreElements()){
                    String key = (String)keys.nextElement();
                    value = (String)detailHash.get(key);
                    if("Hardware Name".equals(key) || "Manufacturer".equals(key) || "".equals(key)){
                        continue;
                    }
                    cell = new PdfPCell(new Paragraph(value, PDFUtil.black_text_small));
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(fontProperties.BLUE_BORDER);
                    cell.setColspan(1);
                    pTable.addCell(cell);
                }
            }
            pTable.setWidthPercentage(100);
            // Added at full width with no spacing after, unlike most tables here.
            document.add(pTable);
        }catch(DocumentException ex){
            out.log(Level.SEVERE,"Inventory Management : Computer Details Export PDF : Exception occured while setting hardware info",ex);
        }catch(Exception ex){
            out.log(Level.SEVERE,"Inventory Management : Computer Details Export PDF : Exception occured while setting hardware info",ex);
        }
    }

    // Builds the hardware detail maps for the given hardware type, translating raw column keys into
    // localized display labels.
    private List getHwDetailList(String hwType,List detailHash, String redactStr){
        // The result holds one relabelled Hashtable per input record, in input order. A failure
        // keeps the records already converted and drops the rest.
        List hwDetailList = new ArrayList<>();
        try {
            String newKey;
            for (Iterator iterator = detailHash.iterator(); iterator.hasNext();) {
                Hashtable hwHash = (Hashtable) iterator.next();
                Hashtable hwDetailHash = new Hashtable<>();
                for (Enumeration e = hwHash.keys(); e.hasMoreElements();) {
                    // Every key starts with the empty label, and a key with no branch below keeps
                    // it. All unlabelled fields therefore land on the "" key, each overwriting the
                    // previous one, and iterateAndAddHWDetail never shows that key.
                    newKey = "";
                    String key =(String) e.nextElement();
                    // Values are turned into text with "" +, so a null becomes "null".
                    String newValue = "" + hwHash.get(key);
                    if("InvHW__HW_NAME".equals(key)) {
                        newKey = I18N.getMsg("dc.common.HARDWARE_NAME");
                    } else if("InvManufacturer__MANUFACTURER_NAME".equals(key)) {
                        newKey = I18N.getMsg("dc.common.MANUFACTURER");
                    } else if("InvHWComponent__COMPONENT_STATUS".equals(key)) {
                        newKey = I18N.getMsg("dc.common.DEVICE_STATUS");
                    } else if("InvHWComponent__COMPONENT_DESC".equals(key)) {
                        newKey = I18N.getMsg("dc.common.DESCRIPTION");
                    } else if("InvBios__VERSION".equals(key) || "InvProcessor__VERSION".equals(key)) {
                        newKey = I18N.getMsg("dc.common.VERSION");
                    } else if("InvBios__RELEASE_DATE".equals(key)) {
                        newKey = I18N.getMsg("dc.common.RELEASE_DATE");
                    } else if("InvBios__YEAR_OF_INSTALLATION".equals(key)) {
                        newKey = I18N.getMsg("dc.common.YEAR_OF_INSTALLATION");
                    } else if("InvHWComponent__DEVICE_ID".equals(key) && "serialport".equals(hwType)) {
                        newKey = I18N.getMsg("dc.common.DEVICE_ID");
                    } else if("InvHWComponent__DEVICE_ID".equals(key) && "network".equals(hwType)) {
                        newKey = I18N.getMsg("dc.common.MAC_ADDRESS");
                    } else if("InvPOTSModem__ATTACHED_TO_PORT".equals(key)) {
                        newKey = I18N.getMsg("dc.inv.common.ATTACHED_TO");
                    } else if("InvPOTSModem__TYPE".equals(key)) {
                        newKey = I18N.getMsg("dc.common.DEVICE_TYPE");
                    } else if("InvPOTSModem__MAX_BAUD_RATE_TO_PHONE".equals(key)) {
                        newKey = I18N.getMsg("dc.wc.inv.common.Maximum_Baud_Rate_to_Phone");
                    } else if("InvPOTSModem__MAX_BAUD_RATE_TO_PORT".equals(key)) {
                        newKey = I18N.getMsg("dc.wc.inv.common.Maximum_Baud_Rate_to_Port");
                    } else if("InvPOTSModem__MODEL".equals(key)) {
                        newKey = I18N.getMsg("dc.common.MODEL");
                    } else if("InvMonitor__SERIAL_NUMBER".equals(key)) {
                        newKey = I18N.getMsg("dc.common.SERIAL_NUMBER");
                    } else if("InvMonitor__SCREEN_HEIGHT".equals(key)) {
                        newKey = I18N.getMsg("dc.common.SCREEN_HEIGHT");
                    } else if("InvMonitor__SCREEN_WIDTH".equals(key)) {
                        newKey = I18N.getMsg("dc.common.SCREEN_WIDTH");
                    } else if("InvMonitor__MONITOR_TYPE".equals(key)) {
                        newKey = I18N.getMsg("dc.common.MONITOR_TYPE");
                    } else if("InvMonitor__PIXELS_PER_INCH_HORIZONTAL".equals(key)) {
                        newKey = I18N.getMsg("dc.wc.inv.common.Horizontal_PixelsInch");
                    } else if("InvMonitor__PIXELS_PER_INCH_VERTICAL".equals(key)) {
                        newKey = I18N.getMsg("dc.wc.inv.common.Vertical_PixelsInch");
                    } else if("InvNetworkAdapter__IP_ADDR".equals(key)) {
                        newKey = I18N.getMsg("dc.common.IP_ADDRESS");
                    } else if("InvNetworkAdapter__DNS_DOMAIN".equals(key)) {
                        newKey = I18N.getMsg("dc.common.DNSDOMAIN");
                    } else if("InvNetworkAdapter__DNS_HOST_NAME".equals(key)) {
                        newKey = I18N.getMsg("dc.common.DNSHOSTNAME");
                    } else if("InvNetworkAdapter__IS_PRIMARY".equals(key)) {
                        newKey = I18N.getMsg("dc.common.IS_PRIMARY");
                    } else if("InvNetworkAdapter__IS_DHCP_ENABLED".equals(key)) {
                        newKey = I18N.getMsg("dc.common.DHCPENABLED");
                    } else if("InvNetworkAdapter__DHCP_LEASE_OBTAINED".equals(key)) {
                        newKey = I18N.getMsg("dc.common.DHCPLEASEOBTAINED");
                    } else if("InvNetworkAdapter__DHCP_EXPIRED".equals(key)) {
                        newKey = I18N.getMsg("dc.common.DHCPLEASEEXPIRES");
                    } else if("InvNetworkAdapter__DHCP_SERVER".equals(key)) {
                        newKey = I18N.getMsg("dc.common.DHCPSERVER");
                    } else if("InvNetworkAdapter__DEFAULT_IP_GATEWAY".equals(key)) {
                        newKey = I18N.getMsg("dc.common.DEFAULTIPGATEWAY");
                    } else if("InvNetworkAdapter__IP_SUBNET".equals(key)) {
                        newKey = I18N.getMsg("dc.common.IPSUBNET");
                    } else if("PCMCIAErrorCode__DISPLAY_LABEL".equals(key)) {
                        newKey = I18N.getMsg("dc.config.common.CONFIG_MGR_ERR_CODE");
                    } else if("InvPCMCIAController__IS_USER_CONFIG".equals(key)) {
                        newKey = I18N.getMsg("dc.config.common.CONFIG_MGR_USER_CONFIG");
                    } else if("InvMouse__NUMBER_OF_BUTTONS".equals(key)) {
                        newKey = I18N.getMsg("dc.wc.inv.common.No_ofButtons");
                    } else if("PointingDevHandedness__DISPLAY_LABEL".equals(key)) {
                        newKey = I18N.getMsg("dc.wc.inv.common.Handeness");
                    } else if("PointingDevInterface__DISPLAY_LABEL".equals(key)) {
                        newKey = I18N.getMsg("dc.common.DEVICE_INTERFACE");
                    } else if("PointingDevType__DISPLAY_LABEL".equals(key)) {
                        newKey = I18N.getMsg("dc.wc.inv.common.Pointing_Type");
                    } else if("InvPrinter__PORT_NAME".equals(key)) {
                        newKey = I18N.getMsg("dc.common.PORT_NAME");
                    } else if("InvPrinter__DEFAULT".equals(key)) {
                        newKey = I18N.getMsg("dc.common.DEFAULT_PRINTER");
                        // Any text other than "false", ignoring case, shows as Yes, including
                        // "null" for a missing value.
                        if("false".equalsIgnoreCase(newValue))
                            newValue = I18N.getMsg("dc.common.NO");
                        else
                            newValue = I18N.getMsg("dc.common.YES");
                    } else if("InvPrinter__NETWORK".equals(key)) {
                        newKey = I18N.getMsg("dc.common.PRINTER_TYPE");
                        // The local flag is read from the same record to decide the printer type.
                        String printerType = ("" + hwHash.get("InvPrinter__LOCAL"));
                        // Network printer only when both LOCAL and NETWORK read "true"; every
                        // other pair shows local. For example, NETWORK true with LOCAL false gives
                        // the local label, and a missing LOCAL reads "null" and also gives local.
                        if(printerType.equalsIgnoreCase("true") && newValue.equalsIgnoreCase("true"))
                            newValue = I18N.getMsg("dc.common.NETWORK_PRINTER");
                        else
                            newValue = I18N.getMsg("dc.common.LOCAL_PRINTER");
                    } else if("InvProcessor__VERSION".equals(key)) {
                        newKey = I18N.getMsg("dc.common.VERSION");
                    } else if("InvProcessor__CLOCK_SPEED".equals(key)) {
                        // Unit suffixes are appended to the stored number: a clock speed of 2400
                        // becomes 2400 followed by the localized MHz suffix. The baud rate and
                        // adapter RAM branches do the same with their own suffixes.
                        newValue = newValue + I18N.getMsg("dc.wc.inv.common._MHz");
                        newKey = I18N.getMsg("dc.wc.inv.common.Processor_Speed");
                    } else if("InvProcessor__STEPPING".equals(key)) {
                        newKey = I18N.getMsg("dc.common.STEPPING");
                    } else if("InvProcessor__FAMILY".equals(key)) {
                        newKey = I18N.getMsg("dc.common.FAMILY");
                    } else if("InvProcessor__CHIP_SOCKET_TYPE".equals(key)) {
                        newKey = I18N.getMsg("dc.common.SOCKET_DESIGNATION");
                    } else if("InvProcessor__VOLTAGE_CAPABILITY".equals(key)) {
                        newKey = I18N.getMsg("dc.common.VOLTAGE");
                    } else if("InvSerialPort__IS_BINARY_DATA_TRANSFERED".equals(key)) {
                        newKey = I18N.getMsg("dc.wc.inv.common.Binary_DataTransfered");
                    } else if("InvSerialPort__MAX_BAUD_RATE".equals(key)) {
                        newValue = newValue + I18N.getMsg("dc.wc.inv.common._Bitsseccond");
                        newKey = I18N.getMsg("dc.common.MAX_BAUD_RATE");
                    } else if("InvVideoController__COMPATIBILITY".equals(key)) {
                        newKey = I18N.getMsg("dc.inv.nw.ADAPTER_CAPABILITY");
                    } else if("InvVideoController__ADAPTER_RAM".equals(key)) {
                        newValue = newValue + I18N.getMsg("dc.inv.hw.BYTES");
                        newKey = I18N.getMsg("dc.inv.nw.ADAPTER_RAM");
                    } else if("InvVideoController__HORIZONTAL_RESOLUTION".equals(key)) {
                        newKey = I18N.getMsg("dc.common.HORIZONTAL_RESOLUTION");
                    } else if("InvVideoController__VERTICAL_RESOLUTION".equals(key)) {
                        newKey = I18N.getMsg("dc.common.VERTICAL_RESOLUTION");
                    } else if("InvVideoController__DRIVER_VERSION".equals(key)) {
                        newKey = I18N.getMsg("dc.common.DRIVER_VERSION");
                    } else if("InvVideoController__INSTALL_DATE".equals(key)) {
                        newKey = I18N.getMsg("dc.common.INSTALL_DATE");
                    } else if("InvParallelPort__DEVICE_ID".equals(key)) {
                        newKey = I18N.getMsg("dc.wc.inv.common.Parallel_PortDeviceID");
                    }
                    else if("InvTPM__SPEC_VERSION".equals(key))
                    {
                    	newKey = I18N.getMsg("dc.inv.common.SPEC_VERSION");
                    }
                    else if("InvTPM__IS_ACTIVATED".equals(key))
                    {
                    	newKey = I18N.getMsg("dc.mdm.android.knox.activated");
                    }
                    else if("InvTPM__MANUFACTURER_VERSION".equals(key))
                    {
                    	newKey = I18N.getMsg("dc.inv.common.MANUFACTURER_VERSION");
                    }
                    else if("InvTPM__IS_ENABLED".equals(key))
                    {
                    	newKey = I18N.getMsg("dc.common.ENABLED");
                    }
                    else if("InvTPM__IS_OWNED".equals(key))
                    {
                    	newKey = I18N.getMsg("dc.common.OWNED");
                    }
                    else if ("InvSystemUsers__NAME".equals(key)){
                        newKey = I18N.getMsg("dc.common.CONNECTED_USER_NAME");
                        // Connected user names are the only values masked in this method.
                        newValue = maskValuesIfApplicableAndGetResult(newValue, redactStr);
                    }
                    hwDetailHash.put(newKey,newValue);
                }
                // Printers get a default connected-user entry when none exists under the literal
                // key "Connected User". The default text "System User" also goes through masking,
                // so with a redact string set the cell shows the redact string.
                if (hwType.equalsIgnoreCase("printer")) {
                    if (hwDetailHash.get("Connected User") == null) {//For Printer added $System User$ as Default Value
                        hwDetailHash.put("Connected User", maskValuesIfApplicableAndGetResult("System User", redactStr));
                    }
                }
                hwDetailList.add(hwDetailHash);
            }
        } catch (Exception ex) {
            out.log(Level.SEVERE, "Inventory Management : Exception occured :", ex);
        }
        return hwDetailList;
    }

    //hwName = hardware category deciding which extra rows are added to each table
    //detailsHash = list of hardware records, one Hashtable per record
    //document = PDF document to be populated with hardware related details
    private void addHardwareDetail(String hwName, List detailsHash, Document document, String redactString)
    {
        // Each record gets its own two-column table: a name header across both columns, then
        // manufacturer, status and description. Rows specific to harddisk, bios, network, pcmcia,
        // processor or video follow. Types without a branch show only the common rows.
        Iterator it = detailsHash.iterator();
        Hashtable detailsRow = null;
        PdfPCell tempcell = null;
        while (it.hasNext())
        {
            // The try wraps one device, so a failing record is logged with the type name and the
            // loop continues with the next device.
            try
            {
                detailsRow = (Hashtable)it.next();
                PdfPTable table = new PdfPTable(2);
                // Relative widths 35:65 for label and value.
                float width[] = { 35f, 65f };
                table.setWidths(width);

                tempcell = new PdfPCell(new Paragraph((String)detailsRow.get("InvHW__HW_NAME"), fontProperties.white_text_small));
                tempcell.setColspan(2);
                tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                tempcell.setBackgroundColor(PDFUtil.rowheadercolor);
                tempcell.setPaddingBottom(5);
                table.addCell(tempcell);

                tempcell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.MANUFACTURER", new Object[0]), PDFUtil.black_text_small));
                tempcell.setColspan(1);
                tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                table.addCell(tempcell);

                tempcell = new PdfPCell(new Paragraph((String)detailsRow.get("InvManufacturer__MANUFACTURER_NAME"), PDFUtil.black_text_small));
                tempcell.setColspan(1);
                tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                table.addCell(tempcell);

                tempcell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.DEVICE_STATUS", new Object[0]), PDFUtil.black_text_small));
                tempcell.setColspan(1);
                tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                tempcell.setBackgroundColor(PDFUtil.oddrowcolor);
                table.addCell(tempcell);
                tempcell = new PdfPCell(new Paragraph((String)detailsRow.get("InvHWComponent__COMPONENT_STATUS"), PDFUtil.black_text_small));
                tempcell.setColspan(1);
                tempcell.setBackgroundColor(PDFUtil.oddrowcolor);
                tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                table.addCell(tempcell);

                tempcell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.DESCRIPTION", new Object[0]), PDFUtil.black_text_small));
                tempcell.setColspan(1);
                tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                table.addCell(tempcell);
                tempcell = new PdfPCell(new Paragraph((String)detailsRow.get("InvHWComponent__COMPONENT_DESC"), PDFUtil.black_text_small));
                tempcell.setColspan(1);
                tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                table.addCell(tempcell);

                // Matched ignoring case and kept as its own if, so the serial row is added before
                // the chain below, which uses exact matches.
                if ("harddisk".equalsIgnoreCase(hwName))
                {
                    tempcell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.SERIAL_NUMBER", new Object[0]), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    tempcell.setBackgroundColor(PDFUtil.oddrowcolor);
                    table.addCell(tempcell);

                    tempcell = new PdfPCell(new Paragraph((String)detailsRow.get("InvDiskDrive__SERIAL_NUMBER"), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    tempcell.setBackgroundColor(PDFUtil.oddrowcolor);
                    table.addCell(tempcell);
                }
                if ("bios".equals(hwName))
                {
                    tempcell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.VERSION", new Object[0]), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    tempcell.setBackgroundColor(PDFUtil.oddrowcolor);
                    table.addCell(tempcell);
                    tempcell = new PdfPCell(new Paragraph((String)detailsRow.get("InvBios__VERSION"), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    tempcell.setBackgroundColor(PDFUtil.oddrowcolor);
                    table.addCell(tempcell);

                    // A fixed English label; the other labels here are localized.
                    tempcell = new PdfPCell(new Paragraph("SMBios Version", PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    table.addCell(tempcell);

                    tempcell = new PdfPCell(new Paragraph((String)detailsRow.get("InvBios__SMBIOS_VERSION"), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    table.addCell(tempcell);

                    tempcell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.RELEASE_DATE", new Object[0]), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    tempcell.setBackgroundColor(PDFUtil.oddrowcolor);
                    table.addCell(tempcell);
                    tempcell = new PdfPCell(new Paragraph((String)detailsRow.get("InvBios__RELEASE_DATE"), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    tempcell.setBackgroundColor(PDFUtil.oddrowcolor);
                    table.addCell(tempcell);

                    tempcell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.YEAR_OF_INSTALLATION", new Object[0]), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    table.addCell(tempcell);
                    // The year is cast to Integer and converted with toString, so a missing year
                    // throws and this device's table is skipped.
                    tempcell = new PdfPCell(new Paragraph(((Integer)detailsRow.get("InvBios__YEAR_OF_INSTALLATION")).toString(), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    table.addCell(tempcell);

                    tempcell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.views.common.FIRMWARE_TYPE", new Object[0]), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    tempcell.setBackgroundColor(PDFUtil.oddrowcolor);
                    table.addCell(tempcell);
                    tempcell = new PdfPCell(new Paragraph((String)detailsRow.get("InvBios__FIRMWARE_TYPE"), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    tempcell.setBackgroundColor(PDFUtil.oddrowcolor);
                    table.addCell(tempcell);
                }
                else if ("network".equals(hwName))
                {
                    tempcell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.MAC_ADDRESS", new Object[0]), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    tempcell.setBackgroundColor(PDFUtil.oddrowcolor);
                    table.addCell(tempcell);

                    // MAC address from the DEVICE_ID column, IP, DNS domain, host name, DNS server
                    // order, DHCP server, gateway and subnet are all masked. The Boolean flags and
                    // lease times are not.
                    tempcell = new PdfPCell(new Paragraph(maskValuesIfApplicableAndGetResult((String)detailsRow.get("InvHWComponent__DEVICE_ID"), redactString), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    tempcell.setBackgroundColor(PDFUtil.oddrowcolor);
                    table.addCell(tempcell);

                    tempcell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.IP_ADDRESS", new Object[0]), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    table.addCell(tempcell);

                    tempcell = new PdfPCell(new Paragraph(maskValuesIfApplicableAndGetResult((String)detailsRow.get("InvNetworkAdapter__IP_ADDR"), redactString), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    table.addCell(tempcell);

                    tempcell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.DNSDOMAIN", new Object[0]), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    tempcell.setBackgroundColor(PDFUtil.oddrowcolor);
                    table.addCell(tempcell);

                    tempcell = new PdfPCell(new Paragraph(maskValuesIfApplicableAndGetResult((String)detailsRow.get("InvNetworkAdapter__DNS_DOMAIN"), redactString), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    tempcell.setBackgroundColor(PDFUtil.oddrowcolor);
                    table.addCell(tempcell);

                    tempcell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.DNSHOSTNAME", new Object[0]), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    table.addCell(tempcell);

                    tempcell = new PdfPCell(new Paragraph(maskValuesIfApplicableAndGetResult((String)detailsRow.get("InvNetworkAdapter__DNS_HOST_NAME"), redactString), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    table.addCell(tempcell);

                    tempcell = new PdfPCell(new Paragraph(I18N.getMsg("dc.wc.inv.common.DNSServer_SearchOrder", new Object[0]), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    table.addCell(tempcell);

                    tempcell = new PdfPCell(new Paragraph(maskValuesIfApplicableAndGetResult((String)detailsRow.get("InvNetworkAdapter__DNS_SERVER_SEARCH_ORDER"), redactString), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    table.addCell(tempcell);

                    tempcell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.IS_PRIMARY", new Object[0]), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    tempcell.setBackgroundColor(PDFUtil.oddrowcolor);
                    table.addCell(tempcell);

                    // Boolean casts with toString: a null flag throws and drops this adapter's
                    // table, while a present flag prints "true" or "false".
                    tempcell = new PdfPCell(new Paragraph(((Boolean)detailsRow.get("InvNetworkAdapter__IS_PRIMARY")).toString(), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    tempcell.setBackgroundColor(PDFUtil.oddrowcolor);
                    table.addCell(tempcell);

                    tempcell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.DHCPENABLED", new Object[0]), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    tempcell.setBackgroundColor(PDFUtil.oddrowcolor);
                    table.addCell(tempcell);
                    tempcell = new PdfPCell(new Paragraph(((Boolean)detailsRow.get("InvNetworkAdapter__IS_DHCP_ENABLED")).toString(), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    tempcell.setBackgroundColor(PDFUtil.oddrowcolor);
                    table.addCell(tempcell);

                    tempcell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.DHCPLEASEOBTAINED", new Object[0]), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    table.addCell(tempcell);
                    tempcell = new PdfPCell(new Paragraph((String)detailsRow.get("InvNetworkAdapter__DHCP_LEASE_OBTAINED"), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    table.addCell(tempcell);

                    tempcell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.DHCPLEASEEXPIRES", new Object[0]), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    tempcell.setBackgroundColor(PDFUtil.oddrowcolor);
                    table.addCell(tempcell);
                    tempcell = new PdfPCell(new Paragraph((String)detailsRow.get("InvNetworkAdapter__DHCP_EXPIRED"), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    tempcell.setBackgroundColor(PDFUtil.oddrowcolor);
                    table.addCell(tempcell);

                    tempcell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.DHCPSERVER", new Object[0]), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    table.addCell(tempcell);
                    tempcell = new PdfPCell(new Paragraph(maskValuesIfApplicableAndGetResult((String)detailsRow.get("InvNetworkAdapter__DHCP_SERVER"), redactString), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    table.addCell(tempcell);

                    tempcell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.DEFAULTIPGATEWAY", new Object[0]), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    tempcell.setBackgroundColor(PDFUtil.oddrowcolor);
                    table.addCell(tempcell);
                    tempcell = new PdfPCell(new Paragraph(maskValuesIfApplicableAndGetResult((String)detailsRow.get("InvNetworkAdapter__DEFAULT_IP_GATEWAY"), redactString), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    tempcell.setBackgroundColor(PDFUtil.oddrowcolor);
                    table.addCell(tempcell);

                    tempcell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.IPSUBNET", new Object[0]), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    table.addCell(tempcell);
                    tempcell = new PdfPCell(new Paragraph(maskValuesIfApplicableAndGetResult((String)detailsRow.get("InvNetworkAdapter__IP_SUBNET"), redactString), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    table.addCell(tempcell);
                }
                else if ("pcmcia".equals(hwName))
                {
                    tempcell = new PdfPCell(new Paragraph(I18N.getMsg("dc.config.common.CONFIG_MGR_ERR_CODE", new Object[0]), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    tempcell.setBackgroundColor(PDFUtil.oddrowcolor);
                    table.addCell(tempcell);

                    tempcell = new PdfPCell(new Paragraph((String)detailsRow.get("PCMCIAErrorCode__DISPLAY_LABEL"), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    tempcell.setBackgroundColor(PDFUtil.oddrowcolor);
                    table.addCell(tempcell);

                    tempcell = new PdfPCell(new Paragraph(I18N.getMsg("dc.config.common.CONFIG_MGR_USER_CONFIG", new Object[0]), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    table.addCell(tempcell);
                    tempcell = new PdfPCell(new Paragraph(((Boolean)detailsRow.get("InvPCMCIAController__IS_USER_CONFIG")).toString(), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    table.addCell(tempcell);
                }
                else if ("processor".equals(hwName))
                {
                    tempcell = new PdfPCell(new Paragraph(I18N.getMsg("dc.wc.inv.common.Processor_Speed", new Object[0]), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    table.addCell(tempcell);
                    // An Integer joined to " MHz". A missing speed prints "null MHz", since no
                    // method is called on the value.
                    tempcell = new PdfPCell(new Paragraph((Integer)detailsRow.get("InvProcessor__CLOCK_SPEED") + " MHz", PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    table.addCell(tempcell);

                    tempcell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.STEPPING", new Object[0]), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    tempcell.setBackgroundColor(PDFUtil.oddrowcolor);
                    table.addCell(tempcell);
                    tempcell = new PdfPCell(new Paragraph((String)detailsRow.get("InvProcessor__STEPPING"), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    tempcell.setBackgroundColor(PDFUtil.oddrowcolor);
                    table.addCell(tempcell);

                    tempcell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.FAMILY", new Object[0]), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    table.addCell(tempcell);
                    String family = (String)detailsRow.get("InvProcessor__FAMILY");
                    // A missing family shows the localized Unknown text instead of an empty cell.
                    if(family == null)
                    {
                        family = I18N.getMsg("dc.common.UNKNOWN", new Object[0]);
                    }
                    tempcell = new PdfPCell(new Paragraph(family, PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    table.addCell(tempcell);

                    tempcell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.SOCKET_DESIGNATION", new Object[0]), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    tempcell.setBackgroundColor(PDFUtil.oddrowcolor);
                    table.addCell(tempcell);
                    tempcell = new PdfPCell(new Paragraph((String)detailsRow.get("InvProcessor__CHIP_SOCKET_TYPE"), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    tempcell.setBackgroundColor(PDFUtil.oddrowcolor);
                    table.addCell(tempcell);

                    tempcell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.VOLTAGE", new Object[0]), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    table.addCell(tempcell);
                    tempcell = new PdfPCell(new Paragraph((String)detailsRow.get("InvProcessor__VOLTAGE_CAPABILITY"), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    table.addCell(tempcell);

                    tempcell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.VERSION", new Object[0]), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    table.addCell(tempcell);
                    tempcell = new PdfPCell(new Paragraph((String)detailsRow.get("InvProcessor__VERSION"), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    table.addCell(tempcell);
                }
                else if ("video".equals(hwName))
                {
                    tempcell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.nw.ADAPTER_CAPABILITY", new Object[0]), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    tempcell.setBackgroundColor(PDFUtil.oddrowcolor);
                    table.addCell(tempcell);
                    tempcell = new PdfPCell(new Paragraph((String)detailsRow.get("InvVideoController__COMPATIBILITY"), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    tempcell.setBackgroundColor(PDFUtil.oddrowcolor);
                    table.addCell(tempcell);

                    tempcell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.nw.ADAPTER_RAM", new Object[0]), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    table.addCell(tempcell);
                    // RAM value followed by the localized bytes suffix; a missing value prints
                    // "null".
                    tempcell = new PdfPCell(new Paragraph(detailsRow.get("InvVideoController__ADAPTER_RAM") + I18N.getMsg("dc.inv.hw.BYTES", new Object[0]), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    table.addCell(tempcell);

                    tempcell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.HORIZONTAL_RESOLUTION", new Object[0]), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    tempcell.setBackgroundColor(PDFUtil.oddrowcolor);
                    table.addCell(tempcell);
                    // The resolutions use toString(), so each must be present or this adapter's
                    // table is skipped.
                    tempcell = new PdfPCell(new Paragraph(detailsRow.get("InvVideoController__HORIZONTAL_RESOLUTION").toString(), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    tempcell.setBackgroundColor(PDFUtil.oddrowcolor);
                    table.addCell(tempcell);

                    tempcell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.VERTICAL_RESOLUTION", new Object[0]), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    table.addCell(tempcell);
                    tempcell = new PdfPCell(new Paragraph(detailsRow.get("InvVideoController__VERTICAL_RESOLUTION").toString(), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    table.addCell(tempcell);

                    tempcell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.DRIVER_VERSION", new Object[0]), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    tempcell.setBackgroundColor(PDFUtil.oddrowcolor);
                    table.addCell(tempcell);
                    tempcell = new PdfPCell(new Paragraph((String)detailsRow.get("InvVideoController__DRIVER_VERSION"), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    tempcell.setBackgroundColor(PDFUtil.oddrowcolor);
                    table.addCell(tempcell);

                    tempcell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.INSTALL_DATE", new Object[0]), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    table.addCell(tempcell);

                    tempcell = new PdfPCell(new Paragraph((String)detailsRow.get("InvVideoController__INSTALL_DATE"), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    table.addCell(tempcell);

                }
                // Each device table is added on its own with 5 points below.
                table.setWidthPercentage(100f);
                table.setSpacingAfter(5f);
                document.add(table);
            }
            catch (DocumentException ex)
            {
                out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting hardware info : " + hwName, ex);
            }
            catch (Exception ex)
            {
                out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting hardware info : " + hwName, ex);
            }
        }
    }

	/**
	 * Adds the logical partition table under the disk tables. It starts with a bold row giving the
	 * partition count across all five columns, then a header row. Each partition then gets one row
	 * with volume serial, name, file system, media type and a usage summary. Values are not
	 * masked.
	 */
	private void addLogicalDriveDetails(List hdHash,Document document) {
		try {
        	int partitions = hdHash.size();

			// The count is appended directly after the localized prefix; for example, 3 partitions
			// give the prefix followed by 3.
			String partitionStr = I18N.getMsg("dc.wc.inv.common.Logical_Disk_Partitions_") + partitions;
			PdfPTable pTable = new PdfPTable(5);
			// Relative widths 10:15:15:10:50 leave half the width for the usage text.
			float[] widths = {10f, 15f, 15f, 10f, 50f};
			pTable.setWidths(widths);

			PdfPCell cell = new PdfPCell(new Paragraph(partitionStr,fontProperties.black_text_bold));
			cell.setColspan(5);
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			pTable.addCell(cell);

			cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.wc.inv.common.Volume_SerialNumber"),fontProperties.white_text_small));
			cell.setColspan(1);
			cell.setBorderColor(PDFUtil.rowheadercolor);
			cell.setBackgroundColor(PDFUtil.rowheadercolor);
			cell.setPaddingBottom(5);
			pTable.addCell(cell);

			cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.NAME"),fontProperties.white_text_small));
			cell.setColspan(1);
			cell.setBorderColor(PDFUtil.rowheadercolor);
			cell.setBackgroundColor(PDFUtil.rowheadercolor);
			cell.setPaddingBottom(5);
			pTable.addCell(cell);

			cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.FILE_SYSTEM"),fontProperties.white_text_small));
			cell.setColspan(1);
			cell.setBorderColor(PDFUtil.rowheadercolor);
			cell.setBackgroundColor(PDFUtil.rowheadercolor);
			cell.setPaddingBottom(5);
			pTable.addCell(cell);

			cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.wc.inv.common.Media_Type"),fontProperties.white_text_small));
			cell.setColspan(1);
			cell.setBorderColor(PDFUtil.rowheadercolor);
			cell.setBackgroundColor(PDFUtil.rowheadercolor);
			cell.setPaddingBottom(5);
			pTable.addCell(cell);

			cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.common.Disk_Usage"),fontProperties.white_text_small));
			cell.setColspan(1);
			cell.setBorderColor(PDFUtil.rowheadercolor);
			cell.setBackgroundColor(PDFUtil.rowheadercolor);
			cell.setPaddingBottom(5);
			pTable.addCell(cell);

			String hdSpace;
			Color color;
			// The counter starts at 1 and advances at the end of each row, so the first partition
			// is white and the second shaded.
			int count = 1;

			for (Iterator iterator = hdHash.iterator(); iterator.hasNext();) {
				color = Color.WHITE;

				if(count % 2 == 0) {
					color = PDFUtil.oddrowcolor;
				}

				Hashtable hdDetail = (Hashtable)iterator.next();

				cell = new PdfPCell(new Paragraph((String)hdDetail.get("VOLUME_SERIAL_NUMBER"),PDFUtil.black_text_small));
				cell.setColspan(1);
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setBackgroundColor(color);
				pTable.addCell(cell);

				cell = new PdfPCell(new Paragraph((String)hdDetail.get("NAME"),PDFUtil.black_text_small));
				cell.setColspan(1);
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setBackgroundColor(color);
				pTable.addCell(cell);

				cell = new PdfPCell(new Paragraph((String)hdDetail.get("FILE_SYSTEM"),PDFUtil.black_text_small));
				cell.setColspan(1);
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setBackgroundColor(color);
				pTable.addCell(cell);

				cell = new PdfPCell(new Paragraph((String)hdDetail.get("MEDIA_TYPE"),PDFUtil.black_text_small));
				cell.setColspan(1);
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setBackgroundColor(color);
				pTable.addCell(cell);

				// Six placeholders in order: total and its unit, used and its unit, free and its
				// unit. For example, TOTAL 500 with UNITS GB fill the first two.
				hdSpace = I18N.getMsg("dc.wc.inv.common.Total__01_Used",new Object[]{hdDetail.get("TOTAL"),hdDetail.get("UNITS"),hdDetail.get("USED_SPACE"),hdDetail.get("USED_UNITS"),hdDetail.get("FREE_SPACE"),hdDetail.get("FREE_UNITS")});

				cell = new PdfPCell(new Paragraph(hdSpace,PDFUtil.black_text_small));
				cell.setColspan(1);
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setBackgroundColor(color);
				pTable.addCell(cell);

				count++;
			}

			pTable.setWidthPercentage(100);
			pTable.setSpacingAfter(5);
			document.add(pTable);
		} catch (DocumentException ex) {
			out.log(Level.SEVERE,"Inventory Management : Computer Details Export PDF : Exception occured while setting hardware info",ex);
        } catch (Exception ex) {
			out.log(Level.SEVERE,"Inventory Management : Computer Details Export PDF : Exception occured while setting hardware info",ex);
        }
    }

    /**
     * This method is used to create Mac OSX Firewall details PDF.
     * @param document used to add elements to the PDF.
     * @param resourceID Resource ID of the device
     */
    public void setMacFirewallData(Document document, Long resourceID) {
        try {
            // Flat list of maps. A subtitle appears only when the list is non-empty, followed by
            // one table per map with global state, stealth mode and the signed-download setting,
            // all unmasked.
            List<HashMap<String, String>> macFirewallDetailsList = InvSecurityUtil.getMacFirewallDetailsList(resourceID);
            if (macFirewallDetailsList.size() > 0) {
                PdfPTable titleTable = new PdfPTable(1);
                PdfPCell titleCell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.FIREWALL"), fontProperties.dark_blue_text_small));
                titleCell.setColspan(1);
                titleCell.setBorder(0);
                titleTable.addCell(titleCell);
                titleTable.setWidthPercentage(100);
                titleTable.setSpacingAfter(5);
                titleTable.setSpacingBefore(5);
                document.add(titleTable);
            }
            for (HashMap<String, String> macFirewallDetails : macFirewallDetailsList) {
                // The background stays white on every row; these security tables do not alternate.
                Color colour = PDFUtil.WHITE;
                PdfPTable pTable = new PdfPTable(2);
                pTable.setWidthPercentage(100);
                pTable.setSpacingAfter(5);
                pTable.setSpacingBefore(10);
                PdfPCell cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.security.GLOBAL_STATE"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                pTable.addCell(cell);
                cell = new PdfPCell(new Paragraph(macFirewallDetails.get("GLOBAL_STATE"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);
                cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.security.STEALTH"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                pTable.addCell(cell);
                cell = new PdfPCell(new Paragraph(macFirewallDetails.get("STEALTH_ENABLED"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);
                cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.security.ALLOW_DOWNLOADED_SIGNED_SOFTWARE"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                pTable.addCell(cell);
                cell = new PdfPCell(new Paragraph(macFirewallDetails.get("ALLOW_DOWNLOAD_SIGNED"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);
                pTable.setWidthPercentage(100);
                pTable.setSpacingAfter(10);
                document.add(pTable);
            }
        } catch (DocumentException ex) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting software info", ex);
        } catch (Exception ex) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting software info", ex);
        }
    }

    /**
     * Fetch the FileVault details and add to the Document.
     * @param document document the FileVault tables are added to
     * @param resourceID Resource ID of the device
     */
    public void setMacFileVaultData(Document document, Long resourceID) {
        try {
            // Flat list of maps. The subtitle appears only when the list is non-empty, followed by
            // one table per map with status, the two recovery key flags, authenticated users and
            // authorized restart support, none masked.
            List<HashMap<String, String>> macFileVaultDetailsList = InvSecurityUtil.getMacFileVaultDetailsList(resourceID);
            if (macFileVaultDetailsList.size() > 0) {
                PdfPTable titleTable = new PdfPTable(1);
                PdfPCell titleCell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.FILEVAULT"), fontProperties.dark_blue_text_small));
                titleCell.setColspan(1);
                titleCell.setBorder(0);
                titleTable.addCell(titleCell);
                titleTable.setWidthPercentage(100);
                titleTable.setSpacingAfter(5);
                titleTable.setSpacingBefore(5);
                document.add(titleTable);
            }
            for (HashMap<String, String> macFileVaultDetails : macFileVaultDetailsList) {
                Color colour = PDFUtil.WHITE;
                PdfPTable pTable = new PdfPTable(2);
                pTable.setWidthPercentage(100);
                pTable.setSpacingAfter(5);
                pTable.setSpacingBefore(10);
                PdfPCell cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.STATUS"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                pTable.addCell(cell);
                cell = new PdfPCell(new Paragraph(macFileVaultDetails.get("FILEVAULT_STATUS"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);
                cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.security.HAS_PRIVATE_RECOVERY_KEY"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                pTable.addCell(cell);
                cell = new PdfPCell(new Paragraph(macFileVaultDetails.get("HAS_PRIVATE_KEY"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);
                cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.security.HAS_INSTITUTIONAL_RECOVERY_KEY"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                pTable.addCell(cell);
                cell = new PdfPCell(new Paragraph(macFileVaultDetails.get("HAS_INSTITUTIONAL_KEY"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);
                cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.security.AUTHENTICATED_USERS"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                pTable.addCell(cell);
                cell = new PdfPCell(new Paragraph(macFileVaultDetails.get("AUTHENTICATED_USERS"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);
                cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.security.SUPPORT_FOR_AUTHORIZED_RESTART"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                pTable.addCell(cell);
                cell = new PdfPCell(new Paragraph(macFileVaultDetails.get("SUPPORT_AUTH_RESTART"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);
                pTable.setWidthPercentage(100);
                pTable.setSpacingAfter(10);
                document.add(pTable);
            }
        } catch (DocumentException ex) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting software info", ex);
        } catch (Exception ex) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting software info", ex);
        }
    }

    /**
     * Export Mac SIP info into pdf document
     * @param document document the security section is added to
     * @param resourceID Resource ID of the device
     */
    public void setMacSIPStatus(Document document, Long resourceID) {
        try {
            // Header
            PdfPTable headingTable = new PdfPTable(1);
            // The heading is built inline and added before the data is read, so it appears even
            // when no status row follows.
            PdfPCell headerCell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.SECURITY"), fontProperties.tab_title));
            headerCell.setBackgroundColor(fontProperties.BLUE_BACKGROUND);
            headerCell.setColspan(1);
            headerCell.setBorder(0);
            headingTable.addCell(headerCell);
            headingTable.setWidthPercentage(100);
            headingTable.setSpacingBefore(10);
            headingTable.setSpacingAfter(5);
            document.add(headingTable);
            
            // An empty map adds nothing after the heading.
            HashMap<String, String> sipMap = InvSecurityUtil.getMacSIPDetail(resourceID);
            if (!sipMap.isEmpty()) {
                Color colour = PDFUtil.WHITE;
                PdfPTable pTable = new PdfPTable(2);
                pTable.setWidthPercentage(100);
                pTable.setSpacingAfter(5);
                pTable.setSpacingBefore(10);
                PdfPCell cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.SIP"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                pTable.addCell(cell);
                String sipStatus = sipMap.get("MAC_SIP_ENABLED");
                // A map without MAC_SIP_ENABLED shows the fixed English "Unknown", not a localized
                // message.
                if (sipStatus == null) sipStatus = "Unknown";
                cell = new PdfPCell(new Paragraph(sipStatus, PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);
                pTable.setWidthPercentage(100);
                pTable.setSpacingAfter(10);
                document.add(pTable);
            }
        } catch (Exception e) {
            // Single broad catch: document and data failures alike are logged and end the section.
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting Mac SIP info", e);
        }
    }

    /**
     * Export missing patch details into pdf document
     * @param document document the missing patches table is added to
     * @param resourceID Resource ID of the device
     */    
    public void setMissingPatchesData(Document document,Long resourceID) {
    	try {
        	// Passes the tab key itself, which getSelectedTabName resolves to the localized
        	// missing-patches title.
        	addHeading(document,"missingpatches");

			PdfPTable pTable = new PdfPTable(10);
			// Ten relative widths summing to 100. Name and description get 15 each, and the rest
			// get 7 to 10.
			float[] widths = {7f, 8f, 15f, 15f, 8f, 7f, 10f, 10f, 10f, 10f};
			pTable.setWidths(widths);

		    // Header message keys align by position with the columns array below: the i-th header
		    // labels the i-th value, so both arrays must change together.
		    String[] headers = {"dc.common.PATCH_ID","dc.patch.common.BULLETIN_ID","dc.common.PATCH_NAME","dc.common.PATCH_DESCRIPTION","dc.common.SEVERITY","dc.common.VENDOR","dc.common.PATCH_TYPE","dc.common.APPROVE_STATUS","dc.common.DOWNLOAD_STATUS","dc.common.RELEASE_DATE"};
            for(String header: headers) {
            	PdfPCell cell = new PdfPCell(new Paragraph(I18N.getMsg(header),fontProperties.white_text_small));
                cell.setBackgroundColor(PDFUtil.rowheadercolor);
                cell.setPaddingBottom(5);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);
            }

            // Each element is a Hashtable keyed by the names in columns.
            List missingPatchesDetails = new InvReportsUtil().getMissingPatchDetails(resourceID);

            int i = 0;
            Color colour;

			String[] columns = {"patchId","bulletinId","patchName","patchDescription","severityName","vendorName","patchType","approvalStatus","downloadStatus","releaseDate"};

            for( Iterator iterator = missingPatchesDetails.iterator();iterator.hasNext();) {
                colour = PDFUtil.WHITE;

                i++;

                if(i % 2 == 0) {
                    colour = PDFUtil.oddrowcolor;
                }

                Hashtable patchDetailsHash = (Hashtable)iterator.next();

                for(String column: columns) {
                	// String.valueOf prints "null" for a missing key. No patch field is masked.
                	Object columnValue = patchDetailsHash.get(column);
                	PdfPCell cell = new PdfPCell(new Paragraph(String.valueOf(columnValue),PDFUtil.black_text_small));
					cell.setBackgroundColor(colour);
					cell.setBorderColor(fontProperties.BLUE_BORDER);
					cell.setColspan(1);
					pTable.addCell(cell);
                }
            }

            pTable.setWidthPercentage(100);
            pTable.setSpacingAfter(10);
            document.add(pTable);

            // Empty list: the header-only table is followed by a shaded no-data line with 15
            // points below.
            if(missingPatchesDetails.size() == 0) {
				PdfPTable pTableNew = new PdfPTable(1);

				String title = I18N.getMsg("dc.conf.resbrowser.no_data_avil");
				PdfPCell cell = new PdfPCell(new Paragraph(title,PDFUtil.black_text_small));
				cell.setColspan(1);
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setBackgroundColor(PDFUtil.oddrowcolor);
				pTableNew.addCell(cell);
				pTableNew.setWidthPercentage(100);
				pTableNew.setSpacingAfter(15);
				document.add(pTableNew);
            }

        } catch (SyMException e) {
			out.log(Level.SEVERE,"Inventory Management : Computer Details Export PDF : SyMException occured while setting missing patches info",e);
        } catch (Exception e) {
			out.log(Level.SEVERE,"Inventory Management : Computer Details Export PDF : Exception occured while setting missing patches info",e);
        }
    }

    /**
     * Adds the history heading and an audit history subtitle. Each audit of the computer then gets
     * either a change-history block or a no-changes line. With no audits at all, a single
     * no-changes notice is added.
     */
    public void setHistoryData(Document document, Long resourceID) {
        try {
            addHeading(document, I18N.getMsg("dc.wc.inv.common.history"));

            //--To set the audit history title--
            PdfPTable pTable;
            PdfPCell cell;
            pTable = new PdfPTable(1);
            cell = new PdfPCell(new Paragraph(I18N.getMsg("desktopcentral.inventory.prohibitedSW.AUDIT_HISTORY"), fontProperties.dark_blue_text_small));
            cell.setColspan(1);
            cell.setBorder(0);
            pTable.addCell(cell);
            pTable.setWidthPercentage(100f);
            pTable.setSpacingAfter(5f);
            pTable.setSpacingBefore(5f);
            document.add(pTable);

            // Audit entries are joined to their history rows on AUDIT_ID and sorted by
            // AUDIT_END_TIME with the ascending flag false, so the latest audit comes first.
            SelectQuery sq = new SelectQueryImpl(Table.getTable("InvAuditEntry"));
            Join historyJoin = new Join("InvAuditEntry", "InvAuditHistory", new String[]{"AUDIT_ID"}, new String[]{"AUDIT_ID"}, Join.INNER_JOIN);
            sq.addJoin(historyJoin);
            SortColumn sc = new SortColumn(Column.getColumn("InvAuditEntry", "AUDIT_END_TIME"), false);
            sq.addSortColumn(sc);
            //getting all columns of the joined tables
            sq.addSelectColumn(Column.getColumn(null, "*"));

            // Restricted to audits recorded for this computer through InvAuditHistory.COMPUTER_ID.
            Criteria criteria = new Criteria(Column.getColumn("InvAuditHistory", "COMPUTER_ID"), resourceID, QueryConstants.EQUAL);
            if (criteria != null) {
                sq.setCriteria(criteria);
            }

            // The whole DataObject is logged at INFO, not at FINE like the hardware writer's
            // dumps.
            DataObject dataObject = SyMUtil.getPersistence().get(sq);
            out.log(Level.INFO, "Dataobject for Audit History: " + dataObject);

            Iterator iter;
            Hashtable hwHistory;
            Hashtable swHistory;
            String auditTime;
            boolean historyAvailable;
            int count = 0;

            iter = dataObject.getRows("InvAuditEntry");
            while (iter.hasNext()) {
                // Per-audit defaults: the time shows "--" when AUDIT_END_TIME is null, and history
                // counts as available until the counts say otherwise.
                auditTime = "--";
                hwHistory = null;
                swHistory = null;
                historyAvailable = true;
                count++;
                Row auditentryRow = (Row) iter.next();
                List columns = auditentryRow.getColumns();

                // Scans the row's column names so the time and the id are found regardless of
                // position; both are handled in one pass.
                for (int j = 0; j < columns.size(); j++) {
                    String columnName = (String) columns.get(j);
                    if (columnName.equals("AUDIT_END_TIME")) {
                        Object obj = auditentryRow.get(columnName);
                        if (obj != null) {
                            long dateInLong = (Long) obj;
                            auditTime = Utils.getEventTime(dateInLong);
                        }
                    }
                    if (columnName.equals("AUDIT_ID")) {
                        Object obj = auditentryRow.get(columnName);
                        if (obj != null) {
                            Long auditID = (Long) obj;
                            InvReportsUtil invReportsUtil = new InvReportsUtil();
                            // Four counts for hardware and software, with arguments 1 and 3 as the
                            // added and removed variable names suggest. All four at zero marks the
                            // audit as unchanged and skips loading details.
                            int hwAddedCount = invReportsUtil.getHWHistoryCounts(auditID, resourceID, 1);
                            int hwRemovedCount = invReportsUtil.getHWHistoryCounts(auditID, resourceID, 3);
                            int swAddedCount = invReportsUtil.getSWHistoryCounts(auditID, resourceID, 1);
                            int swRemovedCount = invReportsUtil.getSWHistoryCounts(auditID, resourceID, 3);
                            if (hwAddedCount == 0 && hwRemovedCount == 0 && swAddedCount == 0 && swRemovedCount == 0) {
                                historyAvailable = false;
                            } else {
                                historyAvailable = true;
                                //Get history for this auditID
                                InventoryHistoryDetails historyDetails = new InventoryHistoryDetails();
                                // Details are loaded only for audits with changes, so unchanged
                                // audits cost no history queries.
                                hwHistory = historyDetails.getHardwareHistory(auditID, resourceID);
                                swHistory = historyDetails.getSoftwareHistory(auditID, resourceID);
                            }
                        }
                    }
                }
                if (historyAvailable) {
                    setHistoryDetails(auditTime, hwHistory, swHistory, document);
                } else {
                    // Unchanged audit: the no-changes message is followed directly by the audit
                    // time text, on a shaded row.
                    String title = I18N.getMsg("dc.wc.inv.common.No_changes_detected_on") + auditTime;
                    pTable = new PdfPTable(1);
                    cell = new PdfPCell(new Paragraph(title, PDFUtil.black_text_small));
                    cell.setColspan(1);
                    cell.setBorderColor(fontProperties.BLUE_BORDER);
                    cell.setBackgroundColor(PDFUtil.oddrowcolor);
                    pTable.addCell(cell);
                    pTable.setWidthPercentage(100f);
                    pTable.setSpacingAfter(5f);
                    pTable.setSpacingBefore(10f);
                    document.add(pTable);
                }
            }
            // count counts audit rows, not changes, so this notice appears only when the computer
            // has no audits at all.
            if (count == 0) {
                pTable = new PdfPTable(1);
                cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.NO_CHANGES_DETECTED"), PDFUtil.black_text_small));
                cell.setColspan(1);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                pTable.addCell(cell);
                pTable.setWidthPercentage(100f);
                pTable.setSpacingAfter(15f);
                document.add(pTable);
            }
        } catch (DocumentException ex) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception while setting history details", ex);
        } catch (SyMException ex) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception while setting history details", ex);
        } catch (DataAccessException ex) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception while setting history details", ex);
        } catch (Exception ex) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception while setting history details", ex);
        }
    }

    /**
     * Adds a shaded title with the audit time, then the hardware and software change tables for
     * that audit. The helpers read counts and lists from both Hashtables, so the caller passes
     * them loaded for an audit with changes.
     */
    private void setHistoryDetails(String auditTime, Hashtable hwHistory, Hashtable swHistory, Document document) {
        try {
            PdfPTable pTable;
            PdfPCell cell;
            String title = I18N.getMsg("dc.wc.inv.common.Change_Historyon") + auditTime;
            pTable = new PdfPTable(1);
            cell = new PdfPCell(new Paragraph(title, PDFUtil.black_text_small));
            cell.setColspan(1);
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            pTable.addCell(cell);
            pTable.setWidthPercentage(100f);
            pTable.setSpacingAfter(5f);
            pTable.setSpacingBefore(10f);
            document.add(pTable);

            // Hardware changes come first, then software. Each helper adds nothing for a zero
            // count.
            addHardwareHistory(hwHistory, document);
            addSoftwareHistory(swHistory, document);
        } catch (DocumentException ex) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting history info", ex);
        } catch (Exception ex) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting history info", ex);
        }
    }

    /**
     * Adds up to two four-column tables, added hardware and then removed hardware. Each is
     * preceded by a bold count line and added only when its count is positive.
     */
    private void addHardwareHistory(Hashtable hwHistory, Document document) {
        //For Hardware History - Added
        int hwAddedCount = (Integer) hwHistory.get("hwAddedCount");
        // The count was unboxed outside any try, so a missing hwAddedCount throws to
        // setHistoryDetails, which logs it and skips this audit's remaining tables.
        if (hwAddedCount > 0) {
            try {
                PdfPTable pTable;
                PdfPCell cell;
                pTable = new PdfPTable(1);
                // The count fills the message placeholder; for example, 2 gives the added-hardware
                // text for 2.
                cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.wc.inv.common.Hardware_Added0", new Object[]{hwAddedCount}), fontProperties.black_text_bold));
                cell.setColspan(1);
                cell.setBorder(0);
                pTable.addCell(cell);
                pTable.setWidthPercentage(100f);
                pTable.setSpacingAfter(3f);
                document.add(pTable);

                pTable = new PdfPTable(4);
                cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.HARDWARE_NAME"), fontProperties.white_text_small));
                cell.setColspan(1);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setBackgroundColor(PDFUtil.rowheadercolor);
                pTable.addCell(cell);
                cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.MANUFACTURER"), fontProperties.white_text_small));
                cell.setColspan(1);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setBackgroundColor(PDFUtil.rowheadercolor);
                pTable.addCell(cell);
                cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.HARDWARE_TYPE"), fontProperties.white_text_small));
                cell.setColspan(1);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setBackgroundColor(PDFUtil.rowheadercolor);
                pTable.addCell(cell);
                cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.MESSAGE"), fontProperties.white_text_small));
                cell.setColspan(1);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setBackgroundColor(PDFUtil.rowheadercolor);
                pTable.addCell(cell);

                Hashtable hwHistoryHash;
                // Shading comes from each record's STYLE value: "zebra" rows are shaded, and any
                // other or missing style is white. Alternation is therefore decided where the list
                // was built, not here.
                Color rowColour = PDFUtil.WHITE;
                List hwAddedList = (List) hwHistory.get("hwAddedList");
                Iterator iter2 = hwAddedList.iterator();
                while (iter2.hasNext()) {
                    hwHistoryHash = (Hashtable) iter2.next();
                    String style = (String) hwHistoryHash.get("STYLE");
                    rowColour = PDFUtil.WHITE;
                    if ("zebra".equals(style)) {
                        rowColour = PDFUtil.oddrowcolor;
                    }

                    cell = new PdfPCell(new Paragraph((String) hwHistoryHash.get("HARDWARE_NAME"), PDFUtil.black_text_small));
                    cell.setBackgroundColor(rowColour);
                    cell.setColspan(1);
                    cell.setBorderColor(fontProperties.BLUE_BORDER);
                    pTable.addCell(cell);
                    cell = new PdfPCell(new Paragraph((String) hwHistoryHash.get("MANUFACTURER"), PDFUtil.black_text_small));
                    cell.setBackgroundColor(rowColour);
                    cell.setColspan(1);
                    cell.setBorderColor(fontProperties.BLUE_BORDER);
                    pTable.addCell(cell);
                    cell = new PdfPCell(new Paragraph((String) hwHistoryHash.get("HARDWARE_TYPE"), PDFUtil.black_text_small));
                    cell.setBackgroundColor(rowColour);
                    cell.setColspan(1);
                    cell.setBorderColor(fontProperties.BLUE_BORDER);
                    pTable.addCell(cell);
                    cell = new PdfPCell(new Paragraph((String) hwHistoryHash.get("MESSAGE"), PDFUtil.black_text_small));
                    cell.setBackgroundColor(rowColour);
                    cell.setColspan(1);
                    cell.setBorderColor(fontProperties.BLUE_BORDER);
                    pTable.addCell(cell);
                }
                pTable.setWidthPercentage(100f);
                pTable.setSpacingAfter(5f);
                document.add(pTable);
            } catch (DocumentException ex) {
                out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting history info", ex);
            } catch (Exception ex) {
                out.log(Level.SEVERE, "Inventory Management : Exception occured :", ex);
            }
        }

        //For Hardware History - Removed
        int hwRemovedCount = (Integer) hwHistory.get("hwRemovedCount");
        // Removed hardware uses the same layout. Its count is also read outside any try.
        if (hwRemovedCount > 0) {
            try {
                PdfPTable pTable;
                PdfPCell cell;
                pTable = new PdfPTable(1);
                cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.wc.inv.common.Hardware_Removed0", new Object[]{hwRemovedCount}), fontProperties.black_text_bold));
                cell.setColspan(1);
                cell.setBorder(0);
                pTable.addCell(cell);
                pTable.setWidthPercentage(100f);
                pTable.setSpacingAfter(3f);
                document.add(pTable);

                pTable = new PdfPTable(4);
                cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.HARDWARE_NAME"), fontProperties.white_text_small));
                cell.setColspan(1);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setBackgroundColor(PDFUtil.rowheadercolor);
                pTable.addCell(cell);
                cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.MANUFACTURER"), fontProperties.white_text_small));
                cell.setColspan(1);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setBackgroundColor(PDFUtil.rowheadercolor);
                pTable.addCell(cell);
                cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.HARDWARE_TYPE"), fontProperties.white_text_small));
                cell.setColspan(1);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setBackgroundColor(PDFUtil.rowheadercolor);
                pTable.addCell(cell);
                cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.MESSAGE"), fontProperties.white_text_small));
                cell.setColspan(1);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setBackgroundColor(PDFUtil.rowheadercolor);
                pTable.addCell(cell);

                Hashtable hwHistoryHash;
                Color rowColour = PDFUtil.WHITE;
                List hwRemovedList = (List) hwHistory.get("hwRemovedList");
                Iterator iter2 = hwRemovedList.iterator();
                while (iter2.hasNext()) {
                    hwHistoryHash = (Hashtable) iter2.next();
                    String style = (String) hwHistoryHash.get("STYLE");
                    rowColour = PDFUtil.WHITE;
                    if ("zebra".equals(style)) {
                        rowColour = PDFUtil.oddrowcolor;
                    }

                    cell = new PdfPCell(new Paragraph((String) hwHistoryHash.get("HARDWARE_NAME"), PDFUtil.black_text_small));
                    cell.setBackgroundColor(rowColour);
                    cell.setColspan(1);
                    cell.setBorderColor(fontProperties.BLUE_BORDER);
                    pTable.addCell(cell);
                    cell = new PdfPCell(new Paragraph((String) hwHistoryHash.get("MANUFACTURER"), PDFUtil.black_text_small));
                    cell.setBackgroundColor(rowColour);
                    cell.setColspan(1);
                    cell.setBorderColor(fontProperties.BLUE_BORDER);
                    pTable.addCell(cell);
                    cell = new PdfPCell(new Paragraph((String) hwHistoryHash.get("HARDWARE_TYPE"), PDFUtil.black_text_small));
                    cell.setBackgroundColor(rowColour);
                    cell.setColspan(1);
                    cell.setBorderColor(fontProperties.BLUE_BORDER);
                    pTable.addCell(cell);
                    cell = new PdfPCell(new Paragraph((String) hwHistoryHash.get("MESSAGE"), PDFUtil.black_text_small));
                    cell.setBackgroundColor(rowColour);
                    cell.setColspan(1);
                    cell.setBorderColor(fontProperties.BLUE_BORDER);
                    pTable.addCell(cell);
                }
                pTable.setWidthPercentage(100f);
                pTable.setSpacingAfter(5f);
                document.add(pTable);
            } catch (DocumentException ex) {
                out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting history info", ex);
            } catch (Exception ex) {
                out.log(Level.SEVERE, "Inventory Management : Exception occured :", ex);
            }
        }
    }

       /**
        * Adds an added-software table of seven columns and a removed-software table of five. Each
        * has a bold count line and is added only when its count is positive. The removed table has
        * no usage or installed date columns.
        */
       private void addSoftwareHistory(Hashtable swHistory, com.lowagie.text.Document document) {
        // Unboxed outside any try, so a missing swAddedCount throws to setHistoryDetails.
        int swAddedCount=(Integer)swHistory.get("swAddedCount");
        if(swAddedCount>0){
        try{
                    PdfPTable pTable = new PdfPTable(1);
                     PdfPCell cell=new PdfPCell(new Paragraph(I18N.getMsg("dc.wc.inv.common.Software_Added0",new Object[]{swAddedCount}),fontProperties.black_text_bold));                            
                    cell.setColspan(1);
                    cell.setBorder(0);
                    pTable.addCell(cell);
                    pTable.setWidthPercentage(100);
                    pTable.setSpacingAfter(3f);
                    document.add(pTable);
                    pTable=new PdfPTable(7);
                    cell=new PdfPCell(new Paragraph(I18N.getMsg("dc.common.SOFTWARE_NAME",new Object[]{}),fontProperties.white_text_small));                            
                    cell.setColspan(1);
                    cell.setBorderColor(fontProperties.BLUE_BORDER);
                    cell.setBackgroundColor(PDFUtil.rowheadercolor);
                    pTable.addCell(cell);
                    cell=new PdfPCell(new Paragraph(I18N.getMsg("dc.common.VERSION",new Object[]{}),fontProperties.white_text_small));                            
                    cell.setColspan(1);
                    cell.setBorderColor(fontProperties.BLUE_BORDER);
                    cell.setBackgroundColor(PDFUtil.rowheadercolor);
                    pTable.addCell(cell);
                    cell=new PdfPCell(new Paragraph(I18N.getMsg("dc.common.MANUFACTURER",new Object[]{}),fontProperties.white_text_small));                            
                    cell.setColspan(1);
                    cell.setBorderColor(fontProperties.BLUE_BORDER);
                    cell.setBackgroundColor(PDFUtil.rowheadercolor);
                    pTable.addCell(cell);
                    cell=new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.common.ACCESS_TYPE",new Object[]{}),fontProperties.white_text_small));                            
                    cell.setColspan(1);
                    cell.setBorderColor(fontProperties.BLUE_BORDER);
                    cell.setBackgroundColor(PDFUtil.rowheadercolor);
                    pTable.addCell(cell);
                    cell=new PdfPCell(new Paragraph(I18N.getMsg("dc.common.LICENSE_TYPE",new Object[]{}),fontProperties.white_text_small));                            
                    cell.setColspan(1);
                    cell.setBorderColor(fontProperties.BLUE_BORDER);
                    cell.setBackgroundColor(PDFUtil.rowheadercolor);
                    pTable.addCell(cell);
                    cell=new PdfPCell(new Paragraph(I18N.getMsg("dc.common.USAGE",new Object[]{}),fontProperties.white_text_small));                            
                    cell.setColspan(1);
                    cell.setBorderColor(fontProperties.BLUE_BORDER);
                    cell.setBackgroundColor(PDFUtil.rowheadercolor);
                    pTable.addCell(cell);
                    cell=new PdfPCell(new Paragraph(I18N.getMsg("dc.common.INSTALLED_DATE",new Object[]{}),fontProperties.white_text_small));                            
                    cell.setColspan(1);
                    cell.setBorderColor(fontProperties.BLUE_BORDER);
                    cell.setBackgroundColor(PDFUtil.rowheadercolor);
                    pTable.addCell(cell);
                List swAddedList=(List)swHistory.get("swAddedList");
                Hashtable swHistoryHash=null;
                Color rowColour=PDFUtil.WHITE;
                Iterator iterator=swAddedList.iterator();
                while(iterator.hasNext()){
                    swHistoryHash=(Hashtable)iterator.next();
                    // Row shading again follows the STYLE value set by the data source.
                    String style=(String)swHistoryHash.get("STYLE");
                    rowColour = PDFUtil.WHITE;
                    if ("zebra".equals(style)) {
                         rowColour = PDFUtil.oddrowcolor;
                     }
                     cell=new PdfPCell(new Paragraph((String)swHistoryHash.get("SOFTWARE_NAME"),PDFUtil.black_text_small));                                                
                    cell.setBackgroundColor(rowColour);
                    cell.setColspan(1);
                    cell.setBorderColor(fontProperties.BLUE_BORDER);
		    pTable.addCell(cell);
                    
                    cell=new PdfPCell(new Paragraph((String)swHistoryHash.get("VERSION"),PDFUtil.black_text_small));                                                
                    cell.setBackgroundColor(rowColour);
                    cell.setColspan(1);
                    cell.setBorderColor(fontProperties.BLUE_BORDER);
		    pTable.addCell(cell);   
                    
                    cell=new PdfPCell(new Paragraph((String)swHistoryHash.get("MANUFACTURER"),PDFUtil.black_text_small));                                                
                    cell.setBackgroundColor(rowColour);
                    cell.setColspan(1);
                    cell.setBorderColor(fontProperties.BLUE_BORDER);
		    pTable.addCell(cell);   
                    
                    cell=new PdfPCell(new Paragraph((String)swHistoryHash.get("ACCESS_TYPE"),PDFUtil.black_text_small));                                                
                    cell.setBackgroundColor(rowColour);
                    cell.setColspan(1);
                    cell.setBorderColor(fontProperties.BLUE_BORDER);
		    pTable.addCell(cell);   
                    
                    cell=new PdfPCell(new Paragraph((String)swHistoryHash.get("LICENSE_TYPE"),PDFUtil.black_text_small));                                                
                    cell.setBackgroundColor(rowColour);
                    cell.setColspan(1);
                    cell.setBorderColor(fontProperties.BLUE_BORDER);
		    pTable.addCell(cell); 
                    
                    cell=new PdfPCell(new Paragraph((String)swHistoryHash.get("USAGE"),PDFUtil.black_text_small));                                                
                    cell.setBackgroundColor(rowColour);
                    cell.setColspan(1);
                    cell.setBorderColor(fontProperties.BLUE_BORDER);
		    pTable.addCell(cell);
                    
                    cell=new PdfPCell(new Paragraph((String)swHistoryHash.get("INSTALLED_DATE"),PDFUtil.black_text_small));                                                
                    cell.setBackgroundColor(rowColour);
                    cell.setColspan(1);
                    cell.setBorderColor(fontProperties.BLUE_BORDER);
		    pTable.addCell(cell);
                    
                }
                pTable.setWidthPercentage(100);
                pTable.setSpacingAfter(5f);
                document.add(pTable);
    }
    catch (com.lowagie.text.DocumentException  ex) {
         out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting history info", ex);
    }
    catch(Exception ex){
        out.log(Level.SEVERE, "Inventory Management : Exception occured :", ex);
    }        
        }
                // The removed count is read after the added table is done. A failure inside the
                // added table's try does not prevent it.
                int swRemovedCount=(Integer)swHistory.get("swRemovedCount");
        if(swRemovedCount>0){
        try{
                    PdfPTable pTable = new PdfPTable(1);
                     PdfPCell cell=new PdfPCell(new Paragraph(I18N.getMsg("dc.wc.inv.common.Software_Removed0",new Object[]{swRemovedCount}),fontProperties.black_text_bold));                            
                    cell.setColspan(1);
                    cell.setBorder(0);
                    pTable.addCell(cell);
                    pTable.setWidthPercentage(100);
                    pTable.setSpacingAfter(5f);
                    document.add(pTable);
                    pTable=new PdfPTable(5);
                    cell=new PdfPCell(new Paragraph(I18N.getMsg("dc.common.SOFTWARE_NAME",new Object[]{}),fontProperties.white_text_small));                            
                    cell.setColspan(1);
                    cell.setBorderColor(fontProperties.BLUE_BORDER);
                    cell.setBackgroundColor(PDFUtil.rowheadercolor);
                    pTable.addCell(cell);
                    cell=new PdfPCell(new Paragraph(I18N.getMsg("dc.common.SOFTWARE_VERSION",new Object[]{}),fontProperties.white_text_small));                            
                    cell.setColspan(1);
                    cell.setBorderColor(fontProperties.BLUE_BORDER);
                    cell.setBackgroundColor(PDFUtil.rowheadercolor);
                    pTable.addCell(cell);
                    cell=new PdfPCell(new Paragraph(I18N.getMsg("dc.common.MANUFACTURER",new Object[]{}),fontProperties.white_text_small));                            
                    cell.setColspan(1);
                    cell.setBorderColor(fontProperties.BLUE_BORDER);
                    cell.setBackgroundColor(PDFUtil.rowheadercolor);
                    pTable.addCell(cell);
                    cell=new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.common.ACCESS_TYPE",new Object[]{}),fontProperties.white_text_small));                            
                    cell.setColspan(1);
                    cell.setBorderColor(fontProperties.BLUE_BORDER);
                    cell.setBackgroundColor(PDFUtil.rowheadercolor);
                    pTable.addCell(cell);
                    cell=new PdfPCell(new Paragraph(I18N.getMsg("dc.common.LICENSE_TYPE",new Object[]{}),fontProperties.white_text_small));                            
                    cell.setColspan(1);
                    cell.setBorderColor(fontProperties.BLUE_BORDER);
                    cell.setBackgroundColor(PDFUtil.rowheadercolor);
                    pTable.addCell(cell);
                    
                List swRemovedList=(List)swHistory.get("swRemovedList");
                Hashtable swHistoryHash=null;
                Color rowColour=PDFUtil.WHITE;                
                Iterator iterator=swRemovedList.iterator();
                while(iterator.hasNext()){
                    swHistoryHash=(Hashtable)iterator.next();
                    String style=(String)swHistoryHash.get("STYLE");
                    rowColour = PDFUtil.WHITE;
                    if ("zebra".equals(style)) {
                         rowColour = PDFUtil.oddrowcolor;
                     }
                     cell=new PdfPCell(new Paragraph((String)swHistoryHash.get("SOFTWARE_NAME"),PDFUtil.black_text_small));                                                
                    cell.setBackgroundColor(rowColour);
                    cell.setColspan(1);
                    cell.setBorderColor(fontProperties.BLUE_BORDER);
		    pTable.addCell(cell);
                    
                    cell=new PdfPCell(new Paragraph((String)swHistoryHash.get("VERSION"),PDFUtil.black_text_small));                                                
                    cell.setBackgroundColor(rowColour);
                    cell.setColspan(1);
                    cell.setBorderColor(fontProperties.BLUE_BORDER);
		    pTable.addCell(cell);   
                    
                    cell=new PdfPCell(new Paragraph((String)swHistoryHash.get("MANUFACTURER"),PDFUtil.black_text_small));                                                
                    cell.setBackgroundColor(rowColour);
                    cell.setColspan(1);
                    cell.setBorderColor(fontProperties.BLUE_BORDER);
		    pTable.addCell(cell);   
                    
                    cell=new PdfPCell(new Paragraph((String)swHistoryHash.get("ACCESS_TYPE"),PDFUtil.black_text_small));                                                
                    cell.setBackgroundColor(rowColour);
                    cell.setColspan(1);
                    cell.setBorderColor(fontProperties.BLUE_BORDER);
		    pTable.addCell(cell);   
                    
                    cell=new PdfPCell(new Paragraph((String)swHistoryHash.get("LICENSE_TYPE"),PDFUtil.black_text_small));                                                
                    cell.setBackgroundColor(rowColour);
                    cell.setColspan(1);
                    cell.setBorderColor(fontProperties.BLUE_BORDER);
		    pTable.addCell(cell); 
                    
                }
                
                pTable.setWidthPercentage(100);
                 pTable.setSpacingAfter(3f);
                document.add(pTable);
    }
    catch (com.lowagie.text.DocumentException  ex) {
         out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting history info", ex);
    }
    catch(Exception ex){
        out.log(Level.SEVERE, "Inventory Management : Exception occured :", ex);
    }        
        }

           
       }

    /**
     * Builds the single-software sheet: a summary inner table of name, version, manufacturer,
     * installation counts, type, access and edition. For commercial software with license details,
     * a license inner table sits beside it. Values print via "" +, so missing ones show "null".
     */
    public void setSoftwareSummary(Long softwareID, Document doc) {

        try {

            InvSWLicenseHandler swLicenseHandler = new InvSWLicenseHandler();
            Long lic = 0L;
            // The logged-in technician's id is passed to getSoftwareDetailHash together with the
            // license details.
            Long technicianID = DMUserHandler.getLoginId();
            HashMap swDetailHash = swLicenseHandler.getSWLicenseDetails(softwareID, lic);
            Hashtable swDetails = InvSWUtils.getInstance().getSoftwareDetailHash(swDetailHash, softwareID, technicianID);
            // The outer table has one column, or two when SOFTWARE_TYPE is exactly "Commercial",
            // leaving room for the license table on the right.
            PdfPTable pTable = new PdfPTable(1);
            //adding software summary
            String swType = (String) swDetails.get("SOFTWARE_TYPE");
            if ("Commercial".equals(swType)) {
                pTable = new PdfPTable(2);
            }
            PdfPTable innerTable1 = new PdfPTable(2);
            PdfPCell cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.SOFTWARE_SUMMARY"), fontProperties.white_text_small));
            cell.setBackgroundColor(PDFUtil.rowheadercolor);
            cell.setBorderColor(PDFUtil.rowheadercolor);
            cell.setColspan(2);
            innerTable1.addCell(cell);
            float innerWidths[] = {40f, 60f};
            innerTable1.setWidths(innerWidths);
            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.SOFTWARE_NAME"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable1.addCell(cell);
            cell = new PdfPCell(new Paragraph("" + swDetails.get("SOFTWARE_NAME"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable1.addCell(cell);
            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.VERSION"), PDFUtil.black_text_small));
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable1.addCell(cell);
            cell = new PdfPCell(new Paragraph("" + swDetails.get("SOFTWARE_VERSION"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            innerTable1.addCell(cell);
            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.MANUFACTURER"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable1.addCell(cell);
            cell = new PdfPCell(new Paragraph("" + swDetails.get("MANUFACTURER"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable1.addCell(cell);
            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.views.NETWORK_INSTALLATIONS"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            innerTable1.addCell(cell);
            cell = new PdfPCell(new Paragraph("" + swDetails.get("INSTALLATIONS"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            innerTable1.addCell(cell);

            
            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.views.MANAGED_INSTALLATIONS"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable1.addCell(cell);
            cell = new PdfPCell(new Paragraph("" + swDetails.get("MANAGED_INSTALLATIONS"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable1.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.SOFTWARE_TYPE"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            innerTable1.addCell(cell);
            cell = new PdfPCell(new Paragraph("" + swDetails.get("SOFTWARE_TYPE"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            innerTable1.addCell(cell);
            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.common.ACCESS_TYPE"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable1.addCell(cell);
            cell = new PdfPCell(new Paragraph("" + swDetails.get("ACCESS_TYPE"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable1.addCell(cell);
            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.views.EDITION_TYPE"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            innerTable1.addCell(cell);
            cell = new PdfPCell(new Paragraph("" + swDetails.get("EDITION_TYPE"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            innerTable1.addCell(cell);
            innerTable1.setHorizontalAlignment(Element.ALIGN_LEFT);
            // addCell(PdfPTable) nests the summary as one cell of the outer table.
            pTable.addCell(innerTable1);
            //adding licence info
            if ("Commercial".equals(swType)) {

                // The license table is built only when LICENSE_DETAILS is a non-empty list whose
                // first entry is non-null. Only that first entry is passed on.
                Object obj = swDetailHash.get("LICENSE_DETAILS");
                if (obj != null) {
                    List licDetailsList = (List) obj;
                    if (licDetailsList != null && !licDetailsList.isEmpty()) {
                        Object licDetailsHashObj = licDetailsList.get(0);
                        if (licDetailsHashObj != null) {
                            HashMap licDetailsHash = (HashMap) licDetailsHashObj;
                            // The license rows below read their values from swDetails.
                            InvSWUtils.getInstance().getLicenseDetailHash(licDetailsHash);

                            PdfPTable innerTable2 = new PdfPTable(2);
                            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.LICENSE_INFORMATION"), fontProperties.white_text_small));
                            cell.setBackgroundColor(PDFUtil.rowheadercolor);
                            cell.setBorderColor(PDFUtil.rowheadercolor);
                            cell.setColspan(2);
                            innerTable2.addCell(cell);

                            // Reuses the 40:60 widths of the summary table.
                            innerTable2.setWidths(innerWidths);

                            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.LICENSE_OWNER"), PDFUtil.black_text_small));
                            cell.setBorderColor(fontProperties.BLUE_BORDER);
                            innerTable2.addCell(cell);
                            cell = new PdfPCell(new Paragraph("" + swDetails.get("LICENSE_OWNER"), PDFUtil.black_text_small));
                            cell.setBorderColor(fontProperties.BLUE_BORDER);
                            innerTable2.addCell(cell);

                            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.PURCHASED_COPIES"), PDFUtil.black_text_small));
                            cell.setBackgroundColor(PDFUtil.oddrowcolor);
                            cell.setBorderColor(fontProperties.BLUE_BORDER);
                            innerTable2.addCell(cell);
                            cell = new PdfPCell(new Paragraph("" + swDetails.get("PURCHASED_COPIES"), PDFUtil.black_text_small));
                            cell.setBorderColor(fontProperties.BLUE_BORDER);
                            cell.setBackgroundColor(PDFUtil.oddrowcolor);
                            innerTable2.addCell(cell);

                            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.common.No_ofInstallation"), PDFUtil.black_text_small));
                            cell.setBorderColor(fontProperties.BLUE_BORDER);
                            innerTable2.addCell(cell);
                            cell = new PdfPCell(new Paragraph("" + swDetails.get("INSTALLATIONS"), PDFUtil.black_text_small));
                            cell.setBorderColor(fontProperties.BLUE_BORDER);
                            innerTable2.addCell(cell);

                            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.common.COMPLIANCE_STATUS"), PDFUtil.black_text_small));
                            cell.setBackgroundColor(PDFUtil.oddrowcolor);
                            cell.setBorderColor(fontProperties.BLUE_BORDER);
                            innerTable2.addCell(cell);
                            cell = new PdfPCell(new Paragraph("" + swDetails.get("COMPLIANCE_STATUS"), PDFUtil.black_text_small));
                            cell.setBorderColor(fontProperties.BLUE_BORDER);
                            cell.setBackgroundColor(PDFUtil.oddrowcolor);
                            innerTable2.addCell(cell);

                            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.lic.ASSOCIATED_COMP"), PDFUtil.black_text_small));
                            cell.setBorderColor(fontProperties.BLUE_BORDER);
                            innerTable2.addCell(cell);
                            cell = new PdfPCell(new Paragraph("" + swDetails.get("MAPPED_COMPUTER"), PDFUtil.black_text_small));
                            cell.setBorderColor(fontProperties.BLUE_BORDER);
                            innerTable2.addCell(cell);

                            innerTable2.setHorizontalAlignment(Element.ALIGN_RIGHT);

                            pTable.addCell(innerTable2);
                        }
                    }
                }
            }
            pTable.setWidthPercentage(100);
            pTable.setSpacingAfter(10);
            doc.add(pTable);
        } catch (SyMException ex) {
            out.log(Level.SEVERE, "Inventory Management : Software Details Export PDF : Exception occured while adding software details", ex);
        } catch (DocumentException ex) {
            out.log(Level.SEVERE, "Inventory Management : Software Details Export PDF : Exception occured while adding software details", ex);
        } catch (Exception ex) {
            out.log(Level.SEVERE, "Inventory Management : Software Details Export PDF : Exception occured while adding software details", ex);
        }
    }

    /**
     * Builds the single-hardware sheet: one nested table with name, type, manufacturer and the
     * network and managed installation counts. Values print via "" +, so missing ones show "null".
     */
    public void setHWDetails(String hwID, Document doc) {

        try {
            // Details are fetched for the logged-in technician's id.
            Long technicianID = DMUserHandler.getLoginId();
            Hashtable hwDetails = InvUtil.getHardwareDetails(hwID, technicianID);
            PdfPTable pTable = new PdfPTable(1);
            //adding hardware details
            PdfPTable innerTable1 = new PdfPTable(2);

            PdfPCell cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.wc.inv.common.Hardware_Details"), fontProperties.white_text_small));
            cell.setBackgroundColor(PDFUtil.rowheadercolor);
            cell.setBorderColor(PDFUtil.rowheadercolor);
            cell.setColspan(2);
            innerTable1.addCell(cell);
            float innerWidths[] = {40f, 60f};
            innerTable1.setWidths(innerWidths);
            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.HARDWARE_NAME"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable1.addCell(cell);
            cell = new PdfPCell(new Paragraph("" + hwDetails.get("hardwareName"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable1.addCell(cell);
            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.HARDWARE_TYPE"), PDFUtil.black_text_small));
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable1.addCell(cell);
            cell = new PdfPCell(new Paragraph("" + hwDetails.get("componentType"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            innerTable1.addCell(cell);
            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.MANUFACTURER"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable1.addCell(cell);
            cell = new PdfPCell(new Paragraph("" + hwDetails.get("manufacturer"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable1.addCell(cell);
            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.views.NETWORK_INSTALLATIONS"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            innerTable1.addCell(cell);
            cell = new PdfPCell(new Paragraph("" + hwDetails.get("nwInstallations"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            innerTable1.addCell(cell);


            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.views.MANAGED_INSTALLATIONS"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable1.addCell(cell);
            cell = new PdfPCell(new Paragraph("" + hwDetails.get("managedInstallations"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable1.addCell(cell);

            innerTable1.setHorizontalAlignment(Element.ALIGN_LEFT);
            // Nested as the only cell of a one-column outer table, which supplies the full width
            // and spacing.
            pTable.addCell(innerTable1);

            pTable.setWidthPercentage(100);
            pTable.setSpacingAfter(10);
            doc.add(pTable);
        } catch (DocumentException ex) {
            out.log(Level.SEVERE, "Inventory Management : Hardware Details Export PDF : Exception occured while adding hardware details", ex);
        } catch (Exception ex) {
            out.log(Level.SEVERE, "Inventory Management : Hardware Details Export PDF : Exception occured while adding hardware details", ex);
        }

    }

    /**
     * Builds a policy sheet with group name, description, and created and modified times in a
     * two-column table. The id string is parsed three times, so a non-numeric id throws
     * NumberFormatException, which the last catch handles.
     */
    public void setPolicyDetails(String policyID, Document doc) {
        PdfPTable innerTable1;
        PdfPCell cell;
        HashMap<String, String> policyDetails;
        try {
            policyDetails = BlockExecUtil.getPolicyDetails(Long.parseLong(policyID));
            JSONObject json = BlockExecUtil.getCustomGroupDetails(Long.parseLong(policyID));
            // cgName and description are read with JSONObject.get, which throws if either key is
            // missing.
            String customGroup = json.get("cgName").toString();
            JSONObject descObj = BlockExecUtil.getPolicyDescription(Long.parseLong(policyID));
            String description = descObj.get("description").toString();
            // An empty description is shown as "--".
            if (description.equals("")) {
                description = "--";
            }
            innerTable1 = new PdfPTable(2);
            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.deploy_templ.policy_details"), fontProperties.white_text_small));
            cell.setBackgroundColor(PDFUtil.rowheadercolor);
            cell.setBorderColor(PDFUtil.rowheadercolor);
            cell.setColspan(2);
            innerTable1.addCell(cell);
            float innerWidths[] = {30f, 70f};
            innerTable1.setWidths(innerWidths);
            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.GROUP_NAME"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable1.addCell(cell);
            cell = new PdfPCell(new Paragraph(customGroup, PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable1.addCell(cell);
            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.DESCRIPTION"), PDFUtil.black_text_small));
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable1.addCell(cell);
            cell = new PdfPCell(new Paragraph(description, PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            innerTable1.addCell(cell);
            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.CREATED_TIME"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable1.addCell(cell);
            // Times print via "" +, so missing ones show "null".
            cell = new PdfPCell(new Paragraph("" + policyDetails.get("addedTime"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable1.addCell(cell);
            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.MODIFIED_TIME"), PDFUtil.black_text_small));
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable1.addCell(cell);
            cell = new PdfPCell(new Paragraph("" + policyDetails.get("modifiedTime"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            innerTable1.addCell(cell);

            innerTable1.setHorizontalAlignment(Element.ALIGN_LEFT);
            innerTable1.setWidthPercentage(100);
            innerTable1.setSpacingAfter(10);
            doc.add(innerTable1);
        } catch (DataAccessException e) {
            out.log(Level.SEVERE, "Inventory Management : policy Details Export PDF", e);
        } catch (DocumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Adds the services count title and a seven-column table of name, display name, description,
	 * path, type, start mode and logon name. Path and logon name are masked. An empty list still
	 * adds the title with 0 and the header row.
	 */
	public void setSystemServicesData(Document document, Long resourceID, String redactStr) {
		PdfPTable pTable = null;
		PdfPCell descCell = null;
		float columnWidths[] = null;
		try {

			List sysServiceList = (new InvReportsUtil()).getSystemServicesDetails(resourceID, "InvServices");

			pTable = new PdfPTable(1);
			// The list size fills the title placeholder; for example, 42 services give the
			// services label with 42.
			descCell = new PdfPCell(new Paragraph(I18N.getMsg("dc.wc.inv.common.System_Services0", new Object[] { sysServiceList.size() }), fontProperties.black_text_bold));
			descCell.setColspan(1);
			descCell.setBorder(0);
			pTable.addCell(descCell);
			pTable.setWidthPercentage(100);
			pTable.setSpacingAfter(3);
			document.add(pTable);

			pTable = new PdfPTable(7);

			// The widths sum to 110 and are relative, so the name column gets 15/110, about 14%,
			// of the width.
			columnWidths = new float[] { 15f, 15f, 20f, 20f, 15f, 10f, 15f };
			pTable.setWidths(columnWidths);
			descCell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.NAME"), fontProperties.white_text_small));
			descCell.setBackgroundColor(PDFUtil.rowheadercolor);
			descCell.setPaddingBottom(5f);
			descCell.setBorderColor(fontProperties.BLUE_BORDER);
			descCell.setColspan(1);
			pTable.addCell(descCell);

			// Applying the same widths again leaves the proportions unchanged.
			pTable.setWidths(columnWidths);
			descCell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.DISPLAY_NAME"), fontProperties.white_text_small));
			descCell.setBackgroundColor(PDFUtil.rowheadercolor);
			descCell.setPaddingBottom(5f);
			descCell.setBorderColor(fontProperties.BLUE_BORDER);
			descCell.setColspan(1);
			pTable.addCell(descCell);

			pTable.setWidths(columnWidths);
			descCell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.DESCRIPTION"), fontProperties.white_text_small));
			descCell.setBackgroundColor(PDFUtil.rowheadercolor);
			descCell.setPaddingBottom(5f);
			descCell.setBorderColor(fontProperties.BLUE_BORDER);
			descCell.setColspan(1);
			pTable.addCell(descCell);

			descCell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.PATH_NAME"), fontProperties.white_text_small));
			descCell.setBackgroundColor(PDFUtil.rowheadercolor);
			descCell.setPaddingBottom(5f);
			descCell.setBorderColor(fontProperties.BLUE_BORDER);
			descCell.setColspan(1);
			pTable.addCell(descCell);

			descCell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.SERVICE_TYPE"), fontProperties.white_text_small));
			descCell.setBackgroundColor(PDFUtil.rowheadercolor);
			descCell.setPaddingBottom(5f);
			descCell.setBorderColor(fontProperties.BLUE_BORDER);
			descCell.setColspan(1);
			pTable.addCell(descCell);

			descCell = new PdfPCell(new Paragraph(I18N.getMsg("dc.wc.inv.common.Startup_Mode"), fontProperties.white_text_small));
			descCell.setBackgroundColor(PDFUtil.rowheadercolor);
			descCell.setPaddingBottom(5f);
			descCell.setBorderColor(fontProperties.BLUE_BORDER);
			descCell.setColspan(1);
			pTable.addCell(descCell);

			descCell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.LOGON_NAME"), fontProperties.white_text_small));
			descCell.setBackgroundColor(PDFUtil.rowheadercolor);
			descCell.setPaddingBottom(5f);
			descCell.setBorderColor(fontProperties.BLUE_BORDER);
			descCell.setColspan(1);
			pTable.addCell(descCell);

			int i = 0;
			for (Iterator iter = sysServiceList.iterator(); iter.hasNext();) {
				i++;
				// Odd rows are white, even rows shaded.
				Color colour = (i % 2 == 0) ? PDFUtil.oddrowcolor : PDFUtil.WHITE;
				Hashtable swDetailHash = (Hashtable) iter.next();

				descCell = new PdfPCell(new Paragraph((String) swDetailHash.get("serviceName"), PDFUtil.black_text_small));
				descCell.setBackgroundColor(colour);
				descCell.setBorderColor(fontProperties.BLUE_BORDER);
				descCell.setColspan(1);
				pTable.addCell(descCell);

				descCell = new PdfPCell(new Paragraph((String) swDetailHash.get("serviceDispName"), PDFUtil.black_text_small));
				descCell.setBackgroundColor(colour);
				descCell.setBorderColor(fontProperties.BLUE_BORDER);
				descCell.setColspan(1);
				pTable.addCell(descCell);

				descCell = new PdfPCell(new Paragraph((String) swDetailHash.get("serviceDesc"), PDFUtil.black_text_small));
				descCell.setBackgroundColor(colour);
				descCell.setBorderColor(fontProperties.BLUE_BORDER);
				descCell.setColspan(1);
				pTable.addCell(descCell);

				// Service path and logon name go through masking; the other service fields do not.
				descCell = new PdfPCell(new Paragraph(maskValuesIfApplicableAndGetResult((String) swDetailHash.get("servicePath"), redactStr), PDFUtil.black_text_small));
				descCell.setBackgroundColor(colour);
				descCell.setBorderColor(fontProperties.BLUE_BORDER);
				descCell.setColspan(1);
				pTable.addCell(descCell);
				
				descCell = new PdfPCell(new Paragraph((String) swDetailHash.get("serviceSerType"), PDFUtil.black_text_small));
				descCell.setBackgroundColor(colour);
				descCell.setBorderColor(fontProperties.BLUE_BORDER);
				descCell.setColspan(1);
				pTable.addCell(descCell);

				descCell = new PdfPCell(new Paragraph((String) swDetailHash.get("serviceStartMode"), PDFUtil.black_text_small));
				descCell.setBackgroundColor(colour);
				descCell.setBorderColor(fontProperties.BLUE_BORDER);
				descCell.setColspan(1);
				pTable.addCell(descCell);

				descCell = new PdfPCell(new Paragraph(maskValuesIfApplicableAndGetResult((String) swDetailHash.get("serviceLogName"), redactStr), PDFUtil.black_text_small));
				descCell.setBackgroundColor(colour);
				descCell.setBorderColor(fontProperties.BLUE_BORDER);
				descCell.setColspan(1);
				pTable.addCell(descCell);

			}
			pTable.setWidthPercentage(100);
			pTable.setSpacingAfter(10f);
			document.add(pTable);
		} catch (SyMException sme) {
			out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting systems services info", sme);
		} catch (DocumentException de) {
			out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting systems services info", de);
		} catch (Exception ex) {
			out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting systems services info", ex);
		}
	}

	/**
	 * Adds the groups count title and a five-column table of name, description, SID, status and
	 * members. SID and members are masked.
	 */
	public void setSystemGroupsData(Document document, Long resourceID, String redactStr) {
		PdfPTable pTable = null;
		PdfPCell descCell = null;
		float columnWidths[] = null;
		try {
			List sysGroupList = (new InvReportsUtil()).getSystemGroupsDetails(resourceID, "InvGroups");
			pTable = new PdfPTable(1);
			descCell = new PdfPCell(new Paragraph(I18N.getMsg("dc.wc.inv.common.System_Groups0", new Object[] { sysGroupList.size() }), fontProperties.black_text_bold));
			descCell.setColspan(1);
			descCell.setBorder(0);
			pTable.addCell(descCell);
			pTable.setWidthPercentage(100);
			pTable.setSpacingAfter(3);
			document.add(pTable);

			pTable = new PdfPTable(5);
			// 05f is simply 5. Relative widths 20:20:20:5:40 give members the widest column and
			// status the narrowest.
			columnWidths = new float[] { 20f, 20f, 20f, 05f, 40f };
			pTable.setWidths(columnWidths);
			descCell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.NAME"), fontProperties.white_text_small));
			descCell.setBackgroundColor(PDFUtil.rowheadercolor);
			descCell.setPaddingBottom(5f);
			descCell.setBorderColor(fontProperties.BLUE_BORDER);
			descCell.setColspan(1);
			pTable.addCell(descCell);

			descCell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.DESCRIPTION"), fontProperties.white_text_small));
			descCell.setBackgroundColor(PDFUtil.rowheadercolor);
			descCell.setPaddingBottom(5f);
			descCell.setBorderColor(fontProperties.BLUE_BORDER);
			descCell.setColspan(1);
			pTable.addCell(descCell);

			descCell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.SID"), fontProperties.white_text_small));
			descCell.setBackgroundColor(PDFUtil.rowheadercolor);
			descCell.setPaddingBottom(5f);
			descCell.setBorderColor(fontProperties.BLUE_BORDER);
			descCell.setColspan(1);
			pTable.addCell(descCell);

			descCell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.STATUS"), fontProperties.white_text_small));
			descCell.setBackgroundColor(PDFUtil.rowheadercolor);
			descCell.setBorderColor(fontProperties.BLUE_BORDER);
			descCell.setColspan(1);
			pTable.addCell(descCell);

			descCell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.MEMBERS"), fontProperties.white_text_small));
			descCell.setBackgroundColor(PDFUtil.rowheadercolor);
			descCell.setPaddingBottom(5f);
			descCell.setBorderColor(fontProperties.BLUE_BORDER);
			descCell.setColspan(1);
			pTable.addCell(descCell);

			int i = 0;
			for (Iterator iter = sysGroupList.iterator(); iter.hasNext();) {
				i++;
				Color colour = (i % 2 == 0) ? PDFUtil.oddrowcolor : PDFUtil.WHITE;
				Hashtable swDetailHash = (Hashtable) iter.next();
				descCell = new PdfPCell(new Paragraph((String) swDetailHash.get("groupName"), PDFUtil.black_text_small));
				descCell.setBackgroundColor(colour);
				descCell.setBorderColor(fontProperties.BLUE_BORDER);
				descCell.setColspan(1);
				pTable.addCell(descCell);
				descCell = new PdfPCell(new Paragraph((String) swDetailHash.get("groupDesc"), PDFUtil.black_text_small));
				descCell.setBackgroundColor(colour);
				descCell.setBorderColor(fontProperties.BLUE_BORDER);
				descCell.setColspan(1);
				pTable.addCell(descCell);

				descCell = new PdfPCell(new Paragraph(maskValuesIfApplicableAndGetResult((String) swDetailHash.get("groupSID"), redactStr), PDFUtil.black_text_small));
				descCell.setBackgroundColor(colour);
				descCell.setBorderColor(fontProperties.BLUE_BORDER);
				descCell.setColspan(1);
				pTable.addCell(descCell);
				descCell = new PdfPCell(new Paragraph((String) swDetailHash.get("groupStatus"), PDFUtil.black_text_small));
				descCell.setBackgroundColor(colour);
				descCell.setBorderColor(fontProperties.BLUE_BORDER);
				descCell.setColspan(1);
				pTable.addCell(descCell);
				descCell = new PdfPCell(new Paragraph(maskValuesIfApplicableAndGetResult((String) swDetailHash.get("groupMembers"), redactStr), PDFUtil.black_text_small));
				descCell.setBackgroundColor(colour);
				descCell.setBorderColor(fontProperties.BLUE_BORDER);
				descCell.setColspan(1);
				pTable.addCell(descCell);
			}
			pTable.setWidthPercentage(100);
			pTable.setSpacingAfter(10f);
			document.add(pTable);
		} catch (SyMException sme) {
			out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting systems info", sme);
		} catch (DocumentException de) {
			out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting systems info", de);
		} catch (Exception ex) {
			out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting systems info", ex);
		}
	}

    /**
     * Adds the users count title and a fifteen-column user table: name, account type, caption,
     * description, domain, full name, SID, SID type, status and six account flags. Name, caption,
     * domain, full name and SID are masked.
     */
    public void setSystemUsersData(Document document, Long resourceID,String redactStr) {
        try {
          List sysUserList = new InvReportsUtil().getSystemUsersDetails(resourceID, "InvSystemUsers");

          //System Users Field Header
          PdfPTable pTable = new PdfPTable(1);

          // The user count is boxed with Integer.valueOf for the message placeholder.
          PdfPCell cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.wc.inv.common.System_Users0",new Object[]{ Integer.valueOf(sysUserList.size()) }), fontProperties.black_text_bold));
          cell.setColspan(1);
          cell.setBorder(0);
          pTable.addCell(cell);
          pTable.setWidthPercentage(100);
          pTable.setSpacingAfter(3);
          document.add(pTable);

          //system users column header data
          pTable = new PdfPTable(15);
          // Fifteen widths summing to 108. Each of the seven width-5 columns gets about 4.6% of
          // the table.
          float[] widths = new float[] {9,8,9,12,10,10,12,5,8,5,5,5,5,5,5};
          pTable.setWidths(widths);

          cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.NAME", new Object[0]), fontProperties.white_text_small));
          cell.setBackgroundColor(PDFUtil.rowheadercolor);
          cell.setPaddingBottom(5);
          cell.setBorderColor(fontProperties.BLUE_BORDER);
          cell.setColspan(1);
          pTable.addCell(cell);

          cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.common.ACC_TYPE", new Object[0]), fontProperties.white_text_small));
          cell.setBackgroundColor(PDFUtil.rowheadercolor);
          cell.setPaddingBottom(5);
          cell.setBorderColor(fontProperties.BLUE_BORDER);
          cell.setColspan(1);
          pTable.addCell(cell);

          cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.CAPTION", new Object[0]), fontProperties.white_text_small));
          cell.setBackgroundColor(PDFUtil.rowheadercolor);
          cell.setPaddingBottom(5);
          cell.setBorderColor(fontProperties.BLUE_BORDER);
          cell.setColspan(1);
          pTable.addCell(cell);

          cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.DESCRIPTION", new Object[0]), fontProperties.white_text_small));
          cell.setBackgroundColor(PDFUtil.rowheadercolor);
          cell.setPaddingBottom(5);
          cell.setBorderColor(fontProperties.BLUE_BORDER);
          cell.setColspan(1);
          pTable.addCell(cell);

          cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.DOMAIN", new Object[0]), fontProperties.white_text_small));
          cell.setBackgroundColor(PDFUtil.rowheadercolor);
          cell.setPaddingBottom(5);
          cell.setBorderColor(fontProperties.BLUE_BORDER);
          cell.setColspan(1);
          pTable.addCell(cell);

          cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.FULL_NAME", new Object[0]), fontProperties.white_text_small));
          cell.setBackgroundColor(PDFUtil.rowheadercolor);
          cell.setPaddingBottom(5);
          cell.setBorderColor(fontProperties.BLUE_BORDER);
          cell.setColspan(1);
          pTable.addCell(cell);

          cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.SID", new Object[0]), fontProperties.white_text_small));
          cell.setBackgroundColor(PDFUtil.rowheadercolor);
          cell.setPaddingBottom(5);
          cell.setBorderColor(fontProperties.BLUE_BORDER);
          cell.setColspan(1);
          pTable.addCell(cell);

          cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.SID_TYPE", new Object[0]), fontProperties.white_text_small));
          cell.setBackgroundColor(PDFUtil.rowheadercolor);
          cell.setPaddingBottom(5);
          cell.setBorderColor(fontProperties.BLUE_BORDER);
          cell.setColspan(1);
          pTable.addCell(cell);

          cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.STATUS", new Object[0]), fontProperties.white_text_small));
          cell.setBackgroundColor(PDFUtil.rowheadercolor);
          cell.setPaddingBottom(5);
          cell.setBorderColor(fontProperties.BLUE_BORDER);
          cell.setColspan(1);
          pTable.addCell(cell);

          cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.IS_DISABLED", new Object[0]), fontProperties.white_text_small));
          cell.setBackgroundColor(PDFUtil.rowheadercolor);
          cell.setPaddingBottom(5);
          cell.setBorderColor(fontProperties.BLUE_BORDER);
          cell.setColspan(1);
          pTable.addCell(cell);

          cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.wc.inv.common.Is_LocalAcc", new Object[0]), fontProperties.white_text_small));
          cell.setBackgroundColor(PDFUtil.rowheadercolor);
          cell.setPaddingBottom(5);
          cell.setBorderColor(fontProperties.BLUE_BORDER);
          cell.setColspan(1);
          pTable.addCell(cell);

          cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.IS_LOCKED_OUT", new Object[0]), fontProperties.white_text_small));
          cell.setBackgroundColor(PDFUtil.rowheadercolor);
          cell.setPaddingBottom(5);
          cell.setBorderColor(fontProperties.BLUE_BORDER);
          cell.setColspan(1);
          pTable.addCell(cell);

          cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.IS_PWD_CHANGEABLE", new Object[0]), fontProperties.white_text_small));
          cell.setBackgroundColor(PDFUtil.rowheadercolor);
          cell.setPaddingBottom(5);
          cell.setBorderColor(fontProperties.BLUE_BORDER);
          cell.setColspan(1);
          pTable.addCell(cell);

          cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.wc.inv.common.Does_PwdExpire", new Object[0]), fontProperties.white_text_small));
          cell.setBackgroundColor(PDFUtil.rowheadercolor);
          cell.setPaddingBottom(5);
          cell.setBorderColor(fontProperties.BLUE_BORDER);
          cell.setColspan(1);
          pTable.addCell(cell);

          cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.compDetails.IS_PWD_REQ", new Object[0]), fontProperties.white_text_small));
          cell.setBackgroundColor(PDFUtil.rowheadercolor);
          cell.setPaddingBottom(5);
          cell.setBorderColor(fontProperties.BLUE_BORDER);
          cell.setColspan(1);
          pTable.addCell(cell);

          Hashtable swDetailHash;
          int i=0;
          Iterator iterator = sysUserList.iterator();
          while(iterator.hasNext()) {
              i++;
              Color colour = PDFUtil.WHITE;
              if (i % 2 == 0) {
                  colour = PDFUtil.oddrowcolor;
              }
              swDetailHash = (Hashtable) iterator.next();

              // Identity fields are masked column by column; flags and types print as stored.
              cell = new PdfPCell(new Paragraph(maskValuesIfApplicableAndGetResult((String)swDetailHash.get("userName"),redactStr), PDFUtil.black_text_small));
              cell.setBackgroundColor(colour);
              cell.setBorderColor(fontProperties.BLUE_BORDER);
              cell.setColspan(1);
              pTable.addCell(cell);


              cell = new PdfPCell(new Paragraph((String)swDetailHash.get("userAccType"), PDFUtil.black_text_small));
              cell.setBackgroundColor(colour);
              cell.setBorderColor(fontProperties.BLUE_BORDER);
              cell.setColspan(1);
              pTable.addCell(cell);

              cell = new PdfPCell(new Paragraph(maskValuesIfApplicableAndGetResult((String)swDetailHash.get("userCaption"),redactStr), PDFUtil.black_text_small));
              cell.setBackgroundColor(colour);
              cell.setBorderColor(fontProperties.BLUE_BORDER);
              cell.setColspan(1);
              pTable.addCell(cell);

              cell = new PdfPCell(new Paragraph((String)swDetailHash.get("userDesc"), PDFUtil.black_text_small));
              cell.setBackgroundColor(colour);
              cell.setBorderColor(fontProperties.BLUE_BORDER);
              cell.setColspan(1);
              pTable.addCell(cell);

              cell = new PdfPCell(new Paragraph(maskValuesIfApplicableAndGetResult((String)swDetailHash.get("userDomain"),redactStr), PDFUtil.black_text_small));
              cell.setBackgroundColor(colour);
              cell.setBorderColor(fontProperties.BLUE_BORDER);
              cell.setColspan(1);
              pTable.addCell(cell);

              cell = new PdfPCell(new Paragraph(maskValuesIfApplicableAndGetResult((String)swDetailHash.get("userFullName"),redactStr), PDFUtil.black_text_small));
              cell.setBackgroundColor(colour);
              cell.setBorderColor(fontProperties.BLUE_BORDER);
              cell.setColspan(1);
              pTable.addCell(cell);

              cell = new PdfPCell(new Paragraph(maskValuesIfApplicableAndGetResult((String)swDetailHash.get("userSID"),redactStr), PDFUtil.black_text_small));
              cell.setBackgroundColor(colour);
              cell.setBorderColor(fontProperties.BLUE_BORDER);
              cell.setColspan(1);
              pTable.addCell(cell);

              cell = new PdfPCell(new Paragraph((String)swDetailHash.get("userSIDType"), PDFUtil.black_text_small));
              cell.setBackgroundColor(colour);
              cell.setBorderColor(fontProperties.BLUE_BORDER);
              cell.setColspan(1);
              pTable.addCell(cell);

              cell = new PdfPCell(new Paragraph((String)swDetailHash.get("userStatus"), PDFUtil.black_text_small));
              cell.setBackgroundColor(colour);
              cell.setBorderColor(fontProperties.BLUE_BORDER);
              cell.setColspan(1);
              pTable.addCell(cell);

              cell = new PdfPCell(new Paragraph((String)swDetailHash.get("userIsDis"), PDFUtil.black_text_small));
              cell.setBackgroundColor(colour);
              cell.setBorderColor(fontProperties.BLUE_BORDER);
              cell.setColspan(1);
              pTable.addCell(cell);

              cell = new PdfPCell(new Paragraph((String)swDetailHash.get("userIsLocAcc"), PDFUtil.black_text_small));
              cell.setBackgroundColor(colour);
              cell.setBorderColor(fontProperties.BLUE_BORDER);
              cell.setColspan(1);
              pTable.addCell(cell);

              cell = new PdfPCell(new Paragraph((String)swDetailHash.get("userIsLO"), PDFUtil.black_text_small));
              cell.setBackgroundColor(colour);
              cell.setBorderColor(fontProperties.BLUE_BORDER);
              cell.setColspan(1);
              pTable.addCell(cell);

              cell = new PdfPCell(new Paragraph((String)swDetailHash.get("userIsPwdChan"), PDFUtil.black_text_small));
              cell.setBackgroundColor(colour);
              cell.setBorderColor(fontProperties.BLUE_BORDER);
              cell.setColspan(1);
              pTable.addCell(cell);

              cell = new PdfPCell(new Paragraph((String)swDetailHash.get("userIsPwdExp"), PDFUtil.black_text_small));
              cell.setBackgroundColor(colour);
              cell.setBorderColor(fontProperties.BLUE_BORDER);
              cell.setColspan(1);
              pTable.addCell(cell);

              cell = new PdfPCell(new Paragraph((String)swDetailHash.get("userIsPwdReq"), PDFUtil.black_text_small));
              cell.setBackgroundColor(colour);
              cell.setBorderColor(fontProperties.BLUE_BORDER);
              cell.setColspan(1);
              pTable.addCell(cell);

          }
          // Add the newTable to the document.
          pTable.setWidthPercentage(100);
          pTable.setSpacingAfter(10);
          document.add(pTable);
      }
      catch(SyMException ex) {
          out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting system user info", ex);
      }
      catch(DocumentException ex) {
          out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting system user info", ex);
      }
      catch(Exception ex) {
          out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting system user info", ex);
      }
  }

	/**
	 * Method to add the shared information into the export PDF file	
	 */	
	public void setSystemSharesData(Document document,Long resourceID,List conditions,String redactStr ) {
		PdfPCell cell;
		PdfPTable pTable1;
		try {
			InvReportsUtil invReportsUtil = new InvReportsUtil();
			// conditions is null when called from setSystemData, and the caller's list when called
			// from setSharesData.
			List shares = invReportsUtil.getSystemSharesDetails(resourceID, "InvShares",conditions);
			pTable1 = new PdfPTable(1);
			// The count title is added before any share table, so it shows 0 when there are no
			// shares.
			cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.wc.inv.common.System_Shares0",new Object[] { Integer.valueOf(shares.size())}),
															this.fontProperties.black_text_bold));
			cell.setColspan(1);
			cell.setBorder(0);
			pTable1.addCell(cell);		
			pTable1.setWidthPercentage(100f);
			pTable1.setSpacingAfter(3f);
			document.add(pTable1);
			// One two-column table per share. The masked share name appears twice, as the header
			// band and as the first row.
			for (int sl = 0; sl < shares.size(); sl++) {
				float[] widths = { 35f, 65f };
				PdfPTable pTable = new PdfPTable(2);
				pTable.setWidths(widths);
				Hashtable sharesList = (Hashtable) shares.get(sl);
				cell = new PdfPCell(new Paragraph(maskValuesIfApplicableAndGetResult((String) sharesList.get("shareName"), redactStr),fontProperties.white_text_small));
				cell.setBackgroundColor(PDFUtil.rowheadercolor);
				cell.setBorderColor(PDFUtil.rowheadercolor);
			    cell.setPaddingBottom(5f);
				cell.setColspan(2);
				pTable.addCell(cell);
				cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.SHARE_NAME"), PDFUtil.black_text_small));
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setBackgroundColor(PDFUtil.oddrowcolor);
				pTable.addCell(cell);
				cell = new PdfPCell(new Paragraph(maskValuesIfApplicableAndGetResult((String) sharesList.get("shareName"), redactStr),PDFUtil.black_text_small));
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setBackgroundColor(PDFUtil.oddrowcolor);
				pTable.addCell(cell);
				cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.SHARE_TYPE"), PDFUtil.black_text_small));
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				pTable.addCell(cell);
				cell = new PdfPCell(new Paragraph((String) sharesList.get("shareType"), PDFUtil.black_text_small));
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				pTable.addCell(cell);
				cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.PATH"), PDFUtil.black_text_small));
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setBackgroundColor(PDFUtil.oddrowcolor);
				pTable.addCell(cell);				
				cell = new PdfPCell(new Paragraph(maskValuesIfApplicableAndGetResult((String) sharesList.get("sharePath"),redactStr),PDFUtil.black_text_small));
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setBackgroundColor(PDFUtil.oddrowcolor);
				pTable.addCell(cell);
				cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.wc.inv.common.User_Limit"), PDFUtil.black_text_small));
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				pTable.addCell(cell);
				cell = new PdfPCell(new Paragraph((String) sharesList.get("shareUserLimit"), PDFUtil.black_text_small));
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				pTable.addCell(cell);
				
				cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.DESCRIPTION"), PDFUtil.black_text_small));
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setBackgroundColor(PDFUtil.oddrowcolor);
				pTable.addCell(cell);
				cell = new PdfPCell(new Paragraph((String) sharesList.get("shareDesc"), PDFUtil.black_text_small));
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setBackgroundColor(PDFUtil.oddrowcolor);
				pTable.addCell(cell);	
				
				cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.SHARE_PERMISSIONS"), PDFUtil.black_text_small));
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				pTable.addCell(cell);
				
				// sharePermissions must be a list. A null throws at size() and ends the whole
				// shares section, including the shares after this one.
				List permissionList = (ArrayList) sharesList.get("sharePermissions");
				PdfPTable innerTable;
				int listSize = permissionList.size();
				// With permissions, a nested grid becomes the value of the Share Permissions row.
				// With none, "--" fills that cell so the row is complete.
				if (listSize != 0) { 
					innerTable = new PdfPTable(4);
					// Relative widths 40:20:30:20, summing to 110.
					float[] innerWidths = { 40f, 20f, 30f, 20f };
					innerTable.setWidths(innerWidths);
					
					cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.USER_NAME"), fontProperties.white_text_small));
					cell.setBackgroundColor(PDFUtil.rowheadercolor);
				    cell.setPaddingBottom(5f);
					cell.setBorderColor(fontProperties.BLUE_BORDER);
					cell.setColspan(1);
					innerTable.addCell(cell);
					
					cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.READ_ACCESS"), fontProperties.white_text_small));
					cell.setBackgroundColor(PDFUtil.rowheadercolor);
				    cell.setPaddingBottom(5f);
					cell.setBorderColor(fontProperties.BLUE_BORDER);
					cell.setColspan(1);
					innerTable.addCell(cell);
					
					cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.common.CHANGE_ACCESS"), fontProperties.white_text_small));
					cell.setBackgroundColor(PDFUtil.rowheadercolor);
				    cell.setPaddingBottom(5f);
					cell.setBorderColor(fontProperties.BLUE_BORDER);
					cell.setColspan(1);
					innerTable.addCell(cell);
					
					cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.FULL_ACCESS"), fontProperties.white_text_small));
					cell.setBackgroundColor(PDFUtil.rowheadercolor);
				    cell.setPaddingBottom(5f);
					cell.setBorderColor(fontProperties.BLUE_BORDER);
					cell.setColspan(1);
					innerTable.addCell(cell);
					int i = 0;
					// Permission rows alternate starting from white, and only the user name is
					// masked.
					for (int hs = 0; hs < listSize; hs++) {
						i++;
						Color colour = PDFUtil.WHITE;
						if (i % 2 == 0) {
							colour = PDFUtil.oddrowcolor;
						}
						Hashtable permissionHash = (Hashtable) permissionList.get(hs);
						cell = new PdfPCell(new Paragraph(maskValuesIfApplicableAndGetResult((String) permissionHash.get("shareUserName"),redactStr),PDFUtil.black_text_small));
						cell.setBackgroundColor(colour);
						cell.setBorderColor(fontProperties.BLUE_BORDER);
						cell.setColspan(1);
						innerTable.addCell(cell);						
						cell = new PdfPCell(new Paragraph((String) permissionHash.get("read"), PDFUtil.black_text_small));
						cell.setBackgroundColor(colour);
						cell.setBorderColor(fontProperties.BLUE_BORDER);
						cell.setColspan(1);
						innerTable.addCell(cell);
						cell = new PdfPCell(new Paragraph((String) permissionHash.get("write"), PDFUtil.black_text_small));
						cell.setBackgroundColor(colour);
						cell.setBorderColor(fontProperties.BLUE_BORDER);
						cell.setColspan(1);
						innerTable.addCell(cell);
						cell = new PdfPCell(new Paragraph((String) permissionHash.get("fullControl"), PDFUtil.black_text_small));
						cell.setBackgroundColor(colour);
						cell.setBorderColor(fontProperties.BLUE_BORDER);
						cell.setColspan(1);
						innerTable.addCell(cell);
					}
					// The 95% width is immediately replaced by 100%, and the same values are set
					// again after the branch.
					pTable.setWidthPercentage(95f);
					pTable.setSpacingAfter(10f);
					cell = new PdfPCell(innerTable);
					cell.setBorderColor(fontProperties.BLUE_BORDER);
					pTable.addCell(cell);
					pTable.setWidthPercentage(100f);
					pTable.setSpacingAfter(10f);
				} else {
					cell = new PdfPCell(new Paragraph("--", PDFUtil.black_text_small));
					cell.setBorderColor(fontProperties.BLUE_BORDER);
					cell.setBackgroundColor(PDFUtil.oddrowcolor);
					pTable.addCell(cell);
				}				
				
				pTable.setWidthPercentage(100f);
				pTable.setSpacingAfter(10f);
				document.add(pTable);
			}

		} catch (DocumentException ex) {
			out.log(Level.SEVERE,
					"Inventory Management : Computer Details Export PDF : Exception occured while setting shares info", ex);
		}  catch (Exception ex) {
			out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting shares info", ex);
		}
	}

	/**
	 * Method to add the system drivers information into the export PDF file	
	 */
	public void setSystemDriversData(Document document,Long resourceID) {
		// Adds the drivers count title and a nine-column driver table: device name and type,
		// manufacturer, version, signer, driver date, install date, provider and remarks. None of
		// these is masked.
		PdfPCell cell;
		PdfPTable pTable;
		try {
			InvReportsUtil invReportsUtil = new InvReportsUtil();
			List sysDriverList = invReportsUtil.getSystemDriversDetails(resourceID);
			pTable = new PdfPTable(1);
			cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.wc.inv.common.System_Drivers0",new Object[] { Integer.valueOf(sysDriverList.size())}),
															this.fontProperties.black_text_bold));
			cell.setColspan(1);
			cell.setBorder(0);
			pTable.addCell(cell);
			pTable.setWidthPercentage(100f);
			pTable.setSpacingAfter(3f);
			document.add(pTable);
					
			pTable = new PdfPTable(9);
			// Nine widths summing to 135, used as relative widths. setWidths is repeated with the
			// same array, which leaves the proportions unchanged.
			float[] widths = { 15f, 15f, 20f, 20f, 15f, 15f, 10f,15f,10f };
			pTable.setWidths(widths);
			cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.driver.DEVICE_NAME"), fontProperties.white_text_small));
			cell.setBackgroundColor(PDFUtil.rowheadercolor);
		    cell.setPaddingBottom(5f);
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setColspan(1);
			pTable.addCell(cell);
			pTable.setWidths(widths);
			
			cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.driver.DEVICE_TYPE"), fontProperties.white_text_small));
			cell.setBackgroundColor(PDFUtil.rowheadercolor);
		    cell.setPaddingBottom(5f);
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setColspan(1);
			pTable.addCell(cell);
			pTable.setWidths(widths);
			
			cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.MANUFACTURER"), fontProperties.white_text_small));
			cell.setBackgroundColor(PDFUtil.rowheadercolor);
		    cell.setPaddingBottom(5f);
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setColspan(1);
			pTable.addCell(cell);
			
			cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.DRIVER_VERSION"), fontProperties.white_text_small));
			cell.setBackgroundColor(PDFUtil.rowheadercolor);
		    cell.setPaddingBottom(5f);
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setColspan(1);
			pTable.addCell(cell);
			
			cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.driver.DIGITAL_SIGNER"), fontProperties.white_text_small));
			cell.setBackgroundColor(PDFUtil.rowheadercolor);
		    cell.setPaddingBottom(5f);
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setColspan(1);
			pTable.addCell(cell);
			
			
			cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.driver.DRIVER_DATE"), fontProperties.white_text_small));
			cell.setBackgroundColor(PDFUtil.rowheadercolor);
		    cell.setPaddingBottom(5f);
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setColspan(1);
			pTable.addCell(cell);
			
			
			cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.views.common.Installed_At"), fontProperties.white_text_small));
			cell.setBackgroundColor(PDFUtil.rowheadercolor);
		    cell.setPaddingBottom(5f);
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setColspan(1);
			pTable.addCell(cell);
			
			cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.driver.DRIVER_PROVIDER"), fontProperties.white_text_small));
			cell.setBackgroundColor(PDFUtil.rowheadercolor);
		    cell.setPaddingBottom(5f);
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setColspan(1);
			pTable.addCell(cell);
			
			cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.REMARKS"), fontProperties.white_text_small));
			cell.setBackgroundColor(PDFUtil.rowheadercolor);
		    cell.setPaddingBottom(5f);
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setColspan(1);
			pTable.addCell(cell);
			
			int i = 0;
			for (Iterator iterator = sysDriverList.iterator(); iterator.hasNext();)
			{	
				i++;
				Color colour = PDFUtil.WHITE;
				if (i % 2 == 0) {
					colour = PDFUtil.oddrowcolor;
				}
				Hashtable swDetailHash = (Hashtable) iterator.next();
						
				cell = new PdfPCell(new Paragraph((String) swDetailHash.get("deviceName"), PDFUtil.black_text_small));
				cell.setBackgroundColor(colour);
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setColspan(1);
				pTable.addCell(cell);
				
				cell = new PdfPCell(new Paragraph((String) swDetailHash.get("deviceType"), PDFUtil.black_text_small));
				cell.setBackgroundColor(colour);
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setColspan(1);
				pTable.addCell(cell);
				
				cell = new PdfPCell(new Paragraph((String) swDetailHash.get("manufacturer"), PDFUtil.black_text_small));
				cell.setBackgroundColor(colour);
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setColspan(1);
				pTable.addCell(cell);
				
				cell = new PdfPCell(new Paragraph((String) swDetailHash.get("driverVersion"), PDFUtil.black_text_small));
				cell.setBackgroundColor(colour);
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setColspan(1);
				pTable.addCell(cell);
				
				cell = new PdfPCell(new Paragraph((String) swDetailHash.get("digitalSigner"), PDFUtil.black_text_small));
				cell.setBackgroundColor(colour);
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setColspan(1);
				pTable.addCell(cell);
				
				cell = new PdfPCell(new Paragraph((String) swDetailHash.get("driverDate"), PDFUtil.black_text_small));
				cell.setBackgroundColor(colour);
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setColspan(1);
				pTable.addCell(cell);
				
				cell = new PdfPCell(new Paragraph((String) swDetailHash.get("installedDate"), PDFUtil.black_text_small));
				cell.setBackgroundColor(colour);
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setColspan(1);
				pTable.addCell(cell);
				
				cell = new PdfPCell(new Paragraph((String) swDetailHash.get("driverProvider"), PDFUtil.black_text_small));
				cell.setBackgroundColor(colour);
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setColspan(1);
				pTable.addCell(cell);
				
				cell = new PdfPCell(new Paragraph((String) swDetailHash.get("remarks"), PDFUtil.black_text_small));
				cell.setBackgroundColor(colour);
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setColspan(1);
				pTable.addCell(cell);
				
			}
			pTable.setWidthPercentage(100f);
			pTable.setSpacingAfter(10f);				

			document.add(pTable);			
		}catch (SyMException ex) {
			out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting systems drivers info", ex);
		}catch (DocumentException ex) {
			out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting systems drivers info", ex);
		} catch (Exception ex) {
			out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting systems drivers info", ex);
		}
	}

	/**
	 * Adds a heading naming the metering rule, then a six-column table with one data row: rule
	 * name, file name, original file name, product, run count and total run time in hours.
	 */
	public void setSoftwareMeteringDetails(Long appDefID, Document document){
		try{			
			Hashtable appDetails = InvSWMeteringUtil.getInstance().getRulesDetails(appDefID,"reports");
			PdfPTable pTable = new PdfPTable(1);			
			// The heading is the localized prefix with DEFINITION_NAME appended; a missing name
			// prints "null".
			String tabName = I18N.getMsg("dc.wc.inv.common.Details_of_Rule_",new Object[]{})+appDetails.get("DEFINITION_NAME");
			PdfPCell cell = new PdfPCell(new Paragraph(tabName, fontProperties.tab_title));
			cell.setBackgroundColor(fontProperties.BLUE_BACKGROUND);
			cell.setColspan(1);
			cell.setBorder(0);
			pTable.addCell(cell);
			pTable.setWidthPercentage(100);
			pTable.setSpacingBefore(10.0f);
			pTable.setSpacingAfter(5.0f);
			document.add(pTable);	
			
			pTable = new PdfPTable(6);	
			// Relative widths summing to 100.
			float[] widths = new float[] {20f, 17f,18f,15f,15f,15f};
			pTable.setWidths(widths);	
		    
			cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.RULE_NAME",new Object[]{}), fontProperties.white_text_small));            
		    cell.setBackgroundColor(PDFUtil.rowheadercolor);
		    cell.setBorderColor(fontProperties.BLUE_BORDER);
		    cell.setColspan(1);
		    pTable.addCell(cell);
		    
		    pTable.setWidths(widths);	
		    cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.FILE_NAME",new Object[]{}), fontProperties.white_text_small));            
		    cell.setBackgroundColor(PDFUtil.rowheadercolor);
		    cell.setBorderColor(fontProperties.BLUE_BORDER);
		    cell.setColspan(1);
		    pTable.addCell(cell);		 
		    
		    pTable.setWidths(widths);	
		    cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.ORIGINAL_FILE_NAME",new Object[]{}), fontProperties.white_text_small));            
		    cell.setBackgroundColor(PDFUtil.rowheadercolor);
		    cell.setBorderColor(fontProperties.BLUE_BORDER);
		    cell.setColspan(1);
		    pTable.addCell(cell);	
		    
		    cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.PRODUCT_NAME",new Object[]{}), fontProperties.white_text_small));            
		    cell.setBackgroundColor(PDFUtil.rowheadercolor);
		    cell.setBorderColor(fontProperties.BLUE_BORDER);
		    cell.setColspan(1);
		    pTable.addCell(cell);	
		    
		    cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.USAGE_COUNT",new Object[]{}), fontProperties.white_text_small));            
		    cell.setBackgroundColor(PDFUtil.rowheadercolor);
		    cell.setBorderColor(fontProperties.BLUE_BORDER);
		    cell.setColspan(1);
		    pTable.addCell(cell);	
		    
		    cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.swm.USAGE_TIME_HRS",new Object[]{}), fontProperties.white_text_small));            
		    cell.setBackgroundColor(PDFUtil.rowheadercolor);
		    cell.setBorderColor(fontProperties.BLUE_BORDER);
		    cell.setColspan(1);
		    pTable.addCell(cell);
		    
		    // There is a single data row, so the background is fixed white.
		    Color colour = PDFUtil.WHITE;	
		    cell = new PdfPCell(new Paragraph((String) appDetails.get("DEFINITION_NAME"), PDFUtil.black_text_small));
		    cell.setBackgroundColor(colour);
		    cell.setBorderColor(fontProperties.BLUE_BORDER);
		    cell.setColspan(1);
		    pTable.addCell(cell);
		    
		    cell = new PdfPCell(new Paragraph((String) appDetails.get("FILE_NAME"), PDFUtil.black_text_small));
		    cell.setBackgroundColor(colour);
		    cell.setBorderColor(fontProperties.BLUE_BORDER);
		    cell.setColspan(1);
		    pTable.addCell(cell);

		    cell = new PdfPCell(new Paragraph((String) appDetails.get("ORIGINAL_FILE_NAME"), PDFUtil.black_text_small));
		    cell.setBackgroundColor(colour);
		    cell.setBorderColor(fontProperties.BLUE_BORDER);
		    cell.setColspan(1);
		    pTable.addCell(cell);
		    
		    cell = new PdfPCell(new Paragraph((String) appDetails.get("PRODUCT_NAME"), PDFUtil.black_text_small));
		    cell.setBackgroundColor(colour);
		    cell.setBorderColor(fontProperties.BLUE_BORDER);
		    cell.setColspan(1);
		    pTable.addCell(cell);
		    
		    // Run count and run time use toString(), so both must be present or the table is left
		    // out.
		    cell = new PdfPCell(new Paragraph(appDetails.get("TOTAL_RUN_COUNT").toString(), PDFUtil.black_text_small));
		    cell.setBackgroundColor(colour);
		    cell.setBorderColor(fontProperties.BLUE_BORDER);
		    cell.setColspan(1);
		    pTable.addCell(cell);
		    
		    cell = new PdfPCell(new Paragraph(appDetails.get("TOTAL_RUN_TIME").toString(), PDFUtil.black_text_small));
		    cell.setBackgroundColor(colour);
		    cell.setBorderColor(fontProperties.BLUE_BORDER);
		    cell.setColspan(1);
		    pTable.addCell(cell);
		    
		    pTable.setWidthPercentage(100);
			pTable.setSpacingAfter(10.0f);
			document.add(pTable);	
						
		} catch(DocumentException ex){
			out.log(Level.SEVERE, "Inventory Management : Exception while generating software metering report for Inventory Reports > Application metering rules summary > Software Details for Software Metering report",ex);
		} catch(Exception ex){
			out.log(Level.SEVERE, "Inventory Management : Exception while generating software metering report for Inventory Reports > Application metering rules summary > Software Details for Software Metering report",ex);
		}
}

	/**
	 * Builds a label/value map in display order: owner, purchased copies, installations,
	 * compliance status and associated computers. The request-taking setLicenseDetails shows this
	 * map under its license details title. Missing values are stored as null.
	 */
	public LinkedHashMap setSoftwareDetails(Hashtable swDetails)
		    throws Exception
		  {
		    LinkedHashMap hashMap = new LinkedHashMap();
		    hashMap.put(I18N.getMsg("dc.common.LICENSE_OWNER",new Object[]{}), swDetails.get("LICENSE_OWNER"));
		    hashMap.put(I18N.getMsg("dc.common.PURCHASED_COPIES",new Object[]{}), swDetails.get("PURCHASED_COPIES"));
		    hashMap.put(I18N.getMsg("dc.inv.common.No_ofInstallation",new Object[]{}), swDetails.get("INSTALLATIONS"));
		    hashMap.put(I18N.getMsg("dc.inv.common.COMPLIANCE_STATUS",new Object[]{}), swDetails.get("COMPLIANCE_STATUS"));
		    hashMap.put(I18N.getMsg("dc.inv.lic.ASSOCIATED_COMP",new Object[]{}), swDetails.get("MAPPED_COMPUTER"));
		    return hashMap;
		  }

	/**
	 * Builds the software identity map in display order: name, version, manufacturer, access type,
	 * software type and edition. The request-taking setLicenseDetails shows it under its software
	 * details title.
	 */
	public LinkedHashMap setLicenseDetails(Hashtable swDetails) throws Exception{
		  
		    LinkedHashMap hashMap = new LinkedHashMap();		    
		    hashMap.put(I18N.getMsg("dc.common.SOFTWARE_NAME",new Object[]{}), swDetails.get("SOFTWARE_NAME"));
		    hashMap.put(I18N.getMsg("dc.common.VERSION",new Object[]{}), swDetails.get("SOFTWARE_VERSION"));
		    hashMap.put(I18N.getMsg("dc.common.MANUFACTURER",new Object[]{}), swDetails.get("MANUFACTURER"));
		    hashMap.put(I18N.getMsg("dc.inv.common.ACCESS_TYPE",new Object[]{}), swDetails.get("ACCESS_TYPE"));
		    hashMap.put(I18N.getMsg("dc.common.SOFTWARE_TYPE",new Object[]{}), swDetails.get("SOFTWARE_TYPE"));
		    hashMap.put(I18N.getMsg("dc.inv.views.EDITION_TYPE",new Object[]{}), swDetails.get("EDITION_TYPE"));
		    return hashMap;
	}

	/**
	 * Column map for the purchased-license table, with each localized header mapped to itself. Its
	 * nine entries are in the same order as the nine values getPurchasedLicenseValues adds per
	 * row, so the two must change together.
	 */
	public LinkedHashMap setPurchasedLicense()
	    throws Exception
	  {
	    LinkedHashMap hashMap = new LinkedHashMap();
	    hashMap.put(I18N.getMsg("dc.common.LICENSE_NAME", new Object[0]), I18N.getMsg("dc.common.LICENSE_NAME", new Object[0]));
	    hashMap.put(I18N.getMsg("dc.common.LICENSED_TO", new Object[0]), I18N.getMsg("dc.common.LICENSED_TO", new Object[0]));
	    hashMap.put(I18N.getMsg("dc.inv.views.common.Purchased", new Object[0]), I18N.getMsg("dc.inv.views.common.Purchased", new Object[0]));
	    hashMap.put(I18N.getMsg("dc.common.PURCHASE_DATE", new Object[0]), I18N.getMsg("dc.common.PURCHASE_DATE", new Object[0]));
	    hashMap.put(I18N.getMsg("dc.common.EXPIRY_DATE", new Object[0]), I18N.getMsg("dc.common.EXPIRY_DATE", new Object[0]));
	    hashMap.put(I18N.getMsg("dc.inv.lic.ASSOCIATED_COMP", new Object[0]), I18N.getMsg("dc.inv.lic.ASSOCIATED_COMP", new Object[0]));
	    hashMap.put(I18N.getMsg("dc.common.LICENSE_KEY", new Object[0]), I18N.getMsg("dc.common.LICENSE_KEY", new Object[0]));
	    hashMap.put(I18N.getMsg("dc.common.LICENSE_FILE", new Object[0]), I18N.getMsg("dc.common.LICENSE_FILE", new Object[0]));
	    hashMap.put(I18N.getMsg("dc.common.INVOICE_FILE", new Object[0]), I18N.getMsg("dc.common.INVOICE_FILE", new Object[0]));
	    return hashMap;
	  }

	 /**
	  * Queries every license mapped to the software and returns one nine-element list per license,
	  * sorted by license name ascending. Each list holds name, licensed to, copies, purchase date,
	  * expiry date, mapped resource count, key, license file and invoice file.
	  */
	 public ArrayList getPurchasedLicenseValues(long softwareID)
	    throws DataAccessException
	  {
	    Connection c = null;
	    
	    DataSet ds = null;
	    ArrayList purchasedLicense = new ArrayList();
	    try
	    {
	      // The base table is the license-to-software relation, joined to the software, license,
	      // license details and per-license resource summary tables.
	      SelectQuery licenseSQ = new SelectQueryImpl(Table.getTable("InvLicenseToSWRel"));
	     
	      ArrayList selectColumns = new ArrayList();
	      selectColumns.add(Column.getColumn("InvSWLicenseDetails", "LICENSE_NAME"));
	      selectColumns.add(Column.getColumn("InvSWLicenseDetails", "LICENSED_TO"));
	      selectColumns.add(Column.getColumn("InvSWLicenseDetails", "NO_OF_COPIES"));
	      selectColumns.add(Column.getColumn("InvSWLicenseDetails", "PURCHASE_DATE"));
	      selectColumns.add(Column.getColumn("InvSWLicenseDetails", "EXPIRY_DATE"));
	      selectColumns.add(Column.getColumn("InvSWLicToResourceSummary", "MAPPED_RESOURCE_COUNT"));
	      selectColumns.add(Column.getColumn("InvSWLicenseDetails", "LICENSE_KEY"));
	      selectColumns.add(Column.getColumn("InvSWLicenseDetails", "LICENSE_FILE_NAME"));
	      selectColumns.add(Column.getColumn("InvSWLicenseDetails","INVOICE_FILE_NAME"));	      
	      licenseSQ.addSelectColumns(selectColumns);
	      licenseSQ.addSortColumn(new SortColumn(Column.getColumn("InvSWLicenseDetails", "LICENSE_NAME"), true));
	      
	      Join invSwJoin = new Join("InvLicenseToSWRel", "InvSW", new String[] { "MANAGED_SW_ID" }, new String[] { "SOFTWARE_ID" }, 2);
	      Join invSWLicenseJoin = new Join("InvLicenseToSWRel", "InvSWLicense", new String[] { "LICENSE_ID" }, new String[] { "LICENSE_ID" }, 2);
	      Join invSWLicenseDetailsJoin = new Join("InvSWLicense", "InvSWLicenseDetails", new String[] { "LICENSE_ID" }, new String[] { "LICENSE_ID" }, 2);
	      Join invSwLicToResourceSummaryJoin = new Join("InvSWLicenseDetails", "InvSWLicToResourceSummary", new String[] { "LICENSE_DETAILS_ID" }, new String[] { "LICENSE_DETAILS_ID" }, 1);
	     
	      licenseSQ.addJoin(invSwJoin);
	      licenseSQ.addJoin(invSWLicenseJoin);
	      licenseSQ.addJoin(invSWLicenseDetailsJoin);
	      licenseSQ.addJoin(invSwLicToResourceSummaryJoin);
	     
	      // The software id is passed as a decimal string to an equality criterion (comparator 0,
	      // as in setGroupDescription).
	      Criteria softwareIDCri = new Criteria(Column.getColumn("InvLicenseToSWRel", "MANAGED_SW_ID"),Long.toString(softwareID), 0);
	      licenseSQ.setCriteria(softwareIDCri);
	     
	      // A raw connection and dataset are opened here. finally closes the dataset first and
	      // then the connection, on every path.
	      c = RelationalAPI.getInstance().getConnection();
	      ds = RelationalAPI.getInstance().executeQuery(licenseSQ, c);
	      if (ds != null) {
	        while (ds.next())
	        {
	          ArrayList innerList = new ArrayList();
	          // getString positions follow selectColumns; positions 4 and 5 are the dates and go
	          // through getDate.
	          innerList.add(ds.getString(1));
	          innerList.add(ds.getString(2));
	          innerList.add(ds.getString(3));
	          // getDate parses with Long.parseLong, so a null date throws NumberFormatException.
	          // Neither catch handles it, so it propagates after finally has closed the resources.
	          innerList.add(getDate(ds.getString(4)));
	          innerList.add(getDate(ds.getString(5)));
	          innerList.add(ds.getString(6));
	          innerList.add(ds.getString(7));
	          innerList.add(ds.getString(8));
	          innerList.add(ds.getString(9));

	          purchasedLicense.add(innerList);
	        }
	      }
	    }
	    catch (QueryConstructionException ex)
	    {
	      // Query and SQL errors are logged, and the rows gathered so far are returned.
	      out.log(Level.SEVERE, "Inventory Management : Exception while generating values list for purchased license", ex);
	      return purchasedLicense;
	    }
	    catch (SQLException ex)
	    {
	      out.log(Level.SEVERE, "Inventory Management : Exception while generating values list for purchased license", ex);
	      return purchasedLicense;
	    }
	    finally
	    {
	      if (ds != null)
	      {
	        try
	        {
	          ds.close();
	        }
	        catch (SQLException ex)
	        {
	          out.log(Level.SEVERE, "Inventory Management : Exception while closing the dataset while generating purchased license", ex);
	        }
        }
        if (c != null)
        {
          try
          {
            c.close();
          }
          catch (SQLException ex)
          {
            out.log(Level.SEVERE, "Inventory Management : Exception while closing the connection while generating purchased license", ex);
          }
        }
      }
      return purchasedLicense;
  }

	 /**
	  * Formats epoch milliseconds given as decimal text; 0 returns "-". The hour is forced to 12
	  * before formatting, and hh is the 12-hour field, so every formatted time shows 12 as its
	  * hour with the original minutes and seconds.
	  */
	 public String getDate(String longDate) {
		  String date ="-";
		  // Null or non-numeric text throws NumberFormatException to the caller.
		  long dateAsLong =Long.parseLong(longDate);
		  if(dateAsLong ==0)
		  return date;
		  Calendar cal=Calendar.getInstance();
		  cal.setTimeInMillis(dateAsLong);
		  Date date1=cal.getTime();
		  date1.setHours(12);
		  // Formatting uses the default locale and time zone: a weekday abbreviation, month
		  // abbreviation, day and year, then the time.
		  SimpleDateFormat sdf=new SimpleDateFormat("EEE, MMM dd yyyy, hh:mm:ss");
		  date=sdf.format(date1);
		  return date;
		 }

	  /**
	   * Lays out the license sheet with the DCPdf helpers: software and license detail sections
	   * side by side, a purchased-license table, and an associated computers heading. Unlike most
	   * writers here, it lets exceptions reach the caller.
	   */
	  public void setLicenseDetails(HttpServletRequest request, long softwareID, Hashtable swDetails, Document document)
			    throws Exception
			  {
		   
			    LinkedHashMap hashedMap = setSoftwareDetails(swDetails);
			    DCPdfVerticalSection licenseVerticalSection = new DCPdfVerticalSection();
			    licenseVerticalSection.title = I18N.getMsg("dc.common.LICENSE_DETAILS",new Object[]{});
			    // One vertical column of label/value pairs, with section width 25 and inner widths
			    // 10:15.
			    licenseVerticalSection.verticalColumnCount = 1;
			    licenseVerticalSection.sectionDetails = hashedMap;
			    licenseVerticalSection.sectionWidth = 25.0F;
			    licenseVerticalSection.columnWidths = new float[] { 10.0F, 15.0F };
			    DCPdfDocument pdfDocument = new DCPdfDocument(document);
			    Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
			    // The theme colour is applied from the request and user before any section is
			    // added.
			    pdfDocument.setThemeColorValue(request, userID);
			    hashedMap = setLicenseDetails(swDetails);		   
			    DCPdfVerticalSection softwareVerticalSection = new DCPdfVerticalSection();
			    softwareVerticalSection.title = I18N.getMsg("dc.common.SOFTWARE_DETAILS",new Object[]{});
			    softwareVerticalSection.verticalColumnCount = 1;
			    softwareVerticalSection.sectionDetails = hashedMap;
			    softwareVerticalSection.sectionWidth = 25.0F;
			    softwareVerticalSection.columnWidths = new float[] { 10.0F, 15.0F };
			   
			    // The array order puts the software section first and the license section second.
			    DCPdfVerticalSection[] licenseSections = { softwareVerticalSection, licenseVerticalSection };
			    pdfDocument.addMultipleVerticalPdfSection(licenseSections);
			    
			    hashedMap = setPurchasedLicense();
			    DCPdfHorizontalSection purchasedLicenseSection = new DCPdfHorizontalSection();
			    purchasedLicenseSection.title = I18N.getMsg("dc.inv.common.Purchased_License",new Object[]{});
			    purchasedLicenseSection.columnDetails = hashedMap;
			    // These two headers are marked as date columns. They use the same message keys as
			    // setPurchasedLicense, so they match its keys exactly.
			    ArrayList dateCols = new ArrayList();
			    dateCols.add(I18N.getMsg("dc.common.PURCHASE_DATE",new Object[]{}));
			    dateCols.add(I18N.getMsg("dc.common.EXPIRY_DATE",new Object[]{}));
			    purchasedLicenseSection.dateColumns = dateCols;
			    // Rows come from getPurchasedLicenseValues, each a list ordered like the column
			    // map.
			    purchasedLicenseSection.valuesList = getPurchasedLicenseValues(softwareID);
			    pdfDocument.addHorizontalPdfSection(purchasedLicenseSection);
			    
			    //for Heading Associated Computers
			    PdfPTable table_associatedComputers = new PdfPTable(1);
			    table_associatedComputers.setWidthPercentage(100);
			    Phrase ph_associatedComputers = new Phrase();
			    // The heading text is the localized label followed by " : " in the heading font,
			    // in one borderless cell.
			    ph_associatedComputers.add(new Chunk(I18N.getMsg("dc.inv.lic.ASSOCIATED_COMP",new Object[]{})+ " : ", PDFUtil.black_text_heading));						
			    PdfPCell associatedComputersCell = new PdfPCell(ph_associatedComputers);
			    associatedComputersCell.setBorder(0);
			    
			    table_associatedComputers.addCell(associatedComputersCell);
			    table_associatedComputers.setHorizontalAlignment(Element.ALIGN_LEFT);
			    document.add(table_associatedComputers);
			}

	 /**
	  * Adds a horizontal section titled group details, with the four headers from
	  * setGroupColumnDetails and an empty date column list, themed for the current user.
	  */
	 public void setGroupDetails(HttpServletRequest request, String groupID, Document document)
			    throws Exception
			  {
			    LinkedHashMap hashedMap = setGroupColumnDetails();
			    DCPdfHorizontalSection groupHorizontalSection = new DCPdfHorizontalSection();
			    groupHorizontalSection.title = I18N.getMsg("dc.rep.viewparams.group_details",new Object[]{});
			    groupHorizontalSection.columnDetails = hashedMap;
			    ArrayList dateCols = new ArrayList();
			    groupHorizontalSection.dateColumns = dateCols;
			    DCPdfDocument pdfDocument = new DCPdfDocument(document);
			    Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
			    pdfDocument.setThemeColorValue(request, userID);
			    pdfDocument.addHorizontalPdfSection(groupHorizontalSection);
			}

	/**
	 * Builds the group sheet from setGroupDescription: name, description, SID and status as a
	 * nested label/value table with a header band, with the second and fourth rows shaded.
	 */
	public void groupDetails(String groupID, Document doc)
	{
		try {
			// An empty map (a null, empty or "0" id, or no matching row) makes each value print
			// "null".
			LinkedHashMap groupDetails = this.setGroupDescription(groupID);
			PdfPTable pTable = new PdfPTable(1);
			PdfPTable innerTable1 = new PdfPTable(2);
			PdfPCell cell2 = new PdfPCell(
					new Paragraph(I18N.getMsg("dc.rep.viewparams.group_details", new Object[]{}), fontProperties.white_text_small));
			cell2.setBackgroundColor(PDFUtil.rowheadercolor);
			cell2.setBorderColor(PDFUtil.rowheadercolor);
			cell2.setColspan(2);
			innerTable1.addCell(cell2);
			float widths[] = {30.0f, 70.f};
			innerTable1.setWidths(widths);

			PdfPCell cell1 = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.GROUP_NAME", new Object[]{}), PDFUtil.black_text_small));
			cell1.setBorderColor(fontProperties.BLUE_BORDER);
			innerTable1.addCell(cell1);
			// Values are looked up by message key strings, the keys setGroupDescription stores,
			// not by localized text.
			cell1 = new PdfPCell(new Paragraph("" + groupDetails.get("dc.common.GROUP_NAME"), PDFUtil.black_text_small));
			cell1.setBorderColor(fontProperties.BLUE_BORDER);
			innerTable1.addCell(cell1);

			cell1 = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.DESCRIPTION", new Object[]{}), PDFUtil.black_text_small));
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

	/**
	 * Maps each of the four group headers to itself, in display order, as the column map for the
	 * horizontal section.
	 */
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
	 * Loads name, description, SID and status of the InvGroups row whose COMPONENT_ID equals
	 * groupID, keyed by message keys. Returns an empty map when there is nothing to load.
	 */
	private LinkedHashMap setGroupDescription(String groupID) throws Exception
	{

		LinkedHashMap hashMap = new LinkedHashMap();
		// Null, empty and "0" ids return the empty map before any query. Other non-numeric text
		// throws NumberFormatException from Long.valueOf.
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
				// Only the first row is used if several match.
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
	 * Returns redactString in place of the value whenever redactString is non-empty, and the value
	 * itself, possibly null, when it is empty. The value is never inspected, so masking is
	 * all-or-nothing for each call. A null redactString throws NullPointerException.
	 */
	private String maskValuesIfApplicableAndGetResult(String value, String redactString)
	{
		return redactString.isEmpty() ? value : redactString;
	}

}
