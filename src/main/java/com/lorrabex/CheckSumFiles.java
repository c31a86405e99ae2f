/*
 * Command-line tool that takes the server home as its first argument. It computes a SHA-256 digest
 * for every file listed in a set of conf property files, writes the results to
 * checkSumAddedFiles.props, and signs those lines with an RSA key into checkSumAddedFiles.sign.
 * main runs these steps in order, using readProperties to load the lists and
 * getSHA256HashFromInputStream for each hex digest. A missing order file or list file, or an
 * exception while hashing, writing or signing, ends the process with exit code 1.
 */
package com.lorrabex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CheckSumFiles {

    private static Logger logger = Logger.getLogger(CheckSumFiles.class.getName());

    public static void main(String[] args) {

        String serverHome = args[0];
        String confFolder = serverHome + File.separator + "conf";
        // The order file names the list files under keys checksum.base.file.order.1, .2 and so on.
        String checkSumOrderFile = confFolder + File.separator + "checkSumAddedFilesOrder.props";
        Properties propsBeforeCheckSum = new Properties();
        Properties order = new Properties();
        try {
            if (!new File(checkSumOrderFile).exists()) {
                throw new Exception("order file does not exist");
            }
            order = readProperties(checkSumOrderFile);
            // Reads keys 1 through the entry count, so the keys must run consecutively from 1;
            // with three entries it reads .1, .2 and .3. Each file is merged over the earlier
            // ones, but only the merged keys matter later.
            for (int i = 1; i <= order.size(); i++) {
                String checkSumAddedFile = confFolder + File.separator + order.getProperty("checksum.base.file.order." + i);
                if (!new File(checkSumAddedFile).exists()) {
                    throw new Exception(checkSumAddedFile + " does not exist");
                }
                propsBeforeCheckSum.putAll(readProperties(checkSumAddedFile));
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "cannot fetch checksum base file", ex);
            System.exit(1);
        }
        try {
            Properties propsAfterCheckSum = new Properties();
            logger.log(Level.INFO, "contents of " + "checkSumAddedFiles.props before checksum is :" + propsBeforeCheckSum);
            // Each key is a path relative to the server home. Its value from the input lists is
            // ignored and replaced by the file's digest.
            for (Object filePathFromServerHome : propsBeforeCheckSum.keySet()) {
                File fileFromServerHome = new File(serverHome + File.separator + filePathFromServerHome);

                logger.log(Level.INFO, "check sum file " + fileFromServerHome.getCanonicalPath());

                // A listed file that is absent is only warned about and is left out of the output
                // instead of stopping the run.
                if (!fileFromServerHome.exists()) {
                    logger.log(Level.WARNING, "Unable to checksum for server file " + fileFromServerHome + " is not found");
                    continue;
                }
                String checkSum = null;
                try (FileInputStream checkSumFileInputStream = new FileInputStream(fileFromServerHome.getAbsolutePath())) {
                    checkSum = getSHA256HashFromInputStream(checkSumFileInputStream);
                    logger.log(Level.INFO, filePathFromServerHome + " : " + checkSum);
                    propsAfterCheckSum.setProperty(filePathFromServerHome.toString(), checkSum);
                }
            }
            logger.log(Level.INFO, "contents of checkSumAddedFiles.props after checksum is :" + propsAfterCheckSum);
            String checkSumAddedFilesPropsFilePath = confFolder + File.separator + "checkSumAddedFiles.props";
            // Overwrites the props file. Properties.store escapes keys and adds a timestamp
            // comment line, and those stored lines, comment included, are what gets signed next.
            try (FileWriter fos = new FileWriter(new File(checkSumAddedFilesPropsFilePath))) {
                propsAfterCheckSum.store(fos, null);
            }
            try {
                String privateKeyString = "PRIVATE_KEY_PLACEHOLDER";
                byte[] publicBytes = Base64.getDecoder().decode(privateKeyString);
                // The embedded key text is Base64-decoded and parsed as PKCS#8 RSA private key
                // bytes. A malformed key throws, and the process exits with code 1.
                PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(publicBytes);
                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                PrivateKey privateKey = keyFactory.generatePrivate(keySpec);
                Signature dsa = Signature.getInstance("SHA256withRSA");
                dsa.initSign(privateKey);
                // Signs the file as re-read line by line: each line is trimmed and fed without its
                // line break, using the platform default encoding. A verifier must rebuild that
                // same byte sequence rather than use the raw file bytes.
                List<String> lines = Files.readAllLines(Paths.get(checkSumAddedFilesPropsFilePath));
                for (String line : lines) {
                    byte[] buffer = line.trim().getBytes();
                    dsa.update(buffer, 0, buffer.length);
                }
                byte[] realSig = dsa.sign();
                // The signature is written as raw bytes with no encoding.
                Files.write(Paths.get(confFolder + File.separator + "checkSumAddedFiles.sign"), realSig);
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception in writing checkSum values in file: ", ex);
                System.exit(1);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Unable to checksum for server files. ", ex);
            System.exit(1);
        }

    }

    /**
     * Returns an empty Properties when the file is absent, and only logs load errors, so callers
     * get whatever was read before the error. The stream is closed in finally, and close errors
     * are ignored.
     */
    private static Properties readProperties(String confFileName) throws Exception {
        Properties props = new Properties();
        InputStream ism = null;
        try {
            if (new File(confFileName).exists()) {
                ism = new FileInputStream(confFileName);
                props.load(ism);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Caught exception while reading properties from file: " + confFileName, ex);
        } finally {
            try {
                if (ism != null) {
                    ism.close();
                }
            } catch (Exception e) {
            }
        }

        return props;
    }

    /**
     * Feeds the stream in 8 KB blocks into SHA-256 and renders the 32-byte result as 64 lowercase
     * hex characters. Adding 0x100 keeps leading zeros: byte 0x0a becomes 0x10a, printed "10a",
     * and dropping the first character leaves "0a".
     */
    private static String getSHA256HashFromInputStream(InputStream input) throws Exception {
        byte[] buffer = new byte[8192];
        int read = 0;
        StringBuilder output = new StringBuilder();
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
            while ((read = input.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            byte[] md5sum = digest.digest();
            for (byte b : md5sum) {
                output.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
            }
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Got Exception in getSHA256HashFromInputStream(): ", exp);
            throw exp;
        }
        return output.toString();
    }
    
}
