/*
 * Draws the page header of a PDF report: an optional logo at the top-left of the writer's "art"
 * box, a light grey rule across the page, and a small grey right-aligned "Generated on" line. The
 * model must be a HashMap. Its "imgPath" entry turns the logo on, and "imgUrl" makes the logo
 * clickable. IOException and DocumentException are rethrown as PDFException.
 */
package com.me.dcop.securitysettings.template.renderer;

import com.adventnet.sym.server.util.SyMUtil;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfAction;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfWriter;
import com.me.ems.report.pdf.PDFException;
import com.me.ems.report.pdf.itext.template.renderer.TemplateRendererItext;

import java.awt.Color;
import java.io.IOException;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;

public class SecuritySummaryHeaderRenderer extends TemplateRendererItext {

    @Override
    public void renderTemplate(Document document, PdfWriter writer, Element element, Object model) throws Exception {
        // The art box anchors the logo and its link area, and its height and width place the rule.
        Rectangle rect = writer.getBoxSize("art");
        HashMap data = (HashMap) model;
        try {
            String image = (String) data.get("imgPath");
            String imageOnClickUrl = (String) data.get("imgUrl");
            PdfContentByte contentByte = null;
            if (image != null) {
                contentByte = writer.getDirectContent();
                Image logo = Image.getInstance(image);
                if(imageOnClickUrl!=null) {
                    PdfAction action = new PdfAction(new URL(imageOnClickUrl));
                    // The link area runs from the art-box left to left + 120, and from 15 below the
                    // art-box top to 25 above it, covering the drawn logo.
                    contentByte.setAction(action, rect.getLeft(), rect.getTop() - 15, rect.getLeft() + 120, rect.getTop() + 25);
                }
                // This transform scales the logo to 120 by 40 points with its bottom-left corner
                // at top - 15, so it covers top - 15 to top + 25 and matches the link rectangle.
                contentByte.addImage(logo, 120f, 0f, 0f, 40f, rect.getLeft(), rect.getTop() - 15);
            }
            //Header Template
            float lineWidth = rect.getWidth()+80;
            PdfContentByte cb = writer.getDirectContent();
            cb.setLineWidth(1f);
            cb.setRGBColorStroke(237,234,234);
            // The rule sits at art-box height + 10 and runs 80 points past its width; with height
            // 700 and width 500 it spans x 0 to 580 at y 710.
            cb.moveTo(0, rect.getHeight()+10);
            cb.lineTo(lineWidth, rect.getHeight()+10);
            cb.stroke();
            // The time zone in parentheses is the ID of the JVM default zone.
            String generatedOn = "Generated on - "+SyMUtil.getCurrentTimeWithDate()+"("+ Calendar.getInstance().getTimeZone().getID()+")";
            Font font = new Font();
            font.setColor(Color.GRAY);
            font.setSize(8);
            Paragraph generatedTimeLabel = new Paragraph(generatedOn,font);
            generatedTimeLabel.setAlignment(Paragraph.ALIGN_RIGHT);
            // Negative spacing of 15 before and after shrinks the vertical gap around the label.
            generatedTimeLabel.setSpacingBefore(-15);
            generatedTimeLabel.setSpacingAfter(-15);
            document.add(generatedTimeLabel);
        } catch (IOException e) {
            throw new PDFException("IOException in Header Template", e);
        } catch (DocumentException e) {
            throw new PDFException("Document Exception in header template", e);
        }
    }
}
