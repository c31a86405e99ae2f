/*
 * Describes one query group: its select queries, the tables it uses, its name and an optional
 * string, all held in final fields. Instances are made only through Builder, which starts as a
 * copy of an existing instance's fields: the all-null default from newBuilder, or any instance via
 * toBuilder. Setters change that copy, and build turns it into a new instance. The executor reads
 * the group name, table list and queries, and the modifier hook receives the whole instance.
 */
package com.me.devicemanagement.framework.server.metrack;

import com.adventnet.ds.query.SelectQuery;

import java.util.List;

public final class METrackGroupToQueryGenerator {

    private final List<SelectQuery> selectQueryList;
    private final List<String>      tableList;
    private final String            groupName;
    private final String            optionalParam;

    /**
     * All fields are null; newBuilder starts from this, so any field left unset on a built
     * instance stays null.
     */
    private static final METrackGroupToQueryGenerator DEFAULT_INSTANCE = new METrackGroupToQueryGenerator();

    private METrackGroupToQueryGenerator(Builder builder) {
        // Only the no-argument constructor passes null, which produces the empty default.
        boolean isNull = builder == null;
        selectQueryList = !isNull ? builder.getSelectQueryList()  : null;
        tableList       = !isNull ? builder.getTableList()        : null;
        groupName       = !isNull ? builder.getGroupName()        : null;
        optionalParam   = !isNull ? builder.getOptionalParam()    : null;
    }

    private METrackGroupToQueryGenerator() {
        this((Builder) null);
    }

    public static Builder newBuilder() {
        return DEFAULT_INSTANCE.toBuilder();
    }

    public Builder toBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private List<SelectQuery>       selectQueryList;
        private List<String>            tableList;
        private String                  groupName;
        private String                  optionalParam;

        /**
         * Copies the references from the source instance, so toBuilder on a built group yields a
         * builder already holding its values.
         */
        private Builder(METrackGroupToQueryGenerator moduleQueryModel) {
            this.selectQueryList    = moduleQueryModel.getSelectQueryList();
            this.tableList          = moduleQueryModel.getTableList();
            this.groupName          = moduleQueryModel.getGroupName();
            this.optionalParam      = moduleQueryModel.getOptionalParam();
        }

        /**
         * Private getters let the outer constructor read builder state without exposing it to
         * callers.
         */
        private List<SelectQuery> getSelectQueryList() {
            return selectQueryList;
        }

        public Builder setSelectQueryList(List<SelectQuery> selectQueryList) {
            this.selectQueryList = selectQueryList;
            return this;
        }

        private List<String> getTableList() {
            return tableList;
        }

        public Builder setTableList(List<String> tableList) {
            this.tableList = tableList;
            return this;
        }

        private String getGroupName() {
            return groupName;
        }

        public Builder setGroupName(String groupName) {
            this.groupName = groupName;
            return this;
        }

        private String getOptionalParam() {
            return optionalParam;
        }

        public Builder setOptionalParam(String optionalParam) {
            this.optionalParam = optionalParam;
            return this;
        }

        /**
         * Each call makes a new instance from the current values, and the builder stays usable
         * afterwards.
         */
        public METrackGroupToQueryGenerator build() {
            return new METrackGroupToQueryGenerator(this);
        }

    }

    public List<SelectQuery> getSelectQueryList() {
        return selectQueryList;
    }

    public List<String> getTableList() {
        return tableList;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getOptionalParam() {
        return optionalParam;
    }

}
