package com.me.devicemanagement.framework.server.xml;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.xml.Xml2DoConverter;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads an XML data file (each element under the root a row of the table it is named after, its attributes the
 * columns) into a DataObject, through the persistence layer's reader, which refuses document type declarations and
 * external entities. XML that cannot be read gives null.
 */
public class SecureXml2DoConverterImpl implements SecureXml2DoConverterAPI {

    private static final Logger LOGGER = Logger.getLogger(SecureXml2DoConverterImpl.class.getName());

    @Override
    public DataObject convertXMLToDO(final byte[] input) {
        Path tempFile = null;
        try {
            tempFile = Files.createTempFile("xml2do", ".xml");
            Files.write(tempFile, input);
            return Xml2DoConverter.transform(tempFile.toString());
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Unable to read the XML into a data object", ex);
            return null;
        } finally {
            deleteQuietly(tempFile);
        }
    }

    @Override
    public DataObject convertXMLToDO(final URL input) {
        try (InputStream in = input.openStream()) {
            return convertXMLToDO(in.readAllBytes());
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Unable to read the XML at " + input, ex);
            return null;
        }
    }

    /** The XML file at that path. */
    @Override
    public DataObject convertXMLToDO(final String input) {
        try {
            if (!new File(input).isFile()) {
                LOGGER.log(Level.SEVERE, "No XML file at {0}", input);
                return null;
            }
            return Xml2DoConverter.transform(input);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Unable to read the XML file " + input, ex);
            return null;
        }
    }

    private static void deleteQuietly(Path file) {
        if (file != null) {
            try {
                Files.deleteIfExists(file);
            } catch (Exception ex) {
                LOGGER.log(Level.FINE, "Unable to delete " + file, ex);
            }
        }
    }
}
