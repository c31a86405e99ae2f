package com.me.mdm.onpremise.api.certificates.integration.certificateauthority.digicert.v1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.mdm.api.APIRequest;
import com.me.mdm.api.error.APIHTTPException;
import com.me.server.start.ServerStart;

import java.io.File;

import org.junit.jupiter.api.Test;

/**
 * The CA vendor's client files cannot be had from this server: the download request fails with COM0004 and no
 * download is recorded.
 */
class DigicertDependencyAPITest {

    @Test
    void aRefusedDownloadFailsAndRecordsNothing() throws Exception {
        ServerStart.applySchema(new File("home"));
        APIHTTPException refused = assertThrows(APIHTTPException.class, () -> new DigicertDependencyAPI().doPost(new APIRequest(null)));
        assertEquals("COM0004", refused.getErrorCode());
        assertNotEquals("true", SyMUtil.getSyMParameterFromDB("DIGICERT_DEPENDENCIES_DOWNLOADED"));
    }
}
