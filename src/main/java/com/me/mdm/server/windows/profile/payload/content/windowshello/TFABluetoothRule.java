/*
 * Adds Bluetooth two-factor rule attributes, read from a JSON object, to the first child of the
 * given XML element and returns the whole element serialized as XML text. The type and scenario
 * attributes are always added; classOfDevice, rssiMin and rssiMaxDelta are added only when their
 * JSON keys exist.
 */
package com.me.mdm.server.windows.profile.payload.content.windowshello;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.json.JSONObject;

public class TFABluetoothRule extends AbstractRuleSchema {

    @Override
    public String getTFARule(OMElement omElement, JSONObject jObject) {

        OMFactory fac = OMAbstractFactory.getOMFactory();

        OMAttribute bluetoothAttribute = fac.createOMAttribute("type", null, "bluetooth");
        omElement.getFirstElement().addAttribute(bluetoothAttribute);

        // A missing connection_type yields the scenario "Authentication".
        String authenticationType = jObject.optString("connection_type", "Authentication");
        OMAttribute authType = fac.createOMAttribute("scenario", null, authenticationType);
        omElement.getFirstElement().addAttribute(authType);

        // Since has() is checked first, the optString fallbacks below apply only when the stored
        // value is JSON null.
        if (jObject.has("class_of_device")) {
            OMAttribute classAtrribute = fac.createOMAttribute("classOfDevice", null, jObject.optString("class_of_device", "512"));
            omElement.getFirstElement().addAttribute(classAtrribute);
        }

        if (jObject.has("rssi_min")) {
            OMAttribute rssiMin = fac.createOMAttribute("rssiMin", null, jObject.optString("rssi_min", "-10"));
            omElement.getFirstElement().addAttribute(rssiMin);
        }

        if (jObject.has("rssi_max_delta")) {
            OMAttribute rssiMax = fac.createOMAttribute("rssiMaxDelta", null, jObject.optString("rssi_max_delta", "-10"));
            omElement.getFirstElement().addAttribute(rssiMax);
        }

        return omElement.toString();
    }

}
