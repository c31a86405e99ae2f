/*
 * Renders the settings and progress of an automatic patch deployment task into an iText
 * (com.lowagie) PDF Document as a series of headed tables. Each public method appends its own
 * tables to the caller's Document in the order it is called, so the caller decides the order of
 * sections. setAPDTaskDeploymentDetails chains the download sections, the per-computer table and
 * the per-patch table in a fixed order. Data comes either from the caller's Hashtable of task
 * details or from lookups by task ID through APDUtil, PatchConfigUtil, TargetGenerationUtil and
 * APDReportUtil. Each renderer catches and logs its own exceptions, so a failing section is
 * dropped without stopping the export, and isAPDTaskAccessible separately decides whether a user
 * may see a task.
 */
package com.me.uems.patch_mgmt.deployment.apd.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.filter.TargetGenerationUtil;
import com.adventnet.sym.server.patch.util.PatchConfigUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.MSPAuthorizationUtil;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.adventnet.sym.webclient.patch.PatchPDFUtil;
import com.adventnet.sym.webclient.reports.PDFUtil;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfPTable;
import com.me.dc.patch.ssp.util.PatchSSPUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.uems.patch_mgmt.common.factory.PatchAPIFactoryProvider;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state apart from the shared logger. Each method creates its own PatchPDFUtil for fonts,
 * border colour and headings, so results never depend on earlier calls on the same instance.
 */
public class APDPDFUtil {

    /**
     * A single class-wide logger, named for patch management, receives the WARNING and SEVERE
     * entries written by every renderer below.
     */
    private static Logger logger = Logger.getLogger("PatchManagementLogger");

    /**
     * Adds a target definition heading and a three-column table (target scope, apply to, excluded
     * items) with one row per target of the task's collection. It returns without writing anything
     * when APDUtil rejects the task's target scope, or when the target data has no allTargets
     * array. Each target's components are sorted into the three columns by their isMainTarget and
     * isExclude flags, and each component's numeric type is turned into a localized name through
     * the platform's list of target types.
     */
    public void setAPDTaskTargetDetails(Document doc, Long taskID) {
        try {
            if (!APDUtil.validateTargetScopeForAPDTask(taskID)) {
                return;
            }

            // The login ID scopes both lookups below: the target data of the collection and the
            // list of target types this user sees for the task's platform.
            Long loginID = DMUserHandler.getLoginId("PatchMgmt");
            // Target data is stored per collection, so the task is first resolved to its
            // collection ID. That ID is then matched through the FilterToCollection relation on
            // its COLLECTION_ID column.
            long collectionId = new PatchConfigUtil().getCollectionIdFromTask(taskID);
            PatchPDFUtil patchPDFUtil = new PatchPDFUtil();
            JSONObject targetData = TargetGenerationUtil.getTargetData(collectionId, "FilterToCollection", "COLLECTION_ID", loginID);
            Integer platFormID = new PatchConfigUtil().getTaskPlatForm(taskID);
            // The types list is filtered by the task's platform, so only type IDs known for that
            // platform can get a display name in the loop below.
            JSONObject targetTypes = TargetGenerationUtil.getTargetTypesList(loginID, "Computer", platFormID);
            // A non-empty redact value later replaces every cell value in the body rows. Target
            // names are then hidden while the table keeps one row per target.
            String redactStr = new PatchConfigUtil().getRedactValue();
            // Without allTargets neither the heading nor the table is written, so the section is
            // simply absent from the PDF.
            if (targetData.has("allTargets")) {
                JSONArray allTargets = (JSONArray) targetData.get("allTargets");
                int noOfTargets = allTargets.length();
                // Builds a run of exactly 100 spaces. It separates domain groups and excluded
                // components where a list uses ", ", and emptyLineStr is a tilde followed by
                // another such run.
                String newLineStr = "";
                for (int i = 0; i < 100; i++) {
                    newLineStr = newLineStr + " ";
                }
                String emptyLineStr = "~" + newLineStr;
                // The heading joins two localized words with a space and comes before the table,
                // so it sits directly above it in the document.
                patchPDFUtil.addHeading(doc, I18N.getMsg("dc.common.TARGET", new Object[0]) + " " + I18N.getMsg("dc.common.DEFINITION", new Object[0]));

                // Relative widths of 30/35/35 give the scope column a little less room. The three
                // bold header cells below must match the three columns so that the body rows line
                // up under them.
                PdfPTable pTable = new PdfPTable(3);
                float[] widths = {30, 35, 35};
                pTable.setWidths(widths);

                com.lowagie.text.pdf.PdfPCell cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(I18N.getMsg("dc.config.definetarget.target_scope", new Object[0]), patchPDFUtil.black_text_bold));
                cell.setBackgroundColor(PDFUtil.oddrowcolor);
                cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);

                cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(I18N.getMsg("dc.config.definetarget.apply_to", new Object[0]), patchPDFUtil.black_text_bold));
                cell.setBackgroundColor(PDFUtil.oddrowcolor);
                cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);

                cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(I18N.getMsg("dc.conf.tar_det.exc_itm", new Object[0]), patchPDFUtil.black_text_bold));
                cell.setBackgroundColor(PDFUtil.oddrowcolor);
                cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);
                // Rows alternate their background: index 0 is white, index 1 uses oddrowcolor,
                // index 2 is white again, and so on. All three cells of a row share that colour.
                Color colour = PDFUtil.WHITE;
                for (int i = 0; i < noOfTargets; i++) {
                    // The three column values reset to "-" for every target, so a target with no
                    // component of a given kind shows a dash in that column.
                    String mainTargetValues = "-";
                    String refineTargetValues = "-";
                    String excludeTargetValues = "-";
                    JSONObject eachTarget = allTargets.getJSONObject(i);
                    // Every target must carry a singleTargetComponent array. Each entry holds a
                    // singleTargetRow with rowProperties (the flags and the type) and rowValues
                    // (the displayed items).
                    JSONArray singleTargetComponent = eachTarget.getJSONArray("singleTargetComponent");
                    if (i % 2 != 0) {
                        colour = PDFUtil.oddrowcolor;
                    } else {
                        colour = PDFUtil.WHITE;
                    }
                    for (int j = 0; j < singleTargetComponent.length(); j++) {
                        JSONObject singleTargetComponentObject = singleTargetComponent.getJSONObject(j);
                        JSONObject singleTargetRow = singleTargetComponentObject.getJSONObject("singleTargetRow");
                        JSONObject rowProperties = (JSONObject) singleTargetRow.get("rowProperties");
                        JSONArray rowValues = (JSONArray) singleTargetRow.get("rowValues");
                        // A component that is neither main nor excluded is treated as a refinement
                        // and ends up in the middle column.
                        Boolean isMainTarget = rowProperties.getBoolean("isMainTarget");
                        Boolean isExclude = rowProperties.getBoolean("isExclude");
                        // targetType is cast straight to Integer, so the JSON must carry it as an
                        // integer. Types 5 through 9 are printed grouped by the domain field of
                        // each row value; every other type is printed as one flat comma list.
                        Integer targetType = (Integer) rowProperties.get("targetType");
                        boolean isDomainTargets = false;
                        if (targetType == 5 || targetType == 6 || targetType == 7 || targetType == 8 || targetType == 9) {
                            isDomainTargets = true;
                        }
                        String targetTypeName = "";
                        String targetValues = "";
                        // Scans the platform's target types for the entry whose targetID equals
                        // this component's type, and localizes the dispNameI18n key of the first
                        // match. With no match the name stays empty, so the cell text starts with
                        // " : ".
                        JSONArray targetsList = targetTypes.getJSONArray("targetsList");

                        for (int l = 0; l < targetsList.length(); l++) {
                            int targetID = targetsList.getJSONObject(l).getInt("targetID");
                            if (targetID == targetType) {
                                targetTypeName = I18N.getMsg(targetsList.getJSONObject(l).get("dispNameI18n").toString(), new Object[0]);
                                break;
                            }
                        }
                        // Groups domain-type values by their domain name. Because this is a
                        // HashMap, domains are printed in hash iteration order, not in the order
                        // of rowValues.
                        HashMap<String, ArrayList> domainTargets = new HashMap<>();
                        // Each row value must have targetDisplayText, and domain-type values must
                        // also have a domain. Both are read through toString, so non-string JSON
                        // values are printed as their text form.
                        for (int k = 0; k < rowValues.length(); k++) {
                            JSONObject rowValue = rowValues.getJSONObject(k);
                            String targetDisplayText = rowValue.get("targetDisplayText").toString();
                            if (isDomainTargets) {
                                String domainName = rowValue.get("domain").toString();
                                if (domainTargets.containsKey(domainName)) {
                                    ArrayList<String> domainTargetsList = domainTargets.get(domainName);
                                    domainTargetsList.add(targetDisplayText);
                                    domainTargets.put(domainName, domainTargetsList);
                                } else {
                                    ArrayList<String> domainTargetsList = new ArrayList<>();
                                    domainTargetsList.add(targetDisplayText);
                                    domainTargets.put(domainName, domainTargetsList);
                                }
                            } else {
                                // A flat join adds the first value without a leading comma. For
                                // example, "PC1", "PC2", "PC3" give "PC1, PC2, PC3".
                                targetValues = targetValues + (targetValues.equals("") ? targetDisplayText : ", " + targetDisplayText);
                            }
                        }
                        // Each domain becomes "domain : a, b", and later domains are appended
                        // after the 100-space run. For example, D1 with PC1 and PC2 plus D2 with
                        // PC9 give "D1 : PC1, PC2" and "D2 : PC9" separated by the spaces.
                        if (isDomainTargets) {
                            for (Map.Entry<String, ArrayList> entry : domainTargets.entrySet()) {
                                String domainValues = "";
                                String domainName = entry.getKey();
                                ArrayList<String> domainTargetsList = entry.getValue();
                                for (String targetDisplayText : domainTargetsList) {
                                    domainValues = domainValues + (domainValues.equals("") ? targetDisplayText : ", " + targetDisplayText);
                                }
                                domainValues = domainName + " : " + domainValues;
                                targetValues = targetValues + (targetValues.equals("") ? domainValues : newLineStr + domainValues);
                            }
                        }
                        // A domain type gets its name, a colon and the space run before the
                        // grouped values. Any other type gets "Name : " followed directly by the
                        // comma list, for example "Name : PC1, PC2".
                        if (isDomainTargets) {
                            targetTypeName = targetTypeName + ":" + newLineStr;
                        } else {
                            targetTypeName = targetTypeName + " : ";
                        }
                        // A main or refine component overwrites its column, so when a target has
                        // two such components only the later one is shown. Excluded components
                        // accumulate instead.
                        if (isMainTarget) {
                            mainTargetValues = targetTypeName + targetValues;
                        } else if (isExclude) {
                            // The first excluded component replaces the "-" placeholder. Each
                            // later one is appended after the space run and the tilde-prefixed
                            // run, so every exclusion stays in one cell.
                            if (excludeTargetValues.equals("-")) {
                                excludeTargetValues = targetTypeName + targetValues;
                            } else {
                                excludeTargetValues = excludeTargetValues + newLineStr + emptyLineStr;
                                excludeTargetValues = excludeTargetValues + targetTypeName + targetValues;
                            }
                        } else {
                            refineTargetValues = targetTypeName + targetValues;
                        }
                    }
                    // Redaction happens after the values are built. Every row then shows the same
                    // redact text in all three columns, while the row count still equals the
                    // number of targets.
                    if (redactStr != null && !redactStr.isEmpty()) {
                        excludeTargetValues = redactStr;
                        refineTargetValues = redactStr;
                        mainTargetValues = redactStr;
                    }
                    // Body cells use the small regular font, while the header row uses the bold
                    // one. The cells are added main, refine, exclude, matching the header order.
                    cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(mainTargetValues, PDFUtil.black_text_small));
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
                    cell.setColspan(1);
                    pTable.addCell(cell);

                    cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(refineTargetValues, PDFUtil.black_text_small));
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
                    cell.setColspan(1);
                    pTable.addCell(cell);

                    cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(excludeTargetValues, PDFUtil.black_text_small));
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
                    cell.setColspan(1);
                    pTable.addCell(cell);
                }
                // Width percentage and trailing spacing are set only after all rows are added,
                // just before the finished table is appended to the document.
                pTable.setWidthPercentage(100);
                pTable.setSpacingAfter(10.0f);
                doc.add(pTable);
            }
        } catch (JSONException jsonExp) {
            // JSON, data access and any other failures are logged at WARNING and swallowed, so the
            // caller's export continues without this section.
            logger.log(Level.WARNING, "JSONException occurred while setting configuration data for reports : {0}", jsonExp);
        } catch (DataAccessException dataAccessExp) {
            logger.log(Level.WARNING, "DataAccessException occurred while setting configuration data for reports : {0}", dataAccessExp);
        } catch (Exception exp) {
            logger.log(Level.WARNING, "Exception occurred while setting configuration data for reports : {0}", exp);
        }
    }

    /**
     * Writes the task's configuration from the caller's taskDetails as a series of two-column
     * label/value tables. The order is: task details, patch criteria, then optional deployment
     * criteria, deadline and expiry tables, deployment settings (a custom configuration, or a
     * template with its windows), and optional notification settings. Values are read by fixed
     * keys and cast to String, Integer or Boolean as each row needs, so taskDetails must hold
     * those types. Any exception is logged at SEVERE; tables already added stay in the document
     * and the remaining ones are skipped.
     */
    public void setAPDTaskDetails(Document document, Hashtable taskDetails) {
        try {
            // Most tables below reuse this 50/50 widths array. It is reassigned where a table
            // needs its own widths, and the later two-column tables pick up the value that is
            // current at that point.
            float[] widths = {50F, 50F};
            com.lowagie.text.pdf.PdfPCell cell = null;
            PatchPDFUtil patchPDFUtil = new PatchPDFUtil();
            // Each section starts with a title cell that spans both columns in the header colour.
            // Label/value rows follow, and their background is switched by hand between white and
            // oddrowcolor after each pair.
            PdfPTable pTable = new PdfPTable(2);
            pTable.setWidthPercentage(100);
            pTable.setWidths(widths);
            cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(I18N.getMsg("desktopcentral.admin.viewTaskStatusPage.taskDetails", new Object[0]), patchPDFUtil.white_text_small));
            cell.setBackgroundColor(PDFUtil.rowheadercolor);
            cell.setBorderColor(PDFUtil.rowheadercolor);
            cell.setColspan(2);
            pTable.addCell(cell);

            Color colour = PDFUtil.WHITE;

            cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(I18N.getMsg("dc.common.TASK_NAME", new Object[0]), PDFUtil.black_text_small));
            cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
            cell.setBackgroundColor(colour);
            pTable.addCell(cell);

            // These values are cast to String, so taskDetails must already hold formatted text for
            // them. A value of the wrong type raises a ClassCastException and ends the method
            // through the catch below.
            cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph((String) taskDetails.get("taskName"), PDFUtil.black_text_small));
            cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
            cell.setBackgroundColor(colour);
            pTable.addCell(cell);
            colour = PDFUtil.oddrowcolor;
            
            cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(I18N.getMsg("dc.patch.configutil.Task_Status", new Object[0]), PDFUtil.black_text_small));
            cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
            cell.setBackgroundColor(colour);
            pTable.addCell(cell);

            cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph((String) taskDetails.get("TaskStatus"), PDFUtil.black_text_small));
            cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
            cell.setBackgroundColor(colour);
            pTable.addCell(cell);
            colour = PDFUtil.WHITE;
            
            cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(I18N.getMsg("dc.common.DEPLOY_STATUS", new Object[0]), PDFUtil.black_text_small));
            cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
            cell.setBackgroundColor(colour);
            pTable.addCell(cell);

            cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph((String) taskDetails.get("DeploymentStatus"), PDFUtil.black_text_small));
            cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
            cell.setBackgroundColor(colour);
            pTable.addCell(cell);
            colour = PDFUtil.oddrowcolor;
            
            cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(I18N.getMsg("dc.common.window_time", new Object[0]), PDFUtil.black_text_small));
            cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
            cell.setBackgroundColor(colour);
            pTable.addCell(cell);

            cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph((String) taskDetails.get("WINDOW_TIME"), PDFUtil.black_text_small));
            cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
            cell.setBackgroundColor(colour);
            pTable.addCell(cell);
            colour = PDFUtil.WHITE;
            
            cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(I18N.getMsg("dc.common.MODIFIED_TIME", new Object[0]), PDFUtil.black_text_small));
            cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
            cell.setBackgroundColor(colour);
            pTable.addCell(cell);

            cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph((String) taskDetails.get("modifiedTime"), PDFUtil.black_text_small));
            cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
            cell.setBackgroundColor(colour);
            pTable.addCell(cell);
            colour = PDFUtil.oddrowcolor;
            
            cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(I18N.getMsg("dc.patch.common.deployment_type", new Object[0]), PDFUtil.black_text_small));
            cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
            cell.setBackgroundColor(colour);
            pTable.addCell(cell);

            // depType holds a message key rather than display text, so it is localized here before
            // it is shown.
            cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(I18N.getMsg((String) taskDetails.get("depType"), new Object[0]), PDFUtil.black_text_small));
            cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
            cell.setBackgroundColor(colour);
            pTable.addCell(cell);

            pTable.setSpacingAfter(10.0f);
            // The task details table is added before the patch criteria table is built, so a
            // failure in a later section still leaves this table in the PDF.
            document.add(pTable);

            pTable = new PdfPTable(2);
            pTable.setWidthPercentage(100);
            pTable.setWidths(widths);
            cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(I18N.getMsg("dc.patch.apd.viewTaskSettings.patch_crit", new Object[0]), patchPDFUtil.white_text_small));
            cell.setBackgroundColor(PDFUtil.rowheadercolor);
            cell.setBorderColor(PDFUtil.rowheadercolor);
            cell.setColspan(2);
            pTable.addCell(cell);
            colour = PDFUtil.WHITE;
            // platFormID sets the label of both the updates row and the applications row. The
            // value 1 uses the microsoft keys, 2 the mac keys and 3 the linux keys, and the value
            // must be present as an Integer for the cast.
            int platFormID = (int) taskDetails.get("platFormID");
            if (platFormID == 1) {
                cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(I18N.getMsg("dc.patch.apd.microsoft_updates", new Object[0]), PDFUtil.black_text_small));
            } else if (platFormID == 2) {
                cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(I18N.getMsg("dc.patch.apd.mac_updates", new Object[0]), PDFUtil.black_text_small));

            } else if (platFormID == 3) {
                cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(I18N.getMsg("dc.patch.apd.linux_updates", new Object[0]), PDFUtil.black_text_small));
            }
            cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
            cell.setBackgroundColor(colour);
            pTable.addCell(cell);

            // The severities text is printed as given in the second column, next to the platform's
            // updates label.
            cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph((String) taskDetails.get("msUpdatesandSeverities"), PDFUtil.black_text_small));
            cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
            cell.setBackgroundColor(colour);
            pTable.addCell(cell);

            // msAppType adds a suffix to the applications label. The value 1 appends
            // "(<included>)", 2 appends "(<excluded>)", and any other value leaves the label
            // without a suffix.
            int msAppType = (int) taskDetails.get("msAppType");
            String msAppTypeString = "";
            if (msAppType == 1) {
                msAppTypeString = "(" + I18N.getMsg("dc.patch.apd.included", new Object[0]) + ")";
            } else if (msAppType == 2) {
                msAppTypeString = "(" + I18N.getMsg("dc.common.EXCLUDED", new Object[0]) + ")";
            }
            colour = PDFUtil.oddrowcolor;
            if (platFormID == 1) {
                cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(I18N.getMsg("dc.patch.apd.microsoft_apps", new Object[0]) + msAppTypeString, PDFUtil.black_text_small));
            } else if (platFormID == 2) {
                cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(I18N.getMsg("dc.patch.apd.mac_apps", new Object[0]) + msAppTypeString, PDFUtil.black_text_small));

            } else if (platFormID == 3) {
                cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(I18N.getMsg("dc.patch.deviceinventory.Linux_Apps", new Object[0]) + msAppTypeString, PDFUtil.black_text_small));
            }
            cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
            cell.setBackgroundColor(colour);
            pTable.addCell(cell);

            // The full msApplications text is used when it is present; otherwise
            // msApplicationsShown is used.
            String msApplications = (String) taskDetails.get("msApplicationsShown");
            if (taskDetails.get("msApplications") != null) {
                msApplications = (String) taskDetails.get("msApplications");
            }

            cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(msApplications, PDFUtil.black_text_small));
            cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
            cell.setBackgroundColor(colour);
            pTable.addCell(cell);
            colour = PDFUtil.WHITE;
            
            cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(I18N.getMsg("dc.patch.apd.third_party_severities", new Object[0]), PDFUtil.black_text_small));
            cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
            cell.setBackgroundColor(colour);
            pTable.addCell(cell);

            cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph((String) taskDetails.get("tpSeverities"), PDFUtil.black_text_small));
            cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
            cell.setBackgroundColor(colour);
            pTable.addCell(cell);

            // Third-party applications follow the same rule as msAppType above: 1 adds the
            // included suffix, 2 the excluded suffix, and any other value adds nothing.
            int tpAppType = (int) taskDetails.get("tpAppType");
            String tpAppTypeString = "";
            if (tpAppType == 1) {
                tpAppTypeString = "(" + I18N.getMsg("dc.patch.apd.included", new Object[0]) + ")";
            } else if (tpAppType == 2) {
                tpAppTypeString = "(" + I18N.getMsg("dc.common.EXCLUDED", new Object[0]) + ")";
            }
            colour = PDFUtil.oddrowcolor;

            cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(I18N.getMsg("dc.patch.patchViews.third_party_apps", new Object[0]) + tpAppTypeString, PDFUtil.black_text_small));
            cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
            cell.setBackgroundColor(colour);
            pTable.addCell(cell);

            // As with the Microsoft row, tpApplications is used in place of tpApplicationsShown
            // whenever it is non-null.
            String tpApplications = (String) taskDetails.get("tpApplicationsShown");
            if (taskDetails.get("tpApplications") != null) {
                tpApplications = (String) taskDetails.get("tpApplications");
            }

            cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(tpApplications, PDFUtil.black_text_small));
            cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
            cell.setBackgroundColor(colour);
            pTable.addCell(cell);

            //apply vulnerability db settings
            if (taskDetails.get("avApplications") != null) {
                // Only the presence of avApplications matters here. Its value is never printed,
                // and the row always reads the localized "All".
                colour = PDFUtil.WHITE;
                cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(I18N.getMsg("dc.admin.patch.Definition_Updates", new Object[0]), PDFUtil.black_text_small));
                cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
                cell.setBackgroundColor(colour);
                pTable.addCell(cell);

                cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(I18N.getMsg("dc.common.ALL", new Object[0]), PDFUtil.black_text_small));
                cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
                cell.setBackgroundColor(colour);
                pTable.addCell(cell);
            }

            if (taskDetails.get("driverApplications") != null) {
                // Keeps the stripes alternating: the driver row is shaded when the definition row
                // above it was printed, and white when it is the first optional row.
                colour = (taskDetails.get("avApplications") != null) ? PDFUtil.oddrowcolor : PDFUtil.WHITE;

                cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(I18N.getMsg("dc.admin.vuldbconfig.driver_updates", new Object[0]), PDFUtil.black_text_small));
                cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
                cell.setBackgroundColor(colour);
                pTable.addCell(cell);

                cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(I18N.getMsg("dc.common.ALL", new Object[0]), PDFUtil.black_text_small));
                cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
                cell.setBackgroundColor(colour);
                pTable.addCell(cell);
            }

            // The BIOS row is always white, whichever optional rows come before it.
            if (taskDetails.get("biosApplications") != null) {
                colour = PDFUtil.WHITE;

                cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(I18N.getMsg("dc.admin.vuldbconfig.bios_updates", new Object[0]), PDFUtil.black_text_small));
                cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
                cell.setBackgroundColor(colour);
                pTable.addCell(cell);

                cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(I18N.getMsg("dc.common.ALL", new Object[0]), PDFUtil.black_text_small));
                cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
                cell.setBackgroundColor(colour);
                pTable.addCell(cell);
            }

            pTable.setSpacingAfter(10.0f);
            // The patch criteria table is finished once the optional rows are added. The three
            // optional rows all depend only on whether their keys are present.
            document.add(pTable);

            // A PATCHES_APPROVED_BEFORE value of -1 leaves out the deployment-criteria table. Any
            // other value is printed as a day count, and the value must be a non-null Integer.
            if ((int) taskDetails.get("PATCHES_APPROVED_BEFORE") != -1) {
                pTable = new PdfPTable(2);
                pTable.setWidthPercentage(100);
                pTable.setWidths(widths);
                cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(I18N.getMsg("dc.patch.deployment.deployment_criteria", new Object[0]), patchPDFUtil.white_text_small));
                cell.setColspan(2);
                cell.setBackgroundColor(PDFUtil.rowheadercolor);
                cell.setBorderColor(PDFUtil.rowheadercolor);
                pTable.addCell(cell);

                String delayDepStr = "";
                // DATE_TYPE 0 selects the deploy_after_release text and 1 selects the
                // deploy_after_approval text. For example, 7 with DATE_TYPE 0 reads "<deploy
                // after> 7 <days> <after release>". Any other DATE_TYPE leaves the text empty,
                // which gives a blank full-width row.
                if ((int) taskDetails.get("DATE_TYPE") == 0) {
                    delayDepStr = I18N.getMsg("dc.patch.deployment.deploy_patches_after", new Object[0]) + " "
                            + (Integer) taskDetails.get("PATCHES_APPROVED_BEFORE") + " " + I18N.getMsg("dc.common.DAYS", new Object[0]) + " " + I18N.getMsg("dc.patch.deployment.deploy_after_release", new Object[0]);
                } else if ((int) taskDetails.get("DATE_TYPE") == 1) {
                    delayDepStr = I18N.getMsg("dc.patch.deployment.deploy_patches_after", new Object[0]) + " "
                            + (Integer) taskDetails.get("PATCHES_APPROVED_BEFORE") + " " + I18N.getMsg("dc.common.DAYS", new Object[0]) + " " + I18N.getMsg("dc.patch.deployment.deploy_after_approval", new Object[0]);
                }
                cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(delayDepStr, PDFUtil.black_text_small));
                cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
                cell.setBackgroundColor(PDFUtil.WHITE);
                cell.setColspan(2);
                pTable.addCell(cell);

                pTable.setSpacingAfter(10.0f);
                document.add(pTable);
            }
            // The deadline settings are optional: a null or empty map skips the table. Otherwise
            // preferredDays must be an Integer and forceRebootOption a non-null Integer.
            HashMap deadlineSettings = (HashMap) taskDetails.get("deadlineSettings");
            if (deadlineSettings != null && deadlineSettings.size() > 0) {
                pTable = new PdfPTable(2);
                pTable.setWidthPercentage(100);
                widths = new float[]{50F, 50F};
                pTable.setWidths(widths);
                colour = PDFUtil.WHITE;
                cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(I18N.getMsg("dc.patch.deadline", new Object[0]), PDFUtil.white_text_small));
                cell.setBackgroundColor(PDFUtil.rowheadercolor);
                cell.setBorderColor(PDFUtil.rowheadercolor);
                cell.setColspan(2);
                pTable.addCell(cell);

                pTable.setSpacingAfter(10.0f);
                colour = PDFUtil.WHITE;
                cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(I18N.getMsg("dc.auto.patch.preferreddays", new Object[0]), PDFUtil.black_text_small));
                cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
                cell.setBackgroundColor(colour);
                pTable.addCell(cell);

                // String.valueOf of the Integer prints the number, for example 3. If the key is
                // absent, it prints "null".
                cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(String.valueOf((Integer) deadlineSettings.get("preferredDays")), PDFUtil.black_text_small));
                cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
                cell.setBackgroundColor(colour);
                pTable.addCell(cell);

                colour = PDFUtil.oddrowcolor;
                cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(I18N.getMsg("dc.common.deploy_templ.force_reboot", new Object[0]), PDFUtil.black_text_small));
                cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
                cell.setBackgroundColor(colour);
                pTable.addCell(cell);
                
                Integer forceRebootOption = (Integer) deadlineSettings.get("forceRebootOption");
                // forceRebootOption 2 selects the outdeploywin text, 1 the onlydeploywin text, and
                // any other value the not-configured text.
                String forceRebootOptionStr = forceRebootOption == 2 ? I18N.getMsg("dc.patch.deadline.outdeploywin", new Object[0]) : forceRebootOption == 1 ? I18N.getMsg("dc.patch.deadline.onlydeploywin", new Object[0]) : I18N.getMsg("dc.admin.common.text_not_configured", new Object[0]);
                cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(forceRebootOptionStr, PDFUtil.black_text_small));
                cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
                cell.setBackgroundColor(colour);
                pTable.addCell(cell);
                pTable.setSpacingAfter(10.0f);
                document.add(pTable);
            }

            // EXPIRY_ENABLE is unboxed directly, so taskDetails must always hold a Boolean under
            // this key. When it is true, one full-width row shows the expiry message, a tab and
            // EXPIRY_PERIOD as stored.
            if ((Boolean) taskDetails.get("EXPIRY_ENABLE")) {
                pTable = new PdfPTable(2);
                pTable.setWidthPercentage(100);
                pTable.setWidths(widths);
                String expiryMsg = I18N.getMsg("dc.patch.apd.expiry_msg", new Object[0]) + "\t" + taskDetails.get("EXPIRY_PERIOD");
                colour = PDFUtil.WHITE;
                cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(I18N.getMsg("dc.common.EXPIRY_SETTINGS", new Object[0]), PDFUtil.white_text_small));
                cell.setBackgroundColor(PDFUtil.rowheadercolor);
                cell.setBorderColor(PDFUtil.rowheadercolor);
                cell.setColspan(2);
                pTable.addCell(cell);
                cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(expiryMsg, PDFUtil.black_text_small));
                cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
                cell.setBackgroundColor(colour);
                cell.setColspan(2);
                pTable.addCell(cell);
                pTable.setSpacingAfter(10.0f);
                document.add(pTable);
            }

            // The deployment settings table is always created. Its rows depend on whether
            // TEMPLATE_ID equals the string "-1".
            pTable = new PdfPTable(2);

            pTable.setWidthPercentage(100);
            pTable.setWidths(widths);
            cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(I18N.getMsg("dc.common.DEPLOYMENT_SETTINGS", new Object[0]), patchPDFUtil.white_text_small));
            cell.setBackgroundColor(PDFUtil.rowheadercolor);
            cell.setBorderColor(PDFUtil.rowheadercolor);
            cell.setColspan(2);
            pTable.addCell(cell);

            // TEMPLATE_ID is compared as an object with equals. Only a String "-1" selects the
            // custom-configuration rows; any other value, including a number, takes the template
            // branch.
            if (taskDetails.get("TEMPLATE_ID").equals("-1")) {
                //For Auto-Deploy tasks using a custom deployment configuration
                colour = PDFUtil.WHITE;
                // The custom configuration writes five label/value rows striped white, odd, white,
                // odd, white, and this table is added to the document inside this branch.
                cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(I18N.getMsg("dc.common.INSTALLATION_TIME", new Object[0]), PDFUtil.black_text_small));
                cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
                cell.setBackgroundColor(colour);
                pTable.addCell(cell);

                cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph((String) taskDetails.get("installationTime"), PDFUtil.black_text_small));
                cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
                cell.setBackgroundColor(colour);
                pTable.addCell(cell);

                colour = PDFUtil.oddrowcolor;
                cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(I18N.getMsg("dc.patch.apd.viewtaskstatus.Installation_between", new Object[0]), PDFUtil.black_text_small));
                cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
                cell.setBackgroundColor(colour);
                pTable.addCell(cell);

                cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph((String) taskDetails.get("deployBetweenMsg"), PDFUtil.black_text_small));
                cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
                cell.setBackgroundColor(colour);
                pTable.addCell(cell);

                colour = PDFUtil.WHITE;
                cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(I18N.getMsg("desktopcentral.configurations.config.windowsInstConfig.Skip_Deployment", new Object[0]), PDFUtil.black_text_small));
                cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
                cell.setBackgroundColor(colour);
                pTable.addCell(cell);

                cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph((String) taskDetails.get("skipCollMsg"), PDFUtil.black_text_small));
                cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
                cell.setBackgroundColor(colour);
                pTable.addCell(cell);

                colour = PDFUtil.oddrowcolor;
                cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(I18N.getMsg("dc.common.DEPLOYMENT_PROGRESS", new Object[0]), PDFUtil.black_text_small));
                cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
                cell.setBackgroundColor(colour);
                pTable.addCell(cell);

                cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph((String) taskDetails.get("depProgress"), PDFUtil.black_text_small));
                cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
                cell.setBackgroundColor(colour);
                pTable.addCell(cell);

                colour = PDFUtil.WHITE;
                cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(I18N.getMsg("dc.common.REBOOT_POLICY", new Object[0]), PDFUtil.black_text_small));
                cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
                cell.setBackgroundColor(colour);
                pTable.addCell(cell);

                cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph((String) taskDetails.get("rebootPolicy"), PDFUtil.black_text_small));
                cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
                cell.setBackgroundColor(colour);
                pTable.addCell(cell);
                pTable.setSpacingAfter(10.0f);
                document.add(pTable);
            } else {
                //For Auto-Deploy tasks using a deployment template
                colour = PDFUtil.WHITE;
                // In the template branch each row's colour comes from PDFUtil.getNextColor of the
                // previous row's colour, instead of being set by hand.
                Color currentcolour = colour;
                // "Template Applied", and later "Enabled"/"Disabled", are literal text rather than
                // localized keys.
                cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph("Template Applied", PDFUtil.black_text_small));
                cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
                cell.setBackgroundColor(colour);
                pTable.addCell(cell);

                cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph((String) taskDetails.get("TEMPLATE_NAME"), PDFUtil.black_text_small));
                cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
                cell.setBackgroundColor(colour);
                pTable.addCell(cell);

                colour = PDFUtil.getNextColor(currentcolour);
                currentcolour = colour;
                cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(I18N.getMsg("dc.common.INSTALL_OPTION", new Object[0]), PDFUtil.black_text_small));
                cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
                cell.setBackgroundColor(colour);
                pTable.addCell(cell);

                // INSTALL_OPTION 3, 2 and 1 select the startup-or-after, refresh-interval and
                // startup texts. Any other value shows "--", and the value must be a non-null
                // Integer.
                Integer installOption = (Integer) taskDetails.get("INSTALL_OPTION");
                String installString = "--";
                if (installOption == 3) {
                    installString = I18N.getMsg("dc.common.deployTemplate.During_orAfterStartup", new Object[0]);
                } else if (installOption == 2) {
                    installString = I18N.getMsg("dc.common.DURING_REFRESH_INTERVAL", new Object[0]);
                } else if (installOption == 1) {
                    installString = I18N.getMsg("dc.common.deployTemplate.During_Startup", new Object[0]);
                }
                cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(installString, PDFUtil.black_text_small));
                cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
                cell.setBackgroundColor(colour);
                pTable.addCell(cell);

                colour = PDFUtil.getNextColor(currentcolour);
                currentcolour = colour;
                cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(I18N.getMsg("dc.common.deploy_templ.deploy_staging", new Object[0]), PDFUtil.black_text_small));
                cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
                cell.setBackgroundColor(colour);
                pTable.addCell(cell);

                Integer staging = (Integer) taskDetails.get("ENABLE_STAGING");
                String stagingEnable = "Disabled";
                // Only the value 1 counts as enabled, and staging must be a non-null Integer here.
                if (staging == 1) {
                    stagingEnable = "Enabled";
                }
                cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(stagingEnable, PDFUtil.black_text_small));
                cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
                cell.setBackgroundColor(colour);
                pTable.addCell(cell);
                pTable.setSpacingAfter(10.0f);
                // The template summary table is added before the pre- and post-deployment tables,
                // which fixes their order in the PDF.
                document.add(pTable);

                // PatchPDFUtil may return null for the pre- and post-deployment tables, and then
                // nothing is added. A non-null table gets the same 10-point spacing as the others.
                pTable = patchPDFUtil.setPreDeploymentDetails(document, taskDetails);
                if (pTable != null) {
                    pTable.setSpacingAfter(10.0f);
                    document.add(pTable);
                }

                pTable = new PatchPDFUtil().setPostDeploymentDetails(document, taskDetails);
                if (pTable != null) {
                    pTable.setSpacingAfter(10.0f);
                    document.add(pTable);
                }
                // The window schedule gets its own heading, because the table below has three
                // columns and no spanning title cell.
                patchPDFUtil.addHeading(document, I18N.getMsg("dc.common.deploy_templ.deploy_window_settings", new Object[0]));

                // The window schedule table has three columns (weeks, days and install-between
                // time) and one row per entry of WINDOW_DETAILS. That list must hold Hashtables
                // with String values.
                pTable = new PdfPTable(3);
                widths = new float[]{35F, 35F, 30F};
                pTable.setWidthPercentage(100);
                pTable.setWidths(widths);

                cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(I18N.getMsg("dc.common.deploy_templ.deploy_week_schedule", new Object[0]), patchPDFUtil.black_text_bold));
                cell.setBackgroundColor(PDFUtil.oddrowcolor);
                cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
                pTable.addCell(cell);

                cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(I18N.getMsg("dc.common.deploy_templ.deploy_schedule", new Object[0]), patchPDFUtil.black_text_bold));
                cell.setBackgroundColor(PDFUtil.oddrowcolor);
                cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
                pTable.addCell(cell);

                cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(I18N.getMsg("dc.common.deployTemplate.Install_between", new Object[0]), patchPDFUtil.black_text_bold));
                cell.setBackgroundColor(PDFUtil.oddrowcolor);
                cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
                pTable.addCell(cell);

                ArrayList<Hashtable> windowDetails = (ArrayList) taskDetails.get("WINDOW_DETAILS");
                // currentcolour starts at java.awt.Color.WHITE, and each row takes getNextColor of
                // the previous one. The first window row therefore already uses the next colour
                // after white.
                currentcolour = java.awt.Color.WHITE;
                for (int i = 0; i < windowDetails.size(); i++) {
                    colour = PDFUtil.getNextColor(currentcolour);
                    currentcolour = colour;
                    Hashtable windowHash = windowDetails.get(i);
                    cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph((String) windowHash.get("WINDOW_WEEKS"), PDFUtil.black_text_small));
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
                    cell.setColspan(1);
                    pTable.addCell(cell);

                    cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph((String) windowHash.get("WINDOW_DAYS"), PDFUtil.black_text_small));
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
                    cell.setColspan(1);
                    pTable.addCell(cell);

                    cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph((String) windowHash.get("WINDOW_TIME"), PDFUtil.black_text_small));
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
                    cell.setColspan(1);
                    pTable.addCell(cell);
                }
                pTable.setSpacingAfter(10.0f);
                document.add(pTable);
            }
            // The notification table is written only when at least one of failedNotify and
            // reportNotify is a true Boolean; a missing flag counts as false.
            if (((taskDetails.get("failedNotify") != null) && (Boolean) taskDetails.get("failedNotify")) || (taskDetails.get("reportNotify") != null && (Boolean) taskDetails.get("reportNotify"))) {

                pTable = new PdfPTable(2);
                pTable.setWidthPercentage(100);
                widths = new float[]{50F, 50F};
                pTable.setWidths(widths);
                cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(I18N.getMsg("dc.som.som_policy.Notification_Settings", new Object[0]), patchPDFUtil.white_text_small));
                cell.setBackgroundColor(PDFUtil.rowheadercolor);
                cell.setBorderColor(PDFUtil.rowheadercolor);
                cell.setColspan(2);
                pTable.addCell(cell);
                // The failure notification rows show emailduration in hours, then the next failure
                // mail time followed by an explanatory message.
                if ((taskDetails.get("failedNotify") != null) && (Boolean) taskDetails.get("failedNotify")) {
                    colour = PDFUtil.WHITE;
                    cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(I18N.getMsg("dc.admin.patch.apd.fail_notify_frq", new Object[0]), PDFUtil.black_text_small));
                    cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
                    cell.setBackgroundColor(colour);
                    pTable.addCell(cell);
                    // Label, value and unit are joined with tab characters. For example, an
                    // emailduration of 6 prints as "<notify every>\t6\t<hours>".
                    cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(I18N.getMsg("dc.admin.patch.apd.notify_hrs", new Object[0]) + "\t" + (Integer) taskDetails.get("emailduration") + "\t" + I18N.getMsg("desktopcentral.configurations.details.schedulerDetails.hours", new Object[0]), PDFUtil.black_text_small));
                    cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
                    cell.setBackgroundColor(colour);
                    pTable.addCell(cell);

                    colour = PDFUtil.oddrowcolor;
                    cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(I18N.getMsg("dc.patch.apd.next_notify", new Object[0]), PDFUtil.black_text_small));
                    cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
                    cell.setBackgroundColor(colour);
                    pTable.addCell(cell);
                    cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph((String) taskDetails.get("nextMailNotifyForFailure") + "\t" + I18N.getMsg("dc.admin.patch.apd.next_fail_notify_msg", new Object[0]), PDFUtil.black_text_small));
                    cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
                    cell.setBackgroundColor(colour);
                    pTable.addCell(cell);
                }
                // The daily report rows restart the stripes at white, so when both blocks are
                // present the pattern is white, odd, white, odd.
                if ((taskDetails.get("reportNotify") != null) && (Boolean) taskDetails.get("reportNotify")) {
                    colour = PDFUtil.WHITE;
                    cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(I18N.getMsg("dc.admin.patch.apd.daily_notify_frq", new Object[0]), PDFUtil.black_text_small));
                    cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
                    cell.setBackgroundColor(colour);
                    pTable.addCell(cell);
                    cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(I18N.getMsg("dc.admin.patch.apd.notify_hrs", new Object[0]) + "\t" + (Integer) taskDetails.get("reportTime") + "\t" + I18N.getMsg("desktopcentral.configurations.details.schedulerDetails.hours", new Object[0]), PDFUtil.black_text_small));
                    cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
                    cell.setBackgroundColor(colour);
                    pTable.addCell(cell);

                    colour = PDFUtil.oddrowcolor;
                    cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(I18N.getMsg("dc.patch.apd.next_notify", new Object[0]), PDFUtil.black_text_small));
                    cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
                    cell.setBackgroundColor(colour);
                    pTable.addCell(cell);
                    cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph((String) taskDetails.get("nextMailNotifyForDailyReport"), PDFUtil.black_text_small));
                    cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
                    cell.setBackgroundColor(colour);
                    pTable.addCell(cell);
                }
                pTable.setSpacingAfter(10.0f);
                // The notification table is the last section, so after this add the task
                // configuration part of the PDF is complete.
                document.add(pTable);
            }
        } catch (Exception ee) {
            // Any failure is logged at SEVERE and swallowed. Tables already added remain in the
            // document.
            logger.log(Level.SEVERE, "Patch Management : APD TaskDetails : Exception occured while setting Task data to PDF", ee);
        }
    }

    /**
     * Appends the task's progress sections in a fixed order. First come the download status and
     * failed-file tables from the auto patch API, chosen by whether direct download is enabled.
     * Then comes the per-computer table, and then the per-patch table unless the task's deployment
     * type is 1.
     */
    public void setAPDTaskDeploymentDetails(Document document, Long taskID, Hashtable taskDetails) {
        try {
            new PatchConfigUtil();
            // When direct download is off, the download and failed-file sections come from
            // setAPDTaskDownloadData and setAPDTaskDepFileFailedData; when it is on, they come
            // from the direct-download variants. Both pairs run before the tables below, so they
            // appear first in the PDF.
            if (!PatchUtil.getInstance().isDSDirectDownloadEnabled()) {
                PatchAPIFactoryProvider.getAutoPatchAPI().setAPDTaskDownloadData(document, taskID);
                PatchAPIFactoryProvider.getAutoPatchAPI().setAPDTaskDepFileFailedData(document, taskID);
            } else {
                PatchAPIFactoryProvider.getAutoPatchAPI().setAPDTaskDirectDownloadData(document, taskID);
                PatchAPIFactoryProvider.getAutoPatchAPI().setAPDTaskDSDepFileFailedData(document, taskID);
            }

            setAPDTaskDeployData(document, taskID);
            // The deployment type is looked up for each task. Type 1 skips the per-patch table,
            // and any other value includes it.
            int deployConfigType = PatchSSPUtil.getInstance().getDeploymentTypeForTaskId(taskID);

            if (deployConfigType != 1) {
                setAPDTaskPatchDeployData(document, taskID);
            }

        } catch (Exception ee) {
            // Both table renderers called above catch every exception themselves. This handler
            // therefore only logs failures from the download calls and the deployment-type lookup,
            // and such a failure skips the sections that would have followed.
            logger.log(Level.SEVERE, "Patch Management : APD TaskDetails : Exception occured while setting Task data to PDF", ee);
        }
    }

    /**
     * Adds the system details heading and a twelve-column table with one row per computer from
     * APDReportUtil.getAPDDeployDetails. The columns are name, domain, remote office,
     * missing/installed/failed counts, deploy status, update time, remarks, last scan, last
     * contact and last deployed time. Both the header and each body row add exactly twelve cells,
     * which keeps the rows aligned with the columns.
     */
    public void setAPDTaskDeployData(Document doc, Long taskID) {
        com.lowagie.text.pdf.PdfPCell cell = null;
        try {
            PatchPDFUtil patchPDFUtil = new PatchPDFUtil();
            // The heading is written before the table is built, so it precedes the table in the
            // document.
            patchPDFUtil.addHeading(doc, I18N.getMsg("dc.patch.apd.SYSTEM_DETAILS_TITLE", new Object[0]));

            PdfPTable pTable = new PdfPTable(12);
            // The widths are relative: they sum to 176 and are scaled to the table width, so the
            // computer name column gets 15/176 of it.
            float[] widths = {15, 13, 13, 14, 14, 14, 17, 14, 13, 16, 16, 17};
            pTable.setWidths(widths);

            cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(I18N.getMsg("dc.common.COMP_NAME", new Object[0]), patchPDFUtil.black_text_bold));
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
            cell.setColspan(1);
            pTable.addCell(cell);

            cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(I18N.getMsg("dc.common.DOMAIN", new Object[0]), patchPDFUtil.black_text_bold));
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
            cell.setColspan(1);
            pTable.addCell(cell);

            cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(I18N.getMsg("dc.common.REMOTE_OFFICE", new Object[0]), patchPDFUtil.black_text_bold));
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
            cell.setColspan(1);
            pTable.addCell(cell);

            cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(I18N.getMsg("dc.common.MISSING_PATCHES", new Object[0]), patchPDFUtil.black_text_bold));
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
            cell.setColspan(1);
            pTable.addCell(cell);

            cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(I18N.getMsg("dc.common.INSTALLED_PATCHES", new Object[0]), patchPDFUtil.black_text_bold));
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
            cell.setColspan(1);
            pTable.addCell(cell);

            cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(I18N.getMsg("dc.patch.xml.Failed_Patches", new Object[0]), patchPDFUtil.black_text_bold));
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
            cell.setColspan(1);
            pTable.addCell(cell);
            
            cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(I18N.getMsg("dc.common.DEPLOY_STATUS", new Object[0]), patchPDFUtil.black_text_bold));
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
            cell.setColspan(1);
            pTable.addCell(cell);

            
            cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(I18N.getMsg("dc.common.UPDATED_AT", new Object[0]), patchPDFUtil.black_text_bold));
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
            cell.setColspan(1);
            pTable.addCell(cell);

            cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(I18N.getMsg("dc.common.REMARKS", new Object[0]), patchPDFUtil.black_text_bold));
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
            cell.setColspan(1);
            pTable.addCell(cell);

            cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(I18N.getMsg("dc.common.LAST_SUCCESSFUL_SCAN", new Object[0]), patchPDFUtil.black_text_bold));
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
            cell.setColspan(1);
            pTable.addCell(cell);

            cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(I18N.getMsg("dc.common.LAST_CONTACT_TIME", new Object[0]), patchPDFUtil.black_text_bold));
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
            cell.setColspan(1);
            pTable.addCell(cell);

            cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(I18N.getMsg("dc.common.LAST_DEPLOYED_TIME", new Object[0]), patchPDFUtil.black_text_bold));
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
            cell.setColspan(1);
            pTable.addCell(cell);

            // Each list element must be a Hashtable. Text fields are cast to String, while the
            // three counts are printed through toString, so they may be numbers.
            List scanDetailList = APDReportUtil.getAPDDeployDetails(taskID);

            Iterator iterator = scanDetailList.iterator();
            Hashtable scanDetailHash;
            Color colour;
            // i is incremented before the check, so the first row (i = 1) is white and the second
            // (i = 2) uses oddrowcolor.
            int i = 0;
            while (iterator.hasNext()) {
                i++;
                colour = PDFUtil.WHITE;
                if (i % 2 == 0) {
                    colour = PDFUtil.oddrowcolor;
                }
                scanDetailHash = (Hashtable) iterator.next();

                // The cells are added in the same order as the header cells above. Changing one
                // order without the other would put values under the wrong column.
                cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph((String) scanDetailHash.get("compName"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);

                cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph((String) scanDetailHash.get("domainName"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);

                cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph((String) scanDetailHash.get("branchOffice"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);

                cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(scanDetailHash.get("missingCount").toString(), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);

                cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(scanDetailHash.get("installedCount").toString(), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);

                cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(scanDetailHash.get("failedCount").toString(), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);

                cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph((String) scanDetailHash.get("deployStatus"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);

                
                cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph((String) scanDetailHash.get("UPDATED_AT"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);

                cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph((String) scanDetailHash.get("remarks"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);

                cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph((String) scanDetailHash.get("LAST_SUCCESSFUL_SCAN"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);

                cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph((String) scanDetailHash.get("LAST_CONTACT_TIME"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);

                cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph((String) scanDetailHash.get("AGENT_DEPLOYED_TIME"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);
            }

            pTable.setWidthPercentage(100);
            pTable.setSpacingAfter(10.0f);
            // The table is sized to the full page width only after all rows are added; an empty
            // result list still produces the header row.
            doc.add(pTable);
        } catch (SyMException ex1) {
            // SyMException, DocumentException and any other exception are logged the same way at
            // SEVERE. The table is then not added, although the heading already is.
            logger.log(Level.SEVERE, "Patch Management : Task Details Export PDF : Exception occured while setting system deploy info", ex1);
        } catch (DocumentException ex2) {
            logger.log(Level.SEVERE, "Patch Management : Task Details Export PDF : Exception occured while setting system deploy info", ex2);
        } catch (Exception ex2) {
            logger.log(Level.SEVERE, "Patch Management : Task Details Export PDF : Exception occured while setting system deploy info", ex2);
        }
    }

    /**
     * Adds the patch details heading and a seven-column table with one row per patch from
     * APDReportUtil.getAPDPatchDeployDetails. The columns are patch ID, bulletin ID, description,
     * severity and the missing, installed and failed system counts.
     */
    public void setAPDTaskPatchDeployData(Document doc, Long taskID) {
        com.lowagie.text.pdf.PdfPCell cell = null;
        try {
            PatchPDFUtil patchPDFUtil = new PatchPDFUtil();
            patchPDFUtil.addHeading(doc, I18N.getMsg("dc.patch.apd.PATCH_DETAILS_TITLE", new Object[0]));

            PdfPTable pTable = new PdfPTable(7);
            // The relative widths sum to 100, and the severity column is the narrowest at 10.
            float[] widths = {15, 15, 15, 10, 15, 15, 15};
            pTable.setWidths(widths);

            cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(I18N.getMsg("dc.common.PATCH_ID", new Object[0]), patchPDFUtil.black_text_bold));
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
            cell.setColspan(1);
            pTable.addCell(cell);

            cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(I18N.getMsg("dc.patch.common.BULLETIN_ID", new Object[0]), patchPDFUtil.black_text_bold));
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
            cell.setColspan(1);
            pTable.addCell(cell);

            cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(I18N.getMsg("dc.common.PATCH_DESCRIPTION", new Object[0]), patchPDFUtil.black_text_bold));
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
            cell.setColspan(1);
            pTable.addCell(cell);

            cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(I18N.getMsg("dc.common.SEVERITY", new Object[0]), patchPDFUtil.black_text_bold));
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
            cell.setColspan(1);
            pTable.addCell(cell);

            cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(I18N.getMsg("dc.common.MISSING_SYSTEMS", new Object[0]), patchPDFUtil.black_text_bold));
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
            cell.setColspan(1);
            pTable.addCell(cell);

            cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(I18N.getMsg("dc.common.INSTALLED_SYSTEMS", new Object[0]), patchPDFUtil.black_text_bold));
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
            cell.setColspan(1);
            pTable.addCell(cell);

            cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(I18N.getMsg("dc.common.FAILED_SYSTEMS", new Object[0]), patchPDFUtil.black_text_bold));
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
            cell.setColspan(1);
            pTable.addCell(cell);

            List scanDetailList = APDReportUtil.getAPDPatchDeployDetails(taskID);

            // Rows are striped the same way as in the system table: odd positions are white and
            // even positions use oddrowcolor.
            Iterator iterator = scanDetailList.iterator();
            Hashtable scanDetailHash;
            Color colour;
            int i = 0;
            while (iterator.hasNext()) {
                i++;
                colour = PDFUtil.WHITE;
                if (i % 2 == 0) {
                    colour = PDFUtil.oddrowcolor;
                }
                scanDetailHash = (Hashtable) iterator.next();
                // patchId and the three system counts are printed with toString, so they can be
                // numbers; the other fields must already be Strings.
                cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(scanDetailHash.get("patchId").toString(), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);

                cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph((String) scanDetailHash.get("bulletinId"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);

                cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph((String) scanDetailHash.get("description"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);

                cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph((String) scanDetailHash.get("severity"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);

                cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(scanDetailHash.get("missingSys").toString(), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);

                cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(scanDetailHash.get("installedSys").toString(), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);

                cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Paragraph(scanDetailHash.get("failedSys").toString(), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);
            }
            pTable.setWidthPercentage(100);
            pTable.setSpacingAfter(10.0f);
            // As with the system table, an empty list still adds a table that holds only the
            // header row.
            doc.add(pTable);
        } catch (SyMException ex1) {
            // Failures are logged at SEVERE without being rethrown, so the caller's export
            // continues after this section.
            logger.log(Level.SEVERE, "Patch Management : Task Details Export PDF : Exception occured while setting patch deploy info", ex1);
        } catch (DocumentException ex2) {
            logger.log(Level.SEVERE, "Patch Management : Task Details Export PDF : Exception occured while setting patch deploy info", ex2);
        } catch (Exception ex2) {
            logger.log(Level.SEVERE, "Patch Management : Task Details Export PDF : Exception occured while setting patch deploy info", ex2);
        }
    }

    /**
     * Decides whether userID may view taskID. The MSP check must pass first. Then task sharing
     * being on, or the user being in the admin role, grants access. Otherwise access is granted
     * only when the TaskToUserRel row read for the task names this user. No row, a null USER_ID,
     * or any exception gives false.
     */
    public static boolean isAPDTaskAccessible(Long taskID, Long userID) {
        try {
            Long cutomerID = CustomerInfoUtil.getInstance().getCustomerId();
            // The task ID is wrapped in a one-element list for the MSP check, together with the
            // current customer ID. A false result ends the method before the sharing and role
            // tests.
            if (!MSPAuthorizationUtil.getInstance().isAccessible(new ArrayList(Collections.singleton(taskID)), cutomerID, userID, 5)) {
                return false;
            }
            // Task sharing is a global setting. When it is on, any user who passed the MSP check
            // gets access without the ownership lookup.
            boolean isTaskSharingEnabled = SYMClientUtil.getTaskSharingSetting();
            if (isTaskSharingEnabled || DMUserHandler.isUserInAdminRole(userID)) {
                return Boolean.TRUE;
            }
            // Reads TASK_ID and USER_ID from TaskToUserRel, restricted by a criterion on TASK_ID
            // equal to this task.
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("TaskToUserRel"));
            Criteria createdUserCriteria = new Criteria(new Column("TaskToUserRel", "TASK_ID"), (Object) taskID, 0);
            sq.setCriteria(createdUserCriteria);
            sq.addSelectColumn(new Column("TaskToUserRel", "TASK_ID"));
            sq.addSelectColumn(new Column("TaskToUserRel", "USER_ID"));
            // A null or empty result skips the comparison and falls through to the final false.
            DataObject createdUserDO = SyMUtil.getPersistenceLite().get(sq);
            if (createdUserDO != null && !createdUserDO.isEmpty()) {
                final Row createdUserRow = createdUserDO.getRow("TaskToUserRel");
                final Long createdUserId = (Long) createdUserRow.get("USER_ID");
                // For example, a row with USER_ID 42 grants access to user 42 and denies it to
                // user 7.
                return createdUserId != null && createdUserId.equals(userID);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error occurred while authorization for task : " + taskID, e);
        }
        // Reached when the query finds no row, or after an exception has been logged.
        return Boolean.FALSE;
    }
}
