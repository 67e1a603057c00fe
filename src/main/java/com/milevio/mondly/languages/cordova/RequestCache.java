package com.milevio.mondly.languages.cordova;

import android.content.res.AssetManager;
import android.net.Uri;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginEntry;

import java.io.IOException;
import java.io.InputStream;

/**
 * Answers page requests for content bundled in the assets under cache/&lt;host&gt;&lt;path&gt;.
 */
public class RequestCache {

    private static final String CACHE_DIR = "cache/";

    private final CordovaWebView webView;
    private final AssetManager assets;

    public RequestCache(CordovaWebView webView, AssetManager assets) {
        this.webView = webView;
        this.assets = assets;
    }

    /** Adds the plugin to the web view's PluginManager, loaded at once. */
    public void createCachePlugin() {
        webView.getPluginManager().addService(new PluginEntry("RequestCache", new CachePlugin()));
    }

    private String bundledPath(Uri uri) {
        String scheme = uri.getScheme();
        // && binds tighter than ||, so any scheme but http or https, or a missing host, is
        // rejected.
        if (!"http".equals(scheme) && !"https".equals(scheme) || uri.getHost() == null) {
            return null;
        }
        String path = CACHE_DIR + uri.getHost() + uri.getPath();
        try (InputStream stream = assets.open(path)) {
            return path;
        } catch (IOException e) {
            return null;
        }
    }

    private class CachePlugin extends CordovaPlugin {

        @Override
        public Boolean shouldAllowRequest(String url) {
            return bundledPath(Uri.parse(url)) != null ? true : null;
        }

        @Override
        public Uri remapUri(Uri uri) {
            String path = bundledPath(uri);
            return path != null ? Uri.parse("file:///android_asset/" + path) : null;
        }
    }
}
