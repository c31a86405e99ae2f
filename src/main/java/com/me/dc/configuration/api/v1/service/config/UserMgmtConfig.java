/*
 * Translates one local user-account configuration between three forms: the form map a client
 * sends, the persistence rows stored under a ConfigData record, and a map rebuilt from those rows
 * for display or editing. setConfigProps fills this instance's fields from the form map and
 * supplies a default for each optional key that is absent. getDataObject then reads those fields
 * from each UserMgmtConfig in an array and adds LocalUserConfig, LocalUserProps, LocalUserProfile
 * and LocalUserToGroupRel rows to a given DataObject. populateConfigDetails walks such a
 * DataObject back into one LinkedHashMap per user entry. Two private helpers convert between
 * action strings and integer codes, and stored passwords can be carried over by looking up an
 * earlier LocalUserProps row.
 */
package com.me.dc.configuration.api.v1.service.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.core.Configuration;
import com.me.dc.configuration.core.SingleConfigUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.Encoder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Each instance holds the parsed values of one user entry; getDataObject casts every element of
 * its array argument to UserMgmtConfig and reads their fields directly, so that array must contain
 * only instances of this class.
 */
public class UserMgmtConfig implements Configuration
{
    /**
     * Shared static logger for all instances; it records a warning when input is missing and a
     * severe entry before each wrapped SyMException.
     */
    private static Logger configActionlog = Logger.getLogger("ConfigActionLogger");

    //Action to perform
    public static final int ADDUSER = 1;
    /**
     * OVERWRITEUSER is never produced from an action string; getDataObject stores it in
     * ACTION_TO_PERFORM when ADDUSER arrives with overwriteUser set, and populateConfigDetails
     * turns it back into "addUser" plus OVERWRITE_USER true.
     */
    public static final int OVERWRITEUSER = 2;
    public static final int REMOVEUSER = 3;
    public static final int MODIFYUSER = 4;
    public static final int RESETPASSWORD = 5;
    /**
     * RENAMEUSER is only handled in populateConfigDetails, where just USER_NAME is restored;
     * getStrValueForAddRemoveAction reports it as "addUser".
     */
    public static final int RENAMEUSER = 6;

    //Form Input Keys
    public static final String USER_NAME = "userName";
    /**
     * These keys name entries both in the map read by setConfigProps and in the maps built by
     * populateConfigDetails, so renaming one changes both directions at once.
     */
    public static final String FULL_NAME = "fullName";
    public static final String DESC = "userDescription";
    public static final String PASSWORD = "password";
    public static final String OLD_PASSWORD = "oldPassword";
    public static final String PASSWORD_HINT = "passwordHint";
    public static final String CONFIRM_PASSWORD = "confirmPassword";
    public static final String OVERWRITE_USER = "overwriteUser";
    public static final String USER_MUSTCHANGE_PASSWORD = "userMustChangePassword";
    public static final String USER_AS_ADMIN = "userAsAdmin";
    public static final String USER_AS_HIDDEN = "userAsHidden";
    public static final String IS_ACCOUNT_LOCK = "isAccountLock";
    public static final String USER_CANT_CHANGE_PASSWORD = "userCantChangePassword";
    public static final String PWD_NEVER_EXPIRES = "pwdNeverExpires";
    public static final String IS_ACCOUNT_DISABLED = "isAccountDisabled";
    public static final String ADD_MEMBER = "addMember";
    public static final String REMOVE_MEMBER = "removeMember";
    public static final String LOGON_SCRIPT = "logonScript";
    public static final String PROFILE_PATH = "profilePath";
    public static final String USER_DIRECTORY = "userDirectory";
    public static final String HOME_FOLDER = "homeFolder";
    public static final String LOCAL_PATH = "localPath";
    public static final String CONNECT_MAP = "connectMap";
    public static final String CONNECT_MAP_TO = "connectMapTo";
    /**
     * The value under this key is a string such as "changePassword", "removeUser" or "modifyUser",
     * not one of the integer codes above; any other string is treated as ADDUSER.
     */
    public static final String ACTION_TO_PERFORM = "action";
    public static final String DELETE_USER_PROFILE = "deleteUserProfile";
    /**
     * ISPASSWORDAVAIL and IS_OLD_USER_PASSWORD_AVAIL are only written by populateConfigDetails;
     * setConfigProps does not read them.
     */
    public static final String ISPASSWORDAVAIL = "isPasswordAvail";
    public static final String IS_OLD_USER_PASSWORD_AVAIL = "isOldUserPasswordAvail";

    /**
     * These are read as Boolean objects by setConfigProps, so a value of another type there causes
     * a ClassCastException, which is not wrapped in DCAPIException.
     */
    public static final String RETAIN_OLD_PASSWORD = "retainOldPassword";
    public static final String RETAIN_OLD_USER_PASSWORD = "retainOldUserPassword";


    //Config Data Values
    private String userName = "";
    private String fullName = "";
    /**
     * setConfigProps assigns its own fallback for each field it reads, and that fallback can
     * differ from these initial values: fullName falls back to a single space although it starts
     * empty, and addMember falls back to "users".
     */
    private String description = "--";
    private String password = "";
    private String passwordHint = "";
    private String oldPassword = "";
    private String confirmPassword = "";
    private boolean overwriteUser = false;
    private boolean deleteUserProfile = false;
    /**
     * The account flags are integers copied unchanged into LocalUserProps, with 3 used when the
     * form omits a flag; getDataObject only compares them with 1.
     */
    private Integer userAsAdmin = 3;
    private Integer userAsHidden = 3;
    private Integer userMustChangePassword = 3;
    private Integer userCantChangePassword = 3;
    private Integer userCantChangePasswordAdduser = 2;
    private Integer isAccountLock = 3;
    private Integer isAccountDisabled = 3;
    private Integer pwdNeverExpires = 3;
    private Integer PwdNeverExpiresAdduser = 2;
    /**
     * actionToPerform holds one of the integer codes above, set from the action string by
     * getValueForAddRemoveAction.
     */
    private Integer actionToPerform = 1;
    private String action = "addUser";
    /**
     * homeFolder 1 selects localPath as the home folder path; any other value selects
     * connectMapTo, with connectMap as the drive.
     */
    private Integer homeFolder = 1;
    /**
     * addMember and removeMember are comma-separated group names, split with StringTokenizer in
     * getDataObject.
     */
    private String addMember = "";
    private String removeMember = "";
    private String logonScript = "";
    private String profilePath = "";
    private String userDirectory = "";
    private String localPath = "";
    private String connectMap = "";
    private String connectMapTo = "";

    /**
     * When true, getDataObject ignores the typed password and copies the one stored in the earlier
     * LocalUserProps row found through oldDetailId; retainOldUserPassword does the same for
     * OLD_PASSWORD, but only for RESETPASSWORD.
     */
    public Boolean retainOldPassword = false;
    public Boolean retainOldUserPassword = false;

    /**
     * -1 means no earlier record; both retain paths check for it before querying.
     */
    public Long oldDetailId = -1L;

    /**
     * Fills this instance from the form map. props must carry a "platform" value that parses as an
     * integer, and the earlier detail id is taken from SingleConfigUtil before the required keys
     * are checked.
     */
    @Override
    public void setConfigProps(final LinkedHashMap configHash, final Properties props) throws DCAPIException {
        // This is parsed before any validation, so a missing or non-numeric platform fails with a
        // runtime exception rather than DCAPIException.
        int platform = Integer.parseInt(props.get("platform").toString());
        SingleConfigUtil configUtil = SingleConfigUtil.getInstance();
        this.oldDetailId = configUtil.setOldDetailIdForConfig(configHash, props);

        // Only userName and action are mandatory; every other key falls back to a default below.
        if(configHash.get(UserMgmtConfig.USER_NAME)== null || configHash.get(UserMgmtConfig.ACTION_TO_PERFORM)== null){
            UserMgmtConfig.configActionlog.log(Level.WARNING, "Input fields missing in UserMgmt Config...");
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING, "dc.config.errormsg.input_missing",
                    new String[0]);
        }
            this.userName = (String) configHash.get(UserMgmtConfig.USER_NAME);
            // The action string is mapped to an integer code; an unrecognised value such as
            // "createUser" yields 1.
            this.actionToPerform = getValueForAddRemoveAction(configHash,UserMgmtConfig.ACTION_TO_PERFORM);
            // Depending on the field, text fields fall back to a single space, "--" or an empty
            // string, and these fallbacks are what getDataObject writes into the rows.
            this.fullName = (configHash.get(UserMgmtConfig.FULL_NAME) == null) ? " " : ((String) configHash.get(UserMgmtConfig.FULL_NAME));
            this.description = (configHash.get(UserMgmtConfig.DESC) == null) ? "--" : ((String) configHash.get(UserMgmtConfig.DESC));
            this.password = (configHash.get(UserMgmtConfig.PASSWORD) == null) ? "" : ((String) configHash.get(UserMgmtConfig.PASSWORD));
            this.passwordHint = (configHash.get(UserMgmtConfig.PASSWORD_HINT) == null) ? "" : ((String) configHash.get(UserMgmtConfig.PASSWORD_HINT));
            this.oldPassword = (configHash.get(UserMgmtConfig.OLD_PASSWORD) == null) ? "" : ((String) configHash.get(UserMgmtConfig.OLD_PASSWORD));
            // Boolean flags must arrive as Boolean objects, since they are cast, not parsed.
            this.retainOldPassword = (configHash.get(UserMgmtConfig.RETAIN_OLD_PASSWORD) == null) ? false : ((Boolean) configHash.get(UserMgmtConfig.RETAIN_OLD_PASSWORD));
            this.retainOldUserPassword = (configHash.get(UserMgmtConfig.RETAIN_OLD_USER_PASSWORD) == null) ? false : ((Boolean) configHash.get(UserMgmtConfig.RETAIN_OLD_USER_PASSWORD));
            this.overwriteUser = (configHash.get(UserMgmtConfig.OVERWRITE_USER) == null) ? false : ((Boolean) configHash.get(UserMgmtConfig.OVERWRITE_USER));
            this.deleteUserProfile = (configHash.get(UserMgmtConfig.DELETE_USER_PROFILE) == null) ? false : ((Boolean) configHash.get(UserMgmtConfig.DELETE_USER_PROFILE));
            // Integer flags are parsed from toString(), so both 1 and "1" are accepted; a
            // non-numeric value throws NumberFormatException.
            this.userAsAdmin = (configHash.get(UserMgmtConfig.USER_AS_ADMIN) == null) ? 3 : Integer.parseInt(configHash.get(UserMgmtConfig.USER_AS_ADMIN).toString());
            this.userAsHidden = (configHash.get(UserMgmtConfig.USER_AS_HIDDEN) == null) ? 3 : Integer.parseInt(configHash.get(UserMgmtConfig.USER_AS_HIDDEN).toString());
            this.userMustChangePassword = (configHash.get(UserMgmtConfig.USER_MUSTCHANGE_PASSWORD) == null) ? 3 : Integer.parseInt(configHash.get(UserMgmtConfig.USER_MUSTCHANGE_PASSWORD).toString());
            this.userCantChangePassword = (configHash.get(UserMgmtConfig.USER_CANT_CHANGE_PASSWORD) == null) ? 3 : Integer.parseInt(configHash.get(UserMgmtConfig.USER_CANT_CHANGE_PASSWORD).toString());
            this.pwdNeverExpires = (configHash.get(UserMgmtConfig.PWD_NEVER_EXPIRES) == null) ? 3 : Integer.parseInt(configHash.get(UserMgmtConfig.PWD_NEVER_EXPIRES).toString());
            this.isAccountDisabled = (configHash.get(UserMgmtConfig.IS_ACCOUNT_DISABLED) == null) ? 3 : Integer.parseInt(configHash.get(UserMgmtConfig.IS_ACCOUNT_DISABLED).toString());
            this.isAccountLock = (configHash.get(UserMgmtConfig.IS_ACCOUNT_LOCK) == null) ? 3 : Integer.parseInt(configHash.get(UserMgmtConfig.IS_ACCOUNT_LOCK).toString());
            this.homeFolder = (configHash.get(UserMgmtConfig.HOME_FOLDER) == null) ? 1 : Integer.parseInt(configHash.get(UserMgmtConfig.HOME_FOLDER).toString());
            // With no addMember key the user is put into the group "users"; an explicit empty
            // string adds no group.
            this.addMember = (configHash.get(UserMgmtConfig.ADD_MEMBER) == null) ? "users" : ((String) configHash.get(UserMgmtConfig.ADD_MEMBER));
            this.removeMember = (configHash.get(UserMgmtConfig.REMOVE_MEMBER) == null) ? "" : ((String) configHash.get(UserMgmtConfig.REMOVE_MEMBER));
            this.logonScript = (configHash.get(UserMgmtConfig.LOGON_SCRIPT) == null) ? " " : ((String) configHash.get(UserMgmtConfig.LOGON_SCRIPT));
            // Platform 1 takes the path from profilePath and platform 2 from userDirectory, both
            // into the profilePath field; any other platform leaves the field as it was.
            if (platform == 1) {
                this.profilePath = (configHash.get(UserMgmtConfig.PROFILE_PATH) == null) ? " " : ((String) configHash.get(UserMgmtConfig.PROFILE_PATH));
            } else if (platform == 2)//PROFILEPATH
            {
                this.profilePath = (configHash.get(UserMgmtConfig.USER_DIRECTORY) == null) ? " " : ((String) configHash.get(UserMgmtConfig.USER_DIRECTORY));
            }
            this.localPath = (configHash.get(UserMgmtConfig.LOCAL_PATH) == null) ? " " : ((String) configHash.get(UserMgmtConfig.LOCAL_PATH));
            this.connectMap = (configHash.get(UserMgmtConfig.CONNECT_MAP) == null) ? " " : ((String) configHash.get(UserMgmtConfig.CONNECT_MAP));
            this.connectMapTo = (configHash.get(UserMgmtConfig.CONNECT_MAP_TO) == null) ? " " : ((String) configHash.get(UserMgmtConfig.CONNECT_MAP_TO));

    }

    /**
     * Appends rows for each entry to dataObject and returns that same object. The DataObject must
     * already hold a ConfigData row, whose CONFIG_DATA_ID becomes the parent of every
     * LocalUserConfig row added here.
     */
    @Override
    public DataObject getDataObject(final Configuration[] configDetails, DataObject dataObject) throws SyMException, DataAccessException {
        Row configDataRow;
        Row userUserPropsRow ;
        Row userProfileRow ;
        Row LocalUserRow ;
        Row propsRow;
        try {
            // executionOrder numbers the LocalUserConfig rows in array order, so an array of three
            // entries gets orders 1, 2 and 3.
            int length = configDetails.length;
            int executionOrder = 1;
            for (int j = 0; j < length; j++){
                // The first ConfigData row is reread on every pass, so all entries attach to the
                // same ConfigData record.
                configDataRow = dataObject.getFirstRow("ConfigData");
                Object configDataID =  configDataRow.get("CONFIG_DATA_ID");

                // Every element is cast to UserMgmtConfig, so any other Configuration in the array
                // fails with ClassCastException, which the catch below rewraps.
                UserMgmtConfig userMgmtConfig = (UserMgmtConfig) configDetails[j];

                LocalUserRow = new Row("LocalUserConfig");
                LocalUserRow.set("CONFIG_DATA_ID", configDataID);
                LocalUserRow.set("CURR_USER_NAME", userMgmtConfig.userName);
                String encryptedInfo;
                boolean overwrite = userMgmtConfig.overwriteUser;
                int action = userMgmtConfig.actionToPerform;
                // Overwrite is only honoured with ADDUSER; for example, action 4 with
                // overwriteUser true is stored as 4.
                if (action == UserMgmtConfig.ADDUSER && overwrite) {
                    // variable action is not changed as this can be used in verification later
                    Integer operation = OVERWRITEUSER ;
                    LocalUserRow.set("ACTION_TO_PERFORM", operation);
                } else {
                    LocalUserRow.set("ACTION_TO_PERFORM", action);
                }
                LocalUserRow.set("EXECUTION_ORDER", executionOrder);
                executionOrder++;
                // DELETE_PROFILE is only set for removals; rows for other actions leave that
                // column unset.
                if (action == UserMgmtConfig.REMOVEUSER) {
                    LocalUserRow.set("CURR_USER_NAME", userMgmtConfig.userName);
                    LocalUserRow.set("DELETE_PROFILE", userMgmtConfig.deleteUserProfile);
                }
                dataObject.addRow(LocalUserRow);
                // Child rows copy USER_ACCOUNT_CFG_ID from LocalUserRow after it has been added,
                // which links them to that row within this DataObject.
                if (action == UserMgmtConfig.ADDUSER || action == UserMgmtConfig.MODIFYUSER) {
                    userUserPropsRow = new Row("LocalUserProps");
                    userUserPropsRow.set("USER_ACCOUNT_CFG_ID", LocalUserRow.get("USER_ACCOUNT_CFG_ID"));
                    userUserPropsRow.set("USER_NAME", userMgmtConfig.userName);
                    userUserPropsRow.set("FULL_NAME", userMgmtConfig.fullName);
                    userUserPropsRow.set("DESCRIPTION", userMgmtConfig.description);
                    // The plain password written here stays only when it is empty and not
                    // retained; both branches below replace it with a type-9 encrypted value.
                    userUserPropsRow.set("PASSWORD", userMgmtConfig.password);
                    // The hint is only stored for ADDUSER, and only when it is non-empty.
                    if (action == UserMgmtConfig.ADDUSER && !userMgmtConfig.passwordHint.equalsIgnoreCase("")) {
                        userUserPropsRow.set("PASSWORD_HINT", userMgmtConfig.passwordHint);
                    }
                    // Retaining needs both the flag and a known earlier detail id; otherwise a
                    // newly typed, non-empty password is encrypted instead.
                    if(userMgmtConfig.retainOldPassword && userMgmtConfig.oldDetailId != -1L){
                        propsRow = getOldLocalUserPropsRow(userMgmtConfig.oldDetailId);
                        Integer oldEncType = (Integer) propsRow.get("ENC_TYPE");
                        String oldPassword = (String) propsRow.get("PASSWORD");
                        // Stored passwords are brought to encryption type 9. Types other than 8
                        // and 9 are decoded with Encoder.convertFromBase and then encrypted, type
                        // 8 is decrypted and re-encrypted, and type 9 is copied unchanged.
                        if(oldEncType != 8 && oldEncType != 9){
                            oldPassword = Encoder.convertFromBase(oldPassword);
                            oldPassword = ApiFactoryProvider.getCryptoAPI().encrypt(oldPassword, Integer.valueOf(9));
                        }
                        if(oldEncType == 8){
                            oldPassword = ApiFactoryProvider.getCryptoAPI().decrypt(oldPassword,Integer.valueOf(8));
                            oldPassword = ApiFactoryProvider.getCryptoAPI().encrypt(oldPassword, Integer.valueOf(9));
                        }
                        userUserPropsRow.set("PASSWORD", oldPassword);
                        userUserPropsRow.set("ENC_TYPE", Integer.valueOf(9));
                    }else if(!userMgmtConfig.password.equals("")){
                        encryptedInfo = ApiFactoryProvider.getCryptoAPI().encrypt(userMgmtConfig.password, Integer.valueOf(9));
                        userUserPropsRow.set("PASSWORD", encryptedInfo);
                        userUserPropsRow.set("ENC_TYPE", Integer.valueOf(9));
                    }
                    userUserPropsRow.set("USR_AS_ADMIN", userMgmtConfig.userAsAdmin);
                    userUserPropsRow.set("USR_AS_HIDDEN", userMgmtConfig.userAsHidden);
                    userUserPropsRow.set("USR_MUST_CHANGE_PW", userMgmtConfig.userMustChangePassword);
                    userUserPropsRow.set("USR_CANT_CHANGE_PW", userMgmtConfig.userCantChangePassword);
                    userUserPropsRow.set("PW_NEVER_EXPIRES", userMgmtConfig.pwdNeverExpires);
                    userUserPropsRow.set("ACC_IS_DISABLED", userMgmtConfig.isAccountDisabled);
                    userUserPropsRow.set("ACC_IS_LOCKEDOUT", userMgmtConfig.isAccountLock);
                    // Rejects USR_MUST_CHANGE_PW 1 combined with USR_CANT_CHANGE_PW 1 or
                    // PW_NEVER_EXPIRES 1: must-change 1 with never-expires 1 fails, while
                    // must-change 1 with both others at 3 passes. The throw happens before this
                    // row is added, but LocalUserConfig rows already added stay in dataObject, and
                    // the catch below rewraps the exception as code 1001.
                    if ((action == 1 || action == 4) && userMgmtConfig.userMustChangePassword.equals(1) && (userMgmtConfig.userCantChangePassword.equals(1) || userMgmtConfig.pwdNeverExpires.equals(1))) {
                        throw new SyMException();
                    }
                    dataObject.addRow(userUserPropsRow);
                    userProfileRow = new Row("LocalUserProfile");
                    userProfileRow.set("USER_ACCOUNT_CFG_ID", LocalUserRow.get("USER_ACCOUNT_CFG_ID"));
                    userProfileRow.set("PROFILE_PATH", userMgmtConfig.profilePath);
                    userProfileRow.set("LOGON_SCRIPT", userMgmtConfig.logonScript);
                    // homeFolder 1 stores only HOME_FOLDER_PATH; any other value also stores the
                    // drive, which populateConfigDetails uses to tell the two cases apart.
                    int homefolder = userMgmtConfig.homeFolder;
                    if (homefolder == 1) {
                        userProfileRow.set("HOME_FOLDER_PATH", userMgmtConfig.localPath);
                    } else {
                        userProfileRow.set("HOME_FOLDER_PATH", userMgmtConfig.connectMapTo);
                        userProfileRow.set("HOME_FOLDER_DRIVE", userMgmtConfig.connectMap);
                    }
                    dataObject.addRow(userProfileRow);
                    Row userToGroupRow;
                    int len;
                    int i =0;
                    String addmember = userMgmtConfig.addMember;
                    // Each comma-separated name becomes one LocalUserToGroupRel row with OPERATION
                    // 1. StringTokenizer skips empty tokens and does not trim spaces, so
                    // "admins,,users" gives two rows and " users" keeps its leading space.
                    if (!addmember.equals("")) {
                        len = addmember.length();
                        if (len != 0) {
                            StringTokenizer st = new StringTokenizer(addmember, ",");
                            String[] result = new String[st.countTokens()];
                            while (st.hasMoreTokens()) {
                                result[i] = st.nextToken();
                                addmember = result[i];
                                userToGroupRow = new Row("LocalUserToGroupRel");
                                userToGroupRow.set("USER_ACCOUNT_CFG_ID", LocalUserRow.get("USER_ACCOUNT_CFG_ID"));
                                userToGroupRow.set("GROUP_NAME", addmember);
                                Integer operation = 1;
                                userToGroupRow.set("OPERATION", operation);
                                dataObject.addRow(userToGroupRow);
                                i++;
                            }
                        }
                    }
                    // Removals are only written for MODIFYUSER, as rows with OPERATION 2, split
                    // the same way as additions.
                    if(action == 4){//for remove member
                        String removemember = userMgmtConfig.removeMember;
                        if (!removemember.equals("")) {
                            len = removemember.length();
                            if (len != 0) {
                                i = 0;
                                StringTokenizer st = new StringTokenizer(removemember, ",");
                                String[] result = new String[st.countTokens()];
                                while (st.hasMoreTokens()) {
                                    result[i] = st.nextToken();
                                    removemember = result[i];
                                    userToGroupRow = new Row("LocalUserToGroupRel");
                                    userToGroupRow.set("USER_ACCOUNT_CFG_ID", LocalUserRow.get("USER_ACCOUNT_CFG_ID"));
                                    userToGroupRow.set("GROUP_NAME", removemember);
                                    Integer operation = 2;
                                    userToGroupRow.set("OPERATION", operation);
                                    dataObject.addRow(userToGroupRow);
                                }
                            }
                        }
                        configActionlog.log(Level.FINEST, "LocalUserProps, LocalUserProfile, LocalUserToGroupRel row for adding new user constructed...");
                    }
                }
                Object fullname;
                // RESETPASSWORD writes a single LocalUserProps row holding the new password, the
                // hint and the old password, with no profile or group rows.
                if (action == 5) {
                    Row localuserMgmtRow = new Row("LocalUserProps");
                    localuserMgmtRow.set("USER_ACCOUNT_CFG_ID", LocalUserRow.get("USER_ACCOUNT_CFG_ID"));
                    localuserMgmtRow.set("USER_NAME", userMgmtConfig.userName);
                    localuserMgmtRow.set("PASSWORD", userMgmtConfig.password);
                    localuserMgmtRow.set("PASSWORD_HINT", userMgmtConfig.passwordHint);
                    // OLD_PASSWORD starts as typed and, like PASSWORD, is replaced by an encrypted
                    // or retained value unless it is empty.
                    localuserMgmtRow.set("OLD_PASSWORD", userMgmtConfig.oldPassword);
                    if(userMgmtConfig.retainOldPassword && userMgmtConfig.oldDetailId != -1L){
                        propsRow = getOldLocalUserPropsRow(userMgmtConfig.oldDetailId);
                        Integer oldEncType = (Integer) propsRow.get("ENC_TYPE");
                        String oldPassword = (String) propsRow.get("PASSWORD");
                        if(oldEncType != 8 && oldEncType != 9){
                            oldPassword = Encoder.convertFromBase(oldPassword);
                            oldPassword = ApiFactoryProvider.getCryptoAPI().encrypt(oldPassword, Integer.valueOf(9));
                        }
                        if(oldEncType == 8){
                            oldPassword = ApiFactoryProvider.getCryptoAPI().decrypt(oldPassword,Integer.valueOf(8));
                            oldPassword = ApiFactoryProvider.getCryptoAPI().encrypt(oldPassword, Integer.valueOf(9));
                        }
                        localuserMgmtRow.set("PASSWORD", oldPassword);
                        localuserMgmtRow.set("ENC_TYPE", Integer.valueOf(9));
                    }else if(!userMgmtConfig.password.equals("")){
                        fullname = ApiFactoryProvider.getCryptoAPI().encrypt(userMgmtConfig.password, Integer.valueOf(9));
                        localuserMgmtRow.set("PASSWORD", fullname);
                        localuserMgmtRow.set("ENC_TYPE", Integer.valueOf(9));
                    }
                    // Retaining the old user password reads the OLD_PASSWORD column of the earlier
                    // row and applies the same type-9 conversion as PASSWORD above.
                    if(userMgmtConfig.retainOldUserPassword && userMgmtConfig.oldDetailId != -1L){
                        propsRow = getOldLocalUserPropsRow(userMgmtConfig.oldDetailId);
                        Integer oldEncType = (Integer) propsRow.get("ENC_TYPE");
                        String oldPassword = (String) propsRow.get("OLD_PASSWORD");
                        if(oldEncType != 8 && oldEncType != 9){
                            oldPassword = Encoder.convertFromBase(oldPassword);
                            oldPassword = ApiFactoryProvider.getCryptoAPI().encrypt(oldPassword, Integer.valueOf(9));
                        }
                        if(oldEncType == 8){
                            oldPassword = ApiFactoryProvider.getCryptoAPI().decrypt(oldPassword,Integer.valueOf(8));
                            oldPassword = ApiFactoryProvider.getCryptoAPI().encrypt(oldPassword, Integer.valueOf(9));
                        }
                        localuserMgmtRow.set("OLD_PASSWORD", oldPassword);
                        // ENC_TYPE is a single column shared by both passwords, set to 9 whenever
                        // either one is encrypted or retained.
                        localuserMgmtRow.set("ENC_TYPE", Integer.valueOf(9));
                    }else if(!userMgmtConfig.oldPassword.equals("")){
                        fullname = ApiFactoryProvider.getCryptoAPI().encrypt(userMgmtConfig.oldPassword, Integer.valueOf(9));
                        localuserMgmtRow.set("OLD_PASSWORD", fullname);
                        localuserMgmtRow.set("ENC_TYPE", Integer.valueOf(9));
                    }
                    dataObject.addRow(localuserMgmtRow);
                    configActionlog.log(Level.FINEST, "LocalUserProps Row for reseting password constructed...");
                }
            }
            return dataObject;
        } catch (final Exception ex) {
            configActionlog.log(Level.SEVERE, "Caught exception while constructing DO for UserMgmt Config.", ex);
            throw new SyMException(1001, ex);
        }
    }

    /**
     * Rebuilds one form-style map per LocalUserConfig row of configDO, in row order, using this
     * class's key constants plus "detailId" holding USER_ACCOUNT_CFG_ID. An empty DataObject gives
     * an empty list, and any failure becomes SyMException 1002.
     */
    @Override
    public ArrayList populateConfigDetails(final DataObject configDO) throws SyMException {
        final ArrayList configDetailsArray = new ArrayList();
        LinkedHashMap userMgmtHash;
        Row userRow;
        try {
            if (!configDO.isEmpty()) {
                // The platform is derived from the ConfigData CONFIG_ID and decides which profile
                // keys are filled below.
                Integer configId = (Integer) configDO.getRow("ConfigData").get("CONFIG_ID");
                int platformID = SingleConfigUtil.getInstance().getPlatformIdFromConfigId(configId);
                // The map is appended to the list in the update part of the for statement, after
                // the loop body has filled it.
                for (final Iterator iterator = configDO.getRows("LocalUserConfig"); iterator.hasNext(); configDetailsArray.add(userMgmtHash)) {
                    userMgmtHash = new LinkedHashMap();
                    userRow = (Row) iterator.next();
                    Object userAccountCfgId = userRow.get("USER_ACCOUNT_CFG_ID");
                    userMgmtHash.put("detailId", userAccountCfgId);
                    userMgmtHash.put(UserMgmtConfig.USER_NAME, userRow.get("CURR_USER_NAME"));

                    // OVERWRITEUSER and RENAMEUSER both come back as "addUser" here; overwrite is
                    // restored through OVERWRITE_USER just below.
                    userMgmtHash.put(UserMgmtConfig.ACTION_TO_PERFORM, getStrValueForAddRemoveAction((Integer) userRow.get("ACTION_TO_PERFORM")));
                    int action = (Integer) userRow.get("ACTION_TO_PERFORM");
                    if (action == 3) {
                        userMgmtHash.put(UserMgmtConfig.USER_NAME, userRow.get("CURR_USER_NAME"));
                        userMgmtHash.put(UserMgmtConfig.DELETE_USER_PROFILE, userRow.get("DELETE_PROFILE"));
                    }
                    Column col;
                    Criteria crity;
                    Iterator iter;
                    // Property and profile fields are restored for additions, overwrites and
                    // modifications; removals carry only the name and DELETE_USER_PROFILE.
                    if (action == ADDUSER || action == OVERWRITEUSER || action == MODIFYUSER) {
                        if (action == OVERWRITEUSER) {
                            Boolean overwrite = Boolean.TRUE;
                            userMgmtHash.put(UserMgmtConfig.OVERWRITE_USER, overwrite);
                        }
                        if (configDO.containsTable("LocalUserProps")) {
                            userRow = new Row("LocalUserProps");
                            userRow.set("USER_ACCOUNT_CFG_ID", userAccountCfgId);
                            // Child rows are located by matching USER_ACCOUNT_CFG_ID against the
                            // row template; USER_NAME from LocalUserProps replaces the
                            // CURR_USER_NAME put above.
                            userRow = configDO.getFirstRow("LocalUserProps", userRow);

                            userMgmtHash.put(UserMgmtConfig.USER_NAME, userRow.get("USER_NAME"));
                            userMgmtHash.put(UserMgmtConfig.FULL_NAME, userRow.get("FULL_NAME"));
                            userMgmtHash.put(UserMgmtConfig.DESC, userRow.get("DESCRIPTION"));
                            // Flags are returned as strings, which setConfigProps accepts because
                            // it parses toString().
                            userMgmtHash.put(UserMgmtConfig.USER_AS_ADMIN, userRow.get("USR_AS_ADMIN").toString());
                            userMgmtHash.put(UserMgmtConfig.USER_AS_HIDDEN, userRow.get("USR_AS_HIDDEN").toString());
                            userMgmtHash.put(UserMgmtConfig.USER_MUSTCHANGE_PASSWORD, userRow.get("USR_MUST_CHANGE_PW").toString());
                            userMgmtHash.put(UserMgmtConfig.USER_CANT_CHANGE_PASSWORD, userRow.get("USR_CANT_CHANGE_PW").toString());
                            userMgmtHash.put(UserMgmtConfig.PWD_NEVER_EXPIRES, userRow.get("PW_NEVER_EXPIRES").toString());
                            userMgmtHash.put(UserMgmtConfig.IS_ACCOUNT_DISABLED, userRow.get("ACC_IS_DISABLED").toString());
                            userMgmtHash.put(UserMgmtConfig.IS_ACCOUNT_LOCK, userRow.get("ACC_IS_LOCKEDOUT").toString());
                        }
                        if (configDO.containsTable("LocalUserProfile")) {
                            userRow = new Row("LocalUserProfile");
                            userRow.set("USER_ACCOUNT_CFG_ID", userAccountCfgId);
                            userRow = configDO.getFirstRow("LocalUserProfile", userRow);
                            if (platformID == 1) {
                                userMgmtHash.put(UserMgmtConfig.PROFILE_PATH, userRow.get("PROFILE_PATH"));
                                userMgmtHash.put(UserMgmtConfig.LOGON_SCRIPT, userRow.get("LOGON_SCRIPT"));
                                String homedrive = (String) userRow.get("HOME_FOLDER_DRIVE");
                                // A drive of "--" is read as a local home folder (homeFolder "1")
                                // and any other drive as a mapped one (homeFolder "2"), mirroring
                                // the branch in getDataObject.
                                if (homedrive.equals("--")) {
                                    Integer homefolder = 1;
                                    userMgmtHash.put(UserMgmtConfig.HOME_FOLDER, homefolder.toString());
                                    userMgmtHash.put(UserMgmtConfig.LOCAL_PATH, userRow.get("HOME_FOLDER_PATH"));
                                } else {
                                    Integer homefolder = 2;
                                    userMgmtHash.put(UserMgmtConfig.HOME_FOLDER, homefolder.toString());
                                    userMgmtHash.put(UserMgmtConfig.CONNECT_MAP, userRow.get("HOME_FOLDER_DRIVE"));
                                    userMgmtHash.put(UserMgmtConfig.CONNECT_MAP_TO, userRow.get("HOME_FOLDER_PATH"));
                                }
                            } else if (platformID == 2) {
                                // Platform 2 returns the same PROFILE_PATH column under
                                // userDirectory, matching where setConfigProps reads it; no logon
                                // script or home folder keys are returned there.
                                userMgmtHash.put(UserMgmtConfig.USER_DIRECTORY, userRow.get("PROFILE_PATH"));
                            }
                            configActionlog.log(Level.FINEST, "Properties constructed from the LocalUserProfile for adding new user");
                        }
                    }
                    if (action == ADDUSER || action == OVERWRITEUSER) {
                        if (configDO.containsTable("LocalUserProps")) {
                            userRow = new Row("LocalUserProps");
                            userRow.set("USER_ACCOUNT_CFG_ID", userAccountCfgId);
                            userRow = configDO.getFirstRow("LocalUserProps", userRow);
                            String cryptPassword = (String) userRow.get("PASSWORD");
                            Boolean isPasswordAvail = Boolean.FALSE;
                            // Only the presence of a password is reported, never its value.
                            // RETAIN_OLD_PASSWORD gets the same value, so sending this map back
                            // through setConfigProps keeps the stored password unless that flag is
                            // cleared.
                            if(cryptPassword != null && !cryptPassword.equals("")){
                                isPasswordAvail = Boolean.TRUE;
                            }
                            userMgmtHash.put(UserMgmtConfig.ISPASSWORDAVAIL, isPasswordAvail);
                            userMgmtHash.put(UserMgmtConfig.RETAIN_OLD_PASSWORD, isPasswordAvail);
                            configActionlog.log(Level.FINEST, "Properties constructed from the LocalUserProps for adding new user");
                        }
                        if (configDO.containsTable("LocalUserToGroupRel")) {
                            userRow = new Row("LocalUserToGroupRel");
                            userRow.set("USER_ACCOUNT_CFG_ID", userAccountCfgId);
                            // Group rows are collected into a comma-joined string; for ADDUSER and
                            // OVERWRITEUSER every row goes to addMember regardless of OPERATION.
                            col = Column.getColumn("LocalUserConfig", "USER_ACCOUNT_CFG_ID");
                            crity = new Criteria(col, userAccountCfgId, 0);
                            iter = configDO.getRows("LocalUserToGroupRel", crity);
                            StringBuilder memberaddBuilder = new StringBuilder();
                            while (iter.hasNext()) {
                                Row rowit = (Row) iter.next();
                                memberaddBuilder.append((String) rowit.get("GROUP_NAME")).append(",");
                            }
                            final String memberadd = memberaddBuilder.toString();
                            final int len = memberadd.length();
                            StringBuilder memeberBuilder = new StringBuilder();
                            // Copying all but the last character drops the trailing comma, so
                            // "admins,users," becomes "admins,users"; with no rows the string is
                            // empty and the loop does not run.
                            for (int i = 0; i < len - 1; i++) {
                                memeberBuilder.append(String.valueOf(memberadd.charAt(i)));
                            }
                            final String member = memeberBuilder.toString();
                            userMgmtHash.put(UserMgmtConfig.ADD_MEMBER, member);
                            configActionlog.log(Level.FINEST, "Properties constructed from the LocalUserToGroupRel for adding new user");
                        }
                    }
                    if (action == MODIFYUSER) {
                        if (configDO.containsTable("LocalUserToGroupRel")) {
                            userRow = new Row("LocalUserToGroupRel");
                            userRow.set("USER_ACCOUNT_CFG_ID", userAccountCfgId);
                            col = Column.getColumn("LocalUserConfig", "USER_ACCOUNT_CFG_ID");
                            crity = new Criteria(col, userAccountCfgId, 0);
                            iter = configDO.getRows("LocalUserToGroupRel", crity);
                            StringBuilder memberaddBuilder = new StringBuilder();
                            StringBuilder memberremoveBuilder = new StringBuilder();
                            while (iter.hasNext()) {
                                Row rowit = (Row) iter.next();
                                // For MODIFYUSER, rows with OPERATION 1 go to addMember and every
                                // other value goes to removeMember, matching the 1 and 2 written
                                // by getDataObject.
                                int operation = (Integer) rowit.get("OPERATION");
                                if (operation == 1) {
                                    memberaddBuilder.append((String) rowit.get("GROUP_NAME")).append(",");
                                } else {
                                    memberremoveBuilder.append((String) rowit.get("GROUP_NAME")).append(",");
                                }
                            }
                            final String memberadd = memberaddBuilder.toString();
                            final String memberremove = memberremoveBuilder.toString();
                            int len = memberadd.length();
                            StringBuilder memberBuilder = new StringBuilder();
                            for (int i = 0; i < len - 1; i++) {
                                memberBuilder.append(String.valueOf(memberadd.charAt(i)));
                            }
                            String member = memberBuilder.toString();
                            userMgmtHash.put(UserMgmtConfig.ADD_MEMBER, member);
                            len = memberremove.length();
                            memberBuilder = new StringBuilder();
                            for (int i = 0; i < len - 1; i++) {
                                memberBuilder.append(String.valueOf(memberremove.charAt(i)));
                            }
                            member = memberBuilder.toString();
                            userMgmtHash.put(UserMgmtConfig.REMOVE_MEMBER, member);
                            configActionlog.log(Level.FINEST, "Properties constructed from the LocalUserToGroupRel for adding new user");
                        }
                    }
                    // For RESETPASSWORD both password presence flags are reported, and each is
                    // also copied into its retain key.
                    if (action == RESETPASSWORD && configDO.containsTable("LocalUserProps")) {
                        userRow = new Row("LocalUserProps");
                        userRow.set("USER_ACCOUNT_CFG_ID", userAccountCfgId);
                        userRow = configDO.getFirstRow("LocalUserProps", userRow);
                        userMgmtHash.put(UserMgmtConfig.USER_NAME, userRow.get("USER_NAME"));
                        String cryptPassword = (String) userRow.get("PASSWORD");
                        Boolean isPasswordAvail = Boolean.FALSE;
                        if(cryptPassword != null && !cryptPassword.equals("")){
                            isPasswordAvail = Boolean.TRUE;
                        }
                        userMgmtHash.put(UserMgmtConfig.ISPASSWORDAVAIL, isPasswordAvail);
                        cryptPassword = (String) userRow.get("OLD_PASSWORD");
                        userMgmtHash.put(UserMgmtConfig.RETAIN_OLD_PASSWORD, isPasswordAvail);
                        isPasswordAvail = Boolean.FALSE;
                        if(cryptPassword != null && !cryptPassword.equals("")){
                            isPasswordAvail = Boolean.TRUE;
                        }
                        userMgmtHash.put(UserMgmtConfig.IS_OLD_USER_PASSWORD_AVAIL, isPasswordAvail);
                        userMgmtHash.put(UserMgmtConfig.RETAIN_OLD_USER_PASSWORD, isPasswordAvail);
                        configActionlog.log(Level.FINEST, "Properties constructed from the LocalUserProps for reseting password");
                    }
                    // A rename restores only the user name from LocalUserProps.
                    if (action == RENAMEUSER && configDO.containsTable("LocalUserProps")) {
                        userRow = new Row("LocalUserProps");
                        userRow.set("USER_ACCOUNT_CFG_ID", userAccountCfgId);
                        userRow = configDO.getFirstRow("LocalUserProps", userRow);
                        userMgmtHash.put(UserMgmtConfig.USER_NAME, userRow.get("USER_NAME"));
                        configActionlog.log(Level.FINEST, "Properties constructed from the LocalUserProps for renaming user");
                    }
                    // The hint is read for resets, additions and overwrites; a null or "--" hint
                    // is returned as an empty string.
                    if (action == RESETPASSWORD || action == ADDUSER || action == OVERWRITEUSER) {
                        userRow = new Row("LocalUserProps");
                        userRow.set("USER_ACCOUNT_CFG_ID", userAccountCfgId);
                        userRow = configDO.getFirstRow("LocalUserProps", userRow);
                        final String passwordHint = (String) userRow.get("PASSWORD_HINT");
                        userMgmtHash.put(UserMgmtConfig.PASSWORD_HINT, (passwordHint != null && !passwordHint.equalsIgnoreCase("--")) ? passwordHint : "");
                    }
                }
            }
            return configDetailsArray;
        } catch (final Exception exp) {
            configActionlog.log(Level.SEVERE, "Caught exception while populating config details for User Mgmt Config.", exp);
            throw new SyMException(1002, exp);
        }
    }

    /**
     * Maps the action string to a code, ignoring case: "changePassword" gives RESETPASSWORD,
     * "removeUser" gives REMOVEUSER, "modifyUser" gives MODIFYUSER, and a missing or other value
     * gives ADDUSER. A non-String value throws ClassCastException.
     */
    private Integer getValueForAddRemoveAction(LinkedHashMap configHash,String propertyName){
        Integer value = Integer.valueOf(UserMgmtConfig.ADDUSER);
        if(configHash.get(propertyName)!=null){
            String actionString = (String)configHash.get(propertyName);
            if(actionString.equalsIgnoreCase("changePassword")){
                value = UserMgmtConfig.RESETPASSWORD;
            }
            else if(actionString.equalsIgnoreCase("removeUser")){
                value = UserMgmtConfig.REMOVEUSER;
            }
            else if(actionString.equalsIgnoreCase("modifyUser")){
                value = UserMgmtConfig.MODIFYUSER;
            }
        }
        return value;
    }

    /**
     * Reverses getValueForAddRemoveAction; codes without a case of their own, such as 2 and 6, map
     * to "addUser". The comparisons unbox property, so a null argument throws
     * NullPointerException.
     */
    private String getStrValueForAddRemoveAction(Integer property){
        String value = "addUser";
        if(property == UserMgmtConfig.RESETPASSWORD){
            value = "changePassword";
        }
        else if(property == UserMgmtConfig.REMOVEUSER){
            value = "removeUser";
        }
        else if(property == UserMgmtConfig.MODIFYUSER){
            value = "modifyUser";
        }
        else if(property == UserMgmtConfig.ADDUSER){
            value = "addUser";
        }
        return value;
    }
    /**
     * Loads, with all columns, the stored LocalUserProps row whose USER_ACCOUNT_CFG_ID equals the
     * given id. It reads straight from persistence rather than from the DataObject being built,
     * and the retain branches of getDataObject read PASSWORD, OLD_PASSWORD and ENC_TYPE from it.
     */
    private Row getOldLocalUserPropsRow(Long detaildId) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(new Table("LocalUserProps"));
        Criteria crit = new Criteria(new Column("LocalUserProps","USER_ACCOUNT_CFG_ID"), detaildId, 0);
        selectQuery.setCriteria(crit);
        selectQuery.addSelectColumn(new Column(null,"*"));
        DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
        Row localUserPropsRow = dataObject.getRow("LocalUserProps");

        return localUserPropsRow;
    }
}
