/*
 * Tests HttpEditor, which stages changes to the http settings group and builds a new HttpState,
 * taking unstaged fields from a base state or from a state passed to build. It also checks value
 * rules and coercion, the tracking of explicitly set keys, and failure for a group FieldIndex
 * doesn't know.
 */
package com.dorbefen.locationmanager.config.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dorbefen.locationmanager.config.meta.FieldIndex;
import com.dorbefen.locationmanager.config.meta.SpecIndex;
import com.dorbefen.locationmanager.config.state.HttpState;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HttpEditorTest {
    /**
     * The assertions below read this base as url, method GET, rootProperty rows, timeout 5000,
     * autoSyncThreshold 3, batchSync true and disableAutoSyncOnCellular true.
     */
    private final HttpState base = new HttpState("http://base", "GET", new JSONObject(), new JSONObject(),
            "rows", 5000, false, 3, true, 10, true);

    @Test
    public void buildTakesStagedValuesAndTheRestFromBaseOrMerged() {
        HttpEditor editor = new HttpEditor(base).setUrl("http://staged").setAutoSync(true).setMaxBatchSize(50);
        HttpState built = editor.build();
        assertEquals("http://staged", built.url);
        assertTrue(built.autoSync);
        assertEquals(50, built.maxBatchSize);
        assertEquals("GET", built.method);
        assertEquals("rows", built.rootProperty);
        assertEquals(5000, built.timeout);
        assertEquals(3, built.autoSyncThreshold);
        assertTrue(built.batchSync);
        assertTrue(built.disableAutoSyncOnCellular);

        // A state passed to build supplies every unstaged field in place of the base, so defaults
        // give POST, rows under location, a 60000 timeout and no batch sync.
        HttpState merged = editor.build(HttpState.defaults());
        assertEquals("http://staged", merged.url);
        assertEquals("POST", merged.method);
        assertEquals("location", merged.rootProperty);
        assertEquals(60000, merged.timeout);
        assertFalse(merged.batchSync);
    }

    @Test
    public void editorRulesAndCoercion() throws Exception {
        // A timeout of zero or below builds as 60000 rather than keeping the base's 5000, while
        // any positive value, even 30, passes unchanged.
        assertEquals(60000, new HttpEditor(base).setTimeout(0).build().timeout);
        assertEquals(60000, new HttpEditor(base).setTimeout(-5).build().timeout);
        assertEquals(30, new HttpEditor(base).setTimeout(30).build().timeout);
        // The method is trimmed and upper-cased.
        assertEquals("PUT", new HttpEditor(base).setMethod(" put ").build().method);
        // Staging null clears the url instead of falling back to the base value.
        assertNull(new HttpEditor(base).setUrl(null).build().url);

        // Headers may come as a Map and params as a JSON string; both end up as JSONObjects.
        HttpState maps = new HttpEditor(base)
                .setHeaders(Collections.singletonMap("X-Team", 7))
                .setParams("{\"device\":\"a1\"}")
                .build();
        assertEquals(7, maps.headers.getInt("X-Team"));
        assertEquals("a1", maps.params.getString("device"));

        // A value set through put is coerced to the field's type, or fails the build.
        AbstractGroupEditor<HttpState> editor = new HttpEditor(base).put("autoSyncThreshold", "12").put("autoSync", "true");
        assertEquals(12, editor.build().autoSyncThreshold);
        assertTrue(editor.build().autoSync);
        // A put value that can't be coerced makes build throw rather than fall back.
        assertThrows(RuntimeException.class, () -> new HttpEditor(base).put("timeout", "soon").put("autoSync", "maybe").build());

        assertEquals(42L, SpecIndex.coerce("42", Long.class));
        // Doubles narrow to int by dropping the fraction, so 42.9 gives 42; a failed parse, or a
        // JSON array offered as an object, gives null.
        assertEquals(42, SpecIndex.coerce(42.9, int.class));
        assertNull(SpecIndex.coerce("x", Long.class));
        assertNull(SpecIndex.coerce("[1]", JSONObject.class));
        assertEquals("5", SpecIndex.coerce(5, String.class));
    }

    @Test
    public void explicitKeysAreTrackedOnlyWhenAsked() {
        HttpEditor tracked = new HttpEditor(base);
        assertFalse(tracked.userConfigured());
        // The put under a key that names no field isn't recorded, and recorded keys keep the order
        // they were set in.
        tracked.setUrl("http://a").setTimeout(10).put("", 1);
        assertEquals(new LinkedHashSet<>(Arrays.asList("url", "timeout")), tracked.getExplicitKeys());
        assertTrue(tracked.wasExplicitlySet("timeout"));
        assertFalse(tracked.wasExplicitlySet("method"));
        assertTrue(tracked.userConfigured());
        // overrideOrDefault gives the staged value for an explicit key and the caller's default
        // otherwise, here POST for the unset method.
        assertEquals("http://a", tracked.overrideOrDefault("url", "http://b"));
        assertEquals("POST", tracked.overrideOrDefault("method", "POST"));

        // With tracking off, staged values still build but no keys are recorded, so userConfigured
        // stays false.
        HttpEditor untracked = new HttpEditor(base, false);
        untracked.setUrl("http://a");
        assertEquals("http://a", untracked.build().url);
        assertTrue(untracked.getExplicitKeys().isEmpty());
        assertFalse(untracked.userConfigured());
    }

    @Test
    public void unknownGroupsFail() {
        // An editor for a group name FieldIndex lacks fails on build, and the message lists the
        // groups it has.
        AbstractGroupEditor<HttpState> unknown = new AbstractGroupEditor<HttpState>("sync", base) {};
        RuntimeException e = assertThrows(RuntimeException.class, unknown::build);
        assertTrue(e.getMessage(), e.getMessage().contains("Available groups: [http]"));

        FieldIndex idx = FieldIndex.get();
        FieldIndex.Meta headers = idx.orderedByGroup.get("http").get(2);
        JSONObject raw = new JSONObject();
        // Given an empty raw object for the headers field, the same object comes back and exactly
        // one warning naming the field is logged.
        assertSame(raw, new HttpEditor(base).buildNestedFromJson(idx, headers, raw, base.headers));
        assertEquals(1, ShadowLog.getLogsForTag(TSLog.TAG).size());
        assertTrue(ShadowLog.getLogsForTag(TSLog.TAG).get(0).msg.contains("'http.headers'"));
    }
}
