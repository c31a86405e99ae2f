/*
 * Holds a list of required placeholder strings and rejects content that lacks any of them after
 * decoding. The list is fixed at construction, either given directly or chosen by deployment type.
 */
package com.me.mdm.server.alerts;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.mdm.api.error.APIHTTPException;

import java.net.URLDecoder;
import java.util.List;
import java.util.stream.Collectors;

class MandatoryVariable {
    private final List<String> mandatoryVariableList;

    public MandatoryVariable(List<String> commonList) {
        this.mandatoryVariableList = commonList;
    }

    public MandatoryVariable(List<String> onPremisesVariableList, List<String> cloudVariableList) {
        // The choice is made once here, so this instance keeps whichever list isSAS selected at
        // construction.
        this.mandatoryVariableList = CustomerInfoUtil.isSAS() ? cloudVariableList : onPremisesVariableList;
    }

    public void validate(String content) throws Exception {
        if (!mandatoryVariableList.isEmpty()) {
            // Decodes twice, so %24user_name%24 becomes $user_name$ and encoded tokens still
            // match, while a malformed escape makes URLDecoder throw.
            final String decodedContent = SyMUtil.getInstance().decodeURIComponentEquivalent(URLDecoder.decode(content, "UTF-8"));
            // With required [$user_name$, $passcode$] and only $user_name$ present, the error
            // carries "[$passcode$]".
            final List<String> missingVariables = mandatoryVariableList.stream().filter(mandatoryVariable -> !decodedContent.contains(mandatoryVariable)).collect(Collectors.toList());
            if (!missingVariables.isEmpty()) {
                throw new APIHTTPException("COM0015", new Object[]{missingVariables.toString()});
            }
        }
    }

    public List<String> getMandatoryVariableList() {
        return mandatoryVariableList;
    }
}
