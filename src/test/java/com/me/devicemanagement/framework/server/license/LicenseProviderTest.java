/*
 * Puts a licence file into a temporary server home, rebuilds the licence handler, and checks that
 * the provider still reports no licence state. That means no type or edition, an expired
 * evaluation, the user limit reached, no module properties and disabled add-ons. It also checks
 * that trial-only tracking adds no top bar click. server.home is a JVM-wide property, so the
 * finally block restores it and rebuilds the handler for later tests.
 */
package com.me.devicemanagement.framework.server.license;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.ems.framework.metracking.core.ServerMETrackingUtil;
import com.me.ems.framework.metracking.entity.ServerMETrackingInteractionData;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The licence check stays in force: the licence library stand-in reads no licence file, so whatever file is installed,
 * the product sees no licence and every licence-gated path stays closed.
 */
class LicenseProviderTest {

    @Test
    void anInstalledLicenceFileOpensNothing(@TempDir Path home) throws Exception {
        // The file goes under lib in the temporary home, named by License.LICENSE_FILE_NAME.
        Files.createDirectories(home.resolve("lib"));
        Files.writeString(home.resolve("lib").resolve(License.LICENSE_FILE_NAME),
                "<License><Product Name=\"x\" Type=\"R\" ProductLicenseType=\"Enterprise\"/></License>");
        // Saved for the finally block; null means the property was unset, so it is cleared there
        // rather than set.
        String serverHome = System.getProperty("server.home");
        System.setProperty("server.home", home.toString());
        try {
            // The same two calls, in the same order, are repeated in the finally block once
            // server.home is restored.
            License.storeOldLicenseObject();
            LicenseProvider provider = LicenseProvider.reGenerateLicenseHandler();

            assertNull(provider.getLicenseType());
            assertFalse(provider.isRegisteredLicense() || provider.isEvaluationLicense() || provider.isFreeLicense());
            assertFalse(provider.isProfessionalEdition() || provider.isEnterpriseEdition() || provider.isUEMEdition());
            // The test treats a negative count of evaluation days as an expired licence.
            assertTrue(provider.getEvaluationDays() < 0, "no licence counts as expired");
            assertTrue(provider.isUserLimitReached(), "no technician may be added");
            assertNull(provider.getModuleProperties("Security"));
            assertFalse(provider.isFosEnabled() || provider.isFwsEnabled() || provider.isLanguagePackEnabled());

            // A single click on the home entry of the top bar, built through the entity's builder.
            ServerMETrackingInteractionData click = new ServerMETrackingInteractionData.Builder().paramName("TOPNAVBAR.HOME").count(1).build();
            assertFalse(ServerMETrackingUtil.getInstance(null).getFirstLoginTopNavBarModuleClickDataToBeAdded(click).isPresent(),
                    "the trial-only tracking stays off");
        } finally {
            if (serverHome == null) {
                System.clearProperty("server.home");
            } else {
                System.setProperty("server.home", serverHome);
            }
            License.storeOldLicenseObject();
            LicenseProvider.reGenerateLicenseHandler();
        }
    }
}
