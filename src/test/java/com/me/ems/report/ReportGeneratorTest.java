/*
 * Describes a report as nested HashMaps: a master node holds chapter nodes, which hold paragraph
 * nodes, and each paragraph names its template, renderer, data provider and options handler
 * classes as strings. write wraps that tree with config and font loader names and a PDF meta map
 * that names the PDF and renderer classes and carries an in-memory output stream. It then calls
 * ReportGenerator.writePdfToStream. Tests read the returned bytes back with iText's PdfReader or
 * expect a PDFException.
 */
package com.me.ems.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.me.ems.report.pdf.PDFException;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

/** A report's template tree written as an iText PDF by the classes its meta data names. */
class ReportGeneratorTest {

    /**
     * The four class names are plain strings handed to the generator. A null value leaves out the
     * "data" key entirely rather than storing a null, which is how the second test builds a
     * paragraph without its data.
     */
    private static HashMap<String, Object> paragraph(Object value) {
        HashMap<String, Object> node = new HashMap<>();
        node.put("type", "paragraph");
        node.put("template", "com.me.dcop.securitysettings.template.PreTitleTemplate");
        node.put("renderer", "com.me.dcop.securitysettings.template.renderer.PreTitleTemplateRenderer");
        node.put("dataProvider", "com.me.dcop.securitysettings.template.dataprovider.PreTitleDataProvider");
        node.put("optionsHandler", "com.me.ems.report.pdf.itext.template.optionshandler.ParagraphOptionsHandler");
        if (value != null) {
            HashMap<String, Object> data = new HashMap<>();
            data.put("value", value);
            node.put("data", data);
        }
        return node;
    }

    /**
     * Children are copied into a mutable ArrayList. A call with no children still gets an empty
     * "children" list.
     */
    private static HashMap<String, Object> node(String type, HashMap<String, Object>... children) {
        HashMap<String, Object> node = new HashMap<>();
        node.put("type", type);
        node.put("children", new ArrayList<>(List.of(children)));
        return node;
    }

    /**
     * Adds the "config" entry to the caller's map itself before nesting it under "templateConfig".
     * Transactions are switched off for the run. The PDF is written to a ByteArrayOutputStream,
     * whose bytes are returned after writePdfToStream returns.
     */
    private static byte[] write(HashMap<String, Object> templateConfig) throws Exception {
        HashMap<String, Object> config = new HashMap<>();
        config.put("configLoader", "com.me.ems.report.pdf.ConfigLoader");
        config.put("fontLoader", "com.me.ems.report.pdf.itext.PDFiTextFont");
        templateConfig.put("config", config);
        HashMap<String, Object> pdfData = new HashMap<>();
        pdfData.put("templateConfig", templateConfig);
        HashMap<String, Object> pdfMeta = new HashMap<>();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pdfMeta.put("outputStream", out);
        pdfMeta.put("isTransactionNeeded", false);
        pdfMeta.put("pdfClass", "com.me.ems.report.pdf.itext.PDFiText");
        pdfMeta.put("pdfRendererClass", "com.me.ems.report.pdf.itext.PDFiTextRenderer");
        ReportGenerator.writePdfToStream(pdfData, pdfMeta);
        return out.toByteArray();
    }

    @Test
    void chapterParagraphsAreWrittenInOrderAndTheDocumentIsClosed() throws Exception {
        HashMap<String, Object> master = node("master",
                node("chapter", paragraph("dc.common.UNKNOWN"), paragraph(new ArrayList<>(List.of("dc.admin.server.nat.port.invalid")))));
        // PdfReader must parse the returned bytes as a complete document, which is only possible
        // once the generator has finished and closed it.
        PdfReader reader = new PdfReader(write(master));
        assertEquals(1, reader.getNumberOfPages());
        String text = new PdfTextExtractor(reader).getTextFromPage(1);
        // Both texts must be present, and "Unknown" must come before the second paragraph's text,
        // which checks that chapter order is kept. The extracted text is the failure message.
        assertTrue(text.indexOf("Unknown") >= 0 && text.indexOf("Unknown") < text.indexOf("The port given for"), text);
    }

    @Test
    void aTemplateWithoutItsDataFailsTheWholeReport() {
        // A paragraph with no "data" map must fail the whole write with PDFException, not produce
        // a partial report.
        assertThrows(PDFException.class, () -> write(node("master", paragraph(null))));
    }

    @Test
    void aTemplateTypeWithNoClassFailsTheReport() {
        // A node type the generator has no class for must also surface as PDFException.
        assertThrows(PDFException.class, () -> write(node("master", node("nosuchtype"))));
    }
}
