/*
 * Passes the three migration class names to ImplementationFactory and casts the returned object,
 * so an object of any other type raises ClassCastException.
 */
package com.me.dc.server.factory;

import com.me.ems.framework.server.factory.ImplementationFactory;

public class ServerServiceFactoryProvider {
    public static ServerMigrationService getServerMigrationService(){
        return (ServerMigrationService) ImplementationFactory.getImplementationClass(
                ServerFactoryConstant.DC_SERVER_MIGRATION_SERVICE,ServerFactoryConstant.PS_SERVER_MIGRATION_SERVICE,ServerFactoryConstant.SS_SERVER_MIGRATION_SERVICE);
    }
}
