/*
 * Collects string constants that name keys and fixed values of Apple configuration profile
 * payloads. The groups cover VPN and per-app VPN, authentication, IKEv2 security associations,
 * proxies, Kerberos single sign-on, Exchange, certificates, home-screen layout, the macOS login
 * window and screen saver, firewall, restrictions and AirPrint. Every member is a public static
 * final String set from a literal, so there is no shared mutable state and no call order to
 * respect. Code that builds or reads payload dictionaries can refer to these names instead of
 * repeating literals. What must match the device's keys is each string value, not its Java name.
 */
package com.adventnet.sym.server.mdm.ios.payload;

/**
 * Each field is a compile-time constant, so javac copies the string into every class that uses it.
 * Changing a value here therefore has no effect on those classes until they are recompiled too.
 * Several constants share one value, such as "PayloadCertificateUUID", "Realm", "Name", "BundleID"
 * and "None". Only the dictionary a key is written into tells such entries apart; comparing values
 * cannot.
 */
public class IosPayloadConstants {



	//VPN (Common)

    public static final String VPN_OD_CONNECT_IF_NEEDED_ACTION="ConnectIfNeeded";
    /**
     * "ConnectIfNeeded" and the constant above it are values, not keys. They go under the
     * DomainAction key of an ActionParameters entry, which is only consulted when a rule's Action
     * is EvaluateConnection.
     */
    public static final String VPN_OD_NEVERCONNECT_ACTION= "NeverConnect";
    /**
     * The Java names in this group mix upper case and camel case (VPN_OnDemand_Enabled beside
     * VPN_DISCONNECT_ON_IDLE). Callers must use each name exactly as declared; the casing of a
     * name says nothing about its value.
     */
    public static final String VPN_OnDemand_Enabled= "OnDemandEnabled";
    public static final String VPN_DISCONNECT_ON_IDLE= "DisconnectOnIdle";
    /**
     * Apple's VPN payload reads the idle timer only when DisconnectOnIdle is turned on. Setting
     * just the timer key leaves idle disconnection off.
     */
    public static final String VPN_DISCONNECT_ON_IDLE_TIMER= "DisconnectOnIdleTimer";
    /**
     * These three match-domain lists are the older on-demand form. Apple's VPN payload ignores
     * them when an OnDemandRules array is present, so a profile that sets both behaves according
     * to the rules only.
     */
    public static final String VPN_OnDemand_Match_Domains_Always= "OnDemandMatchDomainsAlways";
    public static final String VPN_OnDemand_Match_Domains_Never= "OnDemandMatchDomainsNever";
    public static final String VPN_OnDemand_Match_Domains_OnRetry= "OnDemandMatchDomainsOnRetry";
    /**
     * OnDemandRules is an array of dictionaries that the device evaluates in order, applying the
     * first one whose criteria all match. The match keys and action keys that follow are the
     * entries of each such dictionary.
     */
    public static final String VPN_OnDemand_Rules= "OnDemandRules";
    /**
     * A rule with several match keys applies only when every one of them matches. For example,
     * SSIDMatch plus InterfaceTypeMatch requires both the right network name and the right
     * interface type.
     */
    public static final String VPN_DNS_Domain_Match= "DNSDomainMatch";
    public static final String VPN_DNS_ServerAddress_Match= "DNSServerAddressMatch";
    public static final String VPN_Interface_Type_Match= "InterfaceTypeMatch";
    public static final String VPN_SSID_Match= "SSIDMatch";
    /**
     * URLStringProbe makes the rule depend on fetching a URL. The rule matches only if that
     * request gets a successful response, which lets a rule tell reachable networks apart from
     * unreachable ones.
     */
    public static final String VPN_URL_String_Probe= "URLStringProbe";
    public static final String VPN_Action= "Action";
    /**
     * Domains, RequiredDNSServers, RequiredURLStringProbe and DomainAction are keys inside each
     * ActionParameters dictionary. They are not direct keys of the rule itself.
     */
    public static final String VPN_Domains= "Domains";
    public static final String VPN_Required_DNSServers= "RequiredDNSServers";
    public static final String VPN_Required_URLString_Probe= "RequiredURLStringProbe";
    public static final String VPN_DomainAction= "DomainAction";
    public static final String VPN_ActionParameters= "ActionParameters";
    /**
     * These three camel-case strings do not appear as Apple on-demand keys in the group above.
     * Because they are distinct values, code expecting DNSServerAddressMatch will not find
     * anything stored under them.
     */
    public static final String VPN_DNS_SERVER_ADDRESS = "DNSServerAddress";
    public static final String VPN_INTERFACE_MATCH = "InterfaceMatch";
    public static final String VPN_URL_PROBE = "URLProbe";
    /**
     * The three FOR_CONN_ATTEMPT values use upper case with underscores, a different convention
     * from the camel-case keys around them. They are not interchangeable with VPN_DNS_Domain_Match
     * and its neighbours, even where the names look alike.
     */
    public static final String VPN_DOMAIN_MATCH_FOR_CONN_ATTEMPT = "DOMAIN_NAME";
    public static final String VPN_DNS_SERVER_ADD_FOR_CONN_ATTEMPT = "DNS_SERVER_ADDRESS";
    public static final String VPN_URL_PROBE_FOR_CONN_ATTEMPT = "URL_PROBE";
    public static final String VPN_EVALUATE_CONNECTION= "EvaluateConnection";


    //PER APP VPN
    public static final String PERAPP_VPN_VPNUUID="VPNUUID";
    /**
     * OnDemandMatchAppEnabled is a per-app VPN setting. Together with the VPNUUID above, it ties a
     * managed app's traffic to a VPN payload that carries the same UUID.
     */
    public static final String PERAPP_VPN_ONDEMAND_MATCH_APP_ENABLED="OnDemandMatchAppEnabled";



    /**
     * In Apple's VPN payload, ProviderType takes "packet-tunnel" or "app-proxy". It applies to
     * VPNs whose type is the VPN constant below with a provider subtype.
     */
    public static final String PERAPP_VPN_PROVIDER_TYPE="ProviderType";

    //VPN(Custom)
    public static final String VPN = "VPN";
    /**
     * L2TP, PPTP, IPSec, IKEv2 and VPN are values for VPNType. The same strings, together with
     * PPP, also name the per-type settings dictionaries inside a VPN payload. That is why PPP sits
     * here even though it is not itself a VPNType value.
     */
    public static final String VPN_L2TP = "L2TP";
    public static final String VPN_PPTP = "PPTP";
    public static final String VPN_PPP = "PPP";
    public static final String VPN_IPSec = "IPSec" ;
    public static final String VPN_IKEv2 = "IKEv2";
    /**
     * When VPNType is "VPN", VPNSubType carries a reverse-DNS bundle identifier such as those
     * listed below. ProviderBundleIdentifier separately names the provider extension inside that
     * app.
     */
    public static final String VPN_SubType = "VPNSubType"; 
    public static final String VPN_PROVIDER_IDENTIFIER = "ProviderBundleIdentifier"; 

	/**
	 * These are reverse-DNS bundle identifiers of third-party VPN clients, used as VPNSubType
	 * values. Identifiers compare case-sensitively, so the legacy and current pairs below must
	 * keep their exact spelling even where they differ only in case or suffix.
	 */
	public static final String VPN_CISCO_LEGACY_ANYCONNECT = "com.cisco.anyconnect.applevpn.plugin";
	public static final String VPN_CISCO_ANYCONNECT = "com.cisco.anyconnect";
   
    public static final String VPN_Juniper_SSL = "net.juniper.sslvpn";
    public static final String VPN_F5SSL = "com.f5.F5-Edge-Client.vpnplugin";
    public static final String VPN_PulseSecure="net.pulsesecure.PulseSecure.vpnplugin";
    public static final String VPN_SONICWALL="com.sonicwall.SonicWALL-SSLVPN.vpnplugin";
    public static final String VPN_ARUBA_VIA="com.arubanetworks.aruba-via.vpnplugin";
    public static final String VPN_MOBILECHECKPOINT="com.checkpoint.CheckPoint-VPN.vpnplugin";
    /**
     * The legacy and current identifiers here differ only in letter case and in the final segment.
     * A case-insensitive comparison would make them collide.
     */
    public static final String VPN_PALOALTO_LEGACY = "com.paloaltonetworks.GlobalProtect.vpnplugin";
    public static final String VPN_PALOALTO ="com.paloaltonetworks.globalprotect.vpn";
    public static final String VPN_F5SSL_NEW = "com.f5.access.ios";
    public static final String VPN_OPENVPN = "net.openvpn.connect.app";
    public static final String VPN_CITRIX_LEGACY = "com.citrix.NetScalerGateway.ios.app";
    public static final String VPN_CITRIX = "com.citrix.NetScalerGateway.ios.app";

    /**
     * The macOS entries are separate from the iOS identifiers for the same vendors. The
     * PROVIDER_IDENTIFIER one appends an extension suffix to the app identifier, so it is a value
     * for ProviderBundleIdentifier rather than for VPNSubType.
     */
    public static final String MAC_VPN_SONICWALL = "com.sonicwall.SonicWALL-Mobile-Connect";
	public static final String MAC_VPN_F5SSL = "com.f5.access.macos";
    public static final String MAC_VPN_F5SSL_PROVIDER_IDENTIFIER = "com.f5.access.macos.PacketTunnel";

    /**
     * RemoteAddress is the server key in the IPSec and IKEv2 dictionaries. The PPP dictionary uses
     * CommRemoteAddress (defined below) for the same purpose, so the two are not interchangeable.
     */
    public static final String VPN_Remote_Address = "RemoteAddress"; 
    public static final String VPN_Local_Identifier = "LocalIdentifier";
    public static final String VPN_Remote_Identifier = "RemoteIdentifier";
    public static final String VPN_Type= "VPNType"; // Can be either IPv4 or EAP
    public static final String VPN_Ipv4 = "IPv4";
    public static final String VPN_EAP = "EAP"; // used with IKEv2
    public static final String VPN_Userdefinedname="UserDefinedName";  //String used to display on device
    public static final String VPN_TokenCard = "TokenCard"; // used with sonicwall SSLVPN
    /**
     * CommRemoteAddress is the PPP-dictionary server key, distinct from RemoteAddress above.
     */
    public static final String VPN_Common_Remote_Address= "CommRemoteAddress"; 
    public static final String VPN_Local_Identifier_Type = "LocalIdentifierType";
    /**
     * VendorConfig is a dictionary holding keys specific to one VPN client. Group, Realm, Role,
     * Proxies and OverridePrimary below are entries inside it, not keys of the VPN dictionary
     * itself.
     */
    public static final String VPN_Vendor_Config= "VendorConfig";
    public static final String VPN_Group = "Group"; // used with Cisco AnyConnect legacy
    public static final String VPN_Realm = "Realm"; // used with Cisco AnyConnect
    public static final String VPN_Role = "Role"; // used with Pulsesecure
    public static final String VPN_Proxies = "Proxies"; // used with F5 SSL
    public static final String VPN_Override_Primary = "OverridePrimary"; // used with F5 SSL 
    /**
     * LoginGroupOrDomain is a separate key from Group and Realm above. Setting one does not
     * populate the others.
     */
    public static final String VPN_LOGIN_GROUP="LoginGroupOrDomain";

    //Authentication content
    public static final String Auth_Authentication_Method= "AuthenticationMethod"; // Can be SharedSecret or Certificate or Password or Password+Certificate or None
    /**
     * SharedSecret, Certificate and None double as AuthenticationMethod values. Auth_None shares
     * the string "None" with IKEv2_DPDRate_None, so a value check cannot tell which constant
     * produced it.
     */
    public static final String Auth_SharedSecret="SharedSecret";
    public static final String Auth_Username= "AuthName"; // vpn user name
    /**
     * "Password" and "AuthPassword" are two distinct keys. Code that writes one will not be found
     * by a lookup of the other.
     */
    public static final String AUTH_PASSWORD = "Password";
    public static final String AUTH_AUTHPASSWORD="AuthPassword";
    public static final String Auth_Certificate_UUID= "PayloadCertificateUUID"; // profile certificate uuid set in configuration profile
    public static final String Auth_Certificate="Certificate";  //used when password is used and no value is present
    public static final String AUTH_PASSWORD_CERTIFICATE = "Password+Certificate"; // used with sonicwall
    public static final String Auth_None="None";
    public static final String IKEv2_EAP_Enable="ExtendedAuthEnabled";  // setting to true enabled  "EAP" in VPN Type, ( and false for rsa) so the key should be there and true
    public static final String PPP_EAP_RSA="EAP-RSA"; //used for AunthenticationProtocol with ppp vpn

    //Common between both IPSec and IKEv2
    public static final String Auth_XAuth_Name="XAuthName"; // username for authentication
    public static final String Auth_XAuth_Enabled="XAuthEnabled"; // setteing this to password will show RAS username and password screen to client
    public static final String Auth_XAuth_Password_Encryption="XAuthPasswordEncryption";
    public static final String Auth_XAuth_Password="XAuthPassword";
    public static final String Auth_Auth_Protocol = "AuthProtocol"; // used with checkpoint will take the value of  "EAP-MD5|EAP-ActiveDirectory "
    public static final String PPP_Auth_EAP_Plugins="AuthEAPPlugins"; // present in certain VPNs (sonicwall, pulsesecure, juniper ssl, etc..) should have a value of "EAP-RSA" and auth protocol should be eap
    public static final String PPP_CCP_Enabled="CCPEnabled"; // PPP Specidifc
    public static final String PPP_CCP_MPPE40_Enabled="CCPMPPE40Enabled";   //PPP Specidifc
    public static final String PPP_CCP_MPPE128_Enabled="CCPMPPE128Enabled";  //PPP Specidifc

    //IPSec
    public static final String IPSec_Prompt_For_VPNPIN = "PromptForVPNPIN"; // used with legacy paloalto and paloalto, settting this true will ask for vpn pin for authentication
    
    //IKEv2 content setting
    public static final String IKEv2_DPDRate="DeadPeerDetectionRate";  // should have either None,Low,Medium,high
    /**
     * These four strings are DeadPeerDetectionRate values. Only this exact capitalisation matches
     * what the key accepts.
     */
    public static final String IKEv2_DPDRate_None = "None";
    public static final String IKEv2_DPDRate_Low = "Low";
    public static final String IKEv2_DPDRate_Medium = "Medium";
    public static final String IKEv2_DPDRate_High = "High";
    public static final String IKEv2_Enable_PFS="EnablePFS";  // either true or false. vpn type should be EAP for this to show up , and needs certificate for authentication
   // used with F5SSL, used the CommRemoteAddress and localidentifiertype,set "IP address" as default
    public static final String IKEv2_Internal_IP_Subnet="UseConfigurationAttributeInternalIPSubnet";
    /**
     * Apple reads DisableMOBIKE and DisableRedirect as integer flags in the IKEv2 dictionary,
     * where 1 turns the feature off and 0 leaves it on.
     */
    public static final String IKEv2_Disable_MOBIKE="DisableMOBIKE";
    public static final String IKEv2_Disable_Redirect="DisableRedirect";
    public static final String IKEV2_CERTIFICATE_REVOCATION = "EnableCertificateRevocationCheck"; // used with juniper ssl
    public static final String IKEV2_IKE_SECURITY_ASSOCIATION="IKESecurityAssociationParameters";  // takes various values which is the dictionary (check pliste model IKEV2_security_association)
    public static final String IKEV2_CHILD_SECURITY_ASSOCIATION="ChildSecurityAssociationParameters";  // takes various values which is the dictionary (check pliste model IKEV2_security_association)
    
	// Security association child
    public static final String IKEv2_Encryption_Algorithm="EncryptionAlgorithm";
    /**
     * EncryptionAlgorithm, IntegrityAlgorithm, DiffieHellmanGroup and LifeTimeInMinutes are the
     * entries of each dictionary named by the two security-association keys above. The IKE and
     * child dictionaries use the same four key names.
     */
    public static final String IKEv2_Integrity_Algorithm="IntegrityAlgorithm";
    public static final String IKEv2_Diffie_Helleman="DiffieHellmanGroup";
    public static final String IKEv2_Life_in_min="LifeTimeInMinutes";
    // used with pulesecure, if version 1.2 is selected TLSMinimumVersion=TLSv1 and vice versa
    public static final String IKEV2_TLS_MIN_VERSION="TLSMinimumVersion";
    /**
     * TLSMaximumVersion is read together with TLSMinimumVersion. A maximum below the minimum gives
     * a range no version can satisfy.
     */
    public static final String IKEV2_TLS_MAX_VERSION="TLSMaximumVersion";
    public static final String IKEV2_SERVER_CERTIFICATE_ISSUER_COMMON_NAME="ServerCertificateIssuerCommonName"; // Used with juniper ssl
    public static final String IKEV2_CERTIFICATE_TYPE="CertificateType"; // Used with juniper ssl
    //Encryption algorithm array
    public static final String IKEV2_SA_EncryptionAlgoirthm_DES="DES";
    /**
     * These are algorithm value strings, not keys. The hyphens and case must be kept exactly, as
     * "AES-128-GCM" differs from "AES128GCM" and would not be recognised.
     */
    public static final String IKEV2_SA_EncryptionAlgoirthm_3DES="3DES";
    public static final String IKEV2_SA_EncryptionAlgoirthm_AES_128="AES-128";
    public static final String IKEV2_SA_EncryptionAlgoirthm_AES_256="AES-256";
    public static final String IKEV2_SA_EncryptionAlgoirthm_AES_128_GCM="AES-128-GCM";
    public static final String IKEV2_SA_EncryptionAlgoirthm_AES_256_GCM="AES-256-GCM";
    public static final String IKEV2_SA_ENCRYPTIONALGORITHM_CHACHA_20_POLY="ChaCha20Poly1305"; 
    //Integrity algorithm array
    public static final String IKEV2_SA_IntegrityAlgoirthm_SHA1_96="SHA1-96";
    /**
     * The integrity values follow the same rule: they are matched as whole strings, so "SHA2-256"
     * must keep its hyphen and upper case.
     */
    public static final String IKEV2_SA_IntegrityAlgoirthm_SHA1_160="SHA1-160";
    public static final String IKEV2_SA_IntegrityAlgoirthm_SHA2_256="SHA2-256";
    public static final String IKEV2_SA_IntegrityAlgoirthm_SHA2_384="SHA2-384";
    public static final String IKEV2_SA_IntegrityAlgoirthm_SHA2_512="SHA2-512";
    
    //PROXY
    public static final String Proxy_HTTP_Enable="HTTPEnable"; 
    /**
     * These are the keys of the Proxies dictionary named by VPN_Proxies above. The HTTP and HTTPS
     * settings are independent pairs: each has its own enable flag, host and port.
     */
    public static final String Proxy_HTTPS_Enable="HTTPSEnable"; 
    public static final String Proxy_HTTP_Port="HTTPPort"; 
    public static final String Proxy_HTTPS_Port="HTTPSPort";
    public static final String Proxy_HTTP_Proxy="HTTPProxy"; 
    public static final String Proxy_HTTPS_Proxy="HTTPSProxy"; 
    public static final String Proxy_HTTP_Proxy_Password="HTTPProxyPassword"; 
    public static final String Proxy_HTTP_Proxy_Username="HTTPProxyUsername";   
    /**
     * ProxyAutoConfigURLString is read only when ProxyAutoConfigEnable is set.
     * ProxyAutoDiscoveryEnable lets the device find the configuration without that URL.
     */
    public static final String Proxy_Proxy_Auto_ConfigEnable="ProxyAutoConfigEnable";   
    public static final String Proxy_Proxy_Auto_Discovery_Enable="ProxyAutoDiscoveryEnable";   
    public static final String Proxy_Proxy_Auto_Config_URLString="ProxyAutoConfigURLString";    

    //Kerberos SSO

    //General specifications
    public static final String PROFILE_SSO_ACCOUNTNAME="Name";
    /**
     * Name, PrincipalName and Realm belong to the Kerberos single sign-on account.
     * PROFILE_SSO_RELAM holds the same "Realm" string as VPN_Realm, and PROFILE_SSO_ACCOUNTNAME
     * the same "Name" as FONT_PAYLOAD_NAME.
     */
    public static final String PROFILE_SSO_KERBEROS="Kerberos";
    public static final String PROFILE_SSO_PRINICPALNAME="PrincipalName";
    public static final String PROFILE_SSO_RELAM="Realm";
    //Kerberos SSO App specific configuration
    public static final String PROFILE_SSO_URL="URLPrefixMatches";
    public static final String PROFILE_SSO_APP="AppIdentifierMatches";
    //Kerberos certificate configuration
    public static final String PROFILE_CERTIFICATEUUID="PayloadCertificateUUID";

    //Exchange
    public static final String EXCHANGE_OAUTH_SIGNIN_URL = "OAuthSignInURL";
    /**
     * Both OAuth URL keys are strings. They only matter when the Exchange account uses OAuth
     * sign-in.
     */
    public static final String EXCHANGE_OAUTH_TOKEN_REQUEST_URL = "OAuthTokenRequestURL";
    /**
     * Each Enable key here has a companion formed by appending "UserOverridable". For example,
     * EnableMail pairs with EnableMailUserOverridable, which decides whether the user may turn
     * that service back on or off. The RESTIRCT constants below hold these companion keys.
     */
    public static final String EXCHANGE_ENABLE_CALENDER = "EnableCalendars";
    public static final String EXCHANGE_ENABLE_CONTACTS = "EnableContacts";
    public static final String EXCHANGE_ENABLE_MAIL = "EnableMail";
    public static final String EXCHANGE_ENABLE_NOTES = "EnableNotes";
    public static final String EXCHANGE_ENABLE_REMINDER = "EnableReminders";
    public static final String EXCHANGE_RESTIRCT_CALENDER = "EnableCalendarsUserOverridable";
    public static final String EXCHANGE_RESTIRCT_CONTACTS = "EnableContactsUserOverridable";
    public static final String EXCHANGE_RESTIRCT_MAIL = "EnableMailUserOverridable";
    public static final String EXCHANGE_RESTIRCT_NOTES = "EnableNotesUserOverridable";
    public static final String EXCHANGE_RESTIRCT_REMINDER = "EnableRemindersUserOverridable";

	//Certificate scep
	public static final String CERTIFICATE_ALLOW_OTHER_APP = "AllowAllAppsAccess";
    public static final String CERTIFICATE_KEY_IS_EXTRACTABLE = "KeyIsExtractable";

    //Applock
    public static final String APPLOCK_ENABLE_VOICE_CONTROL = "EnableVoiceControl";

    //Per-App Vpn
    public static final String MAC_PER_APP_BUNDLE_IDENTIFIER = "Identifier";
    /**
     * Identifier, SigningIdentifier and DesignatedRequirement are entries of each dictionary
     * inside the AppLayerVPNMapping array. Each such dictionary also carries a VPNUUID that links
     * the macOS app to a per-app VPN.
     */
    public static final String MAC_PER_APP_SIGNING_IDENTIFIER = "SigningIdentifier";
    public static final String MAC_PER_APP_DESIGNATED_REQUIREMENT = "DesignatedRequirement";
    public static final String MAC_PER_APP_LAYER_MAPPING = "AppLayerVPNMapping";

	//Layout Payload
	public static final String LAYOUT_TYPE = "Type";
    /**
     * Application, Folder and WebClip are values of the Type key for each home-screen item. An
     * Application item identifies its app by BundleID, a WebClip item by URL, and a Folder carries
     * a DisplayName with its own Pages array. Pages and Dock are the two top-level arrays of
     * items.
     */
    public static final String LAYOUT_TYPE_APP = "Application";
    public static final String LAYOUT_TYPE_FOLDER = "Folder";
    public static final String LAYOUT_TYPE_WEB = "WebClip";
    public static final String LAYOUT_PAGES = "Pages";
    public static final String LAYOUT_DOCK = "Dock";
    public static final String LAYOUT_BUNDLE_ID = "BundleID";
    public static final String LAYOUT_DISPLAY_NAME = "DisplayName";
    public static final String LAYOUT_URL = "URL";

    //Mac Dock and loginwindow text
    public static final String MAC_LOGIN_WINDOW_TEXT = "LoginwindowText";
	/**
	 * Login-window keys are case-sensitive and do not share one casing style. "SHOWFULLNAME" and
	 * "SHOWOTHERUSERS_MANAGED" are all upper case while "showInputMenu" starts in lower case, so
	 * each must be written as declared.
	 */
	public static final String MAC_LOGIN_WINDOW_SHOW_FULL_NAME = "SHOWFULLNAME";
	public static final String MAC_LOGIN_WINDOW_HIDE_LOCAL_USERS ="HideLocalUsers";
	public static final String MAC_LOGIN_WINDOW_HIDE_MOBILE_ACCOUNTS = "HideMobileAccounts";
	public static final String MAC_LOGIN_WINDOW_INCLUDE_NETWORK_USERS ="IncludeNetworkUser";
	public static final String MAC_LOGIN_WINDOW_HIDE_ADMIN_USERS = "HideAdminUsers";
    public static final String MAC_LOGIN_WINDOW_SHOW_OTHER_USERS = "SHOWOTHERUSERS_MANAGED";
    public static final String MAC_LOGIN_WINDOW_SHUTDOWN_DISABLED = "ShutDownDisabled";
    public static final String MAC_LOGIN_WINDOW_RESTART_DISABLED = "RestartDisabled";
    public static final String MAC_LOGIN_WINDOW_SLEEP_DISABLED = "SleepDisabled";
    /**
     * This constant and the auto-logout delay below are full reverse-DNS key names, not short
     * keys. They must be written whole into their dictionary.
     */
    public static final String MAC_LOGIN_WINDOW_AUTO_LOGIN_DISABLE = "com.apple.login.mcx.DisableAutoLoginClient";
    public static final String MAC_LOGIN_WINDOW_DISABLE_CONSOLE_ACCESS = "DisableConsoleAccess";
    public static final String MAC_LOGIN_WINDOW_ADMIN_MAY_DISABLE_MCX = "AdminMayDisableMCX";
    public static final String MAC_LOGIN_WINDOW_SET_COMPUTER_NAME_AS_RECORD = "UseComputerNameForComputerRecordName";
    public static final String MAC_LOGIN_WINDOW_ENABLE_EXTERNAL_ACCOUNT = "EnableExternalAccounts";
	/**
	 * RetriesUntilHint is an integer: the number of failed password attempts before the login
	 * window shows the password hint.
	 */
	public static final String MAC_LOGIN_WINDOW_PASSWORD_HINT = "RetriesUntilHint";
	public static final String MAC_LOGIN_WINDOW_RESTART_DISABLED_ON_LOGIN = "RestartDisabledWhileLoggedIn";
	public static final String MAC_LOGIN_WINDOW_SHUTDOWN_DISABLED_ON_LOGIN = "ShutDownDisabledWhileLoggedIn";
	public static final String MAC_LOGIN_WINDOW_LOGOUT_DISABLED_ON_LOGIN = "LogOutDisabledWhileLoggedIn";
	public static final String MAC_LOGIN_WINDOW_SHOW_INPUT_MENU = "showInputMenu";
	public static final String MAC_LOGIN_WINDOW_DISABLE_FDE_AUTO_LOGIN = "DisableFDEAutoLogin";
	public static final String MAC_LOGIN_WINDOW_DISABLE_IMMEDIATE_SCREEN_LOCK = "DisableScreenLockImmediate";
	public static final String MAC_GLOBAL_PREFERENCE_MULTIPLE_SESSION_ENABLED = "MultipleSessionEnabled";
	public static final String MAC_GLOBAL_PREFERENCE_AUTO_LOGOUT_DELAY = "com.apple.autologout.AutoLogOutDelay";

	/**
	 * EnableGuestAccount and DisableGuestAccount are two separate keys, not two values of one key.
	 */
	public static final String MAC_MCX_ENABLE_GUEST_ACCOUNT = "EnableGuestAccount";
	public static final String MAC_MCX_DISABLE_GUEST_ACCOUNT = "DisableGuestAccount";

    /**
     * idleTime and loginWindowIdleTime are delays in seconds before the screen saver starts.
     * askForPasswordDelay is the seconds after it starts before a password is required.
     */
    public static final String MAC_SCREEN_SAVER_LOGIN_WINDOW_IDLE_TIME = "loginWindowIdleTime";
    public static final String MAC_SCREEN_SAVER_IDLE_TIME = "idleTime"; 
    public static final String MAC_SCREEN_SAVER_ASK_FOR_PASSWORD = "askForPassword";
    public static final String MAC_SCREEN_SAVER_ASK_FOR_PASSWORD_DELAY = "askForPasswordDelay";
    public static final String MAC_SCREEN_SAVER_MODULE_PATH = "loginWindowModulePath";
	/**
	 * The managed login-items key holds an array of dictionaries. Each entry has a Path to the
	 * item to launch and a Hide flag.
	 */
	public static final String MAC_LOGIN_WINDOW_ITEM_LAUNCHED_APPLICATION = "AutoLaunchedApplicationDictionary-managed";
	public static final String MAC_LOGIN_WINDOW_ITEM_PATH = "Path";
	public static final String MAC_LOGIN_WINDOW_ITEM_HIDE = "Hide";
	public static final String MAC_LOGIN_WINDOW_ITEM_SUPPRESSION = "DisableLoginItemsSuppression";
    
    /**
     * Font holds the font file data and Name its display name. Name shares its string with
     * PROFILE_SSO_ACCOUNTNAME.
     */
    public static final String FONT_PAYLOAD_FONT_DATA = "Font";
    public static final String FONT_PAYLOAD_NAME = "Name";

    //webclip
    public static final String WEBCLIP_MANIFEST_SCOPE = "IgnoreManifestScope";

	//group settings
	public static final String MAC_FIREWALL_ALLOW_SIGNED = "AllowSigned";
	/**
	 * Applications is an array of dictionaries, each with BundleID and Allowed. BundleID shares
	 * its string with LAYOUT_BUNDLE_ID.
	 */
	public static final String MAC_FIREWALL_ALLOW_SIGNED_APP ="AllowSignedApp";
	public static final String MAC_FIREWALL_APPLICATIONS ="Applications";
	public static final String MAC_FIREWALL_APPLICATIONS_ALLOWED ="Allowed";
	public static final String MAC_FIREWALL_APPLICATIONS_BUNDLE_ID ="BundleID";
	public static final String MAC_FIREWALL_BLOCK_ALL_INCOMING = "BlockAllIncoming";
	public static final String MAC_FIREWALL_ENABLE_FIREWALL ="EnableFirewall";
	public static final String MAC_FIREWALL_ENABLE_LOGGING ="EnableLogging";
	public static final String MAC_FIREWALL_ENABLE_STEALTH_MODE ="EnableStealthMode";
	/**
	 * LoggingOption takes one of the three lower-case values that follow. "throttled", "brief" and
	 * "detail" must stay lower case to match.
	 */
	public static final String MAC_FIREWALL_LOGGING_OPTION ="LoggingOption";
	public static final String MAC_FIREWALL_LOG_THROTTLED="throttled";
	public static final String MAC_FIREWALL_LOG_BRIEF="brief";
	public static final String MAC_FIREWALL_LOG_DETAIL="detail";
	/**
	 * AutoJoin is a Wi-Fi payload key, listed here among the firewall settings.
	 */
	public static final String WIFI_AUTO_JOIN = "AutoJoin";

    //Restriction Constants
    public static final String RESTRICTION_ALLOW_OPEN_FROM_MANAGEDTO_UNMANAGED="allowOpenFromManagedToUnmanaged";
    /**
     * Restriction keys mostly begin with "allow" or "force", and the prefix fixes how a true value
     * reads. RESTRICTION_FORCE_AIRDROP_UNMANAGED, for instance, holds a force key although its
     * neighbours are allow keys.
     */
    public static final String RESTRICTION_FORCE_AIRDROP_UNMANAGED="forceAirDropUnmanaged";
    public static final String RESTRICTION_ALLOW_WALLPAPER_MODIFICATION="allowWallpaperModification";
    /**
     * "Identifiers" is not a restriction key even though it sits in this group. It names an array
     * of managed app identifiers.
     */
    public static final String MANAGED_APPLICATION_LIST_IDENTIFIER="Identifiers";
    public static final String RESTRICTION_ALLOW_AIRPRINT="allowAirPrint";
    public static final String RESTRICTION_ALLOW_AIRPRINT_CREDENTIAL="allowAirPrintCredentialsStorage";
    public static final String RESTRICTION_ALLOW_AIRPRINT_BEACON="allowAirPrintiBeaconDiscovery";
    public static final String RESTRICTION_ALLOW_APP_CLIPS="allowAppClips";
    public static final String RESTRICTION_ALLOW_APPLE_PERSONALIZED_ADS="allowApplePersonalizedAdvertising";
    public static final String RESTRICTION_ALLOW_CELLULAR_PLAN_MODIFICATION="allowCellularPlanModification";
    public static final String RESTRICTION_ALLOW_FILE_NETWORK_DRIVE_ACCESS="allowFilesNetworkDriveAccess";
    public static final String RESTRICTION_FORCE_AIRPRINT_TLS="forceAirPrintTrustedTLSRequirement";
    public static final String RESTRICTION_ALLOW_VPN_CREATION="allowVPNCreation";
    public static final String RESTRICTION_CLASS_REMOTE_OBSERVATION = "allowRemoteScreenObservation";
    public static final String RESTRICTION_CLASS_UNMANAGED_AUTOJOIN = "forceClassroomAutomaticallyJoinClasses";
    public static final String RESTRICTION_CLASS_UNMANAGED_UNPROMPT_APP_DEVICELOCK = "forceClassroomUnpromptedAppAndDeviceLock";
    public static final String RESTRICTION_CLASS_UNMANAGED_UNPROMPT_SCREENOBSERVATION = "forceClassroomUnpromptedScreenObservation";
    public static final String RESTRICTION_REQUEST_TO_LEAVE_CLASSROOM = "forceClassroomRequestPermissionToLeaveClasses";
    public static final String RESTRICTION_PROXIMITY_FOR_NEWDEVICE = "allowProximitySetupToNewDevice";
    public static final String RESTRICTION_FORCE_AUTHENTICATION_ON_AUTOFILL = "forceAuthenticationBeforeAutoFill";
    public static final String RESTRICTION_MODIFY_DEVICE_NAME = "allowDeviceNameModification";
    public static final String RESTRICTION_ALLOW_APP_REMOVAL = "allowAppRemoval";
    public static final String RESTRICTION_FORCE_DATE_TIME = "forceAutomaticDateAndTime";
    /**
     * The value is the allow key "allowPasswordAutoFill", whatever the Java name suggests. Code
     * using this constant writes that allow key.
     */
    public static final String RESTRICTION_PREVENT_AUTOFILL_PASSWORD = "allowPasswordAutoFill";
    public static final String RESTRICTION_ALLOW_PASSWORD_PROXIMITY = "allowPasswordProximityRequests";
    public static final String RESTRICTION_ALLOW_PASSWORD_SHARING = "allowPasswordSharing";
    public static final String RESTRICTION_ALLOW_MANAGED_WRITE_UNMANAGED_CONTACT = "allowManagedToWriteUnmanagedContacts";
    public static final String RESTRICTION_ALLOW_UNMANAGED_READ_MANAGED_CONTACT = "allowUnmanagedToReadManagedContacts";
    public static final String RESTRICTION_ALLOW_USB_RESTRICTED_MODE = "allowUSBRestrictedMode";
    public static final String RESTRICTION_ALLOW_CONTENT_CACHING = "allowContentCaching";
    public static final String RESTRICTION_ALLOW_ITUNES_FILE_SHARING = "allowiTunesFileSharing";
    public static final String RESTRICTION_ALLOW_AUTO_UNLOCK = "allowAutoUnlock";
    public static final String RESTRICTION_ALLOW_CLOUD_DESKTOP_DOCUMENT = "allowCloudDesktopAndDocuments";
    public static final String RESTRICTION_ALLOW_CLOUD_BOOKMARKS = "allowCloudBookmarks";
    public static final String RESTRICTION_ALLOW_CLOUD_MAIL = "allowCloudMail";
    public static final String RESTRICTION_ALLOW_CLOUD_CALENDER = "allowCloudCalendar";
    public static final String RESTRICTION_ALLOW_CLOUD_REMINDER = "allowCloudReminders";
    public static final String RESTRICTION_ALLOW_CLOUD_ADDRESSBOOK = "allowCloudAddressBook";
    public static final String RESTRICTION_ALLOW_CLOUD_NOTES = "allowCloudNotes";
    public static final String RESTRICTION_ALLOW_HOTSPOT_MODIFICATION = "allowPersonalHotspotModification";
    public static final String RESTRICTION_ALLOW_ESIM_MODIFICATION = "allowESIMModification";
    public static final String RESTRICTION_ALLOW_SIRI_LOGGING = "allowSiriServerLogging";
    public static final String RESTRICTION_ALLOW_CONTINUOUS_PATH_KEYBOARD = "allowContinuousPathKeyboard";
    public static final String RESTRICTION_ALLOW_FIND_MY_FRIEND = "allowFindMyFriends";
    public static final String RESTRICTION_ALLOW_FIND_MY_DEVICE = "allowFindMyDevice";
    public static final String RESTRICTION_FORCE_WIFI_ON = "forceWiFiPowerOn";
    public static final String RESTRICTION_ALLOW_USB_FILE_DRIVE = "allowFilesUSBDriveAccess";
    public static final String RESTRICTION_ALLOW_AIRPLAY_INCOMING_REQUEST = "allowAirPlayIncomingRequests";
    public static final String RESTRICTION_ALLOW_DEVICE_SLEEP = "allowDeviceSleep";
    public static final String RESTRICTION_ALLOW_REMOTE_APP_PAIRING = "allowRemoteAppPairing";
    public static final String RESTRICTION_ALLOW_SYSTEM_APP_REMOVAL = "allowSystemAppRemoval";
    public static final String RESTRICTION_ALLOW_NOTIFICATION_MODIFICATION = "allowNotificationsModification";
    public static final String RESTRICTION_ALLOW_ALLOW_SHARED_DEVICE_GUEST_ACCOUNT = "allowSharedDeviceTemporarySession";
    /**
     * From here the Java names drop the RESTRICTION_ prefix, but the values are still restriction
     * keys of the same allow/force form.
     */
    public static final String ALLOW_NFC = "allowNFC";
    public static final String ALLOW_UNPAIRED_EXTERNAL_BOOT_TO_RECOVERY = "allowUnpairedExternalBootToRecovery";
    public static final String FORCE_ON_DEVICE_ONLY_DICTATION = "forceOnDeviceOnlyDictation";
    public static final String FORCE_ON_DEVICE_ONLY_TRANSLATION = "forceOnDeviceOnlyTranslation";
    public static final String REQUIRE_MANAGED_PASTEBOARD = "requireManagedPasteboard";
    public static final String ALLOW_CLOUD_PRIVATE_RELAY = "allowCloudPrivateRelay";
    public static final String ALLOW_MAIL_PRIVACY_PROTECTION = "allowMailPrivacyProtection";
    public static final String ALLOW_UNIVERSAL_CONTROL = "allowUniversalControl";
    public static final String ALLOW_AUTOMATIC_SCREEN_SAVER = "allowAutomaticScreenSaver";
    public static final String ALLOW_RAPID_SECURITY_RESPONSE_INSTALLATION = "allowRapidSecurityResponseInstallation";
    public static final String ALLOW_RAPID_SECURITY_RESPONSE_REMOVAL = "allowRapidSecurityResponseRemoval";
    public static final String ALLOW_LIVE_VOICEMAIL = "allowLiveVoicemail";
    public static final String ALLOW_IPHONE_WIDGETS_ON_MAC = "allowiPhoneWidgetsOnMac";
    public static final String FORCE_PRESERVE_ESIM_ON_ERASE = "forcePreserveESIMOnErase";

    /**
     * Both installation keys are allow restrictions and can be set independently of each other.
     */
    public static final String ALLOW_MARKETPLACE_APP_INSTALLATION = "allowMarketplaceAppInstallation";
    public static final String ALLOW_WEB_DISTRIBUTION_APP_INSTALLATION = "allowWebDistributionAppInstallation";

    // Defered Update
    public static final String RESTRICTION_OSUPDATE = "forceDelayedSoftwareUpdates";
    /**
     * enforcedSoftwareUpdateDelay is a number of days. It is read only when
     * forceDelayedSoftwareUpdates is true.
     */
    public static final String RESTIRCTION_OS_UPDATE_WITH_DELAY = "enforcedSoftwareUpdateDelay";

    /**
     * AirPrint names an array of printer dictionaries. Each entry uses IPAddress, ResourcePath,
     * Port and ForceTLS below.
     */
    public static final String AIRPRINT_KEY="AirPrint";
    public static final String AIRPRINT_IPADDRESS="IPAddress";
    public static final String AIRPRINT_RESOURCE_PATH="ResourcePath";
    public static final String AIRPRINT_PORT="Port";
    public static final String AIRPRINT_FORCETLS="ForceTLS";
}
