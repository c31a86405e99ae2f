/*
 * Returns a fixed map of two graph definitions, keyed mdmdevices and mdmBYODSummary, each a
 * Properties that names the same generator class and its own XML file. A new map is built on each
 * call.
 */
package com.me.dcop.common.api.core;

import com.me.dc.common.core.HomePageAPI;

import java.util.HashMap;
import java.util.Properties;

public class HomePageAPIUtil implements HomePageAPI {
    
    @Override
    public HashMap getGraphDetails(){
        HashMap<String,Properties> graphDetails = new HashMap<String,Properties>();
        Properties mdmDevices = new Properties();
        mdmDevices.put("generatorClass", "com.adventnet.sym.server.mdm.graphs.MDMGraphDataProducerImpl");
        // The paths use Windows separators written as escaped backslashes, giving
        // conf\MDM\graphs\mdmDeviceType.xml.
        mdmDevices.put("xmlLocation","conf\\MDM\\graphs\\mdmDeviceType.xml");
        graphDetails.put("mdmdevices", mdmDevices);
        Properties mdmBYODSummary = new Properties();
        mdmBYODSummary.put("generatorClass", "com.adventnet.sym.server.mdm.graphs.MDMGraphDataProducerImpl");
        mdmBYODSummary.put("xmlLocation", "conf\\MDM\\graphs\\mdmBYODSummary.xml");
        graphDetails.put("mdmBYODSummary", mdmBYODSummary);
        return graphDetails;
    }
}
