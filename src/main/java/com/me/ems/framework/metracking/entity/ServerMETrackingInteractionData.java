/*
 * Holds one tracked interaction as a parameter name with a click count. Instances come either from
 * JSON, through the private constructor whose parameters carry property names, or from the
 * Builder, whose build step validates before constructing.
 */
package com.me.ems.framework.metracking.entity;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ServerMETrackingInteractionData {
    /**
     * Left non-final so a caller can rewrite the key in place after construction, while the count
     * stays fixed.
     */
    private String paramName;
    private final int count;

    private ServerMETrackingInteractionData(@JsonProperty("paramName") String paramName, @JsonProperty("count") int count) {
        this.paramName = paramName;
        this.count = count;
    }

    private ServerMETrackingInteractionData(Builder builder) {
        this.paramName = builder.getParamName();
        this.count = builder.getCount();
    }

    public void setParamName(String paramName) {
        this.paramName = paramName;
    }

    public String getParamName() {
        return paramName;
    }

    public int getCount() {
        return count;
    }

    public static class Builder{
        private String paramName;
        private int count;

        public String getParamName() {
            return paramName;
        }

        public int getCount() {
            return count;
        }

        public Builder paramName(String paramName) {
            this.paramName = paramName;
            return this;
        }

        public Builder count(int count) {
            this.count = count;
            return this;
        }

        /**
         * validate throws IllegalStateException before any object exists, so every instance made
         * here has a non-null name and a count of at least 1.
         */
        public ServerMETrackingInteractionData build() {
            validate();
            return new ServerMETrackingInteractionData(this);
        }

        private void validate() {
            StringBuilder builder = new StringBuilder();
            if (this.paramName == null) {
                builder.append("The property \"paramName\" is required and should not be null. Please set the value by \"paramName()\". ");
            }
            if (this.count < 1) {
                builder.append("The property \"count\" is required and should not be negative or zero. Please set the value by \"count()\".");
            }
            // Problems are gathered first, so one exception can report both faults, prefixed with
            // this builder's values, e.g. "paramName = null, count = 0".
            if (builder.length() > 0) {
                builder.insert(0, String.format("Error while building interaction data, %s\n", this));
                throw new IllegalStateException(builder.toString());
            }
        }

        @Override
        public String toString() {
            return String.format("paramName = %s, count = %d", paramName, count);
        }
    }
}
