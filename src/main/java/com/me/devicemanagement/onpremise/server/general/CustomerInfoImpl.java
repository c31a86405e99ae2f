/*
 * Answers which product edition the server runs as, caching each answer in a static Boolean so
 * CustomerProduct is asked at most once per flag between resets. Each flag starts null, meaning
 * not yet read; the first call to its getter fills it and later calls return the cached value. The
 * fields are static, so all instances share one cache, and resetCustomerInfoUtil sets every flag
 * back to null so the next calls read fresh values. isSAS and isPMPOrPatchEdition keep no cached
 * value.
 */
package com.me.devicemanagement.onpremise.server.general;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.general.CustomerInfoAPI;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.CustomerProduct;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CustomerInfoImpl implements CustomerInfoAPI
{
	
    /**
     * The logger is named after CustomerInfoUtil, so messages from this class appear under that
     * class's logger.
     */
    public static Logger out = Logger.getLogger(CustomerInfoUtil.class.getName());
    /**
     * Null means unread; true or false is the cached answer. isMDM and isUESProduct are public, so
     * code outside this class can also set or clear them directly.
     */
    public static Boolean isMDM = null;
    private static Boolean isDC = null;
    private static Boolean isMDMP = null;
	private static Boolean isPMP = null;
    private static Boolean isRAP = null;
    private static Boolean isOSDProduct = null;
    private static Boolean isBSPProduct = null;
    private static Boolean isPMPProduct =null;
    private static Boolean isVMPProduct =null;
    private static Boolean isDCPProduct =null;
    private static Boolean isACPProduct = null;
	public static Boolean isUESProduct = null;
	private static Boolean isDLPProduct = null;

    public CustomerInfoImpl() {}
    
    /**
     * Used to reset the cached CustomerInfoUtil values.
     */
    @Override
    public void resetCustomerInfoUtil() {
		// Clears every cached flag declared above; a flag added to the fields must also be cleared
		// here or it keeps its old value after a reset.
		CustomerInfoImpl.isDC = null;
		CustomerInfoImpl.isMDM = null;
		CustomerInfoImpl.isPMP = null;
		CustomerInfoImpl.isRAP = null;
		CustomerInfoImpl.isMDMP = null;
		CustomerInfoImpl.isOSDProduct = null;
        CustomerInfoImpl.isPMPProduct = null;
        CustomerInfoImpl.isVMPProduct = null;
		CustomerInfoImpl.isACPProduct = null;
		CustomerInfoImpl.isDCPProduct = null;
		CustomerInfoImpl.isDLPProduct = null;
		CustomerInfoImpl.isBSPProduct = null;
		CustomerInfoImpl.isUESProduct = null;
    }

    @Override
    public boolean isSAS() {
        // Fixed false with no lookup, so a reset has no effect on it.
        return false;
    }

    @Override
    public boolean isDC() {
        // The check is on the static field, so a value read through any instance serves all of
        // them until a reset.
        if(CustomerInfoImpl.isDC == null) {
            out.log(Level.FINEST, "-----Inside isDC method, isMDM value null. Hence reading from general_properties file and set the value");
            CustomerInfoImpl.isDC = CustomerProduct.isDC();
        }
        return CustomerInfoImpl.isDC;
    }

    @Override
    public boolean isMDMP() {
        if(CustomerInfoImpl.isMDMP == null) {
            CustomerInfoImpl.isMDMP = CustomerProduct.isMDMP();
        }
        return CustomerInfoImpl.isMDMP;
    }

	@Override
    public boolean isPMP() {
        if(isPMP == null) 
        {
        	out.log(Level.FINEST, "-----Inside isPMP method. Reading from SystemParams and general Props to set the value");
            isPMP = CustomerProduct.isPMP();
        }
        return isPMP;
    }
	
	@Override
	public boolean isPMPOrPatchEdition() {
        // Not cached: the license product type is read on every call, and the cached PMP product
        // flag is consulted only when that type is not Patch in any letter case, e.g. "patch"
        // returns true without reading the flag.
        return LicenseProvider.getInstance().getProductType().equalsIgnoreCase("Patch") || isPMPProduct();
    }

    @Override
    public boolean isPMPProduct() {
    	// Logs on every call, before the cache check, even when the cached value is returned.
    	out.log(Level.FINEST, "-----Inside isPMPProduct method. Reading from SystemParams and general Props to set the value");
    	if(isPMPProduct == null) {
    		isPMPProduct= CustomerProduct.isPMPProduct();
    	}
        return isPMPProduct;
    }
 
    @Override
    public boolean isVMPProduct() { 
         if(isVMPProduct == null) {
         	isVMPProduct=CustomerProduct.isVMPProduct();
         }
         return isVMPProduct;
    }

	@Override
	public boolean isDCPProduct() { 
    	 if(isDCPProduct == null) {
    	 	isDCPProduct = CustomerProduct.isDCPProduct();
    	 }
    	 return isDCPProduct;
	}
    
	@Override
	public boolean isACPProduct() {
		if (isACPProduct == null) {
			isACPProduct = CustomerProduct.isACPProduct();
		}
		return isACPProduct;
	}
	
	@Override
	public boolean isDLPProduct() {
		if (isDLPProduct == null) {
			isDLPProduct = CustomerProduct.isDLPProduct();
		}
		return isDLPProduct;
	}

	@Override
	public boolean isUESProduct() {
		if (isUESProduct == null) {
			isUESProduct = CustomerProduct.isUESProduct();
		}
		return isUESProduct;
	}

    @Override
    public boolean isMDM() {
        if(CustomerInfoImpl.isMDM == null) {
            CustomerInfoImpl.isMDM = CustomerProduct.isMDM();
        }
        return CustomerInfoImpl.isMDM;
    }

    @Override
    public boolean isOSDProduct() {
        if(isOSDProduct == null) {
            isOSDProduct = CustomerProduct.isOSDProduct();
        }
        return isOSDProduct;
    }
    
    @Override
    public boolean isBSPProduct() {
        if(isBSPProduct == null) {
            isBSPProduct = CustomerProduct.isBSPProduct();
        }
        return isBSPProduct;
    }

    @Override
    public boolean isRAP() {
        if(CustomerInfoImpl.isRAP == null) {
            CustomerInfoImpl.isRAP = CustomerProduct.isRAP();
        }
        return CustomerInfoImpl.isRAP;
    }

}
