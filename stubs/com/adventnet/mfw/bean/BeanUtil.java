// Stands in for the maker's bean container: each bean named in conf/beans.conf under the server home
// (name=class) is made once, on first lookup, and then shared.
package com.adventnet.mfw.bean;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class BeanUtil {

    private static final Map<String, Object> BEANS = new ConcurrentHashMap<>();

    public static Object lookup(String name) throws Exception {
        Object bean = BEANS.get(name);
        if (bean != null) {
            return bean;
        }
        synchronized (BEANS) {
            bean = BEANS.get(name);
            if (bean == null) {
                String className = beanClasses().getProperty(name);
                if (className == null) {
                    throw new IllegalArgumentException("No bean named " + name + " in conf/beans.conf");
                }
                bean = Class.forName(className.trim()).getDeclaredConstructor().newInstance();
                BEANS.put(name, bean);
            }
            return bean;
        }
    }

    private static Properties beanClasses() throws Exception {
        Properties props = new Properties();
        File file = new File(System.getProperty("server.home"), "conf" + File.separator + "beans.conf");
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        }
        return props;
    }
}
