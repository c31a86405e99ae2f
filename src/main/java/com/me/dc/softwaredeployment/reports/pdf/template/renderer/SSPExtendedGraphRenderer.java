/*
 * Writes only the chart templates whose config title and matching flag in the view's shared PDF
 * data say they should appear. It walks the parent template's children in order and calls
 * writeToDocument on each match. Children with any other title are never written here.
 */
package com.me.dc.softwaredeployment.reports.pdf.template.renderer;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.pdf.PdfWriter;
import com.me.ems.report.pdf.itext.template.PDFiTextTemplate;
import com.me.ems.report.pdf.itext.template.renderer.ChapterTemplateRenderer;
import com.me.ems.report.pdf.template.PDFTemplate;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;

public class SSPExtendedGraphRenderer extends ChapterTemplateRenderer  {

    @Override
    public void renderTemplate(Document document, PdfWriter pdfWriter, Element rootElement, Object model) throws Exception {
        PDFiTextTemplate parentTemplate = this.getPdfTemplate();
        // pdfData is the view-wide map that also holds the show flags read by the master renderer,
        // so both renderers decide from the same values.
        HashMap pdfData = this.getPdfTemplate().getViewContext().getPdfData();
        LinkedList<PDFTemplate> templateChildList = parentTemplate.getChildTemplates();
        ListIterator<PDFTemplate> childTemplateIterator = templateChildList.listIterator();
        while(childTemplateIterator.hasNext()){
            PDFTemplate childTemplate = childTemplateIterator.next();
            Object childTitleObj = childTemplate.getTemplateConfig().get("title");
            // A child with no "title" gets an empty string, which matches none of the keys below,
            // so that child is skipped.
            String childTitle = childTitleObj != null ? (String)childTitleObj : "";
            // Three titles share the remote-office flag. A flag counts only if its key exists and
            // its value's text parses as true, case-insensitively: "TRUE" enables the chart, while
            // "yes" or "1" leaves it false.
            Boolean remoteOfficeCondition = (childTitle.equalsIgnoreCase("dc.sd.ssp.dashboard.roi_of_office")        ||
                    childTitle.equalsIgnoreCase("dc.sd.ssp.dashboard.total_installed_user")     ||
                    childTitle.equalsIgnoreCase("dc.sd.ssp.dashboard.total_installed_pack"))    &&
                    pdfData.containsKey("showRemoteOfficeGraphsView")         &&
                    Boolean.parseBoolean(pdfData.get("showRemoteOfficeGraphsView").toString());
            Boolean mostInstalledUsersCondition = 	childTitle.equalsIgnoreCase("dc.sd.ssp.dashboard.most_installations")   &&
                    pdfData.containsKey("showMostInstalledUsersView")   &&
                    Boolean.parseBoolean(pdfData.get("showMostInstalledUsersView").toString());
            Boolean mostInstalledPackagesCondition = childTitle.equalsIgnoreCase("dc.sd.ssp.dashboard.frequent_install_pack")    &&
                    pdfData.containsKey("showMostInstalledPackagesView")  &&
                    Boolean.parseBoolean(pdfData.get("showMostInstalledPackagesView").toString());

            // Each child is written at most once, even if several conditions hold, and matching
            // children keep their list order in the output.
            if(remoteOfficeCondition || mostInstalledUsersCondition || mostInstalledPackagesCondition) {
                childTemplate.writeToDocument();
            }
        }
    }
}
