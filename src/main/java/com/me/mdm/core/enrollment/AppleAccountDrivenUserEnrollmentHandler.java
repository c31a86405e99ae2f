/*
 * Manages the domains through which Apple devices find this server for account-driven user
 * enrollment. Admin calls store a normalised domain list per template; a template-group id is
 * expanded to each technician's template through
 * EnrollmentTemplateHandler.getTemplateIdsForTemplateOrGroup. Verification, optionally on a daemon
 * thread, fetches each domain's well-known document and writes the outcome onto the domain row. At
 * enrollment, doPreCheckForAccountDrivenUserEnrollment checks the Managed Apple ID's domain
 * against the token's template. verifyDeviceForAccountDrivenUserEnrollment then checks the
 * device's bearer token against the enrollment request it names.
 */
package com.me.mdm.core.enrollment;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.enroll.MDMEnrollmentConstants;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.core.auth.MDMDeviceAPIKeyGenerator;
import com.me.mdm.server.enrollment.api.model.DiscoveryUrlJSONModel;
import com.me.mdm.server.enrollment.api.model.UserEnrollmentURLObjectModel;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

/**
 * Apple account-driven user enrollment (template type 13). A template lists the organisation's
 * domains (AppleUserEnrollmentTemplateDomains); a device whose user signs in with a Managed Apple
 * ID of such a domain finds this server through the domain's
 * /.well-known/com.apple.remotemanagement document, which must match the template's discovery JSON.
 * Verifying a domain fetches that document and compares it.
 */
public class AppleAccountDrivenUserEnrollmentHandler extends AdminEnrollmentHandler {

    /** A DNS domain name, e.g. example.com. */
    public static final String domainNameRegex = "^(?=.{1,253}$)((?!-)[A-Za-z0-9-]{1,63}(?<!-)\\.)+[A-Za-z]{2,63}$";

    static final String WELL_KNOWN_PATH = "/.well-known/com.apple.remotemanagement";

    public AppleAccountDrivenUserEnrollmentHandler() {
        // Type 13 is also the type doPreCheckForAccountDrivenUserEnrollment filters templates by.
        super(13);
    }

    /** The Managed Apple ID of the managed user (the user's email address); null for none. */
    public String getManagedAppleIdForManagedUser(long managedUserId) throws Exception {
        DataObject dataObject = MDMUtil.getPersistence().get("ManagedUser",
                new Criteria(Column.getColumn("ManagedUser", "MANAGED_USER_ID"), managedUserId, QueryConstants.EQUAL));
        // Gives null both when no ManagedUser row has the id and when the row's EMAIL_ADDRESS is
        // null.
        return dataObject.isEmpty() ? null : (String) dataObject.getFirstValue("ManagedUser", "EMAIL_ADDRESS");
    }

    /**
     * Makes the domains the list of the template (or of each template of the template group): new
     * domains are added unverified, domains no longer listed removed, kept ones keep their state.
     */
    public void addOrUpdateAccountDrivenUserEnrollmentDomains(List<String> domains, Long templateId, Long customerId) throws Exception {
        // Domains are trimmed and lower-cased before comparison and storage, and the LinkedHashSet
        // drops duplicates while keeping input order; e.g. [" Example.COM", "example.com"] becomes
        // [example.com]. A null list leaves the set empty, so every stored domain of the templates
        // is removed.
        Set<String> wanted = new LinkedHashSet<String>();
        if (domains != null) {
            for (String domain : domains) {
                wanted.add(domain.trim().toLowerCase(Locale.ROOT));
            }
        }
        // The same list is applied to each template the id stands for, so passing a group id
        // updates every technician's template of the group.
        for (Long id : EnrollmentTemplateHandler.getTemplateIdsForTemplateOrGroup(templateId, customerId)) {
            DataObject dataObject = MDMUtil.getPersistence().get("AppleUserEnrollmentTemplateDomains",
                    new Criteria(Column.getColumn("AppleUserEnrollmentTemplateDomains", "TEMPLATE_ID"), id, QueryConstants.EQUAL));
            Set<String> existing = new LinkedHashSet<String>();
            for (Iterator iterator = dataObject.getRows("AppleUserEnrollmentTemplateDomains"); iterator.hasNext(); ) {
                Row row = (Row) iterator.next();
                // Stored values are lower-cased for the comparison, so a row kept in another case
                // still counts as wanted and is not duplicated.
                String domain = String.valueOf(row.get("DOMAIN")).toLowerCase(Locale.ROOT);
                if (wanted.contains(domain)) {
                    existing.add(domain);
                } else {
                    // Unwanted rows are deleted one at a time straight away. Wanted rows are left
                    // untouched, so their IS_VERIFIED, LAST_VERIFIED_TIME and error columns
                    // survive the update.
                    MDMUtil.getPersistence().delete(row);
                }
            }
            DataObject newDO = MDMUtil.getPersistence().constructDataObject();
            for (String domain : wanted) {
                // Only domains not yet stored become rows, and they start unverified until
                // verifyTemplateDomains runs.
                if (!existing.contains(domain)) {
                    Row row = new Row("AppleUserEnrollmentTemplateDomains");
                    row.set("TEMPLATE_ID", id);
                    row.set("DOMAIN", domain);
                    row.set("IS_VERIFIED", false);
                    newDO.addRow(row);
                }
            }
            if (!newDO.isEmpty()) {
                MDMUtil.getPersistence().add(newDO);
            }
        }
    }

    /** Verifies the domains of the template (or template group) in the background. */
    public void verifyTemplateDomainsAsynchronously(Long customerId, Long templateId) {
        // The thread catches and logs every exception, so the caller never sees a failure and must
        // read the domain rows later for the result.
        Thread thread = new Thread(() -> {
            try {
                verifyTemplateDomains(customerId, templateId);
            } catch (Exception ex) {
                LOGGER.log(Level.WARNING, "Exception while verifying the user enrollment domains of template " + templateId, ex);
            }
        }, "AppleUserEnrollmentDomainVerifier-" + templateId);
        // As a daemon the thread does not keep the JVM alive, so a verification still running at
        // shutdown is abandoned.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Fetches each domain's well-known remote management document and records whether it equals
     * the template's discovery JSON (IS_VERIFIED, LAST_VERIFIED_TIME; on failure the HTTP status, or
     * -1, as ERROR_CODE and the reason as ERROR_REMARKS).
     */
    public void verifyTemplateDomains(Long customerId, Long templateId) throws Exception {
        // One client serves all domains, with a 20 s connect timeout. It follows normal redirects,
        // so a domain may serve the document from another https location.
        HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(20)).followRedirects(HttpClient.Redirect.NORMAL).build();
        // Unknown JSON properties are ignored, so a served document with extra keys can still
        // match on the mapped fields.
        ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        for (Long id : EnrollmentTemplateHandler.getTemplateIdsForTemplateOrGroup(templateId, customerId)) {
            // The expected document is built per template because its base URL comes from that
            // template's id.
            DiscoveryUrlJSONModel expected = getDiscoveryJSON(id, customerId);
            DataObject dataObject = MDMUtil.getPersistence().get("AppleUserEnrollmentTemplateDomains",
                    new Criteria(Column.getColumn("AppleUserEnrollmentTemplateDomains", "TEMPLATE_ID"), id, QueryConstants.EQUAL));
            for (Iterator iterator = dataObject.getRows("AppleUserEnrollmentTemplateDomains"); iterator.hasNext(); ) {
                Row row = (Row) iterator.next();
                String domain = String.valueOf(row.get("DOMAIN"));
                boolean verified = false;
                Long errorCode = null;
                String remarks = null;
                try {
                    // Each request has a 30 s overall timeout. The domain is used as stored, so a
                    // value that is not a valid host makes URI.create throw, which the catch below
                    // records.
                    HttpRequest request = HttpRequest.newBuilder(URI.create("https://" + domain + WELL_KNOWN_PATH)).timeout(Duration.ofSeconds(30)).GET().build();
                    HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
                    // Any status other than 200 is stored as ERROR_CODE; e.g. a 404 answer gives
                    // ERROR_CODE 404, IS_VERIFIED false and a remark naming 404.
                    if (response.statusCode() != 200) {
                        errorCode = (long) response.statusCode();
                        remarks = "The well-known document of the domain answered " + response.statusCode();
                    } else {
                        DiscoveryUrlJSONModel served = mapper.readValue(response.body(), DiscoveryUrlJSONModel.class);
                        // A document without servers never verifies; otherwise the outcome rests
                        // on DiscoveryUrlJSONModel.equals against the expected model.
                        verified = served.getServers() != null && expected.equals(served);
                        if (!verified) {
                            errorCode = -1L;
                            remarks = "The well-known document of the domain does not point to this server's enrollment";
                        }
                    }
                } catch (Exception ex) {
                    // Connection errors, timeouts and JSON parse failures all end here with
                    // ERROR_CODE -1 and the exception message, or the text "null" when the
                    // exception has none.
                    errorCode = -1L;
                    remarks = String.valueOf(ex.getMessage());
                }
                // Every row is rewritten on each run. A domain verified before but failing now
                // loses its verified state, and a success sets ERROR_CODE and ERROR_REMARKS back
                // to null.
                row.set("IS_VERIFIED", verified);
                row.set("LAST_VERIFIED_TIME", System.currentTimeMillis());
                row.set("ERROR_CODE", errorCode);
                row.set("ERROR_REMARKS", remarks);
                dataObject.updateRow(row);
                LOGGER.log(Level.INFO, "User enrollment domain {0} of template {1} verified: {2}", new Object[]{domain, id, verified});
            }
            // The rows are saved once per template, after all its domains are checked. An
            // exception outside the per-domain try, e.g. from getDiscoveryJSON or this update,
            // stops the remaining templates.
            if (!dataObject.isEmpty()) {
                MDMUtil.getPersistence().update(dataObject);
            }
        }
    }

    private DiscoveryUrlJSONModel getDiscoveryJSON(Long templateId, Long customerId) throws Exception {
        DiscoveryUrlJSONModel model = new DiscoveryUrlJSONModel();
        UserEnrollmentURLObjectModel urlObject = new UserEnrollmentURLObjectModel();
        // The base URL depends on the template id and customer, so each template of a group has
        // its own expected document.
        urlObject.setBaseUrlUsingTemplateId(templateId, customerId);
        // The expected document carries exactly one server entry, with version "mdm-byod".
        urlObject.setVersion("mdm-byod");
        List<UserEnrollmentURLObjectModel> servers = new ArrayList<UserEnrollmentURLObjectModel>();
        servers.add(urlObject);
        model.setServers(servers);
        return model;
    }

    /**
     * Before a device enrolls: the token's template must be an active user enrollment template that
     * lists the domain of the Managed Apple ID.
     */
    public void doPreCheckForAccountDrivenUserEnrollment(String managedAppleId, String templateToken) throws Exception {
        int at = managedAppleId == null ? -1 : managedAppleId.lastIndexOf('@');
        if (at < 0) {
            throw new APIHTTPException("COM0005", new Object[]{"user-identifier"});
        }
        // The domain is trimmed and lower-cased; the loop below also compares ignoring case.
        String domain = managedAppleId.substring(at + 1).trim().toLowerCase(Locale.ROOT);
        // Only domain rows of a template matching the token, of type 13 and passing the builder's
        // active criteria are loaded. An unknown token, another type or an inactive template
        // therefore leaves no rows and ends in COM0013.
        SelectQuery selectQuery = new AppleUserEnrollmentDomainsQueryBuilder()
                .addTemplateTokenCriteria(templateToken, 0)
                .addTemplateTypeCriteria(13L, 0)
                .addTemplateActiveCriteria()
                .build();
        DataObject dataObject = MDMUtil.getPersistence().get(selectQuery);
        for (Iterator iterator = dataObject.getRows("AppleUserEnrollmentTemplateDomains"); iterator.hasNext(); ) {
            if (domain.equalsIgnoreCase(String.valueOf(((Row) iterator.next()).get("DOMAIN")))) {
                // Returning normally is success; every other outcome is an exception.
                return;
            }
        }
        LOGGER.log(Level.WARNING, "Domain {0} is not a user enrollment domain of the template {1}", new Object[]{domain, templateToken});
        throw new APIHTTPException("COM0013");
    }

    /**
     * The bearer token a device sends after its user signed in names the enrollment request (erid)
     * and carries the key kept for it (token, DeviceToken); it must be a request of the token's template.
     */
    public void verifyDeviceForAccountDrivenUserEnrollment(Map<String, String> tokenParams, String templateToken) throws Exception {
        // A missing erid, an unknown template token, or a key that MDMDeviceAPIKeyGenerator
        // rejects for that request all give COM0013. An erid that is not a number makes
        // Long.valueOf throw NumberFormatException instead.
        String erid = tokenParams.get("erid");
        Long templateId = EnrollmentTemplateHandler.getTemplateIDForTemplateToken(templateToken);
        if (erid == null || templateId == null || !MDMDeviceAPIKeyGenerator.getInstance().isValidApiKeyForEnrollmentRequestId(Long.valueOf(erid.trim()), tokenParams.get("token"))) {
            throw new APIHTTPException("COM0013");
        }
        // The request must be tied to this very template through EnrollmentTemplateToRequest, not
        // just to another template of the same group.
        Criteria criteria = new Criteria(Column.getColumn("EnrollmentTemplateToRequest", "ENROLLMENT_REQUEST_ID"), Long.valueOf(erid.trim()), QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("EnrollmentTemplateToRequest", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL));
        if (MDMUtil.getPersistence().get("EnrollmentTemplateToRequest", criteria).isEmpty()) {
            LOGGER.log(Level.WARNING, "Enrollment request {0} is not one of the template {1}", new Object[]{erid, templateToken});
            throw new APIHTTPException("COM0013");
        }
        Object status = MDMUtil.getPersistence().get("EnrollmentTemplate",
                new Criteria(Column.getColumn("EnrollmentTemplate", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL)).getFirstValue("EnrollmentTemplate", "STATUS");
        // STATUS is compared with ACTIVE by its text, so the check does not depend on the numeric
        // type the row returns. Any other status, such as INACTIVE (0), is refused with COM0013.
        if (!String.valueOf(MDMEnrollmentConstants.EnrollmentTemplateConstants.ACTIVE).equals(String.valueOf(status))) {
            throw new APIHTTPException("COM0013");
        }
    }
}
