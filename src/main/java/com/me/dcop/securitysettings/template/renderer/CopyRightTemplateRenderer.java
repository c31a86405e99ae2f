package com.me.dcop.securitysettings.template.renderer;

import com.adventnet.i18n.I18N;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfWriter;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.ems.report.pdf.PDFException;
import com.me.ems.report.pdf.itext.event.PDFEvent;
import com.me.ems.report.pdf.itext.template.renderer.TemplateRendererItext;

import java.awt.Color;
import java.io.File;

public class CopyRightTemplateRenderer extends TemplateRendererItext {

    @Override
    public void renderTemplate(Document document, PdfWriter writer, Element element, Object model) throws Exception{
        Rectangle rect = writer.getBoxSize("art");
        // The path is built from the "server.home" system property. If that property is unset,
        // string concatenation yields a path starting with "null".
        String latoFontPath = System.getProperty("server.home")+File.separator+"lib"+File.separator+"resources"+File.separator+"fonts"+File.separator+"lato"+File.separator+"Lato-Regular.ttf";
        BaseFont baseFont = FontFactory.getFont(latoFontPath).getBaseFont();
        Font font = new Font(baseFont, 8f, Font.NORMAL, Color.GRAY);
        Chunk copyrightTxt;
        if(SyMUtil.isOEMMigratedBuild()){
            copyrightTxt = new Chunk("\u00A9 2024 Acme Monitoring. All rights reserved.");
        } else {
            copyrightTxt = new Chunk("\u00A9 2024 Acme Corp. All rights reserved.");
        }
        copyrightTxt.setFont(font);
        try {
        // The text is centred at x = width/2 + 20 and y = bottom + 10. For a box 500 wide, the
        // centre is x = 270.
        ColumnText.showTextAligned(writer.getDirectContent(), Element.ALIGN_CENTER,
                    new Phrase(copyrightTxt),  ((rect.getWidth()/2)+20), rect.getBottom()+10, 0);
            // Four equal segments cover x = 0 to width + 80. For a box 515 wide, each segment is
            // 148.75 long and the last one ends at 595.
            float lineWidth = (rect.getWidth()+80)/4;
            PdfContentByte cb = writer.getDirectContent();
            // Each stroke is centred on y = 0, so half of the 10-point width falls below that
            // line.
            cb.setLineWidth(10f);
            cb.setRGBColorStroke(204,25,49);
            cb.moveTo(0, 0);
            cb.lineTo(lineWidth, 0);
            cb.stroke();

            cb.setRGBColorStroke(21,149,74);
            cb.moveTo(lineWidth, 0);
            cb.lineTo(lineWidth*2, 0);
            cb.stroke();

            cb.setRGBColorStroke(19,123,186);
            cb.moveTo(lineWidth*2, 0);
            cb.lineTo(lineWidth*3, 0);
            cb.stroke();

            cb.setRGBColorStroke(253,205,26);
            cb.moveTo(lineWidth*3, 0);
            cb.lineTo(lineWidth*4, 0);
            cb.stroke();

            //PdfEvent and footer
            PDFEvent pdfEvent = (PDFEvent) writer.getPageEvent();
            // The page number comes from the writer's page event, which is cast to PDFEvent. Any
            // other event type fails the cast.
            Font fontPgNo = new Font();
            fontPgNo.setColor(Color.BLACK);
            fontPgNo.setSize(8);
            Chunk pgNo = new Chunk("page: "+pdfEvent.getPageNumber(),fontPgNo);
            if(pdfEvent.getPageNumber()!=1) {
                ColumnText.showTextAligned(writer.getDirectContent(), Element.ALIGN_CENTER,
                        new Phrase(pgNo), ((rect.getRight() + 20) / 2), rect.getBottom() - 10, 0);
            }
            // fontPgNo is enlarged only after the page number has already been drawn, so the
            // number keeps size 8 and only the note uses size 10.
            if(pdfEvent.getPageNumber()==3) {
                fontPgNo.setSize(10);
                // The contact text is the I18N message for the value stored under "supportmailid"
                // in ProductUrlLoader. It is drawn left-aligned at x = 40, 100 points above the
                // box bottom.
                Chunk note = new Chunk("Note: For any queries please contact " + I18N.getMsg(ProductUrlLoader.getInstance().getValue("supportmailid")));
                note.setFont(fontPgNo);
                ColumnText.showTextAligned(writer.getDirectContent(), Element.ALIGN_LEFT,
                        new Phrase(note), 40, rect.getBottom() + 100, 0);
            }
        } catch (Exception e) {
            // Exceptions from loading the font before the try block are not wrapped and propagate
            // unchanged.
            throw new PDFException("Exception in Copy Right Footer template", e);
        }
    }
}
