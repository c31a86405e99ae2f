package com.me.mdm.server.security.profile;

/**
 * The payload secret fields of Apple profiles, filled in the device's copy of a configuration plist as
 * {@link PayloadSecretFieldsHandler} fills them.
 */
public class ApplePayloadSecretFieldsHandler extends PayloadSecretFieldsHandler {

    private static ApplePayloadSecretFieldsHandler handler = null;

    public static synchronized ApplePayloadSecretFieldsHandler getInstance() {
        if (handler == null) {
            handler = new ApplePayloadSecretFieldsHandler();
        }
        return handler;
    }
}
