package com.me.ems.report.pdf.helper;

import com.me.ems.report.pdf.PDFException;
import com.me.ems.report.pdf.PDFViewContext;

/**
 * Registers in the view context, by name, the fonts a PDF library's templates use.
 */
public interface FontLoader {

    void loadFonts(PDFViewContext viewContext) throws PDFException;
}
