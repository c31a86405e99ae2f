package com.me.galderel.server.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class OEMMigrationHandler {
  /**
   * Shared by every helper here; most failures inside the helpers are logged through it rather
   * than thrown.
   */
  public static Logger logger = Logger.getLogger(OEMMigrationHandler.class.getName());

  public static void main(String[] args) throws Exception {
    try {
      System.out.println("Inside OEMMigration Handler");
      // args[0] must be the server home; with no argument the index throws, and the catch below
      // prints and rethrows it before any file is touched.
      Properties productProps = readProductSettingsProperties(args[0]);
      System.out.println("Properties read _______");
      // A missing settings file or key reads as false, so only an explicit true stops the run,
      // with exit status 1 and no file changed.
      if (Boolean.parseBoolean(productProps.getProperty("isOEMMigrationEnabled", "false"))) {
        System.out.println("OEMMigration is already enabled");
        System.exit(1);
      }
      // Set only in memory here; it reaches disk through storeProductSettingsProperties at the
      // very end.
      productProps.setProperty("isOEMMigrationEnabled", "true");

	System.out.println(" _______");
      System.out.println("Locales");
      System.out.println(" _______");

      System.out.println("File to modify -: conf/OEMMigration/locales.conf ");
      // The backup must be taken before the overwrite on the next line, or the default file would
      // be lost. A rerun after a failed run keeps the backup that run took.
      if (!new File(args[0] + File.separator + "conf" + File.separator + "locales_default.conf").exists()) {
        copyFile(args[0] + File.separator + "conf" + File.separator + "locales.conf", args[0] + File.separator + "conf" + File.separator + "locales_default.conf");
      }
      copyFile(args[0] + File.separator + "conf" + File.separator + "OEMMigration" + File.separator + "locales.conf", args[0] + File.separator + "conf" + File.separator + "locales.conf");

      System.out.println(" _______");
      System.out.println("Copyright");
      System.out.println(" _______");
      System.out.println("File to modify -: conf/OEMMigration/copyright.conf ");

      // Same backup-if-absent, then overwrite, order as for locales.conf.
      if (!new File(args[0] + File.separator + "conf" + File.separator + "copyright_default.conf").exists()) {
        copyFile(args[0] + File.separator + "conf" + File.separator + "copyright.conf", args[0] + File.separator + "conf" + File.separator + "copyright_default.conf");
      }
      copyFile(args[0] + File.separator + "conf" + File.separator + "OEMMigration" + File.separator + "copyright.conf", args[0] + File.separator + "conf" + File.separator + "copyright.conf");

      System.out.println(" _______");
      System.out.println("RebrandProps.conf");
      System.out.println(" _______");
      System.out.println("File to modify -: conf/OEMMigration/rebrandProps.conf ");

      File resources = new File(args[0] + File.separator + "lib" + File.separator + "resources");
      File copyRight1 = new File(args[0] + File.separator + "conf" + File.separator + "copyright.conf");
      FileInputStream stream = new FileInputStream(copyRight1);
      Properties props = new Properties();
      props.load(stream);
      stream.close();

      File rebrandProps = new File(args[0] + File.separator + "conf" + File.separator + "OEMMigration" + File.separator + "rebrandProps.conf");
      stream = new FileInputStream(rebrandProps);
      // Loading into the same object a second time means any key present in both files takes the
      // rebrandProps.conf value.
      props.load(stream);
      stream.close();
      i18nChange(resources, props);
      System.out.println("I18n changes completed _______");
      resources = new File(args[0] + File.separator + "webapps" + File.separator + "DesktopCentral" + File.separator + "html");
      replaceTemplate(resources, props, args[0]);
      resources = new File(args[0] + File.separator + "ServerStatusNotifier");
      replaceTemplate(resources, props, args[0]);

      // copyFile logs a failed copy and returns false instead of throwing, so a missing image does
      // not stop the run.
      String srcFile = args[0] + File.separator + "webapps" + File.separator + "DesktopCentral" + File.separator + "images" + File.separator + "oemmigration" + File.separator + "nimbus.png";
      String destFile = args[0] + File.separator + "webapps" + File.separator + "DesktopCentral" + File.separator + "images" + File.separator + "apiExplorerImages" + File.separator + "dc-logo.png";
      copyFile(srcFile, destFile);

      srcFile = args[0] + File.separator + "webapps" + File.separator + "DesktopCentral" + File.separator + "images" + File.separator + "oemmigration" + File.separator + "nimbus.png";
      destFile = args[0] + File.separator + "ServerStatusNotifier" + File.separator + "dcee_white_logo.png";
      copyFile(srcFile, destFile);

      // The favicon is copied byte for byte under a .png name; no conversion happens.
      srcFile = args[0] + File.separator + "webapps" + File.separator + "DesktopCentral" + File.separator + "images" + File.separator + "favicon.ico";
      destFile = args[0] + File.separator + "webapps" + File.separator + "DesktopCentral" + File.separator + "images" + File.separator + "ChangeDBServer" + File.separator + "dc_logo.png";

      copyFile(srcFile, destFile);

      String binPath = args[0] + File.separator + "bin" + File.separator + "runOnce.bat";
      changeBatContent(new File(binPath), props);
      replaceDCEEgeneralProperties(args[0] + File.separator + "conf" + File.separator + "dcee_general_properties.conf", props);
      System.out.println("HTML template changes completed _______");
      System.out.println(" Successfully migrated");
      // Writes back every key that was read plus the flag, so it is the last step and runs only if
      // nothing above threw.
      storeProductSettingsProperties(productProps, args[0]);
    } catch (Exception e) {
      // Prints the exception class and message, and rethrows it, so a failed step ends the process
      // with a failure status.
      System.out.println(String.valueOf(e.fillInStackTrace()));
      throw e;
    } finally {
     System.out.println("___________");
    }

  }

  /**
   * Copies six keys from the merged rebrand set into the given conf through storeProperties, which
   * keeps that file's other keys and overrides these six. A key missing from the set makes
   * props.put throw NullPointerException, because Properties rejects null values; that is caught
   * and logged here, and the file is left unchanged because storeProperties is never reached.
   */
  private static void replaceDCEEgeneralProperties(String path, Properties properties) throws IOException {
    try {

      Properties props = new Properties();
      props.put("productname", properties.getProperty("productname"));
      props.put("displayname", properties.getProperty("displayname"));
      props.put("prodUrl", properties.getProperty("prodUrl"));
      props.put("troubleshoot_login_kb_url", properties.getProperty("troubleshoot_login_kb_url"));
      props.put("mdmUrl", properties.getProperty("mdmUrl"));
      props.put("eos_agent_alert_forum_link", properties.getProperty("eos_agent_alert_forum_link"));
      storeProperties(props, path, null);
    } catch (Exception ex) {
      logger.log(Level.INFO, "Exception in replacing dcee gen props:" + path, ex);
    }
    logger.log(Level.INFO, "dcee General Properties completed");
  }

  /**
   * Replaces the spaced and the joined form of the old product name with displayname,
   * case-insensitively, across the whole batch file read as platform default charset text. Any
   * exception is logged at INFO and the completion message is logged either way, so a caller never
   * sees the failure.
   */
  public static void changeBatContent(File file, Properties copy) {
    try {
      FileInputStream fis = null;
      fis = new FileInputStream(file);
      String value = IOUtils.toString(fis, Charset.defaultCharset());
      // The spaced form is replaced first and the joined form next; each pattern ignores case, so
      // any capitalisation of either form is caught.
      value = value.replaceAll("(?i)Endpoint Central", copy.getProperty("displayname"));
      value = value.replaceAll("(?i)EndpointCentral", copy.getProperty("displayname"));
      // Opening the output stream truncates the file, which is why the whole text must already be
      // held in value.
      FileOutputStream fos = new FileOutputStream(file);
      IOUtils.write(value, new FileOutputStream(file), Charset.defaultCharset());
      fis.close();
      fos.close();
    } catch (Exception ex) {
      logger.log(Level.INFO, "Exception in  file:" + file.getAbsolutePath(), ex);
    }
    logger.log(Level.INFO, "Completed file" + file.getAbsolutePath());
  }

  /**
   * Walks the tree depth first; only regular files whose extension, after the last dot, equals
   * properties ignoring case are rewritten. For example a.PROPERTIES is processed, while README
   * (no dot, so extension "") and a.properties.bak are skipped.
   */
  private static void i18nChange(File file, Properties copy) throws IOException {

    if (file.isDirectory()) {
      File[] fileList = file.listFiles();
      for (File f : fileList) {
        i18nChange(f, copy);
      }
    } else {
      String fileName = file.getName();
      int dotIndex = fileName.lastIndexOf('.');
      String exten = dotIndex == -1 ? "" : fileName.substring(dotIndex + 1);
      if (!exten.equalsIgnoreCase("properties")) {
        return;
      }
      FileInputStream in = new FileInputStream(file);
      Properties props = new Properties();
      props.load(in);
      in.close();
      Properties newProps = new Properties();
      Iterator iterator = props.entrySet().iterator();
      List<String> skipscopeurl = new ArrayList<>();
      // Values under these keys are copied unchanged, so none of the substitutions below touch
      // them.
      skipscopeurl = Arrays.asList("dc.pm.msg.patch_db_sql_sync_failed_content", "dc.genProp.msp.forums", "dc.genProp.forums", "dc.pm.msg.patch_db_zip_sync_failed_content", "dc.genProp.mdm.forums", "desktopcentral.admin.helpdeskserver.sdpod_server_dns_address", "desktopcentral.admin.helpdeskserver.sdpod_server_eu_add", "desktopcentral.admin.helpdeskserver.sdpod_server_in_add", "dc.admin.helpdeskod.howtogeneratejson3", "desktopcentral.admin.helpdeskserver.sdpod_server_en_add", "dc.genProp.newtopic", "dc.admin.fos.license_check_failed");
      while (iterator.hasNext()) {
        Map.Entry mape = (Map.Entry) iterator.next();
        String value = String.valueOf(mape.getValue());
        if (skipscopeurl.contains(mape.getKey())) {
          newProps.setProperty(String.valueOf(mape.getKey()), value);
          continue;
        }
        String companyUrl = copy.getProperty("company_url");
        companyUrl = companyUrl.replace("http://", "");
        companyUrl = companyUrl.replace("https://", "");
        // The dot in these two patterns is a regex wildcard, so it matches any one character. They
        // run before the company-name rules, so a domain that contains the company stem becomes
        // companyUrl and is not turned into company_name.
        value = value.replaceAll("(?i)www.initech.example", companyUrl);
        value = value.replaceAll("(?i)www.globexholdings.example", companyUrl);
        // replaceAll reads $ and backslash in the replacement as group references and escapes, so
        // a displayname containing them is not inserted literally.
        value = value.replaceAll("(?i)Endpoint Central", copy.getProperty("displayname"));
        value = value.replaceAll("(?i)EndpointCentral", copy.getProperty("displayname"));
        value = value.replaceAll("(?i)Desktop Central", copy.getProperty("displayname"));
        value = value.replaceAll("(?i)DesktopCentral", copy.getProperty("displayname"));
        value = value.replaceAll("(?i)desktop-central", copy.getProperty("displayname"));
        // The two-word and joined company names go before the bare stem; if the stem ran first,
        // the two-word name would become company_name followed by the leftover second word.
        value = value.replaceAll("(?i)Globex Holdings", copy.getProperty("company_name"));
        value = value.replaceAll("(?i)GlobexHoldings", copy.getProperty("company_name"));
        value = value.replaceAll("(?i)globexholdings", copy.getProperty("company_name"));
        value = value.replaceAll("(?i)globex", copy.getProperty("company_name"));
        // The full notifier title is replaced as a whole before the shorter phrase inside it, so
        // it becomes one displayname rather than displayname plus the leftover words.
        value = value.replaceAll("(?i)UEMS Central Server - Status Notifier", copy.getProperty("displayname"));
        value = value.replaceAll("(?i)Unified Endpoint Management & Security Solution", copy.getProperty("displayname"));
        value = value.replaceAll("(?i)Central Server", copy.getProperty("displayname"));
        value = value.replaceAll("(?i)CentralServer", copy.getProperty("displayname"));
        // The joined form with the Plus suffix runs before the shorter ServiceDesk forms, so it
        // becomes the SDP value followed by " Plus".
        value = value.replaceAll("(?i)ServiceDeskPlus", copy.getProperty("SDP") + " Plus");
        value = value.replaceAll("(?i)ServiceDesk", copy.getProperty("SDP"));
        value = value.replaceAll("(?i)Service Desk", copy.getProperty("SDP"));
        value = value.replaceAll("(?i)SDP", copy.getProperty("SDP"));
        value = value.replaceAll("(?i)Initech", copy.getProperty("displayname"));
        // For this one key a fixed case-sensitive phrase is swapped after every other rule has
        // run, so no earlier rule alters its result.
        if (mape.getKey().equals("desktopcentral.admin.helpdeskserver.customlinkinfo")) {
          value = value.replaceAll("NIMBUS UEM", "initech");
        }
        newProps.setProperty(String.valueOf(mape.getKey()), value);
      }
      // store rewrites the whole file in hash-table order with a timestamp header and escapes
      // non-Latin-1 characters, so the original key order and comments are not kept.
      FileOutputStream out = new FileOutputStream(file);
      newProps.store(out, null);
      out.close();
    }
  }

  /**
   * Every regular file in the tree is read as text in the platform default charset and written
   * back, whatever its extension. A file whose bytes are not such text, an image for example, is
   * left as it is.
   */
  public static void replaceTemplate(File file, Properties copy, String serverhome) throws IOException {

    if (file.isDirectory()) {
      File[] fileList = file.listFiles();
      for (File f : fileList) {
        replaceTemplate(f, copy, serverhome);
      }
    } else {
      FileInputStream fis = null;
      fis = new FileInputStream(file);
      byte[] content = IOUtils.toByteArray(fis);
      String value = new String(content, Charset.defaultCharset());
      // On this early return the input is closed here; on the normal path it stays open until
      // after the write.
      if (!Arrays.equals(value.getBytes(Charset.defaultCharset()), content)) {
        fis.close();
        return;
      }
      String companyUrl = copy.getProperty("company_url");
      companyUrl = companyUrl.replace("http://", "");
      companyUrl = companyUrl.replace("https://", "");
      value = value.replaceAll("(?i)www.initech.example", companyUrl);
      value = value.replaceAll("(?i)www.globexholdings.example", companyUrl);
      value = value.replaceAll("(?i)Endpoint Central", copy.getProperty("displayname"));
      value = value.replaceAll("(?i)EndpointCentral", copy.getProperty("displayname"));
      value = value.replaceAll("(?i)Desktop Central", copy.getProperty("displayname"));
      value = value.replaceAll("(?i)DesktopCentral", copy.getProperty("displayname"));
      value = value.replaceAll("(?i)desktop-central", copy.getProperty("displayname"));
      value = value.replaceAll("(?i)Globex Holdings", copy.getProperty("company_name"));
      value = value.replaceAll("(?i)GlobexHoldings", copy.getProperty("company_name"));
      value = value.replaceAll("(?i)globexholdings", copy.getProperty("company_name"));
      value = value.replaceAll("(?i)globex", copy.getProperty("company_name"));
      value = value.replaceAll("(?i)UEMS Central Server - Status Notifier", copy.getProperty("displayname"));
      value = value.replaceAll("(?i)Unified Endpoint Management & Security Solution", copy.getProperty("displayname"));
      value = value.replaceAll("(?i)Central Server", copy.getProperty("displayname"));
      value = value.replaceAll("(?i)CentralServer", copy.getProperty("displayname"));
      // Unlike i18nChange there is no skip list and no bare SDP rule, so every match anywhere in
      // the file text is replaced.
      value = value.replaceAll("(?i)ServiceDesk", copy.getProperty("SDP"));
      value = value.replaceAll("(?i)Service Desk", copy.getProperty("SDP"));
      value = value.replaceAll("(?i)ServiceDeskPlus", copy.getProperty("SDP") + " Plus");
      value = value.replaceAll("(?i)Initech", copy.getProperty("displayname"));
      // Swap the first inline SVG logo for the rebrand image embedded as base64
      int startIndex = value.indexOf("<svg");
      // Both indexes are first occurrences in the whole text, so the splice below runs from the
      // first <svg to the end of the first </svg>.
      int endIndex = value.indexOf("</svg>");
      String replacementFilePath = serverhome + File.separator + "webapps" + File.separator + "DesktopCentral" + File.separator + "images" + File.separator + "oemmigration" + File.separator + "nimbus.png";
      File replacementFile = new File(replacementFilePath);
      // Read for every text file even when it holds no svg, so a missing image makes this throw
      // IOException and stops the whole run.
      byte[] replacementContent = FileUtils.readFileToByteArray(replacementFile);
      String encodedReplacementContent = Base64.getEncoder().encodeToString(replacementContent);
      if (startIndex != -1 && endIndex != -1) {
        value = value.substring(0, startIndex) +
                "<img src=\"data:image/png;base64," + encodedReplacementContent + "\" style=\"height:40px;\">" +
                value.substring(endIndex + "</svg>".length());
      }

      // Drop the SVG that sits just before the known viewBox marker
      int stIndex = (value.indexOf("viewBox=\"0 0 199.84 27.58\">")) - 150;
      startIndex = stIndex < -150 ? -1 : value.indexOf("<svg", stIndex);
      endIndex = value.indexOf("</svg>", startIndex);

      if (startIndex != -1 && endIndex != -1) {
        value = value.substring(0, startIndex) + value.substring(endIndex + "</svg>".length());
      }
      // Truncates the file; value already holds the full rewritten text, so nothing is lost.
      FileOutputStream fos = new FileOutputStream(file);
      IOUtils.write(value, new FileOutputStream(file), Charset.defaultCharset());
      fis.close();
      fos.close();
    }
  }

  /**
   * Replaces the whole productSettings.conf with p; the stream is closed even when store throws,
   * and that exception still reaches the caller.
   */
  private static void storeProductSettingsProperties(Properties p, String home) throws Exception {
    FileOutputStream fos = null;
    String productSettingsFile = home + File.separator + "conf" + File.separator + "productSettings.conf";
    try {
      fos = new FileOutputStream(productSettingsFile);
      p.store(fos, null);
    } finally {
      if (fos != null) {
        fos.close();
      }
    }
  }

  /**
   * Never throws for a missing or unreadable file: a missing file gives an empty set, and a read
   * error is logged at WARNING and returns whatever was loaded before it.
   */
  private static Properties readProductSettingsProperties(String home) throws Exception {
    Properties props = new Properties();
    InputStream ism = null;
    String productSettingsFile = home + File.separator + "conf" + File.separator + "productSettings.conf";

    try {
      if (new File(productSettingsFile).exists()) {
        ism = new FileInputStream(productSettingsFile);
        props.load(ism);
      }
    } catch (Exception ex) {
      logger.log(Level.WARNING, "Caught exception while reading properties from file: " + productSettingsFile, ex);
    } finally {
      try {
        if (ism != null) {
          ism.close();
        }
      } catch (Exception ex) {

      }
    }
    return props;
  }

  /**
   * Creates missing parent directories, then copies in 1024-byte chunks until read returns -1.
   * Returns true only when the whole copy finishes; open and copy errors are logged and give
   * false, but an error while closing in finally is thrown.
   */
  private static boolean copyFile(String srcFileStr, String destFileStr) throws Exception {
    File srcFile = new File(srcFileStr);
    File destFile = new File(destFileStr);
    boolean retType = false;
    InputStream inFile = null;
    OutputStream outFile = null;
    try {
      //Get the parent location of the dest file and create if does not exists
      String parentLoc = destFile.getParent();
      if (parentLoc != null && !parentLoc.equals("") && !(new File(parentLoc).exists())) {
        new File(parentLoc).mkdirs();
      }

      inFile = new FileInputStream(srcFile);
      // Opening the destination truncates it, so a copy that fails partway leaves it partly
      // written.
      outFile = new FileOutputStream(destFile);
      int len = 0;
      byte[] buf = new byte[1024];
      while ((len = inFile.read(buf)) > 0) {
        outFile.write(buf, 0, len);
      }
      retType = true;
    } catch (Exception e) {
      logger.log(Level.WARNING, "Exception while copying file.......", e);
    } finally {
      if (inFile != null) {
        inFile.close();
      }
      if (outFile != null) {
        outFile.close();
      }
    }
    return retType;
  }
  /**
   * Works like readProductSettingsProperties for any path: a missing file gives an empty set and
   * read errors are logged at SEVERE, not thrown.
   */
  private static Properties readProperties(String confFileName)
  {
    Properties props = new Properties();
    FileInputStream fis = null;
    try
    {
      if (new File(confFileName).exists())
      {
        fis = new FileInputStream(confFileName);
        props.load(fis);
        fis.close();
      }
    }
    catch (Exception ex)
    {
      logger.log(Level.SEVERE, "Caught exception while reading from msp_properties File: " + ex);
    }
    finally
    {
      try
      {
        if (fis != null) {
          fis.close();
        }
      }
      catch (Exception ex)
      {
        logger.log(Level.SEVERE, "Exception while closing conf File:" + ex);
      }
    }
    return props;
  }
  /**
   * Merges newprops into the existing file: its keys are loaded first, then each new key
   * overrides, and the whole set is rewritten. All errors are logged at WARNING and swallowed, so
   * the caller cannot tell whether the write happened.
   */
  private static void storeProperties(Properties newprops, String confFileName, String comments)
  {
    Properties props = new Properties();
    FileInputStream fis = null;
    FileOutputStream fos = null;
    logger.log(Level.WARNING,"New props : "+newprops);
    try
    {
      if (new File(confFileName).exists())
      {
        fis = new FileInputStream(confFileName);
        props.load(fis);
        fis.close();
        FileWriter fw = new FileWriter(confFileName, true);
        fw.append("\n");
        if (fw != null) {
          fw.close();
        }
      }
      Enumeration keys = newprops.propertyNames();
      while (keys.hasMoreElements())
      {
        String key = (String)keys.nextElement();
        props.setProperty(key, newprops.getProperty(key));
      }
      // Opened without append, so this rewrite replaces everything in the file, including anything
      // appended above.
      fos = new FileOutputStream(confFileName, false);
      props.store(fos, comments);
      fos.close();
    }
    catch (Exception ex)
    {
      logger.log(Level.WARNING, "Caught exception while storing properties : ", ex);
    }
    finally
    {
      try
      {
        if (fis != null) {
          fis.close();
        }
        if (fos != null) {
          fos.close();
        }
      }
      catch (Exception ex)
      {
        logger.log(Level.WARNING, "Caught exception while closing used connection : ", ex);
      }
    }
  }
  /**
   * Runs the command with stderr merged into stdout and returns all output lines joined with no
   * separator, so lines a and b give "ab". Output is read to the end before waitFor, which keeps
   * the child from blocking on a full pipe. The exit status is not returned; on an IOException or
   * interrupt it logs and returns what was read so far.
   */
  private static String executeCommand(String... commandWithArgs)
  {
	  logger.log(Level.INFO,"----------------------- In Execute command ----------------------------");
	    String output = "";
	    BufferedReader commandOutput = null;
	    try
	    {
	      ProcessBuilder processBuilder = new ProcessBuilder(commandWithArgs);
	      processBuilder.redirectErrorStream(true);
	      Process process = processBuilder.start();
	      commandOutput = new BufferedReader(new InputStreamReader(process.getInputStream()));
	      String s = "";
	      while ((s = commandOutput.readLine()) != null)
	      {
	        logger.log(Level.INFO, s); //Logging the output of the command executed
	        output = output + s;
	      }
	      process.waitFor();
	    }
	    catch (IOException ioe)
	    {
	      logger.log(Level.WARNING, "IOException while executing command " + Arrays.asList(commandWithArgs), ioe);
	    }
	    catch (InterruptedException ie)
	    {
	      logger.log(Level.WARNING, "IOException while executing command " + Arrays.asList(commandWithArgs), ie);
	    }
	    finally {
	      try
	      {
	        if (commandOutput != null) {
	          commandOutput.close();
	        }
	      }
	      catch (Exception exp)
	      {
	        logger.log(Level.WARNING, "Exception : ", exp);
	      }
	    }
	    return output;
  }
}
