/*
 * Turns a JSON list of remote config entries into a stored queue of asset bundle downloads, and
 * tracks that queue's progress and status in PersistentDB. prepareDownloadMap decodes each
 * bundle's URL, variant list, sizes and hashes, fills gaps from ComaConfig, picks one variant per
 * bundle and stores the URL map, sizes and counters. startDownloadAll then reads that queue back
 * and starts one BundleDownloadTask per entry. A tmp folder under the root directory is either
 * merged into AssetBundles by moveTmpBundles or discarded by clearTempBundles. Each method that
 * uses PersistentDB opens its own instance and closes it, so state is shared only through stored
 * keys and the static buildVariant.
 */
package com.jalnerex.androidcoresdk;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssetBundleManager {
    public static boolean enabled = true;
    /**
     * Replaced with the stored System_Variant/Build_Variant value at the start of every
     * prepareDownloadMap call; variant selection matches against it first and falls back to
     * "default".
     */
    public static String buildVariant = "default";

    /**
     * Returns true only when at least one bundle was queued. Any exception inside the try, such as
     * a missing map entry or an out-of-range variant index, is printed and leads to false, and
     * nothing is stored in that case.
     */
    public static boolean prepareDownloadMap(JSONArray bundles, Context context) {
        Log.d("download", "started preparing map for download");
        HashMap<String, String> urlMap = new HashMap<>();
        HashMap<String, String> availableVariants = new HashMap<>();
        HashMap<String, String> sizeOfVariants = new HashMap<>();
        HashMap<String, Long> downloadBytesTotal = new HashMap<>();
        HashMap<String, String> hashes = new HashMap<>();
        HashMap<String, Integer> variantIndex = new HashMap<>();
        HashMap<String, String> autobundles = new HashMap<>();

        // Bundles already waiting in the stored to-be-downloaded queue are reprocessed here, so
        // their sizes and hashes are refreshed even when the incoming JSON does not list them.
        HashMap<String, String> assetUrls = getAssetUrlMap(0, context);

        PersistentDB store = new PersistentDB(context);
        try {
            buildVariant = store.getValue("System_Variant", "Build_Variant", false);
            for (int i = 0; i < bundles.length(); i++) {
                JSONObject obj = bundles.getJSONObject(i);
                String bundleName = obj.getString("tag");
                String key = obj.getString("key");
                String value = obj.getString("default_value");
                String type = obj.getString("type");
                if (type.equals("url") && key.equals("asset_bundle_url")) {
                    Log.d("download", "bundle_name:" + obj.getString("tag") + " considered for map");
                    String assetUrl = obj.getString("default_value");
                    // Each value is Base64-decoded as UTF-8 and then passed to Decryptor together
                    // with the entry's own key string. The same two steps are repeated for the
                    // variant, size and hash entries below.
                    assetUrl = new String(Base64.decode(assetUrl, Base64.DEFAULT), "UTF-8");
                    assetUrl = Decryptor.decrypt(assetUrl, key);
                    Log.d("download", "assetUrl base64 decoded and decrypted:" + assetUrl);

                    // The suffix is the text after the last underscore: "ui_tg" gives "tg". A name
                    // with no underscore gives index -1, so the whole name becomes the suffix.
                    int index = bundleName.lastIndexOf('_');
                    String suffix = bundleName.substring(index + 1);
                    Log.d("download", "triggered part:" + suffix);

                    // A triggered bundle is queued only when a non-empty local path is already
                    // recorded for it, which makes this an update to a copy already on disk. Every
                    // other bundle is queued unconditionally. Names equal to "iOS" are skipped in
                    // every branch.
                    if (suffix.equalsIgnoreCase("tg")) {
                        Log.d("download", "its a triggered bundle");
                        String path = store.getValues("AssetBundlePath", new String[]{bundleName}, false);
                        Log.d("download", "does the local path exist for the bundle:" + path);
                        if (!path.equals("")) {
                            Log.d("download", "it will be considered as a auto bundle as this is an update on the triggered bundle");
                            if (!bundleName.equals("iOS")) {
                                autobundles.put(bundleName, assetUrl);
                            }
                        }
                    } else {
                        Log.d("download", "its a auto bundle");
                        if (!bundleName.equals("iOS")) {
                            autobundles.put(bundleName, assetUrl);
                        }
                    }

                } else if (key.equals("variants_android")) {
                    value = new String(Base64.decode(value, Base64.DEFAULT), "UTF-8");
                    value = Decryptor.decrypt(value, key);
                    if (!bundleName.equals("iOS")) {
                        availableVariants.put(bundleName, value);
                    }
                } else if (key.equals("size_in_bytes_android")) {
                    value = new String(Base64.decode(value, Base64.DEFAULT), "UTF-8");
                    value = Decryptor.decrypt(value, key);
                    if (!bundleName.equals("iOS")) {
                        sizeOfVariants.put(bundleName, value);
                    }
                } else if (key.equals("hash_android")) {
                    value = new String(Base64.decode(value, Base64.DEFAULT), "UTF-8");
                    value = Decryptor.decrypt(value, key);
                    if (!bundleName.equals("iOS")) {
                        hashes.put(bundleName, value);
                    }
                }
            }
            Log.d("download", "variants:" + availableVariants);
            Log.d("download", "size_map:" + sizeOfVariants);
            Log.d("download", "hashes:" + hashes);
            Log.d("download", "getting data from config and temp");
            // Entries the JSON did not supply are filled from ComaConfig, but only when that
            // config is non-empty; values that came from the JSON are never overwritten. The next
            // loop repeats this for the new auto bundles.
            for (Map.Entry<String, String> entryset : assetUrls.entrySet()) {
                Log.d("download", "key:" + entryset.getKey() + " value:" + entryset.getValue());
                String key = entryset.getKey();
                HashMap<String, String> config = ComaConfig.getBundleConfig(key);
                if (config.size() > 0) {
                    if (availableVariants.get(key) == null) {
                        availableVariants.put(key, config.get("variants_android"));
                    }
                    if (sizeOfVariants.get(key) == null) {
                        sizeOfVariants.put(key, config.get("size_in_bytes_android"));
                    }
                    if (hashes.get(key) == null) {
                        hashes.put(key, config.get("hash_android"));
                    }
                }
            }

            for (Map.Entry<String, String> entryset : autobundles.entrySet()) {
                Log.d("download", "key:" + entryset.getKey() + " value:" + entryset.getValue());
                String key = entryset.getKey();
                HashMap<String, String> config = ComaConfig.getBundleConfig(key);
                if (config.size() > 0) {
                    if (availableVariants.get(key) == null) {
                        availableVariants.put(key, config.get("variants_android"));
                    }
                    if (sizeOfVariants.get(key) == null) {
                        sizeOfVariants.put(key, config.get("size_in_bytes_android"));
                    }
                    if (hashes.get(key) == null) {
                        hashes.put(key, config.get("hash_android"));
                    }
                }
            }
            Log.d("download", "after re-filling from config and temp");
            Log.d("download", "variants:" + availableVariants);
            Log.d("download", "size_map:" + sizeOfVariants);
            Log.d("download", "hashes:" + hashes);

            for (Map.Entry<String, String> entryset : availableVariants.entrySet()) {
                Log.d("download", "key:" + entryset.getKey() + " value:" + entryset.getValue());
                String key = entryset.getKey();
                String value = entryset.getValue();
                // Values have the form "[a;b;c]". Splitting on either bracket gives ["", "a;b;c"],
                // so element 1 is the inner list, which then splits into {a, b, c}. With
                // buildVariant "b" the index is 1; with an unlisted variant the "default" position
                // is used.
                value = value.split("(\\[)|(\\])")[1];
                String variants[] = value.split(";");
                int index = indexOfVariant(variants, buildVariant);
                if (index < 0) {
                    index = indexOfVariant(variants, "default");
                }
                // Sizes, hashes and variant names are parallel lists, so this one index selects
                // the matching element from each of them in the two loops below.
                variantIndex.put(key, index);
            }
            // URLs already in the queue are kept exactly as stored; only their selected size and
            // hash are refreshed.
            for (Map.Entry<String, String> entryset : assetUrls.entrySet()) {
                String key = entryset.getKey();
                String value = entryset.getValue();
                String[] bytes_ = sizeOfVariants.get(key).split("(\\[)|(\\])");
                String[] hash_ = hashes.get(key).split("(\\[)|(\\])");
                String bytes[] = bytes_[1].split(";");
                String hashValues[] = hash_[1].split(";");
                int index = variantIndex.get(key);
                // The bracketed hash list is replaced in place by the single selected hash, so the
                // hashes map holds one value per bundle after this point.
                hashes.put(key, hashValues[index]);
                downloadBytesTotal.put(key, Long.valueOf(bytes[index]));
                urlMap.put(key, value);
            }
            for (Map.Entry<String, String> entryset : autobundles.entrySet()) {
                String key = entryset.getKey();
                String value = entryset.getValue();
                String[] variant_ = availableVariants.get(key).split("(\\[)|(\\])");
                String[] bytes_ = sizeOfVariants.get(key).split("(\\[)|(\\])");
                String[] hash_ = hashes.get(key).split("(\\[)|(\\])");
                String variants[] = variant_[1].split(";");
                String bytes[] = bytes_[1].split(";");
                String hashValues[] = hash_[1].split(";");
                int index = variantIndex.get(key);

                // Auto bundle URLs are built from the decoded base, for example base "B/", variant
                // "hd" and name "ui_tg" give "B/Android/hd/ui_tg". Because this loop runs second,
                // an auto bundle with the same name replaces the queued entry from the loop above.
                value = value + "Android" + "/" + variants[index] + "/" + key;
                hashes.put(key, hashValues[index]);
                downloadBytesTotal.put(key, Long.valueOf(bytes[index]));
                urlMap.put(key, value);

            }
            Log.d("download", "variants:" + availableVariants);
            Log.d("download", "size_map:" + downloadBytesTotal);
            Log.d("download", "hashes:" + hashes);
            Log.d("download", "variant_indices:" + variantIndex);

            // Writing the queue, the per-bundle byte totals and a total count equal to the queue
            // size, and resetting progress to 0, lets incrementDownloadProgress count from 0 up to
            // that total.
            if (urlMap.size() > 0) {
                store.setStringMap(urlMap, "to_be_downloaded_asset_urls_map", "asset_bundles");
                store.setLongMap(downloadBytesTotal, "bytes_total", "coma_load_op");
                store.setLong("total_asset_bundles", Long.valueOf(urlMap.size()), "asset_bundles", false);
                store.setLong("progress_asset_bundles", Long.valueOf(0), "asset_bundles", false);
                Log.d("download", "asset bundles added to map:" + urlMap);
                Log.d("download", "asset bundles size map:" + downloadBytesTotal);
                return true;
            }
        } catch (JSONException je) {
            je.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The store is closed on every path, including the early return true.
            store.close();
        }
        Log.d("download", "no asset bundles added to map:" + assetUrls);
        return false;
    }

    public static void startDownloadAll(Context context) {
        Log.d("download", "start download of all asset bundles");
        int status = getDownloadStatus(context);
        // Status 3 is what getDownloadStatus reports when none is stored. The status is written as
        // done (2) before the tasks start, so a second call does not start them again.
        if (status == 3) {// start only when no download status is stored
            setStatusDone(context);
            Map<String, String> urlMap = getAssetUrlMap(0, context);
            for (Map.Entry<String, String> entryset : urlMap.entrySet()) {
                Log.d("download", "key:" + entryset.getKey() + " value:" + entryset.getValue());
                // Each task receives the URL first and the bundle name second.
                new BundleDownloadTask(context).execute(entryset.getValue(), entryset.getKey());
            }
        }
    }

    /**
     * Merges the tmp directory into AssetBundles and then removes tmp. mkdir creates only the last
     * level, so the root directory must already exist. A failed copy keeps tmp and returns false.
     */
    public static boolean moveTmpBundles() {
        Log.d("download", "move bundles triggered");
        String tmpPath = UnityTrampoline.getRootDir() + "/tmp/";
        File fromDir = new File(tmpPath);
        String path = UnityTrampoline.getRootDir();
        File toDir = new File(path + "/AssetBundles/");
        if (!toDir.exists()) {
            toDir.mkdir();
        }
        // A missing tmp directory is not treated as a failure, so the method still returns true.
        if (!fromDir.isDirectory()) {
            Log.d("download", "from location is not a directory");
        } else {
            try {
                FileUtils.copyDirectory(fromDir, toDir);
            } catch (IOException e) {
                Log.d("download", "file exception during reading or writing as source or destination is not found");
                e.printStackTrace();
                return false;
            }
            FileUtils.deleteDirectory(fromDir);//delete the temp directory.
            Log.d("download", "deleted the tmp directory");
        }
        return true;
    }

    public static void clearTempBundles() {
        // Any exception from the deletion is logged and swallowed, so callers get no failure
        // signal.
        String tmpPath = UnityTrampoline.getRootDir() + "/tmp";
        File fromDir = new File(tmpPath);
        if (!fromDir.isDirectory()) {
            Log.d("download", "from location is not a directory");
        } else {
            try {
                FileUtils.deleteDirectory(fromDir);
            } catch (Exception e) {
                Log.e("download", "file exception during deletion of source in Clear Asset Bundle temp");
                e.printStackTrace();
            }
        }
    }

    public static void saveDownloadedUrl(String bundleName, String assetUrl, Context context) {
        PersistentDB store = new PersistentDB(context);
        // Records the URL under the bundle name in the downloaded map, which getAssetUrlMap reads
        // back for any type other than 0.
        store.setStringMapValue("downloaded_asset_urls_map", bundleName, assetUrl, "asset_bundles");
        store.close();
    }

    public static HashMap<String, String> getAssetUrlMap(int type, Context context) {
        HashMap<String, String> map;
        PersistentDB store = new PersistentDB(context);
        // Type 0 selects the to-be-downloaded queue; every other value selects the downloaded map.
        if (type == 0) {
            map = store.getStringMap("asset_bundles", "to_be_downloaded_asset_urls_map");
        } else {
            map = store.getStringMap("asset_bundles", "downloaded_asset_urls_map");
        }
        Log.d("download", "requesting map :" + map);
        // A missing map becomes an empty one, so prepareDownloadMap and startDownloadAll can
        // iterate the result without a null check.
        if (map == null) {
            Log.d("download", "Asset url map was null, setting it to empty for type " + type);
            map = new HashMap<>();
        }
        store.close();
        return map;
    }

    public static Long getTotalAssetBundles(Context context) {
        PersistentDB store = new PersistentDB(context);
        // Returns the count stored by prepareDownloadMap, or 0 when none is stored.
        Long val = store.getLong("asset_bundles", "total_asset_bundles", false, 0L);
        store.close();
        Log.d("download", "total assets in stringified form:" + val);
        if (val != 0L) {
            return val;
        } else {
            return 0L;
        }
    }

    /**
     * Adds one to the progress counter, counting from 0, and returns the new count.
     */
    public static Long incrementDownloadProgress(Context context) {
        PersistentDB store = new PersistentDB(context);
        // A missing counter starts from the default 0, so the first call returns 1.
        Long val = store.incrementByOne("asset_bundles", "progress_asset_bundles", false, 0L);
        store.close();
        return val;
    }

    /**
     * Removes the bundle's entry from the to-be-downloaded map.
     */
    public static void removeUrlToBeDownloaded(String bundleName, Context context) {
        PersistentDB store = new PersistentDB(context);
        // A removed bundle is no longer returned by getAssetUrlMap(0), so later calls to
        // startDownloadAll or prepareDownloadMap do not requeue it from the stored queue.
        store.removeMapValue("asset_bundles", "to_be_downloaded_asset_urls_map", bundleName);
        store.close();
    }

    public static void resetKeysAfterMigration(Context context) {
        Log.d("download", "resetting keys post migrations");
        PersistentDB store = new PersistentDB(context);
        // Clears byte totals, downloaded URLs, bytes downloaded and both counters, but leaves the
        // to-be-downloaded queue and asset_download_status as they are.
        store.removeMap("coma_load_op", "bytes_total");
        store.removeMap("asset_bundles", "downloaded_asset_urls_map");
        store.removeMap("coma_load_op", "bytes_downloaded");
        store.removeKey("asset_bundles", "progress_asset_bundles", false);
        store.removeKey("asset_bundles", "total_asset_bundles", false);
        store.removeKey("coma_load_op", "old_temp_build_version", false);
        store.close();
    }


    /**
     * Matching is exact and case-sensitive, and the first match wins: {"hd","sd","hd"} with "hd"
     * gives 0.
     */
    public static int indexOfVariant(String[] variants, String variant) {
        int index = -1;
        for (int i = 0; i < variants.length; i++) {
            if (variant.equals(variants[i])) {
                index = i;
                break;
            }
        }
        return index;//return index of the variant in the array, -1 if absent
    }

    public static int getDownloadStatus(Context context) {
        PersistentDB store = new PersistentDB(context);
        // Stored codes are 0 idle, 1 in progress and 2 done. A missing value reads as -1 and is
        // reported as 3, which is the only status under which startDownloadAll begins.
        int status = store.getInt("coma_load_op", "asset_download_status", false, -1);
        store.close();
        if (status == -1) {
            status = 3;
        }
        return status;
    }
    public static void setNeedToDownloadAssets(boolean flag,Context context){
        PersistentDB store = new PersistentDB(context);
        // The flag is written under need_to_download_assets in coma_load_op; setNeedToMigrate
        // below writes need_to_migrate the same way.
        store.setBoolean("need_to_download_assets", flag, "coma_load_op", false);
        store.close();
    }
    public static void setNeedToMigrate(boolean flag,Context context){
        PersistentDB store = new PersistentDB(context);
        store.setBoolean("need_to_migrate", flag, "coma_load_op", false);
        store.close();
    }
    public static void setStatusInProgress(Context context) {
        PersistentDB store = new PersistentDB(context);
        store.setInt("asset_download_status", 1, "coma_load_op", false);
        store.close();
    }

    public static void setStatusIdle(Context context) {
        PersistentDB store = new PersistentDB(context);
        store.setInt("asset_download_status", 0, "coma_load_op", false);
        store.close();
    }

    public static void setStatusDone(Context context) {
        PersistentDB store = new PersistentDB(context);
        store.setInt("asset_download_status", 2, "coma_load_op", false);
        store.close();
    }

}
