/*
 * Builds the shared skeleton of a rule document: a "rule" element with schemaVersion 1.0 that
 * wraps one empty "signal" element, which subclasses then fill in through getTFARule.
 */
package com.me.mdm.server.windows.profile.payload.content.windowshello;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;

public abstract class AbstractRuleSchema implements TFARuleInterface {

    
    // Provides All Rule Specific Types(like WiFi, bluetooth)
    
    @Override
    public OMElement ruleSchema() {

        OMFactory fac = OMAbstractFactory.getOMFactory();
        OMElement ruleElement = fac.createOMElement("rule", null);

        OMAttribute ruleSchemaVersion = fac.createOMAttribute("schemaVersion", null, "1.0");
        ruleElement.addAttribute(ruleSchemaVersion);
        
        // The signal child must stay the first child element, because subclasses reach it in
        // getTFARule through getFirstElement.
        OMElement signalElement = fac.createOMElement("signal", null);
        ruleElement.addChild(signalElement);

        return ruleElement;
    }
}
