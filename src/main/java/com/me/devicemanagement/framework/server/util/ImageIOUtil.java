package com.me.devicemanagement.framework.server.util;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Images read from their bytes (uploaded or stored pictures).
 */
public class ImageIOUtil {

    /** The image in the bytes (any format ImageIO reads); IOException when they hold no readable image. */
    public static BufferedImage getBufferedImage(byte[] content) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(content));
        if (image == null) {
            throw new IOException("No readable image in the content");
        }
        return image;
    }
}
