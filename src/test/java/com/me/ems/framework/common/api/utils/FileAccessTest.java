/*
 * Registers a real file in a temporary folder with addDCFile under customer 1001 and module
 * Script_Repo, then reads it back by id. The lookups show that the name and path come back only
 * for that same customer and module. Deleting it then removes both the register entry and the file
 * on disk. The schema is applied once first, so the register's tables exist before any call.
 */
package com.me.ems.framework.common.api.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.me.server.start.ServerStart;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The register of the modules' files: a file is found only within its customer and module. */
class FileAccessTest {

    @BeforeAll
    static void applySchema() throws Exception {
        ServerStart.applySchema(new File("home"));
    }

    @Test
    void fileIsFoundWithinItsCustomerAndModuleAndDeletedWithItsLocation(@TempDir File dir) throws Exception {
        File script = new File(dir, "cleanup.bat");
        Files.writeString(script.toPath(), "echo done");
        FileAccess fileAccess = new FileAccess();

        Long fileId = fileAccess.addDCFile("cleanup.bat", script.getPath(), 1001L, "Script_Repo");

        assertEquals("cleanup.bat", fileAccess.getFileName(fileId, 1001L, "Script_Repo"));
        // The static getFilePath takes only the id, with no customer or module filter, so it
        // confirms the stored path directly.
        assertEquals(script.getPath(), FileAccess.getFilePath(fileId));
        // Only the customer changes here (1002) and only the module changes on the next line;
        // either change alone gives null.
        assertNull(fileAccess.getFilePath(fileId, 1002L, "Script_Repo"));
        assertNull(fileAccess.getFilePath(fileId, 1001L, "Configurations"));

        fileAccess.deleteFileFromTableAndLocation(fileId, 1001L, "Script_Repo");

        // After the delete, the file is gone from disk and the id-only lookup also finds nothing.
        assertFalse(script.exists());
        assertNull(FileAccess.getFilePath(fileId));
    }
}
