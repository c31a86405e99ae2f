/*
 * Walks a folder tree to any depth and hands each entry the matcher accepts to the handler, which
 * tallies results in a counter shared across calls.
 */
package com.me.devicemanagement.onpremise.server.fileaccess;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;
import java.util.stream.Stream;

public class FileProcessor {
    private final Path folderPath;
    private final CustomFileMatcher fileMatcher;
    private final CustomFileHandler customFileHandler;
    private final Logger logger;
    private final AtomicInteger counter;

    public FileProcessor(Path folderPath, CustomFileMatcher fileMatcher, CustomFileHandler customFileHandler, Logger logger) {
        this.folderPath = folderPath;
        this.fileMatcher = fileMatcher;
        this.customFileHandler = customFileHandler;
        this.logger = logger;
        counter = new AtomicInteger(0);
    }

    public int processFiles() throws IOException {
        // The matcher also sees the start folder; try-with-resources closes the stream's open
        // directory handles.
        try (Stream<Path> paths = Files.find(folderPath, Integer.MAX_VALUE, fileMatcher::matches)) {
            paths.forEach(file -> customFileHandler.process(file, counter, logger));
        }
        // The counter is never reset, so a second call returns the running total.
        return counter.get();
    }

    public interface CustomFileMatcher {
        boolean matches(Path file, BasicFileAttributes attrs);
    }

    public interface CustomFileHandler {
        /**
         * Implementations decide whether to increment the counter; processFiles reports its final
         * value.
         */
        void process(Path file, AtomicInteger counter, Logger logger);
    }

}
