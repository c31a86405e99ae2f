package com.adventnet.sym.server.som;

import com.adventnet.sym.server.SyMLogger;
import java.util.logging.Logger;

/**
 * Constants of the computers' management (SoM): its logger and the ERROR_CODE that
 * SoMComputerUtil.getComputerByFriendlyName answers (0 found, as CustomColumnCoreService.SUCCESS_CODE,
 * and 3 is CustomColumnCoreService's empty name). No file gives the codes of a name that no
 * computer has and of a name that several computers have; 1 and 2 are chosen.
 */
public class SoMConstants {

    public static final Logger SOM_LOGGER = SyMLogger.getSoMLogger();

    public static final Long FRIENDLY_NAME_NOT_FOUND = 1L;

    public static final Long FRIENDLY_NAME_DUPLICATE_EXISTS = 2L;
}
