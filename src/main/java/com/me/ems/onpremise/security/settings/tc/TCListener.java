/*
 * Contract for components that vet and react to trusted-communication changes.
 */
package com.me.ems.onpremise.security.settings.tc;

public interface TCListener
{
    boolean isTCUpdateSafe() throws Exception;

    void tcModified();
}
