package com.me.devicemanagement.onpremise.server.sensitive.data;

import java.util.HashSet;

/**
 * A source of secret values (tokens, passwords, keys) that must not show in the logs. The class
 * names of the sources are listed in conf/logger_params.conf (see SensitiveDataUtil.handlerList);
 * each is made through its no-argument constructor.
 */
public interface SensitiveData {

    /** The secret values this source holds now. */
    HashSet collectDataList();
}
