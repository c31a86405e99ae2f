/*
 * Wires the CLI connector into the service lifecycle. synchronousCreate fetches the XmlLoader
 * singleton. synchronousStart points it at the protocol/parser and protocol/ccs directories under
 * server.dir. It then looks up the CLIConnectionFactory bean named CLI and gives it a
 * configuration factory, a new managed-connection factory and a connection manager backed by a JCA
 * pool manager. Stop and destroy do nothing.
 */
package com.adventnet.protocol.cli.connector.spi.internal;

import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.protocol.cli.config.internal.CLIConfigurationFactory;
import com.adventnet.protocol.cli.connector.cci.internal.CLIConnectionFactory;
import com.adventnet.protocol.connector.spi.JCAMCPoolManager;
import com.adventnet.protocol.connector.spi.ProtocolConnectionManager;
import com.me.devicemanagement.framework.server.service.AbstractServiceImpl;

import java.io.File;
import java.util.logging.Logger;

public class CliService extends AbstractServiceImpl {

    private static final String CLASS_NAME = CliService.class.getName();

    private Logger logger = Logger.getLogger("CLIOUT");
    private XmlLoader loader = null;
    @Override
    public void synchronousCreate(DataObject dobj) throws Exception {
        loader = XmlLoader.getInstance();
    }

    @Override
    public void asynchronousStart() throws Exception {
    }

    @Override
    public void synchronousStart() throws Exception {
        String protocolDir = System.getProperty("server.dir") + File.separator
                  + "protocol" + File.separator;
        String parserDir = protocolDir + "parser";
        String ccsDir = protocolDir + "ccs";
        // synchronousCreate must have run first; otherwise loader is still null here.
        loader.setParserDirectory(new File(parserDir));
        loader.setCcsDirectory(new File(ccsDir));

        CLIConnectionFactory ccf = (CLIConnectionFactory) BeanUtil
                  .lookup("CLI");
        // Creating this factory reads the API-wide parameter file and sets the global connection
        // limits, so a failure there aborts startup before the bean is configured.
        CLINoTxManagedConnectionFactory cmcf = new CLINoTxManagedConnectionFactory();
        ProtocolConnectionManager pcm = new ProtocolConnectionManager();
        pcm.setMCPoolManager(new JCAMCPoolManager());

        ccf.setProtocolConfigurationFactory(new CLIConfigurationFactory());
        ccf.setManagedConnectionFactory(cmcf);
        ccf.setConnectionManager(pcm);
    }

    @Override
    public void synchronousStop() throws Exception {

    }

    @Override
    public void synchronousDestroy() throws Exception {
    }
}
