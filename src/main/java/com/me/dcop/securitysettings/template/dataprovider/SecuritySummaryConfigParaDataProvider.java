package com.me.dcop.securitysettings.template.dataprovider;

import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.factory.ServiceFactoryProvider;
import com.me.ems.framework.securitysettings.api.core.SecuritySettingsService;
import com.me.ems.report.pdf.PDFException;
import com.me.ems.report.pdf.PDFUtils;
import com.me.ems.report.pdf.PDFViewContext;
import com.me.ems.report.pdf.template.dataprovider.TemplateDataProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SecuritySummaryConfigParaDataProvider extends TemplateDataProvider {
    private static Logger logger = Logger.getLogger("REPORTENGINELOGGER");

    /**
     * Looks up the i18n key stored in templateData under the given key, translates it and appends
     * it after a leading bullet character; a translation failure becomes a PDFException. Example:
     * the entry under "enforceTFA" yields "• " followed by that message.
     */
    protected static void addSettingsToParaArray(HashMap templateData,String key,ArrayList paraArray)
            throws PDFException
    {
        String i18nValue = null;
        String value = (String)templateData.get(key);
        try {
            i18nValue = "\u2022 " + I18N.getMsg(value, new Object[0]);
        } catch (Exception e) {
            throw new PDFException("Exception in parseParagraph i18n", e);
        }
        paraArray.add(i18nValue);
    }

    /**
     * Returns an empty list when the selected section is fully secure or when criteriaKey matches
     * neither section.
     */
    private static ArrayList parseParagraph(HashMap templateData) throws PDFException {

        ArrayList paraArray = new ArrayList();
        Long basicSettingsScore = 0L;
        Long advancedSettingsScore = 0L;
        try {
            SecuritySettingsService securitySettingsService= ServiceFactoryProvider.SecuritySettings.getSecuritySettingsService();
            Long custId = CustomerInfoUtil.getInstance().getCustomerId();
            // Without a customer id in context, customer 1 is used.
            if(custId == null){
                custId = 1L;
            }
            Map securitySettingsDetail = securitySettingsService.getSecuritySettingsDetails(custId);
            // Both percentages are unboxed in the comparisons below, so a missing score raises a
            // NullPointerException that the outer catch turns into a PDFException.
            basicSettingsScore = (Long)securitySettingsDetail.get("basicSettingsSecurePercentage");
            advancedSettingsScore = (Long)securitySettingsDetail.get("advancedSettingsSecurePercentage");
            // criteriaKey must be present once the basic score is below 100, otherwise equals is
            // called on null. At most one section's checks run per call, since criteriaKey cannot
            // equal both "basic_settings" and "advanced_settings". Example: a basic score of 80
            // with criteriaKey "basic_settings" runs the checks below; a score of 100 skips them.
            if (basicSettingsScore < 100 &&( (String)templateData.get("criteriaKey")).equals("basic_settings") ) {
                Map basicSettingsDetail = (Map) securitySettingsDetail.get("basicSecuritySettingsDetails");
                // A missing detail key skips its check. Security advisory counts as configured
                // only when its value is 1 or 2; any other integer adds the "emailConfig" bullet.
                if (basicSettingsDetail.containsKey("isSecurityAdvisoryEnabled") && (int) basicSettingsDetail.get("isSecurityAdvisoryEnabled") != 1 && (int) basicSettingsDetail.get("isSecurityAdvisoryEnabled") !=2) {
                    addSettingsToParaArray(templateData, "emailConfig", paraArray);
                }
                if (basicSettingsDetail.containsKey("offlineSecurityAdvisoryStatus") && (int) basicSettingsDetail.get("offlineSecurityAdvisoryStatus") != 1) {
                    addSettingsToParaArray(templateData, "offlineEmailConfig", paraArray);
                }
                // This check reads the server settings directly rather than the detail map, so it
                // runs whenever the basic section is selected and scores under 100.
                if(!DCApiFactoryProvider.getDcServerSettingUtilAPI().isEmergencyFixAutoApproved()){
                    addSettingsToParaArray(templateData, "emergencyMitigation", paraArray);
                }
                // The remaining basic checks share one shape: a boolean flag that is present and
                // false adds the bullet named in the call, and bullets appear in the order of
                // these checks.
                if(basicSettingsDetail.containsKey("isCentralServerUpgraded") && !(boolean) basicSettingsDetail.get("isCentralServerUpgraded")) {
                    addSettingsToParaArray(templateData, "centralServerUpgrade", paraArray);
                }
                if (basicSettingsDetail.containsKey("isInsecureCommunicationDisabled") && !(boolean) basicSettingsDetail.get("isInsecureCommunicationDisabled")) {
                    addSettingsToParaArray(templateData, "enableHttps", paraArray);
                }
                if (basicSettingsDetail.containsKey("isDefaultAdminDisabled") && !(boolean) basicSettingsDetail.get("isDefaultAdminDisabled")) {
                    addSettingsToParaArray(templateData, "rmDefaultAdmin", paraArray);
                }
                if (basicSettingsDetail.containsKey("isTwoFactorEnabled") && !(boolean) basicSettingsDetail.get("isTwoFactorEnabled")) {
                    addSettingsToParaArray(templateData, "enforceTFA", paraArray);
                }
                if (basicSettingsDetail.containsKey("somApprovalEnabled") && !(boolean) basicSettingsDetail.get("somApprovalEnabled")) {
                    addSettingsToParaArray(templateData, "somApprovalEnabled", paraArray);
                }
                if (basicSettingsDetail.containsKey("stopAgent") && !(boolean) basicSettingsDetail.get("stopAgent")) {
                    addSettingsToParaArray(templateData, "restrictAgentStop", paraArray);
                }
                if (basicSettingsDetail.containsKey("isAgentDisabled") && !(boolean) basicSettingsDetail.get("isAgentDisabled")) {
                    addSettingsToParaArray(templateData, "restrictAgentUninstall", paraArray);
                }
            }
            // Advanced checks follow the same rule as the basic ones: a flag that is present and
            // false adds its bullet, in this order.
            if (advancedSettingsScore<100&&((String)templateData.get("criteriaKey")).equals("advanced_settings") ) {
                Map advancedSettingsDetail = (Map) securitySettingsDetail.get("advancedSecuritySettingsDetails");
                if(advancedSettingsDetail.containsKey("isStrictHttpsCommEnabled") && !(boolean)advancedSettingsDetail.get("isStrictHttpsCommEnabled")){
                    addSettingsToParaArray(templateData,"enableAgentServerTrustCom",paraArray);
                }
                if(advancedSettingsDetail.containsKey("isThirdPartyCertificateUsed") && !(boolean)advancedSettingsDetail.get("isThirdPartyCertificateUsed")){
                    addSettingsToParaArray(templateData,"useTPSSL",paraArray);
                }
                if(advancedSettingsDetail.containsKey("isTLSEnabled") && !(boolean)advancedSettingsDetail.get("isTLSEnabled")){
                    addSettingsToParaArray(templateData,"disableOldTLS",paraArray);
                }
                if(advancedSettingsDetail.containsKey("isClientCertAuthEnabled") && !(boolean) advancedSettingsDetail.get("isClientCertAuthEnabled")){
                    addSettingsToParaArray(templateData,"enableCertAuthAgentCom",paraArray);
                }
                if(advancedSettingsDetail.containsKey("isSecureGatewayServerUsed") && !(boolean) advancedSettingsDetail.get("isSecureGatewayServerUsed")){
                    addSettingsToParaArray(templateData,"useSGS",paraArray);
                }
                if(advancedSettingsDetail.containsKey("isShareLocked") && ! (boolean)advancedSettingsDetail.get("isShareLocked")){
                    addSettingsToParaArray(templateData,"useSecureSoftwareRepo",paraArray);

                }
                if(advancedSettingsDetail.containsKey("isDatabaseBackupProtected") && !(boolean) advancedSettingsDetail.get("isDatabaseBackupProtected")){
                    addSettingsToParaArray(templateData,"usePPDBBackup",paraArray);
                }
            }
        } catch (Exception ex) {
            // Every failure is logged and wrapped again, including PDFExceptions from the bullet
            // helper and cast errors on unexpected value types. Callers therefore see a single
            // PDFException whose cause holds the original.
            logger.log(Level.SEVERE,"Exception occured in SecuritySummaryConfigParaDataProvider.parseParagraph() : ",ex);
            throw new PDFException("Exception in parseParagraph i18n", ex);
        }

        return paraArray;
    }

    @Override
    public Object fetchModel(PDFViewContext viewContext, HashMap templateConfig) throws PDFException {
        HashMap data = (HashMap) PDFUtils.getOrDefault(templateConfig, "data", new HashMap());

        return parseParagraph(data);

    }
}
