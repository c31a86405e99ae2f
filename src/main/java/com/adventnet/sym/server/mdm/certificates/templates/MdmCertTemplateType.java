package com.adventnet.sym.server.mdm.certificates.templates;

public enum MdmCertTemplateType
{
    /**
     * The integer code is fixed per constant and returned instead of ordinal().
     */
    DIGICERT(1);

    private final int templateType;

    MdmCertTemplateType(int templateType)
    {
        this.templateType = templateType;
    }

    /**
     * Gives the template type for the given CA as integer value from the enum.
     */
    public int getTemplateType()
    {
        return templateType;
    }
}
