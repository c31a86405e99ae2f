/*
 * Exercises enrollment templates against the applied schema. The first test builds a type 13
 * template group, adds a per-user template and account-driven domains, reads the details and then
 * changes the status; the second covers token lookup, single-type templates and linking an
 * enrollment request to a template. Ids are fixed, and the second test keeps its templates under
 * CUSTOMER + 1.
 */
package com.me.mdm.core.enrollment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.me.mdm.server.enrollment.admin.BaseAdminEnrollmentHandler;
import com.me.mdm.server.enrollment.api.model.enrollmenttemplate.EnrollmentTemplateModel;
import com.me.server.start.ServerStart;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class EnrollmentTemplateHandlerTest {

    private static final long CUSTOMER = 8701L;
    private static final long USER = 8702L;

    @Test
    void userEnrollmentTemplateShowsItsDomainsAndFollowsTheGroupStatus() throws Exception {
        ServerStart.applySchema(new File("home"));
        EnrollmentTemplateHandler handler = new EnrollmentTemplateHandler();
        EnrollmentTemplateModel model = new EnrollmentTemplateModel();
        model.setTemplateName("User enrollment " + System.nanoTime());
        model.setTemplateType(13);
        model.setCustomerId(CUSTOMER);
        // The group is created first; its id keys the map of per-user templates and the domain
        // list below.
        Long groupId = handler.addOrUpdateEnrollmentTemplateGroup(model);
        // The inner-class models can only be created through a handler instance.
        EnrollmentTemplateHandler.CreateEnrollmentTemplateModel create = handler.new CreateEnrollmentTemplateModel();
        create.templateGroupId = groupId;
        create.templateName = model.getTemplateName();
        create.templateType = 13;
        create.customerId = CUSTOMER;
        create.addEnrollTemplateForUserIds = new Long[]{USER};
        Map<Long, EnrollmentTemplateHandler.CreateEnrollmentTemplateModel> templates = new HashMap<>();
        templates.put(groupId, create);
        handler.addEnrollmentTemplateForUsers(templates, CUSTOMER);
        // Domains are given with a leading space and mixed case; the details are expected to list
        // them trimmed and lower-cased, as example.org.
        new AppleAccountDrivenUserEnrollmentHandler().addOrUpdateAccountDrivenUserEnrollmentDomains(Arrays.asList("example.com", " Example.ORG"), groupId, CUSTOMER);

        // The technician's own template is what the details are asked for.
        Long templateId = EnrollmentTemplateHandler.getTemplateIdForTemplateGroup(groupId, USER, CUSTOMER);
        assertEquals(groupId, handler.getTemplateGroupForTemplateId(templateId));
        JSONObject request = new JSONObject().put("TEMPLATE_ID", templateId).put("CUSTOMER_ID", CUSTOMER);
        // Details come from the admin handler registered for template type 13, given the template
        // id and customer.
        JSONObject details = BaseAdminEnrollmentHandler.getInstance(13).getEnrollmentDetails(request);
        assertEquals(1, details.getInt("template_status"));
        JSONArray domains = details.getJSONArray("domain_details");
        assertEquals(Arrays.asList("example.com", "example.org"),
                Arrays.asList(domains.getJSONObject(0).getString("domain"), domains.getJSONObject(1).getString("domain")));

        EnrollmentTemplateHandler.EnrollmentTemplateUpdateModel update = handler.new EnrollmentTemplateUpdateModel();
        update.templateGroupId = groupId;
        update.templateType = 13;
        update.customerId = CUSTOMER;
        update.deleteEnrollTemplateForUserIds = new Long[]{};
        // Status 2 for the group with an empty delete list; the next details read is expected to
        // report 2 instead of 1.
        handler.updateEnrollmentTemplateStatusForUsers(Collections.singletonList(update), 2);
        assertEquals(2, BaseAdminEnrollmentHandler.getInstance(13).getEnrollmentDetails(request).getInt("template_status"));
    }

    @Test
    void aTemplateTokenNamesItsTypeAndAnUnknownTokenNone() throws Exception {
        ServerStart.applySchema(new File("home"));
        Long groupTemplate = null;
        // An unknown token yields -1 rather than null or an exception.
        assertEquals(Integer.valueOf(-1), EnrollmentTemplateHandler.getTemplateTypeForTemplateToken("no-such-token"));
        AdminEnrollmentHandler.addSingleTypeEnrollmentTemplateForUser(60, USER, CUSTOMER + 1);
        // A single-type template is added once per customer.
        AdminEnrollmentHandler.addSingleTypeEnrollmentTemplateForUser(60, USER + 1, CUSTOMER + 1);
        // After the second add, for another user of the same customer, one type 60 template
        // exists, which get(0) below takes.
        assertEquals(1, EnrollmentTemplateHandler.getSingleEnrollmentTemplateIdForTemplateType(60, CUSTOMER + 1).size());
        groupTemplate = EnrollmentTemplateHandler.getSingleEnrollmentTemplateIdForTemplateType(60, CUSTOMER + 1).get(0);
        // Enrollment request 8703 is linked to that template, and its type is then read back
        // through the link.
        EnrollmentTemplateHandler.addOrUpdateEnrollmentRequestToTemplate(Collections.singletonList(8703L), groupTemplate);
        assertEquals(60, EnrollmentTemplateHandler.getEnrollmentTemplateTypeForErid(8703L));
    }
}
