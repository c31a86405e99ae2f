package com.me.devicemanagement.framework.server.rebrand.core;

/**
 * Constants of rebranding.
 */
public class RebrandConstants {

    /** The console's themes (skins); each has its own images folder, where the rebranded logo is kept. */
    public static final String[] THEMES = {"dm-default", "sdp-blue"};

    /** The image types a rebranded logo may be. */
    public static final String[] IMAGE_TYPES = {"gif", "jpg", "jpeg", "png"};
}
