package com.me.dmj.core.error;

/**
 * The framework's own errors.
 */
public class DmjCoreErr {

    private static final DmjCoreErr INSTANCE = new DmjCoreErr();

    /**
     * A directory domain of the given name is already there (COM0009, 400).
     */
    public final DmjApiError domainAlreadyExists = DmjApiError.newBuilder().setErrorCode("COM0009")
            .setErrorI18nKey("dmj.api.domain_already_exists").setHttpStatus(400).build();

    public static DmjCoreErr getInstance() {
        return INSTANCE;
    }
}
