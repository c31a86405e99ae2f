/*
 * Holds string constants for the iText PDF report code: setting names for document structure,
 * layout and styling, plus a few alignment words.
 */
package com.me.ems.report.pdf.itext;

public class PDFConstants {

	/**
	 * Unlike most constants here, the value is upper case and repeats the constant name exactly,
	 * so any code comparing against the literal must use this spelling.
	 */
	public static final String OUTPUT_STREAM = "OUTPUT_STREAM";

	public static final String MASTER = "master";
	
	public static final String CHAPTER = "chapter";

	public static final String SECTION = "section";

	/**
	 * The value is upper case "TOC", and Java string equality is case-sensitive, so "toc" would
	 * not match it.
	 */
	public static final String TOC = "TOC";

	public static final String FONT = "font";
	
	public static final String ALIGNMENT = "alignment";
	
	public static final String NEW_PAGE = "newPage";
	
	public static final String THRESHOLD = "threshold";
	
	public static final String PADDING_TOP = "paddingTop";
	
	public static final String PADDING_BOTTOM = "paddingBottom";
	
	public static final String LEFT_INDENT = "leftIndent";
	
	public static final String RIGHT_INDENT = "rightIndent";
	
	public static final String FIRST_LINE_INDENT = "firstLineIndent";
	
	public static final String HEIGHT = "height";
	
	public static final String WIDTH = "width";
	
	public static final String LINESPACE = "lineSpace";
	
	public static final String BORDERCOLOR = "borderColor";
	
	public static final String BORDERWIDTH = "borderWidth";
	
	/**
	 * FONTSIZE and FONTCOLOR hold all-lowercase values ("fontsize", "fontcolor"), while most other
	 * settings use lower camel case, so their exact spelling matters.
	 */
	public static final String FONTSIZE = "fontsize";
	
	public static final String FONTCOLOR = "fontcolor";
	public static final String TABLE_EVENT = "tableEvent";
	public static final String ODD_ROW_COLOR = "oddRowColor";
	public static final String EVEN_ROW_COLOR = "evenRowColor";
	public static final String VERTICAL_ALIGNMENT = "verticalAlignment";
	public static final String HORIZONTAL_ALIGNMENT = "horizontalAlignment";
	public static final String BACKGROUND_COLOR = "backgroundColor";
	public static final String PADDING_LEFT = "paddingLeft";
	public static final String PADDING_RIGHT = "paddingRight";
	public static final String OFFSET_LEFT_INDENT = "offsetLeftIndent";
	public static final String OFFSET_SIZE = "offsetSize";
	/**
	 * These five hold single lowercase words: three horizontal positions (left, center, right),
	 * justify, and middle.
	 */
	public static final String CENTER = "center";
	public static final String LEFT = "left";
	public static final String RIGHT = "right";
	public static final String JUSTIFY = "justify";
	public static final String MIDDLE = "middle";

}
