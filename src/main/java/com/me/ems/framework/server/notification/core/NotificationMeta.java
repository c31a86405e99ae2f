/*
 * Describes one notification as read from a module's JSON definition file: its unique name, its
 * priority, an optional show frequency and the listener instance that produces and handles it.
 * Jackson calls the constructor, which turns frequency and unit into a Duration and builds the
 * listener by reflection. Equality and hashing use only the name. Equality of two metas raises an
 * exception, so repeated names fail any set they are collected into.
 */
package com.me.ems.framework.server.notification.core;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.me.devicemanagement.framework.server.notification.NotificationListener;

import java.time.Duration;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NotificationMeta {
    private static final Logger LOGGER = Logger.getLogger(NotificationMeta.class.getName());
    private final String name;
    private final NotificationListener listener;
    /**
     * Empty when the definition asks for a dynamic frequency.
     */
    private final Optional<Duration> frequency;
    private final PriorityType priority;

    @JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
    public NotificationMeta(@JsonProperty("listener-name") String name, @JsonProperty("listener-class") final String listenerClass, @JsonProperty("notification-frequency") final String frequency, @JsonProperty("frequency-unit") final FrequencyUnit unit, @JsonProperty("priority") final PriorityType priority) {
        this.name = name;
        this.priority = priority;
        // The frequency text "DYNAMIC" (the enum name, matched case-sensitively) gives no fixed
        // Duration. Any other value must be present and must parse as a long.
        this.frequency = (!frequency.equals(PriorityType.DYNAMIC.name())) ? Optional.of(parseFrequency(Long.parseLong(frequency), unit)) : Optional.empty();
        // The listener's first public constructor receives name, priority and the Optional
        // frequency in that order. The field is null if creation fails.
        this.listener = new GenericInstanceCreator<>(NotificationListener.class).createInstanceWithConstructorArgs(listenerClass, name, priority, this.frequency);
    }

    private Duration parseFrequency(final Long frequency, final FrequencyUnit unit) {
        LOGGER.log(Level.FINE, () -> String.format("Going to parse frequency for listener : %s with frequency : %d and unit : %s", name, frequency, unit));
        final StringBuilder builder = new StringBuilder(5);
        // Days belong to the date part of an ISO-8601 duration; the other units belong to the time
        // part after T.
        switch (unit) {
            case DAYS -> builder.append('P');
            case HOURS, MINUTES, SECONDS -> builder.append("PT");
            default -> throw new UnsupportedOperationException(String.format("Unknown unit specified %s", unit));
        }
        // Example: 2 with HOURS gives "PT2H", a two-hour Duration, and 3 with DAYS gives "P3D".
        return Duration.parse(builder.append(frequency).append(unit.getUnit()));
    }

    public String getName() {
        return name;
    }

    public NotificationListener getListener() {
        return listener;
    }

    public Optional<Duration> getFrequency() {
        return frequency;
    }

    public PriorityType getPriority() {
        return priority;
    }

    @Override
    public boolean equals(final Object o) {
        boolean isEqual;
        if (this == o) {
            isEqual = true;
        } else {
            isEqual = o != null && getClass() == o.getClass() && getName().equals(((NotificationMeta) o).getName());
        }
        // Any equal pair, including an object compared with itself, logs both and throws, so the
        // method only ever returns false.
        if (isEqual) {
            LOGGER.log(Level.WARNING, "The {0} already exists ", this.getName());
            LOGGER.log(Level.WARNING, "The Contents are {0} \n {1}", new Object[]{this, o});
            throw new RuntimeException("NotificationMeta listener-names are equal");
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes by name alone, so equal names land in the same bucket and reach equals.
        return Objects.hash(getName());
    }

    @Override
    public String toString() {
        return String.format("NotificationMeta{name='%s', frequency=%s, priority=%s}", name, frequency, priority);
    }

    public enum PriorityType {
        /**
         * Has no JSON name annotation, so Jackson matches it by the constant name; the others use
         * lowercase JSON names.
         */
        IMMEDIATE,
        @JsonProperty("high")
        HIGH,
        @JsonProperty("medium")
        MEDIUM,
        @JsonProperty("low")
        LOW,
        @JsonProperty("dynamic")
        DYNAMIC
    }


    public enum FrequencyUnit {
        @JsonProperty("days")DAYS('D'), @JsonProperty("hours") HOURS('H'), @JsonProperty("minutes") MINUTES('M'), @JsonProperty("seconds")SECONDS('S');
        /**
         * The ISO-8601 designator letter appended after the number.
         */
        private final char unit;

        FrequencyUnit(char unit) {
            this.unit = unit;
        }

        public char getUnit() {
            return unit;
        }
    }
}
