/*
 * Holds one scheduler-to-product rule: a match string (`name`), how it matches (`type`), the
 * product codes it applies to and a category. Jackson builds rules through the annotated
 * constructor, which also computes the `enable` flag from the current product code. The
 * two-argument constructor copies a rule's settings onto one concrete schedule name. The
 * one-argument constructor builds a disabled placeholder for a schedule that no rule matches.
 * `equals` and `hashCode` use only `name` and `type`, so a set keeps just one entry per name and
 * type pair.
 */
package com.me.devicemanagement.onpremise.server.license;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.me.devicemanagement.onpremise.server.license.handler.CommonOnpremiseServicehandler;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SchedulerProductMapping {

    /**
     * Used only by `equals`, which logs every time two entries compare equal.
     */
    private static final Logger LOGGER = Logger.getLogger(SchedulerProductMapping.class.getName());
    private final String name;
    private final ScheduleType type;
    /**
     * Read-only view wrapped at construction; the copy constructor shares the same view.
     */
    private final Set<String> productCodeSet;
    /**
     * Computed once at construction and final, so it keeps the product code that was current when
     * the object was built.
     */
    private final boolean enable;
    private final ScheduleCategory category;

    // qualifiers : schedule , schedulerNameEndsWith , schedulerNameStartsWith , workflow , schedulerClass & task
    public enum ScheduleType {
        @JsonProperty("schedule") SCHEDULE,
        @JsonProperty("schedulerNameEndsWith") SCHEDULE_NAME_END_WITH,
        @JsonProperty("schedulerNameStartsWith") SCHEDULE_NAME_START_WITH,
        @JsonProperty("workflow") WORKFLOW,
        @JsonProperty("schedulerClass") SCHEDULER_CLASS,
        /**
         * The processor matches TASK rules by exact schedule name in `disableTaskScheduler`;
         * `processScheduler` and the schedule expansion skip them.
         */
        @JsonProperty("task") TASK,
        /**
         * Has no JSON alias; the one-argument constructor assigns it to schedules that no rule
         * matched.
         */
        UNMAPPED_SCHEDULE
    }

    public enum ScheduleCategory {
        @JsonProperty("java") JAVA,
        @JsonProperty("xml") XML,
        /**
         * Assigned by the one-argument constructor; `setSchedulerState` makes no API call for
         * entries with this category.
         */
        UNMAPPED_CATEGORY
    }

    /**
     * Reads the JSON keys name, type, used-product-list and category. `productCodeSet` must not be
     * null, because `Collections.unmodifiableSet` would throw.
     */
    @JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
    public SchedulerProductMapping(
            @JsonProperty("name") String name,
            @JsonProperty("type") ScheduleType type,
            @JsonProperty("used-product-list") Set<String> productCodeSet,
            @JsonProperty("category") ScheduleCategory category) {
        this.name = name;
        this.type = type;
        this.productCodeSet = Collections.unmodifiableSet(productCodeSet);
        // For example, a list ["X"] enables the rule only when the current product code is "X",
        // while ["ALL"] enables it for every product.
        this.enable = productCodeSet.contains(CommonOnpremiseServicehandler.getInstance().getCurrentProductCode()) || productCodeSet.contains("ALL");
        this.category = category;
    }

    /**
     * The result keeps the rule's `type`, so a `SCHEDULE_NAME_END_WITH` rule "Sync" that matches
     * schedule "DailySync" yields an entry named "DailySync" whose type is still
     * `SCHEDULE_NAME_END_WITH`.
     */
    public SchedulerProductMapping(String scheduleName, SchedulerProductMapping existingMapping) {
        name =  scheduleName;
        type =  existingMapping.type;
        productCodeSet = existingMapping.productCodeSet;
        enable = existingMapping.enable;
        category = existingMapping.category;
    }

    /**
     * The placeholder has an empty product set and is always disabled.
     */
    public SchedulerProductMapping(String scheduleName) {
        name = scheduleName;
        type = ScheduleType.UNMAPPED_SCHEDULE;
        productCodeSet = Collections.emptySet();
        enable = false;
        category = ScheduleCategory.UNMAPPED_CATEGORY;
    }

    public String getName() {
        return name;
    }

    public ScheduleType getType() {
        return type;
    }

    public Set<String> getProductCodeSet() {
        return productCodeSet;
    }

    public boolean isEnable() {
        return enable;
    }

    public ScheduleCategory getCategory() {
        return category;
    }

    @Override
    public String toString() {
        return "SchedulerProductMapping{" +
                "name='" + name + '\'' +
                ", type=" + type +
                ", productCodeSet=" + productCodeSet +
                ", category " + category +
                ", enable " + enable +
                '}';
    }

    /**
     * equals only checks the name & scheduleType
     * Don't change this logic
     */

    @Override
    public boolean equals(Object o) {
        // Product codes, category and `enable` are ignored, so when two JSON entries share a name
        // and type, only one survives in a set.
        boolean isEqual;

        if (this == o) {
            isEqual = true;
        } else if (o == null || getClass() != o.getClass()) {
            isEqual = false;
        } else {
            SchedulerProductMapping that = (SchedulerProductMapping) o;
            isEqual = name.equals(that.name) && type == that.type;
        }
        // The warning is logged on every true result, including when an object is compared with
        // itself.
        if (isEqual) {
            LOGGER.log(Level.WARNING, "The {0} {1} already exists ", new Object[]{type, name});
            LOGGER.log(Level.WARNING, "The Contents are {0} \n {1}", new Object[]{this, o});
        }

        return isEqual;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that `equals` compares, so hash-based sets agree with
        // `equals`.
        return Objects.hash(name, type);
    }

}
