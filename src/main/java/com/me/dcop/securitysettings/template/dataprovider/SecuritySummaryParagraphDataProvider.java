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

public class SecuritySummaryParagraphDataProvider extends TemplateDataProvider {
    public static ArrayList parseParagraph(HashMap templateData) throws PDFException {
        Object value=null;
        Long overAllSettingsScore = 0L;
        Long basicSettingsScore = 0L;
        Long advancedSettingsScore = 0L;
        ArrayList paraArray = new ArrayList();
        String securityLevel;
        String descriptionI18Key;
        try {
            // Any exception below, including the PDFExceptions thrown inside, is caught at the end
            // and wrapped again, so callers receive one PDFException with the original as its
            // cause.
            SecuritySettingsService securitySettingsService= ServiceFactoryProvider.SecuritySettings.getSecuritySettingsService();
            Long custId = CustomerInfoUtil.getInstance().getCustomerId();
            // Customer 1 is used when no customer id is in context.
            if(custId == null){
                custId = 1L;
            }
            Map securitySettingsDetail = securitySettingsService.getSecuritySettingsDetails(custId);
            overAllSettingsScore = (Long)securitySettingsDetail.get("securePercentage");
            basicSettingsScore = (Long)securitySettingsDetail.get("basicSettingsSecurePercentage");
            advancedSettingsScore = (Long)securitySettingsDetail.get("advancedSettingsSecurePercentage");
            // The bands are half-open: below 25 is weak ("lt25"), 25 to 49 average ("lt50"), 50 to
            // 74 good ("lt75"), and 75 and above excellent ("gt75"). For example, 60 gives good
            // with "lt75". A missing overall score fails the unboxing here.
            if (overAllSettingsScore < 25) {
                securityLevel = I18N.getMsg("dc.admin.security_summary.level.weak", new Object[0]);
                descriptionI18Key = "lt25";
            } else if (overAllSettingsScore < 50) {
                securityLevel = I18N.getMsg("dc.admin.security_summary.level.average", new Object[0]);
                descriptionI18Key = "lt50";
            } else if (overAllSettingsScore < 75) {
                securityLevel = I18N.getMsg("dc.admin.security_summary.level.good", new Object[0]);
                descriptionI18Key = "lt75";
            } else {
                securityLevel = I18N.getMsg("dc.admin.security_summary.level.excellent", new Object[0]);
                descriptionI18Key = "gt75";
            }
            String i18nValue = null;
            value = templateData.get("value");
            if (value == null) {
                throw new PDFException("Paragraph value is empty or null..!!");
            }
            // A String value gives one bullet, an ArrayList gives one per element in order, and
            // any other type gives an empty list.
            if (value instanceof String) {
                    try {
                        i18nValue = getChartDescription((String) value,descriptionI18Key,overAllSettingsScore,basicSettingsScore,advancedSettingsScore,securityLevel);
                    } catch (Exception e) {
                        throw new PDFException("Exception in parseParagraph i18n", e);
                    }
                    paraArray.add("\u2022 " + i18nValue);
            }
            else if (value instanceof ArrayList) {
                    Iterator paraIterator = ((ArrayList) value).iterator();
                    while (paraIterator.hasNext()) {
                        try {
                            String paraStr = (String) paraIterator.next();
                            i18nValue = getChartDescription(paraStr,descriptionI18Key,overAllSettingsScore,basicSettingsScore,advancedSettingsScore,securityLevel);
                        } catch (Exception e) {
                            throw new PDFException("Exception in parseParagraph i18n", e);
                        }
                        paraArray.add("\u2022 " + i18nValue);

                    }
                }
            } catch (Exception ex) {
            throw new PDFException("Exception in parseParagraph content",ex);
        }
        return paraArray;
    }

    @Override
    public Object fetchModel(PDFViewContext viewContext, HashMap templateConfig) throws PDFException {
        HashMap data = (HashMap) PDFUtils.getOrDefault(templateConfig, "data", new HashMap());
        return parseParagraph(data);
    }

    /**
     * Chooses the message arguments from the key text and the overall score. "description1" keys
     * get the overall score and level name. "description2" keys get the basic and advanced scores
     * when the overall score is below 50, and no arguments otherwise. Example: "x.description2"
     * with overall 40 resolves "x.description2.lt50" with the two section scores. A key containing
     * neither marker returns "", so the caller emits a bare bullet.
     */
    protected static String getChartDescription(String value,String descriptionI18Key,Long overAllSettingsScore,Long basicSettingsScore,Long advancedSettingsScore,String securityLevel)
    {
        String i18nValue = "";
        if(value.contains("description1"))
        {
            i18nValue = I18N.getMsg(value+"."+descriptionI18Key, new Object[]{overAllSettingsScore,securityLevel});
        }
        else if(value.contains("description2") && (overAllSettingsScore < 25))
        {
            i18nValue = I18N.getMsg(value+"."+descriptionI18Key, new Object[]{basicSettingsScore,advancedSettingsScore});
        }
        else if((value.contains("description2")) && (overAllSettingsScore < 50))
        {
            i18nValue = I18N.getMsg(value+"."+descriptionI18Key, new Object[]{basicSettingsScore,advancedSettingsScore});
        }
        else if((value.contains("description2")) && (overAllSettingsScore < 75))
        {
            i18nValue = I18N.getMsg(value+"."+descriptionI18Key,new Object[0]);
        }
        else if(value.contains("description2"))
        {
            i18nValue = I18N.getMsg(value+"."+descriptionI18Key,new Object[0]);
        }
        return i18nValue;
    }
}
