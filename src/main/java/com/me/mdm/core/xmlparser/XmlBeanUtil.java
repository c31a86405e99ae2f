package com.me.mdm.core.xmlparser;

import java.io.StringWriter;
import java.util.Iterator;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

import org.json.JSONObject;

/**
 * Writes a JAXB bean as XML. The settings name the bean (BEAN_OBJECT) and the marshaller
 * properties: the standard ones by their own names (jaxb.fragment, jaxb.encoding,
 * jaxb.formatted.output) and any others under customMarshallerProps.
 */
public class XmlBeanUtil<T> {

    private static final String[] STANDARD_PROPERTIES = {Marshaller.JAXB_FRAGMENT, Marshaller.JAXB_ENCODING, Marshaller.JAXB_FORMATTED_OUTPUT};

    private final JSONObject settings;

    public XmlBeanUtil(JSONObject settings) {
        this.settings = settings;
    }

    /** The bean as XML text. */
    public String beanToXmlString() throws Exception {
        Object bean = settings.get("BEAN_OBJECT");
        Marshaller marshaller = JAXBContext.newInstance(bean.getClass()).createMarshaller();
        for (String property : STANDARD_PROPERTIES) {
            if (settings.has(property)) {
                marshaller.setProperty(property, settings.get(property));
            }
        }
        JSONObject custom = settings.optJSONObject("customMarshallerProps");
        if (custom != null) {
            for (Iterator<String> keys = custom.keys(); keys.hasNext(); ) {
                String key = keys.next();
                marshaller.setProperty(key, custom.get(key));
            }
        }
        StringWriter writer = new StringWriter();
        marshaller.marshal(bean, writer);
        return writer.toString();
    }
}
