package com.adventnet.sym.server.config;

import com.adventnet.sym.server.patch.util.PatchConstants;

/**
 * Constants of the configurations: which linux computers a configuration reaches and whom a
 * script runs as.
 */
public class ConfigConstants {

    /**
     * Computer.PROCESSOR_ARCHITECTURE codes: 1 and 2 are the x86 family (32 and 64 bit), 3 and 4
     * the ARM family.
     */
    public static final Integer[] LINUX_AMD = {1, 2};
    public static final Integer[] LINUX_ARM = {3, 4};

    /** OSFamily.OSFLAVOR_ID of the linux flavors configurations support (the patch module's list). */
    public static final Integer[] LINUX_FLAVORS = PatchConstants.LINUX_FLAVORS;
    /** Flavors software deployment supports where red hat is not offered (MSP and SAS setups). */
    public static final Integer[] LINUX_FLAVORS_SD = {PatchConstants.UBUNTU, PatchConstants.DEBIAN, PatchConstants.CENTOS,
            PatchConstants.SUSE, PatchConstants.PARDUS, PatchConstants.ORACLE, PatchConstants.ROCKY, PatchConstants.AMAZON};
    /** Flavors software deployment supports, red hat included. */
    public static final Integer[] LINUX_FLAVORS_SD_WITH_REDHAT = {PatchConstants.UBUNTU, PatchConstants.DEBIAN, PatchConstants.CENTOS,
            PatchConstants.REDHAT, PatchConstants.SUSE, PatchConstants.PARDUS, PatchConstants.ORACLE, PatchConstants.ROCKY, PatchConstants.AMAZON};

    /** CustomScript.USE_CREDENTIALS: the script runs as the system user, as a user whose credential is given, or as the logged-on user. */
    public static final Integer RUN_AS_SYSTEM_USER = 0;
    public static final Integer RUN_AS_USER = 1;
    public static final Integer RUN_AS_TARGET_USER = 2;
}
