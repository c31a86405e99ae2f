/*
 * Builds the named fonts a PDF report is drawn with and registers them in a PDFViewContext.
 * loadFonts takes one locale-dependent BaseFont and derives eleven bold fonts from it that differ
 * only in size and grey or blue colour. getEncodeType separately picks a charset name from the
 * session user's language.
 */
package com.me.ems.report.pdf.itext;

import com.adventnet.sym.webclient.reports.PDFUtil;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.pdf.BaseFont;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.ems.report.pdf.PDFException;
import com.me.ems.report.pdf.PDFViewContext;
import com.me.ems.report.pdf.helper.FontLoader;

import java.util.logging.Level;
import java.util.logging.Logger;

public class PDFiTextFont implements FontLoader {   

	private static Logger logger = Logger.getLogger("ReportEngineLogger");
	private static String sourceClass = PDFiTextFont.class.getName();

	/***
	 * This method checks the encoding supported by the current locale and
	 * returns the encode type.
	 *  
	 * Currently only Chinese and Turkish get their own charset encoding.
	 * Other languages use the default encoding.
	 * 
	 * @return <String> Encode type
	 */
	protected String getEncodeType() {

		// Default for all the locales
		String encodeType = FontFactory.defaultEncoding;
		// Any failure reading the session locale is caught and logged, and the method then returns
		// FontFactory.defaultEncoding.
		try {
			String language = I18NUtil.getUserLocaleFromSession().getLanguage();
			// Only the language code is compared, case-insensitively, so every Chinese locale
			// variant gets GBK whatever its country.
			if(language.equalsIgnoreCase("zh")){
				// Changing the encoding for Chinese to GBK
				encodeType = "GBK";
			}else if (language.equalsIgnoreCase("tr")) {
				// Changing the encoding for Turkish to Win-1254
				encodeType = "windows-1254";
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE,
					"Export Proceeding with default UTF-8 encode since failed to get Encode type : ",
					ex);
		}
		return encodeType;
	}

	@Override
	public void loadFonts(PDFViewContext viewContext) throws PDFException {

		String sourceMethod = "generateFonts";

		// Every font below is built on this single BaseFont, so which characters can be drawn
		// follows the locale it was chosen for.
		BaseFont baseFont = PDFUtil.getBaseFontForLocale();
		
		// Sizes are in points, and style 1 is iText's bold flag, so every font here is bold.
		// Colours are RGB values from 0 to 255.
		Font reportTitleFont = new Font(baseFont, 26.0F, 1);
		reportTitleFont.setColor(90,90,90);


		Font tocTitleFont = new Font(baseFont, 28.0F, 1);
		tocTitleFont.setColor(50,50,50);

		Font tocChapterTitleFont = new Font(baseFont, 18.0F, 1);
		tocChapterTitleFont.setColor(22,121,183);

		Font tocSectionTitleFont = new Font(baseFont, 15.0F, 1);
		tocSectionTitleFont.setColor(120,120,120);

		Font chapterTitleFont = new Font(baseFont, 23.0F, 1);
		// The blue 22,121,183 is the same colour used for TOC chapter titles.
		chapterTitleFont.setColor(22,121,183);
		

		Font sectionTitleFont = new Font(baseFont, 15.0F, 1);
		sectionTitleFont.setColor(90,90,90);

		Font paragraph = new Font(baseFont, 13.0F, 1);
		paragraph.setColor(120,120,120);
		
		Font tocChapterfont = new Font(baseFont, 18.0F, 1);
		tocChapterfont.setColor(100,100,100);
		
		Font tocSectionfont = new Font(baseFont, 15.0F, 1);
		tocSectionfont.setColor(110,110,110);
		
		Font tableHeaderCell = new Font(baseFont, 10.0F, 1);
		tableHeaderCell.setColor(110,110,110);
 
		// At 8 points, table body text is the smallest of these fonts.
		Font tableBodyCell = new Font(baseFont, 8.0F, 1);
		tableBodyCell.setColor(110,110,110);
		
		

		// PDF View Context added with Fonts
		viewContext.addFont("ReportTitle", reportTitleFont);
		// Each font is registered in the view context under the string key given here.
		viewContext.addFont("TOCTitle", tocTitleFont);
		viewContext.addFont("TOCChapterTitle", tocChapterTitleFont);
		viewContext.addFont("TOCSectionTitle", tocSectionTitleFont);
		viewContext.addFont("ChapterTitle", chapterTitleFont);
		viewContext.addFont("TOCTitle", tocTitleFont);
		viewContext.addFont("SectionTitle", sectionTitleFont);
		viewContext.addFont("Paragraph", paragraph);
		viewContext.addFont("TOCChapter", tocChapterfont);
		viewContext.addFont("TOCSection", tocSectionfont);
		viewContext.addFont("TableHeaderCell", tableHeaderCell);
		viewContext.addFont("TableBodyCell", tableBodyCell);

	}
 
}
