// Stand-in for the maker's persistence framework (the server's folders); no registry serves it.
package com.adventnet.persistence.internal;

public class AppResources {
    /** The server home: system property server.home, or "home" under the working folder. */
    public static final String SERVER_HOME = System.getProperty("server.home", "home");

    private AppResources() {
    }
}
