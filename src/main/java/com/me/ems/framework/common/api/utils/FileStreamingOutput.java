/*
 * Streams a file as a JAX-RS response body, reading it through the platform file access API rather
 * than opening it directly.
 */
package com.me.ems.framework.common.api.utils;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.io.IOUtils;

public class FileStreamingOutput implements StreamingOutput {

    private String filePath;

    public FileStreamingOutput(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Only the absolute path is kept, so the file is read again on each write.
     */
    public FileStreamingOutput(File file) {
        this.filePath = file.getAbsolutePath();
    }

    @Override
    public void write(OutputStream output) throws IOException, WebApplicationException {
        // Any failure to read or copy is wrapped in WebApplicationException, and the output stream
        // is closed in finally whether or not the copy succeeded.
        try {
            try (InputStream input = ApiFactoryProvider.getFileAccessAPI().readFile(filePath)) {
                IOUtils.copy(input, output);
            }
        } catch (Exception e) {
            throw new WebApplicationException(e);
        } finally {
            if (output != null) {
                output.close();
            }
        }
    }

}
