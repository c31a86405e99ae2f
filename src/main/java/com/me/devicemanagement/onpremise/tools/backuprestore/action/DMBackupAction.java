/*
 * backup() checks that the database URL is PostgreSQL, makes the folder, builds a pg_dump command
 * from the database settings and runs it, waiting for it to end. On success it hands the dump to
 * encrypt() when a password was given, and encrypt() replaces the dump with its .enc file. The
 * folder, password and compress choice are fixed at construction, so every call to backup() writes
 * a new, time-stamped file with the same settings.
 */
package com.me.devicemanagement.onpremise.tools.backuprestore.action;

import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.onpremise.tools.backuprestore.util.BackupRestoreUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Takes a backup of the product's database into a folder: pg_dump (the bundled database's, else the one on
 * the PATH) writes the database of conf/database_params.conf to &lt;folder&gt;/&lt;database&gt;_&lt;time&gt;.sql,
 * or .dump in pg_dump's compressed custom format when asked. With a password the file is kept encrypted
 * (AES-GCM with a key derived from the password; salt and nonce lead the file, which then ends in .enc).
 * Only a PostgreSQL database is backed up here.
 */
public class DMBackupAction {

    private static final Logger LOGGER = Logger.getLogger(DMBackupAction.class.getName());

    private final String backupDir;
    private final String password;
    private final boolean compress;

    /**
     * Set only at the end of a successful backup(); a run that throws leaves the previous value in
     * place.
     */
    private File backupFile;

    public DMBackupAction(String backupDir, String password, boolean compress) {
        this.backupDir = backupDir;
        this.password = password;
        this.compress = compress;
    }

    /** The file the last backup wrote; null before one is taken. */
    public File getBackupFile() {
        return backupFile;
    }

    /** Takes the backup; throws when the database could not be dumped. */
    public void backup() throws Exception {
        Properties dbProps = DBUtil.getDBServerProperties();
        String url = dbProps.getProperty("url", "");
        if (!url.startsWith("jdbc:postgresql:")) {
            throw new Exception("No backup is taken here of the database at " + url);
        }
        File folder = new File(backupDir);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new Exception("Unable to create the backup folder " + folder);
        }
        String dbName = url.replaceFirst("^.*/", "").replaceFirst("\\?.*$", "");
        String time = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
        File dumpFile = new File(folder, dbName + "_" + time + (compress ? ".dump" : ".sql"));

        List<String> command = new ArrayList<>();
        command.add(getPgDump());
        command.add("--dbname=" + url.substring("jdbc:".length()));
        command.add("--file=" + dumpFile.getPath());
        command.add(compress ? "--format=custom" : "--format=plain");
        if (dbProps.getProperty("username") != null) {
            command.add("--username=" + dbProps.getProperty("username"));
        }
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        // The password goes to pg_dump through the PGPASSWORD environment variable rather than the
        // command line; an empty or absent password sets nothing.
        String dbPassword = dbProps.getProperty("password");
        if (dbPassword != null && !dbPassword.isEmpty()) {
            builder.environment().put("PGPASSWORD", dbPassword);
        }
        LOGGER.log(Level.INFO, "Taking the database backup into {0}", dumpFile);
        Process process = builder.start();
        // Stdout and stderr are merged, and all of the output is read before waitFor() so that a
        // full pipe cannot stall pg_dump; the text is kept for the error message.
        String output = new String(process.getInputStream().readAllBytes());
        int exitCode = process.waitFor();
        if (exitCode != 0) {
            // A failed run may leave a partial dump, which is removed so the folder holds no
            // incomplete backup.
            Files.deleteIfExists(dumpFile.toPath());
            throw new Exception("pg_dump ended with " + exitCode + ": " + output.trim());
        }
        // Only a null password keeps the plain dump; any other value, even an empty one, leads to
        // encryption.
        backupFile = password == null ? dumpFile : encrypt(dumpFile);
        LOGGER.log(Level.INFO, "Database backup taken: {0}", backupFile);
    }

    private static String getPgDump() {
        BackupRestoreUtil.setDBHome();
        String name = System.getProperty("os.name", "").toLowerCase().startsWith("windows") ? "pg_dump.exe" : "pg_dump";
        File bundled = new File(System.getProperty("db.home") + File.separator + "bin", name);
        // The bundled binary under db.home/bin is preferred; otherwise the bare name is resolved
        // from the PATH when the process starts.
        return bundled.isFile() ? bundled.getPath() : name;
    }

    private File encrypt(File plainFile) throws Exception {
        SecureRandom random = new SecureRandom();
        byte[] salt = new byte[16];
        byte[] nonce = new byte[12];
        random.nextBytes(salt);
        random.nextBytes(nonce);
        // PBKDF2 with 65536 iterations gives a 256-bit AES key, and the fresh random salt makes
        // the key differ for each file even with the same password.
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 65536, 256)).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        File encFile = new File(plainFile.getPath() + ".enc");
        try (InputStream in = new FileInputStream(plainFile); OutputStream fileOut = new FileOutputStream(encFile)) {
            // The file layout is 16 bytes of salt, then a 12-byte nonce, then the ciphertext,
            // which GCM ends with a 128-bit tag; a reader must take them in this order.
            fileOut.write(salt);
            fileOut.write(nonce);
            // Closing the CipherOutputStream finishes the cipher and writes the tag, so the file
            // is complete only after this block.
            try (OutputStream out = new CipherOutputStream(fileOut, cipher)) {
                in.transferTo(out);
            }
        }
        // The plain dump is deleted only after the encrypted file has been fully written; if
        // encryption throws, the plain dump stays.
        Files.delete(plainFile.toPath());
        return encFile;
    }
}
