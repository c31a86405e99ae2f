package com.me.devicemanagement.onpremise.start.util;

import com.me.devicemanagement.onpremise.start.StartupUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The nginx that fronts the on-premise server: installed under nginx/ in the server home (nginx/conf holds its
 * conf files, nginx/logs/nginx.pid its pid while it runs).
 */
public class NginxServerUtils {
    private static final Logger LOGGER = Logger.getLogger(NginxServerUtils.class.getName());
    private static final String NGINX_STANDALONE_CONF_TEMPLATE = "nginx-standalone.conf.template";
    private static final String NGINX_STANDALONE_CONF = "nginx-standalone.conf";

    public static String getNginxHome() {
        return WebServerUtil.getServerHomeCanonicalPath() + File.separator + "nginx";
    }

    /**
     * The folder of nginx's conf files, ending with the separator.
     */
    public static String getNginxConfDirPath() {
        return getNginxHome() + File.separator + "conf" + File.separator;
    }

    private static File getNginxBinary(String serverHome) {
        String name = System.getProperty("os.name", "").toLowerCase().startsWith("windows") ? "nginx.exe" : "nginx";
        return new File(serverHome + File.separator + "nginx", name);
    }

    private static File getPidFile() {
        return new File(getNginxHome() + File.separator + "logs" + File.separator + "nginx.pid");
    }

    /**
     * When nginx was last started (the time its pid file was written); 0 when it does not run.
     */
    public static long getNginxStartTime() {
        return getPidFile().lastModified();
    }

    /**
     * Renders the conf that serves the maintenance page alone, from nginx-standalone.conf.template, with the
     * given settings and the server's web settings.
     */
    public static void generateNginxStandaloneConf(Properties wsProps) throws Exception {
        Properties props = WebServerUtil.getWebServerSettings();
        props.putAll(wsProps);
        props.setProperty("server.home", WebServerUtil.getServerHomeCanonicalPath().replace("\\", "/"));
        String template = getNginxConfDirPath() + NGINX_STANDALONE_CONF_TEMPLATE;
        if (!new File(template).isFile()) {
            throw new IllegalStateException("Missing " + template);
        }
        StartupUtil.findAndReplaceStrings(template, getNginxConfDirPath() + NGINX_STANDALONE_CONF, props, "%");
    }

    private static int runNginx(String serverHome, String... args) throws Exception {
        File binary = getNginxBinary(serverHome);
        if (!binary.isFile()) {
            LOGGER.log(Level.WARNING, "nginx is not installed at {0}", binary);
            return -1;
        }
        List<String> command = new ArrayList<>();
        command.add(binary.getPath());
        command.add("-p");
        command.add(binary.getParent() + File.separator);
        for (String arg : args) {
            command.add(arg);
        }
        if (args.length == 0 && binary.getName().equals("nginx.exe")) {
            // Started on Windows, nginx stays in the foreground until it is stopped, so it is not waited for.
            new ProcessBuilder(command).inheritIO().start();
            return 0;
        }
        return WebServerUtil.executeCommand(command.toArray(new String[0]));
    }

    public static void startNginxServer(String serverHome) throws Exception {
        runNginx(serverHome);
    }

    public static void stopNginxServer() {
        try {
            if (getPidFile().exists()) {
                runNginx(WebServerUtil.getServerHomeCanonicalPath(), "-s", "stop");
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to stop nginx", ex);
        }
    }

    /**
     * Makes a running nginx read its conf files again; starts it when it does not run.
     */
    public static void reloadNginxServer() throws Exception {
        String serverHome = WebServerUtil.getServerHomeCanonicalPath();
        if (getPidFile().exists()) {
            runNginx(serverHome, "-s", "reload");
        } else {
            runNginx(serverHome);
        }
    }
}
