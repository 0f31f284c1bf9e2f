/*
 * Routes each request by method and path. A GET returns the file at that path under the files
 * folder, or 404. Any other method must carry a JSON body, which handle passes to config,
 * recordNotifications, upload or download by path; the returned JSON is the answer, and any
 * exception becomes a 400 whose body is the exception text. The server starts in the constructor
 * and runs until stop. config sorts bundles and variants through TreeMap and TreeSet, so each
 * bundle's variant, size and hash lists share one order, and it takes the bundle URL from the
 * request's Host header. Stored databases and notification logs are shared by server threads and
 * are written inside synchronized methods.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the game's back end: a small HTTP server on this machine, at the app's endpoint.
 * It serves the remote config (rows encrypted for the app's Decryptor, one set per asset bundle
 * found under files/bundles/Android/<variant>/, with sizes and MD5 hashes computed from those
 * files), the bundle files and images, stores notification logs and one gzipped PersistentDB per
 * mm id, and hands that back.
 */
public class GameBackEnd {
    public static final int CONFIG_VERSION = 2;

    private final File files;
    private final HttpServer server;
    private final Map<String, String> pdbByMmId = new HashMap<>();
    /** Every notification log entry kept, in order, and the number of uploads answered. */
    public final List<JSONObject> notificationLogs = new ArrayList<>();
    public int notificationUploads;

    /**
     * Serves at the port of endpoint (for example http://127.0.0.1:18080) from the folder files.
     */
    public GameBackEnd(String endpoint, File files) throws IOException {
        this.files = files;
        URI uri = URI.create(endpoint);
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (exchange.getRequestMethod().equals("GET")) {
                File file = new File(files, path);
                if (!file.isFile()) {
                    send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, Files.readAllBytes(file.toPath()));
                }
                return;
            }
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject answer;
            switch (path) {
                case "/mmaadhar/getComaConfig":
                    answer = config("http://" + exchange.getRequestHeaders().getFirst("Host") + "/bundles/");
                    break;
                case "/mmaadhar/recordNotifications":
                    answer = recordNotifications(request);
                    break;
                case "/dbGodsView/upload":
                    answer = upload(request);
                    break;
                case "/dbGodsView/prepareAssetBundlesForDownload":
                    answer = download(request);
                    break;
                default:
                    send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
                    return;
            }
            send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(exchange, 400, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * One asset_bundle_url, variants_android, size_in_bytes_android and hash_android row per
     * bundle; the lists are in the same variant order.
     */
    private JSONObject config(String bundleBaseUrl) throws Exception {
        TreeMap<String, TreeSet<String>> variantsByBundle = new TreeMap<>();
        File android = new File(files, "bundles/Android");
        for (File variant : android.listFiles(File::isDirectory)) {
            for (String bundle : variant.list()) {
                variantsByBundle.computeIfAbsent(bundle, b -> new TreeSet<>()).add(variant.getName());
            }
        }
        JSONArray rows = new JSONArray();
        for (Map.Entry<String, TreeSet<String>> bundle : variantsByBundle.entrySet()) {
            List<String> sizes = new ArrayList<>();
            List<String> hashes = new ArrayList<>();
            for (String variant : bundle.getValue()) {
                byte[] data = Files.readAllBytes(new File(android, variant + "/" + bundle.getKey()).toPath());
                sizes.add(Long.toString(data.length));
                StringBuilder hex = new StringBuilder();
                for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                    hex.append(String.format("%02x", b));
                }
                hashes.add(hex.toString());
            }
            rows.put(row(bundle.getKey(), "asset_bundle_url", "url", bundleBaseUrl));
            rows.put(row(bundle.getKey(), "variants_android", "string", "[" + String.join(";", bundle.getValue()) + "]"));
            rows.put(row(bundle.getKey(), "size_in_bytes_android", "string", "[" + String.join(";", sizes) + "]"));
            rows.put(row(bundle.getKey(), "hash_android", "string", "[" + String.join(";", hashes) + "]"));
        }
        return new JSONObject().put("config_version", CONFIG_VERSION).put("config", rows);
    }

    public static JSONObject row(String tag, String key, String type, String value) throws Exception {
        return new JSONObject().put("tag", tag).put("key", key).put("type", type)
                .put("default_value", encryptForDecryptor(value, key));
    }

    /**
     * The counterpart of the app's Decryptor: AES/CBC under SHA-256(key)[0..16) with a random IV
     * in front, Base64, then Base64 of that text as the row's default_value.
     */
    public static String encryptForDecryptor(String value, String key) throws Exception {
        byte[] aesKey = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), 16);
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));
        byte[] sealed = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        byte[] ivAndSealed = Arrays.copyOf(iv, 16 + sealed.length);
        System.arraycopy(sealed, 0, ivAndSealed, 16, sealed.length);
        String text = Base64.getEncoder().encodeToString(ivAndSealed);
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Logs are kept only when they name the player they come from.
     */
    private synchronized JSONObject recordNotifications(JSONObject request) throws JSONException {
        notificationUploads++;
        if (!request.has("mm_id")) {
            return new JSONObject().put("success", false);
        }
        JSONArray logs = request.getJSONArray("notification_data");
        for (int i = 0; i < logs.length(); i++) {
            notificationLogs.add(logs.getJSONObject(i));
        }
        return new JSONObject().put("success", true);
    }

    private synchronized JSONObject upload(JSONObject request) throws JSONException {
        if (!request.has("mmid")) {
            return new JSONObject().put("success", false);
        }
        pdbByMmId.put(request.getString("mmid"), request.getString("data"));
        return new JSONObject().put("success", true);
    }

    private synchronized JSONObject download(JSONObject request) throws JSONException {
        String data = pdbByMmId.get(request.optString("mmid"));
        if (data == null) {
            return new JSONObject().put("success", false);
        }
        return new JSONObject().put("success", true).put("data", data);
    }

    public synchronized boolean hasPdb(String mmId) {
        return pdbByMmId.containsKey(mmId);
    }
}
