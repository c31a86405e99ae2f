/*
 * Declares reading, saving and reverting server migration settings and downloading migration
 * steps. Every method may throw DCAPIException, and three return JAX-RS responses.
 */
package com.me.dc.server.factory;

import com.me.dc.common.api.utils.DCAPIException;

import java.util.Map;

import javax.ws.rs.core.Response;

public interface ServerMigrationService {
    Map getMigrationDetails() throws DCAPIException;
    Response saveMigrationSettings(Map migrationMap) throws DCAPIException;
    Response revertMigrationSettings() throws DCAPIException;

    Response downloadMigrationSteps() throws DCAPIException;
}
