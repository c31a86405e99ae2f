package com.me.devicemanagement.framework.webclient.common;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The servlets refuse a request whose file, computer or domain name fails this check, before they build a path from it.
 */
class FileUploadUtilTest {

    @Test
    void namesThatLeaveTheFolderAreRefused() {
        assertFalse(FileUploadUtil.hasVulnerabilityInFileName("WS-01.corp_a"));
        assertTrue(FileUploadUtil.hasVulnerabilityInFileName("../conf/server.xml"));
        assertTrue(FileUploadUtil.hasVulnerabilityInFileName("logs\\agent.log"));
        assertTrue(FileUploadUtil.hasVulnerabilityInFileName("agent.log\u0000.zip"));
    }

    @Test
    void onlyTheAllowedExtensionsPass() {
        assertFalse(FileUploadUtil.hasVulnerabilityInFileName("AgentLogs.GZ", "zip|7z|gz"));
        assertTrue(FileUploadUtil.hasVulnerabilityInFileName("AgentLogs.exe", "zip|7z|gz"));
        assertTrue(FileUploadUtil.hasVulnerabilityInFileName("zip", "zip|7z|gz"));
    }
}
