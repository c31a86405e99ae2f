/*
 * Groups the colours and fonts used to style PDF text, with every font built on one
 * locale-dependent base font from PDFUtil in sizes 8 to 10 and in white, black or DARK_BLUE.
 */
package com.me.dc.inventory.core.pdf;

import com.adventnet.sym.webclient.reports.PDFUtil;
import com.lowagie.text.Font;
import com.lowagie.text.pdf.BaseFont;

import java.awt.Color;

public final class FontProperties {

	public final Color BLUE_BACKGROUND = (new java.awt.Color(0x778892));
	public final Color DARK_BLUE = (new java.awt.Color(0x234C89));
	public final Color BLUE_BORDER = (new java.awt.Color(0xFFFFFF));
	/**
	 * Declared before the fonts because instance fields initialise in textual order, and each new
	 * FontProperties fetches the base font again.
	 */
	public final BaseFont bf = (PDFUtil.getBaseFontForLocale());
	public final Font white_text_small = new Font(bf, 8, Font.NORMAL, Color.WHITE);
	public final Font black_text_medium = new Font(bf, 9, Font.NORMAL, Color.BLACK);
	public final Font black_text_bold = new Font(bf, 8, Font.BOLD, Color.BLACK);
	public final Font dark_blue_text_small = new Font(bf, 8, Font.BOLD, DARK_BLUE);
	public final Font dark_blue_text_big = new Font(bf, 10, Font.BOLD, DARK_BLUE);
	public final Font tab_title = new Font(bf, 10, Font.NORMAL, Color.WHITE);

}
