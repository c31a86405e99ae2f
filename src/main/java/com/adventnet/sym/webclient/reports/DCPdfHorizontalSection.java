package com.adventnet.sym.webclient.reports;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * A table section of a PDF report (DCPdfDocument.addHorizontalPdfSection): its title, its columns
 * (columnDetails, the values are the header texts in order), the headers of the columns that hold
 * dates, and its rows (valuesList, each a list of values by column position).
 */
public class DCPdfHorizontalSection {
    public String title;
    public LinkedHashMap columnDetails;
    public ArrayList dateColumns;
    public ArrayList valuesList;
}
