/*
 * Fills the signal element of a ruleSchema() skeleton with Wi-Fi child elements taken from a JSON
 * object and returns the rule serialized as XML text. Children are appended in a fixed order
 * (ssid, bssid, security, trustedRootCA, sig_quality), so the output follows these steps rather
 * than the JSON key order. The element passed in must hold signal as its first child element.
 */
package com.me.mdm.server.windows.profile.payload.content.windowshello;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMText;
import org.json.JSONObject;

public class TFAWiFiRule extends AbstractRuleSchema {

    @Override
    public String getTFARule(OMElement omElement, JSONObject jObject) {

        OMFactory fac = OMAbstractFactory.getOMFactory();

        OMAttribute bluetoothAttribute = fac.createOMAttribute("type", null, "wifi");
        omElement.getFirstElement().addAttribute(bluetoothAttribute);

        OMElement ssidElement = fac.createOMElement("ssid", null);
        // The ssid and security elements are always written; optString returns an empty string
        // when the key is missing, so the element then has empty text.
        OMText ssidValue = fac.createOMText(ssidElement, jObject.optString("ssid"));
        ssidElement.addChild(ssidValue);
        omElement.getFirstElement().addChild(ssidElement);

        // Optional entries are added only when their key is present, and each one is appended
        // after the elements written before it.
        if (jObject.has("bssid")) {
            OMElement bssidElement = fac.createOMElement("bssid", null);
            OMText bssidElementValue = fac.createOMText(bssidElement, jObject.optString("bssid"));
            bssidElement.addChild(bssidElementValue);
            omElement.getFirstElement().addChild(bssidElement);
        }

        OMElement wifiSecurity = fac.createOMElement("security", null);
        OMText wifiSecurityType = fac.createOMText(wifiSecurity, jObject.optString("security"));
        wifiSecurity.addChild(wifiSecurityType);
        omElement.getFirstElement().addChild(wifiSecurity);

        if (jObject.has("trusted_root_ca")) {
            OMElement trustedRootElement = fac.createOMElement("trustedRootCA", null);
            OMText trustedRootElementValue = fac.createOMText(trustedRootElement, jObject.optString("trusted_root_ca"));
            trustedRootElement.addChild(trustedRootElementValue);
            omElement.getFirstElement().addChild(trustedRootElement);
        }

        if (jObject.has("signal_qual")) {
            OMElement sigElement = fac.createOMElement("sig_quality", null);
            OMText signalValue = fac.createOMText(sigElement, jObject.optString("signal_qual"));
            sigElement.addChild(signalValue);
            omElement.getFirstElement().addChild(sigElement);
        }

        return omElement.toString();
    }

}
