package com.me.mdm.core.lockdown.windows;

/**
 * A web address of an Edge kiosk: the web clip (WebClipPolicies) of that id, its URL and name.
 */
public class WindowsEdgeKioskURLS {

    public Long URL_ID;

    public String URL;

    public String WEBCLIP_URL_NAME;
}
