/*
 * Checks that DMHttpClient.execute throws IllegalArgumentException for plain http without
 * internalTrueUrl, and for a file URL even with internalTrueUrl set.
 */
package com.me.devicemanagement.framework.server.httpclient;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/** Only https URLs may be requested, plain http only for URLs the server built itself. */
class DMHttpClientTest {

    @Test
    void plainHttpIsRefusedUnlessInternal() {
        DMHttpRequest request = new DMHttpRequest();
        request.url = "http://example.invalid/api";
        // The .invalid domain never resolves, so the test needs no network; the refusal has to
        // come before any connection is made.
        assertThrows(IllegalArgumentException.class, () -> new DMHttpClient().execute(request));
    }

    @Test
    void otherSchemesAreAlwaysRefused() {
        DMHttpRequest request = new DMHttpRequest();
        request.url = "file:///etc/passwd";
        request.internalTrueUrl = true;
        assertThrows(IllegalArgumentException.class, () -> new DMHttpClient().execute(request));
    }
}
