/*
 * Produces the DC SGS proxy file text by building a fixed chain of proxy-data objects. Each chain
 * object receives the one before it in its constructor. Optional module classes named under
 * MDM_SGS_DYNAMIC_MODULES are added on top by reflection. Only the outermost object is asked for
 * its data, and that data is returned as a String.
 */
package com.me.dcop.securegatewayserver.proxy;

import com.me.dcop.securegatewayserver.proxy.dynamicmodules.SGSProxyFileBSPAddOnData;
import com.me.dcop.securegatewayserver.proxy.dynamicmodules.SGSProxyFileBackWardCompMobileApp;
import com.me.dcop.securegatewayserver.proxy.dynamicmodules.SGSProxyFileBitLockerAddOn;
import com.me.dcop.securegatewayserver.proxy.dynamicmodules.SGSProxyFileDataApplicationControlAddOn;
import com.me.dcop.securegatewayserver.proxy.dynamicmodules.SGSProxyFileDataDS;
import com.me.dcop.securegatewayserver.proxy.dynamicmodules.SGSProxyFileDataEndpointDlpAddon;
import com.me.dcop.securegatewayserver.proxy.dynamicmodules.SGSProxyFileDataOSDAddOn;
import com.me.dcop.securegatewayserver.proxy.dynamicmodules.SGSProxyFileDataTrayIcon;
import com.me.dcop.securegatewayserver.proxy.dynamicmodules.SGSProxyFileDeviceControllerData;
import com.me.dcop.securegatewayserver.proxy.dynamicmodules.SGSProxyFileEDRAddOnData;
import com.me.dcop.securegatewayserver.proxy.dynamicmodules.SGSProxyFileEndpointIntelligenceAddOn;
import com.me.devicemanagement.framework.server.util.ProductClassLoader;
import com.me.ems.onpremise.security.securegatewayserver.proxy.SGSProxyFileData;
import com.me.ems.onpremise.security.securegatewayserver.proxy.SGSProxyFileDataDefaultImpl;
import com.me.ems.onpremise.security.securegatewayserver.proxy.SGSProxyFilePrimaryData;

import java.lang.reflect.Constructor;

public class SGSProxyFileDataDCImpl extends SGSProxyFileDataDefaultImpl {

    @Override
    public String getProxyFileData() throws Exception {
        // The wrapping order runs from the primary data outward to the endpoint-intelligence
        // add-on. Reordering these lines changes the nesting.
        SGSProxyFilePrimaryData sgsProxyFilePrimaryData = new SGSProxyFilePrimaryData();
        SGSProxyFileDataOSDAddOn sgsProxyFileDataOSDAddOn = new SGSProxyFileDataOSDAddOn(sgsProxyFilePrimaryData);
        SGSProxyFileDataApplicationControlAddOn sgsProxyFileDataApplicationControlAddOnAddOn = new SGSProxyFileDataApplicationControlAddOn(sgsProxyFileDataOSDAddOn);
        SGSProxyFileBSPAddOnData sgsProxyFileBSPAddOnData = new SGSProxyFileBSPAddOnData(sgsProxyFileDataApplicationControlAddOnAddOn);
        SGSProxyFileDeviceControllerData sgsProxyFileDeviceControllerData = new SGSProxyFileDeviceControllerData(sgsProxyFileBSPAddOnData);
        SGSProxyFileBitLockerAddOn sgsProxyFileBitLockerAddOn = new SGSProxyFileBitLockerAddOn(sgsProxyFileDeviceControllerData);
        SGSProxyFileDataDS sgsProxyFileDataDS = new SGSProxyFileDataDS(sgsProxyFileBitLockerAddOn);
        SGSProxyFileBackWardCompMobileApp sgsProxyFileBackWardCompMobileApp = new SGSProxyFileBackWardCompMobileApp(sgsProxyFileDataDS);
        SGSProxyFileDataTrayIcon sgsProxyFileDataTrayIcon = new SGSProxyFileDataTrayIcon(sgsProxyFileBackWardCompMobileApp);
        SGSProxyFileEDRAddOnData sgsProxyFileEDRAddOnData = new SGSProxyFileEDRAddOnData(sgsProxyFileDataTrayIcon);
        SGSProxyFileDataEndpointDlpAddon sgsProxyFileDataEndpointDlpAddon = new SGSProxyFileDataEndpointDlpAddon(sgsProxyFileEDRAddOnData);
        SGSProxyFileEndpointIntelligenceAddOn sgsProxyFileEndpointIntelligenceAddOn = new SGSProxyFileEndpointIntelligenceAddOn(sgsProxyFileDataEndpointDlpAddon);
        // A null or empty result skips the reflection loop and returns the built-in chain's
        // output.
        String[] dependentModule =  ProductClassLoader.getMultiImplProductClass("MDM_SGS_DYNAMIC_MODULES");
        
        if(dependentModule!=null && dependentModule.length>0) {
        	SGSProxyFileData dependencyModule = sgsProxyFileEndpointIntelligenceAddOn;
        
            // Modules are applied in array order, each wrapping the result so far, so the last
            // listed class ends up outermost. Every class needs a public constructor that takes
            // SGSProxyFileData.
            for(String module : dependentModule) {
                // Failures from forName, getConstructor or newInstance propagate through the
                // throws clause, so one bad module name stops the whole file from being generated.
                Class dependentClass = Class.forName(module);
                
                Constructor constructor = dependentClass.getConstructor(SGSProxyFileData.class);
                dependencyModule = (SGSProxyFileData) constructor.newInstance(dependencyModule);
                
            }
            
            return (dependencyModule.getProxyFileData().toString());
        }
        
        return (sgsProxyFileEndpointIntelligenceAddOn.getProxyFileData().toString());
    }
}
