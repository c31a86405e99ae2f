/*
 * Writes the current page number in the footer. The number comes from the writer's page event and
 * is drawn in a grey, bold, 25-point Lato font loaded from the server's font folder. It is drawn
 * directly onto the page content near the bottom-right corner of the art box, so it does not flow
 * with the document's other elements.
 */
package com.me.ems.report.pdf.itext.template.renderer;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.draw.DottedLineSeparator;
import com.me.ems.report.pdf.PDFException;
import com.me.ems.report.pdf.itext.event.PDFEvent;

import java.io.File;

public class FooterTemplateRenderer extends TemplateRendererItext {

    @Override
    public void renderTemplate(Document document, PdfWriter pdfWriter, Element root, Object model) throws Exception {

        // The writer must have an art box defined, since its right and bottom edges place the
        // number.
        Rectangle footerRect = pdfWriter.getBoxSize("art");

        DottedLineSeparator dottedLine = new DottedLineSeparator();
        dottedLine.setLineWidth(0.01f);
        dottedLine.setGap(1);

        final String latoRegularFile = System.getProperty("server.home") + File.separator
            + "lib" + File.separator
            + "resources" + File.separator
            + "fonts" + File.separator
            + "lato" + File.separator
            + "Lato-Regular.ttf";
        
        Font latoReg = new Font( FontFactory.getFont(latoRegularFile).getBaseFont(),  25 ,Font.BOLD);
        
        latoReg.setColor(130, 130, 130);
        // The writer's page event must be a PDFEvent, because that event supplies the page number.
        PDFEvent pdfEvent = (PDFEvent) pdfWriter.getPageEvent();

        Chunk pgNoChunk = new Chunk(String.valueOf(pdfEvent.getPageNumber()));
        Chunk line = new Chunk(dottedLine, footerRect.getRight());
        pgNoChunk.setFont(latoReg);
        try {
            // With ALIGN_RIGHT the x coordinate marks where the text ends. For example, an art box
            // with right edge 550 and bottom 40 puts the number's end at x 570 on baseline y 30,
            // just outside the box.
            ColumnText.showTextAligned(pdfWriter.getDirectContent(),
                Element.ALIGN_RIGHT,
                new Phrase(pgNoChunk),
                footerRect.getRight() + 20, footerRect.getBottom() - 10, 0);
        }
        catch (Exception ex) {
            throw new PDFException("Exception in Footer template", ex);
        }
    }
}
