package com.me.devicemanagement.onpremise.server.license.factory.thresholdvalidator;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** A licence goes beyond the server's thresholds when its counts pass the lowest threshold of its modules. */
class LicenseThresholdValidatorImplTest {

    @Test
    void lowestModuleThresholdGoverns() throws Exception {
        // The tracking data's file is fixed when its class loads: under the server home, not this test's.
        Class.forName("com.me.devicemanagement.onpremise.server.scalability.ScalabilityOnPremiseUtil");
        String home = System.getProperty("server.home");
        Path serverHome = Files.createTempDirectory("license-threshold");
        Files.createDirectories(serverHome.resolve("conf"));
        Files.write(serverHome.resolve("conf").resolve("license-threshold.props"),
                "SOM.endpointThreshold=1000\nMobileDevices.endpointThreshold=500\nSOM.techThreshold=20\n".getBytes(StandardCharsets.UTF_8));
        System.setProperty("server.home", serverHome.toString());
        try {
            LicenseThresholdValidator validator = LicenseThresholdValidatorFactoryProvider.getLicenseThresholdValidatorImpl();
            assertTrue(validator.isLicenseThresholdExceeded(licence(600, "10", "SOM", "MobileDevices")));
            assertFalse(validator.isLicenseThresholdExceeded(licence(600, "10", "SOM")));
            assertTrue(validator.isLicenseThresholdExceeded(licence(100, "25", "SOM")));
            assertFalse(validator.isLicenseThresholdExceeded(licence(100, "unlimited", "SOM", "OSDeployer")));
        } finally {
            if (home != null) {
                System.setProperty("server.home", home);
            } else {
                System.clearProperty("server.home");
            }
        }
    }

    private static Map<String, Object> licence(int endpoints, String technicians, String... modules) {
        Map<String, Object> licence = new HashMap<>();
        licence.put("productName", "test");
        licence.put("moduleComponents", new HashSet<>(Arrays.asList(modules)));
        licence.put("noOfEndPoints", endpoints);
        licence.put("NumberOfTechnicians", technicians);
        return licence;
    }
}
