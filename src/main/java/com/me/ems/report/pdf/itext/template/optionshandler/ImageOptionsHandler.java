/*
 * Applies layout options from the config's options map to an iText Image: absolute position,
 * spacing, alignment, indents, size and border. Each option is read as a string, with a default
 * for any missing key, and parsed to a number before use.
 */
package com.me.ems.report.pdf.itext.template.optionshandler;

import com.lowagie.text.Element;
import com.lowagie.text.Image;
import com.me.ems.report.pdf.PDFUtils;

import java.util.HashMap;

public class ImageOptionsHandler extends TemplateOptionsHandlerItext {
    public void applyTemplateOptions(Element element, HashMap templateConfig, HashMap extraParams)  throws Exception{
        HashMap options = (HashMap) PDFUtils.getOrDefault(templateConfig, "options", new HashMap());//No i18n

        Image image = (Image) element;

        String alignment = (String) PDFUtils.getOrDefault(options, "alignment", "center");//No i18n
        String leftIndent = (String) PDFUtils.getOrDefault(options, "leftIndent", "0");//No i18n
        String rightIndent = (String) PDFUtils.getOrDefault(options, "rightIndent", "0");//No i18n
        String paddingTop = (String) PDFUtils.getOrDefault(options, "paddingTop", "5");//No i18n
        String paddingBottom = (String) PDFUtils.getOrDefault(options, "paddingBottom", "5");//No i18n

        String borderWidth = (String) PDFUtils.getOrDefault(options, "borderWidth", "0");//No i18n
        // Border color is a comma-separated RGB string such as "255,255,255", split into parts for
        // getBaseColor.
        String borderColor = (String) PDFUtils.getOrDefault(options, "borderColor", "255,255,255");//No i18n
        String[] borderColorRGB = borderColor.split(",");

        String height = (String) PDFUtils.getOrDefault(options, "height", "380");//No i18n
        String width = (String) PDFUtils.getOrDefault(options, "width", "450");//No i18n

        // The absolute position is set only when both coordinates are given; one alone is ignored.
        if (options.containsKey("absoluteX") && options.containsKey("absoluteY")) {
            // A non-numeric value here, or in any option parsed below, throws
            // NumberFormatException out of this method.
            float absoluteX = Float.parseFloat((String) options.get("absoluteX"));//No i18n
            float absoluteY = Float.parseFloat((String) options.get("absoluteY"));//No i18n
            image.setAbsolutePosition(absoluteX, absoluteY);
        }

        image.setSpacingBefore(Float.parseFloat(paddingTop));
        image.setSpacingAfter(Float.parseFloat(paddingBottom));

        image.setAlignment(getAlignmentValue(alignment));

        image.setIndentationLeft(Float.parseFloat(leftIndent));
        image.setIndentationRight(Float.parseFloat(rightIndent));

        // scaleToFit keeps the aspect ratio inside width by height; a 900x600 image with the
        // defaults 450 and 380 scales by min(0.5, 0.63) to 450x300.
        image.scaleToFit(Float.parseFloat(width), Float.parseFloat(height));
        image.setBorder(15);
        image.setBorderWidth(Float.parseFloat(borderWidth));
        image.setBorderColor(getBaseColor(borderColorRGB));
    }
}
