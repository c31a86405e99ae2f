/*
 * Constants for the BIOS credential code: vendor ids with their string names, group-type codes,
 * string codes for list kinds, property key names, cache names, and numeric BIOS and
 * credential-mapping status codes paired with string names. PatchBIOSCredentialManagerUtil uses
 * the credential key names as the keys of the Properties it hands to CredentialManager.
 */
package com.me.uems.patch_mgmt.bios.constant;

public class PatchBIOSCredentialsConstant {
    /**
     * Vendor ids are boxed Long values, and DELL_STR, HP_STR and LENOVO_STR are their string
     * forms.
     */
    public static final Long DELL = 1L;
    public static final Long HP = 2L;
    public static final Long LENOVO = 3L;
    public static final Integer WINDOWS =1;
    public static final String DELL_STR = "DELL";
    public static final String HP_STR = "HP";
    public static final String LENOVO_STR = "LENOVO";
    /**
     * ALL_COMPUTERS_GROUP is an Integer while the group-type codes are Long, and a boxed Integer
     * never equals a boxed Long even at the same value, so compare each against a value of its own
     * boxed type.
     */
    public static final Integer ALL_COMPUTERS_GROUP = 10;
    public static final Long ALL_CG_GROUP_TYPE = 1L;
    public static final Long VENDOR_GROUP_TYPE = 2L;
    public static final Long CG_GROUP_TYPE = 3L;
    public static final String PATCH_META_DIR="patch";
    public static final String BIOS_PATCHES_SETTINGS_DIR="bios-settings";

    /**
     * These list codes are strings, not numbers, so they must be compared with equals;
     * BIOS_CG_LIST below holds the same "1" as STATIC_AND_STATIC_UNIQUE_BIOS_CG_LIST.
     */
    public static final String STATIC_AND_STATIC_UNIQUE_BIOS_CG_LIST = "1";
    public static final String DYNAMIC_BIOS_CG_LIST = "2";
    public static final String ALL_COMPUTER_CG = "0";
    public static final String ALL_COMPUTERS_GG_STR = "ALL_COMPUTERS_GROUP";

    public static final String BIOS_CG_LIST = "1";
    public static final String CG_TO_CRED_MAPPING_META = "CgToCredMappingMeta";
    public static final String BIOS_CG_META = "BIOSCgMeta";

    public static final String CG_CATEGORY = "CG_CATEGORY";
    public static final String STATIC = "STATIC";
    public static final String STATIC_UNIQUE = "STATIC_UNIQUE";
    public static final String DYNAMIC = "DYNAMIC";
    /**
     * Properties lookups are case-sensitive, so these key strings, with their mixed casing, must
     * be used exactly as written wherever credential properties are built or read.
     */
    public static final String CREDENTIAL_NAME = "CredentialName";
    public static final String CREDENTIAL_PASSWORD = "PassWord";
    public static final String CUSTOMER_ID = "CustomerID";
    public static final String USERNAME = "UserName";
    public static final String CREDENTIAL_TYPE = "CredentialType";
    public static final String DESCRIPTION = "Description";
    public static final String CREDENTIAL_ID = "CREDENTIAL_ID";
    public static final String CRED_ID = "credID";


    public static final String PATCH_BIOS_CACHE_MAP = "patchBiosCacheMap";
    public static final String CUSTOMER_TO_CG_MAPPING_CACHE = "CustomerToCGCache";
    /**
     * Each numeric status below has a string twin of the same name plus _STR, and the two must be
     * kept in step when a status is added.
     */
    public static final Integer BIOS_NOT_AVAILABLE = 0;// Unsupported
    public static final Integer BIOS_NOT_PROTECTED = 1;//Supported and not protected
    public static final Integer BIOS_PROTECTED_MAPPED = 2; //Protected and CG, CRED mapping exists
    public static final Integer BIOS_PROTECTED_UNMAPPED = 3; //Protected and CG, CRED mapping does not exist
    public static final String BIOS_NOT_AVAILABLE_STR = "BIOS_NOT_AVAILABLE";
    public static final String BIOS_PROTECTED_MAPPED_STR = "BIOS_PROTECTED_MAPPED";
    public static final String BIOS_PROTECTED_UNMAPPED_STR = "BIOS_PROTECTED_UNMAPPED";
    public static final String BIOS_NOT_PROTECTED_STR = "BIOS_NOT_PROTECTED";
    /**
     * The mapped flag uses 1 for mapped and 0 for not mapped, the reverse of neither status code
     * above, so do not mix the two sets.
     */
    public static final Integer BIOS_CREDENTIAL_MAPPED = 1;
    public static final Integer BIOS_CREDENTIAL_NOT_MAPPED = 0;
    public static final String BIOS_CREDENTIAL_MAPPED_STR = "BIOS_CREDENTIAL_MAPPED";
    public static final String BIOS_CREDENTIAL_NOT_MAPPED_STR = "BIOS_CREDENTIAL_NOT_MAPPED";

    /**
     * Key names under which a BIOS status and a credential-mapped status are stored.
     */
    public static final String BIOS_STATUS = "biosStatus";
    public static final String CREDENTIAL_MAPPED_STATUS = "credentialMappedStatus";

}
