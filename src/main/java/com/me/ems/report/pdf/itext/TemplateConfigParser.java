/*
 * Turns the chapter settings of a template config into display text and a number. Title keys are
 * translated through I18N.getMsg, and lookup and parse failures are wrapped in PDFException.
 */
package com.me.ems.report.pdf.itext;

import com.adventnet.i18n.I18N;
import com.me.ems.report.pdf.PDFException;
import com.me.ems.report.pdf.PDFUtils;

import java.util.HashMap;

/**
 * Reads the chapter settings of a template config: "title" (a message key), "bookmarkTitle"
 * (a message key, the title when absent) and "chapterNumber" (1 when absent).
 */
public class TemplateConfigParser {

    public static String parseChapterTitle(HashMap templateConfig) throws PDFException {
        return getMessage((String) PDFUtils.getOrDefault(templateConfig, "title", ""));
    }

    public static String parseBookmarkTitle(HashMap templateConfig) throws PDFException {
        // The inner lookup supplies the fallback, so a config with only "title" gets the same text
        // for its bookmark.
        return getMessage((String) PDFUtils.getOrDefault(templateConfig, "bookmarkTitle", PDFUtils.getOrDefault(templateConfig, "title", "")));
    }

    public static Integer parseChapterNumber(HashMap templateConfig) throws PDFException {
        try {
            // Trimming accepts values such as " 2 ", and String.valueOf lets the number be given
            // as a string or an Integer.
            return Integer.valueOf(String.valueOf(PDFUtils.getOrDefault(templateConfig, "chapterNumber", "1")).trim());
        } catch (NumberFormatException e) {
            throw new PDFException("Invalid chapter number in template config", e);
        }
    }

    private static String getMessage(String key) throws PDFException {
        // A missing title arrives here as an empty key and skips the message lookup.
        if (key.isEmpty()) {
            return key;
        }
        try {
            return I18N.getMsg(key, new Object[0]);
        } catch (Exception e) {
            throw new PDFException("Exception in reading the message of " + key, e);
        }
    }
}
