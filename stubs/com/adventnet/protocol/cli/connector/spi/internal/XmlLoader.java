// Stands in for the maker's protocol connector framework (a JCA resource adapter layer for device protocols):
// where the CLI adapter finds its output parser definitions and its command definitions.
package com.adventnet.protocol.cli.connector.spi.internal;

import java.io.File;

public class XmlLoader {

    private static final XmlLoader INSTANCE = new XmlLoader();

    private File parserDirectory;
    private File ccsDirectory;

    public static XmlLoader getInstance() {
        return INSTANCE;
    }

    public void setParserDirectory(File parserDirectory) {
        this.parserDirectory = parserDirectory;
    }

    public void setCcsDirectory(File ccsDirectory) {
        this.ccsDirectory = ccsDirectory;
    }
}
