/*
 * Holds the string keys shared by the document-management API code, together with one logger name.
 * Because the class extends DocMgmtConstants, the inherited static constants can also be reached
 * through this class name. Each value is the literal key text, so renaming a constant is safe but
 * changing its value changes the key that is read or written.
 */
package com.me.mdm.server.doc;

public class DocAPIConstants extends DocMgmtConstants {


    /**
     * The task key and the two values it is compared against.
     */
    public static final String TASK = "task";
    public static final String ASSOCIATION = "association";
    public static final String DISASSOCIATION = "disassociation";
    public static final String DOC_ID = "doc_id";
    public static final String POLICY_ID = "docpolic_id";
    public static final String FILE_ID = "file_id";
    public static final String DESCRIPTION = "description";
    public static final String FILE_URL = "file_url";

    public static final String DEVICES = "devices";
    public static final String POLICY = "policy";
    public static final String GROUPS = "groups";
    public static final String USERS = "users";
    public static final String TAG_NAME = "tag_name";
    public static final String TAG_ID = "tag_id";
    public static final String TAGS = "tags";

    /**
     * Count keys, kept separate from the list keys further down.
     */
    public static final String DEVICE_COUNT = "device_count";
    public static final String GROUP_COUNT = "group_count";
    public static final String USER_COUNT = "user_count";
    public static final String OS_VERSION = "os_version";
    public static final String PLATFORM_TYPE = "platform_type";
    public static final String PLATFORM = "platform";

    public static final String STATUS = "status";
    public static final String STATUS_MSG = "status_msg";
    public static final String ASSOCIATED_BY = "associated_by";
    public static final String ASSOCIATED_BY_NAME = "associated_by_name";
    public static final String ASSOCIATED_TIME = "associated_time";
    public static final String APPLIED_TIME = "applied_time";

    public static final String DEVICE_NAME = "device_name";
    public static final String DEVICE_ID = "device_id";
    public static final String GROUP_NAME = "group_name";
    public static final String USER_NAME = "user_name";
    public static final String GROUP_ID = "group_id";
    public static final String USER_ID = "user_id";
    public static final String GROUP_TYPE = "group_type";
    public static final String MEMBER_COUNT = "member_count";

    public static final String DOCS = "docs";
    /**
     * DOC_COUNT ("doc_count") and DOCS_COUNT ("docs_count") are different keys, so they cannot be
     * swapped for each other.
     */
    public static final String DOC_COUNT = "doc_count";
    public static final String SIZE = "size";
    public static final String DOC_TYPE = "doc_type";
    public static final String MIME_TYPE = "mime_type";
    public static final String DOC_NAME = "doc_name";
    public static final String LAST_MODIFIED_BY = "last_modified_by";
    public static final String LAST_MODIFIED_BY_NAME = "last_modified_by_name";
    public static final String CREATED_BY = "created_by";
    public static final String CREATED_BY_NAME = "created_by_name";
    public static final String REPOSITORY_TYPE = "repository_type";

    /**
     * Keys for the member lists that go with the count keys above.
     */
    public static final String GROUP_LIST = "group_list";
    public static final String DEVICE_LIST = "device_list";
    public static final String USER_LIST = "user_list";
    public static final String DISTRIBUTION_DETAILS = "distribution_details";

    public static final String ADDED_TIME = "added_time";
    public static final String UPDATED_TIME = "updated_time";
    public static final String GROUP_CATEGORY = "group_category";

    public static final String AUTO_DOWNLOAD = "auto_download";
    public static final String DOCUMENT_SHARE = "document_share";
    public static final String CLIP_RESTRICT = "clip_restrict";
    public static final String DOCUMENT_DELETE = "document_delete";
    public static final String SCREENSHOT_RESTRICT = "screenshot_restrict";
    public static final String REQUIRE_PASSWORD = "require_password";
    public static final String CONFIG_NAME = "config_name";
    /**
     * POLICY_DESCRIPTION has the same value as DESCRIPTION, so in any JSON object keyed by these
     * constants the two share one entry and the later put wins.
     */
    public static final String POLICY_DESCRIPTION = "description";

    public static final String DOCS_COUNT = "docs_count";

    /**
     * The only value here that follows the logger naming used elsewhere rather than a field key.
     */
    public static final String DOC_LOGGER = "MDMDocLogger";
}
