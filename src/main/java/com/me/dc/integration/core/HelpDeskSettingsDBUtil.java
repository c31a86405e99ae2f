/*
 * Reads and writes a customer's help desk configuration through the persistence layer: the
 * HelpDeskSettings row, the HELP_DESK email address rows, and a list of help desk mail entries
 * (called tickets here) with a display order. Most methods map a customer to a settings ID with
 * AgentSettingsUtil.getSettingsIDForCust and use it as the key. When customerId is null, ticket
 * methods work on HelpDeskMailProps; otherwise they work on HelpDeskMailToCustRel filtered by that
 * settings ID. A successful add, a delete, a subject edit and a shift each end by calling
 * getQuery1. getQuery1 rereads the list, stamps TrayLastModifiedTime and regenerates agent
 * metadata.
 */
package com.me.dc.integration.core;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.admin.DCLicenseHandler;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.util.AgentSettingsUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.admin.SettingsUtil;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.mailmanager.MailerUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

/**
 * Holds no instance state. The non-static methods read nothing from this, so any instance from
 * getInstance behaves the same.
 */
public class HelpDeskSettingsDBUtil {
    
    protected static Logger logger = Logger.getLogger(IntegrationDBUtil.class.getName());

    private HelpDeskSettingsDBUtil() {
    }

    /**
     * Builds a new object on every call rather than caching one.
     */
    public static HelpDeskSettingsDBUtil getInstance() {
        return new HelpDeskSettingsDBUtil();
    }

    /**
     * Loads Collection joined to CollectionTemplate on COLLECTION_ID, filtered by COLLECTION_NAME
     * against coll_name. Every exception is logged and swallowed, so the result is null on failure
     * and callers must check for it before use.
     */
    public DataObject getTemplateDO(String coll_name) {
        DataObject resultDO = null;
        try {
            String[] colsTobeCriterion = {"COLLECTION_ID"};
            String baseTableName = "Collection";
            Table baseTable = Table.getTable(baseTableName);
            SelectQuery query = new SelectQueryImpl(baseTable);
            // The same one-element array serves as both source and target join columns, so both
            // tables are matched on their COLLECTION_ID.
            query.addJoin(new Join(baseTableName, "CollectionTemplate", colsTobeCriterion, colsTobeCriterion, 2));
            Column resCol = Column.getColumn("Collection", "COLLECTION_NAME");
            Criteria cri = new Criteria(resCol, coll_name, 0);
            query.setCriteria(cri);
            // A null table name with "*" asks for all columns rather than one table's, unlike
            // getHelpDeskSettingsDO, which names HelpDeskSettings.
            query.addSelectColumn(new Column(null, "*"));
            resultDO = SyMUtil.getPersistence().get(query);
        } catch (DataAccessException exp) {
            logger.log(Level.WARNING, "DataAccessException while viewing collection...", exp);
        } catch (Exception exp) {
            logger.log(Level.WARNING, "Exception while viewing collection...", exp);
        }
        return resultDO;
    }

    /**
     * Maps the customer to its settings ID, loads the matching HelpDeskSettings rows, and copies
     * the first row into a Properties keyed by column name. With no stored row, the result is an
     * empty Properties, not null, so callers can read keys without a null check.
     */
    public static Properties getHelpDeskSettings(Long customerId) throws SyMException {
        logger.log(Level.INFO, "Inside getHelpDeskSettings for customerId : " + customerId);
        Properties props = new Properties();
        try {
            
            Long settingsId = AgentSettingsUtil.getSettingsIDForCust(customerId);
            
            Criteria criteria = new Criteria(Column.getColumn("HelpDeskSettings", "SETTINGS_ID"), settingsId, 0);

            DataObject dataObject = getHelpDeskSettingsDO(criteria);

            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("HelpDeskSettings");
                if (row != null) {
                    List colList = row.getColumns();
                    Iterator colIter = colList.iterator();
                    while (colIter.hasNext()) {
                        // Every column of the first row that holds a value is copied under its
                        // column name. Any failure surfaces as SyMException 1002.
                        String colName = (String) colIter.next();
                        Object colValue = row.get(colName);
                        // Properties is a Hashtable, whose put throws on a null value, so null
                        // columns are left out rather than stored.
                        if (colValue != null) {
                            props.put(colName, colValue);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while getting help desk settings from HelpDeskSettings table:", ex);
            throw new SyMException(1002, ex);
        }
        logger.log(Level.FINEST, "props : " + props);
        return props;
    }

    /**
     * Turns form values into the Properties shape that addOrUpdateHelpDeskSettings expects, then
     * saves them. Every failure is caught and only logged, including the SyMException from the
     * save and number parsing of videotype, maxAge and attachlimit, so callers get no signal that
     * nothing was written.
     */
    public static void setHelpDeskProps(String emailSuffix, String subjectPrefix, String imageType, long customerId, String enableFromAddr, String videotype, String maxAge, String attachlimit, String gdprMsg) {
        try {
            Properties helpDeskProps = new Properties();
            if (emailSuffix == null || emailSuffix.equals("")) {
                // constructHelpDeskSettingsRow writes EMAIL_SUFFIX only when it is non-empty.
                // Because of this replacement, an empty input overwrites a stored suffix with "--"
                // instead of keeping it.
                emailSuffix = "--";
            }
            if (imageType == null || imageType.equals("")) {
                imageType = "png";
            }
            helpDeskProps.setProperty("EMAIL_SUFFIX", emailSuffix);
            if (subjectPrefix != null) {
                helpDeskProps.setProperty("SUBJECT_PREFIX", subjectPrefix);
            }
            helpDeskProps.setProperty("IMAGE_TYPE", imageType);
            helpDeskProps.setProperty("ENABLE_FROM_ADDR", enableFromAddr);
            // Stored with put as a boxed long, not with setProperty. addOrUpdateHelpDeskSettings
            // casts it back to Long, and getProperty would return null for a non-String value.
            helpDeskProps.put("CUSTOMER_ID", customerId);
            // VIDEO_TYPE, MAX_LIMIT and ATTACH_LIMIT stay as strings. constructHelpDeskSettingsRow
            // reads them with getProperty and Integer.valueOf, so they must be integer text; for
            // example, "30" is stored as 30.
            helpDeskProps.put("VIDEO_TYPE", videotype); //No I18N
            helpDeskProps.put("MAX_LIMIT", maxAge);
            helpDeskProps.put("ATTACH_LIMIT", attachlimit);
            if (gdprMsg != null) {
                helpDeskProps.put("DISCLAIMER_INFO", gdprMsg);
            }
            addOrUpdateHelpDeskSettings(helpDeskProps);
            logger.log(Level.INFO, "Successfully saved the help desk settings in HelpDeskSettingsAction");
        } catch (Exception e) {
            logger.log(Level.WARNING, "Problem while setting Help Desk Property", e);
        }
    }

    /**
     * Creates or updates the single HelpDeskSettings row for the customer's settings ID. props
     * must carry CUSTOMER_ID as a Long. When no row matches, a new row is filled and added;
     * otherwise the first matching row is overwritten field by field and updated. Any failure is
     * rethrown as SyMException 1002 carrying the cause's message.
     */
    public static void addOrUpdateHelpDeskSettings(Properties props) throws SyMException {
        String sourceMethod = "addOrUpdateHelpDeskSettings";
        try {
            Long customerId = (Long) props.get("CUSTOMER_ID");
            Long settingsId = AgentSettingsUtil.getSettingsIDForCust(customerId);
            // props is the caller's object. After this method returns, it also holds SETTINGS_ID
            // and, when a suffix was given, the masked EMAIL_SUFFIX. SETTINGS_ID must be set
            // before the row is built so that a new row gets its key.
            props.put("SETTINGS_ID", settingsId);
            Criteria criteria = new Criteria(Column.getColumn("HelpDeskSettings", "SETTINGS_ID"), settingsId, 0); //No I18N
            DataObject dataObject = getHelpDeskSettingsDO(criteria);
            Row helpDeskSettingsRow = null;
            if (dataObject.isEmpty()) {
                helpDeskSettingsRow = new Row("HelpDeskSettings"); //No I18N
                helpDeskSettingsRow = constructHelpDeskSettingsRow(helpDeskSettingsRow, props);
                dataObject.addRow(helpDeskSettingsRow);
                SyMUtil.getPersistence().add(dataObject);
            } else {
                helpDeskSettingsRow = dataObject.getFirstRow("HelpDeskSettings"); //No I18N
                helpDeskSettingsRow = constructHelpDeskSettingsRow(helpDeskSettingsRow, props);
                dataObject.updateRow(helpDeskSettingsRow);
                SyMUtil.getPersistence().update(dataObject);
            }
            // IMAGE_TYPE is read back from the row, not from props. When props has no IMAGE_TYPE
            // during an update, the stored value is what reaches the SettingsUtil cache.
            updateChacheImageType(customerId, ((String) helpDeskSettingsRow.get("IMAGE_TYPE"))); //No I18N
            // Masking happens after the database write, so the stored row keeps the real suffix
            // and only the following log lines see the masked one.
            if (props.get("EMAIL_SUFFIX") != null) {
                MailerUtils.getInstance();
                props.put("EMAIL_SUFFIX", MailerUtils.getMaskedEmailId(props.get("EMAIL_SUFFIX").toString())); //No I18N
            }
            logger.log(Level.INFO, "HelpDeskSettings row updated successfully for the given props: " + props); //No I18N
            logger.log(Level.INFO, "successfully for the given props: " + props); //No I18N
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Caught exception while add/update of agent settings. Given props: " + props, ex); //No I18N
            throw new SyMException(1002, ex.getMessage(), ex);
        }
    }
    
    
    /**
     * Passes the new image type straight to SettingsUtil so its cached value matches the saved
     * row.
     */
    public static void updateChacheImageType(Long customerId, String newImageType){
        SettingsUtil.updateChacheImageType(customerId, newImageType);
    }

    /**
     * Copies props onto the given row and returns that same row. Optional string fields are
     * written only when present, so on an update an absent key keeps the stored column.
     * VIDEO_TYPE, MAX_LIMIT and ATTACH_LIMIT are required: a missing or non-numeric value throws
     * NumberFormatException, which addOrUpdateHelpDeskSettings turns into SyMException 1002.
     */
    private static Row constructHelpDeskSettingsRow(Row helpDeskSettingsRow, Properties props) throws Exception {
        String emailSuffix = props.getProperty("EMAIL_SUFFIX"); //No I18N
        if ((emailSuffix != null) && (!emailSuffix.equals(""))) {
            helpDeskSettingsRow.set("EMAIL_SUFFIX", emailSuffix); //No I18N
        }
        String subjectPrefix = props.getProperty("SUBJECT_PREFIX"); //No I18N
        if (subjectPrefix != null) {
            helpDeskSettingsRow.set("SUBJECT_PREFIX", subjectPrefix); //No I18N
        }
        Long settingsId = (Long) props.get("SETTINGS_ID"); //No I18N
        if (settingsId != null) {
            helpDeskSettingsRow.set("SETTINGS_ID", settingsId); //No I18N
        }
        String imageType = (String) props.get("IMAGE_TYPE"); //No I18N
        if (imageType != null) {
            helpDeskSettingsRow.set("IMAGE_TYPE", imageType); //No I18N
        }
        String disclaimerInfo = (String) props.get("DISCLAIMER_INFO"); //No I18N
        if (disclaimerInfo != null) {
            helpDeskSettingsRow.set("DISCLAIMER_INFO", disclaimerInfo); //No I18N
        }
        String enableFromAddr = props.getProperty("ENABLE_FROM_ADDR");
        // An empty ENABLE_FROM_ADDR is treated like an absent one and leaves the stored column as
        // it was.
        if(enableFromAddr!=null && !enableFromAddr.isEmpty()){
        helpDeskSettingsRow.set("ENABLE_FROM_ADDR", enableFromAddr);
        }
        // The parsed int is boxed again before it is set; for example, "12" becomes Integer 12 in
        // the row.
        int videoType = Integer.valueOf(props.getProperty("VIDEO_TYPE"));
        helpDeskSettingsRow.set("VIDEO_TYPE", Integer.valueOf(videoType));//No I18N
        
        int video_max_age = Integer.valueOf(props.getProperty("MAX_LIMIT"));
        helpDeskSettingsRow.set("MAX_LIMIT", Integer.valueOf(video_max_age));//No I18N
        int attach_limit = Integer.valueOf(props.getProperty("ATTACH_LIMIT"));
        helpDeskSettingsRow.set("ATTACH_LIMIT", Integer.valueOf(attach_limit));//No I18N
        return helpDeskSettingsRow;
    }
    
        /**
         * Creates or updates the HELP_DESK EMailAddr row linked to the customer through
         * EMailAddrToCustRel. Any failure is logged with a masked address and rethrown as
         * SyMException 1002.
         */
        public static void saveHelpDeskEmailAddrToCust(String emailAddr, boolean showHelpDesk, Long customerId) throws SyMException {
        String sourceMethod = "saveHelpDeskEmailAddr";
        MailerUtils.getInstance();
        try {
            Criteria criteria = new Criteria(Column.getColumn("EMailAddr", "MODULE"), "HELP_DESK", 0, false);//NO I18N
            Criteria custCrit = new Criteria(Column.getColumn("EMailAddrToCustRel", "CUSTOMER_ID"), customerId, 0);//NO I18N
            criteria = criteria.and(custCrit);
            DataObject emailDO = getEmailDO(criteria);
            // With no existing row, an insert happens only for a non-empty address. Otherwise
            // nothing is written, and a later call with an address creates the rows.
            if (emailDO.isEmpty()) {
                if (emailAddr != null && !emailAddr.equals("")) {
                    Row row = new Row("EMailAddr"); //No I18N
                    row.set("EMAIL_ADDR", emailAddr); //No I18N
                    row.set("MODULE", "HELP_DESK"); //No I18N
                    row.set("SEND_MAIL", showHelpDesk);
                    emailDO.addRow(row);

                    Row crow = new Row("EMailAddrToCustRel"); //NO I18N
                    // The link row takes the EMAIL_ADDR_ID the new row holds before saving. Both
                    // rows sit in one DataObject and are saved by a single add call.
                    crow.set("EMAIL_ADDR_ID", row.get("EMAIL_ADDR_ID")); //NO I18N
                    crow.set("CUSTOMER_ID", customerId);
                    emailDO.addRow(crow);
                    SyMUtil.getPersistence().add(emailDO);
                } else {
                    logger.log(Level.INFO, "EMailAddr table entry is not added for the module: {0} for emailID : {1}", new Object[]{"HELP_DESK", MailerUtils.getMaskedEmailId(emailAddr)});
                }
            } else {
                // Only the first matching row is changed, even when the criteria match several.
                Row availRow = emailDO.getFirstRow("EMailAddr");
                if (emailAddr != null && !emailAddr.equals("")) {
                    availRow.set("EMAIL_ADDR", emailAddr);
                }
                // SEND_MAIL is always set from showHelpDesk, while the address changes only for a
                // non-empty value. Passing "" therefore toggles sending without clearing the
                // stored address.
                availRow.set("SEND_MAIL", showHelpDesk);
                emailDO.updateRow(availRow);
                SyMUtil.getPersistence().update(emailDO);
            }
            logger.log(Level.INFO, "EMailAddr table updated successfully for the module: {0} for emailID : {1}", new Object[]{"HELP_DESK", MailerUtils.getMaskedEmailId(emailAddr)});
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Caught exception while saving email address in the EMailAddr table. Given emailAddr: {0} module : {1} {2}", new Object[]{MailerUtils.getMaskedEmailId(emailAddr), "HELP_DESK", ex}); //No I18N
            throw new SyMException(1002, ex.getMessage(), ex);
        }
    }

    /**
     * Returns every EMAIL_ADDR for the module, joined with commas in the order the DataObject
     * yields them, or null when none match. For example, rows A and B give "A,B". With customerId
     * null, no customer filter is added, but getEmailDO still joins EMailAddrToCustRel.
     */
    public static String getEmailAddress(String moduleName, Long customerId) throws SyMException {
        logger.log(Level.INFO, "Inside getEmailAddress, moduleName : " + moduleName + " customerId : " + customerId);
        String emailAddr = null;
        try {
            Criteria criteria = new Criteria(Column.getColumn("EMailAddr", "MODULE"), moduleName, 0, false);
            if (customerId != null) {
                Criteria custCrit = new Criteria(Column.getColumn("EMailAddrToCustRel", "CUSTOMER_ID"), customerId, 0);
                criteria = criteria.and(custCrit);
            }
            DataObject emailDetails = getEmailDO(criteria);
            if (!emailDetails.isEmpty()) {
                Iterator it = emailDetails.getRows("EMailAddr");
                while(it.hasNext()){
                    Row row = (Row) it.next();
                    String email=(String) row.get("EMAIL_ADDR");
                    if (emailAddr==null) {
                         emailAddr = email;
                    }else{
                        emailAddr             = emailAddr + "," + email;
                    }
                }
            }
            return emailAddr;
        } catch (DataAccessException ex) {
            logger.log(Level.WARNING, "DataAccessException while getting Email Address for module " + moduleName, ex);
            throw new SyMException(1001, ex);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while getting Email Address for module " + moduleName, ex);
            throw new SyMException(1002, ex);
        }

    }

    /**
     * Loads EMailAddr joined to EMailAddrToCustRel on EMAIL_ADDR_ID with all columns, so the
     * criteria may reference columns of either table. Both email methods above filter on
     * EMailAddrToCustRel.CUSTOMER_ID through this join. Any failure becomes SyMException 1002.
     */
    public static DataObject getEmailDO(Criteria criteria) throws SyMException {

        try {
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("EMailAddr"));//NO I18N
            Join join = new Join("EMailAddr", "EMailAddrToCustRel", new String[]{"EMAIL_ADDR_ID"}, new String[]{"EMAIL_ADDR_ID"}, 2);//NO I18N
            sq.addJoin(join);
            sq.addSelectColumn(new Column(null, "*"));//NO I18N
            sq.setCriteria(criteria);
            DataObject emailDO = SyMUtil.getPersistence().get(sq);
            return emailDO;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while getting EMailAddr DO :", ex);
            throw new SyMException(1002, ex);
        }
    }
    
     /**
      * Selects only HelpDeskSettings columns under the given criteria. Exceptions propagate so
      * that each caller can log and wrap them in its own way.
      */
     private static DataObject getHelpDeskSettingsDO(Criteria criteria) throws Exception {
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("HelpDeskSettings")); //No I18N
        query.addSelectColumn(new Column("HelpDeskSettings", "*")); //No I18N
        query.setCriteria(criteria);

        DataObject dataObject = SyMUtil.getPersistence().get(query);
        return dataObject;
    }

       /**
        * Saves SHOW_SEND_REQ_MENU for the customer as "true" or "false". When the help desk is
        * turned on while the stored tray icon flag is false, it also turns on the tray icon,
        * config menu and welcome message. Returns a localized success message, or "" if anything
        * fails, since exceptions are only logged.
        */
       public static String updateAgentSettings(long customerId, boolean showHelpDesk)  {
        String helpDeskMsg = "";

        try {
            Properties agentProps = new Properties();
            agentProps.put("CUSTOMER_ID", customerId);
            agentProps.setProperty("SHOW_SEND_REQ_MENU", String.valueOf(showHelpDesk));
            Boolean showAgentTrayIcon = null;
            Properties agentSettings = AgentSettingsUtil.getAgentSettings(customerId);
            if (agentSettings != null) {
                showAgentTrayIcon = (Boolean)agentSettings.get("SHOW_AGENT_TRAYICON");
                // Case check: a stored false with showHelpDesk true switches the tray on. A stored
                // true, or showHelpDesk false, changes only the menu flag.
                if (showAgentTrayIcon==false && showHelpDesk==true) {
                    agentProps.setProperty("SHOW_AGENT_TRAYICON", "true");
                    agentProps.setProperty("SHOW_CONFIG_MENU", "true");
                    agentProps.setProperty("SHOW_WELCOME_MESSAGE", "true");
                    DCLicenseHandler dclh = DCLicenseHandler.getInstance();
                    String productType          = dclh.getProductType();
                    // The returned Properties replaces agentProps, so whatever
                    // getAgentTrayIconSettings returns for the product type is what gets saved.
                    agentProps = AgentSettingsUtil.getAgentTrayIconSettings(productType, agentProps);
                }
            }
            AgentSettingsUtil.addOrUpdateAgentSettings(agentProps);
            logger.log(Level.INFO, "Successfully saved the agent settings in HelpDeskSettingsAction");
            helpDeskMsg = I18N.getMsg("dc.admin.Helpdesk.Help_desk_updated_success", new Object[0]);
            // showAgentTrayIcon stays null when the customer has no agent settings, and then the
            // tray notice is not appended.
            if (showAgentTrayIcon != null) {
                if (showAgentTrayIcon==false && showHelpDesk) {

                    helpDeskMsg += I18N.getMsg("dc.admin.Helpdesk.Agent_tray_icon_displayed", new Object[0]);
                }
            }


        } catch (Exception e) {
            logger.log(Level.WARNING, "Problem while setting HElp Desk Property", e);

        }
        return helpDeskMsg;
    }
       
       /**
        * Adds a help desk mail entry and rejects a subject that already exists in the same scope.
        * The scope is the global table when customerId is null, otherwise the customer's settings.
        * Returns "status" plus, when the follow-up lookup finds a row, its "id" and "order" as
        * strings. Exceptions propagate to the caller.
        */
       public Hashtable addTicket(String newsubject, String newcontent, Long customerId) throws Exception{ 
        Hashtable status = new Hashtable();
        logger.log(Level.INFO, "customerId : "+customerId);
        Long settingsId = null;
        String responseText= "Added Successfully";
        int neworder=0;
        Persistence per = (Persistence) BeanUtil.lookup("Persistence");//No I18N
          String tblName = "HelpDeskMailProps";
          Criteria cri = new Criteria(Column.getColumn("HelpDeskMailProps", "SUBJECT"), newsubject, 0, false);//No I18N
          if(customerId != null){
                tblName = "HelpDeskMailToCustRel";
                settingsId = AgentSettingsUtil.getSettingsIDForCust(customerId);
                cri = new Criteria(Column.getColumn("HelpDeskMailToCustRel", "SUBJECT"), newsubject, 0, false);//No I18N
                Criteria settingsCrit = new Criteria(Column.getColumn("HelpDeskMailToCustRel", "SETTINGS_ID"), settingsId, 0);//No I18N
                cri = cri.and(settingsCrit);
            }
            Table table = Table.getTable(tblName);//No I18N
            SelectQuery sq1 = new SelectQueryImpl(table);
            Column col1 = Column.getColumn(tblName, "HELPDESK_MAILPROPS_ID");//No I18N
            Column col2 = Column.getColumn(tblName, "SUBJECT");//No I18N
            ArrayList colList = new ArrayList();
            colList.add(col1);
            colList.add(col2);
            sq1.addSelectColumns(colList);
            sq1.setCriteria(cri);
          DataObject dobj1 = per.get(sq1);
          // A duplicate stops the insert. neworder stays 0, and the later lookup uses cri instead
          // of the order.
          if (!dobj1.isEmpty()) {
              responseText = "Subject already Exists";
              
          } else {
              SelectQuery sq2 = new SelectQueryImpl(table);
               Column col3 = Column.getColumn(tblName,"ORDER_OF_DISPLAY");//No I18N
                sq2.addSelectColumn(col3);
                sq2.addSelectColumn(col1);
                // The descending sort makes the first row the highest order. sq2 has no criteria,
                // so that maximum is taken over every row of the table.
                SortColumn sort = new SortColumn(tblName, "ORDER_OF_DISPLAY", false);//No I18N
                sq2.addSortColumn(sort);
                DataObject dobj2 =per.get(sq2);
                Iterator itr= dobj2.getRows(tblName);
               // An empty table leaves neworder at 0. Otherwise it is one above the highest; for
               // example, highest 4 gives 5.
               if (itr.hasNext()) {
                Row r1= (Row) itr.next();
                 neworder = (int)r1.get("ORDER_OF_DISPLAY")+1;
               }
              DataObject dobj = new WritableDataObject();
              Row r = new Row(tblName);//No I18N
              r.set("SUBJECT", newsubject);//No I18N
              r.set("CONTENT", newcontent);//No I18N
              r.set("ORDER_OF_DISPLAY", neworder);//No I18N
              if(customerId != null) {
                  r.set("SETTINGS_ID", settingsId);//No I18N
              }
              dobj.addRow(r);
              per.add(dobj);
              // Passes no response, so this call serves to refresh the tray timestamp and
              // regenerate agent settings after the insert.
              HelpDeskSettingsDBUtil.getQuery1(null, customerId,null);
          }
           // On a duplicate subject the existing ticket is looked up by the subject criteria.
           // The lookup by order is not limited to the customer's settings.
           Criteria criteria = new Criteria(Column.getColumn(tblName, "ORDER_OF_DISPLAY"), neworder, 0);//No I18N
           if (!dobj1.isEmpty()) {
               criteria = cri;
           }
           Persistence per1 = (Persistence) BeanUtil.lookup("Persistence");//No I18N
           // The row found here supplies the id and order returned to the caller.
           DataObject dobj = per1.get(tblName, criteria);
           if (!dobj.isEmpty()) {
             Row r2= dobj.getRow(tblName);
             status.put("id",r2.get("HELPDESK_MAILPROPS_ID").toString());
             status.put("order",r2.get("ORDER_OF_DISPLAY").toString());
           }
           status.put("status", responseText);
           return status;
    }
       
       /**
        * Deletes the entry whose HELPDESK_MAILPROPS_ID matches id, within the customer's settings
        * when customerId is given. It then refreshes through getQuery1 and returns "Deleted
        * Successfully" regardless of how many rows matched.
        */
       public String deleteTicket(Long customerId, String id) throws Exception{
        String response= "";
        logger.log(Level.INFO, "Entered into deleteTicket class");
        String tblName = "HelpDeskMailProps";
        if (customerId != null) {
            tblName = "HelpDeskMailToCustRel";
        }
        Criteria cri = new Criteria(Column.getColumn(tblName, "HELPDESK_MAILPROPS_ID"), id, 0);
        // The customer filter must target the same table as the id criteria, because
        // restrictToCustomerSettings adds SETTINGS_ID of tblName.
        cri = restrictToCustomerSettings(cri, tblName, customerId);
        Persistence per = (Persistence) BeanUtil.lookup("Persistence");
        per.delete(cri);
        logger.log(Level.INFO, "Deleted ticketId : "+id+" for customerId : "+customerId);
        HelpDeskSettingsDBUtil.getQuery1(null, customerId,null);
        response = "Deleted Successfully";    
        return response;

       } 
       
    /**
     * Works in two modes chosen by newsubject. A non-null subject updates SUBJECT and CONTENT of
     * the matching entry and echoes both back. A null subject reads the entry and returns its
     * stored subject and content, or an empty Hashtable when none is found.
     */
    public Hashtable editTicket(Long customerId, String newsubject, String newcontent, String ticketId) throws Exception{
        logger.log(Level.INFO, "Entered into editTicket class");
        logger.log(Level.INFO, "customerId : "+customerId);
        Hashtable editResponse = new Hashtable();
        String tblName = "HelpDeskMailProps";
        if (customerId != null) {
            tblName = "HelpDeskMailToCustRel";
        }
        
        if (newsubject != null) {
            // The update path parses ticketId as a long, so non-numeric text throws
            // NumberFormatException out of this method.
            Long actualid = Long.parseLong(ticketId);
            Criteria cri = new Criteria(Column.getColumn(tblName, "HELPDESK_MAILPROPS_ID"), actualid, 0);
            cri = restrictToCustomerSettings(cri, tblName, customerId);
            Persistence per = (Persistence) BeanUtil.lookup("Persistence");
            UpdateQuery update1 = new UpdateQueryImpl(tblName);
            update1.setCriteria(cri);
            update1.setUpdateColumn("SUBJECT", newsubject);
            update1.setUpdateColumn("CONTENT", newcontent);
            per.update(update1);
            HelpDeskSettingsDBUtil.getQuery1(null,customerId, null);
            editResponse.put("subject", newsubject);
            editResponse.put("content", newcontent);
        } else {
            Criteria crit = new Criteria(Column.getColumn(tblName, "HELPDESK_MAILPROPS_ID"), ticketId, 0);//No I18N
            crit = restrictToCustomerSettings(crit, tblName, customerId);
            Persistence per1 = (Persistence) BeanUtil.lookup("Persistence");
            DataObject dobj1 = per1.get(tblName, crit);
            if (!dobj1.isEmpty()) {
                Row r2 = dobj1.getRow(tblName);
                editResponse.put("subject", r2.get("SUBJECT"));
                editResponse.put("content",  r2.get("CONTENT"));
            }

        }
       return editResponse;

    }
       
    /**
     * Sets ORDER_OF_DISPLAY of one entry, scoped like the other ticket methods. It does not call
     * getQuery1, so tray metadata is not refreshed here.
     */
    public void updateTicketUsingOrder(String newsubject, String newcontent, int orderID, Long customerId, Long ticketID) throws Exception{
        String tblName = "HelpDeskMailProps";
        if (customerId != null) {
            tblName = "HelpDeskMailToCustRel";
        }
        Criteria cri = new Criteria(Column.getColumn(tblName, "HELPDESK_MAILPROPS_ID"), ticketID, 0);
        cri = restrictToCustomerSettings(cri, tblName, customerId);
        Persistence per = (Persistence) BeanUtil.lookup("Persistence");
        UpdateQuery update1 = new UpdateQueryImpl(tblName);
        update1.setCriteria(cri);
        update1.setUpdateColumn("ORDER_OF_DISPLAY", orderID);
        per.update(update1);
    }
    
     /**
      * Writes the given orders to the two ids exactly as passed. To swap positions 2 and 3, a
      * caller passes (id1, 3, id2, 2). The list and metadata are refreshed once, after both
      * writes.
      */
     public void shiftTicket(Long id1, int order1, Long id2, int order2, Long customerId)
            throws Exception {
         logger.log(Level.INFO, "customerId : "+customerId);
        update(id1, order1,customerId);
        update(id2, order2,customerId);
        getQuery1(null, customerId, null);
    }
     
    /**
     * Static form of the order update. It builds the settings filter inline rather than through
     * restrictToCustomerSettings, with the same result.
     */
    public static void update(Long id, int order, Long customerId)
                throws Exception {
            Long settingsId = null;
            String tblName = "HelpDeskMailProps";
            if (customerId != null) {
                tblName = "HelpDeskMailToCustRel";
                settingsId = AgentSettingsUtil.getSettingsIDForCust(customerId);
            }
            Criteria cri = new Criteria(Column.getColumn(tblName, "HELPDESK_MAILPROPS_ID"), id, 0);
            if(customerId != null) {
                Criteria custCrit = new Criteria(Column.getColumn(tblName, "SETTINGS_ID"), settingsId, 0);
                cri = cri.and(custCrit);
            }
            Persistence per = (Persistence) BeanUtil.lookup("Persistence");//No I18N
           UpdateQuery update1 = new UpdateQueryImpl(tblName);
           update1.setCriteria(cri);
           update1.setUpdateColumn("ORDER_OF_DISPLAY", order);
           per.update(update1);
        }
       
    /**
     * ANDs a SETTINGS_ID criteria for the customer onto cri and returns cri unchanged when
     * customerId is null. This matches callers that pick the global table in that case. With a
     * customer, tblName must have a SETTINGS_ID column.
     */
    private static Criteria restrictToCustomerSettings(Criteria cri, String tblName, Long customerId) throws Exception {
        if (customerId != null) {
            Long settingsId = AgentSettingsUtil.getSettingsIDForCust(customerId);
            cri = cri.and(new Criteria(Column.getColumn(tblName, "SETTINGS_ID"), settingsId, 0));
        }
        return cri;
    }

     // Reads the ticket list, writes it to the response and refreshes the agent tray metadata.
     public static ArrayList getQuery1(HttpServletResponse response, Long customerId, String searchString) {
        // These holders are overwritten on each row; every row gets its own Properties, so no
        // values carry over between rows.
        String subject= "";
        String message= "";
        String order ="";
        String id = "";
        ArrayList list = new ArrayList();

        try {
            Long settingsId = null;
            String tblName = "HelpDeskMailProps";
            if (customerId != null) {
                tblName = "HelpDeskMailToCustRel";
                settingsId = AgentSettingsUtil.getSettingsIDForCust(customerId);
            }
            Table table = Table.getTable(tblName);
            SelectQuery sq = new SelectQueryImpl(table);
            Column col1 = Column.getColumn(tblName, "HELPDESK_MAILPROPS_ID");
            Column col2 = Column.getColumn(tblName, "SUBJECT");
            Column col3 = Column.getColumn(tblName, "CONTENT");
            Column col4 = Column.getColumn(tblName, "ORDER_OF_DISPLAY");
            ArrayList colList = new ArrayList();
            colList.add(col1);
            colList.add(col2);
            colList.add(col3);
            colList.add(col4);
            sq.addSelectColumns(colList);
            SortColumn col = new SortColumn(tblName, "ORDER_OF_DISPLAY", true);//No I18N
            sq.addSortColumn(col);
            // With customerId null, no criteria is set at all. searchString is then ignored and
            // the whole global table is read.
            Criteria cri = null;
            if (customerId != null) {
                Criteria custCrit = new Criteria(Column.getColumn(tblName, "SETTINGS_ID"), settingsId, 0);
                cri = custCrit;
                if (searchString != null && !searchString.equalsIgnoreCase("")) {//No I18N
                    // searchString narrows only SUBJECT, and only in the per-customer table.
                    Criteria searchCrit = new Criteria(new Column("HelpDeskMailToCustRel", "SUBJECT"), searchString, 12, false);//No I18N
                    cri = cri.and(searchCrit);
                }
                sq.setCriteria(cri);
            }
            Persistence per1 = (Persistence) BeanUtil.lookup("Persistence");
            DataObject d1 = per1.get(sq);
            // Rows come in ascending ORDER_OF_DISPLAY. Each becomes a Properties with ticketID,
            // subject, message and index; id and order are turned into strings.
            for (Iterator itr = (Iterator) d1.getRows(tblName); itr.hasNext();) {
                Properties TicketProps = new Properties();
                Row r1 = (Row) itr.next();
                id = r1.get("HELPDESK_MAILPROPS_ID").toString();
                subject = (String) r1.get("SUBJECT");
                message = (String) r1.get("CONTENT");
                order = r1.get("ORDER_OF_DISPLAY").toString();
                TicketProps.put("ticketID",id);
                TicketProps.put("subject",subject);
                TicketProps.put("message",message);
                TicketProps.put("index", order);
                list.add(TicketProps);
            }
            SYMClientUtil.createXMLObject("tickets", list, response);
            // Seconds since the epoch, truncated; for example, 5999 ms gives "5".
            Long startTime = new Long(System.currentTimeMillis() / 1000);
            String mdParamName = "TrayLastModifiedTime";
            String mdParamValue = startTime.toString();
            DCMetaDataUtil metaDataUtil = DCMetaDataUtil.getInstance();
            // The parameter is stored before generateMetaData reads it, and the agent settings XML
            // is regenerated for the same customerId, which may be null.
            metaDataUtil.addOrUpdateMetaDataParam(mdParamName, mdParamValue);
            metaDataUtil.generateMetaData(new String[]{"TrayLastModifiedTime"}, "SoM");
            metaDataUtil.generateAgentSettingsXML(customerId);
                                                               
        } catch (Exception ee) {
            // Only the message is logged. The list is returned with whatever rows were collected,
            // so callers such as addTicket never see a failure here.
            logger.log(Level.WARNING,"ERROR IS:" + ee.getMessage());
        }
        
        return list;
    }
    
    /**
     * When the SDP_HTR_INTEGRATION parameter is off, it reads SHOW_SEND_REQ_MENU from the first
     * AgentSettings row returned. There is no criteria or sort, so which row comes first is not
     * fixed. It returns false when the integration is on, when the table is empty, or on any
     * exception, including a null value failing the boolean unboxing.
     */
    public static boolean isHelpDeskEnabled(){
        if(!SolutionUtil.getInstance().getIntegrationParams("SDP_HTR_INTEGRATION")){
        Connection conn = null;
        DataSet ds = null;
        try{
           SelectQueryImpl query = new SelectQueryImpl(Table.getTable("AgentSettings"));
           query.addSelectColumn(new Column("AgentSettings","SHOW_SEND_REQ_MENU"));
           conn = RelationalAPI.getInstance().getConnection();
                 ds = RelationalAPI.getInstance().executeQuery(query, conn);
                if (ds.next()) {
                    // Returning here still runs the finally block, which closes the connection and
                    // then the data set.
                    return (boolean) ds.getValue("SHOW_SEND_REQ_MENU");
                }
           
        }catch(Exception e){
            logger.log(Level.SEVERE, "Exception isHelpDeskEnabled", e);
        
        }finally{
            if (conn != null) {
                        try {
                            conn.close();
                        } catch (SQLException ex) {
                            logger.log(Level.SEVERE, "Exception isHelpDeskEnabled", ex);
                        }
                    }
                    if (ds != null) {
                        try {
                            ds.close();
                        } catch (SQLException ex) {
                            logger.log(Level.SEVERE, "Exception isHelpDeskEnabled", ex);
                        }
                    }
        }    
    }
    return false;        
    }
    
    /**
     * Finds the customer that owns a per-customer entry by joining AgentSettingsToCustRel to
     * HelpDeskMailToCustRel on SETTINGS_ID. Returns null for a null ticketID, for no match, or for
     * a query error. A non-numeric ticketID throws NumberFormatException because parsing happens
     * outside the try. Entries in the global HelpDeskMailProps table are not found here.
     */
    public static Long getCustIDForTicketID(String ticketID){
        Long customerId = null;
        logger.log(Level.INFO, "Inside getCustIDForSettingsID, for SettingsId"+ticketID);
        if(ticketID!=null){
            Long ticket = Long.parseLong(ticketID);
            SelectQuery helpDeskQuery = new SelectQueryImpl(new Table("AgentSettingsToCustRel"));
            helpDeskQuery.addSelectColumns(Arrays.asList(new Column[]{new Column("AgentSettingsToCustRel","CUSTOMER_ID"), new Column("AgentSettingsToCustRel","SETTINGS_ID")}));
            helpDeskQuery.addJoin(new Join("AgentSettingsToCustRel","HelpDeskMailToCustRel",new String[]{"SETTINGS_ID"},new String[]{"SETTINGS_ID"},2));
            helpDeskQuery.setCriteria(new Criteria(new Column("HelpDeskMailToCustRel","HELPDESK_MAILPROPS_ID"),ticket,0));
            try{
                Persistence helpDeskDO = SyMUtil.getPersistence();
                DataObject CustDO=helpDeskDO.get(helpDeskQuery);
                if(!CustDO.isEmpty()){
                        // If several customers share the settings ID, only the first row's
                        // CUSTOMER_ID is used.
                        Row rowObj = CustDO.getFirstRow("AgentSettingsToCustRel");
                        customerId = (Long)rowObj.get("CUSTOMER_ID");
                }
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception while getting customerID using ticketID"+e);
            }
        }
		return customerId;
    }

}
