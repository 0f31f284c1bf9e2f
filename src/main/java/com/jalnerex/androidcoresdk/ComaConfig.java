package com.jalnerex.androidcoresdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The remote config: rows (tag, key, type, default_value) in the table "config" of
 * ConfigData.db, with the config version as the database's user_version. The copy shipped in the
 * assets is the starting config; applyConfig replaces it with what the back end sends.
 */
public class ComaConfig {
    private static SQLiteDatabase configDb;

    /**
     * Copies the shipped ConfigData.db into the files directory when it is not there yet, then
     * opens the copy.
     */
    public ComaConfig(InputStream shippedDb, Context context) throws IOException {
        File dbFile = new File(context.getFilesDir(), "ConfigData.db");
        if (!dbFile.exists()) {
            try (FileOutputStream out = new FileOutputStream(dbFile)) {
                byte[] buf = new byte[1024];
                int len;
                while ((len = shippedDb.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
            Log.d("download", "copied shipped ConfigData.db");
        }
        configDb = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
    }

    public static int getConfigVersion() {
        return configDb.getVersion();
    }

    /**
     * The decrypted variants, sizes and hashes of one bundle, keyed by row key. Empty when the
     * config has no rows for it.
     */
    public static HashMap<String, String> getBundleConfig(String bundleName) throws Exception {
        HashMap<String, String> config = new HashMap<>();
        Cursor cursor = configDb.rawQuery("SELECT key, default_value FROM config WHERE tag = ? AND key IN (?, ?, ?)",
                new String[]{bundleName, "variants_android", "size_in_bytes_android", "hash_android"});
        while (cursor.moveToNext()) {
            String key = cursor.getString(0);
            String value = new String(Base64.decode(cursor.getString(1), Base64.DEFAULT), "UTF-8");
            config.put(key, Decryptor.decrypt(value, key));
        }
        cursor.close();
        return config;
    }

    /**
     * Keeps the response's rows and version as the current config, then plans the asset bundle
     * download from the rows.
     */
    public static void applyConfig(JSONObject response, Context context) throws JSONException {
        JSONArray rows = response.getJSONArray("config");
        configDb.beginTransaction();
        try {
            configDb.delete("config", null, null);
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                ContentValues cv = new ContentValues();
                cv.put("tag", row.getString("tag"));
                cv.put("key", row.getString("key"));
                cv.put("type", row.getString("type"));
                cv.put("default_value", row.getString("default_value"));
                configDb.insert("config", null, cv);
            }
            configDb.setVersion(response.getInt("config_version"));
            configDb.setTransactionSuccessful();
        } finally {
            configDb.endTransaction();
        }
        Log.d("Coma", "applied config version " + getConfigVersion());
        AssetBundleManager.setNeedToDownloadAssets(AssetBundleManager.prepareDownloadMap(rows, context), context);
    }

    public static void onConfigFetchFailed(Context context) {
        Log.d("Coma", "config fetch failed, no assets to download");
        AssetBundleManager.setNeedToDownloadAssets(false, context);
    }
}
