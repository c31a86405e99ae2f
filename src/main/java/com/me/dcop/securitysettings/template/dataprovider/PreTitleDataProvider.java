/*
 * Turns the "value" entry of a template's "data" map into a list of localized paragraph strings
 * for the PDF renderer. fetchModel takes the "data" map out of the template config and passes it
 * to parseParagraph, which translates each message key through I18N and keeps the input order.
 */
package com.me.dcop.securitysettings.template.dataprovider;

import com.adventnet.i18n.I18N;
import com.me.ems.report.pdf.PDFException;
import com.me.ems.report.pdf.PDFUtils;
import com.me.ems.report.pdf.PDFViewContext;
import com.me.ems.report.pdf.template.dataprovider.TemplateDataProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class PreTitleDataProvider extends TemplateDataProvider {

    /**
     * Accepts either one key as a String or an ArrayList of keys; any other non-null type yields
     * an empty list.
     */
    public static ArrayList parseParagraph(HashMap templateData) throws PDFException {
        ArrayList paraArray = new ArrayList();
        Object value = templateData.get("value");
        // Also reached when the config has no "data" entry, because fetchModel substitutes an
        // empty map.
        if (value == null) {
            throw new PDFException("Paragraph value is empty or null..!!");
        }
        if (value instanceof String) {
            String i18nValue = null;
            try {
                i18nValue = I18N.getMsg((String) value, new Object[0]);
            } catch (Exception e) {
                throw new PDFException("Exception in parseParagraph i18n", e);
            }
            paraArray.add(i18nValue);
        } else if (value instanceof ArrayList) {
            Iterator paraIterator = ((ArrayList) value).iterator();
            while (paraIterator.hasNext()) {
                String i18nValue = null;
                try {
                    // Each element must be a String; a non-String fails the cast inside the try,
                    // so it surfaces as a PDFException.
                    i18nValue = I18N.getMsg((String) paraIterator.next(), new Object[0]);
                } catch (Exception e) {
                    throw new PDFException("Exception in parseParagraph i18n", e);
                }
                paraArray.add(i18nValue);
            }
        }

        return paraArray;
    }

    @Override
    public Object fetchModel(PDFViewContext viewContext,HashMap templateConfig) throws PDFException {

        HashMap data = (HashMap)PDFUtils.getOrDefault(templateConfig, "data", new HashMap());
        return parseParagraph(data);

    }
}
