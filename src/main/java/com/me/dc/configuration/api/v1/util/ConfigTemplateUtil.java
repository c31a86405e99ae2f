package com.me.dc.configuration.api.v1.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Lookups on configuration templates (DCTemplate): user defined ones have TEMPLATE_SOURCE 1, any
 * other source is a predefined template; a template's tags are its DCTemplateTag rows.
 */
public class ConfigTemplateUtil {

    private static Logger logger = Logger.getLogger("ConfigLogger");

    /** TEMPLATE_SOURCE of a template a user defined. */
    private static final int USER_DEFINED_SOURCE = 1;

    /** The id of the template with this name, null when there is none. */
    public static Long getTemplateIDByTemplateName(String templateName) {
        try {
            DataObject dataObject = SyMUtil.getPersistence().get("DCTemplate",
                    new Criteria(Column.getColumn("DCTemplate", "TEMPLATE_NAME"), templateName, QueryConstants.EQUAL));
            if (!dataObject.isEmpty()) {
                return (Long) dataObject.getRow("DCTemplate").get("TEMPLATE_ID");
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while getting the template named " + templateName, ex);
        }
        return null;
    }

    /** The template's tag names joined with ",", "" when it has none. */
    public static String getTagsForTemplate(Long templateId) {
        List<String> tags = new ArrayList<>();
        try {
            DataObject dataObject = SyMUtil.getPersistence().get("DCTemplateTag",
                    new Criteria(Column.getColumn("DCTemplateTag", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL));
            Iterator iterator = dataObject.getRows("DCTemplateTag");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                tags.add((String) row.get("TAG_NAME"));
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while getting the tags of template " + templateId, ex);
        }
        return String.join(",", tags);
    }

    /** Whether the template exists and was not defined by a user. */
    public static boolean isPreDefinedTemplate(Long templateId) {
        List<Long> templateIds = new ArrayList<>();
        templateIds.add(templateId);
        return isAnyPreDefinedTemplate(templateIds);
    }

    /** Whether any of the templates is a predefined one. */
    public static boolean isAnyPreDefinedTemplate(List<Long> templateIds) {
        if (templateIds == null || templateIds.isEmpty()) {
            return false;
        }
        try {
            Criteria criteria = new Criteria(Column.getColumn("DCTemplate", "TEMPLATE_ID"), templateIds.toArray(), QueryConstants.IN)
                    .and(new Criteria(Column.getColumn("DCTemplate", "TEMPLATE_SOURCE"), USER_DEFINED_SOURCE, QueryConstants.NOT_EQUAL));
            return !SyMUtil.getPersistence().get("DCTemplate", criteria).isEmpty();
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while checking for predefined templates in " + templateIds, ex);
            return false;
        }
    }
}
