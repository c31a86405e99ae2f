/*
 * Command-line tool that hashes a file with SHA-512 and writes the lowercase hex digest as a
 * single UniqueKey= line into logs/installerKey.conf under the given server home. main expects
 * exactly two arguments: the server home, then the file to hash. Any other count only logs a
 * warning, and failures are logged rather than thrown.
 */
package com.me.galderel.server.install;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is used for adding unique key for installer;
 */
public class UniqueInstallerKey {
    
    private static final Logger logger = Logger.getLogger(UniqueInstallerKey.class.getName());
    
    public static void main(String[] args) {
        
        try {
            for (String arg : args) {
                logger.log(Level.INFO, "arg - {0}", arg);
            }
            
            if(args.length == 2){
                String serverHome = args[0];
                // A missing or unreadable file throws here, so the conf file is not written.
                String key = getSHA512Checksum(new File(args[1]));
                logger.log(Level.INFO, "key - {0}", key);
                writeUniqueKeyToConf("UniqueKey=" + key, serverHome);
            }else{
                logger.log(Level.WARNING, "Incorrect arguments!!!");
            }
            
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred : ", e);
        }
        
    }
    
    /**
     * This method will return SHA-512 hex value of the file passed.
     * @param file
     * @return A String value of SHA-512 hash.
     * @throws IOException
     * @throws NoSuchAlgorithmException
     */
    public static String getSHA512Checksum(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-512");
        try (FileInputStream fis = new FileInputStream(file)) {
            byte[] dataBytes = new byte[4096];
            int nread = 0;
            while ((nread = fis.read(dataBytes)) != -1) {
                // Only the nread bytes actually read are hashed, so a short final read does not
                // feed stale buffer bytes into the digest.
                md.update(dataBytes, 0, nread);
            }
            byte[] mdbytes = md.digest();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < mdbytes.length; i++) {
                // Adding 0x100 forces three hex digits, and substring(1) keeps the last two, which
                // preserves leading zeros. For example, byte 0x0a gives "10a" and then "0a", and
                // byte -1 masks to 255 and gives "ff". The result is 128 characters.
                sb.append(Integer.toString((mdbytes[i] & 0xff) + 0x100, 16).substring(1));
            }
            return sb.toString();
        }
    }
    
    /**
     * Method for writing line to installerKey.conf file in server/logs/ directory.
     * @param line
     * @param serverHome
     */
    public static void writeUniqueKeyToConf(String line, String serverHome) {
        FileWriter fw = null;
        try {
            String fileName = serverHome + File.separator + "logs" + File.separator + "installerKey.conf";//No I18N
            // Append mode is false, so any existing file is overwritten. A missing logs directory
            // throws, which is only logged.
            fw = new FileWriter(fileName, false);
            
            //  Write Unique Key
            fw.append(line);
            fw.append("\n");
            fw.flush();
            logger.log(Level.INFO, "key added to file.");//No I18N 
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred : ", e);
        }finally{
            try {
                if (fw != null) {
                    fw.close();
                }
            } catch (Exception e) {
            }
        }
    }
    
}
