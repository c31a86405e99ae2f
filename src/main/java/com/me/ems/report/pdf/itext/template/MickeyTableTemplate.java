/*
 * Builds a PDF table from a table view. init opens a database connection, fetches the view model
 * through the data provider, counts the exportable columns and creates a PdfPTable with that many
 * columns. beforeModelFetch styles and renders the header, then switches the default cell to body
 * styling. willRender marks the table incomplete and afterRender adds it to the document. The
 * connection and view context pass between these steps as template params, and flush or onError
 * closes the connection.
 */
package com.me.ems.report.pdf.itext.template;

import com.adventnet.client.components.table.web.TableIterator;
import com.adventnet.client.components.table.web.TableViewModel;
import com.adventnet.client.view.web.HttpReqWrapper;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.lowagie.text.pdf.PdfPTable;
import com.me.ems.report.pdf.PDFException;
import com.me.ems.report.pdf.PDFUtils;
import com.me.ems.report.pdf.itext.template.dataprovider.MickeyTableDataProvider;
import com.me.ems.report.pdf.itext.template.optionshandler.TableOptionsHandler;
import com.me.ems.report.pdf.itext.template.renderer.MickeyTableRenderer;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

public class MickeyTableTemplate extends PDFiTextTemplate {

    private static String sourceClass = MickeyTableTemplate.class.getName();

    private Logger logger;

    public MickeyTableTemplate() {
        this.logger = Logger.getLogger("ReportEngineLogger");
    }

    /**
     * Reads the column configuration named in the view's ACTableViewConfig and counts its
     * ACColumnConfiguration rows whose ISEXPORTABLE is false; init calls it only for logging.
     */
    public static int getTotalOfNonExportableColumns(ViewContext vc) throws Exception {
        DataObject viewConfigDO = vc.getModel().getViewConfiguration();
        Long columnConfigName_NO = (Long) viewConfigDO.getFirstValue("ACTableViewConfig", "COLUMNCONFIGLIST");//No i18n
        DataObject columnConfigDO = TableViewModel.getColumnConfigDO(columnConfigName_NO, viewConfigDO);
        Criteria c2 = new Criteria(Column.getColumn("ACColumnConfiguration", "ISEXPORTABLE"), Boolean.valueOf(false), QueryConstants.EQUAL);//No i18n
        Iterator<Row> rows = columnConfigDO.getRows("ACColumnConfiguration", c2);//No i18n
        int count = 0;
        // The iterator exposes no size, so rows are counted by walking it to the end.
        while (rows.hasNext()) {
            rows.next();
            count++;
        }
        return count;
    }

    public void init() throws Exception {
        HashMap templateConfig = this.getTemplateConfig();

        HashMap<String, Object> templateData = (HashMap)templateConfig.get("data");
        // Rejects a missing or empty data map before any connection is opened.
        if (templateData == null || templateData.isEmpty()) {
            throw new PDFException("Table data is null or empty");
        }

        String viewName = (String)templateData.get("viewName");
        this.addTemplateParam("viewName", viewName);

        Connection connection = null;
        // Stored under CONNECTION so that flush and onError, which run later, can find and close
        // it.
        connection = RelationalAPI.getInstance().getConnection();
        this.addTemplateParam("CONNECTION", connection);

        MickeyTableDataProvider mickeyTableDataProvider = (MickeyTableDataProvider) this.getTemplateDataProvider();
        ViewContext vc = (ViewContext) mickeyTableDataProvider.fetchModel(this.getViewContext(), this.getTemplateConfig());
        this.addTemplateParam("viewContext", vc);

        TableViewModel viewModel = (TableViewModel) vc.getViewModel();
        TableIterator tableIterator = viewModel.getNewTableIterator();


        // Only columns the transformer context marks exportable are counted, so with 8 columns of
        // which 2 are not exportable the table gets 6 columns.
        int columnCount = 0;
        while (tableIterator.nextColumn()) {
            if (viewModel.getTableTransformerContext().isExportable()) {
                columnCount++;
            }
        }

        // Logs the total, non-exportable and exportable counts so that a column mismatch can be
        // traced from the log.
        SyMLogger.info(logger, sourceClass, "init", "Total Column count of " + viewName + ": is " + tableIterator.getTotalColumns());//No i18n
        SyMLogger.info(logger, sourceClass, "init", "Total Non exportable Column count of " + viewName + ": is " + getTotalOfNonExportableColumns(vc));//No i18n
        SyMLogger.info(logger, sourceClass, "init", "Column count of " + viewName + ": is " + columnCount);//No i18n
        this.addTemplateParam("columnCount", Integer.valueOf(columnCount));//No i18n

        PdfPTable table = new PdfPTable(columnCount);

        this.setElement(table);
    }

    public void beforeModelFetch() throws Exception {
        MickeyTableRenderer tableRenderer = (MickeyTableRenderer) this.getTemplateRenderer();
        TableOptionsHandler tableOptionsHandler = (TableOptionsHandler) this.getTemplateOptionsHandler();

        PdfPTable table = (PdfPTable) this.getElement();
        ViewContext vc = (ViewContext)this.getTemplateParam("viewContext");
        // Header options are applied to the default cell before the header is rendered. Body
        // options then overwrite them, so body cells added later get body styling; applying them
        // in the other order would give the header body styling.
        tableOptionsHandler.applyHeaderCellOptions(table.getDefaultCell(), this.getTemplateConfig());
        tableRenderer.renderTableHeader(table, vc);
        tableOptionsHandler.applyBodyCellOptions(table.getDefaultCell(), this.getTemplateConfig());
    }

    public void willRender(Object model) throws Exception {
        PdfPTable table = (PdfPTable) this.getElement();
        // An incomplete PdfPTable lets iText write the rows added so far each time the table is
        // added to the document, instead of holding the whole table in memory.
        table.setComplete(false);
    }

    public void afterRender(Object model) throws Exception {
        // Runs after each render pass, so rows added since the last pass reach the document.
        this.getDocument().add(this.getElement());
    }

    public void flush() throws Exception {
        Connection connection = (Connection)this.getTemplateParam("CONNECTION");
        // The connection is closed first; the table is then marked complete, so the base flush
        // handles it as finished.
        connection.close();
        PdfPTable table = (PdfPTable)this.getElement();
        table.setComplete(true);
        super.flush();
    }

    public void onError(Exception ex) {
        // The base error handling runs first; a failure to close the connection is only logged,
        // not rethrown.
        super.onError(ex);
        Connection connection = (Connection)this.getTemplateParam("CONNECTION");
        try {
            connection.close();
        }
        catch (SQLException e) {
            SyMLogger.error(logger, sourceClass, "onError", "Exception in closing connection", (Throwable)e);//No i18n
        }
    }

    public HttpReqWrapper getRequestWrapper(String viewName) throws Exception {
        // The base path is "/" followed by the contextDIR system property.
        HttpReqWrapper httpReqWrapper = new HttpReqWrapper(new StringBuilder().append("/").append(System.getProperty("contextDIR")).toString());
        this.setRequestParameters(httpReqWrapper);
        // Set after the view params, so it replaces any view param of the same name.
        httpReqWrapper.setParameter("isExport", "true");//No i18n
        return httpReqWrapper;
    }

    public void setRequestParameters(HttpReqWrapper httpReqWrapper) {

        HashMap reportMeta = this.getViewContext().getPdfMeta();

        // A missing viewParams entry becomes an empty map, so no parameters are set; each value is
        // passed as its toString form.
        HashMap viewParams = (HashMap) PDFUtils.getOrDefault(reportMeta, "viewParams", new HashMap());//No i18n

        Iterator keysItr = viewParams.keySet().iterator();
        while (keysItr.hasNext()) {
            String key = (String) keysItr.next();
            Object value = viewParams.get(key);
            httpReqWrapper.setParameter(key, value.toString());
        }
    }
}
