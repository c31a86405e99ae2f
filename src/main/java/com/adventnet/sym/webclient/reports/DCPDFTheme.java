package com.adventnet.sym.webclient.reports;

import com.lowagie.text.Font;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.FontSelector;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The fonts text of a PDF is set in: the report font (PDFUtil) first, then every TrueType font
 * shipped under fonts/ of the server home, so that text in other scripts still finds a font that
 * has its characters. getSelector().process(text) gives the text as a phrase in those fonts.
 */
public class DCPDFTheme {

    private static Logger logger = Logger.getLogger("PDFLogger");

    private static final float FONT_SIZE = 9.0F;

    private FontSelector selector;

    /** Builds the font selector once; later calls keep it. */
    public synchronized void includeFonts() {
        if (selector != null) {
            return;
        }
        FontSelector fontSelector = new FontSelector();
        fontSelector.addFont(new Font(PDFUtil.getBaseFontForLocale(), FONT_SIZE));
        File[] fontFiles = new File(SyMUtil.getServerHomeDir(), "fonts").listFiles((dir, name) -> name.toLowerCase().endsWith(".ttf"));
        if (fontFiles != null) {
            Arrays.sort(fontFiles);
            for (File fontFile : fontFiles) {
                try {
                    fontSelector.addFont(new Font(BaseFont.createFont(fontFile.getAbsolutePath(), BaseFont.IDENTITY_H, BaseFont.EMBEDDED), FONT_SIZE));
                } catch (Exception ex) {
                    logger.log(Level.WARNING, "The font " + fontFile + " cannot be loaded", ex);
                }
            }
        }
        selector = fontSelector;
    }

    public FontSelector getSelector() {
        includeFonts();
        return selector;
    }
}
