/*
 * Tests PersistentDB through UnityTrampoline's string calls and directly, each on a fresh launch.
 * Trampoline calls take Base64 values and answer with tag||key||type||value rows joined into one
 * string; direct store() calls pin down the rules beneath: encrypted rows hide from plain reads
 * and are tied to their key, counters clamp at zero and treat the default as missing, and a
 * missing string map is null.
 */
package com.jalnerex.androidcoresdk;

import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;

/**
 * Unity's key-value store calls and the install referrer, and the store's rules.
 */
public class StoreTest extends LaunchedApp {

    /**
     * Runs before every test so the trampoline's statics and store() refer to this launch.
     */
    @Before
    public void start() {
        launch();
    }

    @Test
    public void unityStoreCallsWriteAndReadPlainAndEncryptedRows() {
        UnityTrampoline.setInPersistentDB("Game", new String[]{"coins"}, new String[]{b64("120")}, "string", false);
        UnityTrampoline.setInPersistentDB("Game", new String[]{"gems"}, new String[]{b64("7")}, "string", true);
        // A key with a pipe files the entry under a map: inventory|sword is read back from map
        // inventory as key sword.
        UnityTrampoline.setInPersistentDB("Game", new String[]{"inventory|sword", "inventory|shield"},
                new String[]{b64("1"), b64("2")}, "string", false);

        assertEquals("Game||coins||string||" + b64("120"), UnityTrampoline.getFromPersistentDB("Game", new String[]{"coins"}, false));
        // An encrypted read returns the key, then ##, then the value, so the stored plain text
        // carries its own key.
        assertEquals("Game||gems||string||gems##" + b64("7"), UnityTrampoline.getFromPersistentDB("Game", new String[]{"gems"}, true));
        String both = UnityTrampoline.getFromPersistentDB("Game", new String[]{"coins", "inventory|sword"}, false);
        assertTrue(both.contains("Game||coins||string||" + b64("120")) && both.contains("Game||inventory|sword||string||" + b64("1")));
        // A tag read returns plain and encrypted rows together, the encrypted one still in its
        // key## form.
        String tag = UnityTrampoline.getTagFromPersistentDB("Game");
        assertTrue(tag.contains("Game||coins||string||" + b64("120")));
        assertTrue(tag.contains("Game||gems||string||gems##" + b64("7")));
        String map = UnityTrampoline.getMapFromPersistentDB("Game", "inventory");
        assertTrue(map.contains("Game||sword||string||" + b64("1")) && map.contains("Game||shield||string||" + b64("2")));
        assertTrue(UnityTrampoline.hasInPersistentDB("Game", "gems", true));

        UnityTrampoline.deleteInPersistentDB("Game", "gems", true);
        assertFalse(UnityTrampoline.hasInPersistentDB("Game", "gems", true));
        UnityTrampoline.deleteMapInPersistentDB("Game", "inventory");
        // An emptied map reads back as an empty string through the trampoline, unlike getStringMap
        // on the store, which gives null.
        assertEquals("", UnityTrampoline.getMapFromPersistentDB("Game", "inventory"));
        assertTrue(UnityTrampoline.hasInPersistentDB("Game", "coins", false));
        UnityTrampoline.deleteTagInPersistentDB("Game");
        assertEquals("", UnityTrampoline.getTagFromPersistentDB("Game"));
    }

    @Test
    public void installReferrerBroadcastStoresTheReferrerEncrypted() throws Exception {
        app().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=friends"));
        // The broadcast is handled asynchronously, hence the wait; the referrer lands under tag
        // BRANCH, encrypted.
        waitFor("the referrer", () -> store().containsKey("BRANCH", "install_referrer", true));
        assertEquals("utm_source=friends", store().getValue("BRANCH", "install_referrer", true));
        assertNull("kept encrypted", store().getValue("BRANCH", "install_referrer", false));
    }

    @Test
    public void encryptedRowsAreFoundOnlyByEncryptedReadsAndCheckedAgainstTheirKey() throws Exception {
        PersistentDB store = store();
        // setString takes key, value, tag, encrypted, an order unlike getValue's tag, key,
        // encrypted.
        store.setString("a", "first", "Game", true);
        store.setString("b", "second", "Game", true);
        assertNull(store.getValue("Game", "a", false));
        assertFalse(store.containsKey("Game", "a", false));
        assertEquals("first", store.getValue("Game", "a", true));

        // a's sealed value copied onto b's row: it decrypts to key "a", not "b"
        String sealedA = store.getValues("Game", new String[]{Crypto.encrypt("a")}, false).split("\\|\\|")[3];
        store.insertValues("Game", new String[]{Crypto.encrypt("b")}, new String[]{sealedA}, "string", false);
        assertNull(store.getValue("Game", "b", true));
    }

    @Test
    public void countersClampAtZeroAndTreatTheDefaultAsMissing() {
        PersistentDB store = store();
        // Trace with default -10: n missing, +2 gives 2; +3 gives 5; -3 gives 2; -7 would give -5
        // and clamps to 0; after storing -10, equal to the default, +1 counts from missing and
        // gives 1.
        assertEquals(Long.valueOf(2), store.incrementLong("Badge", "n", false, 2, -10));
        assertEquals(Long.valueOf(5), store.incrementLong("Badge", "n", false, 3, -10));
        assertEquals(Long.valueOf(2), store.decrementLong("Badge", "n", false, 3, -10));
        assertEquals(Long.valueOf(0), store.decrementLong("Badge", "n", false, 7, -10));
        store.setLong("n", -10L, "Badge", false);
        assertEquals(Long.valueOf(1), store.incrementByOne("Badge", "n", false, -10));

        assertEquals(Long.valueOf(2), store.incrementLong("Badge", "sealed", true, 2, -10));
        assertEquals(Long.valueOf(5), store.incrementLong("Badge", "sealed", true, 3, -10));
        store.setInt("lives", 3, "Game", true);
        assertEquals(3, store.getInt("Game", "lives", true, -1));
    }

    @Test
    public void emptyStringMapIsNull() {
        PersistentDB store = store();
        // A map never written gives null, not an empty map; setStringMapValue takes map key, entry
        // key, value, tag.
        assertNull(store.getStringMap("asset_bundles", "downloaded_asset_urls_map"));
        store.setStringMapValue("downloaded_asset_urls_map", "dice_pack", "http://x/", "asset_bundles");
        assertEquals("http://x/", store.getStringMap("asset_bundles", "downloaded_asset_urls_map").get("dice_pack"));
    }
}
