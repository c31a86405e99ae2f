/*
 * Styles an iText table and its cells from the template's "options" map, and hands the resulting
 * fonts to the renderer through template params. applyTemplateOptions sets the table's width and
 * spacing. The header and body methods share applyCellOptions, which sets alignment, padding and
 * background on a cell. It also builds a font from a registered one plus size and color overrides.
 * Each call overwrites the kept font param, so the value left is the one from the last cell
 * styled.
 */
package com.me.ems.report.pdf.itext.template.optionshandler;

import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.me.ems.report.pdf.PDFUtils;
import com.me.ems.report.pdf.itext.PDFConstants;

import java.util.HashMap;

/**
 * Options of a table template. The table takes "width" (percent, default 100), "paddingTop" and
 * "paddingBottom"; its header and body cells take the maps under "header" and "body" in the
 * options: "font" (default TableHeaderCell / TableBodyCell), "fontsize", "fontcolor" ("r,g,b"),
 * "backgroundColor" ("r,g,b"), "horizontalAlignment", "verticalAlignment" and the paddings. The
 * fonts are kept as the template params "headerFont" and "bodyFont" for the renderer.
 */
public class TableOptionsHandler extends TemplateOptionsHandlerItext {

    @Override
    public void applyTemplateOptions(Element element, HashMap templateConfig, HashMap extraParams) throws Exception {
        PdfPTable table = (PdfPTable) element;
        HashMap options = (HashMap) PDFUtils.getOrDefault(templateConfig, "options", new HashMap());
        // Values must be strings here, since a number in the options fails the cast. Example:
        // width "80" with no paddings gives 80 percent and 5 points of spacing above and below.
        table.setWidthPercentage(Float.parseFloat((String) PDFUtils.getOrDefault(options, PDFConstants.WIDTH, "100")));
        table.setSpacingBefore(Float.parseFloat((String) PDFUtils.getOrDefault(options, PDFConstants.PADDING_TOP, "5")));
        table.setSpacingAfter(Float.parseFloat((String) PDFUtils.getOrDefault(options, PDFConstants.PADDING_BOTTOM, "5")));
    }

    public void applyHeaderCellOptions(PdfPCell cell, HashMap templateConfig) throws Exception {
        Font font = this.applyCellOptions(cell, templateConfig, "header", "TableHeaderCell");
        this.getPdfTemplate().addTemplateParam("headerFont", font);
    }

    public void applyBodyCellOptions(PdfPCell cell, HashMap templateConfig) throws Exception {
        Font font = this.applyCellOptions(cell, templateConfig, "body", "TableBodyCell");
        this.getPdfTemplate().addTemplateParam("bodyFont", font);
    }

    private Font applyCellOptions(PdfPCell cell, HashMap templateConfig, String part, String defaultFont) {
        HashMap options = (HashMap) PDFUtils.getOrDefault(templateConfig, "options", new HashMap());
        HashMap cellOptions = (HashMap) PDFUtils.getOrDefault(options, part, new HashMap());

        // Horizontal alignment defaults to left and vertical to middle; getAlignmentValue maps any
        // unrecognised string to left.
        cell.setHorizontalAlignment(this.getAlignmentValue((String) PDFUtils.getOrDefault(cellOptions, PDFConstants.HORIZONTAL_ALIGNMENT, PDFConstants.LEFT)));
        cell.setVerticalAlignment(this.getAlignmentValue((String) PDFUtils.getOrDefault(cellOptions, PDFConstants.VERTICAL_ALIGNMENT, PDFConstants.MIDDLE)));
        // Each padding defaults to 4 points on its own, so setting only "paddingTop" keeps 4 on
        // the other sides.
        cell.setPaddingLeft(Float.parseFloat((String) PDFUtils.getOrDefault(cellOptions, PDFConstants.PADDING_LEFT, "4")));
        cell.setPaddingRight(Float.parseFloat((String) PDFUtils.getOrDefault(cellOptions, PDFConstants.PADDING_RIGHT, "4")));
        cell.setPaddingTop(Float.parseFloat((String) PDFUtils.getOrDefault(cellOptions, PDFConstants.PADDING_TOP, "4")));
        cell.setPaddingBottom(Float.parseFloat((String) PDFUtils.getOrDefault(cellOptions, PDFConstants.PADDING_BOTTOM, "4")));
        // No background is set unless given. "230,230,230" splits into three parts that
        // getBaseColor trims and parses; fewer than three parts throw.
        if (cellOptions.get(PDFConstants.BACKGROUND_COLOR) != null) {
            cell.setBackgroundColor(this.getBaseColor(((String) cellOptions.get(PDFConstants.BACKGROUND_COLOR)).split(",")));
        }

        String fontName = (String) PDFUtils.getOrDefault(cellOptions, PDFConstants.FONT, defaultFont);
        // Fonts come by name from the view context, where the font loader registered them; an
        // unknown name yields a default iText Font.
        Font font = (Font) this.getPdfTemplate().getViewContext().getFont(fontName);
        // Copying the registered font keeps this cell's size and color overrides from changing the
        // shared font that other cells and tables use.
        font = font == null ? new Font() : new Font(font);
        if (cellOptions.get(PDFConstants.FONTSIZE) != null) {
            // Example: fontsize "9" with fontcolor "0,0,128" gives a 9-point copy colored (0, 0,
            // 128).
            font.setSize(Float.parseFloat((String) cellOptions.get(PDFConstants.FONTSIZE)));
        }
        if (cellOptions.get(PDFConstants.FONTCOLOR) != null) {
            font.setColor(this.getBaseColor(((String) cellOptions.get(PDFConstants.FONTCOLOR)).split(",")));
        }
        return font;
    }
}
