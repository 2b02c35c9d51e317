/*
 * Serves every download on its own pooled thread. The static running map ties each URI to its
 * current Download, and whoever removes that Download, either the end of the transfer or a CANCEL,
 * is the one that broadcasts the outcome, so each download reports exactly once. Bytes go to a
 * temporary file first and are renamed onto the target only after the whole body has been read.
 */
package com.music.balti2;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH off the main thread, through TO_PATH + ".tmp", and reports with
 * DOWNLOADING, DOWNLOADED, CANCELLED and ERROR broadcasts. The CANCEL action is handled at once,
 * not behind the download that it stops.
 */
public class FileDownloader extends Service {

    /**
     * Cached pool: downloads run in parallel, and a disconnect queued by CANCEL never waits behind
     * a running transfer.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    /** A download under way: where it writes and its connection. */
    private static final class Download {
        final File temp;
        volatile HttpURLConnection connection;

        Download(@NonNull File temp) {
            this.temp = temp;
        }
    }

    /**
     * The download of each URI under way. Whoever takes a download out of here, its end or a
     * CANCEL, reports how it ended. Shared by every instance, so that a CANCEL reaches the
     * download whichever instance runs it.
     */
    private static final Map<String, Download> running = new ConcurrentHashMap<>();

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final String fromURI = intent.getStringExtra("com.music.balti2.extra.FROM_URI");
        if("com.music.balti2.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Removing the entry claims the outcome: the download thread will see the entry gone,
            // stop reading, and broadcast nothing itself.
            final Download download = fromURI != null ? running.remove(fromURI) : null;
            if(download != null) {
                download.temp.delete();
                sendBroadcast(broadcast("com.music.balti2.FileDownloader.broadcast.CANCELLED", fromURI));
                // Closing the connection ends a read that the server holds open.
                final HttpURLConnection connection = download.connection;
                if(connection != null) {
                    // disconnect is handed to the pool rather than run on the main thread, where
                    // onStartCommand runs.
                    executor.execute(connection::disconnect);
                }
            }
        } else if(fromURI != null) {
            executor.execute(() -> {
                download(intent, fromURI);
                // stopSelf with a start id stops the service only if no later start arrived, so
                // the service stays up while other downloads are still running.
                stopSelf(startId);
            });
        }
        return START_NOT_STICKY;
    }

    private void download(@NonNull Intent intent, @NonNull String fromURI) {
        final String toPath = intent.getStringExtra("com.music.balti2.extra.TO_PATH");
        final File file = new File(toPath);
        final Download download = new Download(new File(toPath + ".tmp"));
        // A newer download of the same URI replaces an older one here; the older one then sees it
        // is no longer current, stops at its next read, and its conditional removes fail, so it
        // reports nothing.
        running.put(fromURI, download);
        try {
            // The existence check runs after registering, so a refusal is still reported through
            // the ERROR path below.
            if(file.exists() && !intent.getBooleanExtra("com.music.balti2.extra.OVERWRITE", false)) {
                throw new IOException("File already exists: " + toPath);
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(fromURI).openConnection();
            download.connection = connection;
            String accept = intent.getStringExtra("com.music.balti2.extra.ACCEPT_HEADER");
            if(accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Integer division keeps the whole 2xx range, so 204 passes and 404 (404 / 100 = 4) is
            // refused.
            if(code / 100 != 2) {
                throw new IOException("HTTP " + code + " for " + fromURI);
            }
            String type = connection.getContentType();
            ArrayList<String> rejects = intent.getStringArrayListExtra("com.music.balti2.extra.UNACCEPTABLE_MIME_TYPES");
            if(type != null && rejects != null
                    && rejects.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type " + type + " for " + fromURI);
            }

            try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(download.temp)) {
                // DOWNLOADING is sent only once the streams are open, after every check has
                // passed.
                sendBroadcast(broadcast("com.music.balti2.FileDownloader.broadcast.DOWNLOADING", fromURI)
                        .putExtra("com.music.balti2.extra.TO_PATH", toPath));
                byte[] buffer = new byte[8192];
                for(int n; (n = in.read(buffer)) != -1; ) {
                    // Checked before each write, so a CANCEL stops the copy at the next chunk; a
                    // read blocked by the server is ended by the disconnect instead.
                    if(running.get(fromURI) != download) {
                        throw new IOException("Cancelled: " + fromURI);
                    }
                    out.write(buffer, 0, n);
                }
            }
            // The rename onto the target happens only after a full copy, so the target never holds
            // a partial body.
            if(!download.temp.renameTo(file)) {
                throw new IOException("Could not move the download to " + toPath);
            }
            // The two-argument remove succeeds only if this exact Download is still registered, so
            // neither a cancelled nor a superseded download can report DOWNLOADED.
            if(running.remove(fromURI, download)) {
                sendBroadcast(broadcast("com.music.balti2.FileDownloader.broadcast.DOWNLOADED", fromURI)
                        .putExtra("com.music.balti2.extra.TO_PATH", toPath)
                        .putExtra("com.music.balti2.extra.AUTOPLAY", intent.getBooleanExtra("com.music.balti2.extra.AUTOPLAY", false)));
            } else {
                // cancelled at the last moment
                file.delete();
            }
        } catch(IOException | RuntimeException e) {
            download.temp.delete();
            // The temp file is removed first in every failure case; an error is broadcast only by
            // the download that still owns its entry, so a cancelled download never reports ERROR.
            if(running.remove(fromURI, download)) {
                sendBroadcast(broadcast("com.music.balti2.FileDownloader.broadcast.ERROR", fromURI)
                        .putExtra("com.music.balti2.extra.ERROR_MESSAGE", e.toString()));
            }
        } finally {
            // Runs on every path, even after a CANCEL has already queued its own disconnect.
            if(download.connection != null) {
                download.connection.disconnect();
            }
        }
    }

    @NonNull
    private Intent broadcast(@NonNull String action, @NonNull String fromURI) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent.putExtra("com.music.balti2.extra.FROM_URI", fromURI);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
