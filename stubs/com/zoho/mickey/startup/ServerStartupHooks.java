// Stand-in for the maker's server host: what a product runs before the web server starts and after.
package com.zoho.mickey.startup;

public interface ServerStartupHooks {

    void preStartServer();

    void postStartServer();
}
