// Stands in for the maker's protocol connector framework (a JCA resource adapter layer for device protocols):
// deploys the CLI command and parser definitions through the XmlLoader.
package com.adventnet.protocol.cli.connector.spi;

import com.adventnet.protocol.cli.connector.spi.internal.XmlLoader;

public interface XmlDeployer {

    void setXmlLoader(XmlLoader loader);
}
