/*
 * Loads every notification definition found under the server's conf directory. It searches that
 * tree for files named notification-listener-mappings.json and reads each as a
 * NotificationModuleMappings that lists per-module definition files. Each of those files is read
 * as a set of NotificationMeta. Failures at any level are logged and add nothing, so the result is
 * an unmodifiable set that may be empty. The files are read again on every call; nothing is
 * cached.
 */
package com.me.ems.framework.server.notification.core;

import com.fasterxml.jackson.databind.type.TypeFactory;
import com.me.ems.framework.common.core.utils.JacksonUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

class NotificationJSONDeserializer {
    private final Logger logger = Logger.getLogger(NotificationJSONDeserializer.class.getName());

    Set<NotificationMeta> getAllModuleNotificationMetaData() {
        Set<NotificationMeta> notificationMetas;
        Instant start = Instant.now();
        // try-with-resources closes the directory stream opened by Files.find.
        try (var moduleMappingPaths = getAllModuleMappingPaths()) {
            // Merging into one set compares metas by listener name. NotificationMeta.equals throws
            // on a repeated name, which lands in the catch below and empties the whole result.
            notificationMetas = moduleMappingPaths.flatMap(this::allNotificationMetaData).flatMap(Set::stream)
                    .collect(Collectors.collectingAndThen(Collectors.toSet(), Collections::unmodifiableSet));
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while loading meta data", ex);
            notificationMetas = Collections.emptySet();
        }
        // Logged on both success and failure.
        logger.log(Level.INFO, "Time taken to load notification metas is : {0} milliseconds", Duration.between(start, Instant.now()).toMillis());

        return notificationMetas;
    }

    private Stream<Path> getAllModuleMappingPaths() {
        try {
            // Matches regular files only, so a directory with that name is skipped.
            final BiPredicate<Path, BasicFileAttributes> matcher = (path, basicFileAttributes) -> basicFileAttributes.isRegularFile() && String.valueOf(path.getFileName()).equals("notification-listener-mappings.json");
            // Searches to unlimited depth below server.home/conf. A missing property or directory
            // is caught below and yields no paths.
            return Files.find(Paths.get(System.getProperty("server.home"), "conf"), Integer.MAX_VALUE, matcher);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while getting all module mapping paths", ex);
            return Stream.empty();
        }
    }

    private Stream<Set<NotificationMeta>> allNotificationMetaData(Path moduleMappingFile) {
        try {
            NotificationModuleMappings mappings = JacksonUtils.readFromJsonFile(moduleMappingFile.toFile(), NotificationModuleMappings.class);
            // Each listed module file becomes one set in the stream, which the caller flattens.
            return mappings.getListenerModulePaths().stream().map(this::moduleMetaData);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while creating notification metadata", ex);
            return Stream.empty();
        }
    }

    private Set<NotificationMeta> moduleMetaData(final Path moduleFilePath) {
        Set<NotificationMeta> mappings;
        try {
            // Jackson builds each NotificationMeta through its constructor, which also
            // instantiates the listener.
            mappings = JacksonUtils.readFromJsonFile(moduleFilePath.toFile(), TypeFactory.defaultInstance().constructCollectionType(Set.class, NotificationMeta.class));
        } catch (IOException e) {
            logger.log(Level.SEVERE, e, () -> String.format("exception while processing the  %s file", moduleFilePath));
            mappings = Collections.emptySet();
        }
        return mappings;
    }
}
