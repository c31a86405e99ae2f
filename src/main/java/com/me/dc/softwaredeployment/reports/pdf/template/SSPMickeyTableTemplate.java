/*
 * Sets up a PDF table for an SSP report view. init reads viewName from the config's data map and
 * stores it, along with a database connection, as template params. It then has
 * SSPMickeyTableDataProvider build the view context and creates an iText PdfPTable with one column
 * per exportable view column. The provider reads viewName and CONNECTION back from these params,
 * so both must be stored before fetchModel is called.
 */
package com.me.dc.softwaredeployment.reports.pdf.template;

import com.adventnet.client.components.table.web.TableIterator;
import com.adventnet.client.components.table.web.TableViewModel;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.lowagie.text.pdf.PdfPTable;
import com.me.dc.softwaredeployment.reports.pdf.template.dataprovider.SSPMickeyTableDataProvider;
import com.me.ems.report.pdf.PDFException;
import com.me.ems.report.pdf.itext.template.MickeyTableTemplate;

import java.util.HashMap;

public class SSPMickeyTableTemplate extends MickeyTableTemplate {

    @Override
    public void init() throws Exception {
        HashMap templateConfig = this.getTemplateConfig();
        HashMap templateData = (HashMap) templateConfig.get("data");
        // A missing or empty data map stops init before any connection is taken.
        if (templateData == null || templateData.isEmpty()) {
            throw new PDFException("Table data is null or empty");
        }
        String viewName = (String) (templateData.get("viewName"));
        addTemplateParam("viewName", viewName);
        addTemplateParam("CONNECTION", RelationalAPI.getInstance().getConnection());

        SSPMickeyTableDataProvider tableDataProvider = (SSPMickeyTableDataProvider) getTemplateDataProvider();
        // On a first init the viewContext param is not yet stored, so the provider builds a new
        // context instead of returning a stored one.
        ViewContext vc = (ViewContext) tableDataProvider.fetchModel(getViewContext(), getTemplateConfig());
        addTemplateParam("viewContext", vc);

        TableViewModel viewModel = (TableViewModel) vc.getViewModel();
        TableIterator tableIterator = viewModel.getNewTableIterator();
        tableIterator.reset();
        // Non-exportable columns are left out of the width; for example, 9 columns with 2
        // non-exportable give a 7-column table.
        int columnCount = tableIterator.getTotalColumns() - MickeyTableTemplate.getTotalOfNonExportableColumns(vc);
        addTemplateParam("columnCount", columnCount);

        PdfPTable table = new PdfPTable(columnCount);
        setElement(table);
    }

}
