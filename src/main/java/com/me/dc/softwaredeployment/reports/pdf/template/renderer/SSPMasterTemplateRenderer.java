package com.me.dc.softwaredeployment.reports.pdf.template.renderer;

import com.adventnet.sym.webclient.reports.PDFUtil;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.me.ems.report.pdf.itext.template.renderer.MasterTemplateRenderer;
import com.me.ems.report.pdf.template.PDFTemplate;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;

public class SSPMasterTemplateRenderer extends MasterTemplateRenderer{

    @Override
    public void renderTemplate(Document document, PdfWriter pdfWriter, Element rootElement, Object model) throws Exception {
        PDFTemplate parentTemplate = this.getPdfTemplate();
        HashMap pdfData = this.getPdfTemplate().getViewContext().getPdfData();
        LinkedList<PDFTemplate> templateChildList = parentTemplate.getChildTemplates();
        ListIterator<PDFTemplate> childTemplateIterator = templateChildList.listIterator();
        while(childTemplateIterator.hasNext()){
            PDFTemplate childTemplate = childTemplateIterator.next();
            String templateType = childTemplate.getTemplateType();
            // The type is compared case-sensitively, so only exactly "TOC" and "chapter" take the
            // special paths.
            if(templateType.equals("TOC")) {
                this.setUpTOC(childTemplate);
            }
            else if(templateType.equals("chapter")) {
                Object childTitleObj = childTemplate.getTemplateConfig().get("title");
                String childTitle = childTitleObj != null ? (String)childTitleObj : "";
                // This gate uses the same three flags that decide which graph templates
                // SSPExtendedGraphRenderer writes. With all three false or absent, the chapter is
                // left out entirely.
                if(childTitle.equalsIgnoreCase("dc.sd.ssp.dashboard.extended_graphs")) {
                    // A flag is true only if its key is present and its value's text parses as
                    // true.
                    Boolean showRemoteOfficeGraphsView = pdfData.containsKey("showRemoteOfficeGraphsView") &&
                            Boolean.parseBoolean(pdfData.get("showRemoteOfficeGraphsView").toString());
                    Boolean showMostInstalledUsersView = pdfData.containsKey("showMostInstalledUsersView") &&
                            Boolean.parseBoolean(pdfData.get("showMostInstalledUsersView").toString());
                    Boolean showMostInstalledPackagesView = pdfData.containsKey("showMostInstalledPackagesView") &&
                            Boolean.parseBoolean(pdfData.get("showMostInstalledPackagesView").toString());
                    if(showRemoteOfficeGraphsView || showMostInstalledUsersView || showMostInstalledPackagesView) {
                        childTemplate.writeToDocument();
                    }
                }
                else {
                    childTemplate.writeToDocument();
                }
            }
            else{
                // Children of any other type are written unconditionally, in list order.
                childTemplate.writeToDocument();
            }
        }

        //Product Credits
        String conf = PDFUtil.getCopyrightString();
        // The credits table is added after the loop, so it follows the last written child.
        PdfPTable table = new PdfPTable(1);
        table.setWidthPercentage(100);
        // Zero padding on the default cell is paired with an explicit cell below that sets its own
        // top padding, white background and no border.
        table.getDefaultCell().setPadding(0f);
        PdfPCell dataCell = new PdfPCell(new Phrase(conf, PDFUtil.copyright_text));
        dataCell.setPaddingTop(10.0f);
        dataCell.setBackgroundColor(PDFUtil.WHITE);
        dataCell.setBorder(Rectangle.NO_BORDER);
        dataCell.setVerticalAlignment(Element.ALIGN_BOTTOM);
        dataCell.setHorizontalAlignment(Element.ALIGN_CENTER);
        table.addCell(dataCell);
        document.add(table);
    }

}
