package com.dorbefen.locationmanager.config.edit;

import com.dorbefen.locationmanager.config.meta.FieldIndex;
import com.dorbefen.locationmanager.config.meta.SpecIndex;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.ReflectionHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Base class for config group editors such as {@link HttpEditor}.
 *
 * <p> All editors share the same mechanics:</p>
 *
 * <ul>
 *   <li><b>{@link #overrides}</b> — an in-memory {@code LinkedHashMap<String,Object>} that stages only the keys the user changed.</li>
 *   <li><b>{@link #group}</b> — the group name (e.g. {@code "http"}).  Used to look up field metadata in {@link FieldIndex}.</li>
 *   <li><b>{@link #build()} / {@link #build(Object)}</b> — reconstructs a snapshot object from all {@link FieldIndex} fields using either the base value or the user override.</li>
 * </ul>
 *
 * <h3>{@code trackExplicit} flag</h3>
 * When {@code true}, {@link #put} records every non-empty key in {@link #explicitKeys}. 
 * When {@code false}, key tracking is skipped. 
 * {@link #userConfigured()} returns {@code true} if any key was explicitly set.
 *
 * @param <S> The snapshot type for this group.
 */
public abstract class AbstractGroupEditor<S> {

    protected final String group;

    protected final S base;

    protected final Map<String, Object> overrides;
    /**
     * A subset of the override keys: null or empty keys are staged but never tracked.
     */
    private final Set<String> explicitKeys;
    protected final boolean trackExplicit;

    public AbstractGroupEditor(String group, S base) {
        this(group, base, true);
    }

    public AbstractGroupEditor(String group, S base, boolean trackExplicit) {
        // Linked collections keep the staged keys in insertion order.
        this.overrides = new LinkedHashMap<>();
        this.explicitKeys = new LinkedHashSet<>();
        this.group = group;
        this.base = base;
        this.trackExplicit = trackExplicit;
    }

    /** Unmodifiable view of the explicitly staged keys. */
    public Set<String> getExplicitKeys() {
        return Collections.unmodifiableSet(explicitKeys);
    }

    /**
     * Stages a value for the field identified by {@code key}.
     *
     * @param key Field key.
     * @param value The new value for the field.
     * @return {@code this}, for method chaining.
     */
    public AbstractGroupEditor<S> put(String key, Object value) {
        // The last put for a key wins. A null value is staged as a real override, not treated as
        // absent.
        overrides.put(key, value);
        // With trackExplicit false, overrides still apply but userConfigured stays false.
        if (trackExplicit && key != null && !key.isEmpty()) explicitKeys.add(key);
        return this;
    }

    /**
     * Whether any key was explicitly set on this editor.
     */
    public boolean userConfigured() {
        return !explicitKeys.isEmpty();
    }

    /**
     * Whether {@code key} has been explicitly staged by this editor.
     */
    public boolean wasExplicitlySet(String key) {
        return key != null && explicitKeys.contains(key);
    }

    /**
     * Resolves the effective value for {@code key}: returns the staged override if present, otherwise
     * {@code baseValue}.
     *
     * @param key Field key.
     * @return Override if present; otherwise the supplied default.
     */
    @SuppressWarnings("unchecked")
    public <T> T overrideOrDefault(String key, T baseValue) {
        // containsKey, not a null check, so a staged null replaces the base value. The unchecked
        // cast fails only where the caller uses the result.
        return overrides.containsKey(key) ? (T) overrides.get(key) : baseValue;
    }

    /**
     * Builds this group's snapshot from {@code merged} and the staged overrides.
     *
     * <p>For each field in the group (in index order):</p>
     * <ol>
     *   <li>Reads the field's value from {@code merged}, or takes the override if one is staged.</li>
     *   <li>Handles nested groups via {@link #buildNestedFromJson}.</li>
     *   <li>Applies the group-specific hook via {@link #applyOverride}.</li>
     *   <li>Coerces to the correct JVM type via {@link SpecIndex#coerce}.</li>
     * </ol>
     *
     * <p>The assembled args array is passed to the group's {@link ReflectionHelper.ConstructorInvoker}
     * to produce the snapshot.</p>
     *
     * @param merged Snapshot whose field values are used where no override is staged.
     * @return A new snapshot.
     */
    public S build(S merged) {
        try {
            FieldIndex idx = FieldIndex.get();
            // Arguments are collected in index order, which must match the constructor's parameter
            // order.
            List<FieldIndex.Meta> metas = idx.orderedByGroup.get(group);
            ReflectionHelper.ConstructorInvoker ctor = idx.ctorsByGroup.get(group);
            if (metas == null || ctor == null) {
                throw new IllegalStateException("Group '" + group + "' not found in FieldIndex. Available groups: " + idx.orderedByGroup.keySet());
            }

            List<Object> ctorArgs = new ArrayList<>(metas.size());
            for (FieldIndex.Meta fm : metas) {
                // The base value is read even when an override exists, because the nested JSON
                // merge falls back to it.
                Object baseValue = ReflectionHelper.createFieldAccessor(fm.field).get(merged);
                Object src = (overrides.containsKey(fm.key)) ? overrides.get(fm.key) : baseValue;

                // Only JSONObject sources are merged; a staged typed object or a null goes on
                // unchanged.
                if (fm.isNested && src instanceof JSONObject) {
                    src = buildNestedFromJson(idx, fm, (JSONObject) src, baseValue);
                }

                src = applyOverride(fm, src);

                ctorArgs.add(SpecIndex.coerce(fm, src));
            }

            return (S) ctor.invoke(ctorArgs.toArray());
        } catch (Throwable t) {
            throw new RuntimeException("Failed to build snapshot for group '" + group + "': " + t.getMessage(), t);
        }
    }

    /** Convenience overload that builds from {@link #base}. */
    public S build() {
        return build(base);
    }

    /**
     * Hook for subclass-specific field coercion before the generic {@link SpecIndex#coerce} step.
     *
     * @param fm Field metadata.
     * @param v The raw value (already checked against overrides).
     * @return The (possibly coerced) value.
     */
    public Object applyOverride(FieldIndex.Meta fm, Object v) {
        return v;
    }

    /**
     * Builds a nested sub-group object from a {@link JSONObject} blob.
     *
     * <p>For each child field in the nested group, resolves the value in priority order:</p>
     * <ol>
     *   <li>{@code json} blob.</li>
     *   <li>{@code baseValue} — the parent snapshot's field value.</li>
     *   <li>The child field's default via {@link SpecIndex#defaultFor}.</li>
     * </ol>
     *
     * <p>If no matching group is found in {@link FieldIndex}, the raw {@link JSONObject} is
     * returned unchanged.</p>
     *
     * @param idx {@link FieldIndex} singleton.
     * @param pm Parent field metadata (the container field).
     * @param json Raw JSON blob for the nested group.
     * @param baseValue Parent snapshot's value for the container field.
     * @return A typed nested object, or the raw {@link JSONObject} if no metadata exists.
     */
    public final Object buildNestedFromJson(FieldIndex idx, FieldIndex.Meta pm, JSONObject json, Object baseValue) {
        if (json == null) json = new JSONObject();

        // Parent group "a" with key "b" gives "a.b". An empty or null group gives the key alone.
        final String groupName = (pm.group != null && !pm.group.isEmpty()) ? pm.group + "." + pm.key : pm.key;

        List<FieldIndex.Meta> nestedMetas = idx.orderedByGroup.get(groupName);
        ReflectionHelper.ConstructorInvoker nestedCtor = idx.ctorsByGroup.get(groupName);

        // The raw JSON returned here still passes through applyOverride and coerce in build.
        if (nestedMetas == null || nestedCtor == null) {
            TSLog.logger.warn("[AbstractGroupEditor.buildNestedFromJson] No nested group '" + groupName + "' in FieldIndex; leaving raw JSONObject");
            return json;
        }

        List<Object> args = new ArrayList<>(nestedMetas.size());

        for (FieldIndex.Meta cm : nestedMetas) {
            Object v = null;

            if (json.has(cm.key)) {
                v = json.opt(cm.key);
            } else if (baseValue != null && cm.field.getDeclaringClass().isInstance(baseValue)) {
                v = ReflectionHelper.createFieldAccessor(cm.field).get(baseValue);
            }

            // Coerced before the default check, so a value that coerces to null also gets the
            // default.
            v = SpecIndex.coerce(cm, v);
            if (v == null) v = SpecIndex.defaultFor(cm);
            args.add(v);
        }

        try {
            return nestedCtor.invoke(args.toArray());
        } catch (Throwable t) {
            throw new RuntimeException("Failed to build nested group '" + groupName + "': " + t.getMessage(), t);
        }
    }
}
