package com.me.mdm.server.enrollment.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.mdm.core.enrollment.AdminEnrollmentHandler;
import com.me.mdm.core.enrollment.EnrollmentTemplateHandler;
import com.me.mdm.server.enrollment.api.model.enrollmenttemplate.EnrollmentTemplateModel;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The server side of one admin enrollment template type: its details for the template API, its
 * bulk user-assignment CSV operation, its provisioning mode, and its core handler.
 */
public abstract class BaseAdminEnrollmentHandler {

    protected final int templateType;

    protected BaseAdminEnrollmentHandler(int templateType) {
        this.templateType = templateType;
    }

    /**
     * The handler class of each admin template type: 10 Apple Business Manager, 11 Apple Configurator, 13 Apple user
     * enrollment, 22 Android QR, 23 Android zero touch, 25 Android Enterprise QR, 26 Android Enterprise zero touch.
     */
    private static final Map<Integer, String> HANDLER_CLASSES = new HashMap<Integer, String>() {{
        put(10, "com.me.mdm.server.enrollment.admin.apple.ABMEnrollmentHandler");
        put(11, "com.me.mdm.server.enrollment.admin.apple.AppleConfiguratorEnrollmentHandler");
        put(13, "com.me.mdm.server.enrollment.admin.apple.AppleAccountDrivenUserEnrollmentHandler");
        put(22, "com.me.mdm.server.enrollment.admin.google.AndroidQREnrollmentHandler");
        put(23, "com.me.mdm.server.enrollment.admin.google.AndroidZTEnrollmentHandler");
        put(25, "com.me.mdm.server.enrollment.admin.google.amapi.AMAPIQREnrollmentHandler");
        put(26, "com.me.mdm.server.enrollment.admin.google.amapi.AmapiZTEnrollmentHandler");
    }};

    /**
     * A new handler of the template type (see HANDLER_CLASSES), made with its constructor taking the
     * type or its no-argument one; null for a null or other type, or a handler that can't be made.
     */
    public static BaseAdminEnrollmentHandler getInstance(Integer templateType) {
        String className = templateType == null ? null : HANDLER_CLASSES.get(templateType);
        if (className == null) {
            return null;
        }
        try {
            Class<?> handlerClass = Class.forName(className);
            for (Constructor<?> constructor : handlerClass.getConstructors()) {
                Class<?>[] parameters = constructor.getParameterTypes();
                if (parameters.length == 1 && (parameters[0] == int.class || parameters[0] == Integer.class)) {
                    return (BaseAdminEnrollmentHandler) constructor.newInstance(templateType);
                }
            }
            return (BaseAdminEnrollmentHandler) handlerClass.getConstructor().newInstance();
        } catch (Exception | LinkageError ex) {
            Logger.getLogger("MDMEnrollment").log(Level.SEVERE, "Cannot create the admin enrollment handler " + className, ex);
            return null;
        }
    }

    protected abstract AdminEnrollmentHandler getHandler();

    /** The operation label of the type's bulk user-assignment CSV import; null for none. */
    public abstract String getOperationLabelForTemplate();

    /** The type's details of a template (TEMPLATE_ID, CUSTOMER_ID in the request). */
    public abstract JSONObject getEnrollmentDetails(JSONObject requestJSON) throws Exception;

    /** Stores the provisioning mode of the template; the types without one keep nothing. */
    public void addOrUpdateProvisioningMode(EnrollmentTemplateModel enrollmentTemplateModel) {
    }

    /**
     * The customer's admin enrollment of the type: its live template groups and the enrollment
     * requests that came through its templates.
     */
    public JSONObject getAdminEnrollStatus(Long customerId) throws Exception {
        Criteria groupCri = new Criteria(Column.getColumn("EnrollmentTemplateGroup", "TEMPLATE_TYPE"), templateType, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("EnrollmentTemplateGroup", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("EnrollmentTemplateGroup", "STATUS"), EnrollmentTemplateHandler.INACTIVE, QueryConstants.NOT_EQUAL));
        int templateCount = Math.max(0, MDMUtil.getPersistence().get("EnrollmentTemplateGroup", groupCri).size("EnrollmentTemplateGroup"));
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EnrollmentTemplateToRequest"));
        selectQuery.addJoin(new Join("EnrollmentTemplateToRequest", "EnrollmentTemplate", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, Join.INNER_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("EnrollmentTemplateToRequest", "*"));
        selectQuery.addSelectColumn(Column.getColumn("EnrollmentTemplate", "*"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("EnrollmentTemplate", "TEMPLATE_TYPE"), templateType, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("EnrollmentTemplate", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)));
        DataObject requestDO = MDMUtil.getPersistence().get(selectQuery);
        int requestCount = 0;
        for (Iterator iterator = requestDO.getRows("EnrollmentTemplateToRequest"); iterator.hasNext(); iterator.next()) {
            requestCount++;
        }
        JSONObject status = new JSONObject();
        status.put("template_count", templateCount);
        status.put("enrollment_request_count", requestCount);
        return status;
    }

    /** The file's content, Base64 encoded when asked, else as text. */
    protected String getEncodedFileContent(String filePath, Boolean encode) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = ApiFactoryProvider.getFileAccessAPI().getInputStream(filePath)) {
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        }
        byte[] content = out.toByteArray();
        return Boolean.TRUE.equals(encode) ? Base64.getEncoder().encodeToString(content) : new String(content, StandardCharsets.UTF_8);
    }
}
