package com.me.ems.report.pdf.helper;

import com.adventnet.persistence.DataAccess;
import com.me.ems.report.pdf.ConfigLoader;
import com.me.ems.report.pdf.PDF;
import com.me.ems.report.pdf.PDFException;
import com.me.ems.report.pdf.PDFRenderer;
import com.me.ems.report.pdf.PDFViewContext;
import com.me.ems.report.pdf.factory.TemplateBuilderFactory;
import com.me.ems.report.pdf.template.PDFTemplate;

import java.util.HashMap;

import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

/**
 * Perform Required steps in order to render the PDF
 */
public abstract class PDFRendererHelper implements PDFRenderer {

    /**
     * Created once and reused on every call on this instance, so each render overwrites the data,
     * meta and PDF set by the previous one.
     */
    private PDFViewContext viewContext;



    /**
     * Render PDF
     *
     * @param pdf PDF object that has to be rendered
     * @param pdfData Data containing 'templateConfig', which describes how the document is structured
     *                and holds the PDF configuration under 'config'.
     * @param pdfMeta Meta data; 'isTransactionNeeded' decides whether rendering happens within a transaction
     * @throws PDFException
     */
    @Override
    public void renderPDF(PDF pdf, HashMap pdfData, HashMap pdfMeta) throws PDFException {
        // the same viewContext is shared throughout the pdf generation process
        PDFViewContext viewContext = this.getViewContext();
        // The context is filled first because the loader and factory below receive it.
        viewContext.setPdfData(pdfData);
        viewContext.setPdfMeta(pdfMeta);

        viewContext.setPdfObject(pdf);

        // pdfData must hold "templateConfig" with a "config" map naming the ConfigLoader class
        // under "configLoader"; a missing key fails with a NullPointerException.
        HashMap templateConfig = (HashMap) pdfData.get("templateConfig");

        HashMap pdfConfig = (HashMap) templateConfig.get("config");

        String configLoaderImplClass = (String) pdfConfig.get("configLoader");

        ConfigLoader configLoader;
        try {
            // The loader is created reflectively, so its class needs an accessible no-argument
            // constructor.
            configLoader = (ConfigLoader) ((Class.forName(configLoaderImplClass)).newInstance());
        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
            throw new PDFException("Could not load class : "+configLoaderImplClass, e);
        }

        // Loading Custom fonts
        configLoader.loadFonts(viewContext, pdfConfig);

        // Registering custom templates
        HashMap<String, HashMap> registeredTemplates = configLoader.registerTemplates(pdfConfig);

        // Built after custom templates are registered. Runtime templates need this factory, and
        // the template tree is built only after all configuration is loaded.
        TemplateBuilderFactory builderFactory = TemplateBuilderFactory.getInstance(this.getDefaultTemplateImpl(), registeredTemplates, viewContext);

        // Registering runtime templates
        configLoader.registerRunTimeTemplates(pdfConfig, registeredTemplates, builderFactory, viewContext);

        // Loading other custom configuration
        configLoader.loadCustomConfig(viewContext, pdfConfig);

        //Building the templates recursively
        PDFTemplate masterTemplate = builderFactory.buildTemplateRecursively(templateConfig, null);

        // A transaction is used unless pdfMeta explicitly holds false.
        Boolean isTransactionNeeded = true;

        if(pdfMeta.get("isTransactionNeeded") != null) {

            isTransactionNeeded = (Boolean) pdfMeta.get("isTransactionNeeded");
        }

        if(isTransactionNeeded) {

            this.renderTemplateWithinTransaction(masterTemplate);
        }
        else {
            this.renderTemplateWithoutTransaction(masterTemplate);
        }
    }

    /**
     * Render PDF with Transaction.
     * If a transaction exists, the template is written within it.
     * Otherwise, an explicit transaction is created and committed after writing the template,
     * or rolled back on failure.
     *
     * @param masterTemplate PDFTemplate that acts as a parent for all the child templates
     * @throws PDFException
     */
    private void renderTemplateWithinTransaction(PDFTemplate masterTemplate) throws PDFException {


        // Joins an existing transaction without committing it; only a transaction begun here is
        // committed or rolled back.
        TransactionManager transactionManager = DataAccess.getTransactionManager();

        try {
            Transaction transaction = transactionManager.getTransaction();
            if (transaction == null) {
                try {
                    transactionManager.begin();
                    masterTemplate.writeToDocument();
                    transactionManager.commit();
                } catch (Exception ex) {
                    transactionManager.rollback();
                    // The outer handler catches this and wraps it again; if rollback itself
                    // throws, that exception is what gets wrapped instead.
                    throw new PDFException("Exception in rendering master template within created transaction", ex);
                }
            } else {
                masterTemplate.writeToDocument();
            }
        } catch (Exception ex) {
            throw new PDFException("Exception in rendering masterTemplate", ex);
        }
    }

    /**
     * Render PDF without Transaction.
     *
     * @param masterTemplate PDFTemplate that acts as a parent for all the child templates
     * @throws PDFException
     */
    private void renderTemplateWithoutTransaction(PDFTemplate masterTemplate) throws PDFException {

        try {
            masterTemplate.writeToDocument();
        } catch (Exception ex) {
            throw new PDFException("Exception in rendering master template within created transaction", ex);
        }
    }

    public PDFViewContext getViewContext() {
        if(viewContext == null) {
            viewContext = new PDFViewContext();
        }
        return viewContext;
    }

    /**
     * The client should return the default template implementations.
     *
     * @return HashMap describing the default template implementations
     */
    abstract public HashMap getDefaultTemplateImpl();
}
