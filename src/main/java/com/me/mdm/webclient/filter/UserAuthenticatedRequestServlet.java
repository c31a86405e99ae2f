package com.me.mdm.webclient.filter;

import com.me.mdm.agent.servlets.DeviceRequestServlet;

/**
 * A device request servlet whose requests the authentication handlers let in on a user's or template's
 * credentials (an enrollment template token, an account sign-in) rather than on an enrolled device's key.
 */
public abstract class UserAuthenticatedRequestServlet extends DeviceRequestServlet {
}
