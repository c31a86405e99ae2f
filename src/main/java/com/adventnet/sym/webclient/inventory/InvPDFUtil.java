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

/**
 * Writes inventory details of a computer into a PDF document: shares, tab
 * headings, scan time, summary data and custom fields.
 */
public class InvPDFUtil {
    static String className = InvPDFUtil.class.getName();
    static Logger out = Logger.getLogger(className);
    private final FontProperties fontProperties = new FontProperties();

    /**
     * Calls PDFUtil.setFonts each time an instance is created. The custom-field cells below use
     * PDFUtil's fonts.
     */
    public InvPDFUtil() {
        PDFUtil.setFonts();
    }

    /**
     * Resolves the redact value and writes the shares section. Failures are logged and never
     * propagated to the caller.
     */
    public void setSharesData(Document document, Long resourceID, List conditions) {
        out.log(Level.INFO, "In setSharesData method..,");
        try {
            String redactStr = new PatchConfigUtil().getRedactValue();
            // A configured redact value of "--" (in any case) becomes "*****" before use, because
            // "--" is also the placeholder this class writes for a missing description or default
            // value, and the two would otherwise print the same.
            if (redactStr.equalsIgnoreCase("--")) {
                redactStr = "*****";
            }
            setSystemSharesData(document, resourceID, conditions, redactStr);
        } catch (Exception ex) {
            out.log(Level.WARNING, "Exception while setting the shares data of doc..", ex);
        }
    }

    /**
     * Keys are matched case-sensitively and exactly, including "Software" and the two multi-word
     * keys. An unknown key, or a failed lookup, returns an empty string, and callers still render
     * it as a heading.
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
     * Writes one borderless full-width block with last scan time, last boot time and the current
     * user, plus the last logon user for OS type 1. Any failure is only logged and nothing is
     * added.
     */
    public void setScanTime(Long resourceID, Document document, String redactStr) {
        try {
            InvReportsUtil reportsUtil = new InvReportsUtil();
            Hashtable invScanInfoHash = reportsUtil.getScanStatusInfo(resourceID);
            String scanInfoStr = I18N.getMsg("dc.wc.inv.common.Last_Scan",new Object[0]) + Utils.getEventTime((Long) invScanInfoHash.get("LAST_SUCCESSFUL_SCAN"));
            String userName = reportsUtil.getUserName(resourceID);
            // The logged-on user name goes through the same masking step as PII custom fields,
            // using the redact value passed in.
            String userInfoStr = I18N.getMsg("dc.wc.inv.common.User_Currently_Logged_on",new Object[0]) + maskValuesIfApplicableAndGetResult(userName, redactStr);
            int osType = InvDBUtil.getOSType(resourceID);
            PdfPTable pTable = null;
            // The cell count must fill whole rows. For OS type 1 there are four cells (scan, boot,
            // user, last logon) in two columns, which gives two rows. Other types have three cells
            // in three columns, which gives one row. iText does not render a trailing row that is
            // not complete, so adding or removing a cell here needs a matching change to the
            // column count.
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
            if (osType == 1) {
                String lastLogonUser = InvUtil.getLastLogonUserForComputer(resourceID);
                String lastLogonInfoStr = I18N.getMsg("dc.inv.views.common.Last_Logon_User", new Object[0]) + ": " + maskValuesIfApplicableAndGetResult(lastLogonUser, redactStr);
                cell = new PdfPCell(new Paragraph(lastLogonInfoStr, fontProperties.black_text_medium));
                cell.setColspan(1);
                cell.setBackgroundColor(PDFUtil.oddrowcolor);
                cell.setBorder(0);
                pTable.addCell(cell);
            }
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
     * Adds a single full-width heading row. An unrecognized tab key still adds the row, with empty
     * text.
     */
    public void addHeading(Document document, String selectedTab) {
        try {
            PdfPTable pTable = new PdfPTable(1);
            String tabName = getSelectedTabName(selectedTab);
            PdfPCell cell = new PdfPCell(new Paragraph(tabName, fontProperties.tab_title));
            cell.setBackgroundColor(fontProperties.BLUE_BACKGROUND);
            cell.setColspan(1);
            cell.setBorder(0);
            cell.setPaddingBottom(5f);
            pTable.addCell(cell);
            pTable.setWidthPercentage(100);
            pTable.setSpacingBefore(10);
            pTable.setSpacingAfter(5);
            document.add(pTable);
        } catch (DocumentException ex) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while adding heading", ex);
        } catch (Exception ex) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception while adding heading for " + selectedTab, ex);
        }
    }

    /**
     * Writes the summary sections for one computer. An exception in any step is logged, and the
     * sections not yet written are left out.
     */
    public void setSummaryData(Document document, Long resourceID, String redactStr) {
        try {
            addHeading(document, I18N.getMsg("dc.wc.inv.common.summary",new Object[0]));
            Hashtable detailHash = new Hashtable();
            InvReportsUtil reportsUtil = new InvReportsUtil();
            detailHash = reportsUtil.getComputerInfo(resourceID, detailHash);
            detailHash = reportsUtil.getSoftwareInfo(resourceID, detailHash);
            detailHash = reportsUtil.getHardwareCount(resourceID.longValue(), detailHash);
            detailHash = reportsUtil.getMissingPatchInfo(resourceID, detailHash);
            Hashtable diskHash = reportsUtil.getDiskInfo(resourceID);
            List processorList = new ArrayList();
            processorList = reportsUtil.getProcessorInfo(resourceID);
            detailHash = reportsUtil.getHardwareCount(resourceID.longValue(), detailHash);
            out.log(Level.FINE, "Inventory Management : Computer Details Export PDF : detailhash for summary info" + detailHash);
            out.log(Level.FINE, "diskhash for summary info" + diskHash);
            out.log(Level.FINE, "Finished Executing InventoryComputerDetails.getSummaryDetails()");
            // The call order sets the order of the sections in the PDF: general, OS and asset,
            // hardware, custom computer details, then custom fields.
            setGeneralInfo(detailHash, document, redactStr);
            setOSAndAssetSummary(detailHash, document, redactStr);
            setHardwareSummary(detailHash, diskHash, processorList, document, redactStr);
            setCustomComputerDetails(resourceID, document, redactStr);
            setCustomFieldsData(resourceID, document, redactStr);

        } catch (SyMException ex) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting summary data", ex);
        } catch (Exception ex) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception while setting summary details ", ex);
        }
    }

    /**
     * Returns one Hashtable per custom field, holding its metadata, its resolved value and a
     * display label for its input format. Errors are logged, and the fields collected up to that
     * point are returned.
     */
    public ArrayList getCustomFields(String tableName, Long resourceID) {
        ArrayList customFields = new ArrayList();
        try {
            Hashtable inputFormat = new Hashtable();
            inputFormat.put("CHAR", I18N.getMsg("dc.customColumn.dataType_CHAR",new Object[0]));
            inputFormat.put("INTEGER", I18N.getMsg("dc.customColumn.dataType_INT",new Object[0]));
            inputFormat.put("BOOLEAN", I18N.getMsg("dc.customColumn.dataType_BOOLEAN",new Object[0]));
            inputFormat.put("FILE", I18N.getMsg("dc.customColumn.dataType_File",new Object[0]));
            JSONArray customFieldsMetaData = getCustomFieldsMetaData(tableName);
            Row managedComputerCustomFieldRow = getManagedComputerCustomFieldRow(resourceID);
            for (int i = 0; i < customFieldsMetaData.length(); i++) {
                JSONObject customField = (JSONObject) customFieldsMetaData.get(i);
                Hashtable hashtable = new Hashtable();
                // org.json's get throws when the key is absent, and put with a null value leaves
                // no key. So a column that has no ColumnDetailsExtn row, or a null extended type
                // name, ends the loop here. The fields gathered before it are still returned.
                String extendedDatatype = customField.get("extendedDataType").toString();
                hashtable.put("displayName", customField.get("displayName"));
                // The stored column value wins. The default value is used when there is no row for
                // the resource or when that column is null. The default value is always present,
                // since metadata replaces null with "--".
                hashtable.put("value", managedComputerCustomFieldRow != null ? ((managedComputerCustomFieldRow.get(((String) customField.get("columnName"))) == null) ? customField.get("defaultValue") : managedComputerCustomFieldRow.get(((String) customField.get("columnName")))) : customField.get("defaultValue"));
                hashtable.put("dataType", customField.get("dataType"));
                hashtable.put("description", customField.get("description"));
                hashtable.put("defaultValue", customField.get("defaultValue"));
                hashtable.put("maxAllowedSize", customField.get("maxAllowedSize"));
                hashtable.put("columnName", customField.get("columnName"));
                hashtable.put("extendedDataType", extendedDatatype);
                hashtable.put("isPIIColumn", customField.get("isPIIColumn"));
                hashtable.put("addedBy", customField.get("addedBy"));
                // Known extended types get a localized label. Any other type name is shown as it
                // is.
                hashtable.put("inputFormat", inputFormat.containsKey(extendedDatatype) ? inputFormat.get(extendedDatatype) : extendedDatatype);
                customFields.add(hashtable);
            }
        } catch (Exception e) {
            out.log(Level.SEVERE, "Exception while getting custom fields for the given resource ", e);
        }
        return customFields;
    }

    /**
     * Returns the stored custom-field row for the resource. It returns null when there is none or
     * when the read fails, and callers then fall back to defaults.
     */
    private Row getManagedComputerCustomFieldRow(Long resourceID) {
        Row row = null;
        try {
            DataObject dataObject = DataAccess.get("ManagedComputerCustomFields", new Criteria(Column.getColumn("ManagedComputerCustomFields", "RESOURCE_ID"), resourceID, 0));
            if (dataObject != null && !dataObject.isEmpty()) {
                row = dataObject.getRow("ManagedComputerCustomFields");
            }
        } catch (DataAccessException e) {
            out.log(Level.SEVERE, "Exception while getting custom field row for the given resource ", e);
        }
        return row;
    }

    /**
     * Builds one JSON object per ColumnDetails row of the given table. Description and default
     * value become "--" when null. extendedDataType and isPIIColumn are set only when an extension
     * row exists, and addedBy only when a login row also exists. Any failure returns whatever was
     * built so far, possibly an empty array.
     */
    private JSONArray getCustomFieldsMetaData(String tableName) {
        JSONArray customFieldsMetaData = new JSONArray();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("TableDetails"));
        selectQuery.addJoin(new Join("TableDetails", "ColumnDetails", new String[]{"TABLE_ID"}, new String[]{"TABLE_ID"}, 2));
        selectQuery.addJoin(new Join("ColumnDetails", "ColumnDetailsExtn", new String[]{"COLUMN_ID"}, new String[]{"COLUMN_ID"}, 1));
        selectQuery.addJoin(new Join("ColumnDetailsExtn", "AaaLogin", new String[]{"ADDED_BY"}, new String[]{"LOGIN_ID"}, 1));
        selectQuery.addSelectColumn(new Column(null, "*"));
        Criteria criteria = new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), tableName, 0, Boolean.FALSE);
        criteria = criteria.and(new Criteria(Column.getColumn("ColumnDetails", "COLUMN_NAME"), "RESOURCE_ID", 1, Boolean.FALSE));
        selectQuery.setCriteria(criteria);
        try {
            DataObject dataObject = DataAccess.get(selectQuery);
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator iterator = dataObject.getRows("ColumnDetails");
                while (iterator.hasNext()) {
                    Row columnRow = (Row) iterator.next();
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("columnName", columnRow.get("COLUMN_NAME"));
                    jsonObject.put("dataType", columnRow.get("DATA_TYPE"));
                    jsonObject.put("description", columnRow.get("COLUMN_DESC") == null ? "--" : columnRow.get("COLUMN_DESC"));
                    jsonObject.put("defaultValue", columnRow.get("DEFAULT_VALUE") == null ? "--" : columnRow.get("DEFAULT_VALUE"));
                    jsonObject.put("maxAllowedSize", columnRow.get("MAX_SIZE"));
                    jsonObject.put("displayName", columnRow.get("DISPLAY_NAME"));
                    // Extension and login rows are looked up in the DataObject already fetched by
                    // the joined query. Each lookup matches on the current column's ID.
                    Row columnDetailsExtn = dataObject.getRow("ColumnDetailsExtn", new Criteria(Column.getColumn("ColumnDetailsExtn", "COLUMN_ID"), columnRow.get("COLUMN_ID"), 0));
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

    private void setCustomFieldsData(Long resourceID, Document document, String redactStr) {
        try {
            ArrayList customFieldsList = new CustomColumnCoreService().getCustomFields("ManagedComputerCustomFields", "RESOURCE_ID", resourceID);
            // With no custom fields, nothing is added, not even the section header.
            if ((customFieldsList.size() > 0)) {
                float[] widths = {35f, 65f};
                PdfPTable pTable = new PdfPTable(2);
                pTable.setWidths(widths);
            
                PdfPCell cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.customData.CUSTOM_FIELDS", new Object[0]), fontProperties.white_text_small));
                cell.setBackgroundColor(PDFUtil.rowheadercolor);
                cell.setBorderColor(PDFUtil.rowheadercolor);
                cell.setPaddingBottom(5f);
                // The header spans both columns, so each later pair of cells forms one name/value
                // row. The widths 35 and 65 are relative, giving a 35% / 65% split.
                cell.setColspan(2);
                pTable.addCell(cell);
                for (int i = 0; i < customFieldsList.size(); i++) {
                    Hashtable customFieldData = (Hashtable) customFieldsList.get(i);
                    cell = new PdfPCell(new Paragraph(customFieldData.get("displayName").toString(), PDFUtil.black_text_small));
                    cell.setBorderColor(fontProperties.BLUE_BORDER);
                    pTable.addCell(cell);
                    // A Hashtable never holds null, so an absent key is the only case that falls
                    // back to false. A non-Boolean value throws, and the whole custom-field table
                    // is then skipped.
                    boolean isPIIColumn = (Boolean) customFieldData.getOrDefault("isPIIColumn", false);
                    // An absent "value" key throws here. Because the table is only added to the
                    // document at the end, a failure on any field leaves no partial table in the
                    // PDF.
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
                document.add(pTable);
            }
        } catch (DocumentException ex) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting custom fields info", ex);
        } catch (Exception ex) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting custom fields info", ex);
        }
    }

}
