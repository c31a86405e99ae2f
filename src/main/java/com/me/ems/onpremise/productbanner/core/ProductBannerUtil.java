package com.me.ems.onpremise.productbanner.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.utils.FrameworkConfigurations;
import com.me.devicemanagement.onpremise.properties.util.GeneralPropertiesLoader;
import com.me.devicemanagement.onpremise.server.metrack.METrackerUtil;
import com.me.ems.framework.common.core.utils.JacksonUtils;
import com.me.ems.framework.server.notification.core.NotificationModuleMappings;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.ems.onpremise.productbanner.api.v2.model.BannerData;
import com.me.ems.onpremise.productbanner.api.v2.model.BannerMeta;
import com.me.ems.onpremise.productbanner.api.v2.model.Condition;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.json.JSONArray;

/**
 * The product review banner's rules and each user's answers to it.
 * <p>
 * The "banners" (v1) answers are user parameters: REVIEW_BANNER_STATUS.&lt;banner&gt; (DO_NOT_SHOW,
 * REMIND_LATER or REVIEWED), REVIEW_BANNER_STATUS_TIME.&lt;banner&gt; (when it was closed, or until
 * when it is postponed) and REVIEW_BANNER_REMIND_COUNT.&lt;banner&gt;. The "LargeNetworkBanners" (v2)
 * answers are rows of BannerContentUserStatus, one a banner and login.
 */
public class ProductBannerUtil {

    private static final Logger LOGGER = Logger.getLogger(ProductBannerUtil.class.getName());

    private static final String TABLE = "BannerContentUserStatus";

    /** Days a v2 answer postpones the banner, by stored status. */
    public static final Map<String, Integer> reviewStatusTimeInterval;

    static {
        Map<String, Integer> intervals = new HashMap<>();
        intervals.put("REMIND_LATER", FrameworkConfigurations.getFrameworkConfigurations().optInt("v2_product_banner_remind_later_days", 30));
        intervals.put("REVIEW_STARTED", FrameworkConfigurations.getFrameworkConfigurations().optInt("v2_product_banner_review_started_days", 7));
        reviewStatusTimeInterval = Collections.unmodifiableMap(intervals);
    }

    /** Stored v2 status of each action. */
    private static final Map<String, String> V2_STATUS_OF_ACTION = new HashMap<>();

    static {
        V2_STATUS_OF_ACTION.put("doNotShow", "DO_NOT_SHOW");
        V2_STATUS_OF_ACTION.put("remindLater", "REMIND_LATER");
        V2_STATUS_OF_ACTION.put("reviewNow", "REVIEW_STARTED");
        V2_STATUS_OF_ACTION.put("needAssist", "NEED_ASSISTANCE");
    }

    /** v2 statuses after which the banner is not shown again. */
    private static final List<String> V2_FINAL_STATUSES = Arrays.asList("REVIEWED", "DO_NOT_SHOW", "INVALID_REVIEW", "NEED_ASSISTANCE");

    private static final List<ProductBannerListener> PRODUCT_BANNER_LISTENERS = new ArrayList<>();

    private final User user;

    public ProductBannerUtil(User user) {
        this.user = user;
    }

    /** Where the banner definitions fetched from the content server are kept: conf/CRSData/product-review under the server home. */
    public static Path getProductReviewFilePath(String fileName) {
        return Paths.get(System.getProperty("server.home"), "conf", "CRSData", "product-review", fileName);
    }

    /** Counts a failure of the banner code in the usage tracking parameters, under the given key. */
    public static void incrementExceptionsCount(String key) {
        try {
            METrackerUtil.incrementMETrackParams(key);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot count banner exception " + key, ex);
        }
    }

    /** Whether the last sync found this setup applicable for the v2 banners (SyM parameter V2_BANNER_APPLICABLE). */
    public static boolean isSetupApplicableForV2Banner() {
        return Boolean.parseBoolean(SyMUtil.getSyMParameter("V2_BANNER_APPLICABLE"));
    }

    /** The v2 banners are on unless the SyM parameter DISABLE_V2_PRODUCT_BANNER is "true". */
    public static boolean isV2BannerEnabled() {
        return !Boolean.parseBoolean(SyMUtil.getSyMParameter("DISABLE_V2_PRODUCT_BANNER"));
    }

    /** The v1 banners apply when the banner definitions hold any. */
    public static boolean evaluateDefaultCriteria() {
        List<BannerMeta> banners = ProductBannerAction.productBannerFromCRS.get("banners");
        return banners != null && !banners.isEmpty();
    }

    /**
     * Works out whether the setup is applicable for the v2 banners (the banner definitions hold
     * LargeNetworkBanners), records it in V2_BANNER_APPLICABLE and returns it.
     */
    public static Boolean enableV2Banner() {
        List<BannerMeta> banners = ProductBannerAction.productBannerFromCRS.get("LargeNetworkBanners");
        boolean applicable = banners != null && !banners.isEmpty();
        SyMUtil.updateSyMParameter("V2_BANNER_APPLICABLE", String.valueOf(applicable));
        return applicable;
    }

    /** The user's review id (user parameter PRODUCT_REVIEW_ID), made and kept on first use. */
    public static String getOrGenerateReviewID(Long userID) throws com.me.devicemanagement.framework.server.exception.SyMException {
        String reviewID = SyMUtil.getUserParameter(userID, "PRODUCT_REVIEW_ID");
        if (reviewID == null) {
            reviewID = UUID.randomUUID().toString();
            SyMUtil.updateUserParameter(userID, "PRODUCT_REVIEW_ID", reviewID);
        }
        return reviewID;
    }

    /**
     * The review statuses known for the users' banners. The review store is the maker's remote
     * service, which this server does not reach, so no status is known: one empty result list.
     */
    public static JSONArray getBannerStatusFromCreator(Map<String, BannerZCData> bannerZCDataList) {
        LOGGER.log(Level.INFO, "No review store reachable; {0} banner statuses stay as they are", bannerZCDataList.size());
        return new JSONArray().put(new JSONArray());
    }

    /** The modules' listeners that decide which users the v2 banners apply to. */
    public static List<ProductBannerListener> getProductBannerListenerList() {
        synchronized (PRODUCT_BANNER_LISTENERS) {
            return new ArrayList<>(PRODUCT_BANNER_LISTENERS);
        }
    }

    // ---- selection of a banner for the user

    /** DEFAULT banners are for every user, TECHNICIAN banners only for users who are not administrators. */
    public boolean scopeEvaluation(BannerMeta bannerMeta) {
        BannerMeta.Scope scope = bannerMeta.getScope();
        return scope != BannerMeta.Scope.TECHNICIAN || !user.isAdminUser();
    }

    /** Now lies between the banner's start and end dates; a missing date leaves that side open. */
    public boolean timeEvaluation(BannerMeta bannerMeta) {
        LocalDateTime now = LocalDateTime.now();
        return (bannerMeta.getStartDate() == null || !now.isBefore(bannerMeta.getStartDate()))
                && (bannerMeta.getEndDate() == null || !now.isAfter(bannerMeta.getEndDate()));
    }

    /** Each condition is checked against this setup, then the banner's expression combines the results. */
    public boolean evaluateConditions(BannerMeta bannerMeta) {
        List<Condition> conditions = bannerMeta.getConditions() == null ? Collections.emptyList() : bannerMeta.getConditions();
        Boolean[] results = new Boolean[conditions.size()];
        try {
            for (int i = 0; i < conditions.size(); i++) {
                results[i] = evaluateCondition(conditions.get(i));
            }
            return bannerMeta.evaluateConditionalExpression(results);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot evaluate the conditions of " + bannerMeta.getBannerBuilder().getBannerID(), ex);
            incrementExceptionsCount("EXCEPTIONS".concat(".").concat("105").concat(".").concat(String.valueOf(ex.getMessage())));
            return false;
        }
    }

    private boolean evaluateCondition(Condition condition) throws Exception {
        Object actual = getPropertyValue(condition.getKey());
        Object expected = condition.getValue();
        switch (condition.getComparator()) {
            case EQUALS:
                return compare(actual, expected) == 0;
            case NOT_EQUALS:
                return compare(actual, expected) != 0;
            case GREATER_THAN:
                return compare(actual, expected) > 0;
            case LESS_THAN:
                return compare(actual, expected) < 0;
            case GREATER_THAN_EQUALS:
                return compare(actual, expected) >= 0;
            case LESS_THAN_EQUALS:
                return compare(actual, expected) <= 0;
            case IN:
                return isIn(actual, expected);
            case NOT_IN:
                return !isIn(actual, expected);
            default:
                return false;
        }
    }

    private Object getPropertyValue(Condition.Key key) throws Exception {
        switch (key) {
            case LICENSE_TYPE:
                return LicenseProvider.getInstance().getLicenseType();
            case PRODUCT_TYPE:
                return LicenseProvider.getInstance().getProductType();
            case PRODUCT_CODE:
                return GeneralPropertiesLoader.getInstance().getProperties().getProperty("productcode");
            case COMPUTER_COUNT:
                return DBUtil.getRecordCount("ManagedComputer", "RESOURCE_ID", new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.EQUAL));
            case MOBILE_DEVICE_COUNT:
                return DBUtil.getRecordCount("ManagedDevice", "RESOURCE_ID", new Criteria(Column.getColumn("ManagedDevice", "MANAGED_STATUS"), 2, QueryConstants.EQUAL));
            default:
                return null;
        }
    }

    /** Numbers compare by value, anything else as text ignoring case; a missing value is the least. */
    private static int compare(Object actual, Object expected) {
        if (actual == null || expected == null) {
            return actual == expected ? 0 : (actual == null ? -1 : 1);
        }
        if (actual instanceof Number || expected instanceof Number) {
            return Double.compare(Double.parseDouble(actual.toString()), Double.parseDouble(expected.toString()));
        }
        return actual.toString().compareToIgnoreCase(expected.toString());
    }

    private static boolean isIn(Object actual, Object expected) {
        List<?> values = expected instanceof List ? (List<?>) expected : Arrays.asList(String.valueOf(expected).split(","));
        for (Object value : values) {
            if (compare(actual, value instanceof String ? ((String) value).trim() : value) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * A v2 banner is for the user when the last sync found the user meets the modules' criteria
     * (user parameter Module_Criteria_Status) and the user's answer neither closed it nor
     * postponed it past now.
     */
    public boolean evaluateUser(BannerMeta bannerMeta) {
        if (!Boolean.parseBoolean(SyMUtil.getUserParameter(user.getUserID(), "Module_Criteria_Status"))) {
            return false;
        }
        return !isBannerClosed(bannerMeta.getBannerBuilder().getBannerID(), Boolean.TRUE);
    }

    /** Whether the user's answer closed the banner or postponed it past now. */
    public boolean isBannerClosed(String bannerID, Boolean isV2Banner) {
        long now = System.currentTimeMillis();
        if (Boolean.TRUE.equals(isV2Banner)) {
            Row row = getStatusRow(bannerID);
            if (row == null) {
                return false;
            }
            Long closedAt = (Long) row.get("CLOSED_AT");
            Long remindAt = (Long) row.get("REMIND_AT");
            return V2_FINAL_STATUSES.contains(row.get("BANNER_STATUS")) || (closedAt != null && closedAt > 0) || (remindAt != null && remindAt > now);
        }
        String status = SyMUtil.getUserParameter(user.getUserID(), "REVIEW_BANNER_STATUS." + bannerID);
        if ("DO_NOT_SHOW".equals(status) || "REVIEWED".equals(status)) {
            return true;
        }
        if ("REMIND_LATER".equals(status)) {
            String time = SyMUtil.getUserParameter(user.getUserID(), "REVIEW_BANNER_STATUS_TIME." + bannerID);
            return time != null && Long.parseLong(time) > now;
        }
        return false;
    }

    /**
     * The banner is shown in the page when the product has no notification listener for the
     * product review (a listener file that a notification-listener-mappings.json under conf
     * lists, naming ProductReviewNotificationImpl); otherwise the review reaches the user as a notification.
     */
    public void setShowBannerBasedOnNotificationPresence(BannerData.Builder builder) {
        builder.showBanner(!isReviewNotificationPresent());
    }

    private static boolean isReviewNotificationPresent() {
        File conf = new File(System.getProperty("server.home"), "conf");
        if (!conf.isDirectory()) {
            return false;
        }
        try (Stream<Path> mappings = Files.find(conf.toPath(), Integer.MAX_VALUE,
                (path, attributes) -> attributes.isRegularFile() && "notification-listener-mappings.json".equals(String.valueOf(path.getFileName())))) {
            return mappings.anyMatch(ProductBannerUtil::mentionsReviewNotification);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot read the notification listener mappings", ex);
            return false;
        }
    }

    private static boolean mentionsReviewNotification(Path mappingFile) {
        try {
            for (Path path : JacksonUtils.readFromJsonFile(mappingFile.toFile(), NotificationModuleMappings.class).getListenerModulePaths()) {
                if (new String(Files.readAllBytes(path), StandardCharsets.UTF_8).contains(ProductReviewNotificationImpl.class.getName())) {
                    return true;
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot read " + mappingFile, ex);
        }
        return false;
    }

    /** Until the user's next postponement of any banner ends; a day when none is pending. */
    public Duration getDurationForNotificationListener() {
        long now = System.currentTimeMillis();
        long next = 0;
        try {
            DataObject statusDO = SyMUtil.getPersistence().get(TABLE, new Criteria(Column.getColumn(TABLE, "LOGIN_ID"), String.valueOf(user.getLoginID()), QueryConstants.EQUAL));
            Iterator rows = statusDO.getRows(TABLE);
            while (rows.hasNext()) {
                Long remindAt = (Long) ((Row) rows.next()).get("REMIND_AT");
                if (remindAt != null && remindAt > now && (next == 0 || remindAt < next)) {
                    next = remindAt;
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot read the banner statuses of login " + user.getLoginID(), ex);
        }
        return next == 0 ? Duration.ofDays(1) : Duration.ofMillis(next - now);
    }

    // ---- v1 answers

    /** The "doNotShow" and "reviewed" choices are offered once the user has postponed the banner before. */
    public boolean showOptions(String bannerID) throws Exception {
        String count = SyMUtil.getUserParameter(user.getUserID(), "REVIEW_BANNER_REMIND_COUNT." + bannerID);
        return count != null && Integer.parseInt(count) > 0;
    }

    public void doNotShowAgainForUser(String bannerID, long time) throws com.me.devicemanagement.framework.server.exception.SyMException {
        setV1Status(bannerID, "DO_NOT_SHOW", time);
    }

    public void remindMeLater(String bannerID, long remindAt) throws com.me.devicemanagement.framework.server.exception.SyMException {
        setV1Status(bannerID, "REMIND_LATER", remindAt);
        String count = SyMUtil.getUserParameter(user.getUserID(), "REVIEW_BANNER_REMIND_COUNT." + bannerID);
        SyMUtil.updateUserParameter(user.getUserID(), "REVIEW_BANNER_REMIND_COUNT." + bannerID, String.valueOf(count == null ? 1 : Integer.parseInt(count) + 1));
    }

    public void reviewed(String bannerID, long time) throws com.me.devicemanagement.framework.server.exception.SyMException {
        setV1Status(bannerID, "REVIEWED", time);
    }

    private void setV1Status(String bannerID, String status, long time) throws com.me.devicemanagement.framework.server.exception.SyMException {
        SyMUtil.updateUserParameter(user.getUserID(), "REVIEW_BANNER_STATUS." + bannerID, status);
        SyMUtil.updateUserParameter(user.getUserID(), "REVIEW_BANNER_STATUS_TIME." + bannerID, String.valueOf(time));
    }

    // ---- v2 answers

    /**
     * "remindLater" is offered until the user has postponed the banner as often as
     * v2_product_banner_max_remind_count allows (3); "needAssist" once the user has started the
     * review.
     */
    public Properties applicableActions(String bannerID) {
        Properties actions = new Properties();
        Row row = getStatusRow(bannerID);
        int maxReminders = FrameworkConfigurations.getFrameworkConfigurations().optInt("v2_product_banner_max_remind_count", 3);
        Integer clicks = row == null ? null : (Integer) row.get("CLICK_COUNT");
        actions.setProperty("remindLater", String.valueOf(clicks == null || clicks < maxReminders));
        actions.setProperty("needAssist", String.valueOf(row != null && "REVIEW_STARTED".equals(row.get("BANNER_STATUS"))));
        return actions;
    }

    /**
     * Records the user's answer to a v2 banner: its stored status, and the closing time and the
     * end of the postponement when they are not 0; clickCount is added to the clicks counted.
     */
    public void addOrUpdateBannerStatus(String bannerID, String action, int clickCount, long closedAt, long remindAt) throws Exception {
        String status = V2_STATUS_OF_ACTION.getOrDefault(action, action);
        DataObject statusDO = SyMUtil.getPersistence().get(TABLE, statusCriteria(bannerID));
        Row row = statusDO.isEmpty() ? null : statusDO.getFirstRow(TABLE);
        boolean isNew = row == null;
        if (isNew) {
            row = new Row(TABLE);
            row.set("BANNER_NAME", bannerID);
            row.set("LOGIN_ID", String.valueOf(user.getLoginID()));
            row.set("CLICK_COUNT", 0);
        }
        row.set("BANNER_STATUS", status);
        Integer clicks = (Integer) row.get("CLICK_COUNT");
        row.set("CLICK_COUNT", (clicks == null ? 0 : clicks) + clickCount);
        if (closedAt != 0) {
            row.set("CLOSED_AT", closedAt);
        }
        if (remindAt != 0) {
            row.set("REMIND_AT", remindAt);
        }
        if (isNew) {
            statusDO.addRow(row);
            SyMUtil.getPersistence().add(statusDO);
        } else {
            statusDO.updateRow(row);
            SyMUtil.getPersistence().update(statusDO);
        }
    }

    /** One more click of the user on the v2 banner's notification. */
    public void increaseClickCount(String bannerID) throws Exception {
        DataObject statusDO = SyMUtil.getPersistence().get(TABLE, statusCriteria(bannerID));
        if (statusDO.isEmpty()) {
            return;
        }
        Row row = statusDO.getFirstRow(TABLE);
        Integer clicks = (Integer) row.get("CLICK_COUNT");
        row.set("CLICK_COUNT", (clicks == null ? 0 : clicks) + 1);
        statusDO.updateRow(row);
        SyMUtil.getPersistence().update(statusDO);
    }

    /**
     * Hands the user's request for help with the review to the maker's review service, which this
     * server does not reach: nothing is sent and false is returned.
     */
    public boolean postDataToCreator(String bannerID, String mailID) {
        LOGGER.log(Level.INFO, "No review service reachable; the assistance request for banner {0} is not sent", bannerID);
        return false;
    }

    private Criteria statusCriteria(String bannerID) {
        return new Criteria(Column.getColumn(TABLE, "BANNER_NAME"), bannerID, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn(TABLE, "LOGIN_ID"), String.valueOf(user.getLoginID()), QueryConstants.EQUAL));
    }

    private Row getStatusRow(String bannerID) {
        try {
            DataObject statusDO = SyMUtil.getPersistence().get(TABLE, statusCriteria(bannerID));
            return statusDO.isEmpty() ? null : statusDO.getFirstRow(TABLE);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot read the status of banner " + bannerID, ex);
            return null;
        }
    }
}
