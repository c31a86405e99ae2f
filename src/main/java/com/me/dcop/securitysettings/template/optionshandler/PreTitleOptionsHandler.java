/*
 * Styles a paragraph's font and layout from template settings. Settings are read from the config's
 * "options" map, or from the config itself when that map is missing or empty. Each setting is a
 * string with a default and is parsed to a number where needed. The font comes from the template's
 * view context and is recoloured and resized before it is set on the paragraph.
 */
package com.me.dcop.securitysettings.template.optionshandler;

import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.me.ems.report.pdf.PDFUtils;
import com.me.ems.report.pdf.PDFViewContext;
import com.me.ems.report.pdf.itext.template.optionshandler.TemplateOptionsHandlerItext;

import java.util.HashMap;

public class PreTitleOptionsHandler extends TemplateOptionsHandlerItext {

    @Override
    public void applyTemplateOptions(Element element, HashMap templateConfig, HashMap extraParams) throws Exception {
        Paragraph paragraph = (Paragraph) element;
        HashMap options = (HashMap) PDFUtils.getOrDefault(templateConfig, "options", new HashMap<>());
        // An absent or empty "options" entry means keys such as "font" and "fontsize" are looked
        // up directly at the top level of templateConfig.
        if(options.size()<1) {
            options = templateConfig;
        }
        String fontName = (String) PDFUtils.getOrDefault(options, "font", "Paragraph");
        String alignment = (String) PDFUtils.getOrDefault(options, "alignment", "left");
        String paddingTop = (String) PDFUtils.getOrDefault(options, "paddingTop", "0");
        String paddingBottom = (String) PDFUtils.getOrDefault(options, "paddingBottom", "5");
        String indentLeft = (String) PDFUtils.getOrDefault(options, "leftIndent", "5");
        String lineSpace = (String) PDFUtils.getOrDefault(options, "lineSpace", "20");
        String fontSize = (String) PDFUtils.getOrDefault(options, "fontsize", "15");
        String fontColorRGB = (String) PDFUtils.getOrDefault(options, "fontcolor", "rgb(0,0,0)");
        // "rgb(12, 34, 56)" becomes "12, 34, 56" and splits into three trimmed parts. A value
        // without at least three comma-separated integers throws here rather than falling back to
        // black.
        fontColorRGB = fontColorRGB.replace("rgb(","").replace(")","");
        String[] fontColorRGBArray =  fontColorRGB.split(",");
        int red = Integer.parseInt(fontColorRGBArray[0].trim());
        int green = Integer.parseInt(fontColorRGBArray[1].trim());
        int blue = Integer.parseInt(fontColorRGBArray[2].trim());

        PDFViewContext viewContext = this.getPdfTemplate().getViewContext();

        // The font returned by the view context is changed in place by the two calls below, and
        // then handed to the paragraph.
        Font font = (Font) ((PDFViewContext<Font>)viewContext).getFont(fontName);
        font.setColor(red, green, blue);
        font.setSize(Float.parseFloat(fontSize));
        paragraph.setFont(font);

        // Leading, spacing and indent are in points. With the defaults, lines sit 20 apart, with 0
        // before, 5 after and a 5 left indent.
        paragraph.setLeading(Float.parseFloat(lineSpace));
        paragraph.setAlignment(getAlignmentValue(alignment));
        paragraph.setSpacingBefore(Float.parseFloat(paddingTop));
        paragraph.setSpacingAfter(Float.parseFloat(paddingBottom));
        paragraph.setIndentationLeft(Float.parseFloat(indentLeft));
    }
}
