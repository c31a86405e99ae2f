/*
 * Builds sections of iText PDF reports for patch deployment tasks, configuration replication and
 * network device deployments, writing tables directly into a Document the caller supplies. The
 * constructor replaces its own fonts and the static fonts in PDFUtil with locale-aware ones, so an
 * instance (from getInstance) must exist before any cell helper renders text. Task data arrives as
 * Hashtable or Map entries under fixed string keys. setTGDetails walks these entries section by
 * section and, for template-based tasks, adds the tables returned by setPreDeploymentDetails and
 * setPostDeploymentDetails. The replication and network-target methods query the database
 * themselves and lay the rows out as striped tables under headings from addHeading.
 */
package com.adventnet.sym.webclient.patch;

import com.adventnet.db.api.RelationalAPI;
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
import com.adventnet.sym.server.patch.util.PatchConfigUtil;
import com.adventnet.sym.server.util.BranchOfficeUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.reports.PDFUtil;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;

import java.awt.Color;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Each instance holds three fonts of its own. Its cell helpers also read fonts stored statically
 * in PDFUtil, so creating an instance has a side effect on shared state. Every public method
 * catches and logs its own exceptions, so a failure part-way through leaves whatever was already
 * added in the document.
 */
public class PatchPDFUtil {
    /**
     * One logger shared by all instances. Each catch block writes here with a message naming its
     * report section, which is the only trace left when a section silently drops out of the PDF.
     */
    static Logger out = Logger.getLogger(PatchPDFUtil.class.getName());
    /**
     * Border colour applied by every data-cell helper and by the bold header cells built inline.
     * Header cells from setPCellHeader use rowheadercolor for their border instead.
     */
    public final Color BLUE_BORDER = new Color(0xFFFFFF);
    public final Color BLUE_BACKGROUND = new Color(0x0A77BA);
    /**
     * These initial FontFactory lookups by font name are only defaults. The constructor replaces
     * all three fields before any method of the instance can use them.
     */
    public Font black_text_bold = FontFactory.getFont("Lato", 8f, Font.BOLD, Color.BLACK);
    public Font white_text_small = FontFactory.getFont("Lato", 8f, Font.NORMAL, Color.WHITE);
    public Font tab_title = FontFactory.getFont("Lato", 10f, Font.NORMAL, Color.WHITE);

    /**
     * Fetches one locale-specific BaseFont and builds every font from it, so text in the current
     * locale renders with matching glyphs. The last four assignments overwrite static fields of
     * PDFUtil. Those fields are shared with every other user of PDFUtil, so constructing this
     * class also changes the fonts that other report code draws with afterwards.
     */
    public PatchPDFUtil() {
         BaseFont bf = PDFUtil.getBaseFontForLocale();
         black_text_bold = new Font(bf, 8f, Font.BOLD, Color.BLACK);
         white_text_small = new Font(bf, 8f, Font.NORMAL, Color.WHITE);
         tab_title = new Font(bf, 10f, Font.NORMAL, Color.WHITE);
         // These static writes matter to the private helpers below. setPCellRow and both
         // getBlue*Cell helpers read black_text_small, setPCellRowBold reads black_text_bold, and
         // setPCellHeader reads white_text_small. The helpers pick up the locale font only because
         // the constructor has already run.
         PDFUtil.black_text_small = new Font(bf, 8f, Font.NORMAL, Color.BLACK);
         PDFUtil.black_text_medium = new Font(bf, 9f, Font.NORMAL, Color.BLACK);
         PDFUtil.black_text_bold = new Font(bf, 8f, Font.BOLD, Color.BLACK);
         PDFUtil.white_text_small = new Font(bf, 8f, Font.NORMAL, Color.WHITE);
    }

    /**
     * Returns a fresh object on every call rather than a cached one. Each call therefore re-runs
     * the constructor and applies the current locale's fonts to PDFUtil again.
     */
    public static PatchPDFUtil getInstance() {
        return (new PatchPDFUtil());
    }

    /**
     * Writes a section title as a one-column, full-width table holding a single borderless cell,
     * rather than as a plain paragraph. This makes the title band span the page like the tables
     * under it. The heading goes straight into the document, so callers must call this before
     * adding the section's own table.
     */
    public void addHeading(Document document, String tabName) {
        try {
            PdfPTable pTable = new PdfPTable(1);
            PdfPCell cell;
            // Uses the instance font tab_title (10pt white) on PDFUtil.rowheadercolor, which makes
            // the heading larger than the 8pt header cells that setPCellHeader builds inside
            // tables.
            cell = new PdfPCell(new Paragraph(tabName, tab_title));
            cell.setBackgroundColor(PDFUtil.rowheadercolor);
            cell.setColspan(1);
            cell.setBorder(Rectangle.NO_BORDER);
            pTable.addCell(cell);
            pTable.setWidthPercentage(100f);
            // Only spacing before is set. The table that follows therefore sits directly under the
            // heading band, while a gap separates the band from the previous section.
            pTable.setSpacingBefore(10f);
            document.add(pTable);
        } catch (DocumentException ex) {
            // Failures are logged and swallowed, so the caller carries on and the section appears
            // without its title instead of aborting the whole report.
            out.log(Level.SEVERE, "Patch Management : Task Details Export PDF : Exception occured while adding heading", ex);
        } catch (Exception ex) {
            out.log(Level.SEVERE, "Patch Management : Task Details Export PDF : Exception while adding heading for ", ex);
        }
    }

    /**
     * Builds the post-deployment part of a template-based task as a four-column table in which
     * each row holds two label/value pairs. When the section has entries, the heading is written
     * to the document immediately, but the table is returned, so the caller must add it right
     * after to keep heading and table together. An empty table comes back when there is nothing to
     * show. The method returns null when any step throws.
     */
    public PdfPTable setPostDeploymentDetails(Document document, Hashtable taskDetails) {
        try {
            PdfPTable pTable = new PdfPTable(4);
            pTable.setWidthPercentage(100f);
            // Relative widths of 20/30/20/30 give each label column less room than the value
            // column beside it, across both pairs on a row.
            pTable.setWidths(new float[]{20f, 30f, 20f, 30f});

            //Post deployment
            TreeMap postDeployment = (TreeMap) taskDetails.get("POST_DEPLOYMENT");
            // The heading is added only when the map has entries. Pre-deployment, by contrast,
            // always writes its heading.
            if (postDeployment != null && !postDeployment.isEmpty()) {
                
                addHeading(document, I18N.getMsg("dc.common.POSTDEP_SETTINGS"));
                // A TreeMap iterates its keys in ascending order, so sections appear in execution
                // order. For example, entries stored under keys 2 and 1 are rendered as 1 and then
                // 2. Keys must be Integer because of the cast below.
                Iterator postDepItr = postDeployment.keySet().iterator();
                while (postDepItr.hasNext()) {
                    Integer orderOfExecution = (Integer) postDepItr.next();
                    Hashtable postDepHash = (Hashtable) postDeployment.get(orderOfExecution);
                    // A null CONFIG_NAME makes the equals calls throw a NullPointerException,
                    // which the outer catch turns into a null return. Names other than the two
                    // handled here add nothing to the table.
                    String configName = (String) postDepHash.get("CONFIG_NAME");

                    if (configName.equals("CUSTOM_SCRIPT")) {
                       
                        // The header cell spans all four columns, so each configuration block
                        // starts on a fresh row of the table.
                        pTable.addCell(setPCellHeader(I18N.getMsg("dc.conf.conf_param.Custom_Script"),4));

                        // The colour starts from whatever PDFUtil.getNextColor returns after WHITE
                        // and is advanced once before every cell. Because of this, cells take
                        // successive colours from that sequence in the order they are added, and
                        // an optional pair that is skipped also shifts the colour of every cell
                        // after it.
                        Color colour = PDFUtil.getNextColor(PDFUtil.WHITE);
                        pTable.addCell(setPCellRow(I18N.getMsg("desktopcentral.configurations.config.SCRIPT_NAME"), null, colour));
                        String scriptName = (String) postDepHash.get("SCRIPT_NAME");
                        colour = PDFUtil.getNextColor(colour);
                        pTable.addCell(setPCellRow(scriptName, null, colour));

                        colour = PDFUtil.getNextColor(colour);
                        pTable.addCell(setPCellRow(I18N.getMsg("dc.common.deploytempl.proceed_on_exit_code_success"), null, colour));
                        // The Boolean is unboxed by the ternary, so a missing
                        // PROCEED_ONLY_EXIT_CODE_SUCCESS throws and the whole method returns null.
                        Boolean isExitCodeSuccess = (Boolean) postDepHash.get("PROCEED_ONLY_EXIT_CODE_SUCCESS");
                        String isExitCodeSuccessStr = isExitCodeSuccess ? I18N.getMsg("dc.common.Enabled") : I18N.getMsg("dc.common.Disabled");
                        colour = PDFUtil.getNextColor(colour);
                        pTable.addCell(setPCellRow(isExitCodeSuccessStr, null, colour));

                        colour = PDFUtil.getNextColor(colour);
                        pTable.addCell(setPCellRow(I18N.getMsg("dc.common.deploytempl.no_patches_depl_success"), null, colour));
                        colour = PDFUtil.getNextColor(colour);
                        // Worked layout: after the header come script label, script name,
                        // exit-code label and its value, which is four cells and fills one row.
                        // Then comes the no-deployment label plus a value spanning 3, which fills
                        // the second row exactly.
                        pTable.addCell(setPCellRow(((Boolean) postDepHash.get("PERFORM_NO_DEPLOYMENT_SUCCESS")) ? I18N.getMsg("dc.common.Enabled") : I18N.getMsg("dc.common.Disabled"), 3, colour));

                    } else if (configName.equals("POST_REBOOT_SHUTDOWN")) {
                       
                        pTable.addCell(setPCellHeader(I18N.getMsg("dc.common.deploytempl.post_reboot_shutdown"),4));
                        Color colour = PDFUtil.getNextColor(PDFUtil.WHITE);
                        pTable.addCell(setPCellRow(I18N.getMsg("dc.common.REBOOT_POLICY"), null, colour));

                        String rebPolicy = "";
                        String rebMethod = "";
                        String method = "";
                        String value = "";
                        String rebMethodtTitle = "";
                        // REBOOT_OPTION is unboxed, so it must be present. Its parity chooses the
                        // branch. Value 0 means no reboot, odd values such as 1, 3 and 5 take the
                        // reboot texts, and even values such as 2, 4 and 6 take the shutdown
                        // texts. Java's remainder keeps the sign, so a negative odd value gives
                        // -1, matches neither branch and leaves the policy text empty.
                        Integer rebootOption = (Integer) postDepHash.get("REBOOT_OPTION");
                        Integer rebootOptionMod = rebootOption % 2;
                        if (rebootOption == 0) {
                            rebPolicy = I18N.getMsg("dc.common.deploy_templ.do_not_reb");
                        } else if (rebootOptionMod == 1) {
                            rebPolicy = I18N.getMsg("dc.common.REBOOT");
                            rebMethodtTitle = I18N.getMsg("dc.common.deploy_templ.reboot_method");
                            // Selects the reboot method text by exact value. Option 1 gives
                            // reboot_after_dep, 3 gives skip_reboot, and any other odd value (for
                            // example 5) gives delay_reboot.
                            rebMethod = (rebootOption == 1) ? I18N.getMsg("dc.patch.dep_policy.reboot_after_dep")
                                    : rebootOption == 3 ? I18N.getMsg("dc.common.deploy_templ.skip_reboot") : I18N.getMsg("dc.patch.dep_policy.delay_reboot");
                        } else if (rebootOptionMod == 0) {
                            rebPolicy = I18N.getMsg("dc.common.SHUTDOWN");
                            rebMethodtTitle = I18N.getMsg("dc.common.deploy_templ.shutdown_method");
                            // Mirrors the reboot case for shutdown. Option 2 gives
                            // shutdown_after_dep, 4 gives skip_shutdown, and any other even value
                            // (for example 6) gives delay_shutdown.
                            rebMethod = (rebootOption == 2) ? I18N.getMsg("dc.patch.dep_policy.shutdown_after_dep")
                                    : rebootOption == 4 ? I18N.getMsg("dc.common.deploy_templ.skip_shutdown") : I18N.getMsg("dc.patch.dep_policy.delay_shutdown");
                        }
                        colour = PDFUtil.getNextColor(colour);
                        pTable.addCell(setPCellRow(rebPolicy, null, colour));

                        // With option 0, only the policy pair is written and every detail below is
                        // skipped.
                        if (rebootOption != 0) {
                            colour = PDFUtil.getNextColor(colour);
                            pTable.addCell(setPCellRow(rebMethodtTitle, null, colour));
                            colour = PDFUtil.getNextColor(colour);
                            pTable.addCell(setPCellRow(rebMethod, null, colour));
                            // Splits the detail rows three ways. Values from 5 up take the
                            // scheduler rows, 3 and 4 take the prompt and postpone rows, and 1 and
                            // 2 take neither before the shared rows that follow.
                            if (rebootOption >= 5) {// Scheduler Based Reboot/Shutdown

                                // The stored size, not details.size(), bounds the loop. The list
                                // therefore needs at least that many entries, or get(i) throws and
                                // the method returns null. Labels are numbered from 1 by appending
                                // the counter directly to the schedule text, so a size of 2 yields
                                // two labels ending in 1 and 2.
                                int size = (Integer) postDepHash.get("SCHEDULER_REBOOT_MSG_SIZE");
                                ArrayList details = (ArrayList) postDepHash.get("SCHEDULER_REBOOT_MSG");
                                int pos = 1;
                                for (int i = 0; i < size; i++) {
                                    colour = PDFUtil.getNextColor(colour);
                                    pTable.addCell(setPCellRow(I18N.getMsg("desktopcentral.common.schedule") + (pos++), null, colour));
                                    colour = PDFUtil.getNextColor(colour);
                                    pTable.addCell(setPCellRow((String) details.get(i), null, colour));
                                }
                                // Exactly 5 picks the immediate-reboot text and any other value
                                // from 5 up picks the immediate-shutdown text. That text is placed
                                // as a label, and the REBOOT_DURING_AWAKE setting follows it as
                                // the value.
                                method = (rebootOption == 5) ? I18N.getMsg("dc.common.schedule_reboot.immediate_reboot") : I18N.getMsg("dc.common.schedule_shutdown.immediate_shutdown");
                                Boolean reboot_during_awake = (Boolean) postDepHash.get("REBOOT_DURING_AWAKE");
                                String reboot_during_awakeStr = reboot_during_awake ? I18N.getMsg("dc.common.Enabled") : I18N.getMsg("dc.common.Disabled");
                                colour = PDFUtil.getNextColor(colour);
                                pTable.addCell(setPCellRow(method, null, colour));
                                colour = PDFUtil.getNextColor(colour);
                                pTable.addCell(setPCellRow(reboot_during_awakeStr, null, colour));

                            } else if (rebootOption >= 3) {
                                String postPonemsg = (String) postDepHash.get("POSTPONE_msg");
                                // The postpone message pair is written only when the text is
                                // neither null nor empty. In that case the label names a reboot
                                // prompt for option 3 and a shutdown prompt for option 4.
                                if (postPonemsg != null && !postPonemsg.equals("")) {
                                    method = (rebootOption == 3) ? I18N.getMsg("dc.common.reboot_prompt_schedule") : I18N.getMsg("dc.common.shutdown_prompt_schedule");
                                    colour = PDFUtil.getNextColor(colour);
                                    pTable.addCell(setPCellRow(method, null, colour));
                                    colour = PDFUtil.getNextColor(colour);
                                    pTable.addCell(setPCellRow(postPonemsg, null, colour));
                                }

                                Integer rebootTime = (Integer) postDepHash.get("REBOOT_TIME");
                                // A missing REBOOT_TIME or the value -1 skips the timeout pair.
                                // Otherwise the value is printed followed by the minutes text, for
                                // example 15 becomes "15 " plus that text.
                                if (rebootTime != null && rebootTime != -1) {
                                    method = (rebootOption == 3) ? I18N.getMsg("dc.common.postpone_reboot_timeout_msg") : I18N.getMsg("dc.common.postpone_shutdown_timeout_msg");
                                    colour = PDFUtil.getNextColor(colour);
                                    pTable.addCell(setPCellRow(method, null, colour));
                                    colour = PDFUtil.getNextColor(colour);
                                    pTable.addCell(setPCellRow(rebootTime + " " + I18N.getMsg("dc.common.MINUTES"), null, colour));
                                }

                                String allowedValue = (String) postDepHash.get("ALLOWED_POSTPONE_INTERVALS");
                                // The allowed-intervals pair appears only when
                                // ALLOWED_POSTPONE_INTERVALS is present. The string is shown
                                // exactly as stored.
                                if (allowedValue != null) {
                                    colour = PDFUtil.getNextColor(colour);
                                    pTable.addCell(setPCellRow(I18N.getMsg("dc.common.allowed_intervals_details_msg"), null, colour));
                                    colour = PDFUtil.getNextColor(colour);
                                    pTable.addCell(setPCellRow(allowedValue, null, colour));
                                }

                            }
                            // From here on, rows are shared by every non-zero option, and parity
                            // only chooses between reboot and shutdown wording for each label.
                            method = rebootOptionMod == 1 ? I18N.getMsg("dc.common.deploy_templ.reboot_window_title") : I18N.getMsg("dc.common.deploy_templ.shut_down_windiw_title");
                            colour = PDFUtil.getNextColor(colour);
                            pTable.addCell(setPCellRow(method, null, colour));
                            colour = PDFUtil.getNextColor(colour);
                            pTable.addCell(setPCellRow((String) postDepHash.get("REBOOT_TITLE"), null, colour));

                            method = rebootOptionMod == 1 ? I18N.getMsg("dc.common.deploy_templ.notify_msg_before_reboot") : I18N.getMsg("dc.common.deploy_templ.notify_msg_before_shutdown");
                            colour = PDFUtil.getNextColor(colour);
                            pTable.addCell(setPCellRow(method, null, colour));
                            colour = PDFUtil.getNextColor(colour);
                            pTable.addCell(setPCellRow((String) postDepHash.get("REBOOT_MSG"), null, colour));

                            // The force and alert pairs apply only to options 3 and 4. Both values
                            // are unboxed for the comparison with -1, so they must be present. A
                            // value of -1 hides the pair, and any other value is printed with
                            // hours or minutes text respectively.
                            if (rebootOption == 3 || rebootOption == 4) {
                                Integer forceRebootAfter = (Integer) postDepHash.get("FORCE_REBOOT_AFTER");
                                if (forceRebootAfter != -1) {
                                    method = (rebootOption == 3) ? I18N.getMsg("dc.common.force_reboot_details") : I18N.getMsg("dc.common.force_shutdown_details");
                                    colour = PDFUtil.getNextColor(colour);
                                    pTable.addCell(setPCellRow(method, null, colour));
                                    colour = PDFUtil.getNextColor(colour);
                                    pTable.addCell(setPCellRow(forceRebootAfter + " " + I18N.getMsg("desktopcentral.configurations.details.schedulerDetails.hours"), null, colour));
                                }

                                Integer alertForceReboot = (Integer) postDepHash.get("ALERT_FORCE_REBOOT");
                                if (alertForceReboot != -1) {
                                    method = (rebootOption == 3) ? I18N.getMsg("dc.common.alert_reboot_details") : I18N.getMsg("dc.common.alert_shutdown_details");
                                    colour = PDFUtil.getNextColor(colour);
                                    pTable.addCell(setPCellRow(method, null, colour));
                                    colour = PDFUtil.getNextColor(colour);
                                    pTable.addCell(setPCellRow(alertForceReboot + " " + I18N.getMsg("dc.common.MINUTES"), null, colour));
                                }
                            }

                            // This is the complement of the branch above. Every non-zero option
                            // except 3 and 4 shows REBOOT_TIME as the notification time limit,
                            // printed as stored followed by the minutes text.
                            if (rebootOption != 3 && rebootOption != 4) {
                                method = I18N.getMsg("dc.common.deploy_templ.notify_time_limit");
                                colour = PDFUtil.getNextColor(colour);
                                pTable.addCell(setPCellRow(method, null, colour));
                                colour = PDFUtil.getNextColor(colour);
                                Integer rebootTime = (Integer) postDepHash.get("REBOOT_TIME");
                                pTable.addCell(setPCellRow(rebootTime + " " + I18N.getMsg("dc.common.MINUTES"), null, colour));
                            }

                            method = rebootOptionMod == 1 ? I18N.getMsg("dc.common.deploytempl.skip_reboot_if_not_req") : I18N.getMsg("dc.common.deploy_templ.skip_shutdown_if_not_req");
                            Integer value1 = (Integer) postDepHash.get("SKIP_REBOOT");
                            // SKIP_REBOOT is an Integer flag. Only 1 counts as enabled, and any
                            // other number shows as disabled.
                            value = (value1 == 1) ? I18N.getMsg("dc.common.Enabled") : I18N.getMsg("dc.common.Disabled");
                            colour = PDFUtil.getNextColor(colour);
                            pTable.addCell(setPCellRow(method, null, colour));
                            colour = PDFUtil.getNextColor(colour);
                            pTable.addCell(setPCellRow(value, null, colour));

                            method = rebootOptionMod == 1 ? I18N.getMsg("dc.common.deploytempl.exclude_server_machines") : I18N.getMsg("dc.common.deploy_templ.exclude_server_machines_shut_down");
                            value1 = (Integer) postDepHash.get("EXCLUDE_SERVER");
                            value = (value1 == 1) ? I18N.getMsg("dc.common.Enabled") : I18N.getMsg("dc.common.Disabled");
                            colour = PDFUtil.getNextColor(colour);
                            pTable.addCell(setPCellRow(method, null, colour));
                            colour = PDFUtil.getNextColor(colour);
                            // For reboot options, the value spans 3 columns and closes the row.
                            // For shutdown options, it stays one column wide so that the
                            // restart-then-shutdown pair below can follow on the next row.
                            pTable.addCell(setPCellRow(value, (rebootOptionMod == 1 ? 3 : null), colour));

                            // The restart-then-shutdown pair exists only for even (shutdown)
                            // options. Its Boolean must be present because it is unboxed.
                            if (rebootOptionMod == 0) {
                                Boolean restartAndShutdown = (Boolean) postDepHash.get("RESTART_AND_SHUTDOWN");
                                value = restartAndShutdown ? I18N.getMsg("dc.common.Enabled") : I18N.getMsg("dc.common.Disabled");
                                method = I18N.getMsg("dc.patch.dep_policy.restart_and_then_shutdown");
                                colour = PDFUtil.getNextColor(colour);
                                pTable.addCell(setPCellRow(method, null, colour));
                                colour = PDFUtil.getNextColor(colour);
                                pTable.addCell(setPCellRow(value, 3, colour));
                            }
                            method = I18N.getMsg("dc.common.deploytempl.no_patches_depl_success");
                            // Every non-zero option ends with the no-deployment-success pair,
                            // whose value spans 3 columns, the same closing row used by the custom
                            // script block.
                            value = (Boolean) postDepHash.get("PERFORM_NO_DEPLOYMENT_SUCCESS") ? I18N.getMsg("dc.common.Enabled") : I18N.getMsg("dc.common.Disabled");
                            colour = PDFUtil.getNextColor(colour);
                            pTable.addCell(setPCellRow(method, null, colour));
                            colour = PDFUtil.getNextColor(colour);
                            pTable.addCell(setPCellRow(value, 3, colour));
                        }

                    }
                }

            }
            // When the map was null or empty, this is a table with no cells. setTGDetails still
            // adds it to the document, since only null is filtered out there.
            return pTable;
        } catch (Exception e) {
            out.log(Level.SEVERE, "Patch Management : Post Deployment Settings : Exception occurred while setting post deployment data to PDF", e);
        }
        // Reached only after an exception. Callers test for null before adding the table.
        return null;
    }

    /**
     * Builds one data cell in PDFUtil.black_text_small with the shared border colour and the given
     * background. A null or non-positive colSpan leaves the default span of one column, so callers
     * pass null for ordinary cells and 2 or 3 to fill out a row.
     */
    private PdfPCell setPCellRow(String value, Integer colSpan, Color color) throws Exception {
        PdfPCell cell;
        cell = new PdfPCell(new Paragraph(value, PDFUtil.black_text_small));
        cell.setBorderColor(BLUE_BORDER);
        cell.setBackgroundColor(color);
        if (colSpan != null && colSpan > 0) {
            cell.setColspan(colSpan);
        }
        return cell;
    }

    /**
     * Identical to setPCellRow except that it uses PDFUtil.black_text_bold. It is used for the
     * column titles of the network device status table.
     */
    private PdfPCell setPCellRowBold(String value, Integer colSpan, Color color) throws Exception {
        PdfPCell cell;
        cell = new PdfPCell(new Paragraph(value, PDFUtil.black_text_bold));
        cell.setBorderColor(BLUE_BORDER);
        cell.setBackgroundColor(color);
        if (colSpan != null && colSpan > 0) {
            cell.setColspan(colSpan);
        }
        return cell;
    }
    
    /**
     * Section header inside a table. White small text on rowheadercolor, with a border of the same
     * colour, so the cell reads as a solid band. It is static because it touches only PDFUtil
     * statics, not instance fonts.
     */
    private static PdfPCell setPCellHeader(String title, Integer colSpan) throws Exception {
        PdfPCell cell;
        cell = new PdfPCell(new Paragraph(title, PDFUtil.white_text_small));
        cell.setBackgroundColor(PDFUtil.rowheadercolor);
        cell.setBorderColor(PDFUtil.rowheadercolor);
        if (colSpan != null && colSpan > 0) {
            cell.setColspan(colSpan);
        }
        return cell;
    }

    /**
     * Builds the pre-deployment part of a template-based task in the same four-column layout as
     * the post-deployment table. Unlike that method, it writes its heading before checking for
     * data, so the heading appears even when there are no entries. It returns the table for the
     * caller to add, or null on an exception.
     */
    public PdfPTable setPreDeploymentDetails(Document document, Hashtable taskDetails) {
        try {
            PdfPTable pTable = new PdfPTable(4);
            pTable.setWidthPercentage(100f);
            pTable.setWidths(new float[]{20f, 30f, 20f, 30f});

            //Pre deployment
            addHeading(document, I18N.getMsg("dc.common.PREDEP_SETTINGS"));
            TreeMap preDeployment = (TreeMap) taskDetails.get("PRE_DEPLOYMENT");
            // Only null is checked here. An empty map simply yields a table with no cells under
            // the heading already written.
            if (preDeployment != null) {
                Iterator preDepItr = preDeployment.keySet().iterator();
                while (preDepItr.hasNext()) {
                    Integer orderOfExecution = (Integer) preDepItr.next();
                    Hashtable preDepHash = (Hashtable) preDeployment.get(orderOfExecution);
                    String configName = (String) preDepHash.get("CONFIG_NAME");

                    // A switch on a String throws a NullPointerException for a null CONFIG_NAME,
                    // which ends in a null return. Names without a case are passed over silently.
                    switch (configName) {
                        case "PRE_REBOOT":

                            pTable.addCell(setPCellHeader(I18N.getMsg("dc.common.deploytempl.pre_reboot"),4));
                            Color colour = PDFUtil.getNextColor(PDFUtil.WHITE);
                            pTable.addCell(setPCellRow(I18N.getMsg("dc.common.deploytempl.skip_reboot_if_not_req"), null, colour));
                            // SKIP_REBOOT and EXCLUDE_SERVER are unboxed for the comparison, so
                            // each must be present. Only the value 1 reads as enabled.
                            Integer value = (Integer) preDepHash.get("SKIP_REBOOT");
                            String valueStr = (value == 1) ? I18N.getMsg("dc.common.Enabled") : I18N.getMsg("dc.common.Disabled");
                            colour = PDFUtil.getNextColor(colour);
                            pTable.addCell(setPCellRow(valueStr, null, colour));
                            colour = PDFUtil.getNextColor(colour);
                            pTable.addCell(setPCellRow(I18N.getMsg("dc.common.deploytempl.exclude_server_machines"), null, colour));
                            value = (Integer) preDepHash.get("EXCLUDE_SERVER");
                            valueStr = (value == 1) ? I18N.getMsg("dc.common.Enabled") : I18N.getMsg("dc.common.Disabled");
                            colour = PDFUtil.getNextColor(colour);
                            pTable.addCell(setPCellRow(valueStr, null, colour));

                            // The colour is advanced once before the branch, so the notification
                            // label gets the next colour whichever branch runs, and the value then
                            // advances again.
                            colour = PDFUtil.getNextColor(colour);
                            Boolean isRebootNotifyEnabled = (Boolean) preDepHash.get("ENABLE_NOTIFY");
                            if (isRebootNotifyEnabled) {
                                pTable.addCell(setPCellRow(I18N.getMsg("dc.common.deploy_templ.notify_time_limit"), null, colour));
                                Integer rebootTime = (Integer) preDepHash.get("REBOOT_TIME");
                                colour = PDFUtil.getNextColor(colour);
                                // Worked layout: the two skip/exclude pairs fill row one with four
                                // cells, and the label plus this value spanning 3 fill row two.
                                // The minutes text follows the stored number after a space.
                                pTable.addCell(setPCellRow((rebootTime + " " + I18N.getMsg("dc.common.MINUTES")), 3, colour));
                            } else {
                                // The disabled case uses fixed English text for both label and
                                // value instead of I18N lookups, unlike the enabled case above.
                                pTable.addCell(setPCellRow("Notify Users about reboot", null, colour));
                                colour = PDFUtil.getNextColor(colour);
                                pTable.addCell(setPCellRow("Disabled", 3, colour));
                            }
                            break;

                        case "WOL":
                            //Wake On LAN
                            pTable.addCell(setPCellHeader(I18N.getMsg("dc.common.WAKE_ON_LAN"),4));
                            // Wake-on-LAN uses a label spanning 2 and a value spanning 2, so the
                            // pair fills one four-column row. Both cells are plain white rather
                            // than part of the getNextColor sequence.
                            pTable.addCell(setPCellRow(I18N.getMsg("dc.common.deploytempl.wakeup_message"), 2, PDFUtil.WHITE));

                            Integer enableWOL = (Integer) preDepHash.get("IS_ENABLED");
                            String wolEnable = "Disabled";
                            // IS_ENABLED must be present because it is unboxed. Only 1 shows as
                            // enabled, and the texts are fixed English words.
                            if (enableWOL == 1) {
                                wolEnable = "Enabled";
                            }
                            pTable.addCell(setPCellRow(wolEnable, 2, PDFUtil.WHITE));

                            break;

                        case "PRE_USER_NOTIFICATION":
                            //Notify users
                            pTable.addCell(setPCellHeader(I18N.getMsg("dc.common.USER_NOTIFY"),4));
                            Integer enableNotify = (Integer) preDepHash.get("ENABLE_PRE_NOTIFY");

                            colour = PDFUtil.getNextColor(PDFUtil.WHITE);
                            // ENABLE_PRE_NOTIFY equal to 0 produces a single disabled pair whose
                            // value spans 3. Any other value shows the skip, timeout and progress
                            // details below.
                            if (enableNotify == 0) {
                                pTable.addCell(setPCellRow("Notify users about deployment", null, colour));
                                colour = PDFUtil.getNextColor(colour);
                                pTable.addCell(setPCellRow("Disabled", 3, colour));
                            } else {
                                pTable.addCell(setPCellRow(I18N.getMsg("desktopcentral.configurations.config.windowsInstConfig.Skip_Deployment"), null, colour));
                                Integer skipDeploy = (Integer) preDepHash.get("SKIP_DEPLOYMENT");
                                String skipdeployMsg = "--";
                                // With SKIP_DEPLOYMENT set to 1, a FORCE_DEPLOY_AFTER of -1
                                // selects the plain allow-skip message. Any other number is passed
                                // as the message argument, so 3 fills that message's placeholder
                                // with 3. Any SKIP_DEPLOYMENT other than 1 shows the restrict
                                // message instead.
                                if (skipDeploy == 1) {
                                    Integer forceDeployAfter = (Integer) preDepHash.get("FORCE_DEPLOY_AFTER");
                                    if (forceDeployAfter != -1) {
                                        skipdeployMsg = I18N.getMsg("dc.configurations.config.windowsInstConfig.Allow_Users_To_Skip_Deployment_for", new Object[]{forceDeployAfter});
                                    } else {
                                        skipdeployMsg = I18N.getMsg("desktopcentral.configurations.config.windowsInstConfig.Allow_Users_To_Skip_Deployment");
                                    }
                                } else {
                                    skipdeployMsg = I18N.getMsg("dc.sd.common.RESTRICT_USER_INSTALL_UNINST");
                                }
                                colour = PDFUtil.getNextColor(colour);
                                pTable.addCell(setPCellRow(skipdeployMsg, null, colour));

                                // Timeout rows appear only when users may skip.
                                // DEPLOY_SKIP_TIMEOUT is always printed in that case, while the
                                // idle pair is hidden when IDLE_TIMEOUT is -1. Both are unboxed or
                                // dereferenced here, so they must be present.
                                if (skipDeploy == 1) {
                                    colour = PDFUtil.getNextColor(colour);
                                    pTable.addCell(setPCellRow("Notification Time limit", null, colour));
                                    colour = PDFUtil.getNextColor(colour);
                                    pTable.addCell(setPCellRow(((Integer) preDepHash.get("DEPLOY_SKIP_TIMEOUT")).toString() + " (Minutes)", null, colour));

                                    Integer idleTimeOut = (Integer) preDepHash.get("IDLE_TIMEOUT");
                                    if (idleTimeOut != -1) {
                                        colour = PDFUtil.getNextColor(colour);
                                        pTable.addCell(setPCellRow("Continue Deployment if the system is idle for", null, colour));
                                        colour = PDFUtil.getNextColor(colour);
                                        pTable.addCell(setPCellRow(idleTimeOut.toString() + " (Minutes)", null, colour));
                                    }
                                }
                                Integer showProgress = (Integer) preDepHash.get("SHOW_PROGRESS");
                                String progressString = I18N.getMsg("dc.sd.common.HIDE_DEP_PROG");
                                // SHOW_PROGRESS equal to 1 selects the show-progress text, and any
                                // other value keeps the hide-progress default set just above.
                                if (showProgress == 1) {
                                    progressString = I18N.getMsg("desktopcentral.configurations.config.windowsInstConfig.Show_Deployment_Progress");
                                }
                                colour = PDFUtil.getNextColor(colour);
                                pTable.addCell(setPCellRow(I18N.getMsg("dc.common.DEPLOYMENT_PROGRESS"), null, colour));
                                colour = PDFUtil.getNextColor(colour);
                                // The progress value spans 3 columns, so the block ends on a row
                                // started by the progress label.
                                pTable.addCell(setPCellRow(progressString, 3, colour));
                            }
                            break;

                        // Same cells as the custom script block in the post-deployment table,
                        // minus the no-deployment-success row. The block ends after its four
                        // label/value cells.
                        case "CUSTOM_SCRIPT":
                            //Custom script
                            pTable.addCell(setPCellHeader(I18N.getMsg("dc.conf.conf_param.Custom_Script"),4));

                            colour = PDFUtil.getNextColor(PDFUtil.WHITE);
                            pTable.addCell(setPCellRow(I18N.getMsg("desktopcentral.configurations.config.SCRIPT_NAME"), null, colour));
                            String scriptName = (String) preDepHash.get("SCRIPT_NAME");
                            colour = PDFUtil.getNextColor(colour);
                            pTable.addCell(setPCellRow(scriptName, null, colour));

                            colour = PDFUtil.getNextColor(colour);
                            pTable.addCell(setPCellRow(I18N.getMsg("dc.common.deploytempl.proceed_on_exit_code_success"), null, colour));
                            Boolean isExitCodeSuccess = (Boolean) preDepHash.get("PROCEED_ONLY_EXIT_CODE_SUCCESS");
                            String isExitCodeSuccessStr = isExitCodeSuccess ? I18N.getMsg("dc.common.Enabled") : I18N.getMsg("dc.common.Disabled");
                            colour = PDFUtil.getNextColor(colour);
                            pTable.addCell(setPCellRow(isExitCodeSuccessStr, null, colour));
                            break;
                    }

                }
            }

            // Holds every block in TreeMap key order, or no cells if the map was null or empty.
            return pTable;
        } catch (Exception e) {
            out.log(Level.SEVERE, "Patch Management : Pre Deployment Settings : Exception occurred while setting pre deployment data to PDF", e);
        }
        return null;
    }

    /**
     * Data cell with a fixed white background and no column span. Callers produce striping by
     * alternating this with getBlueOddColorCell themselves.
     */
    private PdfPCell getBlueWhiteCell(String value) throws Exception {
        PdfPCell cell;
        cell = new PdfPCell(new Paragraph(value, PDFUtil.black_text_small));
        cell.setBorderColor(BLUE_BORDER);
        cell.setBackgroundColor(PDFUtil.WHITE);
        return cell;
    }

    /**
     * Counterpart of getBlueWhiteCell with PDFUtil.oddrowcolor as the background. It is used for
     * every second row of the two-column detail tables.
     */
    private PdfPCell getBlueOddColorCell(String value) throws Exception {
        PdfPCell cell;
        cell = new PdfPCell(new Paragraph(value, PDFUtil.black_text_small));
        cell.setBorderColor(BLUE_BORDER);
        cell.setBackgroundColor(PDFUtil.oddrowcolor);
        return cell;
    }

    /**
     * Writes the full task view: configuration details, patch criteria, optional deployment
     * criteria, then deployment settings. A TEMPLATE_ID of "-1" produces a short summary from
     * precomposed strings. Any other template adds template fields, the pre- and post-deployment
     * tables and a deployment window table. A single try covers everything, so an exception stops
     * the report at that point, and tables already added stay in the document.
     */
    public void setTGDetails(Document document, Hashtable taskDetails) {

        try {
            
             // First section: a two-column table of label/value rows that alternates white and odd
             // colour by explicit helper choice.
             addHeading(document, I18N.getMsg("dc.conf.csd.conf_det"));
            float[] widths = new float[]{50f, 50f};
            PdfPTable pTable;
            pTable = new PdfPTable(2);
            pTable.setWidthPercentage(100f);
            pTable.setWidths(widths);

            pTable.addCell(getBlueWhiteCell(I18N.getMsg("dc.common.NAME")));
            // Values are cast to String, so a non-String entry throws a ClassCastException and
            // ends the whole method through the catch at its end.
            pTable.addCell(getBlueWhiteCell(((String) taskDetails.get("collectionName"))));

            pTable.addCell(getBlueOddColorCell(I18N.getMsg("dc.common.DESCRIPTION")));
            pTable.addCell(getBlueOddColorCell(((String) taskDetails.get("description"))));
            
            pTable.addCell(getBlueWhiteCell(I18N.getMsg("dc.inv.cat.CATEGORY")));
            pTable.addCell(getBlueWhiteCell(((String) taskDetails.get("LABEL"))));
            
             pTable.addCell(getBlueOddColorCell(I18N.getMsg("dc.mdm.device_mgmt.platform")));
            pTable.addCell(getBlueOddColorCell(((String) taskDetails.get("platformName"))));
            

            pTable.addCell(getBlueWhiteCell(I18N.getMsg("dc.common.CREATED_TIME")));
            pTable.addCell(getBlueWhiteCell(((String) taskDetails.get("createdTime"))));

            pTable.addCell(getBlueOddColorCell(I18N.getMsg("dc.common.MODIFIED_TIME")));
            pTable.addCell(getBlueOddColorCell(((String) taskDetails.get("modifiedTime"))));
                    
            pTable.addCell(getBlueWhiteCell(I18N.getMsg("dc.alerts.enable_notify")));
            pTable.addCell(getBlueWhiteCell(((String) taskDetails.get("emailEnabled"))));

            pTable.addCell(getBlueOddColorCell(I18N.getMsg("desktopcentral.patch.approval_settings")));
            String approvalStr = null;
            // autoApproval is unboxed, so it must be present. An approveAfter of 1 uses the
            // one-day text. Any other count is concatenated directly with the days text, so 7
            // gives "7" followed immediately by that text. The result is appended to the
            // automatic-approval prefix.
            if ((Boolean) taskDetails.get("autoApproval")) {
                approvalStr = I18N.getMsg("dc.admin.patch.automatically_approve_after") + (((Integer) taskDetails.get("approveAfter")) == 1 ? I18N.getMsg("dc.mdm.device_mgmt.1_day") : taskDetails.get("approveAfter") + I18N.getMsg("dc.common.DAYS"));
            } else {
                approvalStr = I18N.getMsg("dc.common.MANUAL");
            }
            pTable.addCell(getBlueOddColorCell(approvalStr));

            pTable.addCell(getBlueWhiteCell(I18N.getMsg("dc.common.CURRENT_STATUS")));
            pTable.addCell(getBlueWhiteCell(((String) taskDetails.get("collectionStatus"))));
            // Spacing after separates this table from the next heading, which adds its own spacing
            // before.
            pTable.setSpacingAfter(10f);
            document.add(pTable);
            
            pTable = new PdfPTable(2);
            pTable.setWidthPercentage(100f);
            pTable.setWidths(widths);
            // These placeholder cells are overwritten before they are used by the optional rows
            // below. They exist so that the later addCell calls can share a single pair of
            // variables.
            PdfPCell cell = new PdfPCell();
            PdfPCell cell1 = new PdfPCell();
            
            addHeading(document, I18N.getMsg("dc.patch.apd.viewTaskSettings.patch_crit"));
            
             // platformId must be present (it is unboxed). Values 1, 2 and 3 choose Microsoft, Mac
             // or Linux update texts, and any other value leaves the label empty. The same ids
             // choose the application label a few lines below.
             int platFormID = ((Integer) taskDetails.get("platformId"));
             String platformStr = "";
             if(platFormID == 1) {
                 platformStr = I18N.getMsg("dc.patch.apd.microsoft_updates");
             }else if(platFormID == 2) {
                 platformStr = I18N.getMsg("dc.patch.apd.mac_updates");
             }else if(platFormID == 3){
                 platformStr = I18N.getMsg("dc.patch.apd.linux_updates");
                 }
            
            pTable.addCell(getBlueWhiteCell(platformStr));
            
            pTable.addCell(getBlueWhiteCell(((String) taskDetails.get("msUpdatesandSeverities"))));
            
            int msAppType = ((Integer) taskDetails.get("msAppType"));
            String msAppTypeString = "";
            // msAppType 1 appends the included text and 2 the excluded text, each wrapped in
            // parentheses. Any other value appends nothing. With platform 1 and type 2, the label
            // becomes the Microsoft apps text immediately followed by "(excluded text)".
            if(msAppType == 1) {
                msAppTypeString = "(" + I18N.getMsg("dc.patch.apd.included") + ")";
            }else if(msAppType == 2) {
                 msAppTypeString = "(" + I18N.getMsg("dc.common.EXCLUDED") + ")";
            }
            
            String appStr = "";
            if(platFormID == 1) {
                 appStr = I18N.getMsg("dc.patch.apd.microsoft_apps") + msAppTypeString;
            }else if(platFormID == 2) {
                appStr = I18N.getMsg("dc.patch.apd.mac_apps") + msAppTypeString;
            }else if(platFormID == 3) {
                appStr = I18N.getMsg("dc.patch.deviceinventory.Linux_Apps")+ msAppTypeString;
            }
            pTable.addCell(getBlueOddColorCell(appStr));
            
            String msApplications = (String) taskDetails.get("msApplicationsShown");
            // The full msApplications list replaces msApplicationsShown whenever it is present.
            // Otherwise the shorter shown text is used.
            if (taskDetails.get("msApplications") != null) {
                 msApplications = (String) taskDetails.get("msApplications");
             }
            pTable.addCell(getBlueOddColorCell(msApplications));
            
            pTable.addCell(getBlueWhiteCell(I18N.getMsg("dc.patch.apd.third_party_severities")));
            
            pTable.addCell(getBlueWhiteCell(((String) taskDetails.get("tpSeverities"))));

            // Third-party applications use the same included/excluded suffix rule as above, keyed
            // on tpAppType. The label is not tied to platformId.
            int tpAppType = ((Integer) taskDetails.get("tpAppType"));
            String tpAppTypeString = "";
            if(tpAppType == 1) {
                tpAppTypeString = "(" + I18N.getMsg("dc.patch.apd.included") + ")";
            }else if(tpAppType == 2) {
                 tpAppTypeString = "(" + I18N.getMsg("dc.common.EXCLUDED") + ")";
            }
            pTable.addCell(getBlueOddColorCell(I18N.getMsg("dc.patch.patchViews.third_party_apps") + tpAppTypeString));
            
            String tpApplications = (String) taskDetails.get("tpApplicationsShown");
            if (taskDetails.get("tpApplications") != null) {
                 tpApplications = (String) taskDetails.get("tpApplications");
             }
            pTable.addCell(getBlueOddColorCell(tpApplications));
            
            // whiteColor records which background the next optional row takes, continuing the
            // stripe from the fixed rows. The row just before is odd-coloured, so the
            // definition-updates row, when present, is always white.
            Boolean whiteColor=false;
            if(taskDetails.get("avApplications") != null) {
               pTable.addCell(getBlueWhiteCell(I18N.getMsg("dc.admin.patch.Definition_Updates")));
               pTable.addCell(getBlueWhiteCell(I18N.getMsg("dc.common.ALL")));  
               whiteColor = true;
            }
            
            // Toggles the stripe. For example, with definitions absent, the driver row is white
            // and a following BIOS row is odd. With definitions present, the driver row is odd
            // instead.
            if(taskDetails.get("driverApplications") != null) {
                if(whiteColor){
                    cell = getBlueOddColorCell(I18N.getMsg("dc.admin.vuldbconfig.driver_updates"));
                    cell1 = getBlueOddColorCell(I18N.getMsg("dc.common.ALL"));
                    whiteColor = false;
                }else {
                    cell = getBlueWhiteCell(I18N.getMsg("dc.admin.vuldbconfig.driver_updates"));
                    cell1 = getBlueWhiteCell(I18N.getMsg("dc.common.ALL"));
                    whiteColor = true;
                }
                pTable.addCell(cell);
            pTable.addCell(cell1);   
            }
            
            if(taskDetails.get("biosApplications") != null) {
                if(whiteColor){
                   cell = getBlueOddColorCell(I18N.getMsg("dc.admin.vuldbconfig.bios_updates"));
                   cell1 = getBlueOddColorCell(I18N.getMsg("dc.common.ALL"));
                    whiteColor = false;
                }else {
                    cell = getBlueWhiteCell(I18N.getMsg("dc.admin.vuldbconfig.bios_updates"));
                    cell1 = getBlueWhiteCell(I18N.getMsg("dc.common.ALL"));
                    whiteColor = true;
                }
                pTable.addCell(cell);
                pTable.addCell(cell1);  
            }
            pTable.setSpacingAfter(10f);
            document.add(pTable);
            
            pTable = new PdfPTable(2);
            pTable.setWidthPercentage(100f);
            pTable.setWidths(widths);
            
            // PATCHES_APPROVED_BEFORE must be present. At -1, neither heading nor cells are added,
            // but the empty table below is still added to the document.
            int approvedBeforeAfter = (Integer) taskDetails.get("PATCHES_APPROVED_BEFORE");
            if (approvedBeforeAfter != -1) {
                addHeading(document, I18N.getMsg("dc.patch.deployment.deployment_criteria"));
                String delayDepStr = "";
                // DATE_TYPE 0 measures the delay from release and 1 from approval. Any other value
                // leaves the text empty. With 5 days and type 0, the result is the deploy-after
                // text, "5", the days text and the after-release text, separated by single spaces.
                if (((Integer) taskDetails.get("DATE_TYPE")) == 0) {
                    delayDepStr = I18N.getMsg("dc.patch.deployment.deploy_patches_after") + " " + ((Integer) taskDetails.get("PATCHES_APPROVED_BEFORE")) + " " + I18N.getMsg("dc.common.DAYS") + " " + I18N.getMsg("dc.patch.deployment.deploy_after_release");
                } else if (((Integer) taskDetails.get("DATE_TYPE")) == 1) {
                    delayDepStr = I18N.getMsg("dc.patch.deployment.deploy_patches_after") + " " + ((Integer) taskDetails.get("PATCHES_APPROVED_BEFORE")) + " " + I18N.getMsg("dc.common.DAYS") + " " + I18N.getMsg("dc.patch.deployment.deploy_after_approval");
                }

                pTable.addCell(getBlueWhiteCell(delayDepStr));
                // A second cell is added so that the two-column row holds two cells, with the text
                // in the first column only.
                pTable.addCell(getBlueWhiteCell(null));

            }
            
            pTable.setSpacingAfter(10f);
            document.add(pTable);
                       
            pTable = new PdfPTable(2);
            pTable.setWidthPercentage(100f);
            pTable.setWidths(widths);
            
            addHeading(document, I18N.getMsg("dc.common.DEPLOYMENT_SETTINGS"));
            
            // TEMPLATE_ID is compared with the String "-1" through equals, so only that exact
            // string selects this branch. A missing key throws a NullPointerException here.
            if (taskDetails.get("TEMPLATE_ID").equals("-1")) {
                // In this branch, every value is a preformatted string from taskDetails and is
                // shown as stored.
                pTable.addCell(getBlueWhiteCell(I18N.getMsg("dc.common.INSTALLATION_TIME")));
                pTable.addCell(getBlueWhiteCell((String)taskDetails.get("installationTime")));

                pTable.addCell(getBlueOddColorCell(I18N.getMsg("dc.patch.apd.viewtaskstatus.Installation_between")));
                pTable.addCell(getBlueOddColorCell((String)taskDetails.get("deployBetweenMsg")));

                pTable.addCell(getBlueWhiteCell(I18N.getMsg("desktopcentral.configurations.config.windowsInstConfig.Skip_Deployment")));
                pTable.addCell(getBlueWhiteCell((String)taskDetails.get("skipCollMsg")));

                pTable.addCell(getBlueOddColorCell(I18N.getMsg("dc.common.DEPLOYMENT_PROGRESS")));
                pTable.addCell(getBlueOddColorCell((String)taskDetails.get("depProgress")));

                pTable.addCell(getBlueWhiteCell(I18N.getMsg("dc.common.REBOOT_POLICY")));
                pTable.addCell(getBlueWhiteCell((String)taskDetails.get("rebootPolicy")));
                
                pTable.setSpacingAfter(10f);
            // Only this branch adds the table here. The template branch adds its own tables
            // further down.
            document.add(pTable);
                
            } else {
                pTable.addCell(getBlueWhiteCell(I18N.getMsg("dc.common.TEMPLATE_NAME")));
                pTable.addCell(getBlueWhiteCell((String)taskDetails.get("TEMPLATE_NAME")));

                pTable.addCell(getBlueOddColorCell(I18N.getMsg("dc.common.INSTALL_OPTION")));
                // INSTALL_OPTION is unboxed. The values 3, 2 and 1 map to startup-or-after,
                // refresh-interval and startup texts, and any other value shows "--".
                Integer installOption = ((Integer)taskDetails.get("INSTALL_OPTION"));
                String installString = "--";
                if (installOption == 3) {
                    installString =  I18N.getMsg("dc.common.deployTemplate.During_orAfterStartup");
                } else if (installOption == 2) {
                    installString = I18N.getMsg("dc.common.DURING_REFRESH_INTERVAL");
                } else if (installOption == 1) {
                    installString =I18N.getMsg("dc.common.deployTemplate.During_Startup");
                }
                pTable.addCell(getBlueOddColorCell(installString));

                pTable.addCell(getBlueWhiteCell(I18N.getMsg("dc.common.deploy_templ.deploy_staging")));
                Integer staging = ((Integer)taskDetails.get("ENABLE_STAGING"));
                String stagingEnable = I18N.getMsg("dc.inv.DISABLED_RULE");
                // ENABLE_STAGING equal to 1 shows the enabled-rule text. Any other value keeps the
                // disabled-rule default.
                if (staging == 1) {
                    stagingEnable = I18N.getMsg("dc.inv.ENABLED_RULE");
                }
                pTable.addCell(getBlueWhiteCell(stagingEnable));
                pTable.setSpacingAfter(10f);
                document.add(pTable);

                // Each call writes its own heading to the document before returning its table, so
                // adding the table right away keeps the order: pre heading, pre table, post
                // heading, post table. A null result, meaning that call failed, is skipped, while
                // the other section still renders.
                pTable = setPreDeploymentDetails(document, taskDetails);
                if (pTable != null) {
                    pTable.setSpacingAfter(10f);
                    document.add(pTable);
                }
                pTable = setPostDeploymentDetails(document, taskDetails);
                if (pTable != null) {
                    pTable.setSpacingAfter(10f);
                    document.add(pTable);
                }

                addHeading(document, I18N.getMsg("dc.common.deploy_templ.deploy_window_settings"));
                pTable = new PdfPTable(3);
                // The window table uses three columns at 35/35/30. The variable is reassigned
                // here, so anything after this point would see the three-column widths.
                widths = new float[]{35f, 35f, 30f};
                pTable.setWidthPercentage(100f);
                pTable.setWidths(widths);
                
                ArrayList<String> scheduleList = new ArrayList<String>();

                // The order of these titles must match the value order below: WINDOW_WEEKS, then
                // WINDOW_DAYS, then WINDOW_TIME.
                scheduleList.add(I18N.getMsg("dc.common.deploy_templ.deploy_week_schedule"));
                scheduleList.add(I18N.getMsg("dc.common.deploy_templ.deploy_schedule"));
                scheduleList.add(I18N.getMsg("dc.common.deployTemplate.Install_between"));
                for(int k=0 ; k<scheduleList.size();k++){
                    
                    // Title cells are bold on the odd row colour, with the shared border, and form
                    // the first row of the table.
                    cell = new PdfPCell(new Paragraph(scheduleList.get(k), black_text_bold));
                    cell.setBackgroundColor(PDFUtil.oddrowcolor);
                    cell.setBorderColor(BLUE_BORDER);
                    pTable.addCell(cell);
                }
                
                // WINDOW_DETAILS must be present. A null list throws at size(), and the catch ends
                // the method after the pre and post tables have been added.
                ArrayList<Hashtable> windowDetails = (ArrayList) taskDetails.get("WINDOW_DETAILS");
                Hashtable windowHash;
                // Striping restarts white for the first window row and flips after each row of
                // three cells.
                whiteColor=true;
                for(int i=0;i<windowDetails.size();i++ ){
                windowHash= windowDetails.get(i);

                if(whiteColor){
                pTable.addCell(getBlueWhiteCell((String) windowHash.get("WINDOW_WEEKS")));
                pTable.addCell(getBlueWhiteCell((String) windowHash.get("WINDOW_DAYS")));
                pTable.addCell(getBlueWhiteCell((String) windowHash.get("WINDOW_TIME")));
                whiteColor = false;
                }else{
                pTable.addCell(getBlueOddColorCell((String) windowHash.get("WINDOW_WEEKS")));
                pTable.addCell(getBlueOddColorCell((String) windowHash.get("WINDOW_DAYS")));
                pTable.addCell(getBlueOddColorCell((String) windowHash.get("WINDOW_TIME")));
                whiteColor=true;
               }
               
               }
                // Even with no windows, the table is added holding only its title row.
                pTable.setSpacingAfter(10f);
                document.add(pTable);
               
              }
           
        } catch (Exception ee) {
            // This single handler covers every section of the method, so a failure anywhere logs
            // once and leaves the earlier sections in the PDF.
            out.log(Level.SEVERE, "Patch Management : APD TaskDetails : Exception occured while setting Task data to PDF", ee);
        }
    }

    /**
     * Writes a replication summary for the task's collection: one row per distribution server,
     * with office name, times, status, remarks and next replication. Rows are gathered from one
     * joined query, turned into ordered lists of name/value entries, and then laid out as a table
     * whose column titles come from the entry names.
     */
    public void setReplicationSummaryForReport(Document document, Long taskID, Long loginID) {
        try {
            PatchConfigUtil pcUtil = new PatchConfigUtil();
            // Every criterion below is keyed on the collection id resolved from the task, not on
            // the task id.
            Long collectionID = pcUtil.getCollectionIdFromTask(taskID);
            SelectQuery query = new SelectQueryImpl(Table.getTable("DSToCollnReplicationRel"));
            // These are inner joins, so a replication row appears only if its distribution server,
            // branch office and branch policy link all exist.
            query.addJoin(new Join("DSToCollnReplicationRel", "DisServerDetails", new String[]{"DS_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("DisServerDetails", "BranchOfficeDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("BranchOfficeDetails", "PolicyToBranchOfficeRel", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
            // Users without the All_Managed_Computer role see only the branch offices that
            // BranchOfficeUtil returns for their login.
            boolean isAdmin = DMUserHandler.isUserInRole(loginID, "All_Managed_Computer");
            // Selecting every column puts rows from all joined tables into the DataObject. The
            // loop later reads server, office and policy values from it without running more
            // queries.
            query.addSelectColumn(new Column(null, "*"));
            Criteria collnCri = new Criteria(Column.getColumn("DSToCollnReplicationRel", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL);
            // Rows whose STATUS equals 80002 are left out, in addition to the collection filter.
            Criteria notApplicableCrit = new Criteria(Column.getColumn("DSToCollnReplicationRel", "STATUS"), 80002, QueryConstants.NOT_EQUAL);
            collnCri = collnCri.and(notApplicableCrit);
            if (!isAdmin) {
                List branchIDs = BranchOfficeUtil.branchIDsForLoggedUser(loginID);
                // The IN criterion takes the branch id list as an array.
                Criteria branchCriteria = new Criteria(new Column("BranchOfficeDetails", "BRANCH_OFFICE_ID"), branchIDs.toArray(), QueryConstants.IN);
                collnCri = collnCri.and(branchCriteria);
            }
            query.setCriteria(collnCri);
            DataObject replicationDO = SyMUtil.getPersistence().get(query);
            Hashtable parentHash = new Hashtable();
            String title = I18N.getMsg("dc.admin.fos.replication_details");
            int cnt = 1;
            // When nothing matches, parentHash stays empty and the layout code below works with no
            // rows.
            if (!replicationDO.isEmpty()) {
                Iterator itr = replicationDO.getRows("DSToCollnReplicationRel");
                while (itr.hasNext()) {
                    ArrayList childList = new ArrayList();
                    Row replicationRow = (Row) itr.next();
                    Long resID = (Long) replicationRow.get("DS_RESOURCE_ID");
                    Criteria resIDCri = new Criteria(Column.getColumn("DisServerDetails", "RESOURCE_ID"), resID, QueryConstants.EQUAL);
                    // Looks up values within the fetched DataObject by criteria, chaining from
                    // replication row to server (branch id, contact time) to office (name). Each
                    // lookup needs the value found by the previous one.
                    Long branchID = (Long) replicationDO.getValue("DisServerDetails", "BRANCH_OFFICE_ID", resIDCri);
                    Criteria branchIDCri = new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), branchID, QueryConstants.EQUAL);
                    String remoteOffice = (String) replicationDO.getValue("BranchOfficeDetails", "BRANCH_OFFICE_NAME", branchIDCri);
                    Long lastReplication = (Long) replicationRow.get("REPLICATED_TIME");
                    Long lastSuccessfulReplicationTime = (Long) replicationRow.get("LAST_SUCCESSFUL_REPLICATION");
                    Long lastContactTime = (Long) replicationDO.getValue("DisServerDetails", "LAST_CONTACT_TIME", resIDCri);
                    // STATUS is unboxed to int and mapped to a message key: -1 to
                    // yet-to-replicate, 13 to failure, 0 to success, 80001 to retry, and 5 to the
                    // key dc.conf.confdet.sus. Any other value keeps the unknown key. The chosen
                    // key is translated once afterwards.
                    int status = (int) replicationRow.get("STATUS");
                    String status_str = "dc.common.UNKNOWN";
                    if (status == -1) {
                        status_str = "dc.db.som.status.yet_to_replicate";
                    } else if (status == 13L) {
                        status_str = "dc.common.FAILURE";
                    } else if (status == 0) {
                        status_str = "dc.common.SUCCESS";
                    } else if (status == 80001) {
                        status_str = "dc.db.config.status.retry_in_progress";
                    } else if (status == 5) {
                        status_str = "dc.conf.confdet.sus";
                    }
                    status_str = I18N.getMsg(status_str);
                    // REMARKS is converted with toString, so it must be non-null, and the text is
                    // then used as a message key for I18N.
                    String remarks = replicationRow.get("REMARKS").toString();
                    remarks = I18N.getMsg(remarks);

                    Criteria policyCri = new Criteria(Column.getColumn("PolicyToBranchOfficeRel", "BRANCH_OFFICE_ID"), branchID, QueryConstants.EQUAL);
                    Long policyID = (Long) replicationDO.getValue("PolicyToBranchOfficeRel", "POLICY_ID", policyCri);
                    // The next replication time is computed from the collection, the branch's
                    // policy and the server's last contact time.
                    Long nextReplicationTime = com.adventnet.sym.webclient.reports.action.CollnRepSummaryViewTransformer.getInstance().getNextRepTimeValue(collectionID, policyID, lastContactTime);

                    PDFUtil.putHashInList(childList, "dc.common.REMOTE_OFFICE_NAME", remoteOffice);
                    // REPLICATED_TIME is multiplied by 1000 before formatting, while
                    // LAST_SUCCESSFUL_REPLICATION and the next-replication value are passed
                    // unchanged. A null REPLICATED_TIME fails on unboxing, and the catch at the
                    // end drops the whole summary.
                    PDFUtil.putHashInList(childList, "dc.patch.apd.last_replication_time", com.me.devicemanagement.framework.server.util.Utils.getTime(new Long(lastReplication * 1000)));
                    PDFUtil.putHashInList(childList, "dc.patch.apd.last_successful_replication", com.me.devicemanagement.framework.server.util.Utils.getTime(lastSuccessfulReplicationTime));
                    PDFUtil.putHashInList(childList, "dc.patch.apd.replication_status", (status_str == null) ? "--" : status_str);
                    PDFUtil.putHashInList(childList, "dc.common.REMARKS", (remarks == null) ? "--" : remarks);
                    PDFUtil.putHashInList(childList, "dc.admin.som.replication.Next_replication", com.me.devicemanagement.framework.server.util.Utils.getTime(nextReplicationTime));
                    // Keys are numbered title_1, title_2 and so on, so the loop below can read the
                    // rows back in insertion order even though a Hashtable keeps no order of its
                    // own.
                    parentHash.put(title + "_" + cnt, childList);
                    cnt = cnt + 1;
                }

            }

            // outerList collects one value list per row. tableCols is a LinkedHashMap keyed by the
            // translated entry name, so column titles are deduplicated across rows and keep the
            // order in which they were first seen.
            ArrayList outerList = new ArrayList();
            ArrayList innerList = new ArrayList();
            LinkedHashMap tableCols = new LinkedHashMap();

            for (int jk = 1; jk <= parentHash.size(); jk++) {
                List childList = (List) parentHash.get(title + "_" + jk);
                innerList = new ArrayList();
                for (int i = 0; i < childList.size(); i++) {
                    Hashtable paramsMap = (Hashtable) childList.get(i);
                    // Each list entry is read as a Hashtable with PARAMETER_VALUE and
                    // PARAMETER_NAME. The value goes into the row, and the translated name serves
                    // as both key and text of the column title.
                    innerList.add(paramsMap.get("PARAMETER_VALUE"));
                    tableCols.put(I18N.getMsg(paramsMap.get("PARAMETER_NAME").toString()), I18N.getMsg(paramsMap.get("PARAMETER_NAME").toString()));
                }
                outerList.add(innerList);
            }

            // The column count comes from the last row built, and every row is filled by the same
            // sequence of putHashInList calls. With no rows this count is 0. An exception is then
            // raised before the heading is added, so the catch logs a warning and nothing is
            // written.
            int tableSize = innerList.size();
            PdfPTable pTable = new PdfPTable(tableSize);
            float[] columnWidths = getSectionWidths(tableSize);
            pTable.setWidths(columnWidths);
            PdfPCell cell = null;

            // The title comes from an I18N lookup, so it is tested for null and empty before being
            // used as a heading.
            if (title != null && !title.equals("")) {
                addHeading(document, title);
            }

            Set set = tableCols.keySet();
            Iterator iter = set.iterator();
            while (iter.hasNext()) {
                String ele = (String) iter.next();
                // Column titles are bold on the odd row colour, one cell per distinct name, in
                // first-seen order.
                cell = new PdfPCell(new Paragraph(tableCols.get(ele).toString(), black_text_bold));
                cell.setBackgroundColor(PDFUtil.oddrowcolor);
                cell.setBorderColor(BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);
            }

            for (int q = 0; q < outerList.size(); q++) {
                List columnValues = (List) outerList.get(q);
                for (int w = 0; w < columnValues.size(); w++) {
                    String cellVal = "";
                    // A null value becomes an empty cell instead of the text "null".
                    if (columnValues.get(w) != null) {
                        cellVal = columnValues.get(w).toString();
                    }
                    cell = new PdfPCell(new Paragraph(cellVal, PDFUtil.black_text_small));
                    // Rows at odd indexes get the odd colour, and even indexes keep the cell's
                    // default background. So the first data row is unshaded, the second is shaded,
                    // and so on.
                    if (q % 2 != 0) {
                        cell.setBackgroundColor(PDFUtil.oddrowcolor);
                    }
                    cell.setBorderColor(BLUE_BORDER);
                    pTable.addCell(cell);
                }
            }
            pTable.setWidthPercentage(100f);

            pTable.setSpacingAfter(10f);
            document.add(pTable);

        } catch (Exception exp) {
            // This handler also receives the empty-result case described above, logged at WARNING
            // rather than SEVERE.
            out.log(Level.WARNING, "Exception while adding Configuration Replication summary details...", exp);
        }

    }

    /**
     * Gives every column an equal relative width. The division is integer arithmetic, so 6 columns
     * get 16 each (96 in total) and 3 columns get 33 each. Widths are relative, so the columns
     * still come out equal. A tableSize of 0 throws an ArithmeticException.
     */
    public static float[] getSectionWidths(int tableSize) {
        float width = 100 / tableSize;
        float columnWidths[] = new float[tableSize];
        for (int cs = 0; cs < tableSize; cs++) {
            columnWidths[cs] = width;
        }
        return columnWidths;
    }

    /**
     * Writes two two-column tables for a network device deployment. The first shows deployment
     * fields from the nested deploymentDetails map, and the second shows file, vendor, OS and
     * version straight from taskDetails. Rows alternate WHITE and oddrowcolor through explicit
     * assignments, and each table opens with a header cell spanning both columns.
     */
    public void setNWDepSummaryDetails(Document document, Map taskDetails) {
        try {
            float[] widths = new float[]{50f, 50f};
            PdfPTable pTable;
            pTable = new PdfPTable(2);
            pTable.setWidthPercentage(100f);
            pTable.setWidths(widths);

            pTable.addCell(setPCellHeader(I18N.getMsg("vmp.networkdevice.deployment_details"),2));

            Color colour = PDFUtil.WHITE;
            // deploymentDetails must be present, since every row of the first table reads from it.
            Map deploymentDetails = (Map) taskDetails.get("deploymentDetails");

            pTable.addCell(setPCellRow(I18N.getMsg("vmp.nwd.deployment.name"), null, colour));
            pTable.addCell(setPCellRow((String) deploymentDetails.get("deploymentName"), null, colour));
            colour = PDFUtil.oddrowcolor;
            pTable.addCell(setPCellRow(I18N.getMsg("vmp.common.DESCRIPTION"), null, colour));
            // An empty description shows "-". The value is dereferenced before that test, so a
            // null description throws and the catch skips the rest of the method.
            pTable.addCell(setPCellRow(((String) deploymentDetails.get("deploymentDescription")).equalsIgnoreCase("") ? "-" : (String) deploymentDetails.get("deploymentDescription"), null, colour));
            colour = PDFUtil.WHITE;
            pTable.addCell(setPCellRow(I18N.getMsg("vmp.nwd.deploymentsum.deploy_type"), null, colour));
            // deploymentCategory and type are treated as message keys and translated, while the
            // other fields are shown as stored.
            pTable.addCell(setPCellRow(I18N.getMsg((String) deploymentDetails.get("deploymentCategory")), null, colour));
            colour = PDFUtil.oddrowcolor;
            pTable.addCell(setPCellRow(I18N.getMsg("dc.common.DEPLOY_STATUS"), null, colour));
            pTable.addCell(setPCellRow((String) deploymentDetails.get("status"), null, colour));
            colour = PDFUtil.WHITE;
            pTable.addCell(setPCellRow(I18N.getMsg("vmp.common.CATEGORY"), null, colour));
            pTable.addCell(setPCellRow(I18N.getMsg((String) deploymentDetails.get("type")), null, colour));
            colour = PDFUtil.oddrowcolor;
            pTable.addCell(setPCellRow(I18N.getMsg("vmp.nwd.created_time"), null, colour));
            pTable.addCell(setPCellRow((String) deploymentDetails.get("createdTime"), null, colour));
            colour = PDFUtil.WHITE;
            pTable.addCell(setPCellRow(I18N.getMsg("vmp.nwd.cg.filter"), null, colour));
            pTable.addCell(setPCellRow((String) deploymentDetails.get("createdBy"), null, colour));
            colour = PDFUtil.oddrowcolor;
            pTable.addCell(setPCellRow(I18N.getMsg("dc.common.MODIFIED_TIME"), null, colour));
            pTable.addCell(setPCellRow((String) deploymentDetails.get("modifiedTime"), null, colour));
            colour = PDFUtil.WHITE;
            pTable.addCell(setPCellRow(I18N.getMsg("dc.common.MODIFIED_BY"), null, colour));
            pTable.addCell(setPCellRow((String) deploymentDetails.get("modifiedBy"), null, colour));
            colour = PDFUtil.oddrowcolor;
            pTable.addCell(setPCellRow(I18N.getMsg("vmp.networkdevices.deployment.ebl_ntfy"), null, colour));
            // enableNotification is unboxed, so it must be present. false shows "Off" and true
            // shows "On", both fixed English.
            pTable.addCell(setPCellRow(((boolean) deploymentDetails.get("enableNotification")) == false ? "Off" : "On", null, colour));
            // The scheduled-time row is added only when the category key does not contain the
            // substring "immediate". For example, a category key containing "immediate" leaves
            // this row out.
            if (!((String) deploymentDetails.get("deploymentCategory")).contains("immediate")) {
                colour = PDFUtil.WHITE;
                pTable.addCell(setPCellRow(I18N.getMsg("vmp.nwd.scheduled_time"), null, colour));
                pTable.addCell(setPCellRow((String) deploymentDetails.get("scheduledTime"), null, colour));
            }

            pTable.setSpacingAfter(10f);
            document.add(pTable);

            pTable = new PdfPTable(2);
            pTable.setWidthPercentage(100f);
            pTable.setWidths(widths);

            // The second table takes its values from top-level taskDetails keys such as fileName
            // and Vendor, not from deploymentDetails.
            pTable.addCell(setPCellHeader(I18N.getMsg("vmp.nwd.deploysum.patch_desc"),2));

            colour = PDFUtil.WHITE;
            pTable.addCell(setPCellRow(I18N.getMsg("vmp.nwd.file_name"), null, colour));
            pTable.addCell(setPCellRow((String) taskDetails.get("fileName"), null, colour));
            colour = PDFUtil.oddrowcolor;
            pTable.addCell(setPCellRow(I18N.getMsg("vmp.nwd.vendor"), null, colour));
            pTable.addCell(setPCellRow((String) taskDetails.get("Vendor"), null, colour));
            colour = PDFUtil.WHITE;
            pTable.addCell(setPCellRow(I18N.getMsg("vmp.nwd.os"), null, colour));
            pTable.addCell(setPCellRow((String) taskDetails.get("OS"), null, colour));
            colour = PDFUtil.oddrowcolor;
            pTable.addCell(setPCellRow(I18N.getMsg("vmp.nwd.version"), null, colour));
            pTable.addCell(setPCellRow((String) taskDetails.get("Version"), null, colour));

            pTable.setSpacingAfter(10f);
            document.add(pTable);

            pTable = new PdfPTable(2);
            pTable.setWidthPercentage(100f);
            pTable.setWidths(widths);
        } catch (Exception e) {
            out.log(Level.SEVERE, "Network Device Deployment TaskDetails : Exception occured while setting Task data to PDF", e);
        }
        
    }
    
    /**
     * Writes the target definition and per-device execution status for one network deployment.
     * Device rows come from a joined query run on a connection the method opens and closes itself.
     * Target scope comes from the targetScope entry of taskDetails. Where a redaction value is
     * configured, device names are replaced with it in both tables.
     */
    public void setNWDepSummaryTargetDetails(Document document, Map taskDetails, Long nwDeploymentId) {
        
        try {
            
            SelectQuery nwDepQuery = new SelectQueryImpl(Table.getTable("NWDeploymentDetails"));
            // The left join keeps devices that have no scan record, whose scan times then come
            // back null. The inner joins require a resource row and a branch office link for each
            // device.
            nwDepQuery.addJoin(new Join("NWDeploymentDetails", "NWScanDetails", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            nwDepQuery.addJoin(new Join("NWDeploymentDetails", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            nwDepQuery.addJoin(new Join("NWDeploymentDetails", "BranchMemberNWResourceRel", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            nwDepQuery.addJoin(new Join("BranchMemberNWResourceRel", "BranchOfficeDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
            
            nwDepQuery.addSelectColumn(new Column("NWDeploymentDetails", "RESOURCE_ID"));
            nwDepQuery.addSelectColumn(new Column("NWDeploymentDetails", "NW_DEPLOY_ID"));
            nwDepQuery.addSelectColumn(new Column("BranchMemberNWResourceRel", "RESOURCE_ID"));
            nwDepQuery.addSelectColumn(new Column("BranchMemberNWResourceRel", "BRANCH_OFFICE_ID"));
            nwDepQuery.addSelectColumn(new Column("BranchOfficeDetails", "BRANCH_OFFICE_ID"));
            nwDepQuery.addSelectColumn(new Column("NWDeploymentDetails", "LAST_DEPLOYMENT_TIME"));
            nwDepQuery.addSelectColumn(new Column("NWDeploymentDetails", "DEPLOYMENT_STATUS"));
            nwDepQuery.addSelectColumn(new Column("NWDeploymentDetails", "REMARKS"));
            nwDepQuery.addSelectColumn(new Column("NWScanDetails", "RESOURCE_ID"));
            nwDepQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID"));
            nwDepQuery.addSelectColumn(new Column("NWScanDetails", "LAST_SCAN_TIME"));
            nwDepQuery.addSelectColumn(new Column("NWScanDetails", "LAST_SUCCESSFUL_SCAN"));
            nwDepQuery.addSelectColumn(new Column("Resource", "NAME"));
            nwDepQuery.addSelectColumn(new Column("BranchOfficeDetails", "BRANCH_OFFICE_NAME"));
            
            Criteria nwDepCriteria = new Criteria(new Column("NWDeploymentDetails", "NW_DEPLOY_ID"), nwDeploymentId, QueryConstants.EQUAL);
            nwDepQuery.setCriteria(nwDepCriteria);
            // The SQL text is generated only so it can be logged at INFO level. The query itself
            // is executed from the SelectQuery object below.
            String sQuery = RelationalAPI.getInstance().getSelectSQL(nwDepQuery);
            out.log(Level.INFO, "Query for get Networkdevice Deploy data :" + sQuery);
            
            Connection conn = null;
            DataSet nwDepDS = null;
            
            List depDevicesList = new ArrayList<>();
            
            // This inner try isolates the query. If it fails, depDevicesList keeps whatever rows
            // were read so far, possibly none, and the rest of the PDF still renders.
            try {
                conn = RelationalAPI.getInstance().getConnection();
                nwDepDS = RelationalAPI.getInstance().executeQuery(nwDepQuery, conn);
                while (nwDepDS.next()) {
                    Map devDetails = new HashMap<>();
                    devDetails.put("name", nwDepDS.getValue("NAME"));
                    devDetails.put("remoteOffice", nwDepDS.getValue("BRANCH_OFFICE_NAME"));
                    //0 - failure; 1 - Inprogress; 2 - Success; 3 - Yet To Apply; 4 - Not Applicable;
                    int status = (int) nwDepDS.getValue("DEPLOYMENT_STATUS");
                    // Codes outside 0 to 4 fall to default and leave no status key in the map, so
                    // that row's status cell later gets null.
                    switch (status) {
                        case 0:
                            devDetails.put("status", "Failure");
                            break;
                        case 1:
                            devDetails.put("status", "Inprogress");
                            break;
                        case 2:
                            devDetails.put("status", "Success");
                            break;
                        case 3:
                            devDetails.put("status", "Yet To Apply");
                            break;
                        case 4:
                            devDetails.put("status", "Not Applicable");
                            break;
                        default:
                            break;
                    }
                    // DateFormat.format accepts a Number as epoch milliseconds, which is how the
                    // numeric time columns are formatted with this pattern.
                    SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    devDetails.put("remarks", nwDepDS.getValue("REMARKS"));
                    if (nwDepDS.getValue("LAST_SCAN_TIME") != null) {
                        devDetails.put("lastScanTime", timestampFormat.format(nwDepDS.getValue("LAST_SCAN_TIME")));
                    }
                    else {
                        devDetails.put("lastScanTime", "--");
                    }
                    if (nwDepDS.getValue("LAST_SUCCESSFUL_SCAN") != null) {
                        // A null LAST_SUCCESSFUL_SCAN shows "--", while -1 shows a single "-". The
                        // cast to long requires the column value to be a Long.
                        devDetails.put("lastSuccessfulScan", ((long) nwDepDS.getValue("LAST_SUCCESSFUL_SCAN") == -1) ? "-" : timestampFormat.format(nwDepDS.getValue("LAST_SUCCESSFUL_SCAN")));
                    }
                    else {
                        devDetails.put("lastSuccessfulScan", "--");
                    }
                    devDetails.put("lastDeployedTime", timestampFormat.format(nwDepDS.getValue("LAST_DEPLOYMENT_TIME")));
                    depDevicesList.add(devDetails);
                }
            }
            catch (Exception e) {
                out.log(Level.WARNING, "Exception while finding devices list for deployment execution summary", e);
            }
            finally {
                // The DataSet is closed before the connection, and each close has its own try, so
                // a failure closing one still lets the other close.
                try {
                    if (nwDepDS != null) {
                        nwDepDS.close();
                    }
                }
                catch (SQLException e) {
                    out.log(Level.WARNING,"Exception while closing DataSet",e);
                }
                try {
                    if (conn != null) {
                        conn.close();
                    }
                }
                catch (SQLException e) {
                    out.log(Level.WARNING,"Exception while closing connection",e);
                }
            }
            
            // The heading combines two translated words separated by a space.
            addHeading(document, I18N.getMsg("dc.common.TARGET") + " " + I18N.getMsg("dc.common.DEFINITION"));
            PdfPTable pTable = new PdfPTable(2);
            
            float widthsTemp[] = new float[]{50f, 50f};
            pTable.setWidths(widthsTemp);
            // Both column titles are bold on the odd row colour, forming the first row of the
            // two-column target table.
            PdfPCell cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.config.definetarget.target_scope"), black_text_bold));
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            cell.setBorderColor(BLUE_BORDER);
            cell.setColspan(1);
            pTable.addCell(cell);
            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.config.definetarget.apply_to"), black_text_bold));
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            cell.setBorderColor(BLUE_BORDER);
            cell.setColspan(1);
            pTable.addCell(cell);
            
            Color colour = PDFUtil.WHITE;
            String newLineStr = "";
            // This builds a run of 100 spaces, used as the separator between the device list and
            // the group list inside the single applies-to cell.
            for (int i = 0; i < 100; i++) {
                newLineStr = newLineStr + " ";
            }
            Map targetDetails = (Map) taskDetails.get("targetScope");
            List branchOffices = (List) targetDetails.get("branchOffices");
            // Branch office names are joined with commas and no spaces.
            String branchOfficesStr = String.join(",", branchOffices);
            String devicesStr = "";
            List deviceNames = new ArrayList<>();
            // A non-empty redaction value replaces every device name with that value, one entry
            // per device, so the count is kept while the names are hidden.
            String redactStr = new PatchConfigUtil().getRedactValue();
            List devices = (List) targetDetails.get("deployedDevices");
            if ((redactStr != null) && (!redactStr.isEmpty())) {
                Iterator devicesItr = devices.iterator();
                while (devicesItr.hasNext()) {
                    devicesItr.next();
                    deviceNames.add(redactStr);
                }
            }
            else {
                Iterator devicesItr = devices.iterator();
                while (devicesItr.hasNext()) {
                    Map devInfoMap = (Map) devicesItr.next();
                    deviceNames.add(devInfoMap.get("deviceName"));
                }
            }
            // With no devices, devicesStr stays empty. Device names are joined with commas only
            // when the list has entries.
            if(devices.size() > 0) {
                devicesStr = String.join(",", deviceNames);
            }
            String deviceGroupsStr = "";
            String appliesTo = "";
            List deviceGroups = (List) targetDetails.get("cgNames");
            
            // These three tests cover devices only, devices plus groups, and groups only. When
            // both lists are empty, appliesTo stays empty. The cgNames list must be present
            // because its size is read in each test.
            if(devices.size() > 0 && deviceGroups.size() == 0) {
                appliesTo = I18N.getMsg("vmp.networkdevice.MANAGE_NETWORK_DEVICE") + ": " + devicesStr;
            }
            if(deviceGroups.size() > 0 && devices.size() > 0) {
                deviceGroupsStr = String.join(",", deviceGroups);
                appliesTo = I18N.getMsg("vmp.networkdevice.MANAGE_NETWORK_DEVICE") + ": " + devicesStr + newLineStr + I18N.getMsg("vmp.networkdevice.report.nwcg") + ": " + deviceGroupsStr;
            }
            if(devices.size() == 0 && deviceGroups.size() > 0) {
                deviceGroupsStr = String.join(",", deviceGroups);
                appliesTo = I18N.getMsg("vmp.networkdevice.report.nwcg") + ": " + deviceGroupsStr;
            }
            
            // The target table has one data row of two white cells, scope on the left and
            // applies-to on the right.
            pTable.addCell(setPCellRow(I18N.getMsg("vmp.networkdevice.remote_office") + ": " + branchOfficesStr, null, colour));
            pTable.addCell(setPCellRow(appliesTo, null, colour));
            
            pTable.setWidthPercentage(100f);
            pTable.setSpacingAfter(10f);
            document.add(pTable);
            
            addHeading(document, I18N.getMsg("vmp.nwd.dep.execution_status_summary"));
            
            // The status table has seven columns with relative widths summing to 100. The narrower
            // third column holds the status text.
            pTable = new PdfPTable(7);
            float widthsTemp1[] = new float[]{15f, 15f, 10f, 15f, 15f, 15f, 15f};
            pTable.setWidths(widthsTemp1);
            
            pTable.addCell(setPCellRowBold((I18N.getMsg("vmp.networkdevice.device_name")), 1, PDFUtil.oddrowcolor));
            pTable.addCell(setPCellRowBold((I18N.getMsg("vmp.networkdevice.remote_office")), 1, PDFUtil.oddrowcolor));
            pTable.addCell(setPCellRowBold((I18N.getMsg("vmp.networkdevice.status")), 1, PDFUtil.oddrowcolor));
            pTable.addCell(setPCellRowBold((I18N.getMsg("vmp.networkdevice.remarks")), 1, PDFUtil.oddrowcolor));
            pTable.addCell(setPCellRowBold((I18N.getMsg("dc.inv.views.common.Last_Scan_Time")), 1, PDFUtil.oddrowcolor));
            pTable.addCell(setPCellRowBold((I18N.getMsg("vmp.networkdevice.last_successful_scan")), 1, PDFUtil.oddrowcolor));
            pTable.addCell(setPCellRowBold((I18N.getMsg("vmp.common.last_deployed_time")), 1, PDFUtil.oddrowcolor));
            
            // i is incremented before the parity test, so the first device row is white, the
            // second odd, and so on.
            int i = 0;
            colour = PDFUtil.WHITE;
            Iterator i1 = depDevicesList.iterator();
            while (i1.hasNext()) {
                i++;
                colour = PDFUtil.WHITE;
                if (i % 2 == 0) {
                    colour = PDFUtil.oddrowcolor;
                }

                Map devDetailsMap = (Map) i1.next();
                // The redaction value applies here too, so each device name cell shows it instead
                // of the real name.
                if ((redactStr != null) && (!redactStr.isEmpty())) {
                    pTable.addCell(setPCellRow(redactStr, 1, colour));
                }
                else {
                    // Only the part before the first underscore is shown. For example,
                    // "core-sw_01" becomes "core-sw". A null name throws.
                    pTable.addCell(setPCellRow(((String) devDetailsMap.get("name")).split("_")[0], 1, colour));
                }
                pTable.addCell(setPCellRow((String) devDetailsMap.get("remoteOffice"), 1, colour));
                pTable.addCell(setPCellRow((String) devDetailsMap.get("status"), 1, colour));
                // Remarks are stored as message keys and translated when the cell is built.
                pTable.addCell(setPCellRow(I18N.getMsg(((String) devDetailsMap.get("remarks"))), 1, colour));
                pTable.addCell(setPCellRow((String) devDetailsMap.get("lastScanTime"), 1, colour));
                pTable.addCell(setPCellRow((String) devDetailsMap.get("lastSuccessfulScan"), 1, colour));
                pTable.addCell(setPCellRow((String) devDetailsMap.get("lastDeployedTime"), 1, colour));
            }
            
            pTable.setWidthPercentage(100f);
            pTable.setSpacingAfter(10f);
            document.add(pTable);
            
        } catch (Exception e) {
            // Catches failures after the query stage, such as a missing targetScope entry. Tables
            // added before the failure stay in the document.
            out.log(Level.SEVERE, "Network Device Deployment TargetDetails : Exception occured while setting Target data to PDF", e);
        }
        
    }

}
