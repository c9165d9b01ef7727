/*
 * Holds each config field's spec and converts loose values, such as JSON numbers, text and maps,
 * to the field's declared type. coerce is used when stored or edited values are applied to fields,
 * and defaultFor supplies each field's starting value from its annotation. Values that can't be
 * converted become null instead of throwing.
 */
package com.dorbefen.locationmanager.config.meta;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.invoke.MethodType;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Each config field's spec (its place and default) and the coercion of values to its type. */
public final class SpecIndex {
    private SpecIndex() {}

    /** Marks a field of a group's state class: its place in the constructor, and its default. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Spec {
        /**
         * Must match the field's position among the constructor's parameters.
         */
        int index();
        int defaultInt() default 0;
        boolean defaultBool() default false;
        String defaultString() default "";
    }

    /** The value coerced to the field's type. */
    public static Object coerce(FieldIndex.Meta meta, Object value) {
        return coerce(value, meta.field.getType());
    }

    /**
     * The value as the given type (primitives as their boxes): numbers and numeric text as the
     * number type, "true"/"false" as Boolean, anything as String, a Map or JSON text as JSONObject.
     * Null when the value is null or can't be read as that type.
     */
    public static Object coerce(Object value, Class<?> type) {
        // Primitive types become their box types, so an int field is checked against Integer.
        Class<?> target = MethodType.methodType(type).wrap().returnType();
        // A value that already has the target type is returned unchanged, as is null.
        if (value == null || target.isInstance(value)) return value;
        try {
            if (Number.class.isAssignableFrom(target)) {
                // Non-numbers are read as double text: " 42.9 " becomes 42.9, then 42 for an
                // Integer target; "abc" gives null.
                Number n = (value instanceof Number) ? (Number) value : Double.valueOf(String.valueOf(value).trim());
                // Only Integer, Long and Double are handled; other number types end at the final
                // null.
                if (target == Integer.class) return n.intValue();
                if (target == Long.class) return n.longValue();
                if (target == Double.class) return n.doubleValue();
            } else if (target == Boolean.class) {
                String text = String.valueOf(value).trim();
                // Only the exact words true and false, in any case, convert; "yes" gives null.
                if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false")) return Boolean.valueOf(text);
            } else if (target == String.class) {
                return String.valueOf(value);
            } else if (target == JSONObject.class) {
                // A Map is copied into a JSONObject; other values are parsed as JSON text, and
                // text that is not JSON gives null.
                return (value instanceof Map) ? new JSONObject((Map<?, ?>) value) : new JSONObject(String.valueOf(value));
            }
        } catch (NumberFormatException | JSONException e) {
            return null;
        }
        return null;
    }

    /** The field's default from its spec, as the field's type. */
    public static Object defaultFor(FieldIndex.Meta meta) {
        Class<?> type = MethodType.methodType(meta.field.getType()).wrap().returnType();
        if (type == Boolean.class) return meta.spec.defaultBool();
        if (type == String.class) return meta.spec.defaultString();
        // A new empty object on each call, so no two defaults share one mutable JSONObject.
        if (type == JSONObject.class) return new JSONObject();
        // Number fields start from defaultInt: timeout gets 60000, maxBatchSize gets -1, and the
        // others get 0.
        return coerce(meta.spec.defaultInt(), type);
    }
}
