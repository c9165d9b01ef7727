/*
 * Builds, once per process, the reflective description of each config group that defaults, commits
 * and reads depend on. For each state class it keeps the fields marked with Spec, sorted by their
 * index, and the constructor whose parameter types follow that order. A group whose constructor
 * does not match that order fails at startup with IllegalStateException. Meta links each field to
 * its group, key, spec and whether it heads a nested group.
 */
package com.dorbefen.locationmanager.config.meta;

import com.dorbefen.locationmanager.config.state.HttpState;
import com.dorbefen.locationmanager.util.ReflectionHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The fields of each config group, read once from the group's state class: the fields that carry
 * a {@link SpecIndex.Spec}, in their index order, and the constructor that takes them in that order.
 * A group named "parent.key" is the nested group of the parent's field "key".
 */
public final class FieldIndex {
    /**
     * volatile makes the double-checked creation in get() publish a fully built index to other
     * threads.
     */
    private static volatile FieldIndex instance;

    public final Map<String, List<Meta>> orderedByGroup = new LinkedHashMap<>();
    public final Map<String, ReflectionHelper.ConstructorInvoker> ctorsByGroup = new LinkedHashMap<>();

    public static FieldIndex get() {
        if (instance == null) {
            synchronized (FieldIndex.class) {
                if (instance == null) instance = new FieldIndex();
            }
        }
        return instance;
    }

    private FieldIndex() {
        add("http", HttpState.class);
    }

    private void add(String group, Class<?> state) {
        List<Field> fields = new ArrayList<>();
        for (Field field : state.getDeclaredFields()) {
            if (field.isAnnotationPresent(SpecIndex.Spec.class)) fields.add(field);
        }
        // getDeclaredFields returns fields in no specified order, so sorting by index is what ties
        // the field list to the constructor's parameter order.
        fields.sort(Comparator.comparingInt(f -> f.getAnnotation(SpecIndex.Spec.class).index()));
        List<Meta> metas = new ArrayList<>();
        Class<?>[] types = new Class<?>[fields.size()];
        for (int i = 0; i < types.length; i++) {
            Field field = fields.get(i);
            types[i] = field.getType();
            metas.add(new Meta(group, field.getName(), field, field.getAnnotation(SpecIndex.Spec.class)));
        }
        try {
            // The constructor is looked up by the sorted field types; for HttpState this is the
            // 11-argument constructor from url to disableAutoSyncOnCellular.
            ctorsByGroup.put(group, ReflectionHelper.createConstructorInvoker(state.getDeclaredConstructor(types)));
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException("No constructor in index order for group '" + group + "'", e);
        }
        orderedByGroup.put(group, Collections.unmodifiableList(metas));
    }

    /** One field of a group. */
    public final class Meta {
        public final String group;
        public final String key;
        public final Field field;
        public final SpecIndex.Spec spec;
        public final boolean isNested;

        Meta(String group, String key, Field field, SpecIndex.Spec spec) {
            this.group = group;
            this.key = key;
            this.field = field;
            this.spec = spec;
            // Read when the Meta is built, so a nested group counts only if it was added before
            // its parent.
            this.isNested = orderedByGroup.containsKey(group + "." + key);
        }
    }
}
