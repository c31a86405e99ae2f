/*
 * Styles an iText Paragraph from template options: a font looked up by name in the view context,
 * its color and size, leading, alignment, indents and spacing. Each value is a string with a
 * default for a missing key, parsed to a number before it is applied.
 */
package com.me.ems.report.pdf.itext.template.optionshandler;

import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.me.ems.report.pdf.PDFUtils;
import com.me.ems.report.pdf.PDFViewContext;

import java.util.HashMap;

public class ParagraphOptionsHandler extends TemplateOptionsHandlerItext {

    public void applyTemplateOptions(Element element, HashMap templateConfig, HashMap extraParams) throws Exception {

        Paragraph paragraph = (Paragraph) element;
        HashMap options = (HashMap) PDFUtils.getOrDefault(templateConfig, "options", new HashMap());//No i18n

        // When options is missing or empty, the template config itself is used as the options map,
        // so the keys may sit at its top level.
        if (options.size() < 1) {
            options = templateConfig;
        }

        String fontName = (String) PDFUtils.getOrDefault(options, "font", "Paragraph");//Default font name set to paragraph // No i18n
        String fontColorRGB = (String) PDFUtils.getOrDefault(options, "fontcolor", "rgb(0,0,0)");//No i18n
        String fontSize = (String) PDFUtils.getOrDefault(options, "fontsize", "15");//No i18n
        String alignment = (String) PDFUtils.getOrDefault(options, "alignment", "left");//No i18n
        String leftIndent = (String) PDFUtils.getOrDefault(options, "leftIndent", "10");//No i18n
        String rightIndent = (String) PDFUtils.getOrDefault(options, "rightIndent", "0");//No i18n
        String firstLineIndent = (String) PDFUtils.getOrDefault(options, "firstLineIndent", "20");//No i18n
        String paddingTop = (String) PDFUtils.getOrDefault(options, "paddingTop", "0");//No i18n
        String paddingBottom = (String) PDFUtils.getOrDefault(options, "paddingBottom", "5");//No i18n
        String lineSpace = (String) PDFUtils.getOrDefault(options, "lineSpace", "20");//No i18n

        PDFViewContext viewContext = this.getPdfTemplate().getViewContext();
        // The named font is fetched from the view context, and its color and size are set on that
        // object before it is given to the paragraph.
        Font font = (Font) viewContext.getFont(fontName);

        // Strips the rgb( ) wrapper so "rgb(12, 34, 56)" becomes "12, 34, 56", which is split into
        // three parts that are trimmed and parsed; fewer than three parts throws
        // ArrayIndexOutOfBoundsException.
        fontColorRGB = fontColorRGB.replace("rgb(", "").replace(")", "");
        String[] fontColorRGBArray = fontColorRGB.split(",");

        int red = Integer.parseInt(fontColorRGBArray[0].trim());
        int green = Integer.parseInt(fontColorRGBArray[1].trim());
        int blue = Integer.parseInt(fontColorRGBArray[2].trim());

        font.setColor(red, green, blue);
        font.setSize(Float.parseFloat(fontSize));
        paragraph.setFont(font);

        // Leading is the line spacing in points, 20 by default against the 15-point default font
        // size.
        paragraph.setLeading(Float.parseFloat(lineSpace));
        paragraph.setAlignment(getAlignmentValue(alignment));
        paragraph.setIndentationLeft(Float.parseFloat(leftIndent));
        paragraph.setIndentationRight(Float.parseFloat(rightIndent));
        paragraph.setFirstLineIndent(Float.parseFloat(firstLineIndent));
        paragraph.setSpacingBefore(Float.parseFloat(paddingTop));
        paragraph.setSpacingAfter(Float.parseFloat(paddingBottom));
    }
}
