package com.me.devicemanagement.framework.server.alerts;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.mailmanager.MailDetails;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * Builds and sends a module's alert mails. A module's recipients are the EMailAddr rows of that
 * MODULE (name compared ignoring case) tied to the customer through EMailAddrToCustRel, or to a
 * technician's login through EMailAddrToTechRel. An EMAIL_ADDR value may hold several addresses
 * separated by commas or semicolons.
 */
public class AlertMailGeneratorUtil {

    private final Logger logger;

    public AlertMailGeneratorUtil() {
        this(Logger.getLogger("AlertsLogger"));
    }

    public AlertMailGeneratorUtil(Logger logger) {
        this.logger = logger == null ? Logger.getLogger("AlertsLogger") : logger;
    }

    /**
     * The module's EMailAddr rows of the customer, with their EMailAddrToCustRel rows; all
     * customers when customerID is null. Null when they cannot be read.
     */
    public DataObject getCustomerEMailAddressDO(Long customerID, String module) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("EMailAddr"));
            query.addJoin(new Join("EMailAddr", "EMailAddrToCustRel", new String[]{"EMAIL_ADDR_ID"}, new String[]{"EMAIL_ADDR_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("EMailAddr", "*"));
            query.addSelectColumn(Column.getColumn("EMailAddrToCustRel", "*"));
            Criteria criteria = new Criteria(Column.getColumn("EMailAddr", "MODULE"), module, QueryConstants.EQUAL, false);
            if (customerID != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("EMailAddrToCustRel", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
            }
            query.setCriteria(criteria);
            return SyMUtil.getPersistence().get(query);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Cannot read the mail addresses of module " + module + " for customer " + customerID, ex);
            return null;
        }
    }

    /**
     * The module's addresses for the customer, comma separated in row order without repeats;
     * null when none is configured.
     */
    public String getCustomerEMailAddress(Long customerID, String module) {
        return join(addresses(getCustomerEMailAddressDO(customerID, module), false));
    }

    /**
     * The module's addresses configured for the technician's login, comma separated without
     * repeats; null when none (or when loginID is null).
     */
    public String getTechnicianEMailAddress(Long loginID, String module) {
        if (loginID == null) {
            return null;
        }
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("EMailAddr"));
            query.addJoin(new Join("EMailAddr", "EMailAddrToTechRel", new String[]{"EMAIL_ADDR_ID"}, new String[]{"EMAIL_ADDR_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("EMailAddr", "*"));
            query.addSelectColumn(Column.getColumn("EMailAddrToTechRel", "*"));
            query.setCriteria(new Criteria(Column.getColumn("EMailAddr", "MODULE"), module, QueryConstants.EQUAL, false)
                    .and(new Criteria(Column.getColumn("EMailAddrToTechRel", "LOGIN_ID"), loginID, QueryConstants.EQUAL)));
            return join(addresses(SyMUtil.getPersistence().get(query), true));
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Cannot read the mail addresses of module " + module + " for login " + loginID, ex);
            return null;
        }
    }

    /** The addresses in the text (separated by commas or semicolons), trimmed, blanks dropped; empty for null. */
    public String[] getEMailAddressArray(String addresses) {
        List<String> list = new ArrayList<>();
        if (addresses != null) {
            for (String address : addresses.split("[,;]")) {
                if (!address.trim().isEmpty()) {
                    list.add(address.trim());
                }
            }
        }
        return list.toArray(new String[0]);
    }

    /** The text with each $name$ of the properties replaced by its value (a null value by ""). */
    public String expandedSubDescription(Properties prop, String text) {
        if (text == null || prop == null) {
            return text;
        }
        String expanded = text;
        for (Map.Entry<Object, Object> variable : prop.entrySet()) {
            String name = String.valueOf(variable.getKey());
            String placeholder = name.startsWith("$") && name.endsWith("$") && name.length() > 1 ? name : "$" + name + "$";
            expanded = expanded.replace(placeholder, variable.getValue() == null ? "" : String.valueOf(variable.getValue()));
        }
        return expanded;
    }

    /**
     * The description followed by a note naming where the alert comes from: "Computer:
     * $computer_name$", with "/$domain_name$" and " (Remote office: $remote_office$)" when those
     * are set, and "Detected at: $detection_time$" when set. The placeholders are left for
     * expandedSubDescription to fill. Without a computer name the description is returned as it
     * is. The alert type is not used to choose the note.
     */
    public String appendNote(String description, Long alertType, Properties prop) {
        if (prop == null || prop.get("$computer_name$") == null) {
            return description;
        }
        StringBuilder note = new StringBuilder(description == null ? "" : description);
        note.append("<br><br>Computer: $computer_name$");
        if (prop.get("$domain_name$") != null) {
            note.append("/$domain_name$");
        }
        if (prop.get("$remote_office$") != null) {
            note.append(" (Remote office: $remote_office$)");
        }
        if (prop.get("$detection_time$") != null) {
            note.append("<br>Detected at: $detection_time$");
        }
        return note.toString();
    }

    /**
     * Mails the alert. The recipients are toAddress when it names any address; otherwise the
     * module's addresses of the technician's login (when technicianID is given), otherwise the
     * module's addresses of the customer that are switched on (SEND_MAIL). ccAddress and
     * attachments (file paths) are optional; additionalParams go to the mailer unchanged. Returns
     * whether the mailer reported the mail as sent; false, with a log line, when there is no
     * recipient or the mail fails.
     */
    public boolean sendAlertMail(Long customerID, String subject, String description, String module, String toAddress,
                                 Long technicianID, String ccAddress, String[] attachments, JSONObject additionalParams) {
        String recipients = join(toList(getEMailAddressArray(toAddress)));
        if (recipients == null && technicianID != null) {
            recipients = getTechnicianEMailAddress(technicianID, module);
        }
        if (recipients == null) {
            recipients = join(addresses(getCustomerEMailAddressDO(customerID, module), true));
        }
        if (recipients == null) {
            logger.log(Level.INFO, "No recipient for the {0} alert mail of customer {1}; not sent", new Object[]{module, customerID});
            return false;
        }
        try {
            MailDetails mailDetails = new MailDetails(null, recipients);
            mailDetails.subject = subject;
            mailDetails.bodyContent = description;
            mailDetails.ccAddress = ccAddress;
            mailDetails.attachment = attachments;
            if (additionalParams != null) {
                mailDetails.additionalParams = additionalParams;
            }
            JSONObject result = ApiFactoryProvider.getMailSettingAPI().sendMail(mailDetails);
            boolean sent = result != null && result.optBoolean("Status", false);
            if (!sent) {
                logger.log(Level.WARNING, "The {0} alert mail to {1} was not sent: {2}", new Object[]{module, recipients, result == null ? null : result.optString("Error")});
            }
            return sent;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Cannot send the " + module + " alert mail to " + recipients, ex);
            return false;
        }
    }

    private List<String> addresses(DataObject dobj, boolean onlyEnabled) {
        List<String> list = new ArrayList<>();
        if (dobj == null) {
            return list;
        }
        try {
            Iterator rows = dobj.getRows("EMailAddr");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                if (onlyEnabled && Boolean.FALSE.equals(row.get("SEND_MAIL"))) {
                    continue;
                }
                list.addAll(toList(getEMailAddressArray((String) row.get("EMAIL_ADDR"))));
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Cannot read the mail address rows", ex);
        }
        return list;
    }

    private static List<String> toList(String[] array) {
        List<String> list = new ArrayList<>();
        for (String value : array) {
            list.add(value);
        }
        return list;
    }

    private static String join(List<String> addresses) {
        Set<String> unique = new LinkedHashSet<>(addresses);
        return unique.isEmpty() ? null : String.join(",", unique);
    }
}
