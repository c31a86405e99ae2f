/*
 * Loads the SyMNative library, or SyMNativeUM when the updatemanager system property is set, on
 * first use of the class, and exposes a native check that takes a user name, password, domain and
 * host.
 */
package com.adventnet.sym.winaccess;

import java.util.logging.Logger;

public class WinNativeProvider {

    private static Logger log = Logger.getLogger(WinNativeProvider.class.getName());
    public static Logger nativeLogger = Logger.getLogger("NativeLogger");
    private static final String LIBRARY_NAME = "SyMNative";

    static {
        if (System.getProperty("updatemanager") == null) {
            System.loadLibrary(LIBRARY_NAME);
        } else {
            System.loadLibrary(LIBRARY_NAME + "UM");
        }
    }

    public native boolean checkForPrivileges(String userName, String password, String domain, String host);
}
