/*
 * Drives the asset bundle flow through UnityTrampoline against the GameBackEnd server. A config
 * sync queues bundle URLs and sizes, the download puts the bundles under files/tmp, and migration
 * moves them to files/AssetBundles and resets the counters. The store backup uploads and then
 * restores PersistentDB. @Before gives each test a launched activity, a running back end, the mm
 * id mm-1001 and the build variant low, and results are read back through a fresh PersistentDB.
 * The plan tests call AssetBundleManager.prepareDownloadMap directly, with rows from bundleRows.
 */
package com.jalnerex.androidcoresdk;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;

import backend.GameBackEnd;

/**
 * The remote config sync, the bundle download, migration and clear, and the store backup against
 * the back-end stand-in, and the rules of the download plan.
 */
public class AssetBundleTest extends LaunchedApp {
    String base;

    @Before
    public void start() throws Exception {
        launch();
        startBackEnd();
        // The URL prefix the back end serves bundles under; queued URLs are expected to be base +
        // Android/<variant>/<name>.
        base = activity.getString(R.string.endpoint) + "/bundles/";
        setMmId("mm-1001");
        buildVariant("low");
    }

    static void buildVariant(String variant) {
        // Stored Base64 encoded, like every value passed to setInPersistentDB. The plan tests show
        // that this value picks both the URL folder and the byte size.
        UnityTrampoline.setInPersistentDB("System_Variant", new String[]{"Build_Variant"}, new String[]{b64(variant)}, "string", false);
    }

    void sync() throws Exception {
        UnityTrampoline.triggerComaSync(5000);
        // need_to_download_assets is written both when the config is applied and when the fetch
        // fails, so waiting until it is non-null covers both outcomes.
        waitFor("the config sync", () -> flag("coma_load_op", "need_to_download_assets") != null);
    }

    static File bundle(String variant, String name) {
        // The files the back end serves, read to compare lengths and bytes with what the app
        // stored.
        return new File("stubs/backend/files/bundles/Android/" + variant + "/" + name);
    }

    @Test
    public void syncAppliesTheConfigAndPlansTheDownload() throws Exception {
        sync();
        assertTrue(flag("coma_load_op", "need_to_download_assets"));
        assertEquals(GameBackEnd.CONFIG_VERSION, ComaConfig.getConfigVersion());
        HashMap<String, String> queued = store().getStringMap("asset_bundles", "to_be_downloaded_asset_urls_map");
        assertEquals(base + "Android/low/ludo_board", queued.get("ludo_board"));
        assertEquals(base + "Android/low/dice_pack", queued.get("dice_pack"));
        // The back end's config holds two bundles. The default of -1 makes a missing key fail the
        // assertion instead of passing as zero.
        assertEquals(Long.valueOf(2), store().getLong("asset_bundles", "total_asset_bundles", false, -1));
        // bytes_total comes from the config's size for the low variant, so it must equal the
        // length of the served file.
        assertEquals(Long.valueOf(bundle("low", "ludo_board").length()), store().getLong("coma_load_op", "bytes_total|ludo_board", false, -1));
    }

    @Test
    public void syncWithTheBackEndDownRecordsNothingToDownload() throws Exception {
        // With the server stopped the fetch fails, so onConfigFetchFailed records false and no
        // queue map is created.
        stopBackEnd();
        sync();
        assertFalse(flag("coma_load_op", "need_to_download_assets"));
        assertNull(store().getStringMap("asset_bundles", "to_be_downloaded_asset_urls_map"));
    }

    @Test
    public void downloadFetchesEveryQueuedBundleIntoTmp() throws Exception {
        sync();
        UnityTrampoline.startAssetBundleDownload();
        // need_to_migrate turns true only when progress reaches the total, that is, after both
        // downloads have finished.
        waitFor("the downloads", () -> Boolean.TRUE.equals(flag("coma_load_op", "need_to_migrate")));
        for (String name : new String[]{"ludo_board", "dice_pack"}) {
            byte[] served = Files.readAllBytes(bundle("low", name).toPath());
            assertArrayEquals(served, Files.readAllBytes(new File(app().getFilesDir(), "tmp/" + name).toPath()));
            // The last progress write holds the full length of the body.
            assertEquals(Long.valueOf(served.length), store().getLong("coma_load_op", "bytes_downloaded|" + name, false, -1));
        }
        // Each finished bundle is removed from the queue; once the last one is gone the map reads
        // as null.
        assertNull(store().getStringMap("asset_bundles", "to_be_downloaded_asset_urls_map"));
        assertEquals(2, store().getStringMap("asset_bundles", "downloaded_asset_urls_map").size());
        assertEquals(Long.valueOf(2), store().getLong("asset_bundles", "progress_asset_bundles", false, -1));
    }

    @Test
    public void migrationMovesTmpIntoAssetBundlesAndClearEmptiesTmp() throws Exception {
        File tmp = new File(app().getFilesDir(), "tmp");
        tmp.mkdirs();
        Files.write(new File(tmp, "ludo_board").toPath(), "board".getBytes());
        PersistentDB store = store();
        // Sets the counters that migration must reset, so the assertions below prove the reset
        // rather than a fresh store.
        store.setLong("bytes_total|ludo_board", 5L, "coma_load_op", false);
        store.setLong("progress_asset_bundles", 1L, "asset_bundles", false);
        store.setBoolean("need_to_migrate", true, "coma_load_op", false);

        UnityTrampoline.migrateAssetBundles();
        assertEquals("board", new String(Files.readAllBytes(new File(app().getFilesDir(), "AssetBundles/ludo_board").toPath())));
        assertEquals(0, tmp.list().length);
        assertNull(store.getStringMap("coma_load_op", "bytes_total"));
        assertFalse(store.containsKey("asset_bundles", "progress_asset_bundles", false));
        assertFalse(flag("coma_load_op", "need_to_migrate"));

        Files.write(new File(tmp, "dice_pack").toPath(), "dice".getBytes());
        // Clearing empties tmp without needing the migrate flag.
        UnityTrampoline.clearTempComaAndAssetBundleForUpdation();
        assertEquals(0, tmp.list().length);
    }

    @Test
    public void migrationThatCannotCopyKeepsTmpAndStaysPending() throws Exception {
        File tmp = new File(app().getFilesDir(), "tmp");
        tmp.mkdirs();
        Files.write(new File(tmp, "ludo_board").toPath(), "board".getBytes());
        // A folder at the target path makes the copy fail. moveTmpBundles then reports failure,
        // and migrateBundles returns before it clears need_to_migrate.
        new File(app().getFilesDir(), "AssetBundles/ludo_board").mkdirs(); // a folder where the file goes
        store().setBoolean("need_to_migrate", true, "coma_load_op", false);

        UnityTrampoline.migrateAssetBundles();
        assertEquals("board", new String(Files.readAllBytes(new File(tmp, "ludo_board").toPath())));
        assertTrue(flag("coma_load_op", "need_to_migrate"));
    }

    @Test
    public void backupRoundTripRestoresTheStore() throws Exception {
        List<Boolean> results = new ArrayList<>();
        // No backup exists yet for mm-1001, so the first restore answers false.
        UnityTrampoline.downloadAndUnzipPersistent(results::add);
        waitFor("the answer for a player with no backup", () -> results.size() == 1);
        assertEquals(false, results.get(0));

        UnityTrampoline.setInPersistentDB("Game", new String[]{"coins"}, new String[]{b64("100")}, "string", false);
        UnityTrampoline.gzipAndUploadPersistent();
        waitFor("the upload", () -> backEnd.hasPdb("mm-1001"));
        // Changing coins after the upload means only a real restore can bring back 100.
        UnityTrampoline.setInPersistentDB("Game", new String[]{"coins"}, new String[]{b64("5")}, "string", false);

        UnityTrampoline.downloadAndUnzipPersistent(results::add);
        waitFor("the restore", () -> results.size() == 2);
        assertEquals(true, results.get(1));
        assertEquals("100", store().getValue("Game", "coins", false));
    }

    @Test
    public void planPicksTheBuildVariantOrDefault() throws Exception {
        // The lists match by position: default has size 11 and low has 22. Variant low picks
        // position 1, giving …/low/ludo_board and 22. Variant hd is not listed, so position 0
        // (default) gives …/default/ludo_board and 11.
        JSONArray rows = bundleRows("ludo_board", "[default;low]", "[11;22]", "[h1;h2]");
        assertTrue(AssetBundleManager.prepareDownloadMap(rows, app()));
        assertEquals("http://cdn/Android/low/ludo_board", queued("ludo_board"));
        assertEquals(Long.valueOf(22), store().getLong("coma_load_op", "bytes_total|ludo_board", false, -1));

        buildVariant("hd");
        // Emptying the queue makes the second plan write the bundle again instead of keeping the
        // first URL.
        store().removeMap("asset_bundles", "to_be_downloaded_asset_urls_map");
        assertTrue(AssetBundleManager.prepareDownloadMap(rows, app()));
        assertEquals("http://cdn/Android/default/ludo_board", queued("ludo_board"));
        assertEquals(Long.valueOf(11), store().getLong("coma_load_op", "bytes_total|ludo_board", false, -1));
    }

    @Test
    public void planSkipsIosAndTriggeredBundlesWithoutALocalPath() throws Exception {
        // A bundle named forest_tg is planned only once AssetBundlePath holds a path for it, and
        // rows tagged iOS are not queued. false means nothing to download.
        JSONArray rows = bundleRows("forest_tg", "[default]", "[10]", "[h]");
        JSONArray ios = bundleRows("iOS", "[default]", "[10]", "[h]");
        for (int i = 0; i < ios.length(); i++) rows.put(ios.get(i));
        assertFalse(AssetBundleManager.prepareDownloadMap(rows, app()));

        store().setString("forest_tg", b64("/data/forest_tg"), "AssetBundlePath", false);
        assertTrue(AssetBundleManager.prepareDownloadMap(rows, app()));
        HashMap<String, String> queued = store().getStringMap("asset_bundles", "to_be_downloaded_asset_urls_map");
        assertEquals("http://cdn/Android/default/forest_tg", queued.get("forest_tg"));
        assertFalse(queued.containsKey("iOS"));
    }

    @Test
    public void planFillsAlreadyQueuedBundlesFromTheCurrentConfig() throws Exception {
        buildVariant("default");
        store().setStringMapValue("to_be_downloaded_asset_urls_map", "dice_pack", "http://old/dice_pack", "asset_bundles");
        // An empty row list still returns true because dice_pack is already queued. Its old URL is
        // kept, and its size is taken from the current config for the default variant.
        assertTrue(AssetBundleManager.prepareDownloadMap(new JSONArray(), app()));
        assertEquals("http://old/dice_pack", queued("dice_pack"));
        assertEquals(Long.valueOf(bundle("default", "dice_pack").length()), store().getLong("coma_load_op", "bytes_total|dice_pack", false, -1));
    }

    static String queued(String bundle) {
        return store().getStringMap("asset_bundles", "to_be_downloaded_asset_urls_map").get(bundle);
    }

    static JSONArray bundleRows(String bundle, String variants, String sizes, String hashes) throws Exception {
        // Each bundle gets four rows: the URL base, then bracketed, semicolon-separated lists of
        // variants, sizes and hashes in matching order.
        return new JSONArray()
                .put(GameBackEnd.row(bundle, "asset_bundle_url", "url", "http://cdn/"))
                .put(GameBackEnd.row(bundle, "variants_android", "string", variants))
                .put(GameBackEnd.row(bundle, "size_in_bytes_android", "string", sizes))
                .put(GameBackEnd.row(bundle, "hash_android", "string", hashes));
    }
}
