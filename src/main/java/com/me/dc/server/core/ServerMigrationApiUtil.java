/*
 * Builds a downloadable server migration guide and also handles the property set that describes an
 * old and a new server. generateMigrationHtml first sets the shared strict-mode flag. It then
 * gathers settings through htmlparams and turns them into HTML step lists with getStepstoEnsure
 * and showStepstoPerform. Those lists are substituted into a template line by line, and the result
 * is written under the installation directory and streamed back as an attachment. The static
 * helpers fill caller maps with current or saved server details, build the old-to-new property
 * set, and write it to the migrate configuration file, which getMigrationDetailsFromProps reads
 * back under the same key names.
 */
package com.me.dc.server.core;

import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.WANUtil;
import com.adventnet.sym.server.swpackage.util.SWPackageUtil;
import com.adventnet.sym.server.util.AgentSettingsUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.galderel.start.util.DCWebServerUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.SecurityUtil;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.devicemanagement.onpremise.start.util.MigratedServerUtil;
import com.me.devicemanagement.onpremise.start.util.ServerMigrationUtil;
import com.me.devicemanagement.onpremise.start.util.WebServerUtil;
import com.me.ems.framework.common.api.utils.FileStreamingOutput;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

/**
 * This class defines the methods which can be used by different servlets/ classes to get the details/ information needed for predicting
 * the steps to be performed before/after migration.
 */
public class ServerMigrationApiUtil {
	/**
	 * Template path relative to the installation directory; generateMigrationHtml prefixes it with
	 * SyMUtil.getInstallationDir() and reads it line by line.
	 */
	public static final String SERVER_MIGRATION_TEMPLATE_FILE = "webapps" + File.separator + "DesktopCentral" + File.separator + "html" + File.separator
            + "server_migration_setps_template.html";
	/**
	 * Output path, also relative to the installation directory; each generation overwrites this
	 * file, and it is the file streamed back in the response.
	 */
	public static final String SERVER_MIGRATION_FILE = "webapps" + File.separator + "DesktopCentral" + File.separator + "html" + File.separator
            + "server_migration_steps.html";

    /**
     * Set from the trusted-communication status at the start of generateMigrationHtml and read by
     * getStepstoEnsure and showStepstoPerform. Those two see the current value only when called
     * after that assignment on the same instance; otherwise they see false or whatever value was
     * last set.
     */
    protected boolean isStrictModeEnabled = false;

    protected static Logger logger = Logger.getLogger(ServerMigrationApiUtil.class.getName());

	/**
	 * Returns a 200 response that streams the guide file. Throws DCAPIException when generation
	 * fails after the writer was opened, or when no output file exists afterwards.
	 */
	public Response generateMigrationHtml() throws DCAPIException {
        FileWriter writeObj = null;
        BufferedReader bf = null;
        isStrictModeEnabled = SecurityUtil.getTrustedCommunicationStatus();
        try {

            // In demo mode nothing is generated, and the code below serves whatever guide file
            // already exists.
            if (!ApiFactoryProvider.getDemoUtilAPI().isDemoMode()) {
                logger.log(Level.INFO, "Generate Server migration Html file");

                String htmlFilename = SyMUtil.getInstallationDir() + File.separator + SERVER_MIGRATION_TEMPLATE_FILE;
                String htmlnewFilename = SyMUtil.getInstallationDir() + File.separator + SERVER_MIGRATION_FILE;
                // A missing template throws here, before the writer exists. The catch below then
                // only logs it, and the method falls through to the existence check on the output
                // file.
                FileReader readObj = new FileReader(htmlFilename);
                bf = new BufferedReader(readObj);
                writeObj = new FileWriter(htmlnewFilename);
                String line;
                HashMap dataMap;
                CustomerInfoUtil customerInfo = new CustomerInfoUtil();

                // These placeholders go to replaceAll as regular expressions; none of them
                // contains regex metacharacters, so each one matches literally.
                String ServerMigrationMethod = "%Method of Migration Chosen%";
                String StepstoEnsure = "%Steps to Ensure%";
                String StepstoPerform = "%Steps to Perform%";
                String StepstoEnsureID = "id=\"StepstoEnsure\"";
                String StepstoEnsureRowID = "id=\"StepstoEnsureRow\"";
                // Replacement attributes that hide the steps-to-ensure row and block by adding
                // display:none when there are no steps.
                String StepstoEnsureRowIDJSP = "id='StepstoEnsureRow' style='display:none;'";
                String StepstoEnsureIDJSP = "id='StepstoEnsure' style='display:none;'";
                String LearnMore = "%Learn More%";
                String guideTitle = "%Guide_Title%";
                String guideTopBanner = "%Guide_Top_Banner%";
                String stepsToEnsureTitle = "%Steps_to_Ensure_before_migration_Title%";
                String stepsToPerformTitle = "%Steps_to_Perform_Title%";
                String productLogoPath = "%productLogoPath%";
                // Any template line containing this marker is dropped entirely when the
                // steps-to-ensure text is null or empty.
                String removeStepstoEnsure = "Layer_2";
                // Settings map shared by getStepstoEnsure and the path escaping below. htmlparams
                // logs and swallows its own failures, so this map may hold only the entries put
                // before a failure.
                dataMap = htmlparams();
                // The method defaults to configserver and becomes manualmig whenever the
                // ConfigureNewServerasOld server parameter is set, whatever its value.
                String ServerMigrationMethodJSP = "configserver";
                if (SyMUtil.getServerParameter("ConfigureNewServerasOld") != null) {
                    ServerMigrationMethodJSP = "manualmig";
                }
                // Both fragments are built before ServerMigrationMethodJSP is overwritten with its
                // localized label, because the builders branch on the raw configserver or
                // manualmig key.
                String StepstoEnsureJSP = getStepstoEnsure(ServerMigrationMethodJSP, dataMap);
                String StepstoPerformJSP = showStepstoPerform(ServerMigrationMethodJSP);

                logger.log(Level.INFO, "Server Migration Method : " + ServerMigrationMethodJSP + ",Steps to ensure : " + StepstoEnsureJSP + ",Steps to perform : "
                        + StepstoPerformJSP);

                String LearnMoreJSP = null;
                String learnMoreInfo;
                // The documentation link passed as the message argument depends on both the method
                // and customerInfo.isRAP(), which gives four possible links.
                if (ServerMigrationMethodJSP.equals("manualmig")) {
                    ServerMigrationMethodJSP = I18N.getMsg("dc.admin.server.migration.method1");
                    if (customerInfo.isRAP()) {
                        learnMoreInfo = I18N.getMsg("dc.admin.server.migration.documenInfo", new Object[]{"https://www.vendor.example/products/remote-desktop-management/server-migration-change-ip.html"});
                    } else {
                        learnMoreInfo = I18N.getMsg("dc.admin.server.migration.documenInfo", new Object[]{"https://www.vendor.example/products/desktop-central/server-migration-change-ip.html"});
                    }
                } else {
                    ServerMigrationMethodJSP = I18N.getMsg("dc.admin.server.migration.method2");
                    if (customerInfo.isRAP()) {
                        learnMoreInfo = I18N.getMsg("dc.admin.server.migration.documenInfo", new Object[]{"https://www.vendor.example/remote-desktop-management/server-migration-retain-ip.html"});
                    } else
                        learnMoreInfo = I18N.getMsg("dc.admin.server.migration.documenInfo", new Object[]{"https://www.vendor.example/products/desktop-central/server-migration-retain-ip.html"});
                }
                // OEM-migrated builds get an empty learn-more section.
                LearnMoreJSP = (com.me.devicemanagement.framework.server.util.SyMUtil.isOEMMigratedBuild()) ? ("") : (learnMoreInfo);

                String patchStore = (String) dataMap.get("PatchStore");
                String swRepository = (String) dataMap.get("SWRepository");
                String nwShare = (String) dataMap.get("NetworkSharePath");
                String serverHome = com.me.devicemanagement.framework.server.util.SyMUtil.getInstallationDir();
                String tempPath = "";
                // Stores the localized method label, not the raw key, as a server parameter.
                SyMUtil.updateServerParameter("SERVER_MIGRATION_METHOD", ServerMigrationMethodJSP);

                // The fragments are inserted below with String.replaceAll, whose replacement
                // string treats a backslash as an escape and $ as a group reference. Doubling
                // backslashes and escaping $ keeps them literal: C:\Store becomes C:\\Store here
                // and is written out as C:\Store.
                if (StepstoEnsureJSP != null) {
                    if (StepstoEnsureJSP.contains(patchStore)) {
                        tempPath = patchStore.replace("\\", "\\\\");
                        StepstoEnsureJSP = StepstoEnsureJSP.replace(patchStore, tempPath);
                    }
                    if (StepstoEnsureJSP.contains(swRepository)) {
                        tempPath = swRepository.replace("\\", "\\\\");
                        StepstoEnsureJSP = StepstoEnsureJSP.replace(swRepository, tempPath);
                    }
                    // htmlparams puts no network share entry when the repository table has no row,
                    // so this value is checked for null before use.
                    if (nwShare != null) {
                        if (StepstoEnsureJSP.contains(nwShare)) {
                            tempPath = nwShare.replace("\\", "\\\\");
                            StepstoEnsureJSP = StepstoEnsureJSP.replace(nwShare, tempPath);
                        }
                    }
                    StepstoEnsureJSP = StepstoEnsureJSP.replace("$", "\\$");
                }

                // Applies the same backslash escaping to the installation directory inside the
                // steps-to-perform text.
                if (StepstoPerformJSP.contains(serverHome)) {
                    tempPath = serverHome.replace("\\", "\\\\");
                    StepstoPerformJSP = StepstoPerformJSP.replace(serverHome, tempPath);
                }

                // The else-if chain fills at most one placeholder kind per template line, and the
                // first matching condition in this order wins. A line holding two placeholders
                // therefore keeps the later one unfilled.
                while ((line = bf.readLine()) != null) {
                    if (line.contains(ServerMigrationMethod)) {
                        line = line.replaceAll(ServerMigrationMethod, ServerMigrationMethodJSP);
                    } else if (line.contains(StepstoEnsure)) {
                        // With no steps the placeholder is blanked, so no "null" text reaches the
                        // page.
                        if (StepstoEnsureJSP == null) {
                            line = line.replaceAll(StepstoEnsure, "");
                        } else {
                            line = line.replaceAll(StepstoEnsure, StepstoEnsureJSP);
                        }
                    } else if (line.contains(StepstoEnsureRowID)) {
                        if (StepstoEnsureJSP == null) {
                            line = line.replaceAll(StepstoEnsureRowID, StepstoEnsureRowIDJSP);
                        }
                    } else if (line.contains(StepstoEnsureID)) {
                        if (StepstoEnsureJSP == null) {
                            line = line.replaceAll(StepstoEnsureID, StepstoEnsureIDJSP);
                        }
                    } else if (line.contains(StepstoPerform)) {
                        line = line.replaceAll(StepstoPerform, StepstoPerformJSP);
                    } else if (line.contains(LearnMore)) {
                        line = line.replaceAll(LearnMore, LearnMoreJSP);
                    } else if (line.contains(guideTitle)) {
                        // The title and the top banner use the same two messages, joined by a
                        // space for the title and by a line break for the banner.
                        line = line.replaceAll(guideTitle, I18N.getMsg("dc.admin.servermigration.servermigration") + " "
                                + I18N.getMsg("dc.admin.servermigration.guideline"));

                    } else if (line.contains(guideTopBanner)) {
                        line = line.replaceAll(guideTopBanner, I18N.getMsg("dc.admin.servermigration.servermigration") + "<br>"
                                + I18N.getMsg("dc.admin.servermigration.guideline"));
                    } else if (line.contains(stepsToEnsureTitle)) {

                        // An empty string also counts as no steps. getStepstoEnsure returns one
                        // for the non-configserver method when neither strict mode nor any caution
                        // applies.
                        if (StepstoEnsureJSP == null || StepstoEnsureJSP.isEmpty()) {
                            line = line.replaceAll(stepsToEnsureTitle, "");
                        } else {
                            line = line.replaceAll(stepsToEnsureTitle, I18N.getMsg("dc.admin.servermigration.stepsToEnsureTitle"));
                        }

                    } else if (line.contains(removeStepstoEnsure)) {
                        if (StepstoEnsureJSP == null || StepstoEnsureJSP.isEmpty()) {
                            line = "";
                        }

                    } else if (line.contains(stepsToPerformTitle)) {
                        line = line.replaceAll(stepsToPerformTitle, I18N.getMsg("dc.admin.servermigration.stepsToPerformTitle"));
                    } else if (line.contains(productLogoPath)) {
                        // The product checks run in this order and the first true one picks the
                        // logo; when none matches, the last branch supplies a default logo.
                        if (CustomerInfoUtil.getInstance().isVMPProduct()) {
                            line = line.replaceAll(productLogoPath, "https://www.vendor.example/ems/images/tools/vmp-logo.png");
                        } else if (CustomerInfoUtil.getInstance().isPMPProduct()) {
                            line = line.replaceAll(productLogoPath, "http://www.vendor.example/ems/images/tools/pmp-logo.png");
                        } else if (CustomerInfoUtil.isACPProduct()) {
                            line = line.replaceAll(productLogoPath, "http://www.vendor.example/ems/images/tools/acp-logo.png");
                        } else if (CustomerInfoUtil.isUESProduct()) {
                            line = line.replaceAll(productLogoPath, "http://www.vendor.example/ems/images/tools/dc-logo.png");
                        } else if (CustomerInfoUtil.isBSPProduct()) {
                            line = line.replaceAll(productLogoPath, "https://www.vendor.example/ems/images/bsp-logo.png");
                        } else if (CustomerInfoUtil.isDLPProduct()) {
                            line = line.replaceAll(productLogoPath, "https://www.vendor.example/ems/images/edlp-logo.png");
                        }else if (customerInfo.isRAP()) {
                            line = line.replaceAll(productLogoPath, "https://www.vendor.example/ems/images/rap-logo.png");
                        }
						else {
                            line = line.replaceAll(productLogoPath, "http://tools.vendor.example/images/desktop-central/dc-logo.png");
                        }
                    }
                    // Every line is written with a trailing newline, so the output ends with one
                    // even when the template does not.
                    writeObj.write(line);
                    writeObj.write("\n");
                }
                bf.close();

            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured while writing HtmlRedirection : ", e);
            // The error is rethrown only once the output writer was opened. Earlier failures are
            // just logged, and the response then depends on whether an older output file exists.
            if (writeObj != null) {
                throw new DCAPIException(DCAPIErrorCodes.MIGRATION_FILE_GENERATION_ERROR, "dc.admin.server.migration.file.generationError");
            }
        } finally {
            // Runs on both success and failure. flush comes before close so buffered text reaches
            // the file.
            try {
                if (bf != null) {
                    bf.close();
                }
                if (writeObj != null) {
                    writeObj.flush();
                    writeObj.close();
                }
            } catch (IOException ex) {
                logger.log(Level.SEVERE, "Exception occured while generating HtmlRedirection : ", ex);
            }
        }

        File htmlFile = null;
        try {
            // The output path is rebuilt outside the generation block, so demo mode and earlier
            // failures still resolve the same file.
            htmlFile = new File(SyMUtil.getInstallationDir() + File.separator + ServerMigrationApiUtil.SERVER_MIGRATION_FILE);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured while creating file object ", e);
        }

        Response response = null;
        // Streams the file as an attachment and repeats its name in an X-FileName header so the
        // client can name the download.
        if (htmlFile.exists()) {
            response = Response.ok()
                    .header("Content-Disposition", "attachment;filename=\"" + htmlFile.getName() + "\"")
                    .header("X-FileName", htmlFile.getName())
                    .entity(new FileStreamingOutput(htmlFile))
                    .build();
            return response;
        } else {
            throw new DCAPIException(DCAPIErrorCodes.MIGRATION_FILE_GENERATION_ERROR, "dc.admin.server.migration.file.generationError");
        }
    }

	/**
	 * Builds the HTML steps-to-ensure list from the map returned by htmlparams. In the branches
	 * that read them, cautionAvailable, AutoSaveIP, PatchStore, SWRepository and
	 * MobileDevicesManaged must be present, because they are unboxed or dereferenced without null
	 * checks. CURRENT_SERVER_IP is also needed when AutoSaveIP is false.
	 */
	public String getStepstoEnsure(String methodChosen, HashMap dataMap) throws Exception {
        boolean isCautionAvailable = (boolean)dataMap.get("cautionAvailable");
        boolean areWANAgentsMaintained = false;
        // Only the presence of the key matters. htmlparams puts it only when branch-office agents
        // exist and a distinct secondary IP is known.
        if (dataMap.get("BrachOfficeWithAgentsPresent") != null) {
            areWANAgentsMaintained = true;
        }

        String oldServerDetailsLI = "", commonSteps = "", steptstoEnsure = "";
        // configserver always produces a list that starts with the old server's FQDN, flat name
        // and IP. It then adds caution items whether or not cautionAvailable is set.
        if (methodChosen.equals("configserver")) {
            // With branch-office agents present, the old-server item also carries the message that
            // names the secondary IP.
            if (areWANAgentsMaintained) {
                oldServerDetailsLI = "<ul class=\"stepslist\" id=\"stepstoEnsure\" style=\"margin-top:0;\"><li id=\"oldServerDetails\">"
                        + I18N.getMsg("dc.admin.server.migration.configserv.oldservinfo") + "\n" + "<ul>" + "<li>"
                        + I18N.getMsg("dc.admin.server.migration.dc_server_fqdn") + "&ensp;:&ensp;" + dataMap.get("CURRENT_SERVER_FQDN") + "</li>\n" + "<li>"
                        + I18N.getMsg("dc.admin.server.migration.flat_name") + "&ensp;:&ensp;" + dataMap.get("CURRENT_FLAT_NAME") + "</li>\n" + "<li>"
                        + I18N.getMsg("desktopcentral.admin.som.agentSettings.Server_IP_Address") + "&ensp;:&ensp;" + dataMap.get("CURRENT_SERVER_IP")
                        + "</li>\n" + "</ul>" + "<br><i> "
                        + I18N.getMsg("dc.admin.server.migration.configureserver.secip", new Object[]{dataMap.get("CURRENT_SERVER_SEC_IP")}) + "</i></li>";
            } else {
                oldServerDetailsLI = "<ul class=\"stepslist\" id=\"stepstoEnsure\" style=\"margin-top:0;\"><li id=\"oldServerDetails\">"
                        + I18N.getMsg("dc.admin.server.migration.configserv.oldservinfo") + "<ul>" + "<li>"
                        + I18N.getMsg("dc.admin.server.migration.dc_server_fqdn") + "&ensp;:&ensp;" + dataMap.get("CURRENT_SERVER_FQDN") + "</li>" + "<li>"
                        + I18N.getMsg("dc.admin.server.migration.flat_name") + "&ensp;:&ensp;" + dataMap.get("CURRENT_FLAT_NAME") + "</li>" + "<li>"
                        + I18N.getMsg("desktopcentral.admin.som.agentSettings.Server_IP_Address") + "&ensp;:&ensp;" + dataMap.get("CURRENT_SERVER_IP")
                        + "</li>" + "</ul>" + "<br></li>";
            }
            // Each condition below adds one list item. For example, PatchStore Custom adds the
            // custom patch store item with JSPatchStorePath, while Default or Error adds nothing.
            if (!(boolean) dataMap.get("AutoSaveIP")) {
                commonSteps += "<li>" + I18N.getMsg("dc.admin.server.migration.ensure_auto_ip_enabled", new Object[]{dataMap.get("CURRENT_SERVER_IP").toString(), Integer.toString(WebServerUtil.getServerPort())}) + "</li>";
            }
            if ((dataMap.get("PatchStore")).equals("Custom")) {
                commonSteps += "<li>" + I18N.getMsg("dc.admin.server.patchstoreloc.custom", new Object[]{dataMap.get("JSPatchStorePath")}) + "</li>";
            }
            if ((dataMap.get("PatchStore")).equals("Network")) {
                commonSteps += "<li>" + I18N.getMsg("dc.admin.server.patchstoreloc.network", new Object[]{dataMap.get("JSPatchStorePath")}) + "</li>";
            }
            if ((dataMap.get("SWRepository")).equals("Custom")) {
                commonSteps += "<li>" + I18N.getMsg("dc.admin.server.swreploc.custom", new Object[]{dataMap.get("JSSWRepositoryPath")}) + "</li>";
            }
            if ((dataMap.get("SWRepository")).equals("Network")) {
                commonSteps += "<li>" + I18N.getMsg("dc.admin.server.swrepoloc.network", new Object[]{dataMap.get("JSSWRepositoryPath")}) + "</li>";
            }
            // The network share item appears only when a repository path was recorded. It is
            // skipped when htmlparams stored ExisingPathUsed or put no entry at all.
            if ((dataMap.get("NetworkSharePath") != null) && !((dataMap.get("NetworkSharePath")).equals("ExisingPathUsed"))) {
                commonSteps += "<li>" + I18N.getMsg("dc.admin.server.nwsharepath", new Object[]{dataMap.get("JSNetworkSharePath")}) + "</li>";
            }
            if (((Boolean) dataMap.get("MobileDevicesManaged")).booleanValue()) {
                commonSteps += "<li>" + I18N.getMsg("dc.admin.server.mobile_devices_managed") + "</li>";
            }
            steptstoEnsure = oldServerDetailsLI + commonSteps + "</ul>";
        } else {
            // For the other method the result starts empty. Strict mode adds a separate
            // single-item list carrying the SSL certificate message.
            if (isStrictModeEnabled) {
                steptstoEnsure = steptstoEnsure.concat(" <ul class=\"stepslist\" id=\"stepstoEnsure\" style=\"margin-top:0;\"><li>" + I18N.getMsg("dc.admin.server.migration.ensure.ssl.certs") + "</li></ul>\n");
            }
            // Caution items are listed only when htmlparams flagged at least one caution; the
            // conditions match the configserver branch but leave out the old-server details. If
            // neither strict mode nor a caution applies, an empty string is returned.
            if (isCautionAvailable) {
                steptstoEnsure = steptstoEnsure.concat("<ul class=\"stepslist\" id=\"stepstoEnsure\" style=\"margin-top:0;\">");
                if (!(boolean) dataMap.get("AutoSaveIP")) {
                    steptstoEnsure += "<li>" + I18N.getMsg("dc.admin.server.migration.ensure_auto_ip_enabled", new Object[]{dataMap.get("CURRENT_SERVER_IP").toString(), Integer.toString(WebServerUtil.getServerPort())}) + "</li>";
                }
                if ((dataMap.get("PatchStore")).equals("Custom")) {
                    steptstoEnsure += "<li>" + I18N.getMsg("dc.admin.server.patchstoreloc.custom", new Object[]{dataMap.get("JSPatchStorePath")}) + "</li>";
                }
                if ((dataMap.get("PatchStore")).equals("Network")) {
                    steptstoEnsure += "<li>" + I18N.getMsg("dc.admin.server.patchstoreloc.network", new Object[]{dataMap.get("JSPatchStorePath")}) + "</li>";
                }
                if ((dataMap.get("SWRepository")).equals("Custom")) {
                    steptstoEnsure += "<li>" + I18N.getMsg("dc.admin.server.swreploc.custom", new Object[]{dataMap.get("JSSWRepositoryPath")}) + "</li>";
                }
                if ((dataMap.get("SWRepository")).equals("Network")) {
                    steptstoEnsure += "<li>" + I18N.getMsg("dc.admin.server.swrepoloc.network", new Object[]{dataMap.get("JSSWRepositoryPath")}) + "</li>";
                }
                if ((dataMap.get("NetworkSharePath") != null) && !((dataMap.get("NetworkSharePath")).equals("ExisingPathUsed"))) {
                    steptstoEnsure += "<li>" + I18N.getMsg("dc.admin.server.nwsharepath", new Object[]{dataMap.get("JSNetworkSharePath")}) + "</li>";
                }
                if (((Boolean) dataMap.get("MobileDevicesManaged")).booleanValue()) {
                    steptstoEnsure += "<li>" + I18N.getMsg("dc.admin.server.mobile_devices_managed") + "</li>";
                }
                steptstoEnsure += "</ul>";
            }
        }
        return steptstoEnsure;
    }

	/**
	 * Builds the ordered steps-to-perform list. Both methods use three steps, with method-specific
	 * first and third messages and a shared second one. manualmig adds a fourth step under strict
	 * mode, so isStrictModeEnabled must already be set.
	 */
	public String showStepstoPerform(String methodChosen) throws Exception {
        String steps_to_perform = "";
        if (methodChosen.equals("configserver")) {
            steps_to_perform = steps_to_perform.concat("<ol style=\"margin-top:0;\">\n");
            // The installation directory is passed with doubled backslashes plus two trailing
            // backslashes. generateMigrationHtml inserts this text through replaceAll, which
            // halves the backslashes again, so C:\App ends up as C:\App\.
            steps_to_perform = steps_to_perform.concat("<li>" + I18N.getMsg("dc.admin.server.migration.configureserver.step1", new Object[]{SyMUtil.getInstallationDir().replace("\\", "\\\\") + "\\\\"}) + "</li></ul>");
            // The second step names the product using the displayname value from ProductUrlLoader.
            steps_to_perform = steps_to_perform.concat("<li>" + I18N.getMsg("dc.admin.server.migration.common.step2", new Object[]{ProductUrlLoader.getInstance().getValue("displayname")}) + "</li></ul>");
            // The argument is two backslash characters, which come out as one after replaceAll.
            steps_to_perform = steps_to_perform.concat("<li>" + I18N.getMsg("dc.admin.server.migration.configureserver.step3", new Object[]{"\\\\"}) + "</li></ul>");
            steps_to_perform = steps_to_perform.concat("</ol>");
        } else {
            steps_to_perform = steps_to_perform.concat("<ol style=\"margin-top:0;\">\n");
            steps_to_perform = steps_to_perform.concat("<li>" + I18N.getMsg("dc.admin.server.migration.manualmig.step1", new Object[]{SyMUtil.getInstallationDir().replace("\\", "\\\\") + "\\\\"}) + "</li></ul>");
            steps_to_perform = steps_to_perform.concat("<li>" + I18N.getMsg("dc.admin.server.migration.common.step2", new Object[]{ProductUrlLoader.getInstance().getValue("displayname")}) + "</li></ul>");
            steps_to_perform = steps_to_perform.concat("<li>" + I18N.getMsg("dc.admin.server.migration.manualmig.step3", new Object[]{"\\\\"}) + "</li></ul>");
            if (isStrictModeEnabled) {
                steps_to_perform = steps_to_perform.concat("<li>" + I18N.getMsg("dc.admin.server.migration.manualmig.step4") + "</li></ul>");
            }
            steps_to_perform = steps_to_perform.concat("</ol>");
        }

        return steps_to_perform;
    }

	/**
	 * Collects the current server's identity and storage settings into a raw map, keyed by the
	 * names getStepstoEnsure reads. cautionAvailable is ORed across the checks and re-put after
	 * each one, so its final value is true when any check found a caution. Any exception is logged
	 * and the map built so far is returned.
	 */
	public static HashMap htmlparams() {
        HashMap returnMap = new HashMap();
        try {
            Properties currentServerProps = SyMUtil.getDCServerInfo();
            // String concatenation turns a missing port into the text "null" rather than a null
            // value.
            returnMap.put("NewServerHttpPort", "" + currentServerProps.get("SERVER_PORT"));
            returnMap.put("NewServerHttpsPort", "" + currentServerProps.get("HTTPS_PORT"));
            returnMap.put("CURRENT_SERVER_FQDN", currentServerProps.get("SERVER_FQDN"));
            returnMap.put("CURRENT_FLAT_NAME", currentServerProps.get("SERVER_MAC_NAME"));
            returnMap.put("CURRENT_SERVER_IP", currentServerProps.get("SERVER_MAC_IPADDR"));

            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            boolean isBOConfigured = WANUtil.getInstance().isBOAvailable(customerID);
            boolean areAgentsMaintainedunderBO = WANUtil.getInstance().isBOAgentInstalled(customerID);

            if (isBOConfigured) {
                if (areAgentsMaintainedunderBO) {
                    // The secondary IP is recorded only when it is non-null and differs from both
                    // the FQDN and the primary IP. If it equals the primary IP, no entry is put
                    // and getStepstoEnsure omits the secondary-IP note.
                    if (currentServerProps.get("SERVER_SEC_IPADDR") != null && !(currentServerProps.get("SERVER_FQDN").equals(currentServerProps.get("SERVER_SEC_IPADDR"))) && !(currentServerProps.get("SERVER_MAC_IPADDR").equals(currentServerProps.get("SERVER_SEC_IPADDR")))) {
                        returnMap.put("BrachOfficeWithAgentsPresent", Boolean.TRUE);
                        returnMap.put("CURRENT_SERVER_SEC_IP", currentServerProps.get("SERVER_SEC_IPADDR"));
                    }
                }
            }

            returnMap.put("Installation_Dir", SyMUtil.getInstallationDir());
            // JS-prefixed entries hold paths with backslashes doubled, ready for later insertion
            // through replaceAll.
            returnMap.put("JSInstallation_Dir", SyMUtil.getInstallationDir().replace("\\", "\\\\"));

            // Starts false; each |= FALSE leaves it unchanged, and each |= TRUE sets it for the
            // rest of the method.
            boolean cautionAvailable = Boolean.FALSE;

            String patchStore = SyMUtil.getSyMParameter("storedir");

            // When the web server settings give a different store location from the storedir
            // parameter, the web server value is used.
            Properties wsProps = DCWebServerUtil.getWebServerSettings();
            String storeLocationInWebSettingsProps = wsProps.getProperty("store.loc");
            //normalize
            storeLocationInWebSettingsProps = storeLocationInWebSettingsProps.replace("/","\\");
        	String patchStoreJS="";
            if (!patchStore.equalsIgnoreCase(storeLocationInWebSettingsProps)) {
                logger.info("Patch Store location changed, changes reflected in steps to ensure");
                patchStore = storeLocationInWebSettingsProps;
            }
            patchStoreJS = patchStore.replace("\\", "\\\\");
            // A path whose canonical form lies under the server.home system property is Default
            // and adds no caution. Otherwise it is Error when a migration time is recorded and the
            // path exists, Network when it starts with a backslash such as a UNC share, and Custom
            // in all other cases. Every non-default case sets cautionAvailable.
            if ((new File(patchStore).getCanonicalPath()).startsWith(new File(System.getProperty("server.home")).getCanonicalPath())) {
                returnMap.put("PatchStore", "Default");
                cautionAvailable |= Boolean.FALSE;
                returnMap.put("cautionAvailable", cautionAvailable);
            } else {
                // Error entries get no path keys, and getStepstoEnsure adds no item for them.
                if (MigratedServerUtil.getServerMigrationTime() != 0L && (new File(patchStore)).exists()) {
                    returnMap.put("PatchStore", "Error");
                } else if (patchStore.startsWith("\\")) {
                    returnMap.put("PatchStore", "Network");
                    returnMap.put("PatchStorePath", patchStore);
                    returnMap.put("JSPatchStorePath", patchStoreJS);

                } else {
                    returnMap.put("PatchStore", "Custom");
                    returnMap.put("PatchStorePath", patchStore);
                    returnMap.put("JSPatchStorePath", patchStoreJS);
                }
                cautionAvailable |= Boolean.TRUE;
                returnMap.put("cautionAvailable", cautionAvailable);
            }

            // Applies the same classification to the software repository base directory.
            String swRepository = SWPackageUtil.getInstance().getSWRepositoryBaseDir();
            String swRepositoryJS = swRepository.replace("\\", "\\\\");
            if ((new File(swRepository).getCanonicalPath()).startsWith(new File(System.getProperty("server.home")).getCanonicalPath())) {
                returnMap.put("SWRepository", "Default");
            	cautionAvailable |= Boolean.FALSE;
                returnMap.put("cautionAvailable", cautionAvailable);
            } else {
                if (MigratedServerUtil.getServerMigrationTime() != 0L && (new File(swRepository)).exists()) {
                    returnMap.put("SWRepository", "Error");
                } else if (swRepository.startsWith("\\")) {

                    returnMap.put("SWRepository", "Network");
                    returnMap.put("SWRepositoryPath", swRepository);

                    returnMap.put("JSSWRepositoryPath", swRepositoryJS);
                } else {
                    returnMap.put("SWRepository", "Custom");
                    returnMap.put("SWRepositoryPath", swRepository);
                    returnMap.put("JSSWRepositoryPath", swRepositoryJS);
                }
                cautionAvailable |= Boolean.TRUE;
                returnMap.put("cautionAvailable", cautionAvailable);
            }

            String networkSharePath = "";
            String networkSharePathJS = "";
            // Reads the first row of SWPackageRepository with no criteria. When there is no row,
            // neither network share key is set.
            DataObject dataObject = DataAccess.get("SWPackageRepository", (Criteria) null);
            Row r = dataObject.getRow("SWPackageRepository", (Criteria) null);
            if (r != null) {
                // When IS_SWREPOSITORY_CREATE is true, the local share path is recorded and counts
                // as a caution; otherwise the ExisingPathUsed marker is stored.
                if (r.get("IS_SWREPOSITORY_CREATE").equals(Boolean.TRUE)) {
                    networkSharePath = (String) r.get("SWREPOSITORY_LOCAL_PATH");
                    networkSharePathJS = networkSharePath.replace("\\", "\\\\");

                    returnMap.put("NetworkSharePath", networkSharePath);
                    returnMap.put("JSNetworkSharePath", networkSharePathJS);
                    cautionAvailable |= Boolean.TRUE;
                    returnMap.put("cautionAvailable", cautionAvailable);
                } else {

                    returnMap.put("NetworkSharePath", "ExisingPathUsed");
                    cautionAvailable |= Boolean.FALSE;
                    returnMap.put("cautionAvailable", cautionAvailable);
                }
            }

            // Any managed mobile device adds a caution.
            int managedDeviceCount = LicenseProvider.getInstance().getMDMLicenseAPI().getManagedDeviceCount();
            if (managedDeviceCount > 0) {
                
                returnMap.put("MobileDevicesManaged", Boolean.TRUE);
                cautionAvailable |= Boolean.TRUE;
                returnMap.put("cautionAvailable", cautionAvailable);

            } else {
                returnMap.put("MobileDevicesManaged", Boolean.FALSE);
                cautionAvailable |= Boolean.FALSE;
                returnMap.put("cautionAvailable", cautionAvailable);
            }

            // Stays false when the customer has no post-install agent settings, and the else
            // branch below then counts that as a caution.
            Boolean auto_save_ip_change = Boolean.FALSE;
            DataObject agentSettingsDO = AgentSettingsUtil.getAgentPostInstSettingsDO(CustomerInfoUtil.getInstance().getCustomerId());

            if (!agentSettingsDO.isEmpty()) {
                Row row = agentSettingsDO.getFirstRow("AgentPostInstSettings");
                auto_save_ip_change = (Boolean) row.get("AUTO_SAVE_IP_CHANGE");
            }
            returnMap.put("AutoSaveIP", auto_save_ip_change);

            if (auto_save_ip_change) {
                // IP changes are saved automatically, so this adds no caution
                cautionAvailable |= Boolean.FALSE;
                returnMap.put("cautionAvailable", cautionAvailable);
            } else {
            	cautionAvailable |= Boolean.TRUE;
                returnMap.put("cautionAvailable", cautionAvailable);
            }

            // Stored as-is; the value is null when the parameter is unset.
            String configureNewServerasOld = SyMUtil.getServerParameter("ConfigureNewServerasOld");
            returnMap.put("ConfigureNewServerasOld",  configureNewServerasOld);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured while collecting server migration details : ", e);
        }
        return returnMap;
    }
	
	/**
	 * Copies old- and new-server details from the migrate configuration file into the caller's
	 * map, renaming keys such as OldServerIP to oldServerIP. If the file does not exist, the map
	 * is left unchanged. Missing properties are put as null, so the map must accept null values.
	 */
	public static void getMigrationDetailsFromProps(Map migrationDetails) throws Exception {
        Properties props = new Properties();
        String migrateConfFile = ServerMigrationUtil.getMigrateConfFile();
        if (new File(migrateConfFile).exists()) {
            props = FileAccessUtil.readProperties(migrateConfFile);
            migrationDetails.put("oldServerIP", props.getProperty("OldServerIP"));
            migrationDetails.put("oldServerFlatName", props.getProperty("OldServerFlatName"));
            migrationDetails.put("oldServerFQDN", props.getProperty("OldServerFQDN"));
            migrationDetails.put("newServerFQDN", props.getProperty("NewServerFQDN"));
            migrationDetails.put("newServerFlatName", props.getProperty("NewServerFlatName"));
            migrationDetails.put("newServerHttpPort", props.getProperty("NewServerHttpPort"));
            migrationDetails.put("newServerHttpsPort", props.getProperty("NewServerHttpsPort"));
            migrationDetails.put("newServerIP", props.getProperty("NewServerIP"));
            migrationDetails.put("newServerSecIP", props.getProperty("NewServerSecIP"));
        }
    }
	
	/**
	 * Fills the caller's map from the current server info, with the ports under newServer keys and
	 * the identity under current keys. Ports are stored as strings and become "null" when missing.
	 */
	public static void getCurrentServerSettings(Map migrationDetails) throws SyMException{
        Properties currentServerProps = SyMUtil.getDCServerInfo();
        migrationDetails.put("newServerHttpPort", "" + currentServerProps.get("SERVER_PORT"));
        migrationDetails.put("newServerHttpsPort", "" + currentServerProps.get("HTTPS_PORT"));
        migrationDetails.put("currentServerFQDN", currentServerProps.get("SERVER_FQDN"));
        migrationDetails.put("currentFlatName", currentServerProps.get("SERVER_MAC_NAME"));
        migrationDetails.put("currentServerIP", currentServerProps.get("SERVER_MAC_IPADDR"));
    }
	
	/**
	 * Builds the property set for generateMigrateConf. New names and IPs come from the caller's
	 * map, while the Old values and both ports come from the current server. Properties rejects
	 * null values, so newServerFlatName, newServerFQDN and newServerIP must be present; the
	 * optional secondary IP is added only when given.
	 */
	public static Properties getModRewriteProps(Map migrationMap) throws Exception{
        Properties modRewriteProps = new Properties();
        modRewriteProps.put("NewServerFlatName", migrationMap.get("newServerFlatName"));
        modRewriteProps.put("NewServerFQDN", migrationMap.get("newServerFQDN"));
        modRewriteProps.put("NewServerIP", migrationMap.get("newServerIP"));
        if (migrationMap.get("newServerSecIP") != null) {
            modRewriteProps.put("NewServerSecIP", migrationMap.get("newServerSecIP"));
        }
        Properties currentServerProps = SyMUtil.getDCServerInfo();
        // setProperty also rejects null, so the current server info must hold the FQDN, flat name
        // and IP.
        modRewriteProps.setProperty("OldServerFQDN", (String) currentServerProps.get("SERVER_FQDN"));
        modRewriteProps.setProperty("OldServerFlatName", (String) currentServerProps.get("SERVER_MAC_NAME"));
        modRewriteProps.setProperty("OldServerIP", (String) currentServerProps.get("SERVER_MAC_IPADDR"));
        modRewriteProps.setProperty("NewServerHttpPort", "" + currentServerProps.get("SERVER_PORT"));
        modRewriteProps.setProperty("NewServerHttpsPort", "" + currentServerProps.get("HTTPS_PORT"));

        return modRewriteProps;
    }
	
	/**
	 * Writes the given properties to the migrate configuration file at the path from
	 * ServerMigrationUtil. Its keys match the ones getMigrationDetailsFromProps reads back.
	 */
	public static void generateMigrateConf(Properties modRewriteProps) throws Exception {
        String migrateConfFile = ServerMigrationUtil.getMigrateConfFile();
        FileAccessUtil.storeProperties(modRewriteProps, migrateConfFile,false);
        logger.log(Level.INFO, "{0} file generated.", migrateConfFile);
    }
}
