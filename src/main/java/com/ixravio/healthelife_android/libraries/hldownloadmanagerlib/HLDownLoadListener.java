/*
 * Receives a web view's download request and fetches the URL with OkHttp on a worker thread,
 * sending the web session's cookies and user agent. The response body is written into a downloads
 * folder under the app's internal files directory. The result is posted back to the main thread: a
 * saved file is opened in an external viewer through a FileProvider content Uri, and a failure
 * shows a toast. In both cases the optional callback then gets the file path or null.
 * getDownloadDirectory is static, so callers can resolve the same folder.
 */
package com.ixravio.healthelife_android.libraries.hldownloadmanagerlib;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.ixravio.healthelife_android.BuildConfig;
import com.ixravio.healthelife_android.R;
import com.ixravio.healthelife_android.libraries.hldownloadmanagerlib.interfaces.DownloadCallback;
import com.ixravio.healthelife_android.libraries.hlcommonslib.util.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Saves the files the web view hands over (with the web session's cookies) in the app's downloads folder,
 * opens each one when it is saved, and tells the callback where it went.
 */
public class HLDownLoadListener implements DownloadListener {
    /**
     * One client serves every listener instance, so its connection pool is reused across
     * downloads.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private final Context context;
    private final DownloadCallback callback;
    /**
     * The handler is bound to the main looper because the toast, starting the viewer and the
     * callback must run on the UI thread, while the download runs on a worker.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public HLDownLoadListener(Context context, DownloadCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public static File getDownloadDirectory(Context context) {
        return new File(context.getFilesDir(), "downloads");
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        // The name is guessed from the URL, the Content-Disposition header and the MIME type. An
        // existing file with the same name in the folder is overwritten by the copy below.
        File file = new File(getDownloadDirectory(context), URLUtil.guessFileName(url, contentDisposition, mimetype));
        Request.Builder request = new Request.Builder().url(url);
        // CookieManager holds the web view's cookies, so sending them keeps the request inside the
        // user's web session. No header is added when the URL has no cookies.
        String cookies = CookieManager.getInstance().getCookie(url);
        if (cookies != null) request.header("Cookie", cookies);
        if (userAgent != null) request.header("User-Agent", userAgent);
        // The blocking execute() call may not run on the main thread, so each download gets its
        // own worker thread.
        new Thread(() -> {
            boolean saved = false;
            try (Response response = CLIENT.newCall(request.build()).execute()) {
                // A non-2xx status or a missing body leaves saved false without anything being
                // logged.
                if (response.isSuccessful() && response.body() != null) {
                    // Creates the folder on first use. If it cannot be created, the copy throws an
                    // IOException, which is logged below.
                    getDownloadDirectory(context).mkdirs();
                    try (InputStream body = response.body().byteStream()) {
                        Files.copy(body, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    saved = true;
                }
            } catch (IOException e) {
                new Logger().logHandledException(e, "event_webview", "download_failure");
            }
            // The lambda needs an effectively final copy of saved, which is reassigned above.
            boolean downloaded = saved;
            mainHandler.post(() -> {
                if (downloaded) {
                    openDownloadedFiles(context, Uri.fromFile(file), mimetype);
                } else {
                    Toast.makeText(context, R.string.download_failed, Toast.LENGTH_LONG).show();
                }
                // Runs after the open or the toast, with the path on success and null on failure.
                if (callback != null) callback.downloadFinished(downloaded ? file.getPath() : null);
            });
        }).start();
    }

    /** Opens a downloaded file (a file:// Uri, shared through the FileProvider) in an app that views its type. */
    public void openDownloadedFiles(Context context, Uri fileUri, String contentType) {
        // getUriForFile needs the authority of a FileProvider that covers the downloads folder. It
        // throws IllegalArgumentException otherwise.
        String authority = BuildConfig.APPLICATION_ID + "." + context.getString(R.string.file_download_provider);
        Uri contentUri = FileProvider.getUriForFile(context, authority, new File(fileUri.getPath()));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(contentUri, contentType);
        // The read grant lets the viewer open the content Uri. NEW_TASK lets the start succeed
        // when the context is not an activity.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // This toast appears when no installed app handles the MIME type.
            Toast.makeText(context, R.string.no_app_to_open_file, Toast.LENGTH_LONG).show();
        }
    }
}
