package com.adventnet.sym.server.agent;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.util.ChecksumUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The agent installers in the agent folder of client-data and the checksums (ChecksumValues) the
 * agents check them against.
 */
public class SoMAgentUtil {

    private static final String[] AGENT_FILES = {AgentConstants.AGENTMSI, AgentConstants.AGENTEXE, AgentConstants.DISTRIBUTIONSERVERAGENTMSI,
            AgentConstants.DISTRIBUTIONSERVERAGENTEXE, AgentConstants.MACAGENTPKG};

    private String getAgentFolder() {
        // DCMetaDataUtil's client-data parent folder: webapps/DesktopCentral under the server home
        return SyMUtil.getServerHomeDir() + File.separator + "webapps" + File.separator + "DesktopCentral" + File.separator + "agent" + File.separator;
    }

    /** The paths of the agent installers that are present in the agent folder. */
    public List<String> getAgentFilesListForChecksum() {
        List<String> files = new ArrayList<String>();
        for (String fileName : AGENT_FILES) {
            String path = getAgentFolder() + fileName;
            if (new File(path).exists()) {
                files.add(path);
            }
        }
        return files;
    }

    /**
     * Stores the SHA-256 of the Windows agent, Mac agent and distribution server installers under
     * their download URL on the content delivery network: cdnURL/version/installer. A component
     * without version is left out; the Linux agent has no installer in the agent folder.
     */
    public void addChecksumValuesToDBCloud(String agentVersion, String macAgentVersion, String linuxAgentVersion, String masterAgentVersion, String cdnURL) throws Exception {
        String[][] components = {{agentVersion, AgentConstants.AGENTMSI}, {macAgentVersion, AgentConstants.MACAGENTPKG},
                {masterAgentVersion, AgentConstants.DISTRIBUTIONSERVERAGENTMSI}};
        for (String[] component : components) {
            if (component[0] == null || cdnURL == null) {
                continue;
            }
            String downloadURL = cdnURL + "/" + component[0] + "/" + component[1];
            DataObject checksumDO = SyMUtil.getPersistence().get("ChecksumValues",
                    new Criteria(Column.getColumn("ChecksumValues", "DOWNLOAD_URL"), downloadURL, QueryConstants.EQUAL));
            Long checksumId = checksumDO.isEmpty() ? null : (Long) checksumDO.getFirstValue("ChecksumValues", "CHECKSUM_ID");
            ChecksumUtil.getInstance().addOrUpdateSHA256CheckSumValues(checksumId, downloadURL, getAgentFolder() + component[1]);
        }
    }
}
