package com.me.mdm.server.doc;

import com.me.dmj.core.serialize.JsonType;

import org.json.JSONObject;

/**
 * A model representing the policies associated with the deployment of a document config DEPLOYED to a set of mobile devices.
 * The model utilizes builder pattern to prevent further modifications of the state of the object outside the class.
 */
final class DocPolicyModel implements JsonType {
    /**
     * All fields are final and may be null. No range or value check is applied to the Integer
     * flags.
     */
    private final Long deploymentPolicyId;
    private final Integer autoDownload;
    private final Integer documentShare;
    private final Integer clipRestrict;
    private final Integer documentDelete;
    private final Integer screenshotRestrict;
    private final Integer requirePassword;
    private final String configName;
    private final String configDescription;

    private DocPolicyModel(final Builder builder) {
        super();

        // A null builder yields an instance with every field null; DEFAULT_INSTANCE is built this
        // way.
        final boolean isNull = (builder == null);
        /**
         * A value representing the particular deployment of a document configuration.
         */
        this.deploymentPolicyId = !isNull ? builder.getDeploymentPolicyId() : null;
        /**
         * Whether to download the document automatically.
         */
        this.autoDownload = !isNull ? builder.getAutoDownload() : null;
        /**
         * Whether to allow the sharing of the document to other applications.
         */
        this.documentShare = !isNull ? builder.getDocumentShare() : null;
        /**
         * Whether to restrict copying and pasting the document's contents.
         */
        this.clipRestrict = !isNull ? builder.getClipRestrict() : null;
        /**
         * Whether to allow document deletion.
         */
        this.documentDelete = !isNull ? builder.getDocumentDelete() : null;
        /**
         * Whether to restrict taking screenshots.
         */
        this.screenshotRestrict = !isNull ? builder.getScreenshotRestrict() : null;
        /**
         * A type representing whether to require a password to view the document.
         */
        this.requirePassword = !isNull ? builder.getRequirePassword() : null;
        /**
         * The name of the document config.
         */
        this.configName = !isNull ? builder.getConfigName() : null;
        /**
         * The description of the document config.
         */
        this.configDescription = !isNull ? builder.getConfigDescription() : null;
    }

    /**
     * Same as the null-builder case: every field stays null.
     */
    private DocPolicyModel() {
        this(null);
    }

    /**
     * An empty instance used as the base for new builders.
     */
    private static final DocPolicyModel DEFAULT_INSTANCE = new DocPolicyModel((DocPolicyModel.Builder) null);

    /**
     * Instantiates a new builder instance to be used for the transferral of data.
     */
    static Builder newBuilder() {
        // Each call returns a distinct builder with every field null, so builders never share
        // state.
        return DEFAULT_INSTANCE.toBuilder();
    }

    /**
     * Creates a new, empty builder; the contents of this instance are not copied.
     */
    private Builder toBuilder() {
        return new Builder(this);
    }

    /**
     * Mutable and unsynchronized, so confine each builder to one thread. Setters return this for
     * chaining, and a setter called again overwrites the previous value.
     */
    static final class Builder {
        private Long deploymentPolicyId;
        private Integer autoDownload;
        private Integer documentShare;
        private Integer clipRestrict;
        private Integer documentDelete;
        private Integer screenshotRestrict;
        private Integer requirePassword;
        private String configName;
        private String configDescription;

        /**
         * Every field starts null. A field that is never set stays null in the built model and is
         * left out of its JSON.
         */
        private Builder(final DocPolicyModel incomingInstance) {

        }

        /**
         * Gets the deployment policy ID
         */
        private Long getDeploymentPolicyId() {
            return deploymentPolicyId;
        }

        /**
         * Sets the deployment policy ID
         */
        Builder setDeploymentPolicyId(final Long deploymentPolicyId) {
            this.deploymentPolicyId = deploymentPolicyId;
            return this;
        }

        /**
         * Gets the document auto-download
         */
        private Integer getAutoDownload() {
            return autoDownload;
        }

        /**
         * Sets the document auto-download
         */
        Builder setAutoDownload(final Integer autoDownload) {
            this.autoDownload = autoDownload;
            return this;
        }

        /**
         * Gets the document share flag
         */
        private Integer getDocumentShare() {
            return documentShare;
        }

        /**
         * Sets the document share flag
         */
        Builder setDocumentShare(final Integer documentShare) {
            this.documentShare = documentShare;
            return this;
        }

        /**
         * Gets the clipboard restriction flag
         */
        private Integer getClipRestrict() {
            return clipRestrict;
        }

        /**
         * Sets the clipboard restriction flag
         */
        Builder setClipRestrict(final Integer clipRestrict) {
            this.clipRestrict = clipRestrict;
            return this;
        }

        /**
         * Gets the document deletion flag
         */
        private Integer getDocumentDelete() {
            return documentDelete;
        }

        /**
         * Sets the document deletion flag
         */
        Builder setDocumentDelete(final Integer documentDelete) {
            this.documentDelete = documentDelete;
            return this;
        }

        /**
         * Gets the screenshot restriction flag
         */
        private Integer getScreenshotRestrict() {
            return screenshotRestrict;
        }

        /**
         * Sets the screenshot restriction flag
         */
        Builder setScreenshotRestrict(final Integer screenshotRestrict) {
            this.screenshotRestrict = screenshotRestrict;
            return this;
        }

        /**
         * Gets the require-password flag
         */
        private Integer getRequirePassword() {
            return requirePassword;
        }

        /**
         * Sets the require-password flag
         */
        Builder setRequirePassword(final Integer requirePassword) {
            this.requirePassword = requirePassword;
            return this;
        }

        /**
         * Gets the document configuration name
         */
        private String getConfigName() {
            return configName;
        }

        /**
         * Sets the document configuration name
         */
        Builder setConfigName(final String configName) {
            this.configName = configName;
            return this;
        }

        /**
         * Gets the document configuration description
         */
        private String getConfigDescription() {
            return configDescription;
        }

        /**
         * Sets the document configuration description; null leaves "description" out of the JSON.
         */
        Builder setConfigDescription(final String configDescription) {
            this.configDescription = configDescription;
            return this;
        }

        /**
         * Calls the enclosing wrapper's constructor {@link DocPolicyModel#DocPolicyModel(Builder)}.
         */
        DocPolicyModel build() {
            // Each call makes a new model from the current builder values. Long, Integer and
            // String are immutable, so later setter calls never change a model already built.
            return new DocPolicyModel(this);
        }
    }

    // Getter methods:
    Long getDeploymentPolicyId() {
        // Each returns the value fixed at build time, or null if it was never set.
        return this.deploymentPolicyId;
    }

    Integer getAutoDownload() {
        return this.autoDownload;
    }

    Integer getDocumentShare() {
        return this.documentShare;
    }

    Integer getClipRestrict() {
        return this.clipRestrict;
    }

    Integer getDocumentDelete() {
        return this.documentDelete;
    }

    Integer getScreenshotRestrict() {
        return this.screenshotRestrict;
    }

    Integer getRequirePassword() {
        return this.requirePassword;
    }

    String getConfigName() {
        return this.configName;
    }

    String getConfigDescription() {
        return this.configDescription;
    }

    /**
     * org.json removes the key when put is given null, so unset fields are absent from the output
     * rather than present as null. Key names mix lower and upper case, and readers of this JSON
     * must use them exactly. Put order has no effect on the result, because JSONObject keeps no
     * key order. The Integer flags are written as numbers just as they were set.
     */
    public JSONObject toJson() {
        final JSONObject obj = new JSONObject();
        obj.put("config_name", this.configName);
        obj.put("description", this.configDescription);
        obj.put("AUTO_DOWNLOAD", this.autoDownload);
        obj.put("CLIP_RESTRICT", this.clipRestrict);
        obj.put("DOCUMENT_SHARE", this.documentShare);
        obj.put("DOCUMENT_DELETE", this.documentDelete);
        obj.put("REQUIRE_PASSWORD", this.requirePassword);
        obj.put("SCREENSHOT_RESTRICT", this.screenshotRestrict);
        obj.put("DEPLOYMENT_POLICY_ID", this.deploymentPolicyId);
        return obj;
    }
}
