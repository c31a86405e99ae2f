/*
 * Boolean queries that report which customer product or edition the server runs as, plus a reset
 * hook. Callers branch on these flags without knowing how each one is worked out.
 */
package com.me.devicemanagement.framework.server.general;

public interface CustomerInfoAPI
{
    public boolean isDC();

    public boolean isSAS();

    public boolean isMDM();

    public boolean isMDMP();

    public boolean isPMP();

    public boolean isPMPProduct();

    public boolean isVMPProduct();
    
    public boolean isDCPProduct();

    public boolean isACPProduct();

    public boolean isDLPProduct();

    public boolean isUESProduct();

    public boolean isOSDProduct();

    public boolean isRAP();

    public boolean isBSPProduct();
    
    public boolean isPMPOrPatchEdition();

    /**
     * Lets an implementation clear whatever product state it holds.
     */
    public void resetCustomerInfoUtil();
}
