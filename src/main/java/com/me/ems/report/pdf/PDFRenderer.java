package com.me.ems.report.pdf;

import java.util.HashMap;

/**
 * Writes a report's templates into a {@link PDF}. Implementations are loaded by class name and need a
 * no-argument constructor.
 */
public interface PDFRenderer {

    void renderPDF(PDF pdf, HashMap pdfData, HashMap pdfMeta) throws PDFException;
}
