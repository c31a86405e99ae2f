package com.me.dcop.securitysettings.template.dataprovider;

import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ServiceFactoryProvider;
import com.me.ems.framework.securitysettings.api.core.SecuritySettingsService;
import com.me.ems.report.pdf.PDFException;
import com.me.ems.report.pdf.PDFUtils;
import com.me.ems.report.pdf.PDFViewContext;
import com.me.ems.report.pdf.template.dataprovider.TemplateDataProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SecuritySummaryTitleDataProvider extends TemplateDataProvider {
    public static ArrayList parseParagraph(HashMap templateData) throws PDFException {
        Long basicSettingsScore = 0L;
        Long advancedSettingsScore = 0L;
        Long overAllSettingsScore = 0L;
        // Score lookup failures are wrapped here, before the template value is examined, so a
        // failed lookup is reported ahead of a missing "value".
        try {
            SecuritySettingsService securitySettingsService= ServiceFactoryProvider.SecuritySettings.getSecuritySettingsService();
            Long custId = CustomerInfoUtil.getInstance().getCustomerId();
            // Customer 1 is used when no customer id is in context.
            if(custId == null){
                custId = 1L;
            }
            Map securitySettingsDetail = securitySettingsService.getSecuritySettingsDetails(custId);
            basicSettingsScore = (Long)securitySettingsDetail.get("basicSettingsSecurePercentage");
            advancedSettingsScore = (Long)securitySettingsDetail.get("advancedSettingsSecurePercentage");
            overAllSettingsScore = (Long) securitySettingsDetail.get("securePercentage");
        } catch (Exception ex) {
            throw new PDFException("Security Score couldn't fetch...", ex);
        }

        ArrayList paraArray = new ArrayList();
        Object value = templateData.get("value");
        if (value == null) {
            throw new PDFException("Paragraph value is empty or null..!!");
        }
        // Every key is translated before the filter below, so a translation failure throws even
        // for a section that would be omitted.
        if (value instanceof String) {
            String i18nValue = null;
            try {
                i18nValue = I18N.getMsg((String) value, new Object[0]);
            } catch (Exception e) {
                throw new PDFException("Exception in parseParagraph i18n", e);
            }
            // Keeps the heading for "basic_settings", "advanced_settings" or "overall_settings"
            // when the matching score is under 100; any other key, or a score of 100, gives an
            // empty list. Example: criteriaKey "advanced_settings" with an advanced score of 100
            // drops it even if the basic score is 40. criteriaKey and the score it selects must be
            // present, since a null throws here outside any try block.
            if((((String)templateData.get("criteriaKey")).equals("basic_settings")&& basicSettingsScore < 100) || (((String)templateData.get("criteriaKey")).equals("advanced_settings")&& advancedSettingsScore < 100) || (((String)templateData.get("criteriaKey")).equals("overall_settings")&& overAllSettingsScore < 100) )
            {
                paraArray.add(i18nValue);
            }
        }
        else if (value instanceof ArrayList) {
            Iterator paraIterator = ((ArrayList) value).iterator();
            while (paraIterator.hasNext()) {
                String i18nValue = null;
                try {
                    i18nValue = I18N.getMsg((String) paraIterator.next(), new Object[0]);
                } catch (Exception e) {
                    throw new PDFException("Exception in parseParagraph i18n", e);
                }
                // Applies the same filter as for a single key to each list element in order;
                // elements must be Strings.
                if((((String)templateData.get("criteriaKey")).equals("basic_settings")&& basicSettingsScore < 100) || (((String)templateData.get("criteriaKey")).equals("advanced_settings")&& advancedSettingsScore < 100) || (((String)templateData.get("criteriaKey")).equals("overall_settings")&& overAllSettingsScore < 100))
                {
                    paraArray.add(i18nValue);
                }
            }
        }

        return paraArray;
    }

    @Override
    public Object fetchModel(PDFViewContext viewContext, HashMap templateConfig) throws PDFException {
        HashMap data = (HashMap) PDFUtils.getOrDefault(templateConfig, "data", new HashMap());
        return parseParagraph(data);
    }
}
