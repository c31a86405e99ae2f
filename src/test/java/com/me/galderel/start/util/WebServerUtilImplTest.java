/*
 * Names the on-premise web server implementation on the framework facade by class name, then reads
 * the web settings, the web socket gateway flag and the repository access status through the
 * facade's static methods.
 */
package com.me.galderel.start.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.devicemanagement.framework.start.util.WebServerUtil;

import java.util.Properties;

import org.junit.jupiter.api.Test;

/** The framework's web server facade, with the on-premise implementation the start names. */
class WebServerUtilImplTest {

    @Test
    void settingsOfTheServerHomeThroughTheFacade() throws Exception {
        // The implementation is named before any getter is called, because the assertions read
        // through whichever class the facade holds.
        WebServerUtil.setInstanceClass("com.me.galderel.start.util.WebServerUtilImpl");
        // The expected values come from the home folder's configuration: HTTP port 8020, the
        // gateway on, and software repository access true.
        assertEquals("8020", WebServerUtil.getWebServerSettings().getProperty("http.port"));
        assertTrue(WebServerUtil.isWebSocketGatewayEnabled());
        Properties access = WebServerUtil.getRepositoriesAccessStatus();
        assertEquals("true", access.getProperty("swrepository_access_status"));
    }
}
