/*
 * Manages an external chat bot process launched through a Windows batch script, tracking it by a
 * properties file under the server's bin directory that holds its pid. Starting requires a tools
 * flag and a persisted DisableChatBot parameter that is not true; it kills any running process
 * recorded in that file, deletes the file, then runs the script and judges success by the first
 * line it prints. Shutdown and the running check read the same file. A separate check reports
 * whether a named mobile app has API login records.
 */
package com.me.galderel.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.me.galderel.start.util.DCWebServerUtil;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.server.util.ToolsFlags;
import com.me.devicemanagement.onpremise.start.StartupUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ChatBotProcessUtil {
    private static Logger logger = Logger.getLogger("ChatBotClientLogger");

    /**
     * Relative to the server home; each method prefixes it with the canonical server home path.
     */
    public static final String CHATBOTPIDFILE = File.separator + "bin" + File.separator + "chatBot.pid";
    private static final String CHATBOTBAT = "ChatBotProcess.bat";
    public static final String CHATBOTPID = "pid";
    public static final String CHATBOTPORT = "port";
    public static final String CHAT_BOT_UNABLE_TO_START="ChatBotUnableToStart";

    public static void shutdownChatBotProcess(){
        try {
            logger.info("Shutting down chat bot process.");
            Properties props = readChatBotPIDFile();
            // If the file could not be read, props is null and this throws, so the catch below
            // skips both termination and deletion.
            String pid = props.getProperty("pid");

            StartupUtil.terminatePID(pid);

            //remove lock file
            File lockFile = new File(DCWebServerUtil.getServerHomeCanonicalPath() + CHATBOTPIDFILE);
            // The result of delete is ignored, so a file that cannot be removed is not reported.
            lockFile.delete();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Issue while shutdownChatBotProcess", e);
        }
    }

    public static boolean startChatBotProcess(){
        logger.info("attempting to startChatBotProcess");
        LicenseProvider.getInstance().getProductType();
        ToolsFlags toolsFlags = new ToolsFlags();
        boolean enabled=toolsFlags.isChatBotEnabled();
        // Both conditions must hold: the tools flag enabled and the DisableChatBot parameter not
        // set to true.
        if(enabled && !isChatBotDisabled()){
            BufferedReader reader=null;
            try {
                Properties props = readChatBotPIDFile();
                // A null result means the pid file was missing or unreadable, so there is no
                // earlier process to clean up.
                if(props!= null && !props.isEmpty()){
                    String pid = (String) props.get(CHATBOTPID);
                    if (StartupUtil.isPidRunning(pid)) {
                        //terminate the chat bot process
                        StartupUtil.terminatePID(pid);
                    }
                    //remove lock file
                    File lockFile = new File(DCWebServerUtil.getServerHomeCanonicalPath() + CHATBOTPIDFILE);
                    lockFile.delete();
                }

                Map profileParams = ServerProfileUtil.getProfileParameters();

                // A missing key makes the unboxing throw, which is caught below and ends in a
                // false result.
                int chatBotJre = (Integer)profileParams.get("chatBoxJreMax");

                // The profile value is passed as text, for example 512 becomes "512", as the
                // script's first argument, with "start" second.
                ProcessBuilder pb = new ProcessBuilder("cmd", "/c", CHATBOTBAT, chatBotJre+"", "start");
                // The working directory comes from the server.home system property, not the
                // canonical path used for the pid file.
                File dir = new File(System.getProperty("server.home") + File.separator + "bin");
                pb.directory(dir);
                Process p = pb.start();

                reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
                // Only the first output line is read; readLine blocks until the script prints or
                // closes its output, and a null line makes contains throw, which is caught.
                String line = reader.readLine();
                return line.contains("Starting ChatBotProcess");
                
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Issue while starting chatBot process", e);
            } finally{
                try {
                    if(reader != null){
                        reader.close();
                    }
                } catch (IOException e) {
                    logger.log(Level.SEVERE, "Issue while starting chatBot process finally", e);
                }
            }
        }
        // Also reached after any exception in the try block, so this message is logged even when
        // the chat bot was enabled but failed to start.
        logger.info("Chat bot is disabled here");
        return false;
    }

    public static boolean isChatBotProcessRunning(){
        try {
            Properties props = readChatBotPIDFile();
            // A null props from an unreadable file throws here and the method returns false.
            String pid = props.getProperty("pid");

            return StartupUtil.isPidRunning(pid);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Issue while isChatBotProcessRunning", e);
        }
        return false;
    }

    public static Properties readChatBotPIDFile(){
        FileInputStream fis = null;
        try {
            File lockFile = new File(DCWebServerUtil.getServerHomeCanonicalPath() + CHATBOTPIDFILE);
            Properties props = new Properties();

            fis = new FileInputStream(lockFile);
            // Loads key=value lines; the pid and port keys are the ones this class names.
            props.load(fis);

            return props;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Issue while readChatBotPIDFile", e);
        } finally {
            try {
                if(fis != null){
                    fis.close();
                }
            } catch (IOException e){
                logger.log(Level.SEVERE, "Issue while finally readChatBotPIDFile", e);
            }
        }

        // Returned on any failure, so callers must handle null.
        return null;
    }

    public static boolean isMobileAppBeingUsed(String mobileApp) {
        try {
            Criteria criteria = new Criteria(new Column("MobileAppAPILoginExtn", mobileApp), Boolean.valueOf(true), 0, Boolean.valueOf(false).booleanValue());
            // Any matching row of MobileAppAPILoginExtn means the app is counted as in use.
            DataObject qmdDO = SyMUtil.getPersistence().get("MobileAppAPILoginExtn", criteria);
            return !qmdDO.isEmpty();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Issue while isMobileAppBeingUsed", e);
        }
        return false;
    }

    public static boolean isChatBotDisabled() {
        try {
            String str = SyMUtil.getSyMParameter("DisableChatBot");
            // A null or empty value gives false; otherwise only a case-insensitive "true" gives
            // true.
            return (str != null && !str.isEmpty()) && Boolean.parseBoolean(str);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Issue while isAndroidAppBeingUsed", e);
        }
        return false;
    }

}
