package com.adventnet.sym.webclient.reports;

import java.util.LinkedHashMap;

/**
 * A titled block of a PDF report listing label and value pairs (sectionDetails, in order),
 * verticalColumnCount pairs to a row, with the relative widths of the label and value columns
 * (columnWidths) and the width of the block in percent of the page (sectionWidth, 100 when not
 * set).
 */
public class DCPdfVerticalSection {
    public String title;
    public int verticalColumnCount = 1;
    public LinkedHashMap sectionDetails;
    public float[] columnWidths;
    public float sectionWidth = 100f;
}
