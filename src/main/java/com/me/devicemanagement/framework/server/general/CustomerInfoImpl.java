/*
 * Answers each edition query either by passing it on to CustomerProduct or by searching the
 * product name that the utility API returns. SAS is hard-wired to true. Both PMP-related queries
 * share one substring check.
 */
package com.me.devicemanagement.framework.server.general;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.CustomerProduct;

public class CustomerInfoImpl implements CustomerInfoAPI
{

    public boolean isSAS()
    {
        // Returns true no matter what the product is.
        return true;
    }

    public boolean isDC()
    {
        return CustomerProduct.isDC();
    }

    public boolean isMDMP()
    {
        return CustomerProduct.isMDMP();
    }

    public boolean isRAP()
    {
        // The name is upper-cased before the search, so a name such as "Rap" also matches. Any
        // name that merely contains RAP counts too.
        return ApiFactoryProvider.getUtilAccessAPI().getCustomerProduct().toUpperCase().contains("RAP");
    }

    public boolean isOSDProduct()
    {
       return CustomerProduct.isOSDProduct();
    }

    public boolean isBSPProduct()
    {
    	return CustomerProduct.isBSPProduct();
    }
    
    public boolean isACPProduct()
    {
    	return CustomerProduct.isACPProduct();
    }

    public boolean isDLPProduct()
    {
    	return CustomerProduct.isDLPProduct();
    }

    public boolean isUESProduct()
    {
    	return CustomerProduct.isUESProduct();
    }

    public boolean isPMP()
    {
        // The same case-insensitive substring test as isRAP, here for "PMP".
        return ApiFactoryProvider.getUtilAccessAPI().getCustomerProduct().toUpperCase().contains("PMP");
    }

    public boolean isPMPProduct()
    {
        return this.isPMP();
    }
  
    public boolean isVMPProduct()
    {
    	return CustomerProduct.isVMPProduct();
    }
    
    public boolean isDCPProduct()
    {
    	return CustomerProduct.isDCPProduct();
    }
    
    public boolean isMDM()
    {
    	return CustomerProduct.isMDM();
    }
    
    public boolean isPMPOrPatchEdition()
    {
        // Returns exactly the same answer as isPMP and isPMPProduct.
        return this.isPMP();
    }

    /**
     * Does nothing, because this class keeps no fields to reset.
     */
    public void resetCustomerInfoUtil()
    {
    }
}
