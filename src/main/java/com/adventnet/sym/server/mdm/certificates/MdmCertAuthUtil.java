package com.adventnet.sym.server.mdm.certificates;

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
     * writes the files from the stored root CA, so they follow a renewed certificate; when the
     * customer has none stored, the paths are given and no file is written.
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
                if (MdmPkiCertificateAndKeyDAO.getInstance().getMDMCertificateDO(PkiCertificateType.INTERNAL_SCEP_ROOT_CA, customerId).isEmpty()) {
                    LOGGER.log(Level.WARNING, "Customer {0} has no internal SCEP root CA", customerId);
                    return folder;
                }
                PkiCertAndKey rootCA = MdmPkiCertificateAndKeyDAO.getInstance().getPkiCertAndKey(PkiCertificateType.INTERNAL_SCEP_ROOT_CA, customerId);
                Files.createDirectories(folder.toPath());
                Files.write(new File(folder, "ScepRootCA.crt").toPath(), rootCA.getCertificate().getEncoded());
                Files.write(new File(folder, "ScepRootCA.key").toPath(), rootCA.getPrivateKey().getEncoded());
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Cannot write the internal SCEP root CA of customer " + customerId, ex);
            }
            return folder;
        }
    }
}
