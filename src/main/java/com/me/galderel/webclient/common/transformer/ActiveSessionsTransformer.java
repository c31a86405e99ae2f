/*
 * Adds a PAYLOAD JSON object to each rendered cell so the client knows the row's session id and
 * whether it is the caller's own session.
 */
package com.me.galderel.webclient.common.transformer;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.sym.webclient.common.transformer.NewViewRolecheckerTransformer;

import java.util.HashMap;

import org.json.JSONObject;

public class ActiveSessionsTransformer extends NewViewRolecheckerTransformer {
    
    @SuppressWarnings("rawtypes")
    @Override
    public void renderCell(TransformerContext context) throws Exception {
        // Parent rendering runs first, and PAYLOAD is then added to the attributes map it filled.
        super.renderCell(context);
        HashMap columnProperties = context.getRenderedAttributes();
        Long currentSession  = (Long) AuthUtil.getUserCredential().getSessionId();
        // A missing SESSION_ID throws here, and the exception propagates because renderCell
        // declares throws Exception.
        Long sessionId= Long.parseLong((context.getAssociatedPropertyValue("AaaAccSession.SESSION_ID")).toString()); // NO I18N
        JSONObject payload = new JSONObject();
        // Long.equals compares values, so this is true only when both ids match; a null current
        // session gives false.
        boolean isCurrentSession = sessionId.equals(currentSession);    //No I18N
        payload.put("currentSession", isCurrentSession);    //No I18N
        payload.put("sessionId", sessionId);    //No I18N
        columnProperties.put("PAYLOAD", payload);   //No I18N
    }
}
