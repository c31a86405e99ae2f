/*
 * Builds an iText Chapter from the template config and adds it to the document. init reads the
 * chapter title, bookmark title and chapter number, stores all three as template params and
 * creates the Chapter. willRender marks it incomplete and adds it, and afterRender marks it
 * complete, so these calls must come in that order.
 */
package com.me.ems.report.pdf.itext.template;

import com.lowagie.text.Chapter;
import com.me.ems.report.pdf.itext.TemplateConfigParser;

import java.util.HashMap;

public class ChapterTemplate extends PDFiTextTemplate {

    public void init()  throws Exception {
        HashMap templateConfig = this.getTemplateConfig();

        String title = TemplateConfigParser.parseChapterTitle(templateConfig);
        String bookmarkTitle = TemplateConfigParser.parseBookmarkTitle(templateConfig);
        Integer chapterNumber = TemplateConfigParser.parseChapterNumber(templateConfig);


        this.addTemplateParam("title", title);
        this.addTemplateParam("bookmarkTitle", bookmarkTitle);
        this.addTemplateParam("chapterNumber", chapterNumber);
        // The Chapter is built from the number alone; the title and bookmark title are only stored
        // as params.
        Chapter chapter = new Chapter(chapterNumber);

        this.setElement(chapter);
    }

    public void willRender(Object model) throws Exception {
        // chapter stays incomplete until afterRender, so it can be added in parts
        Chapter chapter=(Chapter) this.getElement();
        chapter.setComplete(false);

        this.getDocument().add(this.getElement());
    }

    public void afterRender(Object model) throws Exception {

        Chapter chapter=(Chapter) this.getElement();
        chapter.setComplete(true);
    }
}
