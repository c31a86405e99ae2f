/*
 * Holds one document's details as an immutable value that can only be made through its nested
 * Builder. newBuilder copies the shared DEFAULT_INSTANCE, so every new builder starts with -1 for
 * status, docType and repoType, null for the other fields, and an empty mutable tag list. Chained
 * setters and addTag fill the builder, and build copies its fields into a new instance. The tag
 * list is handed over by reference, not copied, so adding tags on the same builder after build
 * also changes the models it already built.
 */
package com.me.mdm.server.doc;

import java.util.ArrayList;
import java.util.List;

final class DocDiffModel {
    private final Long size;
    private final Long docId;
    private final int status;
    private final String name;
    private final int docType;
    private final Long docMdId;
    private final int repoType;
    private final String checkSum;
    private final String mimeType;
    private final List<String> tags;
    private final Long distributedTime;
    private final String agentDwnldUrl;
    private final DocPolicyModel docPolicy;

    /**
     * Built through the null-builder path, so every reference field is null and every int field is
     * -1. It serves only as the seed for newBuilder.
     */
    private static final DocDiffModel DEFAULT_INSTANCE = new DocDiffModel();
    
    private DocDiffModel() {
        this (null);
    }

    private DocDiffModel (Builder builder) {
        // A null builder means the default instance; any other builder supplies every field.
        final boolean isNull = builder == null;
        this.size = !isNull ? builder.getSize() : null;
        this.docId = !isNull ? builder.getDocId() : null;
        this.status = !isNull ? builder.getStatus() : -1;
        this.name = !isNull ? builder.getName() : null;
        this.docType = !isNull ? builder.getDocType() : -1;
        this.docMdId = !isNull ? builder.getDocMdId() : null;
        this.repoType = !isNull ? builder.getRepoType() : -1;
        this.checkSum = !isNull ? builder.getCheckSum() : null;
        this.mimeType = !isNull ? builder.getMimeType() : null;
        this.tags = !isNull ? builder.getTags() : null;
        this.distributedTime = !isNull ? builder.getDistributedTime() : null;
        this.agentDwnldUrl = !isNull ? builder.getAgentDwnldUrl() : null;
        this.docPolicy = !isNull ? builder.getDocPolicy() : null;
    }

    static final class Builder {

        private Long size;
        private Long docId;
        private int status;
        private String name;
        private int docType;
        private Long docMdId;
        private int repoType;
        private String checkSum;
        private String mimeType;
        private List<String> tags;
        private Long distributedTime;
        private String agentDwnldUrl;
        private DocPolicyModel docPolicy;

        /**
         * Copies every field from the given model, replacing null tags with a new ArrayList so
         * that addTag can always append. The constructor is private, so toBuilder is the only way
         * to get a builder.
         */
        private Builder(DocDiffModel docDiffModel) {
            this.size = docDiffModel.getSize();
            this.docId = docDiffModel.getDocId() ;
            this.status = docDiffModel.getStatus();
            this.name = docDiffModel.getName();
            this.docType =docDiffModel.getDocType();
            this.docMdId = docDiffModel.getDocMdId();
            this.repoType = docDiffModel.getRepoType();
            this.checkSum = docDiffModel.getCheckSum();
            this.mimeType = docDiffModel.getMimeType();
            List<String> tags = docDiffModel.getTags();
            if (tags == null) {
                tags = new ArrayList<>();
            }
            this.tags = tags;
            this.distributedTime = docDiffModel.getDistributedTime();
            this.agentDwnldUrl = docDiffModel.getAgentDwnldUrl();
            this.docPolicy = docDiffModel.getDocPolicy();
        }

        private Long getSize() {return size;}

        Builder setSize(Long size) {
            this.size = size;
            return this;
        }

        private Long getDocId() {return docId;}

        Builder setDocId(Long docId) {
            this.docId = docId;
            return this;
        }

        private int getStatus() {return status;}

        Builder setStatus(int status) {
            this.status = status;
            return this;
        }

        private String getName() {return name;}

        Builder setName(String name) {
            this.name = name;
            return this;
        }

        private int getDocType() {return docType;}

        Builder setDocType(int docType) {
            this.docType = docType;
            return this;
        }

        private Long getDocMdId() {return docMdId;}

        Builder setDocMdId(Long docMdId) {
            this.docMdId = docMdId;
            return this;
        }

        private int getRepoType() {return repoType;}

        Builder setRepoType(int repoType) {
            this.repoType = repoType;
            return this;
        }

        private String getCheckSum() {return checkSum;}

        Builder setCheckSum(String checkSum) {
            this.checkSum = checkSum;
            return this;
        }

        private String getMimeType() {return mimeType;}

        Builder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        /**
         * Returns the live list, so changes made through it show up in any model built from this
         * builder.
         */
        public java.util.List<String> getTags() {return this.tags;}

        /**
         * Null tags are ignored; duplicate tags are kept.
         */
        public Builder addTag(String tag) {
            if (tag != null) {
                this.tags.add(tag);
            }
            return this;
        }

        private Long getDistributedTime() {return distributedTime;}

        Builder setDistributedTime(Long distributedTime) {
            this.distributedTime = distributedTime;
            return this;
        }

        private String getAgentDwnldUrl() {return agentDwnldUrl;}

        Builder setAgentDwnldUrl(String agentDwnldUrl) {
            this.agentDwnldUrl = agentDwnldUrl;
            return this;
        }

        private DocPolicyModel getDocPolicy() {return docPolicy;}

        Builder setDocPolicy(DocPolicyModel docPolicy) {
            this.docPolicy = docPolicy;
            return this;
        }

        /**
         * Each call returns a new instance, but all of them share this builder's tag list.
         */
        public DocDiffModel build () {
            return new DocDiffModel(this);
        }

    }

    Long getSize() {return this.size;}

    Long getDocId() {return this.docId;}

    int getStatus() {return this.status;}

    String getName() {return this.name;}

    int getDocType() {return this.docType;}

    Long getDocMdId() {return this.docMdId;}

    int getRepoType() {return this.repoType;}

    String getCheckSum() {return this.checkSum;}

    String getMimeType() {return this.mimeType;}
    
    List<String> getTags() {return this.tags;}

    Long getDistributedTime() {return this.distributedTime;}

    String getAgentDwnldUrl() {return this.agentDwnldUrl;}

    DocPolicyModel getDocPolicy() {return this.docPolicy;}

    /**
     * Compares by value with Long.equals, so 5L and a separately boxed 5L match. It returns false
     * when this docMdId is null or the key is null.
     */
    boolean validateDocMdId(Long docMdidKey){
        return (this.docMdId != null && this.docMdId.equals(docMdidKey));
    }

    /**
     * Starting from the default instance keeps builder defaults in one place, the null-builder
     * branch of the constructor.
     */
    static Builder newBuilder() {
        return DEFAULT_INSTANCE.toBuilder();
    }

    private Builder toBuilder() {
        return new Builder(this);
    }

}
