package com.me.galderel.server.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The OEM migration tool, run as its own process with the server home as its argument: it puts the partner's
 * conf/OEMMigration settings in place (keeping the defaults), rebrands the message bundles, the HTML pages and the
 * status notifier, and records the migration; a second run refuses with status 1.
 */
class OEMMigrationHandlerTest {

    @Test
    void homeIsRebrandedOnceAndASecondRunIsRefused(@TempDir Path home) throws Exception {
        write(home, "conf/locales.conf", "locale=en\n");
        write(home, "conf/copyright.conf", "copyright=old\n");
        write(home, "conf/OEMMigration/locales.conf", "locale=fr\n");
        write(home, "conf/OEMMigration/copyright.conf", "copyright=Acme\n");
        write(home, "conf/OEMMigration/rebrandProps.conf",
                "company_url=https://acme.test\ndisplayname=Acme UEM\ncompany_name=Acme\nSDP=AcmeDesk\nproductname=Acme UEM\n");
        write(home, "lib/resources/messages.properties", "welcome=Welcome to Initech\n");
        write(home, "webapps/DesktopCentral/html/index.html", "<p><svg>logo</svg>Initech</p>");
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};
        Files.write(home.resolve("webapps/DesktopCentral/html/logo.png"), image);
        write(home, "webapps/DesktopCentral/images/oemmigration/nimbus.png", "PNG");
        write(home, "webapps/DesktopCentral/images/favicon.ico", "ICO");
        write(home, "ServerStatusNotifier/status.html", "Initech - Status");

        assertEquals(0, run(home));
        assertEquals("locale=fr\n", read(home, "conf/locales.conf"));
        assertEquals("locale=en\n", read(home, "conf/locales_default.conf"));
        assertTrue(read(home, "lib/resources/messages.properties").contains("welcome=Welcome to Acme UEM"));
        assertEquals("<p><img src=\"data:image/png;base64,UE5H\" style=\"height:40px;\">Acme UEM</p>",
                read(home, "webapps/DesktopCentral/html/index.html"));
        assertArrayEquals(image, Files.readAllBytes(home.resolve("webapps/DesktopCentral/html/logo.png")));
        assertEquals("Acme UEM - Status", read(home, "ServerStatusNotifier/status.html"));
        assertEquals("PNG", read(home, "ServerStatusNotifier/dcee_white_logo.png"));
        assertTrue(read(home, "conf/productSettings.conf").contains("isOEMMigrationEnabled=true"));

        assertEquals(1, run(home));
    }

    /** A page whose only svg is self-closing has no logo to swap: its names are rebranded and the rest of it stays as it was. */
    @Test
    void aPageWithASelfClosingSvgKeepsItsContent(@TempDir Path home) throws Exception {
        write(home, "conf/locales.conf", "locale=en\n");
        write(home, "conf/copyright.conf", "copyright=old\n");
        write(home, "conf/OEMMigration/locales.conf", "locale=fr\n");
        write(home, "conf/OEMMigration/copyright.conf", "copyright=Acme\n");
        write(home, "conf/OEMMigration/rebrandProps.conf", "company_url=https://acme.test\ndisplayname=Acme UEM\ncompany_name=Acme\nSDP=AcmeDesk\n");
        write(home, "lib/resources/messages.properties", "welcome=Welcome\n");
        write(home, "webapps/DesktopCentral/html/index.html", "<p>Initech</p><svg class=\"logo\"/><p>Footer</p>");
        write(home, "webapps/DesktopCentral/images/oemmigration/nimbus.png", "PNG");

        run(home);
        assertEquals("<p>Acme UEM</p><svg class=\"logo\"/><p>Footer</p>", read(home, "webapps/DesktopCentral/html/index.html"));
    }

    /** A page with a second svg but none with the marked viewBox keeps that svg: only the first one is swapped for the image. */
    @Test
    void aPageWithoutTheMarkedSvgKeepsItsOtherSvg(@TempDir Path home) throws Exception {
        write(home, "conf/locales.conf", "locale=en\n");
        write(home, "conf/copyright.conf", "copyright=old\n");
        write(home, "conf/OEMMigration/locales.conf", "locale=fr\n");
        write(home, "conf/OEMMigration/copyright.conf", "copyright=Acme\n");
        write(home, "conf/OEMMigration/rebrandProps.conf", "company_url=https://acme.test\ndisplayname=Acme UEM\ncompany_name=Acme\nSDP=AcmeDesk\n");
        write(home, "lib/resources/messages.properties", "welcome=Welcome\n");
        write(home, "webapps/DesktopCentral/html/index.html", "<p><svg>logo</svg>Initech</p><svg>chart</svg>");
        write(home, "webapps/DesktopCentral/images/oemmigration/nimbus.png", "PNG");

        run(home);
        assertEquals("<p><img src=\"data:image/png;base64,UE5H\" style=\"height:40px;\">Acme UEM</p><svg>chart</svg>",
                read(home, "webapps/DesktopCentral/html/index.html"));
    }

    /**
     * A run that fails midway, here for want of the rebrand settings, ends with a failure status; run again once they are
     * there, the defaults it kept stay the originals.
     */
    @Test
    void aRerunAfterAFailedRunKeepsTheOriginalDefaults(@TempDir Path home) throws Exception {
        write(home, "conf/locales.conf", "locale=en\n");
        write(home, "conf/copyright.conf", "copyright=old\n");
        write(home, "conf/OEMMigration/locales.conf", "locale=fr\n");
        write(home, "conf/OEMMigration/copyright.conf", "copyright=Acme\n");
        write(home, "lib/resources/messages.properties", "welcome=Welcome\n");
        write(home, "webapps/DesktopCentral/html/index.html", "<p>Initech</p>");
        write(home, "webapps/DesktopCentral/images/oemmigration/nimbus.png", "PNG");
        write(home, "ServerStatusNotifier/status.html", "Status");

        assertEquals(1, run(home));
        write(home, "conf/OEMMigration/rebrandProps.conf", "company_url=https://acme.test\ndisplayname=Acme UEM\ncompany_name=Acme\nSDP=AcmeDesk\n");
        assertEquals(0, run(home));
        assertEquals("locale=en\n", read(home, "conf/locales_default.conf"));
        assertEquals("copyright=old\n", read(home, "conf/copyright_default.conf"));
    }

    private static void write(Path home, String file, String text) throws Exception {
        Files.createDirectories(home.resolve(file).getParent());
        Files.writeString(home.resolve(file), text);
    }

    private static String read(Path home, String file) throws Exception {
        return Files.readString(home.resolve(file));
    }

    private static int run(Path home) throws Exception {
        Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), OEMMigrationHandler.class.getName(), home.toString())
                .directory(home.toFile()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        return p.waitFor();
    }
}
