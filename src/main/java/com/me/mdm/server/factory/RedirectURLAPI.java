/*
 * Contract that resolves a key to a redirect URL string.
 */
package com.me.mdm.server.factory;

public interface RedirectURLAPI {
    public String getURL(String key);
}
