/*
 * JAXB reads the API mapping file into this tree: a RequestMapper holds Entities, an Entity holds
 * Requests, and a Request may hold one ViewConfiguration. APIRequestMapper.getRequestForUri
 * searches it by entity name, URI and operation name. APIUtil uses the matched Request's class and
 * method names, or its view, to answer the call. Each class binds through its fields, so JAXB sets
 * those fields directly and the setters are only for code that builds or edits the mapping itself.
 */
package com.me.devicemanagement.framework.webclient.api.mapper;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The legacy REST API's request mapping (the API mapping file): entities (inventory, patch, tools ...),
 * each with its requests. A request names its URI, HTTP method and operation, the class and method that
 * answer it and, for a list, the view it reads with its sorting.
 */
@XmlRootElement(name = "requestMapper")
@XmlAccessorType(XmlAccessType.FIELD)
public class RequestMapper {

    /**
     * Each <entity> child element is one list entry; the field stays null when the file has none.
     */
    @XmlElement(name = "entity")
    protected List<Entity> entity;

    /**
     * The list is created lazily, so callers never see null; adding to the returned list changes
     * the mapping itself.
     */
    public List<Entity> getEntity() {
        if (entity == null) {
            entity = new ArrayList<>();
        }
        return entity;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Entity {

        /**
         * getRequestForUri compares this name case-insensitively and skips an entity without a
         * name.
         */
        @XmlAttribute(name = "name")
        protected String name;

        @XmlElement(name = "request")
        protected List<Request> request;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        /**
         * Like getEntity, this creates the list when no <request> element was read and returns the
         * live list.
         */
        public List<Request> getRequest() {
            if (request == null) {
                request = new ArrayList<>();
            }
            return request;
        }

        @XmlAccessorType(XmlAccessType.FIELD)
        public static class Request {

            /**
             * The matched URI is compared case-insensitively, and a request without a URI never
             * matches.
             */
            @XmlAttribute(name = "uri")
            protected String uri;

            @XmlAttribute(name = "method")
            protected String method;

            /**
             * When this is absent, getRequestForUri matches on the URI in its place.
             */
            @XmlAttribute(name = "operationName")
            protected String operationName;

            @XmlAttribute(name = "className")
            protected String className;

            /**
             * APIUtil calls the public method of this name that takes an APIRequest; when it is
             * empty, the view configuration is used instead.
             */
            @XmlAttribute(name = "methodName")
            protected String methodName;

            /**
             * Only a list request needs this; without a method name or a view, APIUtil rejects the
             * call.
             */
            @XmlElement(name = "viewConfiguration")
            protected ViewConfiguration viewConfiguration;

            public String getUri() {
                return uri;
            }

            public void setUri(String uri) {
                this.uri = uri;
            }

            public String getMethod() {
                return method;
            }

            public void setMethod(String method) {
                this.method = method;
            }

            public String getOperationName() {
                return operationName;
            }

            public void setOperationName(String operationName) {
                this.operationName = operationName;
            }

            public String getClassName() {
                return className;
            }

            public void setClassName(String className) {
                this.className = className;
            }

            public String getMethodName() {
                return methodName;
            }

            public void setMethodName(String methodName) {
                this.methodName = methodName;
            }

            public ViewConfiguration getViewConfiguration() {
                return viewConfiguration;
            }

            public void setViewConfiguration(ViewConfiguration viewConfiguration) {
                this.viewConfiguration = viewConfiguration;
            }

            @XmlAccessorType(XmlAccessType.FIELD)
            public static class ViewConfiguration {

                /**
                 * The name of the view that the controllers look up through
                 * WebViewAPI.getConfigModel.
                 */
                @XmlAttribute(name = "cvName")
                protected String cvName;

                /**
                 * ApiViewController matches this against each selected column's alias or column
                 * name, ignoring case; ApiSQLViewController appends it to the SQL text as it
                 * stands.
                 */
                @XmlAttribute(name = "sortCol")
                protected String sortCol;

                /**
                 * ApiViewController sorts descending for "desc" or "false", while
                 * ApiSQLViewController sorts descending only for "DESC"; any other value sorts
                 * ascending in both.
                 */
                @XmlAttribute(name = "sortOrder")
                protected String sortOrder;

                public String getCvName() {
                    return cvName;
                }

                public void setCvName(String cvName) {
                    this.cvName = cvName;
                }

                public String getSortCol() {
                    return sortCol;
                }

                public void setSortCol(String sortCol) {
                    this.sortCol = sortCol;
                }

                public String getSortOrder() {
                    return sortOrder;
                }

                public void setSortOrder(String sortOrder) {
                    this.sortOrder = sortOrder;
                }
            }
        }
    }
}
