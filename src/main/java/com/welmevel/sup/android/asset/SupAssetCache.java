/*
 * Keeps an in-memory index of cached assets keyed by full URL, plus a second index keyed by what
 * utils.getUrlWithoutParameters returns for that URL. Only the first index is saved, as JSON in
 * user preferences. The constructor loads it, add and remove mark the cache dirty, and save writes
 * only when dirty. The base-URL index is rebuilt from the full-URL keys on each load, so two URLs
 * with the same base map to whichever entry was put last.
 */
package com.welmevel.sup.android.asset;

import com.welmevel.sup.android.SupLogger;
import com.welmevel.sup.android.SupMainActivity;
import com.welmevel.sup.android.SupUserPreferences;
import com.welmevel.sup.android.SupUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SupAssetCache {

    private static final String DEBUG_TAG = SupAssetCache.class.getName();
    private static final String ASSET_CACHE_DB_KEY = "asset_cache_db";

    private final ConcurrentHashMap<String, CacheEntry> cacheEntries = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, CacheEntry> cacheEntriesBaseURL = new ConcurrentHashMap<>();
    /**
     * Set by add and remove, cleared by save and load, so save can skip writing when nothing
     * changed.
     */
    private boolean dirty = false;

    /**
     * The anonymous TypeToken subclass keeps the generic Map<String, CacheEntry> type so Gson can
     * rebuild the entries.
     */
    private static final Type CACHE_TYPE = new TypeToken<Map<String, CacheEntry>>() {
    }.getType();
    private static final Gson GSON = new Gson();

    private final SupMainActivity activity;
    private final SupUserPreferences userPreferences;
    private final SupLogger logger;
    private final SupUtils utils;

    public SupAssetCache(SupMainActivity activity, SupUserPreferences userPreferences, SupLogger logger, SupUtils utils) {
        this.activity = activity;
        this.userPreferences = userPreferences;
        this.logger = logger;
        this.utils = utils;
        load();
    }

    public void add(String url, CacheEntry entry) {
        cacheEntries.put(url, entry);
        // Both maps must change together, or getByBaseURL falls out of step with containsURL.
        cacheEntriesBaseURL.put(utils.getUrlWithoutParameters(activity, url), entry);
        dirty = true;
    }

    public void remove(String url) {
        cacheEntries.remove(url);
        cacheEntriesBaseURL.remove(utils.getUrlWithoutParameters(activity, url));
        dirty = true;
    }

    public CacheEntry get(String url) {
        return cacheEntries.get(url);
    }

    public CacheEntry getByBaseURL(String url) {
        return cacheEntriesBaseURL.get(utils.getUrlWithoutParameters(activity, url));
    }

    public boolean containsURL(String url) {
        return cacheEntries.containsKey(url);
    }

    public int size() {
        return cacheEntries.size();
    }

    public void save() {
        if (!dirty) {
            return;
        }
        String cacheJson = GSON.toJson(cacheEntries);
        userPreferences.setString(ASSET_CACHE_DB_KEY, cacheJson);
        logger.i(DEBUG_TAG, "Asset DB saved");
        dirty = false;
    }

    public void load() {
        String json = userPreferences.getString(ASSET_CACHE_DB_KEY);
        try {
            // Clearing first means a stored value that can't be read leaves an empty cache; if the
            // stored string is null, Gson returns null and the map stays empty.
            cacheEntries.clear();
            Map<String, CacheEntry> entries = GSON.fromJson(json, CACHE_TYPE);
            if (entries != null) {
                cacheEntries.putAll(entries);
            }
        } catch (Exception e) {
            // Any parse error is logged, and the cache starts empty instead of failing
            // construction.
            logger.e(DEBUG_TAG, "couldn't read asset cache: ", e);
            cacheEntries.clear();
        }

        for (Map.Entry<String, CacheEntry> entry : cacheEntries.entrySet()) {
            cacheEntriesBaseURL.put(utils.getUrlWithoutParameters(activity, entry.getKey()), entry.getValue());
        }

        // The state just loaded matches storage, so nothing needs saving.
        dirty = false;
    }
}
