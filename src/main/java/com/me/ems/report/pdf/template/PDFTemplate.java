/*
 * Base of every template node: subclasses supply render and may override the no-op hooks around
 * it, while writeToDocument drives them in a fixed order for one node. Nodes form a tree through
 * addChildTemplate, which sets the child's parent link. The child list keeps insertion order, and
 * a master renderer writes the children in that order. templateParams is a per-node name-value map
 * that renderers fill and read while writing, and a data provider gets a back reference to its
 * template when it is set.
 */
package com.me.ems.report.pdf.template;

import com.me.ems.report.pdf.PDFException;
import com.me.ems.report.pdf.PDFViewContext;
import com.me.ems.report.pdf.template.dataprovider.TemplateDataProvider;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One node of a report's template tree, built from its "templateConfig" entry. Writing a template
 * runs its steps in order: init, beforeModelFetch, the data provider's fetchModel, willRender,
 * render, afterRender and flush; a failure in any step goes to onError and leaves as PDFException.
 */
public abstract class PDFTemplate {

    protected static Logger logger = Logger.getLogger("ReportEngineLogger");

    private String templateType;
    /**
     * Starts as an empty map, but setTemplateConfig may replace it with null; fetchModel treats a
     * null config as having no data.
     */
    private HashMap templateConfig = new HashMap();
    private PDFViewContext viewContext;
    private PDFTemplate parentTemplate;
    private final LinkedList<PDFTemplate> childTemplates = new LinkedList<PDFTemplate>();
    /**
     * Runtime values keyed by name, such as the tocTemplate and tocOffset a master renderer stores
     * or the headerFont a table renderer reads; absent names read as null.
     */
    private final HashMap<String, Object> templateParams = new HashMap<String, Object>();
    private TemplateDataProvider templateDataProvider;
    private Object templateRenderer;
    private Object templateOptionsHandler;

    public void writeToDocument() throws PDFException {
        try {
            this.init();
            this.beforeModelFetch();
            // Without a data provider the model is null, and willRender, render and afterRender
            // all receive null.
            Object model = this.templateDataProvider == null ? null : this.templateDataProvider.fetchModel(this.viewContext, this.templateConfig);
            this.willRender(model);
            this.render(model);
            this.afterRender(model);
            this.flush();
        } catch (Exception ex) {
            // onError runs before the rethrow, so an override can log or clean up but cannot stop
            // the exception. A PDFException passes through unchanged, and any other exception is
            // wrapped with the template type in its message.
            this.onError(ex);
            throw ex instanceof PDFException ? (PDFException) ex : new PDFException("Exception in writing template of type " + this.templateType, ex);
        }
    }

    public void init() throws Exception {
    }

    public void beforeModelFetch() throws Exception {
    }

    public void willRender(Object model) throws Exception {
    }

    public abstract void render(Object model) throws Exception;

    public void afterRender(Object model) throws Exception {
    }

    public void flush() throws Exception {
    }

    public void onError(Exception ex) {
        logger.log(Level.SEVERE, "Exception in template of type " + this.templateType, ex);
    }

    public String getTemplateType() {
        return this.templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    public HashMap getTemplateConfig() {
        return this.templateConfig;
    }

    public void setTemplateConfig(HashMap templateConfig) {
        this.templateConfig = templateConfig;
    }

    public PDFViewContext getViewContext() {
        return this.viewContext;
    }

    public void setViewContext(PDFViewContext viewContext) {
        this.viewContext = viewContext;
    }

    public PDFTemplate getParentTemplate() {
        return this.parentTemplate;
    }

    public void setParentTemplate(PDFTemplate parentTemplate) {
        this.parentTemplate = parentTemplate;
    }

    public LinkedList<PDFTemplate> getChildTemplates() {
        return this.childTemplates;
    }

    public void addChildTemplate(PDFTemplate childTemplate) {
        // The parent is set before the child is appended, and a child added twice appears twice in
        // the list.
        childTemplate.setParentTemplate(this);
        this.childTemplates.add(childTemplate);
    }

    public void addTemplateParam(String name, Object value) {
        // A second call with the same name replaces the first value.
        this.templateParams.put(name, value);
    }

    public Object getTemplateParam(String name) {
        return this.templateParams.get(name);
    }

    public TemplateDataProvider getTemplateDataProvider() {
        return this.templateDataProvider;
    }

    public void setTemplateDataProvider(TemplateDataProvider templateDataProvider) {
        this.templateDataProvider = templateDataProvider;
        // Only a non-null provider is linked back; passing null leaves the old provider's link to
        // this template as it was.
        if (templateDataProvider != null) {
            templateDataProvider.setPdfTemplate(this);
        }
    }

    public Object getTemplateRenderer() {
        return this.templateRenderer;
    }

    public void setTemplateRenderer(Object templateRenderer) {
        this.templateRenderer = templateRenderer;
    }

    public Object getTemplateOptionsHandler() {
        return this.templateOptionsHandler;
    }

    public void setTemplateOptionsHandler(Object templateOptionsHandler) {
        this.templateOptionsHandler = templateOptionsHandler;
    }
}
