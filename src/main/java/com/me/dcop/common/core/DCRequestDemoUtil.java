/*
 * Adds product-specific fields to a request-demo submission. It puts a fixed Source template into
 * the parent's map, and it builds a Properties object holding the device count and consent taken
 * from the details map.
 */
package com.me.dcop.common.core;

import com.me.ems.onpremise.common.core.RequestDemoHandler;
import com.me.ems.onpremise.common.core.RequestDemoUtil;

import java.util.Map;
import java.util.Properties;

public class DCRequestDemoUtil extends RequestDemoUtil implements RequestDemoHandler {

    @Override
    public Map<String, Object> productSpecificHandling(Map<String, Object> detailsMap) throws Exception {
        Map<String, Object> productSpecificMap = super.productSpecificHandling(detailsMap);
        // The braced tokens are stored as literal template text; nothing in this method fills them
        // in.
        productSpecificMap.put("Source", "p=dci-nrdf,did={DID},bn={buildnumber},it={it},lt1={licenseType},pt={productType},som={som}|sdp-{sdp},lang={lang},mdm={mdm}");
        return productSpecificMap;
    }

    @Override
    public Properties getAdditionalPropsToPost(Map<String, Object> detailsMap) throws Exception {
        Properties submitProperties = new Properties();
        String compCount = (String) detailsMap.get("managedDeviceCount");
        // Properties rejects null values, so a missing managedDeviceCount or consent entry makes
        // put throw NullPointerException; the casts also require both values to be Strings.
        submitProperties.put("CompCount", compCount);
        String consent = (String) detailsMap.get("consent");
        submitProperties.put("Consent", consent);
        return submitProperties;
    }
}
