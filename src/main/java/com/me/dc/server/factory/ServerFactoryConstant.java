/*
 * Holds the fully qualified class names of three migration service implementations; interface
 * fields are implicitly public, static and final.
 */
package com.me.dc.server.factory;

public interface ServerFactoryConstant {
    String DC_SERVER_MIGRATION_SERVICE = "com.me.dc.server.api.v1.service.ServerMigrationServiceImpl";
    String PS_SERVER_MIGRATION_SERVICE = "com.me.dc.server.summaryserver.probe.api.v1.service.PSServerMigrationServiceImpl";
    String SS_SERVER_MIGRATION_SERVICE = "com.me.dc.server.summaryserver.summary.api.v1.service.SSServerMigrationServiceImpl";
}
