package com.me.mdm.agent.handlers.windows;

/**
 * The Windows enrollment requests of a device enrolled through its cloud directory (the Windows Azure and admin
 * template types, or a request naming the device's genericID): the device is told to bring the sign-in token of its
 * directory (Federated). Only that directory's sign-in service can verify the token and this server has none, so the
 * enrollment (checkin) is refused with a SOAP fault that says so.
 */
public class WpAdminEnrollmentRequestHandler extends WpEnrollmentRequestHandler {

    public static final String NO_SIGN_IN_SERVICE = "The sign-in token of the device's directory cannot be verified: this server has no sign-in service to check it";

    @Override
    protected String getAuthPolicy() {
        return "Federated";
    }

    @Override
    protected String getEnrollmentRefusal() {
        return NO_SIGN_IN_SERVICE;
    }
}
