package com.adventnet.sym.webclient.jreport;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.Row;
import com.adventnet.sym.start.util.DateTime;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConfigReportUtil {

    static Logger out = Logger.getLogger(ConfigReportUtil.className);

    private static String getLoggingOptionValue(int value) throws Exception
    {
        // 0 gives throttled and 1 gives brief. Every other value, including negative ones, falls
        // through to detail.
        if(value == 0)
        {
            return getI18NKeyValue("dc.conf.firewallPolicy.loggingOption.throttled");
        }
        else if(value == 1)
        {
            return getI18NKeyValue("dc.conf.firewallPolicy.loggingOption.brief");
        }
        return getI18NKeyValue("dc.conf.firewallPolicy.loggingOption.detail");
    }

    private static void systemPreferenceRender(String personal, String network, String account, String hardware, String system, String app, List childList)
            throws Exception {
        // Each non-null category adds two entries in a fixed order, its label and then its panes,
        // so every label row is directly followed by its panes. The labels here are literal text,
        // not message keys.
        if (personal != null) {
            putHashInList(childList, "Category", getI18NKeyValue("dc.mdm.enroll.personal"));
            putHashInList(childList, "Restricted Panes", personal);
        }
        if (network != null) {
            putHashInList(childList, "Category", getI18NKeyValue("dc.common.NETWORK"));
            putHashInList(childList, "Restricted Panes", network);
        }
        if (account != null) {
            putHashInList(childList, "Category", getI18NKeyValue("dc.conf.syspref.account"));
            putHashInList(childList, "Restricted Panes", account);
        }
        if (hardware != null) {
            putHashInList(childList, "Category", getI18NKeyValue("dc.common.HARDWARE"));
            putHashInList(childList, "Restricted Panes", hardware);
        }
        if (system != null) {
            putHashInList(childList, "Category", getI18NKeyValue("dc.common.SYSTEM"));
            putHashInList(childList, "Restricted Panes", system);
        }
        if (app != null) {
            putHashInList(childList, "Category", getI18NKeyValue("dc.conf.syspref.app"));
            putHashInList(childList, "Restricted Panes", app);
        }
    }

    private static void updateFFConfigMoreOptionParams(Integer ff_ActionExtn, Row fileFolderOptionRow, List childList) {
        try {
            String value;
            // Each column is unboxed before its action check. A null in any column stops the
            // method at that point, with the warning logged and the entries already added left in
            // the list.
            int option = (Integer) fileFolderOptionRow.get("INC_SUB_FOLDERS");
            // Which options are shown depends on the action. Sub-folders and continue-on-error
            // apply to 3, 4, 8 and 9. Read-only, hidden and system apply to 3 to 9.
            // Overwrite-existing applies to 1 to 6, and create-directory to 1 to 4, 10 and 11.
            if (ff_ActionExtn == 3 || ff_ActionExtn == 4 || ff_ActionExtn == 8 || ff_ActionExtn == 9) {
                // Only 0 means no; any other stored value is shown as yes.
                if (option == 0) {
                    value = "dc.common.NO";
                } else {
                    value = "dc.common.YES";
                }
                putHashInList(childList, "dc.conf.ffconfig.inc_sub_fold", I18N.getMsg(value));
            }
            option = (Integer) fileFolderOptionRow.get("OVERWRITE_READ_ONLY");
            if (ff_ActionExtn == 3 || ff_ActionExtn == 4 || ff_ActionExtn == 5 || ff_ActionExtn == 6 || ff_ActionExtn == 7
                    || ff_ActionExtn == 8 || ff_ActionExtn == 9) {
                if (option == 0) {
                    value = "dc.common.NO";
                } else {
                    value = "dc.common.YES";
                }
                putHashInList(childList, "dc.conf.ffconfig.read_only", I18N.getMsg(value));
            }
            option = (Integer) fileFolderOptionRow.get("CONTINUE_ON_ERROR");
            if (ff_ActionExtn == 3 || ff_ActionExtn == 4 || ff_ActionExtn == 8 || ff_ActionExtn == 9) {
                if (option == 0) {
                    value = "dc.common.NO";
                } else {
                    value = "dc.common.YES";
                }
                putHashInList(childList, "dc.conf.ffconfig.cont_on_err", I18N.getMsg(value));
            }
            option = (Integer) fileFolderOptionRow.get("OVERWRITE_EXISTING");
            if (ff_ActionExtn == 1 || ff_ActionExtn == 2 || ff_ActionExtn == 3 || ff_ActionExtn == 4 || ff_ActionExtn == 5
                    || ff_ActionExtn == 6) {
                if (option == 0) {
                    value = "dc.common.NO";
                } else {
                    value = "dc.common.YES";
                }
                putHashInList(childList, "dc.conf.ffconfig.exist_file", I18N.getMsg(value));
            }
            option = (Integer) fileFolderOptionRow.get("INC_HIDDEN");
            if (ff_ActionExtn == 3 || ff_ActionExtn == 4 || ff_ActionExtn == 5 || ff_ActionExtn == 6 || ff_ActionExtn == 7
                    || ff_ActionExtn == 8 || ff_ActionExtn == 9) {
                if (option == 0) {
                    value = "dc.common.NO";
                } else {
                    value = "dc.common.YES";
                }
                putHashInList(childList, "dc.conf.ffconfig.hid_file", I18N.getMsg(value));
            }
            option = (Integer) fileFolderOptionRow.get("INC_SYSTEM");
            if (ff_ActionExtn == 3 || ff_ActionExtn == 4 || ff_ActionExtn == 5 || ff_ActionExtn == 6 || ff_ActionExtn == 7
                    || ff_ActionExtn == 8 || ff_ActionExtn == 9) {
                if (option == 0) {
                    value = "dc.common.NO";
                } else {
                    value = "dc.common.YES";
                }
                putHashInList(childList, "dc.conf.file_fol_det.inc_sys_file", I18N.getMsg(value));
            }
            option = (Integer) fileFolderOptionRow.get("CREATE_DIR");
            if (ff_ActionExtn == 1 || ff_ActionExtn == 2 || ff_ActionExtn == 3 || ff_ActionExtn == 4 || ff_ActionExtn == 10
                    || ff_ActionExtn == 11) {
                if (option == 0) {
                    value = "dc.common.NO";
                } else {
                    value = "dc.common.YES";
                }
                putHashInList(childList, "dc.conf.file_fol_det.cre_dest", I18N.getMsg(value));
            }
        } catch (Exception ex) {
            out.log(Level.WARNING, "Exception in updateFFConfigMoreOptionParams:", ex);
        }
    }

    // Stored times are in seconds; only the date part of the formatted value is shown.
    private static void updateFFConfigParams(Integer ff_ActionExtn, Row fileFolderOptionRow, List childList) {
        try {
            // Time criteria are reported only for actions 1 to 6. For all other actions nothing is
            // added.
            if (ff_ActionExtn == 1 || ff_ActionExtn == 2 || ff_ActionExtn == 3 || ff_ActionExtn == 4 || ff_ActionExtn == 5
                    || ff_ActionExtn == 6) {
                int timeOption = (Integer) fileFolderOptionRow.get("CHANGE_TIME_CRI_TYPE");
                // Option 1 means before, 2 after, 3 on the date, and 4 a start and end range. Any
                // other value adds no entry.
                if (timeOption == 1 || timeOption == 2 || timeOption == 3) {
                    long datetime = (Long) fileFolderOptionRow.get("FILE_CHANGED_TIME");
                    // The row stores seconds, while the formatter takes milliseconds. For example,
                    // 1700000000 becomes 1700000000000.
                    datetime = datetime * 1000;
                    String date_time = DateTime.longdateToString(datetime, "yyyy-MM-dd hh:mm:ss");
                    // The date and the time are split at the first space, and only the date part
                    // is used.
                    String[] result = date_time.split(" ");
                    if (timeOption == 1) {
                        putHashInList(childList, "dc.conf.conf_det.mod_bfore", result[0]);
                    } else if (timeOption == 2) {
                        putHashInList(childList, "dc.conf.conf_det.mod_after", result[0]);
                    } else if (timeOption == 3) {
                        putHashInList(childList, "dc.conf.conf_det.mod_on", result[0]);
                    }
                } else if (timeOption == 4) {
                    Long dateStarttime = (Long) fileFolderOptionRow.get("FILE_CHANGED_START_TIME");
                    dateStarttime = dateStarttime * 1000;
                    String date_time = DateTime.longdateToString(dateStarttime, "yyyy-MM-dd hh:mm:ss");
                    String[] result = date_time.split(" ");
                    long dateEndtime = (Long) fileFolderOptionRow.get("FILE_CHANGED_END_TIME");
                    dateEndtime = dateEndtime * 1000;
                    String date_time1 = DateTime.longdateToString(dateEndtime, "yyyy-MM-dd hh:mm:ss");
                    String[] result1 = date_time1.split(" ");
                    putHashInList(childList, "dc.conf.conf_det.mod_btw", I18N.getMsg("dc.common.FROM") + " : " + result[0]
                            + ",\n" + I18N.getMsg("dc.common.TO") + " : " + result1[0]);
                }
                int creatOption = (Integer) fileFolderOptionRow.get("CREATE_TIME_CRI_TYPE");
                if (creatOption == 1 || creatOption == 2 || creatOption == 3) {
                    long datetime = (Long) fileFolderOptionRow.get("FILE_CREATED_TIME");
                    datetime = datetime * 1000;
                    String date_time = DateTime.longdateToString(datetime, "yyyy-MM-dd hh:mm:ss");
                    String[] result = date_time.split(" ");
                    if (creatOption == 1) {
                        putHashInList(childList, "dc.conf.file_fol_det.created_bfor", result[0]);
                    } else if (creatOption == 2) {
                        putHashInList(childList, "dc.conf.file_fol_det.created_after", result[0]);
                    } else if (creatOption == 3) {
                        putHashInList(childList, "dc.common.CREATED_ON", result[0]);
                    }
                } else if (creatOption == 4) {
                    Long dateStarttime = (Long) fileFolderOptionRow.get("FILE_CREATED_START_TIME");
                    dateStarttime = dateStarttime * 1000;
                    String date_time = DateTime.longdateToString(dateStarttime, "yyyy-MM-dd hh:mm:ss");
                    String[] result = date_time.split(" ");
                    long dateEndtime = (Long) fileFolderOptionRow.get("FILE_CREATED_END_TIME");
                    dateEndtime = dateEndtime * 1000;
                    String date_time1 = DateTime.longdateToString(dateEndtime, "yyyy-MM-dd hh:mm:ss");
                    String[] result1 = date_time1.split(" ");
                    putHashInList(childList, "dc.conf.file_fol_det.created_btween", I18N.getMsg("dc.common.FROM") + " : "
                            + result[0] + I18N.getMsg("dc.common.TO") + " : " + result1[0]);
                }
                int accessOption = (Integer) fileFolderOptionRow.get("ACCESS_TIME_CRI_TYPE");
                if (accessOption == 1 || accessOption == 2 || accessOption == 3) {
                    long datetime = (Long) fileFolderOptionRow.get("FILE_ACCESS_TIME");
                    datetime = datetime * 1000;
                    String date_time = DateTime.longdateToString(datetime, "yyyy-MM-dd hh:mm:ss");
                    String[] result = date_time.split(" ");
                    if (accessOption == 1) {
                        putHashInList(childList, "dc.conf.file_fol_det.acces_bfor", result[0]);
                    } else if (accessOption == 2) {
                        putHashInList(childList, "dc.conf.file_fol_det.acces_after", result[0]);
                    } else if (accessOption == 3) {
                        putHashInList(childList, "dc.conf.file_fol_det.acces_on", result[0]);
                    }
                } else if (accessOption == 4) {
                    Long dateStarttime = (Long) fileFolderOptionRow.get("FILE_ACCESS_START_TIME");
                    dateStarttime = dateStarttime * 1000;
                    String date_time = DateTime.longdateToString(dateStarttime, "yyyy-MM-dd hh:mm:ss");
                    String[] result = date_time.split(" ");
                    long dateEndtime = (Long) fileFolderOptionRow.get("FILE_ACCESS_END_TIME");
                    dateEndtime = dateEndtime * 1000;
                    String date_time1 = DateTime.longdateToString(dateEndtime, "yyyy-MM-dd hh:mm:ss");
                    String[] result1 = date_time1.split(" ");
                    putHashInList(childList, "dc.conf.file_fol_det.acces_bween", I18N.getMsg("dc.common.FROM") + " : "
                            + result[0] + I18N.getMsg("dc.common.TO") + ": " + result1[0]);
                }
            }
        } catch (Exception ex) {
            out.log(Level.WARNING, "Exception in updateFFConfigMoreOptionParams:", ex);
        }
    }

    public static final boolean isSet(int typeArg, int preDefinedType) {
        // True only when every bit of preDefinedType is also set in typeArg. For example, typeArg
        // 6 with preDefinedType 2 is true, but with 3 it is false because bit 0 is clear. A
        // preDefinedType of 0 always gives true.
        return ((typeArg & preDefinedType) == preDefinedType);
    }

    private static String userMgmtAdvance(int value) {
        // Anything other than 2 or 3 is reported with the true key.
        String advsettings = "dc.conf.usrmgm_det.true";
        try {
            int settings = value;
            if (settings == 2) {
                advsettings = "dc.conf.usrmgm_det.false";
            } else if (settings == 3) {
                advsettings = "dc.conf.usrmgmt.no_changes_made";
            }
        } catch (Exception ex) {
            out.log(Level.WARNING, "Exception in getConfigDetails:", ex);
        }
        return advsettings;
    }

    public static String getRegistryAction(int action) {
        // Returns a message key, not translated text. Actions outside 1 to 4 give an empty string.
        String regaction = "";
        if (action == 1) {
            regaction = "dc.conf.regconf.add_key";
        } else if (action == 2) {
            regaction = "dc.conf.regconf.write_val";
        } else if (action == 3) {
            regaction = "dc.conf.regconf.del_key";
        } else if (action == 4) {
            regaction = "dc.conf.regconf.del_val";
        }
        return regaction;
    }

    /**
     * Returns a message key, so the caller must still translate it.
     */
    private static String getBooleanString(boolean value) {
        if (value) {
            return "dc.common.YES";
        } else {
            return "dc.common.NO";
        }
    }

    private static String getPowerMgmtString(int value) {
        // The value is a timeout in seconds, for example 2700 is 45 minutes, and 0 means never. A
        // value not in this list gives an empty string.
        String displayName = "";
        try {
            int settings = value;
            if (settings == 60) {
                displayName = I18N.getMsg("dc.conf.pwrconfig.aft_1min");
            } else if (settings == 120) {
                displayName = I18N.getMsg("dc.conf.pwrconfig.aft_2min");
            } else if (settings == 180) {
                displayName = I18N.getMsg("dc.conf.pwrconfig.aft_3min");
            } else if (settings == 300) {
                displayName = I18N.getMsg("dc.conf.pwrconfig.aft_5min");
            } else if (settings == 600) {
                displayName = I18N.getMsg("dc.conf.pwrconfig.aft_10min");
            } else if (settings == 900) {
                displayName = I18N.getMsg("dc.conf.pwrconfig.aft_15min");
            } else if (settings == 1200) {
                displayName = I18N.getMsg("dc.conf.pwrconfig.aft_20min");
            } else if (settings == 1500) {
                displayName = I18N.getMsg("dc.conf.pwrconfig.aft_25min");
            } else if (settings == 1800) {
                displayName = I18N.getMsg("dc.conf.pwrconfig.aft_30min");
            } else if (settings == 2700) {
                displayName = I18N.getMsg("dc.conf.pwrconfig.aft_45min");
            } else if (settings == 3600) {
                displayName = I18N.getMsg("dc.conf.pwrconfig.aft_1hr");
            } else if (settings == 7200) {
                displayName = I18N.getMsg("dc.conf.pwrconfig.aft_2hr");
            } else if (settings == 10800) {
                displayName = I18N.getMsg("dc.conf.pwrconfig.aft_3hr");
            } else if (settings == 14400) {
                displayName = I18N.getMsg("dc.conf.pwrconfig.aft_4hr");
            } else if (settings == 18000) {
                displayName = I18N.getMsg("dc.conf.pwrconfig.aft_5hr");
            } else if (settings == 0) {
                displayName = I18N.getMsg("dc.common.NEVER");
            }
        } catch (Exception ex) {
            out.log(Level.WARNING, "Exception in getPowerMgmtString:", ex);
        }
        return displayName;
    }

    public static String supportedBrowsersValue(Properties props, Boolean apply_ie, Boolean apply_gc, Boolean apply_ff,
            Boolean apply_eg) {
        String applyTo = "";
        try {
            // A browser is listed only when both the stored flag and the matching apply flag are
            // true. Names are joined with ", " in the fixed order IE, Chrome, Firefox, Edge. A
            // missing property or null flag fails the unboxing, and only the names gathered so far
            // are returned.
            if ((Boolean) props.get("IE") && apply_ie) {
                // The separator goes only between names, so no leading comma appears.
                if (!applyTo.equals("")) {
                    applyTo = applyTo + ", ";
                }
                applyTo = applyTo + I18N.getMsg("dc.common.INTERNET_EXPLORER");
            }
            if ((Boolean) props.get("GC") && apply_gc) {
                if (!applyTo.equals("")) {
                    applyTo = applyTo + ", ";
                }
                applyTo = applyTo + I18N.getMsg("dc.conf.browse.google_chrome");
            }
            if ((Boolean) props.get("FF") && apply_ff) {
                if (!applyTo.equals("")) {
                    applyTo = applyTo + ", ";
                }
                applyTo = applyTo + I18N.getMsg("dc.conf.browse.firefox");
            }
            if ((Boolean) props.get("EG") && apply_eg) {
                if (!applyTo.equals("")) {
                    applyTo = applyTo + ", ";
                }
                applyTo = applyTo + I18N.getMsg("dc.conf.browse.edge");
            }
        } catch (Exception ex) {
            out.log(Level.WARNING, "Exception in supportedBrowsersValue:", ex);
        }
        return applyTo;
    }

    private static String getPowerMgmt(int value) {
        // Values 0 to 4 select an action; any other value gives an empty string.
        String displayName = "";
        try {
            int settings = value;
            if (settings == 0) {
                displayName = I18N.getMsg("dc.conf.pwrconfig.do_nothing");
            } else if (settings == 1) {
                displayName = I18N.getMsg("dc.conf.pwrconfig.sleep");
            } else if (settings == 2) {
                displayName = I18N.getMsg("dc.common.SHUTDOWN");
            } else if (settings == 3) {
                displayName = I18N.getMsg("dc.conf.pwrconfig.ask_wat_to_do");
            } else if (settings == 4) {
                displayName = I18N.getMsg("dc.common.HIBERNATE");
            }
        } catch (Exception ex) {
            out.log(Level.WARNING, "Exception in getPowerMgmtString:", ex);
        }
        return displayName;
    }
    
    // Maps filter object type ids to their labels.
    private static Hashtable getFilterObjectLabel()
    {
        // A new table is built on every call. Keys are boxed Integers, so lookups with a Long will
        // not match. Both 17 and 52 map to Branch.
        Hashtable labelHash = new Hashtable();
        labelHash.put(1, "Domain");
        labelHash.put(4, "Group");
        labelHash.put(3, "OU");
        labelHash.put(7, "User");
        labelHash.put(8, "IP");
        labelHash.put(18,"IPRange");
        labelHash.put(9, "Computer");
        labelHash.put(16, "CustomGroup");
        labelHash.put(17, "Branch");
        labelHash.put(52,"Branch");
        return labelHash;
    }
    private static Properties getDevicesStatusProps(String enableList,String disableList,String noChangeList) throws Exception {
        Properties props = new Properties();
        try {
            // Splitting an empty list yields one empty id, so an empty-string key is still added.
            // A null list throws here, is logged, and leaves the map empty.
            String[] enableArr = enableList.split(",");
            String[] disableArr = disableList.split(",");
            String[] nochangeArr = noChangeList.split(",");
            
            // The loops run in a fixed order and later puts replace earlier ones. An id listed as
            // both enabled and disabled ends up blocked, and an id in the no-change list wins over
            // both.
            for(int i =0; i < enableArr.length; i++){
                props.put(enableArr[i],I18N.getMsg("dc.usbreport.unblocked_status"));
            }
            for(int i =0; i < disableArr.length; i++){
                props.put(disableArr[i],I18N.getMsg("dc.usbreport.blocked_status"));
            }
            for(int i =0; i < nochangeArr.length; i++){
                props.put(nochangeArr[i],I18N.getMsg("dc.usbreport.nochange_status"));
            }
        } catch (Exception ex) {
            out.log(Level.WARNING, "Exception in getDevicesStatusProps:", ex);
        }
        return props;
    }

    public static String getI18NKeyValue(String msgKey) throws Exception
    {
        String msgValue = I18N.getMsg(msgKey);
        // A message lookup that returns its own key, ignoring case, is treated as having no
        // translation. The text is then looked up again in the locale taken from the user's
        // session.
        if(msgKey.equalsIgnoreCase(msgValue))
        {
            Locale locale = I18NUtil.getUserLocaleFromSession();
            msgValue = I18NUtil.getJSMsgFromLocale(locale, msgKey);
        }
        return msgValue;
    }
}
