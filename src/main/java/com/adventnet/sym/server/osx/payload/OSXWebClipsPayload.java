package com.adventnet.sym.server.osx.payload;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A web clip payload (com.apple.webClip.managed): a link on the Mac to a web page, with its label,
 * its URL and its icon (the image file's content).
 */
public class OSXWebClipsPayload extends OSXPayload {

    private static Logger logger = Logger.getLogger("OSXConfigLogger");

    public OSXWebClipsPayload(int version, String organization, String identifier, String displayName) {
        super(version, organization, identifier, displayName, "com.apple.webClip.managed");
    }

    public void setLabel(String label) {
        put("Label", label);
    }

    public void setURL(String url) {
        put("URL", url);
    }

    /** The icon is the content of the image file; an unreadable file leaves the clip without icon. */
    public void setIcon(String iconFilePath) {
        try {
            put("Icon", Files.readAllBytes(Paths.get(iconFilePath)));
        } catch (IOException ex) {
            logger.log(Level.WARNING, "Web clip icon {0} cannot be read: {1}", new Object[]{iconFilePath, ex.getMessage()});
        }
    }
}
