package com.me.mdm.server.util;

import com.me.devicemanagement.framework.server.util.ChecksumProvider;

/**
 * The checksums MDM compares; they are the product's checksums (ChecksumProvider).
 */
public class MDMCheckSumProvider {

    /** The SHA-256 hash of the text (UTF-8), in lower-case hex. */
    public static String getSHA256HashFromString(String text) {
        return ChecksumProvider.getInstance().GetSHA256hashFromString(text);
    }
}
