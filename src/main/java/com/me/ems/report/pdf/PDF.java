package com.me.ems.report.pdf;

import java.util.HashMap;

/**
 * A PDF document of one PDF library, configured from the report's data and meta data before a
 * {@link PDFRenderer} writes the templates into it. Implementations are loaded by class name and need a
 * no-argument constructor.
 */
public interface PDF {

    void addPDFProperties(HashMap pdfData, HashMap pdfMeta) throws PDFException;
}
