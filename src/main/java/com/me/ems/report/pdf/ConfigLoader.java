package com.me.ems.report.pdf;

import com.me.ems.report.pdf.factory.TemplateBuilderFactory;
import com.me.ems.report.pdf.helper.FontLoader;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Loads what a report's "config" block names before its templates are built: the fonts (through
 * the FontLoader class under "fontLoader"), the template implementations registered by type
 * (under "templates"), the runtime templates (under "runTimeTemplates") and further settings
 * (under "customConfig", copied into the PDF meta data). Named by class under "configLoader" and
 * created with its no-argument constructor; reports needing more extend it.
 */
public class ConfigLoader {

    public void loadFonts(PDFViewContext viewContext, HashMap pdfConfig) throws PDFException {
        String fontLoaderClass = (String) pdfConfig.get("fontLoader");
        if (fontLoaderClass == null) {
            return;
        }
        try {
            FontLoader fontLoader = (FontLoader) Class.forName(fontLoaderClass).getDeclaredConstructor().newInstance();
            fontLoader.loadFonts(viewContext);
        } catch (ReflectiveOperationException e) {
            throw new PDFException("Could not load class : " + fontLoaderClass, e);
        }
    }

    public HashMap<String, HashMap> registerTemplates(HashMap pdfConfig) throws PDFException {
        HashMap<String, HashMap> registeredTemplates = new HashMap<String, HashMap>();
        HashMap templates = (HashMap) PDFUtils.getOrDefault(pdfConfig, "templates", new HashMap());
        registeredTemplates.putAll(templates);
        return registeredTemplates;
    }

    public void registerRunTimeTemplates(HashMap pdfConfig, HashMap<String, HashMap> registeredTemplates, TemplateBuilderFactory builderFactory, PDFViewContext viewContext) throws PDFException {
        HashMap runTimeTemplates = (HashMap) PDFUtils.getOrDefault(pdfConfig, "runTimeTemplates", new HashMap());
        Iterator<Map.Entry> entries = runTimeTemplates.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry entry = entries.next();
            builderFactory.registerTemplate((String) entry.getKey(), (HashMap) entry.getValue());
        }
    }

    public void loadCustomConfig(PDFViewContext viewContext, HashMap pdfConfig) throws PDFException {
        HashMap customConfig = (HashMap) pdfConfig.get("customConfig");
        if (customConfig != null) {
            viewContext.getPdfMeta().putAll(customConfig);
        }
    }
}
