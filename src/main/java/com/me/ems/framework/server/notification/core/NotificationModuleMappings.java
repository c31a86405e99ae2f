/*
 * Holds the definition files listed by one module's notification-listener-mappings.json. Jackson
 * passes in the module name and the listed file names. Each name is resolved under
 * server.home/conf/<moduleName>, and only files that FileAccessUtil reports as existing are kept,
 * in an unmodifiable list.
 */
package com.me.ems.framework.server.notification.core;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class NotificationModuleMappings {
    private final List<Path> listenerModulePaths;

    @JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
    public NotificationModuleMappings(@JsonProperty("moduleName") String moduleName, @JsonProperty("mapping-files") final List<String> listenerModulePaths) {
        // Example: module "m" listing "a.json" yields server.home/conf/m/a.json, and a listed file
        // that does not exist is dropped without notice. "mapping-files" must be present.
        this.listenerModulePaths = listenerModulePaths.stream().map(filePath -> Paths.get(System.getProperty("server.home"), "conf", moduleName, filePath)).filter(FileAccessUtil::doesFileExist).collect(Collectors.collectingAndThen(Collectors.toList(), Collections::unmodifiableList));
    }

    public List<Path> getListenerModulePaths() {
        return listenerModulePaths;
    }

    @Override
    public String toString() {
        return String.format("NotificationModuleMappings{productMappingPaths=%s}", listenerModulePaths);
    }
}
