package com.me.devicemanagement.framework.utility.number;

/**
 * Arithmetic helpers of the framework's number types.
 */
public final class NumberUtils {

    private NumberUtils() {
    }

    /** The greatest common divisor of the two numbers (never negative); gcd(n, 0) is |n|. */
    public static long gcd(long a, long b) {
        a = Math.abs(a);
        b = Math.abs(b);
        while (b != 0) {
            long r = a % b;
            a = b;
            b = r;
        }
        return a;
    }

    private static final java.util.Map<Class<?>, java.util.function.Function<String, Number>> SIMPLE_PARSERS = new java.util.HashMap<>();

    static {
        SIMPLE_PARSERS.put(Integer.class, Integer::valueOf);
        SIMPLE_PARSERS.put(int.class, Integer::valueOf);
        SIMPLE_PARSERS.put(Long.class, Long::valueOf);
        SIMPLE_PARSERS.put(long.class, Long::valueOf);
        SIMPLE_PARSERS.put(Short.class, Short::valueOf);
        SIMPLE_PARSERS.put(short.class, Short::valueOf);
        SIMPLE_PARSERS.put(Byte.class, Byte::valueOf);
        SIMPLE_PARSERS.put(byte.class, Byte::valueOf);
        SIMPLE_PARSERS.put(Double.class, Double::valueOf);
        SIMPLE_PARSERS.put(double.class, Double::valueOf);
        SIMPLE_PARSERS.put(Float.class, Float::valueOf);
        SIMPLE_PARSERS.put(float.class, Float::valueOf);
    }

    /** Whether the type is a plain Java number (Integer, Long, Short, Byte, Double, Float or their primitives). */
    public static boolean isSimpleNumber(Class<?> type) {
        return type != null && SIMPLE_PARSERS.containsKey(type);
    }

    /** The text (trimmed) as a number of the plain type; NumberFormatException when it is not one. */
    public static Number toSimpleNumber(String text, Class<?> type) {
        if (!isSimpleNumber(type)) {
            throw new NumberFormatException("Not a simple number type: " + type);
        }
        if (text == null) {
            throw new NumberFormatException("null");
        }
        return SIMPLE_PARSERS.get(type).apply(text.trim());
    }

    /** Whether the type is one of the framework's number types (NumberX and its kinds, such as Positive). */
    public static boolean isAdvancedNumber(Class<?> type) {
        return type != null && NumberX.class.isAssignableFrom(type);
    }

    /**
     * The text as the framework number type (such as Positive) of the plain number type inside it;
     * NumberFormatException when the text is not such a number or the value is not allowed.
     */
    public static NumberX<?> toAdvancedNumber(String text, Class<?> type, Class<?> innerType) {
        if (!isAdvancedNumber(type)) {
            throw new NumberFormatException("Not an advanced number type: " + type);
        }
        Number inner = toSimpleNumber(text, innerType);
        try {
            return (NumberX<?>) type.getConstructor(Number.class).newInstance(inner);
        } catch (java.lang.reflect.InvocationTargetException ex) {
            throw new NumberFormatException(String.valueOf(ex.getCause() == null ? ex : ex.getCause().getMessage()));
        } catch (ReflectiveOperationException ex) {
            throw new NumberFormatException("Cannot make a " + type.getSimpleName() + ": " + ex);
        }
    }

    /**
     * As toAdvancedNumber(text, type, innerType), the plain number type read from the generic type (its class,
     * or the first type argument of a parameterized type such as Positive&lt;Integer&gt;).
     */
    public static NumberX<?> toAdvancedNumber(String text, Class<?> type, java.lang.reflect.Type genericType) {
        java.lang.reflect.Type inner = genericType instanceof java.lang.reflect.ParameterizedType
                ? ((java.lang.reflect.ParameterizedType) genericType).getActualTypeArguments()[0] : genericType;
        if (!(inner instanceof Class)) {
            throw new NumberFormatException("The number type inside " + type.getSimpleName() + " is not known");
        }
        return toAdvancedNumber(text, type, (Class<?>) inner);
    }
}
