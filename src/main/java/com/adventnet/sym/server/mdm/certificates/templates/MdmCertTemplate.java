/*
 * Pairs a template type with a template name in public final fields that are set once, by the
 * constructor.
 */
package com.adventnet.sym.server.mdm.certificates.templates;

/**
 * It represents generic template type and name.
 */
public class MdmCertTemplate
{
    public final MdmCertTemplateType templateType;
    public final String templateName;

    public MdmCertTemplate(MdmCertTemplateType templateType, String templateName)
    {
        this.templateType = templateType;
        this.templateName = templateName;
    }

}
