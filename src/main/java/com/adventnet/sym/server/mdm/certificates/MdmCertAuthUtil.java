package com.adventnet.sym.server.mdm.certificates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.certificates.scepserver.BaseScepServerDBHandler;
import com.adventnet.sym.server.mdm.certificates.scepserver.ScepServer;
import com.adventnet.sym.server.mdm.certificates.scepserver.ScepServerType;
import com.adventnet.sym.server.mdm.certificates.scepserver.internalscep.InternalScepServerHandlerImpl;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The files of MDM's certificate authorities, kept under server home/mdm/certauth.
 */
public class MdmCertAuthUtil {

    private static final Logger LOGGER = Logger.getLogger("MdmCertificateIntegLogger");

    /**
     * The customer's internal SCEP root CA (stored in MdmPkiCertificateAndKey as
     * INTERNAL_SCEP_ROOT_CA), as files under server home/mdm/certauth/scep/CUSTOMER_ID: the
     * certificate (ScepRootCA.crt, DER) and its private key (ScepRootCA.key, PKCS#8 DER). Each call
     * writes the files from the stored root CA, so they follow a renewed certificate; a customer that
     * has none gets it made first (createRootCAIfMissing).
     */
    public static class Scep {

        public static String getScepRootCACertificatePath(Long customerId) {
            return export(customerId).getPath() + File.separator + "ScepRootCA.crt";
        }

        public static String getScepRootCAPrivateKeyPath(Long customerId) {
            return export(customerId).getPath() + File.separator + "ScepRootCA.key";
        }

        private static File export(Long customerId) {
            File folder = new File(System.getProperty("server.home", "."), "mdm" + File.separator + "certauth" + File.separator + "scep" + File.separator + customerId);
            try {
                createRootCAIfMissing(customerId);
                PkiCertAndKey rootCA = MdmPkiCertificateAndKeyDAO.getInstance().getPkiCertAndKey(PkiCertificateType.INTERNAL_SCEP_ROOT_CA, customerId);
                Files.createDirectories(folder.toPath());
                Files.write(new File(folder, "ScepRootCA.crt").toPath(), rootCA.getCertificate().getEncoded());
                Files.write(new File(folder, "ScepRootCA.key").toPath(), rootCA.getPrivateKey().getEncoded());
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Cannot write the internal SCEP root CA of customer " + customerId, ex);
                throw new IllegalStateException("Cannot write the internal SCEP root CA of customer " + customerId, ex);
            }
            return folder;
        }

        /**
         * Makes the customer's internal SCEP root CA when it has none stored: the customer's MDM SCEP server (TYPE
         * MDM, CA type 1, the server's own CA; added when the customer has none) is handed to the internal SCEP
         * server handler, which makes the root CA and attaches it to the server.
         */
        public static synchronized void createRootCAIfMissing(Long customerId) throws Exception {
            if (!MdmPkiCertificateAndKeyDAO.getInstance().getMDMCertificateDO(PkiCertificateType.INTERNAL_SCEP_ROOT_CA, customerId).isEmpty()) {
                return;
            }
            Criteria mdmServer = new Criteria(Column.getColumn("SCEPServers", "TYPE"), ScepServerType.MDM.type, QueryConstants.EQUAL);
            DataObject servers = BaseScepServerDBHandler.getScepServers(customerId, mdmServer, null);
            if (servers.isEmpty()) {
                Row row = new Row("SCEPServers");
                row.set("CUSTOMER_ID", customerId);
                row.set("SERVER_NAME", "MDM SCEP");
                row.set("TYPE", ScepServerType.MDM.type);
                row.set("CA_TYPE", 1);
                servers.addRow(row);
                servers = SyMUtil.getPersistence().add(servers);
            }
            ScepServer server = BaseScepServerDBHandler.getScepServer(servers.getFirstRow("SCEPServers"));
            new InternalScepServerHandlerImpl().addRelatedServerDetail(server);
            LOGGER.log(Level.INFO, "Internal SCEP root CA of customer {0} made through its MDM SCEP server {1}", new Object[]{customerId, server.getScepServerId()});
        }
    }
}
