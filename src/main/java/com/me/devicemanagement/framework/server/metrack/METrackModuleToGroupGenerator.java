/*
 * Names a module and lists its query groups, the input that
 * MEModuleCoreQueryExecutor.constructResultSet walks. Like the group class, it is built through a
 * Builder seeded from an existing instance: newBuilder copies the all-null default, toBuilder
 * copies this one, and build makes a new instance on each call.
 */
package com.me.devicemanagement.framework.server.metrack;

import java.util.List;

public final class METrackModuleToGroupGenerator {

    private final String                            moduleName;
    private final List<METrackGroupToQueryGenerator>  moduleQueryModel;

    /**
     * Both fields are null, so a module built without setters has no name and a null group list;
     * the executor then logs an error while iterating it and returns null.
     */
    private static final METrackModuleToGroupGenerator DEFAULT_INSTANCE = new METrackModuleToGroupGenerator();

    private METrackModuleToGroupGenerator(Builder builder) {
        boolean isNull = builder == null;
        moduleName          = !isNull ? builder.getModuleName()         : null;
        moduleQueryModel    = !isNull ? builder.getModuleQueryModel()   : null;
    }

    private METrackModuleToGroupGenerator() {
        this((Builder) null);
    }

    public static Builder newBuilder() {
        return DEFAULT_INSTANCE.toBuilder();
    }

    public Builder toBuilder() {
        return new Builder(this);
    }

    public static class Builder {

        private String moduleName;
        private List<METrackGroupToQueryGenerator> moduleQueryModel;

        /**
         * Seeds the builder with the source's current values.
         */
        private Builder(METrackModuleToGroupGenerator moduleQueryBuild) {
            moduleName          = moduleQueryBuild.getModuleName();
            moduleQueryModel    = moduleQueryBuild.getModuleQueryModel();
        }

        private String getModuleName() {
            return moduleName;
        }

        public Builder setModuleName(String moduleName) {
            this.moduleName = moduleName;
            return this;
        }

        private List<METrackGroupToQueryGenerator> getModuleQueryModel() {
            return moduleQueryModel;
        }

        public Builder setModuleQueryModel(List<METrackGroupToQueryGenerator> moduleQueryModel) {
            this.moduleQueryModel = moduleQueryModel;
            return this;
        }

        /**
         * Returns a new instance on each call.
         */
        public METrackModuleToGroupGenerator build() {
            return new METrackModuleToGroupGenerator(this);
        }

    }

    public String getModuleName() {
        return moduleName;
    }

    public List<METrackGroupToQueryGenerator> getModuleQueryModel() {
        return moduleQueryModel;
    }

}
