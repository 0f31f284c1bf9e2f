/*
 * Stores typed key/value rows in one SQLite table keyed by (tag, key), with every value kept as
 * Base64 text. Each setter builds parallel key and value arrays and passes them to insertValues,
 * which replaces any existing row and can optionally wrap both with Crypto. Getters query through
 * the cached readable handle and return either one decoded value or rows joined by encodeRow, with
 * fields separated by "||" and rows by "|||". Maps are stored flat, one row per entry under the
 * key "namespace|subkey", and the prefix methods match them with a LIKE pattern. Both database
 * handles are opened on first use and cached until close releases them.
 */
package com.jalnerex.androidcoresdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteStatement;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;

public class PersistentDB {
    /**
     * Joins the plain key to its Base64 value inside an encrypted value, so getValue, getLong and
     * getInt can separate them again after decryption.
     */
    public static String SEPARATOR = "##";
    public static String appId = "mmaadhar-mm-id";
    public static String appSecret = "mmaadhar-mm-secret";
    public static String buildVersionKey = "build_version";
    public static String gameNameKey = "game_name";
    public static String defaultTag="DEFAULT";

    private PersistentDbHelper dbHelper;
    private SQLiteStatement statement = null;
    /**
     * Cached handles, filled on first use by getReadableDb and getWritableDb and set back to null
     * by close, so the next call opens them again.
     */
    private SQLiteDatabase readableDb = null;
    private SQLiteDatabase writableDb = null;

    public UnityTrampoline.UnityLambdaHolder_StringStringBool clearInMemoryCallback = null;
    public UnityTrampoline.UnityLambdaHolder_StringStringBool clearMapInMemoryCallback = null;

    public PersistentDB(Context context){
        dbHelper = new PersistentDbHelper(context);
    }

    /**
     * Stops at the first successful open. If all three attempts throw, null is returned and the
     * next call starts three new attempts.
     */
    private SQLiteDatabase getReadableDb(){
        // Try up to three times to open the database
        if (readableDb == null) {
            int retryCount = 0;
            while (retryCount < 3) {
                try {
                    readableDb = dbHelper.getReadableDatabase();
                    break;
                } catch (Exception ex) {
                    Log.e("download", "Error while getting readable db" + ex.getMessage());
                    retryCount++;
                }
            }
        }
        return readableDb;
    }

    /**
     * Same retry rule as getReadableDb, applied to the write handle.
     */
    private SQLiteDatabase getWritableDb(){
        // Try up to three times to open the database
        if (writableDb == null) {
            int retryCount = 0;
            while (retryCount < 3) {
                try {
                    writableDb = dbHelper.getWritableDatabase();
                    break;
                } catch (Exception ex) {
                    Log.e("download", "Error while getting writeable db" + ex.getMessage());
                    retryCount++;
                }
            }
        }

        return writableDb;
    }

    /**
     * Writes one row per entry, keyed "key|entryKey", with the value Base64-encoded from the
     * string's default-charset bytes. For example, key "cfg" with {"a": "x"} stores "cfg|a" with
     * the value "eA==" plus the line break that DEFAULT appends. A single entry takes
     * insertValues' single-row path, several entries share one transaction, and an empty map
     * writes nothing and returns true.
     */
    public boolean setStringMap(HashMap<String,String> map, String key, String tag){
        Log.d("download", "set string map is called from native for " + key);

        String[] keyArr = new String[map.size()];
        String[] valueArr = new String[map.size()];

        int i = 0;

        for (HashMap.Entry<String, String> entry : map.entrySet()) {
            keyArr[i] = key + "|" + entry.getKey();
            valueArr[i] = Base64.encodeToString(entry.getValue().getBytes(), Base64.DEFAULT);
            i++;
        }

        return insertValues(tag,keyArr, valueArr, "string" , false);
    }

    /**
     * Each entry goes through its own setLong call, so the entries are not written in one
     * transaction, and true is returned whatever the individual writes did.
     */
    public boolean setLongMap(HashMap<String,Long> map, String key, String tag){
        Log.d("download", "set long map is called from native for " + key);

        for (HashMap.Entry<String, Long> entry : map.entrySet()) {
            setLong(key+"|"+entry.getKey(), entry.getValue(), tag, false);
        }
        return true;
    }

    /**
     * Writes or replaces one subkey of a map stored by setStringMap. The result of insertValues is
     * discarded and true is returned.
     */
    public boolean setStringMapValue(String key, String subkey, String value, String tag){
        Log.d("download", "set string map value is called from native for " + key + "," + subkey);
        String[] keys = new String[1];
        String[] values = new String[1];
        keys[0] = key + "|" + subkey;
        values[0] = Base64.encodeToString(value.getBytes(), Base64.DEFAULT);

        insertValues(tag,keys,values, "string", false);
        return true;
    }

    /**
     * With isEncrypted set, insertValues then encrypts the key and the "key##base64" pair, so the
     * row must be read back with isEncrypted set as well.
     */
    public boolean setString(String key, String value, String tag, boolean isEncrypted) {
        Log.d("download", "set string is called from native for " + key);
        String[] keys = new String[1];
        String[] values = new String[1];
        keys[0] = key;
        values[0] = Base64.encodeToString(value.getBytes(), Base64.DEFAULT);

        insertValues(tag,keys,values, "string",isEncrypted);
        return true;
    }

    public boolean setLong(String key, Long longVal, String tag, boolean isEncrypted){
        Log.d("download", "set long is called from native for " + key);
        String[] keys = new String[1];
        String[] values = new String[1];
        keys[0] = key;

        // Eight bytes in the device's native byte order. getLong reads them back in the same
        // order.
        ByteBuffer longBytes = ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()).putLong(longVal);

        values[0] = Base64.encodeToString(longBytes.array(), Base64.DEFAULT);

        insertValues(tag,keys,values, "long",isEncrypted);
        return true;
    }

    public boolean setInt(String key, int value, String tag, boolean isEncrypted) {
        Log.d("download", "set int  is called from native for " + key);
        String[] keys = new String[1];
        String[] values = new String[1];
        keys[0] = key;

        // Four bytes in native byte order, which getInt expects.
        ByteBuffer intBytes = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(value);
        values[0] = Base64.encodeToString(intBytes.array(), Base64.DEFAULT);

        insertValues(tag,keys,values, "int",isEncrypted);
        return true;
    }


    /**
     * Stores a single byte, 1 for true and 0 for false, which is "AQ==" or "AA==" in Base64 before
     * any encryption.
     */
    public boolean setBoolean(String key, boolean value, String tag, boolean isEncrypted){
        Log.d("download", "set bool is called from native for " + key);
        String[] keys = new String[1];
        String[] values = new String[1];
        keys[0] = key;

        byte[] boolAsBytes = new byte[1];
        if(value){
            boolAsBytes[0]=0x01; //00000001
        } else boolAsBytes[0]=0x00; //00000000

        values[0] = Base64.encodeToString(boolAsBytes, Base64.DEFAULT);
        insertValues(tag,keys,values,"boolean",isEncrypted);
        return true;
    }

    /**
     * Encodes the caller's values array in place, so it holds Base64 text afterwards. values must
     * be at least as long as keys, and insertValues ignores any extra entries.
     */
    public boolean setStringMultiple(String[] keys, String[] values, String tag, boolean isEncrypted) {
        Log.d("download", "set string multiple is called from native for " + tag);
        for(int i=0; i<keys.length; i++){
            values[i] = Base64.encodeToString(values[i].getBytes(),Base64.DEFAULT);
        }
        return insertValues(tag,keys,values,"string",isEncrypted);
    }

    /**
     * Returns the decoded values of the namespace's map rows in query order and skips rows that
     * don't split into four fields. When nothing matches, the empty string splits into one empty
     * piece, which fails the length check, so the list comes back empty.
     */
    public ArrayList<String> getStringList(String namespace, String tag){
        String keyrow = getValuesByPrefix(tag,namespace);
        ArrayList<String> values = new ArrayList<String>();

        for (String key : keyrow.split("\\|\\|\\|")) {
            String[] rowVal = key.split("\\|\\|");
            if (rowVal.length != 4) continue;
            values.add(new String(Base64.decode(rowVal[3], Base64.DEFAULT)));
        }

        return values;
    }


    /**
     * Writes replace any existing row with the same (tag, key). When isEncrypted is set, the
     * caller's keys and values arrays are overwritten. Returns false when a batch is rolled back.
     */
    public boolean insertValues(String tag, String[] keys, String[] values, String valuetype, boolean isEncrypted){
        // Each value becomes the encryption of "plainKey##value" and only then is the key itself
        // encrypted. If Crypto throws, the exception is only printed, and that pair stays plain or
        // half encrypted.
        if(isEncrypted){
            for(int i=0; i< keys.length; i++){
                //Concatenate Value and Local Key into One String. Add Encryption Layers
                try {
                    values[i] = Crypto.encrypt(keys[i] + SEPARATOR + values[i]);
                    keys[i] = Crypto.encrypt(keys[i]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        //Batch operations for Multiple changes
        if (keys.length > 1){
            SQLiteDatabase db = getWritableDb();

            try {
                db.beginTransaction();
                for(int i=0; i< keys.length; i++){
                    ContentValues cv = new ContentValues();
                    cv.put("tag", tag);
                    cv.put("key", keys[i]);
                    cv.put("value", values[i]);
                    cv.put("type", valuetype);
                    cv.put("is_encrypted", toFlag(isEncrypted));
                    // Stored in whole seconds: for example, 12,345 ms becomes 12.
                    cv.put("last_updated_ts", System.currentTimeMillis() / 1000L);

                    db.insertWithOnConflict("PersistentTable", null, cv,
                            SQLiteDatabase.CONFLICT_REPLACE);
                }
                db.setTransactionSuccessful();
            } catch (Exception ex) {
                Log.e("download", "Set multiple values failed with error", ex);
                return false;
            } finally {
                db.endTransaction();
            }

        }else if (keys.length == 1){
            ContentValues cv = new ContentValues();
            cv.put("tag", tag);
            cv.put("key", keys[0]);
            cv.put("value", values[0]);
            cv.put("type", valuetype);
            cv.put("is_encrypted", toFlag(isEncrypted));
            cv.put("last_updated_ts", System.currentTimeMillis() / 1000L);
            int retryAttempts = 3;
            for (int i =0; i < retryAttempts; i++)
            {
                // Fetched inside the loop so that an attempt following a failed open tries to open
                // the database again.
                SQLiteDatabase db = getWritableDb();

                try {
                    db.insertWithOnConflict("PersistentTable", null, cv,
                            SQLiteDatabase.CONFLICT_REPLACE);
                    break;
                } catch (SQLiteDatabaseLockedException ex) {
                    Log.e("download", "Write failed due to lock exception" + ex);
                } catch (Exception ex) {
                    Log.e("download", "Write failed due to exception" + ex);
                }
            }
        }
        return true;
    }

    /**
     * Returns the matching rows as "tag||key||type||value" joined by "|||", in whatever order
     * SQLite yields, or "" when none match. With isEncrypted set, the caller's keys array is
     * encrypted in place, and encodeRow decrypts the key and the value for the output.
     */
    public String getValues(String tag, String[] keys, boolean isEncrypted)
    {
        if(isEncrypted){
            for(int i=0; i< keys.length; i++){
                try {
                    keys[i] = Crypto.encrypt(keys[i]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Three keys give "?,?,?," here, and the trailing comma is cut off when the query is
        // built.
        String keystr = "";
        for(int i=0;i<keys.length;i++){
            keystr += "?,";
        }

        SQLiteDatabase db = getReadableDb();

        // One placeholder per key, each key bound as its own parameter.
        String[] args = new String[keys.length + 1];
        args[0] = tag;
        System.arraycopy(keys, 0, args, 1, keys.length);
        Cursor cursor =
                db.rawQuery("SELECT tag,key,type,value FROM PersistentTable WHERE tag = ? and key in (" + (keystr.length() > 0? keystr.substring(0,keystr.length()-1) : keystr) + ") ",args);
        String retVal = "";

        if (cursor.moveToFirst()) {
            do {
                retVal += encodeRow(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), isEncrypted) + "|||";
            } while (cursor.moveToNext());

        }
        cursor.close();

        // Drops the final "|||" separator.
        if(!retVal.equals("")) retVal = retVal.substring(0,retVal.length()-3);
        return retVal;
    }

    /**
     * Returns every row of the tag in the same joined format, decrypting only the rows whose
     * is_encrypted flag is 1, so plain and encrypted rows can share a tag.
     */
    public String getAllValuesForTag(String tag){
        SQLiteDatabase db = getReadableDb();

        String retVal = "";
        Cursor cursor =
                db.rawQuery("SELECT tag,key,type,value,is_encrypted FROM PersistentTable WHERE tag = ? ",new String[] {tag});

        if (cursor.moveToFirst()) {
            do {
                boolean isEncrypted = false;
                if( cursor.getInt(4) == 1) isEncrypted = true;
                retVal += encodeRow(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), isEncrypted) + "|||";
            } while (cursor.moveToNext());

        }
        cursor.close();

        if(!retVal.equals("")) retVal = retVal.substring(0,retVal.length()-3);
        return retVal;
    }

    /**
     * Returns null when the row is missing, when decryption throws, or when the decrypted text
     * doesn't split on "##" into exactly two parts with the requested key first. For example, key
     * "coins" with a decrypted "coins##" plus the Base64 of "10" yields "10", while "other##..."
     * yields null.
     */
    public String getValue(String tag, String key, boolean isEncrypted) {
        String keyToQuery = key;
        //Encrypted rows are stored under the encrypted key
        try {
            if (isEncrypted) keyToQuery = Crypto.encrypt(key);
        } catch (Exception e) {
            e.printStackTrace();
        }

        SQLiteDatabase db = getReadableDb();
        Cursor cursor = db.rawQuery("SELECT value FROM PersistentTable WHERE tag = ? and key = ? "
                ,new String[] {tag , keyToQuery});
        String retVal = null;

        if (cursor.moveToFirst()) {
            if (isEncrypted) {
                try {
                    String retStr = Crypto.decrypt(cursor.getString(0));
                    String[] comboParts = retStr.split(SEPARATOR);
                    //Length check to see someone has tried to tamper with the string in the database..
                    if (comboParts.length == 2) {
                        //The stored key must match the requested key
                        if(comboParts[0].equals(key))
                        {
                            //decode the base 64 string to string
                            retVal = new String(Base64.decode(comboParts[1],Base64.DEFAULT));
                        }else{
                            Log.e("PERSISTENTDB", "Value seems to have been tampered with");
                        }
                    } else {
                        Log.e("PERSISTENTDB", "Value seems to have been tampered with");
                    }
                } catch (Exception ex) {
                    Log.e("PERSISTENTDB", "Error with persistent get internal " + ex);
                }
            } else {
                retVal = new String(Base64.decode(cursor.getString(0),Base64.DEFAULT));
            }
        }
        cursor.close();

        return retVal;
    }

    /**
     * Matches keys that begin with "prefix|" and reports each row under the part of its key
     * between the first and second "|", without decrypting. For example, stored "cfg|a" under
     * prefix "cfg" comes back as "tag||a||string||<base64>". Because matching uses LIKE, a "%" or
     * "_" in the prefix acts as a wildcard, and SQLite's LIKE ignores ASCII case.
     */
    public String getValuesByPrefix(String tag,String prefix){

        SQLiteDatabase db = getReadableDb();

        String retVal = "";
        Cursor cursor =
                db.rawQuery("SELECT tag,key,type,value FROM PersistentTable WHERE tag = ? and key like ? ",new String[] {tag,prefix+"|%"});

        if (cursor.moveToFirst()) {
            do {
                String keystr = cursor.getString(1);
                String[] extractors = keystr.split("\\|");
                String localKey = extractors[1];
                retVal += encodeRow(cursor.getString(0), localKey, cursor.getString(2), cursor.getString(3), false) + "|||";

            } while (cursor.moveToNext());

        }
        cursor.close();

        if(!retVal.equals("")) retVal = retVal.substring(0,retVal.length()-3);
        return retVal;

    }

    /**
     * Rebuilds a map written by setStringMap, decoding values as UTF-8, and returns null instead
     * of an empty map when no row matches. Subkeys that read back the same collapse into one
     * entry, and the last row wins.
     */
    public HashMap<String,String> getStringMap(String tag, String key){
        HashMap<String, String> returnVal = new HashMap<String, String>();
        String listOfKeys = getValuesByPrefix(tag,key);
        if(listOfKeys.equals(null) || listOfKeys.equals("")) return null;
        String[] rowArr = listOfKeys.split("\\|\\|\\|");
        for(int j=0; j< rowArr.length; j++){
            String[] rowVal = rowArr[j].split("\\|\\|");
            String cbKey = rowVal[1];
            String cbVal;
            try {
                cbVal =  new String(Base64.decode(rowVal[3],Base64.DEFAULT),"UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                cbVal = null;
            }
            returnVal.put(cbKey,cbVal);
        }
        return returnVal;
    }

    /**
     * Reads the row through getValues, which encrypts the key and decrypts the value when
     * isEncrypted is set. It then decodes whatever follows the last "##" into eight native-order
     * bytes. A missing row returns def, and a decoded value shorter than eight bytes makes getLong
     * throw.
     */
    public Long getLong(String tag, String key, boolean isEncrypted, long def){
        String rowBase64 = getValues(tag, new String[]{key}, isEncrypted);

        Long retLong = def;
        if(!rowBase64.equals("") && !rowBase64.equals(null)){
            String[] rowArr = rowBase64.split("\\|\\|"); //4 length array
            // An encrypted row's value reads "key##base64value"; only the part after "##" is decoded.
            String base64_value = isEncrypted ? rowArr[3].substring(rowArr[3].lastIndexOf(SEPARATOR) + SEPARATOR.length()) : rowArr[3];
            byte[] base64_decoded = Base64.decode(base64_value,Base64.DEFAULT);

            ByteBuffer longWrap = ByteBuffer.wrap(base64_decoded).order(ByteOrder.nativeOrder());
            retLong = longWrap.getLong();
        }
        return retLong;
    }

    /**
     * Takes the same path as getLong but reads four bytes, and a row that doesn't split into four
     * fields also gives def.
     */
    public int getInt(String tag, String key, boolean isEncrypted, int def){
        String rowBase64 = getValues(tag, new String[]{key}, isEncrypted);
        int retInt = def;
        if(!rowBase64.equals("") && !rowBase64.equals(null)){
            String[] rowArr = rowBase64.split("\\|\\|"); //4 length array
            if (rowArr.length == 4) {
                String base64_value = isEncrypted ? rowArr[3].substring(rowArr[3].lastIndexOf(SEPARATOR) + SEPARATOR.length()) : rowArr[3];
                byte[] base64_decoded = Base64.decode(base64_value, Base64.DEFAULT);

                ByteBuffer intWrap = ByteBuffer.wrap(base64_decoded).order(ByteOrder.nativeOrder());
                retInt = intWrap.getInt();
            }
        }
        return retInt;
    }

    /**
     * The read and the write run inside one transaction on the write handle, so the new value is
     * committed as one step. A missing row, or a stored value equal to def, counts as 0, and the
     * result never goes below 0. For example, stored 5 with n 3 gives 2, and with n 8 gives 0.
     */
    public Long decrementLong(String tag, String key, boolean isEncrypted, long n, long def){
        SQLiteDatabase writableDb = getWritableDb();
        writableDb.beginTransaction();
        try {
            Long current = getLong(tag, key, isEncrypted, def);
            if(current == def) current = 0l;
            if (current - n < 0) current = 0l;
            else current -= n;
            setLong(key, current, tag, isEncrypted);
            Log.d("download", "decremented value by n:" + current);
            writableDb.setTransactionSuccessful();
            return current;
        } finally {
            writableDb.endTransaction();
        }
    }

    /**
     * Uses the same rules as decrementLong without the floor at zero, so with def 0 and no row, n
     * 4 stores and returns 4. Sums past Long.MAX_VALUE wrap, as Java long arithmetic does.
     */
    public Long incrementLong(String tag, String key, boolean isEncrypted, long n, long def){
        SQLiteDatabase writableDb = getWritableDb();
        writableDb.beginTransaction();
        try {
            Long current = getLong(tag, key, isEncrypted, def);
            Log.d("download", "current value:" + current);
            if(current == def) current = 0l;
            current += n;
            setLong(key, current, tag, isEncrypted);
            Log.d("download", "incremented value by n:" + current);
            writableDb.setTransactionSuccessful();
            return current;
        } finally {
            writableDb.endTransaction();
        }
    }

    /**
     * Behaves as incrementLong with n fixed at 1.
     */
    public Long incrementByOne(String tag, String key, boolean isEncrypted, long def){
        SQLiteDatabase writableDb = getWritableDb();
        writableDb.beginTransaction();
        try {
            Long current = getLong(tag, key, isEncrypted, def);
            Log.d("download", "current value:" + current);
            if(current == def) current = 0l;
            current+=1;
            setLong(key, current, tag, isEncrypted);
            Log.d("download", "incremented value:" + current);
            writableDb.setTransactionSuccessful();
            return current;
        } finally {
            writableDb.endTransaction();
        }
    }

    /**
     * True when a row exists for the tag and the key, which is encrypted first when isEncrypted is
     * set, whatever the row's is_encrypted flag says.
     */
    public boolean containsKey(String tag, String key, boolean isEncrypted){
        if(isEncrypted){
            try {
                key = Crypto.encrypt(key);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        SQLiteDatabase db = getReadableDb();
        Cursor cursor = db.rawQuery("SELECT * FROM PersistentTable WHERE tag = ? and key = ? "
                ,new String[] {tag , key});
        boolean result = cursor.moveToFirst();
        cursor.close();

        return result;
    }

    /**
     * Unlike containsKey, the row's is_encrypted flag must also match, so a call with the wrong
     * flag deletes nothing.
     */
    public void removeKey(String tag, String key, boolean isEncrypted){
        if(isEncrypted){
            try {
                key = Crypto.encrypt(key);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        getWritableDb().delete("PersistentTable","tag=? and key =? and is_encrypted="+toFlag(isEncrypted),new String[] {tag,key});
    }

    /**
     * Deletes every row of the tag, plain and encrypted alike.
     */
    public void removeTag(String tag){
        getWritableDb().delete("PersistentTable","tag=?",new String[] {tag});
    }

    /**
     * Deletes every row whose key begins with "namespace|", using the same LIKE matching as
     * getValuesByPrefix. Any exception is logged and not rethrown.
     */
    public void removeMap(String tag,String namespace)
    {
        try
        {
            SQLiteDatabase db = getWritableDb();
            String likeStr = namespace+"|%";
            db.execSQL("DELETE FROM PersistentTable WHERE tag = ? and key like ?;", new Object[] {tag, likeStr});
        }
        catch(Exception ex){
            ex.printStackTrace();
            Log.d("deletemap excep", tag+" "+namespace+" "+ex.getMessage());
        }
    }

    /**
     * Deletes the one row written by setStringMapValue for this key and subkey. Unlike removeMap,
     * it lets exceptions propagate.
     */
    public void removeMapValue(String tag, String key, String subkey)
    {
        SQLiteDatabase db = getWritableDb();
        String mergedKey = key+"|"+subkey;
        db.execSQL("DELETE FROM PersistentTable WHERE tag = ? and key = ?;", new Object[] {tag, mergedKey});
    }

    /**
     * Callers split this on "||" and expect four fields, which holds while the tag and key contain
     * no "||". With isEncrypted set, the key and the value are decrypted, so the value reads
     * "key##base64". If decryption throws, the undecrypted row is returned.
     */
    public String encodeRow(String tag, String key, String type, String value, boolean isEncrypted){
        String row = tag+"||"+key+"||"+type+"||"+value;
        if(isEncrypted){
            try {
                row = tag+"||"+Crypto.decrypt(key)+"||"+type+"||"+Crypto.decrypt(value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return row;
    }


    public int toFlag(boolean x){
        if(x) return 1;
        else return 0;
    }

    /**
     * Closes both cached handles and sets them back to null, so later calls open the database
     * again.
     */
    public void close(){
        if (writableDb != null){
            writableDb.close();
            writableDb = null;
        }
        if (readableDb != null){
            readableDb.close();
            readableDb = null;
        }
    }
}
