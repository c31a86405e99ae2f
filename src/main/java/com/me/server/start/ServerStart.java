package com.me.server.start;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.persistence.StandAlonePersistenceDCExtn;
import com.me.devicemanagement.framework.server.authentication.UserListenerHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerProviderImpl;
import com.me.devicemanagement.onpremise.tools.backuprestore.util.BackupRestoreUtil;
import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;

/**
 * Does the host's part for the server: sets server.home (and server.dir, which some parts read), opens the database and applies the schema,
 * creates and starts the services, runs the startup hooks around the web server, tells the message
 * listeners that the server started, hands the product's schedules to the scheduler. The scheduler's stored schedules
 * are made again right after the schema (before any service asks for them), and startup.conf's schedules are created
 * where no stored one of that name exists; the stop forgets them. The parts come from
 * conf/startup.conf under the server home, the web part from webapps/ROOT/WEB-INF/web.xml.
 */
public class ServerStart {

    private static final Logger LOGGER = Logger.getLogger(ServerStart.class.getName());

    private final File home;
    private final List<Object> services = new ArrayList<>();
    private Tomcat tomcat;
    /** The web server of the server started last in this process. */
    private static Tomcat webServer;

    public ServerStart(File home) {
        this.home = home.getAbsoluteFile();
    }

    public static void main(String[] args) throws Exception {
        String homeDir = System.getProperty("server.home", args.length > 0 ? args[0] : "home");
        ServerStart server = new ServerStart(new File(homeDir));
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop, "server-stop"));
        server.start();
        server.tomcat.getServer().await();
    }

    /** Brings the whole server up; returns once it answers on its port. */
    public void start() throws Exception {
        System.setProperty("server.home", home.getAbsolutePath());
        System.setProperty("server.dir", home.getPath());
        // the host's log folder, where the product's logs go and which the monitoring task's log size step reads
        new File(home, "logs").mkdirs();
        // the host's program folder, where the command-line programs run and leave their logs (the troubleshooting's copyLogFromBin reads it)
        new File(home, "bin").mkdirs();
        // the bundled database's folder under the server home (its data folder's pg_hba.conf takes the remote access grants)
        BackupRestoreUtil.setDBHome();
        applySchema(home);
        SchedulerProviderImpl.loadStoredSchedules();
        List<String[]> parts = readParts();
        // the web server's ports are bound before the services start (they answer once it starts), so the remote
        // control service's start finds its gateway's port open
        initWebServer();
        for (String name : names(parts, "service")) {
            Object service = Class.forName(name).getDeclaredConstructor().newInstance();
            call(service, "create", new Object[]{null});
            call(service, "start");
            services.add(service);
        }
        List<Object> hooks = instances(names(parts, "hook"));
        for (Object hook : hooks) {
            call(hook, "preStartServer");
        }
        tomcat.start();
        // the port it answers on (a free one where 0 was asked for), for the parts that name this server's address
        System.setProperty("http.port", String.valueOf(getPort()));
        for (Object hook : hooks) {
            call(hook, "postStartServer");
        }
        Properties started = new Properties();
        started.setProperty("message", "Server started");
        for (Object listener : instances(names(parts, "listener"))) {
            call(listener, "onMessage", started);
        }
        com.adventnet.mfw.message.Messenger.publish("StartupStatusTopic", started);
        for (String[] part : parts) {
            if (part[0].equals("schedule") && !ApiFactoryProvider.getSchedulerAPI().isScheduleCreated(part[1])) {
                ApiFactoryProvider.getSchedulerAPI().createScheduler(scheduleProps(part));
            }
        }
        for (String[] part : parts) {
            if (part[0].equals("call")) {
                callStep(part[1], part[2]);
            }
        }
        LOGGER.log(Level.INFO, "Server started on port {0}", getPort());
    }

    public int getPort() {
        return tomcat.getConnector().getLocalPort();
    }

    /**
     * The protocol of the started web server's connector bound on the port: HTTP/1.1 for the web port, its protocol
     * handler's class for the gateway's; null where none is bound (a port another process holds, or a stopped server).
     */
    public static String getBoundConnectorProtocol(int port) {
        Tomcat web = webServer;
        for (Connector connector : web == null ? new Connector[0] : web.getService().findConnectors()) {
            if (connector.getLocalPort() == port) {
                return connector == web.getConnector() ? "HTTP/1.1" : connector.getProtocolHandlerClassName();
            }
        }
        return null;
    }

    public void stop() {
        try {
            if (tomcat != null) {
                tomcat.stop();
                tomcat.destroy();
            }
        } catch (LifecycleException e) {
            LOGGER.log(Level.WARNING, "Web server did not stop cleanly", e);
        }
        for (Object service : services) {
            try {
                call(service, "stop");
                call(service, "destroy");
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Service did not stop cleanly: " + service.getClass().getName(), e);
            }
        }
        services.clear();
        // the services' user listeners end with them, so a later start in this process does not tell each change twice
        UserListenerHandler.getInstance().removeAllUserListeners();
        SchedulerProviderImpl.unloadSchedules();
    }

    /**
     * Runs db/schema.sql on the database of that server home (its statements create only what is missing), through
     * the persistence layer's database population.
     */
    public static void applySchema(File home) throws Exception {
        System.setProperty("server.home", home.getAbsolutePath());
        new StandAlonePersistenceDCExtn().initDbPopulation();
    }

    /**
     * The web server with its connectors, bound: the web port (http.port) and the remote control gateway's plain port
     * (ws.port, whose web socket sessions the tools' code checks for), both on 127.0.0.1.
     */
    private void initWebServer() throws LifecycleException {
        Properties web;
        try {
            web = load(new File(home, "conf/websettings.conf"));
        } catch (IOException e) {
            throw new IllegalStateException("conf/websettings.conf cannot be read", e);
        }
        tomcat = new Tomcat();
        tomcat.setBaseDir(new File(home, "work").getPath());
        tomcat.setHostname("127.0.0.1");
        tomcat.setPort(Integer.parseInt(System.getProperty("http.port", web.getProperty("http.port"))));
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        tomcat.getHost().setAppBase(new File(home, "webapps").getPath());
        Context context = tomcat.addWebapp("", new File(home, "webapps/ROOT").getPath());
        StandardJarScanner scanner = new StandardJarScanner();
        scanner.setScanClassPath(false);
        scanner.setScanManifest(false);
        context.setJarScanner(scanner);
        context.setParentClassLoader(ServerStart.class.getClassLoader());
        if (web.getProperty("ws.port") != null) {
            Connector gateway = new Connector("org.apache.coyote.http11.Http11NioProtocol");
            gateway.setPort(Integer.parseInt(web.getProperty("ws.port").trim()));
            gateway.setProperty("address", "127.0.0.1");
            tomcat.getService().addConnector(gateway);
        }
        tomcat.init();
        webServer = tomcat;
    }

    private List<String[]> readParts() throws IOException {
        List<String[]> parts = new ArrayList<>();
        for (String line : Files.readAllLines(new File(home, "conf/startup.conf").toPath())) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) {
                parts.add(line.split("\\s+"));
            }
        }
        return parts;
    }

    private static List<String> names(List<String[]> parts, String kind) {
        List<String> names = new ArrayList<>();
        for (String[] part : parts) {
            if (part[0].equals(kind)) {
                names.add(part[1]);
            }
        }
        return names;
    }

    /** "schedule NAME CLASS key=value ...": the schedule's name, its task class and the scheduler's keys (schType, time ...). */
    private static Map<String, Object> scheduleProps(String[] part) {
        Map<String, Object> props = new HashMap<>();
        props.put("schedulerName", part[1]);
        props.put("className", part[2]);
        for (int i = 3; i < part.length; i++) {
            String[] pair = part[i].split("=", 2);
            props.put(pair[0], pair[1]);
        }
        return props;
    }

    /**
     * "call CLASS METHOD": a step of the product that creates or updates its own schedule, run once the server started,
     * on the class (a static method) or on a new instance of it. A failing step is logged and the start goes on.
     */
    private static void callStep(String className, String method) {
        try {
            Class<?> type = Class.forName(className);
            Method step = type.getMethod(method);
            step.invoke(java.lang.reflect.Modifier.isStatic(step.getModifiers()) ? null : type.getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException | LinkageError e) {
            LOGGER.log(Level.WARNING, "Start step " + className + "." + method + " failed", e);
        }
    }

    private static List<Object> instances(List<String> names) throws ReflectiveOperationException {
        List<Object> list = new ArrayList<>();
        for (String name : names) {
            list.add(Class.forName(name).getDeclaredConstructor().newInstance());
        }
        return list;
    }

    /** Calls the public method of that name and arity, as the host does for the parts it loads. */
    private static void call(Object target, String method, Object... args) throws Exception {
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.invoke(target, args);
                return;
            }
        }
        throw new NoSuchMethodException(target.getClass().getName() + "." + method);
    }

    private static Properties load(File file) throws IOException {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        }
        return props;
    }
}
