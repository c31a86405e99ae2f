/*
 * Turns an object into an XML fragment string. The object and marshaller settings go into a JSON
 * option map, which the XML bean utility reads to marshal the object. The settings are fragment
 * output, UTF-8, and one custom property whose name comes from the utility API and whose value is
 * empty.
 */
package com.me.mdm.core.lockdown.windows;

import com.me.mdm.core.xmlparser.XmlBeanUtil;
import com.me.mdm.server.factory.MDMApiFactoryProvider;
import com.me.mdm.server.windows.profile.payload.content.lockdown.HandheldLockdown;

import org.json.JSONObject;

public class ConvertJAVAClassToXMLBean {


    public static String convertJAVAClassToString(Object object) throws Exception {
        JSONObject jsonBeanUtil = new JSONObject();
        jsonBeanUtil.put("BEAN_OBJECT", object);
        jsonBeanUtil.put("jaxb.fragment", Boolean.TRUE);
        jsonBeanUtil.put("jaxb.encoding", "UTF-8");
        JSONObject properties=new JSONObject();
        String propString = MDMApiFactoryProvider.getMDMUtilAPI().getXMLBindProperty();
        properties.put(propString, "");

        jsonBeanUtil.put("customMarshallerProps", properties);
        XmlBeanUtil<HandheldLockdown> config = new XmlBeanUtil<>(jsonBeanUtil);
        String lockdownXMl = config.beanToXmlString();

        return lockdownXMl;
    }
}
