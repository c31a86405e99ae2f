/*
 * Turns one PDF's nested template config into a tree of PDFTemplate objects. Each template gets
 * the shared view context, plus a renderer, options handler and data provider created by
 * reflection from class names. getImplClass resolves each class name through three lookup layers.
 * buildTemplateRecursively attaches each node to its parent before building its children. A
 * template added through registerTemplate affects only nodes built after that call.
 */
package com.me.ems.report.pdf.factory;

import com.me.ems.report.pdf.PDFException;
import com.me.ems.report.pdf.PDFUtils;
import com.me.ems.report.pdf.PDFViewContext;
import com.me.ems.report.pdf.template.PDFTemplate;
import com.me.ems.report.pdf.template.dataprovider.TemplateDataProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Builds the template tree of one PDF from its "templateConfig". Each node names its "type"
 * (the root defaults to "master") and lists its children under "children". The classes of a node
 * ("template", "renderer", "dataProvider", "optionsHandler") come from the node itself, else from
 * the implementation registered for its type, else from the renderer's defaults for the type.
 */
public class TemplateBuilderFactory {

    /**
     * Lowest-priority lookup layer, keyed by template type; each value maps "template",
     * "renderer", "dataProvider" and "optionsHandler" to class names.
     */
    private final HashMap defaultTemplateImpl;
    /**
     * Middle lookup layer; a map passed in is kept as it is, so registerTemplate also writes into
     * the caller's map.
     */
    private final HashMap<String, HashMap> registeredTemplates;
    private final PDFViewContext viewContext;

    private TemplateBuilderFactory(HashMap defaultTemplateImpl, HashMap<String, HashMap> registeredTemplates, PDFViewContext viewContext) {
        // Null maps become empty ones, so getImplClass can look up types without null checks.
        this.defaultTemplateImpl = defaultTemplateImpl == null ? new HashMap() : defaultTemplateImpl;
        this.registeredTemplates = registeredTemplates == null ? new HashMap<String, HashMap>() : registeredTemplates;
        this.viewContext = viewContext;
    }

    /** A new factory for each PDF, since the registered templates and the context are the PDF's own. */
    public static TemplateBuilderFactory getInstance(HashMap defaultTemplateImpl, HashMap<String, HashMap> registeredTemplates, PDFViewContext viewContext) {
        return new TemplateBuilderFactory(defaultTemplateImpl, registeredTemplates, viewContext);
    }

    /**
     * Replaces any implementation already registered under the type; only nodes built after this
     * call see the new one.
     */
    public void registerTemplate(String templateType, HashMap templateImpl) {
        this.registeredTemplates.put(templateType, templateImpl);
    }

    public PDFTemplate buildTemplateRecursively(HashMap templateConfig, PDFTemplate parentTemplate) throws PDFException {
        // Only the root may omit "type", because a child's default is null and the check below
        // rejects it. Example: {"children": [...]} with no parent becomes a "master" template.
        String templateType = (String) PDFUtils.getOrDefault(templateConfig, "type", parentTemplate == null ? "master" : null);
        if (templateType == null) {
            throw new PDFException("Template type is missing in " + templateConfig);
        }
        // Only the template class is required; a missing renderer, options handler or data
        // provider class leaves that part null.
        PDFTemplate template = (PDFTemplate) this.createInstance(this.getImplClass(templateConfig, templateType, "template"), true);
        template.setTemplateType(templateType);
        template.setTemplateConfig(templateConfig);
        template.setViewContext(this.viewContext);
        // Subclasses may override these setters; PDFiTextTemplate casts the renderer and options
        // handler to its iText types and gives them a back link to itself.
        template.setTemplateRenderer(this.createInstance(this.getImplClass(templateConfig, templateType, "renderer"), false));
        template.setTemplateOptionsHandler(this.createInstance(this.getImplClass(templateConfig, templateType, "optionsHandler"), false));
        template.setTemplateDataProvider((TemplateDataProvider) this.createInstance(this.getImplClass(templateConfig, templateType, "dataProvider"), false));
        // The node is attached before its children are built, so the tree links from the top down
        // and siblings keep the order of the "children" list.
        if (parentTemplate != null) {
            parentTemplate.addChildTemplate(template);
        }
        ArrayList children = (ArrayList) PDFUtils.getOrDefault(templateConfig, "children", new ArrayList());
        Iterator childIterator = children.iterator();
        while (childIterator.hasNext()) {
            // Each child must be a HashMap config; the result is dropped here because the
            // recursive call already adds the child to this template.
            this.buildTemplateRecursively((HashMap) childIterator.next(), template);
        }
        return template;
    }

    private String getImplClass(HashMap templateConfig, String templateType, String implKey) {
        // A non-null class in the node wins even over a registered type; a key mapped to null
        // falls through to the next layer.
        if (templateConfig.get(implKey) != null) {
            return (String) templateConfig.get(implKey);
        }
        HashMap registered = this.registeredTemplates.get(templateType);
        if (registered != null && registered.get(implKey) != null) {
            return (String) registered.get(implKey);
        }
        HashMap defaults = (HashMap) this.defaultTemplateImpl.get(templateType);
        return defaults == null ? null : (String) defaults.get(implKey);
    }

    /**
     * Each named class needs an accessible no-argument constructor; a missing class, missing
     * constructor or failing constructor becomes a PDFException that keeps the cause.
     */
    private Object createInstance(String className, boolean isRequired) throws PDFException {
        if (className == null) {
            if (isRequired) {
                throw new PDFException("No template class is configured");
            }
            return null;
        }
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new PDFException("Could not load class : " + className, e);
        }
    }
}
