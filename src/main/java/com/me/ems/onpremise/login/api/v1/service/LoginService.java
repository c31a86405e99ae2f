package com.me.ems.onpremise.login.api.v1.service;

import com.adventnet.authentication.saml.util.SamlUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.authentication.UserMgmtUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.devicemanagement.framework.utils.JsonUtils;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.onpremise.server.twofactor.TwoFactorAction;
import com.me.devicemanagement.onpremise.server.util.DBUtil;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.server.util.UpdatesParamUtil;
import com.me.devicemanagement.onpremise.start.StartupDataHandler;
import com.me.devicemanagement.onpremise.webclient.admin.UserController;
import com.me.ems.framework.common.api.utils.I18NForModulesUtil;
import com.me.ems.framework.uac.api.v1.CoreUserAccountPolicyUtil;
import com.me.ems.onpremise.featureflags.UMFlags;
import com.me.ems.onpremise.server.core.WebConsoleAccessNotice;
import com.me.ems.onpremise.server.util.NotifyUpdatesUtil;
import com.me.dc.server.general.DynamicSettingsProvider;
import com.me.ems.onpremise.uac.core.EncryptionUtil;
import com.zoho.authentication.RSAUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Single shared instance holding lazily filled caches; the helpers write into the map passed to
 * them and return nothing, so the final map is whatever each step managed to add before any
 * failure.
 */
public class LoginService
{
    /**
     * Created on the first getInstance call and returned on every later call.
     */
    private static LoginService loginService;

    /**
     * Set once in the static block at the end of the class to the "UserManagementLogger" logger.
     */
    private static Logger logger;

    /**
     * Starts empty and is filled by cacheProductSettingsConf; isRestrictedLogin and
     * isBrowserPromptRestricted read it, so they report false until that load has run.
     */
    private Properties productSettingsProps;

    /**
     * Starts as an empty object, and emptiness is the signal for cacheDemoDataJson to load the
     * file, so once loaded it is not read again.
     */
    private JSONObject demoDataJson;

    /**
     * Filled once by getLocaleArray with {code, name} maps; a non-empty list is returned as is on
     * every later call.
     */
    private List<Object> localeArray;

    /**
     * Locale codes used only by getBrowserLocale, loaded on its first call when empty.
     */
    private Properties localeProps;

    /**
     * Tri-state: null means the ADFS bypass setting has not been read yet; after the first ADFS
     * request it holds the value for the life of the instance.
     */
    private Boolean isADFSSPSelectionBypassEnabled = null;

    private ProductUrlLoader productUrlLoader;

    /**
     * Read once when the instance is built; every later request compares against this stored
     * value.
     */
    private String licenseType;

    private LoginService()
    {
        productSettingsProps = new Properties();
        demoDataJson = new JSONObject();
        localeArray = new ArrayList<Object>();
        localeProps = new Properties();
        productUrlLoader = ProductUrlLoader.getInstance();
        // The license type is fetched here rather than per request, so the "T" and "R" checks
        // below use the value seen at construction.
        licenseType = LicenseProvider.getInstance().getLicenseType();
    }

    public static LoginService getInstance()
    {
        // Lazy creation: the constructor runs on the first call, loading the URL loader and
        // license type then.
        if (loginService == null)
        {
            loginService = new LoginService();
        }
        return loginService;
    }

    /**
     * Returns a fresh map per call; only the caches on this instance carry over between requests.
     * The request's session is read and modified by several helpers (SAML error, login status,
     * iframe flag).
     */
    public Map<String, Object> getLoginMeta(final Locale browserLocale, final HttpServletRequest request) {
        final Map<String, Object> loginMetaMap = new HashMap<String, Object>();
        // Demo mode skips every live sign-in helper; the demo JSON must be cached before
        // addDemoDetails because the user, marketing and recognisedBy readers all read
        // demoDataJson.
        if (isDemoMode()) {
            logger.log(Level.FINE, "isDemoMode : True");
            loginMetaMap.put("isDemoMode", true);
            cacheDemoDataJson();
            addDemoDetails(loginMetaMap, browserLocale);
        }
        else {
            // Runs first on the normal path because it loads productSettingsProps, which
            // addMETrackingDetails later reads through isRestrictedLogin.
            addLoginModeDetails(loginMetaMap);
            addProductDetails(loginMetaMap, browserLocale);
            addTwoFactorDetails(loginMetaMap);
            addSAMLDetails(loginMetaMap, request);
            addOauthDetails(loginMetaMap, SyMUtil.getInstance().getSecurityRequestWrapper(request));
            addDomainDetails(loginMetaMap);
            // Update notices, flash news and related-product links are added only when the build
            // is not OEM-migrated.
            if (!SyMUtil.isOEMMigratedBuild()) {
                addProductUpdateDetails(loginMetaMap);
                addFlashNewsDetails(loginMetaMap);
                checkForErrorDetails(request, loginMetaMap, browserLocale);
                // Related products appear only when a license type was found and it is not "R"; a
                // null license type skips them.
                if (licenseType != null && !licenseType.equalsIgnoreCase("R")) {
                    addRelatedProductDetails(loginMetaMap, browserLocale);
                }
            }
            // The client also gets the OEM flag itself, so it can hide elements that the helpers
            // above left as empty strings.
            loginMetaMap.put("isOEMMigrationEnabled", SyMUtil.isOEMMigratedBuild());
            checkForErrorDetails(request, loginMetaMap, browserLocale);
            addCacheDetails(loginMetaMap);
            addMETrackingDetails(request);
            addSDPIframeDetails(request, loginMetaMap);
            addWebConsoleAccessNotice(loginMetaMap);
        }
        addCopyRightDetails(loginMetaMap);
        return loginMetaMap;
    }

    /**
     * Fills a nested productDetails map plus top-level idpc and publicKey entries.
     */
    private void addProductDetails(final Map<String, Object> loginMetaMap, final Locale browserLocale) {
        if (licenseType != null && licenseType.equalsIgnoreCase("T")) {
            // Only for license type "T"; an absent IS_PASSWORD_CHANGED parameter parses to false.
            loginMetaMap.put("idpc", Boolean.parseBoolean(SyMUtil.getSyMParameter("IS_PASSWORD_CHANGED")));
        }
        final Boolean isOEMMigratedBuild = SyMUtil.isOEMMigratedBuild();
        final HashMap<String, Object> productDetailsMap = new HashMap<String, Object>();
        final HashMap<String, Object> mobileAppsMap = new HashMap<String, Object>();
        // Any exception here stops the remaining puts, but the partly filled map is still
        // published below.
        try {
            productDetailsMap.put("name", productUrlLoader.getValue("productname"));
            productDetailsMap.put("productCode", productUrlLoader.getValue("productcode"));
            productDetailsMap.put("logoImage", CustomerInfoUtil.getInstance().getRebrandLogoPathForWebConsole());
            productDetailsMap.put("bodyImage", productUrlLoader.getValue("product_body_image"));
            productDetailsMap.put("getQuoteLink", (isOEMMigratedBuild ? "" : I18N.getMsg(productUrlLoader.getValue("get_quote"), new Object[0])));
            productDetailsMap.put("storeLink", (isOEMMigratedBuild ? "" : I18N.getMsg(productUrlLoader.getValue("store_url"), new Object[0])));
            productDetailsMap.put("productLink", productUrlLoader.getValue("prodUrl"));
            // On OEM-migrated builds the value is "" rather than null, so the key is present but
            // empty; otherwise the key is left out when the lookup yields null.
            putOnlyNotNullValuesToMap(mobileAppsMap, "androidLink", (isOEMMigratedBuild ? "" : productUrlLoader.getValue("playstorelink", null)));
            putOnlyNotNullValuesToMap(mobileAppsMap, "iosLink", (isOEMMigratedBuild ? "" : productUrlLoader.getValue("ituneslink", null)));
            productDetailsMap.put("mobileApps", mobileAppsMap);
            productDetailsMap.put("helpLink", (isOEMMigratedBuild ? "" : I18N.getMsg(productUrlLoader.getValue("help"), new Object[0])));
            productDetailsMap.put("careNumbers", (isOEMMigratedBuild ? "" : DynamicSettingsProvider.getCareNumbersUIListJson()));
            putOnlyNotNullValuesToMap(productDetailsMap, "architectureLink", (isOEMMigratedBuild ? "" : productUrlLoader.getValue("architectureHelpLink", null)));
            putOnlyNotNullValuesToMap(productDetailsMap, "featureLink", (isOEMMigratedBuild ? "" : productUrlLoader.getValue("featuresHelpLink", null)));
            putOnlyNotNullValuesToMap(productDetailsMap, "facebookLink", I18N.getMsg(productUrlLoader.getValue("facebookLink", null), new Object[0]));
            putOnlyNotNullValuesToMap(productDetailsMap, "twitterLink", I18N.getMsg(productUrlLoader.getValue("twitterLink", null), new Object[0]));
            putOnlyNotNullValuesToMap(productDetailsMap, "userCommunityLink", I18N.getMsg(productUrlLoader.getValue("blog", null), new Object[0]));
            putOnlyNotNullValuesToMap(productDetailsMap, "knowledgeBaseLink", I18N.getMsg(productUrlLoader.getValue("kb", null), new Object[0]));
            putOnlyNotNullValuesToMap(productDetailsMap, "resetPwdLink", I18N.getMsg(productUrlLoader.getValue("resetpwdlink", null), new Object[0]));
            putOnlyNotNullValuesToMap(productDetailsMap, "supportMail", I18N.getMsg(productUrlLoader.getValue("supportmailid", null), new Object[0]));
            putOnlyNotNullValuesToMap(productDetailsMap, "productTheme", productUrlLoader.getValue("productTheme", null));
            productDetailsMap.put("productDescription", (isOEMMigratedBuild ? "" : getI18NMessageFromLocale(browserLocale, productUrlLoader.getValue("product_login_description"))));
            productDetailsMap.put("DID", getProductDID());
            productDetailsMap.put("homePageUrl", productUrlLoader.getValue("homePageUrl"));
            productDetailsMap.put("productDisplayName", productUrlLoader.getValue("displayname"));
            // Falls back to the "DEFAULT" product's link when the current product has none; the
            // TFA help link below works the same way.
            productDetailsMap.put("resetPasswordLink", productUrlLoader.getValue("resetPasswordLink", productUrlLoader.getValueForProduct("DEFAULT", "resetPasswordLink")));
            productDetailsMap.put("tfaKbLink", productUrlLoader.getValue("tfaKbLink", productUrlLoader.getValueForProduct("DEFAULT", "tfaKbLink")));
        }
        catch (Exception ex) {
            LoginService.logger.log(Level.SEVERE, "Exception in addProductDetails", ex);
        }
        // Placed after the try so the public key is published even when the product lookups above
        // fail.
        addEncryptionDetails(loginMetaMap);
        loginMetaMap.put("productDetails", productDetailsMap);
    }

    /**
     * Cache-aside read: the DID is taken from the cache when present, else read through SyMUtil
     * and stored for later calls.
     */
    private static String getProductDID() {
        String didValue = (String)ApiFactoryProvider.getCacheAccessAPI().getCache("DID_STRING");
        if (didValue == null) {
            didValue = SyMUtil.getDIDValue();
            ApiFactoryProvider.getCacheAccessAPI().putCache("DID_STRING", (Object)didValue);
        }
        return didValue;
    }

    /**
     * Adds nothing when no AD domain names are available; otherwise adds either a free-text domain
     * field or a domain list, plus the authenticator class name.
     */
    private void addDomainDetails(final Map<String, Object> loginMetaMap) {
        // The policy value is a string; an absent value gives false, so the list is shown by
        // default.
        final Boolean hideLoginDomainList = Boolean.valueOf((String)CoreUserAccountPolicyUtil.getUserAccountPolicyValue("HIDE_LOGIN_DOMAIN_LIST"));
        final TreeMap<String, String> domainNamesMap = UserController.getADDomainNamesForLoginPage();
        if (domainNamesMap != null) {
            final ArrayList<String> domainList = new ArrayList<String>(domainNamesMap.values());
            if (hideLoginDomainList) {
                loginMetaMap.put("showTextFieldForDomainName", "true");
            }
            else {
                loginMetaMap.put("domainList", domainList);
                final int loginUserCount = DMUserHandler.getUsersCountWithLogin();
                final int adUserCount = DMUserHandler.getADUserCount();
                final String defaultDomain = SyMUtil.getSyMParameter("DEFAULT_DOMAIN");
                // "dcLocal" is never offered as the preselected default domain.
                if (defaultDomain != null && !defaultDomain.equalsIgnoreCase("dcLocal")) {
                    loginMetaMap.put("defaultDomainSelect", defaultDomain);
                }
                // Overrides the stored default: with exactly one domain and every login user an AD
                // user, that domain is preselected. For example, domains {CORP} with 5 login users
                // and 5 AD users gives defaultDomainSelect = CORP.
                if (domainList.size() == 1 && loginUserCount == adUserCount) {
                    loginMetaMap.put("defaultDomainSelect", domainList.get(0));
                }
            }
            // Sent to the client under "adc"; LDAP authentication replaces the default AD class
            // name.
            String adAuthClass = "ADAuthenticator";
            if (new UMFlags().isLDAPAuthentication()) {
                adAuthClass = "LDAPAuthenticator";
            }
            loginMetaMap.put("adc", adAuthClass);
        }
    }

    /**
     * Adds updateDetails only when update notices are enabled and not stopped; on custom-PPM
     * builds they also need the ShowUpdatesForCustomBuild flag.
     */
    private void addProductUpdateDetails(final Map<String, Object> loginMetaMap) {
        final HashMap<String, String> updateProductMsg = UpdatesParamUtil.getUpdateProductMsg();
        String updateMsg = updateProductMsg.get("PRODUCT_UPDATE_MSG");
        final String updateLink = updateProductMsg.get("UPDATE_DOWNLOAD_URL");
        final String updateTitle = updateProductMsg.get("PRODUCT_UPDATE_MSG_TITLE");
        final String showUpdatesForCustomBuild = updateProductMsg.get("ShowUpdatesForCustomBuild");
        final boolean showVersionMsg = Boolean.parseBoolean(UpdatesParamUtil.getUpdParameter("showVersionMsg"));
        final boolean stopMsg = Boolean.parseBoolean(UpdatesParamUtil.getUpdParameter("STOP_VERSION_MESSAGE"));
        final boolean productUpdatesNotification = NotifyUpdatesUtil.getProductUpdatesNotificationSettings();
        final boolean hasCustomPPM = NotifyUpdatesUtil.hasCustomPPM();
        LoginService.logger.log(Level.FINE, "updateMsg : {0}", updateMsg);
        LoginService.logger.log(Level.FINE, "updateLink : {0}", updateLink);
        LoginService.logger.log(Level.FINE, "updateTitle : {0}", updateTitle);
        LoginService.logger.log(Level.FINE, "showVersionMsg : {0}", showVersionMsg);
        LoginService.logger.log(Level.FINE, "productUpdatesNotification : {0}", productUpdatesNotification);
        final HashMap<String, String> productUpdateDetailsMap = new HashMap<String, String>();
        // Short-circuit keeps showUpdatesForCustomBuild from being read unless hasCustomPPM is
        // true. Example: no custom PPM, showVersionMsg true, STOP_VERSION_MESSAGE false,
        // notifications on → shown.
        if ((!hasCustomPPM || showUpdatesForCustomBuild.equalsIgnoreCase("true")) && showVersionMsg && !stopMsg && productUpdatesNotification) {
            if (hasCustomPPM) {
                final String UpdateMsgForCustomBuild = updateProductMsg.get("UpdateMsgForCustomBuild");
                // A non-empty custom-build message replaces the standard update message.
                if (UpdateMsgForCustomBuild != null && !UpdateMsgForCustomBuild.equalsIgnoreCase("")) {
                    updateMsg = UpdateMsgForCustomBuild;
                }
            }
            if (updateMsg != null && !updateMsg.isEmpty()) {
                productUpdateDetailsMap.put("message", updateMsg);
            }
            if (updateLink != null && !updateLink.isEmpty()) {
                productUpdateDetailsMap.put("link", updateLink);
            }
            if (updateTitle != null && !updateTitle.isEmpty()) {
                productUpdateDetailsMap.put("title", updateTitle);
            }
            // The icon is always set, so a shown updateDetails map is never empty even when
            // message, link and title are all missing.
            productUpdateDetailsMap.put("icon", "/images/login/update_icon.png");
            loginMetaMap.put("updateDetails", productUpdateDetailsMap);
        }
    }

    /**
     * Flash news is shown only when not disabled, not stopped, notification is enabled and the
     * HTML file exists on disk.
     */
    private void addFlashNewsDetails(final Map<String, Object> loginMetaMap) {
        try {
            final boolean stopFlashMessage = Boolean.parseBoolean(UpdatesParamUtil.getUpdParameter("STOP_FLASH_MESSAGE"));
            final boolean isFlashNewsDisabled = Boolean.parseBoolean(UpdatesParamUtil.getUpdParameter("FLASH_NEWS_DISABLE"));
            final boolean isFlashMsgNotificationEnabled = NotifyUpdatesUtil.getFlashMsgNotificationSettings();
            // The file is checked on disk under the installation directory, while the client is
            // given the matching web path below.
            final String htmlFileName = SyMUtil.getInstallationDir() + File.separator + "webapps" + File.separator + "DesktopCentral" + File.separator + "images" + File.separator + "flashmsg" + File.separator + "flashMsg.html";
            final File flashFile = new File(htmlFileName);
            if (!isFlashNewsDisabled && flashFile.exists() && !stopFlashMessage && isFlashMsgNotificationEnabled) {
                loginMetaMap.put("flashShowStatus", Boolean.TRUE);
                loginMetaMap.put("flashMsg", "/images/flashmsg/flashMsg.html");
            }
        }
        catch (Exception ex) {
            // Failures are logged and the flash keys are simply left out.
            LoginService.logger.log(Level.WARNING, "Exception occurred in addFlashNewsDetails : ", ex);
        }
    }

    private void addSDPIframeDetails(final HttpServletRequest request, final Map<String, Object> loginMetaMap) {
        // The equals check runs on the stored object, so only a stored string "true" matches.
        if (request.getSession().getAttribute("userActivationIframe") != null && request.getSession().getAttribute("userActivationIframe").equals("true")) {
            loginMetaMap.put("isSDPLogin", true);
            // Removed after reading, so the flag affects just one page load.
            request.getSession().removeAttribute("userActivationIframe");
        }
    }

    /**
     * The client's IP and user agent are passed along; oauthDetails is added only when a non-null
     * result comes back.
     */
    private void addOauthDetails(final Map<String, Object> loginMetaMap, final SecurityRequestWrapper srw) {
        final String ip = srw.getRemoteUserIPAddr();
        final String userAgentStr = srw.getUserAgent().toString();
        final Object oauthLoginDetails = ApiFactoryProvider.getIdPsAPI().getOAuthLoginDetails(ip, userAgentStr);
        if (oauthLoginDetails != null) {
            loginMetaMap.put("oauthDetails", oauthLoginDetails);
        }
    }

    /**
     * Adds samlDetails only when SAML is enabled; any exception drops the whole block, since the
     * final put is inside the try.
     */
    private void addSAMLDetails(final Map<String, Object> loginMetaMap, final HttpServletRequest request) {
        try {
            final boolean isSAMLEnabled = SamlUtil.isSamlEnabled();
            if (isSAMLEnabled) {
                LoginService.logger.log(Level.FINE, "isSAMLEnabled : {0}", true);
                final HashMap<String, Object> samlDetailsMap = new HashMap<String, Object>();
                final String samlAuthIdPName = UserMgmtUtil.getUserMgmtParameter("idpName");
                if (samlAuthIdPName != null && !samlAuthIdPName.isEmpty()) {
                    LoginService.logger.log(Level.FINE, "SAML IDP : {0}", samlAuthIdPName);
                    samlDetailsMap.put("idpName", samlAuthIdPName);
                    if (samlAuthIdPName.equalsIgnoreCase("ADFS")) {
                        // Read once and cached: any value other than "false" (ignoring case),
                        // including an absent one, leaves the bypass on.
                        if (this.isADFSSPSelectionBypassEnabled == null) {
                            this.isADFSSPSelectionBypassEnabled = true;
                            final String enableBypass = UserMgmtUtil.getUserMgmtParameter("enable_adfs_sp_selection_bypass");
                            if (enableBypass != null && enableBypass.equalsIgnoreCase("false")) {
                                this.isADFSSPSelectionBypassEnabled = false;
                            }
                        }
                        String actualADFSUrl;
                        // With bypass on, the service provider's entity ID from the first SAMLSP
                        // row is appended as LoginToRP; otherwise the plain IdP-initiated sign-on
                        // URL is used.
                        if (this.isADFSSPSelectionBypassEnabled) {
                            final DataObject serviceProviderDO = this.getServiceProviderDO();
                            final String serviceProviderEntityId = (String)serviceProviderDO.getRow("SAMLSP").get("ENTITY_ID");
                            actualADFSUrl = "https://" + this.getAdfsDomainName() + "/adfs/ls/IdpInitiatedSignOn.aspx?LoginToRP=" + serviceProviderEntityId;
                        }
                        else {
                            actualADFSUrl = "https://" + this.getAdfsDomainName() + "/adfs/ls/IdpInitiatedSignOn.aspx";
                        }
                        LoginService.logger.log(Level.INFO, "SAML Link : " + actualADFSUrl);
                        samlDetailsMap.put("samlLink", actualADFSUrl);
                    }
                }
                // Runs for every enabled-SAML request, including a missing or non-ADFS IdP name,
                // so a pending error is still shown.
                this.handleSAMLError(samlDetailsMap, request);
                loginMetaMap.put("samlDetails", samlDetailsMap);
            }
        }
        catch (Exception ex) {
            LoginService.logger.log(Level.WARNING, "Exception while adding SAML Details", ex);
        }
    }

    /**
     * Moves a pending SAML error from the session into the map with a help link, then clears it so
     * it shows once.
     */
    private void handleSAMLError(final Map<String, Object> samlDetailsMap, final HttpServletRequest request) {
        // Without an existing session there is no error message to show.
        final String errorMsg = (request.getSession(false) != null) ? (String)request.getSession(false).getAttribute("saml_error_msg") : null;
        if (errorMsg != null) {
            samlDetailsMap.put("errorMsg", errorMsg);
            final String readKb = this.productUrlLoader.getValue("saml_error_codes_kb_url");
            // Uses the product's configured error-codes help URL when it is non-empty, else the
            // fixed fallback URL.
            samlDetailsMap.put("readKB", (readKb != null && !readKb.isEmpty()) ? readKb : "https://www.product-vendor.example/products/console/saml-authentication-error-codes.html");
            request.getSession().removeAttribute("saml_error_msg");
            // Both session attributes are cleared so the next load does not show the error again.
            request.getSession().removeAttribute("saml");
        }
    }

    /**
     * Returns the DOMAIN column of the SAMLIDP row that getRow picks, or "" when the table has no
     * rows or the query fails.
     */
    private String getAdfsDomainName() {
        LoginService.logger.log(Level.FINE, "getAdfsDomainName method starts");
        DataObject samlIdpDO = null;
        try {
            final SelectQueryImpl samlSelectQuery = new SelectQueryImpl(Table.getTable("SAMLIDP"));
            samlSelectQuery.addSelectColumn(new Column("SAMLIDP", "*"));
            samlIdpDO = DataAccess.get(samlSelectQuery);
            if (samlIdpDO.isEmpty()) {
                return "";
            }
            final Row serviceProvRow = samlIdpDO.getRow("SAMLIDP");
            return (String)serviceProvRow.get("DOMAIN");
        }
        catch (Exception ex) {
            LoginService.logger.log(Level.WARNING, "SAML: Exception occured in getADFSDomainName ", ex);
            return "";
        }
    }

    /**
     * Adds tfaDetails only when two-factor is enabled globally.
     */
    private void addTwoFactorDetails(final Map<String, Object> loginMetaMap) {
        final boolean isTFAEnabled = TwoFactorAction.isTwoFactorEnabledGlobaly();
        if (isTFAEnabled) {
            LoginService.logger.log(Level.FINE, "TFA is enabled globally");
            final HashMap<String, Object> tfaDetailsMap = new HashMap<String, Object>();
            String authType = null;
            try {
                // A failure leaves authType null, which is still put into the map.
                authType = TwoFactorAction.getTwoFactorAuthType();
            }
            catch (Exception ex) {
                LoginService.logger.log(Level.WARNING, "Exception in fetching UserMgmtParams data ", ex);
            }
            tfaDetailsMap.put("authType", authType);
            final int otpTimeout = TwoFactorAction.getOtpTimeout();
            tfaDetailsMap.put("otpTimeout", otpTimeout);
            // Compared in this order to avoid a null receiver; a null or non-mail auth type gets
            // the authenticator app list.
            if (!"mail".equalsIgnoreCase(authType)) {
                this.addSampleAppDetails(tfaDetailsMap);
            }
            loginMetaMap.put("tfaDetails", tfaDetailsMap);
        }
    }

    /**
     * Static catalogue of four authenticator apps, each with store links for both platforms and QR
     * image paths served by the web app.
     */
    private void addSampleAppDetails(final Map<String, Object> tfaDetailsMap) {
        final HashMap<String, Object> zohoOneAuthMap = new HashMap<String, Object>();
        zohoOneAuthMap.put("androidLink", "https://play.google.com/store/apps/details?id=com.zoho.accounts.oneauth");
        zohoOneAuthMap.put("iosLink", "https://apps.apple.com/in/app/zoho-oneauth-authenticator/id1142928979");
        zohoOneAuthMap.put("androidQrCode", "/images/twoFactorAuth/ZohoOneAuthPlaystoreQR.png");
        zohoOneAuthMap.put("iosQrCode", "/images/twoFactorAuth/ZohoOneAuthAppstoreQR.png");
        final HashMap<String, Object> googleAuthMap = new HashMap<String, Object>();
        googleAuthMap.put("androidLink", "https://play.google.com/store/apps/details?id=com.google.android.apps.authenticator2");
        googleAuthMap.put("iosLink", "https://apps.apple.com/in/app/google-authenticator/id388497605");
        googleAuthMap.put("androidQrCode", "/images/twoFactorAuth/GoogleAuthenticatorPlaystoreQR.png");
        googleAuthMap.put("iosQrCode", "/images/twoFactorAuth/GoogleAuthenticatorAppstoreQR.png");
        final HashMap<String, Object> microsoftAuthMap = new HashMap<String, Object>();
        microsoftAuthMap.put("androidLink", "https://play.google.com/store/apps/details?id=com.azure.authenticator");
        microsoftAuthMap.put("iosLink", "https://apps.apple.com/app/microsoft-authenticator/id983156458");
        microsoftAuthMap.put("androidQrCode", "/images/twoFactorAuth/MicrosoftAuthenticatorPlaystoreQR.png");
        microsoftAuthMap.put("iosQrCode", "/images/twoFactorAuth/MicrosoftAuthenticatorAppstoreQR.png");
        final HashMap<String, Object> duoAuthMap = new HashMap<String, Object>();
        duoAuthMap.put("androidLink", "https://play.google.com/store/apps/details?id=com.duosecurity.duomobile");
        duoAuthMap.put("iosLink", "https://apps.apple.com/us/app/duo-mobile/id422663827");
        duoAuthMap.put("androidQrCode", "/images/twoFactorAuth/DuoAuthenticatorPlaystoreQR.png");
        duoAuthMap.put("iosQrCode", "/images/twoFactorAuth/DuoAuthenticatorAppstoreQR.png");
        final HashMap<String, Object> sampleAppsMap = new HashMap<String, Object>();
        sampleAppsMap.put("zohoOneAuth", zohoOneAuthMap);
        sampleAppsMap.put("googleAuth", googleAuthMap);
        sampleAppsMap.put("microsoftAuth", microsoftAuthMap);
        sampleAppsMap.put("duoAuth", duoAuthMap);
        tfaDetailsMap.put("sampleApps", sampleAppsMap);
    }

    /**
     * Caches product settings, then adds the cloud-login block and the restricted-login and
     * password-prompt flags.
     */
    private void addLoginModeDetails(final Map<String, Object> loginMetaMap) {
        // Must precede isRestrictedLogin and isBrowserPromptRestricted below, which read the
        // cached settings.
        this.cacheProductSettingsConf();
        final boolean isAWSLogin = SyMUtil.isAWSLogin();
        LoginService.logger.log(Level.FINE, "isAwsInstance : {0}", isAWSLogin);
        if (isAWSLogin) {
            loginMetaMap.put("isAWS", true);
            final boolean isAwsDefaultPasswordChanged = SyMUtil.isAWSDefaultPasswordChanged();
            final HashMap<String, Object> awsDetailsMap = new HashMap<String, Object>();
            // Reuses the "idpc" key name inside awsDetails for the default-password-changed state
            // of the cloud login.
            awsDetailsMap.put("idpc", isAwsDefaultPasswordChanged);
            awsDetailsMap.put("instanceIDLink", "http://169.254.169.254/latest/meta-data/instance-id");
            loginMetaMap.put("awsDetails", awsDetailsMap);
        }
        final boolean isRestrictedLogin = this.isRestrictedLogin();
        LoginService.logger.log(Level.FINE, "isRestrictedLogin : {0}", isRestrictedLogin);
        if (isRestrictedLogin) {
            loginMetaMap.put("isRestrictedLogin", true);
        }
        if (this.isBrowserPromptRestricted()) {
            loginMetaMap.put("restrictPasswordPrompt", true);
        }
    }

    /**
     * Loads only when the cache is null or empty; a source that returns empty properties is
     * re-read on each call.
     */
    private void cacheProductSettingsConf() {
        if (this.productSettingsProps == null || this.productSettingsProps.isEmpty()) {
            this.productSettingsProps = SyMUtil.getProductSettingsProperties();
        }
    }

    public static boolean isDemoMode() {
        return ApiFactoryProvider.getDemoUtilAPI().isDemoMode();
    }

    public boolean isRestrictedLogin() {
        // An absent "restrictedLogin" property parses to false.
        return Boolean.parseBoolean(this.productSettingsProps.getProperty("restrictedLogin"));
    }

    private void addMETrackingDetails(final HttpServletRequest request) {
        // Startup tracking is written only for non-restricted, non-demo and non-cloud logins.
        if (!this.isRestrictedLogin() && !isDemoMode() && !SyMUtil.isAWSLogin()) {
            this.writeStartupStatusToFile(request);
        }
    }

    /**
     * Runs the DB check and then the restricted-login message; an exception in the DB check skips
     * the session check.
     */
    private void checkForErrorDetails(final HttpServletRequest request, final Map<String, Object> loginMetaMap, final Locale browserLocale) {
        try {
            this.checkForDBFailure(loginMetaMap, browserLocale);
            final String sessionLoginStatus = (String)request.getSession().getAttribute("login_status");
            // Matching is by substring of the session's login status text; the message is
            // localized for the browser locale.
            if (sessionLoginStatus != null && sessionLoginStatus.contains("Login restricted.")) {
                loginMetaMap.put("errorMsg", I18NUtil.getMsgFromLocale(browserLocale, "desktopcentral.common.login.restricted_threshold"));
            }
        }
        catch (Exception ex) {
            LoginService.logger.log(Level.SEVERE, "Exception in checkForErrorDetails", ex);
        }
    }

    private void checkForDBFailure(final Map<String, Object> loginMetaMap, final Locale browserLocale) {
        final boolean isSQLServerRunning = DBUtil.checkDBStatus();
        LoginService.logger.log(Level.FINE, "Is SQL Server Running : {0}", isSQLServerRunning);
        // A down database puts a localized dbFailureMsg on the page rather than failing the
        // request.
        if (!isSQLServerRunning) {
            LoginService.logger.log(Level.WARNING, "DB Connection Failure occurred. Restart Desktop Central");
            loginMetaMap.put("dbFailureMsg", this.getI18NMessageFromLocale(browserLocale, "ems.admin.login.db_failure"));
        }
    }

    /**
     * The block is published only if productLink was set; a failure before that put leaves it
     * null, so nothing is added.
     */
    private void addRelatedProductDetails(final Map<String, Object> loginMetaMap, final Locale browserLocale) {
        final HashMap<String, Object> relatedProductDetailsMap = new HashMap<String, Object>();
        try {
            relatedProductDetailsMap.put("productLogo", productUrlLoader.getValue("related_product_logo"));
            relatedProductDetailsMap.put("productLink", I18N.getMsg(productUrlLoader.getValue("related_product_link"), new Object[0]));
            relatedProductDetailsMap.put("productCaption", this.getI18NMessageFromLocale(browserLocale, productUrlLoader.getValue("related_product_caption")));
        }
        catch (Exception ex) {
            LoginService.logger.log(Level.SEVERE, "Exception in addRelatedProductDetails", ex);
        }
        if (relatedProductDetailsMap.get("productLink") != null) {
            loginMetaMap.put("relatedProductDetails", relatedProductDetailsMap);
        }
    }

    private void addCacheDetails(final Map<String, Object> loginMeta) {
        // Defaults to "1"; if the parameter is missing, "1" is also saved so later calls read the
        // same value.
        String currentCacheNum = "1";
        try {
            currentCacheNum = SyMUtil.getServerParameter("cachenumber");
            if (currentCacheNum == null) {
                currentCacheNum = "1";
                SyMUtil.updateServerParameter("cachenumber", currentCacheNum);
            }
        }
        catch (Exception ex) {
            LoginService.logger.log(Level.WARNING, "Exception in addCacheDetails", ex);
        }
        loginMeta.put("cacheNum", currentCacheNum);
    }

    private void addCopyRightDetails(final Map<String, Object> loginMetaMap) {
        try {
            final Properties copyrightsProps = SyMUtil.getCopyrightProps();
            // Copies the properties into a plain HashMap before adding them to the result.
            final HashMap<Object, Object> copyrightsMap = new HashMap<Object, Object>(copyrightsProps);
            loginMetaMap.put("copyRightsProps", copyrightsMap);
        }
        catch (Exception ex) {
            LoginService.logger.log(Level.WARNING, "Exception in adding copyright details", ex);
        }
    }

    /**
     * Marks the console as opened, then on a non-reload counts the failure under an LA_-prefixed
     * status key and bumps LA_Count.
     */
    private void writeStartupStatusToFile(final HttpServletRequest request) {
        try {
            final Properties props = StartupDataHandler.getStartupData();
            StartupDataHandler.addWebConsoleOpenedStatus("Yes");
            final boolean rFlag = this.isReload(request);
            if (!rFlag) {
                final Object loginStatus = request.getSession(false).getAttribute("login_status");
                if (loginStatus != null) {
                    String strLoginStatus = loginStatus.toString();
                    strLoginStatus = strLoginStatus.replaceAll(" ", "");
                    // Spaces are stripped before matching. Example: "No such account configured"
                    // becomes "Nosuchaccountconfigured", is normalized to
                    // "NoSuchAccountConfigured", and is stored as LA_NoSuchAccountConfigured with
                    // its old count plus one (for example "2" becomes "3").
                    if (strLoginStatus.contains("Nosuchaccountconfigured")) {
                        strLoginStatus = "NoSuchAccountConfigured";
                    }
                    strLoginStatus = "LA_" + strLoginStatus;
                    StartupDataHandler.addLoginFailureDetails(strLoginStatus, Integer.toString(Integer.parseInt(props.getProperty(strLoginStatus, "0")) + 1));
                }
                // The total is bumped on every non-reload, even when the status attribute value
                // itself is null.
                StartupDataHandler.incrementLoginFailureCount(Integer.toString(Integer.parseInt(props.getProperty("LA_Count", "0")) + 1));
            }
        }
        catch (Exception ex) {
            LoginService.logger.log(Level.WARNING, "Exception in writing  startupinfo conf file :", ex);
        }
    }

    // A session holding a login_status attribute means a failed login attempt rather than a page reload
    private boolean isReload(final HttpServletRequest request) {
        // Stays true if the session is missing or the scan throws, so failure counters are then
        // not incremented.
        boolean flag = true;
        try {
            final Enumeration<String> e = request.getSession(false).getAttributeNames();
            while (e.hasMoreElements()) {
                final String name = e.nextElement();
                // Substring match, so any attribute whose name contains login_status counts.
                if (name.contains("login_status")) {
                    flag = false;
                }
            }
        }
        catch (Exception ex) {
            LoginService.logger.log(Level.SEVERE, "Exception in isReload - ", ex);
        }
        return flag;
    }

    /**
     * Returns null instead of throwing when the lookup fails, so callers may place a null value in
     * the map.
     */
    private String getI18NMessageFromLocale(final Locale browserLocale, final String msg) {
        String i18nMsg = null;
        try {
            i18nMsg = I18NUtil.getMsgFromLocale(browserLocale, msg);
        }
        catch (Exception ex) {
            LoginService.logger.log(Level.WARNING, "Exception while getting I18N message", ex);
        }
        return i18nMsg;
    }

    public Map<String, String> getI18NForLogin(final Locale browserLocale) {
        Map<String, String> loginI18NMap = null;
        // Demo mode loads the "demo" resource module instead of "login"; a failure returns null.
        final String module = isDemoMode() ? "demo" : "login";
        try {
            loginI18NMap = I18NForModulesUtil.getI18NForLoginModule(Collections.singletonList(module), false, true, browserLocale);
        }
        catch (Exception ex) {
            LoginService.logger.log(Level.SEVERE, "Exception in getI18NForLogin", ex);
        }
        return loginI18NMap;
    }

    private void cacheDemoDataJson() {
        // The file is named after the product code, under conf/Admin/Demo below the server.home
        // system property.
        final String demoDataFilePath = System.getProperty("server.home") + File.separator + "conf" + File.separator + "Admin" + File.separator + "Demo" + File.separator + this.productUrlLoader.getValue("productcode") + ".json";
        try {
            // Loaded only when empty or null, so a successful load is reused by every later demo
            // request.
            if (this.demoDataJson == null || this.demoDataJson.length() == 0) {
                final File usersJsonFile = new File(demoDataFilePath);
                this.demoDataJson = JsonUtils.loadJsonFile(usersJsonFile);
            }
        }
        catch (Exception ex) {
            // The path is logged so a missing or unreadable file can be located.
            LoginService.logger.log(Level.SEVERE, "demo data file path : {0}", demoDataFilePath);
            LoginService.logger.log(Level.SEVERE, "Exception in cacheDemoDataJson", ex);
        }
    }

    /**
     * Builds demoDetails; an exception stops the later steps but the partial map is still
     * published.
     */
    private void addDemoDetails(final Map<String, Object> loginMetaMap, final Locale browserLocale) {
        final HashMap<String, Object> demoDetailsMap = new HashMap<String, Object>();
        final HashMap<String, Object> featureLinksMap = new HashMap<String, Object>();
        try {
            this.addDemoLinks(demoDetailsMap, browserLocale);
            featureLinksMap.put("requestPersonalDemo", I18N.getMsg(productUrlLoader.getValue("requestdemo"), new Object[0]));
            featureLinksMap.put("download", I18N.getMsg(productUrlLoader.getValue("download"), new Object[0]));
            featureLinksMap.put("signUp", productUrlLoader.getValue("cloud_signup"));
            demoDetailsMap.put("name", productUrlLoader.getValue("productname"));
            demoDetailsMap.put("featureLinks", featureLinksMap);
            demoDetailsMap.put("logoImage", CustomerInfoUtil.getInstance().getRebrandLogoPathForWebConsole());
            demoDetailsMap.put("titleDescription", I18NUtil.getMsgFromLocale(browserLocale, productUrlLoader.getValue("title_description")));
            demoDetailsMap.put("description", I18NUtil.getMsgFromLocale(browserLocale, productUrlLoader.getValue("description")));
            demoDetailsMap.put("locales", this.getLocaleArray());
            demoDetailsMap.put("careNumbers", DynamicSettingsProvider.getCareNumbersUIListJson());
            demoDetailsMap.put("supportMail", I18N.getMsg(productUrlLoader.getValue("supportmailid", ""), new Object[0]));
            demoDetailsMap.put("homePageUrl", productUrlLoader.getValue("homePageUrl"));
            putOnlyNotNullValuesToMap(demoDetailsMap, "productTheme", productUrlLoader.getValue("productTheme", null));
            this.addDemoUserDetails(demoDetailsMap, browserLocale);
            this.addMarketingDetails(demoDetailsMap, browserLocale);
            // Placed before addEncryptionDetails, so if recognisedBy is absent from the demo JSON
            // the exception skips the public key as well.
            this.addRecognisedByDetails(demoDetailsMap);
            this.addEncryptionDetails(demoDetailsMap);
        }
        catch (Exception ex) {
            LoginService.logger.log(Level.SEVERE, "Exception in addDemoDetails", ex);
        }
        loginMetaMap.put("demoDetails", demoDetailsMap);
    }

    /**
     * Builds a list of {name, link} entries; entries whose link is null are skipped by
     * addKeyValueObjToList.
     */
    private void addDemoLinks(final HashMap<String, Object> demoDetailsMap, final Locale browserLocale) {
        final List<Object> linksArray = new ArrayList<Object>();
        try {
            this.addKeyValueObjToList("name", "link", I18NUtil.getMsgFromLocale(browserLocale, "ems.login.common.website"), productUrlLoader.getValue("prodUrl"), linksArray);
            this.addKeyValueObjToList("name", "link", I18NUtil.getMsgFromLocale(browserLocale, "ems.login.common.videos"), productUrlLoader.getValue("video_repository_link"), linksArray);
            // The edition-comparison link is left out for ACP products and MSP setups.
            if (!CustomerInfoUtil.isACPProduct() && !CustomerInfoUtil.getInstance().isMSP()) {
                this.addKeyValueObjToList("name", "link", I18NUtil.getMsgFromLocale(browserLocale, "ems.login.common.compare_editions"), productUrlLoader.getValue("edition_comparison_matrix"), linksArray);
            }
            this.addKeyValueObjToList("name", "link", I18NUtil.getMsgFromLocale(browserLocale, "ems.login.common.get_quote"), I18N.getMsg(productUrlLoader.getValue("get_quote"), new Object[0]), linksArray);
        }
        catch (Exception ex) {
            LoginService.logger.log(Level.SEVERE, "Exception in addDemoLinks", ex);
        }
        demoDetailsMap.put("links", linksArray);
    }

    /**
     * Example: getKeyValueObj("code", "name", "en_US", "English") yields {code=en_US,
     * name=English}.
     */
    public Map<String, Object> getKeyValueObj(final String keyName, final String valueName, final String key, final Object value) {
        final Map<String, Object> tempMap = new HashMap<String, Object>();
        tempMap.put(keyName, key);
        tempMap.put(valueName, value);
        return tempMap;
    }

    public void addKeyValueObjToList(final String keyName, final String valueName, final String key, final Object value, final List<Object> arrayList) {
        // A null value means no entry at all, not an entry holding a null.
        if (value != null) {
            arrayList.add(this.getKeyValueObj(keyName, valueName, key, value));
        }
    }

    /**
     * Synchronized so concurrent first calls fill the shared list once; entries follow the
     * property set's iteration order, which is not sorted.
     */
    public synchronized List<Object> getLocaleArray() {
        try {
            if (this.localeArray == null || this.localeArray.isEmpty()) {
                final Properties localeProps = SyMUtil.getLocalesProperties();
                for (final String localeCode : localeProps.stringPropertyNames()) {
                    this.localeArray.add(this.getKeyValueObj("code", "name", localeCode, localeProps.getProperty(localeCode)));
                }
            }
        }
        catch (Exception ex) {
            LoginService.logger.log(Level.SEVERE, "Exception in getLocaleArray", ex);
        }
        return this.localeArray;
    }

    /**
     * Converts each userRoleDetails entry into a localized map; username and nested roles are
     * optional, and a missing name, title, description or icon throws.
     */
    private void addDemoUserDetails(final Map<String, Object> demoDetailsMap, final Locale browserLocale) {
        final ArrayList<Object> userRolesArrayList = new ArrayList<Object>();
        try {
            final JSONArray userRolesArray = this.demoDataJson.getJSONArray("userRoleDetails");
            for (int i = 0; i < userRolesArray.length(); ++i) {
                final HashMap<String, Object> usersMap = new HashMap<String, Object>();
                final JSONObject userRoleObject = userRolesArray.getJSONObject(i);
                usersMap.put("name", I18NUtil.getMsgFromLocale(browserLocale, (String)userRoleObject.get("name")));
                usersMap.put("title", I18NUtil.getMsgFromLocale(browserLocale, (String)userRoleObject.get("title")));
                usersMap.put("description", I18NUtil.getMsgFromLocale(browserLocale, (String)userRoleObject.get("description")));
                // Optional key, so entries without a username omit it instead of failing.
                if (userRoleObject.has("username")) {
                    usersMap.put("username", userRoleObject.get("username"));
                }
                usersMap.put("icon", userRoleObject.get("icon"));
                if (userRoleObject.has("roles")) {
                    final JSONArray rolesArray = userRoleObject.getJSONArray("roles");
                    final ArrayList<Object> rolesArrayList = new ArrayList<Object>();
                    for (int j = 0; j < rolesArray.length(); ++j) {
                        final HashMap<String, String> rolesMap = new HashMap<String, String>();
                        final JSONObject roleObject = rolesArray.getJSONObject(j);
                        rolesMap.put("name", I18NUtil.getMsgFromLocale(browserLocale, (String)roleObject.get("name")));
                        rolesMap.put("username", (String)roleObject.get("username"));
                        rolesMap.put("icon", (String)roleObject.get("icon"));
                        rolesArrayList.add(rolesMap);
                    }
                    usersMap.put("roles", rolesArrayList);
                }
                userRolesArrayList.add(usersMap);
            }
        }
        catch (Exception ex) {
            LoginService.logger.log(Level.SEVERE, "Exception in addDemoUser Details", ex);
        }
        demoDetailsMap.put("userRoleDetails", userRolesArrayList);
    }

    /**
     * Each marketingData entry becomes {icon, key, value} with key and value localized; earlier
     * entries survive a later failure.
     */
    private void addMarketingDetails(final Map<String, Object> demoDetailsMap, final Locale browserLocale) {
        final ArrayList<Object> marketingDetailsList = new ArrayList<Object>();
        try {
            final JSONArray marketingDetailsArray = this.demoDataJson.getJSONArray("marketingData");
            for (int i = 0; i < marketingDetailsArray.length(); ++i) {
                final HashMap<String, String> marketingDataMap = new HashMap<String, String>();
                final JSONObject marketingDataObject = marketingDetailsArray.getJSONObject(i);
                marketingDataMap.put("icon", (String)marketingDataObject.get("icon"));
                marketingDataMap.put("key", I18NUtil.getMsgFromLocale(browserLocale, (String)marketingDataObject.get("key")));
                marketingDataMap.put("value", I18NUtil.getMsgFromLocale(browserLocale, (String)marketingDataObject.get("value")));
                marketingDetailsList.add(marketingDataMap);
            }
        }
        catch (Exception ex) {
            LoginService.logger.log(Level.SEVERE, "Exception in addMarketingDetails", ex);
        }
        demoDetailsMap.put("marketingData", marketingDetailsList);
    }

    private void addRecognisedByDetails(final Map<String, Object> demoDetailsMap) {
        // No local catch: a missing recognisedBy array throws up to addDemoDetails, whose catch
        // ends the remaining demo steps.
        final JSONArray recognisedByArray = this.demoDataJson.getJSONArray("recognisedBy");
        demoDetailsMap.put("recognisedBy", recognisedByArray.toList());
    }

    /**
     * Returns every SAMLSP row as a DataObject, or null if the query fails.
     */
    private DataObject getServiceProviderDO() {
        LoginService.logger.log(Level.INFO, "getServiceProviderDO method starts");
        try {
            final SelectQueryImpl samlSelectQuery = new SelectQueryImpl(Table.getTable("SAMLSP"));
            samlSelectQuery.addSelectColumn(new Column("SAMLSP", "*"));
            return DataAccess.get(samlSelectQuery);
        }
        catch (Exception e) {
            LoginService.logger.log(Level.WARNING, "SAML: Exception occured in getServiceProviderDO ", e);
            return null;
        }
    }

    /**
     * Null values are dropped, but empty strings are stored.
     */
    public static void putOnlyNotNullValuesToMap(final Map<String, Object> inputMap, final String paramName, final Object paramValue) {
        if (paramValue != null) {
            inputMap.put(paramName, paramValue);
        }
    }

    private void addWebConsoleAccessNotice(final Map<String, Object> loginMetaMap) {
        final WebConsoleAccessNotice notice = WebConsoleAccessNotice.fromSyMParameters();
        // The notice object is added only when it is enabled.
        if (notice.isEnabled()) {
            loginMetaMap.put("webConsoleAccessNotice", notice);
        }
    }

    /**
     * Picks a supported locale: exact key match, then a case-insensitive key match, then the first
     * key starting-with-ish match "<browser>_", else US English.
     */
    public Locale getBrowserLocale(final HttpServletRequest request) {
        if (this.localeProps == null || this.localeProps.isEmpty()) {
            this.localeProps = SyMUtil.getLocalesProperties();
        }
        final Locale browserLocale = request.getLocale();
        String browserLocaleString = browserLocale.toString();
        // Exact match returns the request's own Locale object unchanged.
        if (this.localeProps.containsKey(browserLocaleString)) {
            return browserLocale;
        }
        final Set<String> localeKeys = this.localeProps.stringPropertyNames();
        for (final String localeKey : localeKeys) {
            if (localeKey.equalsIgnoreCase(browserLocaleString)) {
                return new Locale(localeKey, "");
            }
            // Substring test against "<browser>_". Example: browser "de" with key "de_DE" returns
            // a Locale built from the whole key string as its language.
            if (localeKey.contains(browserLocaleString + "_")) {
                return new Locale(localeKey, "");
            }
        }
        return Locale.US;
    }

    private boolean isBrowserPromptRestricted() {
        // True only when the property is present, non-empty and parses as true ignoring case.
        return this.productSettingsProps.getProperty("restrictPasswordPrompt") != null && !this.productSettingsProps.getProperty("restrictPasswordPrompt").isEmpty() && Boolean.parseBoolean(this.productSettingsProps.getProperty("restrictPasswordPrompt"));
    }

    private void addEncryptionDetails(final Map<String, Object> metaDataMap) {
        // Runs the weekly key update check before publishing the key, on every call, so the client
        // gets the current public key.
        EncryptionUtil.executeWeeklyEncKeyUpdate();
        metaDataMap.put("publicKey", RSAUtil.getPublicKey());
    }

    static {
        // Runs once at class load, before any instance or static method can log.
        LoginService.logger = Logger.getLogger("UserManagementLogger");
    }
}
