/*
 * Helper methods for the app's Android screens. They convert string maps to and from JSON text,
 * hash text to hex with SHA-1 or MD5, and rewrite URLs: dropping the query, appending form-escaped
 * parameters, deriving a cookie domain, or reducing a host to a site label. They also parse cookie
 * headers and read device facts such as free memory, processor count, network type and whether the
 * app is debuggable. The only state kept is the logger passed to the constructor. sendApiRequest
 * chains several helpers: it form-encodes a map, Base64- and URL-encodes the result, signs it with
 * SHA1 and sends it from a new thread.
 */
package com.welmevel.sup.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Base64;
import android.webkit.CookieManager;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.net.UrlEscapers;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.io.File;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.StreamSupport;

import org.json.JSONException;
import org.json.JSONObject;

public class SupUtils {
    private static final String DEBUG_TAG = SupUtils.class.getName();

    /**
     * Receives the info messages written by printMap and sendApiRequest.
     */
    private final SupLogger logger;

    public SupUtils(SupLogger _logger) {
        logger = _logger;
    }

    /**
     * the result is not fully JSON compliant
     * strings are enclosed between single quotes and each string is followed
     * by a comma, even the last one
     */
    public String mapToJson(Map<String, String> map) {
        StringBuilder sb = new StringBuilder();

        sb.append("{");

        // Entries follow the map's own iteration order; a single entry a=1 yields {'a': '1',}.
        for (String key : map.keySet()) {
            sb.append("'").append(key).append("': '").append(map.get(key)).append("',");
        }

        sb.append("}");

        return sb.toString();
    }

    /**
     * in this case the result is JSON compliant
     */
    public String mapToJsonString(Map<String, String> map) {
        StringBuilder sb = new StringBuilder();

        sb.append("{");
        int size = map.size();
        int i = 0;
        // The comma is left out only after the entry at position size - 1, so the output has no
        // trailing comma. Keys and values are quoted and escaped, and a null value is written as
        // the text null inside quotes.
        for (String key : map.keySet()) {
            sb.append(JSONObject.quote(key)).append(": ").append(JSONObject.quote(String.valueOf(map.get(key))));
            if (i != (size - 1)) {
                sb.append(",");
            }
            i++;
        }

        sb.append("}");

        return sb.toString();
    }


    /**
     * Parses the text as one JSON object and copies its top-level entries, so a malformed text or
     * a top-level array throws JSONException. With the flag set, nested objects, arrays and JSON
     * null (JSONObject.NULL) are dropped: {"a":1,"b":{}} gives {a=1}. The HashMap does not keep
     * key order.
     */
    public Map<String, Object> jsonStringToMap(String jsonString, boolean stringBooleanNumberOnly) throws JSONException {
        Map<String, Object> retMap = new HashMap<>();
        JSONObject json = new JSONObject(jsonString);
        Iterator<String> iter = json.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            Object valueObject = json.get(key);
            if (stringBooleanNumberOnly && !(valueObject instanceof String || valueObject instanceof Boolean || valueObject instanceof Number)) {
                /* custom data must not contain objects */
                //TODO: recursive transformation to jsonString? (e.g. objects)
                continue;
            }
            retMap.put(key, valueObject);
        }
        return retMap;
    }

    /**
     * Expects each entry to be an object with "type" and "value", for example
     * {"name":{"type":"sl","value":"Bob"}}. That example yields meta {name=Bob} and custom
     * {name={type=singleline, value=Bob}}, both stored under retMap. The top-level flag key
     * hasArbitraryTypes is skipped.
     */
    public Map<String, Object> customFieldsJsonStringToMap(String jsonString, boolean stringBooleanNumberOnly) throws JSONException {
        Map<String, Object> retMap = new HashMap<>();
        Map<String, Object> meta = new HashMap<>();
        Map<String, Map<String, String>> custom = new HashMap<>();
        JSONObject json = new JSONObject(jsonString);
        Iterator<String> iter = json.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            if (Objects.equals(key, "hasArbitraryTypes")) continue;
            // Every other entry must be a JSON object, or this cast throws ClassCastException.
            JSONObject valueObject = (JSONObject) json.get(key);
            Object value = valueObject.get("value");
            // An entry rejected here is left out of both meta and custom.
            if (stringBooleanNumberOnly && !(value instanceof String || value instanceof Boolean || value instanceof Number)) {
                /* custom data must not contain objects */
                //TODO: recursive transformation to jsonString? (e.g. objects)
                continue;
            }
            meta.put(key, value);
            String type = convertShortTypeToLongType(valueObject.getString("type"));
            custom.put(key, getCustomIssueFieldMap(type, valueObject.getString("value")));
        }
        retMap.put("meta", meta);
        retMap.put("custom", custom);
        return retMap;
    }

    /**
     * Turns the short codes n, sl and b into number, singleline and boolean; any other code is
     * returned unchanged.
     */
    private static String convertShortTypeToLongType(String type) {
        switch (type) {
            case "n":
                type = "number";
                break;
            case "sl":
                type = "singleline";
                break;
            case "b":
                type = "boolean";
        }
        return type;
    }

    public Map<String, String> getCustomIssueFieldMap(String type, String value) {
        Map<String, String> retMap = new HashMap<>();
        retMap.put("type", type);
        retMap.put("value", value);
        return retMap;
    }

    /**
     * Builds one info message: a line holding a dot, a banner with the name, one key: value line
     * per entry, then a closing row of asterisks.
     */
    public void printMap(Map<String, String> map, String name) {
        StringBuilder info = new StringBuilder();
        info.append('.');
        info.append('\n');
        info.append("******" + name + "******" + '\n');
        for (String key : map.keySet()) {
            String value = map.get(key);
            info.append(key).append(": ").append(value).append('\n');
        }
        info.append("*******************************");
        logger.i(DEBUG_TAG, info.toString());
    }

    /**
     * Writes each byte as two lowercase hex digits, high nibble first; the do-while runs exactly
     * twice per byte. For 0xAF (-81) the masks give 10 then 15, so "af" is appended.
     */
    private String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (byte b : data) {
            int halfbyte = (b >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
                halfbyte = b & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }

    /**
     * ISO-8859-1 turns each char into one byte, and chars above U+00FF become '?' before hashing;
     * the result is 40 lowercase hex digits.
     */
    public String SHA1(String text) throws NoSuchAlgorithmException {
        MessageDigest md;
        md = MessageDigest.getInstance("SHA-1");
        byte[] sha1hash;
        byte[] textBytes = text.getBytes(StandardCharsets.ISO_8859_1);
        md.update(textBytes, 0, textBytes.length);
        sha1hash = md.digest();
        return convertToHex(sha1hash);
    }

    /**
     * The request runs on a new thread, so the caller never blocks. Any failure, such as a
     * malformed base URL or a null value in data, goes to activity.recordException instead of
     * being thrown.
     */
    public void sendApiRequest(final SupMainActivity activity, final String action, final Map<String, String> data) {
        new Thread(new Runnable() {
            // These fields shadow the method parameters; init fills them before start, and run
            // reads only these.
            String action = null;
            Map<String, String> data = null;

            @Override
            public void run() {
                try {
                    URL gameURL = new URL(activity.getBaseURL());

                    String gamePath = gameURL.getPath();
                    if (gamePath != null && gamePath.length() > 0) {
                        // Removes the last path segment, so "/game/index.html" becomes "/game"
                        // and "/index.html" or "/" becomes "".
                        int indexLastSlash = gamePath.lastIndexOf("/");
                        if (indexLastSlash >= 0) {
                            gamePath = gamePath.substring(0, indexLastSlash);
                        }
                    }
                    String gameDomain = gameURL.getProtocol() + "://" + gameURL.getAuthority() + gamePath + "/";

                    StringBuilder sb = new StringBuilder();
                    int i = 0;
                    // Keys are written as given and only values are URL-encoded, joined with '&'
                    // in the map's iteration order.
                    for (String key : data.keySet()) {
                        String val = data.get(key);
                        if (i > 0) {
                            sb.append("&");
                        }
                        //TODO maybe not escape value
                        sb.append(String.format("%s=%s", key, URLEncoder.encode(val, "UTF-8")));
                        i++;
                    }

                    String decodedData = sb.toString();

                    // NO_WRAP keeps the Base64 text on one line. The second URL-encoding escapes
                    // its '+', '/' and '=' characters so they survive as a query value.
                    String encodedData = URLEncoder.encode(Base64.encodeToString(decodedData.getBytes(), Base64.NO_WRAP), "UTF-8");

                    final String privateKey = "open";

                    // The signed string is the key, the action and the URL-encoded data,
                    // concatenated with no separators.
                    String hash = SHA1(privateKey + action + encodedData);

                    String paramsString = "&data=" + encodedData + "&hash=" + hash;

                    // The action is inserted into the query unescaped.
                    String urlString = gameDomain + "index.php?eID=api&key=" + privateKey + "&action=" + action + paramsString;

                    logger.i(DEBUG_TAG, "WELMEVEL_API_REQUEST_START OOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOO");

                    URL url = new URL(urlString);
                    // The Firebase Performance wrapper records timing for this connection.
                    HttpURLConnection con = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

                    con.setRequestMethod("POST");
                    // Sends along the cookies the WebView's CookieManager holds for the base URL.
                    String gameCookie = CookieManager.getInstance().getCookie(activity.getBaseURL());
                    con.addRequestProperty("Cookie", gameCookie);
                    con.setDoOutput(true);
                    con.setDoInput(true);

                    logger.i(DEBUG_TAG, "WELMEVEL_API url: " + urlString);
                    logger.i(DEBUG_TAG, "WELMEVEL_API decodedData: " + decodedData);
                    // getResponseCode is what sends the request and waits for the reply. All
                    // parameters travel in the URL, no body is written, and the response body is
                    // not read.
                    logger.i(DEBUG_TAG, "WELMEVEL_API response code: " + con.getResponseCode() + "(" + con.getResponseMessage() + ")");
                    con.disconnect();

                    logger.i(DEBUG_TAG, "WELMEVEL_API_REQUEST_END OOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOO");
                } catch (Exception e) {
                    activity.recordException("send api request exception ", e);
                }
            }

            Runnable init(String _action, Map<String, String> _data) {
                action = _action;
                data = _data;
                return this;
            }
        }.init(action, data)).start();
    }


    /**
     * Returns the system's currently available RAM (MemoryInfo.availMem) in whole mebibytes,
     * truncated by integer division: 1,610,612,736 bytes gives 1536.
     */
    public long getMaxMemoryAvailable(Activity activity) {
        ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);

        // the information we will be retrieving
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();

        // get mem info
        activityManager.getMemoryInfo(info);

        // available memory
        return info.availMem / 1024 / 1024;
    }

    /**
     * A directory holding cpu0 to cpu7 plus entries such as cpufreq and online counts 8.
     */
    public int getProcessorCount(final SupMainActivity activity) {
        try {
            // Counts the entries named cpu0, cpu1, ... If the directory cannot be read, listFiles
            // returns null, and the fallback is the runtime processor count.
            return Objects.requireNonNull(new File("/sys/devices/system/cpu/").listFiles(file -> Pattern.matches("cpu[0-9]+", file.getName()))).length;
        } catch (Exception e) {
            activity.recordException(e);
            return Runtime.getRuntime().availableProcessors();
        }
    }

    public String getUrlWithoutParameters(SupMainActivity activity, String originalUrl) {
        try {
            URI originalUri = new URI(originalUrl);
            URI trimmedUri = new URI(originalUri.getScheme(), originalUri.getAuthority(), originalUri.getPath(), null, originalUri.getFragment());
            return trimmedUri.toString();
        } catch (URISyntaxException e) {
            activity.recordException(e);
            return originalUrl;
        }
    }

    public String getCookieDomain(String url) {
        if (Strings.isNullOrEmpty(url)) {
            return url;
        }
        try {
            URL urlObj = new URL(url);
            String host = urlObj.getHost();
            String[] parts = host.split("\\.");
            if (parts.length == 2) {
                url = url.replaceFirst(host, "." + host);
            } else if (parts.length == 3) {
                url = url.replaceFirst(Pattern.quote(host), host.substring(parts[0].length()));
            }
        } catch (MalformedURLException e) {
            return url;
        }
        return url;
    }

    /**
     * Returns 32 uppercase hex digits, unlike the lowercase output of SHA1. %02X formats a byte as
     * unsigned, so -1 becomes FF.
     */
    public String getMd5(String password) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            StringBuilder passwordMd5 = new StringBuilder();
            for (byte b : md.digest(password.getBytes())) {
                passwordMd5.append(String.format("%02X", b));
            }
            return passwordMd5.toString();
        } catch (NoSuchAlgorithmException e) {
            // MD5 should be available on all android versions
            throw new IllegalStateException("md5 is not supported");
        }
    }

    /**
     * Calls addQueryParameter once per entry in the map's iteration order, so existing parameters
     * are kept and a name already present is added again.
     */
    public String addQueryParameters(String urlString, Map<String, String> params) throws URISyntaxException {
        for (Map.Entry<String, String> paramEntry : params.entrySet()) {
            urlString = addQueryParameter(urlString, paramEntry.getKey(), paramEntry.getValue());
        }
        return urlString;
    }

    public String addQueryParameter(String urlString, String name, String value) throws URISyntaxException {
        URI originalUri = new URI(urlString);
        String query = originalUri.getRawQuery();
        // The query is kept as it is encoded, and the name and value are escaped, so '&', '=' and
        // '+' in them stay part of the value.
        String parameter = UrlEscapers.urlFormParameterEscaper().escape(name) + "=" + UrlEscapers.urlFormParameterEscaper().escape(value);
        if (query != null && !query.isEmpty()) {
            query += "&" + parameter;
        } else {
            query = parameter;
        }
        String path = originalUri.getRawPath();
        if (path.isEmpty()) {
            path = "/";
        }
        Uri newUri = Uri.parse(urlString).buildUpon().encodedPath(path).encodedQuery(query).build();
        return newUri.toString();
    }

    /**
     * Reads FLAG_DEBUGGABLE from the app's own package info; returns false if the package cannot
     * be found.
     */
    public boolean isDebuggable(Context appContext) {
        PackageManager packageManager = appContext.getPackageManager();
        try {
            ApplicationInfo appInfo = packageManager.getApplicationInfo(appContext.getPackageName(), 0);
            return (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Splits a header such as "a=1; b=2" at ';' and keeps the name and value of the first cookie
     * parsed from each piece. A repeated name overwrites the earlier value. HttpCookie.parse
     * throws IllegalArgumentException for a piece without '=', and it is not caught here.
     */
    public Map<String, String> getCookieMap(String cookies) {
        Map<String, String> cookiesMap = new HashMap<>();
        String[] cookiesArray = cookies.split(";");
        for (String cookie : cookiesArray) {
            List<HttpCookie> cookieList = HttpCookie.parse(cookie);
            if (cookieList != null && cookieList.size() > 0) {
                cookiesMap.put(cookieList.get(0).getName(), cookieList.get(0).getValue());
            }
        }
        return cookiesMap;
    }

    /**
     * A null array gives an empty result. An element that is an object, an array or JSON null
     * makes getAsString throw.
     */
    public String[] jsonArrayToStringArray(final JsonArray jsonArray) {
        if (jsonArray == null) {
            return new String[0];
        }
        return StreamSupport.stream(jsonArray.spliterator(), false)
                .map(JsonElement::getAsString)
                .toArray(String[]::new);
    }

    /**
     * Unlike String.valueOf, null stays null rather than becoming the text "null".
     */
    public String stringValueOf(Object object) {
        if (object == null) {
            return null;
        }
        return object.toString();
    }

    /**
     * Returns a type name such as WIFI or MOBILE, or "not-available" when there is no connectivity
     * service or no active network.
     */
    public String getActiveNetworkType(Context applicationContext) {
        ConnectivityManager cm = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm != null ? cm.getActiveNetworkInfo() : null;
        return activeNetwork != null ? activeNetwork.getTypeName() : "not-available";
    }

    /**
     * Replaces every plain-text occurrence anywhere in the URL, not only in the host; a null or
     * empty argument leaves the URL unchanged.
     */
    public String replaceDomainName(String url, String pattern, String replacement) {
        if (Strings.isNullOrEmpty(url) || Strings.isNullOrEmpty(pattern) || Strings.isNullOrEmpty(replacement)) {
            return url;
        }
        return url.replace(pattern, replacement);
    }

    /**
     * URI.create throws IllegalArgumentException for a malformed string, and it is not caught
     * here.
     */
    public String buildGameHost(String urlString) {
        if (urlString == null) {
            return null;
        }
        URI uri = URI.create(urlString);
        return buildGameHost(uri);
    }

    public String buildGameHost(URI uri) {
        String host = uri.getHost();
        if (host == null) {
            return null;
        }
        String[] split = host.split("\\.");
        boolean isIP = split.length == 4;
        if (isIP) {
            for (String part : split) {
                try {
                    int intPart = Integer.parseInt(part);
                    if (intPart < 0 || intPart > 255) {
                        isIP = false;
                        break;
                    }
                } catch (NumberFormatException e) {
                    isIP = false;
                    break;
                }
            }
        }
        if (isIP) {
            // Joining the parts back with dots returns the host unchanged.
            return Joiner.on(".").join(split);
        }

        if (split.length == 0) {
            return null;
        }
        if (split.length == 1) {
            return split[0];
        }

        return split[split.length - 2];
    }

    /**
     * Guava's fragment escaper leaves characters allowed in a URL fragment, such as '/', '?', '&'
     * and '=', as they are and percent-encodes others, such as a space to %20.
     */
    public String URLEncoder(final String input) {
        return UrlEscapers.urlFragmentEscaper().escape(input);
    }

}
