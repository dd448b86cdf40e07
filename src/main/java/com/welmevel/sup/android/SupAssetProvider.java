/*
 * Serves WebView resource requests from two sources. load first tries URLs matching the asset
 * patterns against files bundled in the app's assets. It then takes URLs matching the cacheable
 * patterns: it serves a fresh copy from the cache directory, or downloads the resource. A download
 * is returned as a TeeInputStream over the network stream and an output stream to a cache file
 * named by the URL's MD5, and closing that file registers a CacheEntry in SupAssetCache with the
 * max age taken from Cache-Control. Entries expire by file modification time.
 */
package com.welmevel.sup.android;

import android.content.res.AssetManager;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.welmevel.sup.android.asset.CacheEntry;
import com.welmevel.sup.android.asset.SupAssetCache;
import com.welmevel.sup.android.asset.TeeInputStream;
import com.google.common.io.Closeables;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SupAssetProvider {

	private static final String DEBUG_TAG = SupAssetProvider.class.getName();
	private static final String RESPONSE_OK = "OK";
	/**
	 * Captures the seconds of a Cache-Control max-age directive, e.g. "public, max-age=3600"
	 * yields 3600.
	 */
	private static final Pattern MAX_AGE_PATTERN = Pattern.compile("max-age=(\\d+)");

	/**
	 * Anchored at both ends and allowing zero digits, so it accepts an all-digit name or an empty
	 * one.
	 */
	private static final Pattern INVALIDATION_KEY_PATTERN = Pattern.compile("^[0-9]*$");

	/**
	 * Matches an alphanumeric dot segment followed by the final extension, capturing the
	 * extension, e.g. ".3f2a1b.js" in "app.3f2a1b.js".
	 */
	private static final Pattern HASHED_FILE_NAME_PATTERN = Pattern.compile("\\.[a-zA-Z0-9]+(\\.[^.]+)$");

	/**
	 * 86,400,000 ms, the fallback max age when the server sends no max-age.
	 */
	private static final long DAY_MILLISECONDS = TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS);

	private final SupMainActivity activity;
	private final Pattern[] assetPatterns;
	private final Pattern[] cacheablePatterns;
	private final File cacheDir;
	private final SupAssetCache supAssetCache;
	private final SupLogger logger;
	private final SupUtils utils;
	/**
	 * When true, bundled asset paths have a hash segment stripped before lookup.
	 */
	private final Boolean assetExtractFileHash;

	public SupAssetProvider(final SupMainActivity activity, final SupResourceProvider resourceProvider, SupUserPreferences supUserPreferences, SupLogger logger, SupUtils utils) {
		this.activity = activity;
		this.cacheDir = activity.getCacheDir();
		this.logger = logger;
		this.utils = utils;

		// Patterns are compiled once here. load uses matches(), so each pattern must cover the
		// whole URL, and asset patterns need at least one capture group.
		final String[] assetPatterns = resourceProvider.getAssetPatterns();
		this.assetPatterns = new Pattern[assetPatterns.length];
		for (int i = 0; i < assetPatterns.length; i++) {
			this.assetPatterns[i] = Pattern.compile(assetPatterns[i]);
		}

		final String[] cacheablePatterns = resourceProvider.getCacheablePatterns();
		this.cacheablePatterns = new Pattern[cacheablePatterns.length];
		for (int i = 0; i < cacheablePatterns.length; i++) {
			this.cacheablePatterns[i] = Pattern.compile(cacheablePatterns[i]);
		}
		this.assetExtractFileHash = resourceProvider.shouldAssetProviderExtractFileHash();
		supAssetCache = new SupAssetCache(activity, supUserPreferences, logger, utils);
	}

	public void saveDB() {
		supAssetCache.save();
	}

	public void register(final String url, final long maxAge) {
		// The invalidation key and MIME type are both derived from the URL itself; maxAge is in
		// milliseconds, as saveToFile passes it.
		final String invalidationKey = getInvalidationKey(Uri.parse(url));
		final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
		final CacheEntry entry = new CacheEntry(url, invalidationKey, mimeType, maxAge);
		supAssetCache.add(url, entry);
	}

	public WebResourceResponse load(final WebResourceRequest request) {

		Uri url = request.getUrl();

		final String stringUrl = url.toString();

		// Bundled assets take priority: a matching URL whose asset opens is returned at once, and
		// if opening fails the loop tries the next pattern and then the cacheable ones.
		for (Pattern pattern : assetPatterns) {
			final Matcher urlMatcher = pattern.matcher(stringUrl);

			if (urlMatcher.matches()) {
				final String path = url.getEncodedPath();
				if (path == null) {
					return null;
				}

				final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path));

				final WebResourceResponse response = loadAssetFromBundledAssets(path, mimeType, urlMatcher.group(1));

				if (response != null) {
					return response;
				}
			}
		}

		for (Pattern pattern : cacheablePatterns) {

			final Matcher urlMatcher = pattern.matcher(stringUrl);

			if (urlMatcher.matches()) {
				// An exact URL hit is served only while fresh; a stale or empty file is deleted
				// along with its entry, and the URL is fetched again below.
				if (supAssetCache.containsURL(stringUrl)) {
					logger.d(DEBUG_TAG, "already cached: " + stringUrl);
					if (isCacheValid(stringUrl)) {
						return loadCacheable(stringUrl);
					} else {
						removeCache(stringUrl);
					}
				}
				// Any other entry that getByBaseURL matches to this URL is removed before the new
				// download.
				final CacheEntry outdated = supAssetCache.getByBaseURL(stringUrl);
				if (outdated != null) {
					logger.d(DEBUG_TAG, "outdated version found in cache: " + stringUrl);
					removeCache(outdated.url);
				}

				logger.d(DEBUG_TAG, "new request: " + stringUrl);
				return saveToFile(stringUrl);
			}
		}

		return null;
	}

	private boolean isCacheValid(String stringUrl) {
		CacheEntry entry = supAssetCache.get(stringUrl);
		if (entry == null) {
			return false;
		}

		File f = new File(getAssetCachePath(entry.url));
		// A missing file also reports length 0, so this check rejects both an absent and an empty
		// cache file.
		if (f.length() == 0) {
			logger.d(DEBUG_TAG, "Error file size is 0: " + stringUrl);
			return false;
		}

		// Age counts from when the file was last written; e.g. with the default one-day max age, a
		// file written 25 hours ago is stale.
		return f.exists() && ((System.currentTimeMillis() - f.lastModified()) < entry.maxAgeMillis);
	}

	private WebResourceResponse loadCacheable(final String stringUrl) {
		logger.d(DEBUG_TAG, "loadCacheable start: " + stringUrl);
		CacheEntry entry = supAssetCache.get(stringUrl);
		if (entry == null) {
			return null;
		}
		logger.d(DEBUG_TAG, "loadCacheable entry exists: " + stringUrl);
		File f = new File(getAssetCachePath(entry.url));
		if (f.exists()) {
			logger.d(DEBUG_TAG, "loadCacheable loading from cache: " + stringUrl);
			try {
				// The charset is fixed at UTF-8, and the MIME type comes from the entry rather
				// than from the original response headers.
				return new WebResourceResponse(entry.mimeType, "UTF-8", new FileInputStream(f));
			} catch (FileNotFoundException e) {
				activity.recordException("Error loading cached file.", e);
			}
		}
		return null;
	}

	private void removeCache(String stringUrl) {
		logger.d(DEBUG_TAG, "**** Remove cache: " + stringUrl);
		CacheEntry entry = supAssetCache.get(stringUrl);
		if (entry != null) {
			File f = new File(getAssetCachePath(entry.url));
			if (f.exists()) {
				f.delete();
			}
			// The entry is dropped even when its file was already gone.
			supAssetCache.remove(stringUrl);
		}
	}

	/**
	 * Returns "" for no query and the value of a "bust" parameter when present. Otherwise it
	 * returns the first query name if it is all digits, e.g. "app.js?12345" gives "12345", and
	 * null for a query such as "?v=2".
	 */
	private String getInvalidationKey(final Uri url) {
		final Set<String> queryNames = url.getQueryParameterNames();

		if (queryNames.isEmpty()) {
			return "";
		}

		if (queryNames.contains("bust")) {
			return url.getQueryParameter("bust");
		}

		final String name = queryNames.iterator().next();

		if (INVALIDATION_KEY_PATTERN.matcher(name).find()) {
			return name;
		}

		return null;
	}

	private WebResourceResponse loadAssetFromBundledAssets(final String path, final String mimeType, final String group) {
		final AssetManager am = activity.getAssets();
		// Keeps the path from one character past where the captured group starts, e.g. path
		// "/static/a.js" with group "/static" becomes "static/a.js"; if the group is absent,
		// indexOf gives -1 and the whole path is used.
		String staticPath = path.substring(path.indexOf(group) + 1);
		if (assetExtractFileHash) {
			staticPath = removeHashFromFilename(staticPath);
		}
		final Map<String, String> headers = new HashMap<>();
		headers.put("Accept-Ranges", "bytes");

		try {
			logger.d(DEBUG_TAG, "Loading from assets: " + staticPath);
			return new WebResourceResponse(mimeType, "UTF-8", HttpURLConnection.HTTP_OK, RESPONSE_OK, headers, am.open(staticPath));
		} catch (IOException e) {
			// Failures are recorded and the null return lets load move on to the next pattern.
			activity.recordException("Error loading " + staticPath + " from assets", e, 0.01);
			return null;
		}
	}

	static String removeHashFromFilename(String fileName) {
		// Replaces the hash-plus-extension match with the extension alone, so "app.3f2a1b.js"
		// becomes "app.js"; a name with a single dot is left unchanged.
		return HASHED_FILE_NAME_PATTERN.matcher(fileName).replaceAll("$1");
	}

	private String getCacheFileName(final String url) {
		// Cache files are named by the MD5 of the full URL, query included, so URLs differing only
		// in their query get separate files.
		return utils.getMd5(url);
	}

	private String getAssetCachePath(final String url) {
		return cacheDir.getPath() + File.separator + getCacheFileName(url);
	}

	private long getMaxAgeMillis(final URLConnection connection) {
		final String cacheControl = connection.getHeaderField("Cache-Control");
		if (cacheControl != null) {
			final Matcher m = MAX_AGE_PATTERN.matcher(cacheControl);
			if (m.find()) {
				// Seconds to milliseconds, e.g. 3600 becomes 3,600,000.
				return TimeUnit.SECONDS.toMillis(Integer.parseInt(Objects.requireNonNull(m.group(1))));

			}
		}
		return DAY_MILLISECONDS;
	}

	private WebResourceResponse saveToFile(final String url) {

		final URL urlObj;

		try {
			urlObj = new URL(url);
		} catch (MalformedURLException e) {
			activity.recordException("URL creation failed", e);
			return null;
		}

		final URLConnection connection;

		try {
			connection = (URLConnection) FirebasePerfUrlConnection.instrument(urlObj.openConnection());
		} catch (IOException e) {
			activity.recordException("Connection open for asset downloading failed", e);
			return null;
		}

		final InputStream inputStream;
		try {
			inputStream = connection.getInputStream();
		} catch (IOException e) {
			activity.recordException("url connection input stream creation failed (" + url + ")", e);
			return null;
		}

		// The max age is read from the headers before streaming starts, so that the close callback
		// below can register it.
		final long maxAgeMillis = getMaxAgeMillis(connection);

		final FileOutputStream outputStream;

		try {
			// close is overridden so the entry is registered only when this stream is closed,
			// after super.close has finished the file; until then load treats the URL as uncached.
			outputStream = new FileOutputStream(new File(cacheDir, getCacheFileName(url))) {
				@Override
				public void close() throws IOException {
					super.close();
					logger.d(DEBUG_TAG, "Cache file stored: " + url);
					register(url, maxAgeMillis);
				}
			};
		} catch (final FileNotFoundException e) {
			activity.recordException("file output stream creation failed (" + url + ")", e);
			// The already-open network stream is closed, since no response will consume it.
			Closeables.closeQuietly(inputStream);
			return null;
		}

		final TeeInputStream teeInputStream = new TeeInputStream(inputStream, outputStream);

		// Content type and encoding come straight from the server response.
		return new WebResourceResponse(connection.getContentType(), connection.getContentEncoding(), teeInputStream);
	}

}
