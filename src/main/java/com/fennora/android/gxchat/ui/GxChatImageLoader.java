/*
 * Loads an image asynchronously into an ImageView. loadInto tags the view with the URL and clears
 * it. A pool worker then reads the bytes, over HTTP or through the content resolver, and decodes
 * them with a power-of-two downsample. The result is posted to the main thread and applied only if
 * the view's tag still holds the same URL, so a view reused for another image keeps the newer one.
 */
package com.fennora.android.gxchat.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.fennora.android.gxchat.core.GxChatEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Loads an image off the main thread, downsampled to the size asked, into an ImageView. */
final class GxChatImageLoader {
    /**
     * At most three images load at once; further requests wait in the pool's queue.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private GxChatImageLoader() {
    }

    /** http(s) URLs on the chat server go with the chat token; content://, file:// and android.resource:// through the resolver. */
    static void loadInto(final ImageView imageView, final String url, final int width, final int height) {
        // Setting the tag before anything else makes this call supersede any earlier load still
        // running for the same view.
        imageView.setTag(url);
        imageView.setImageDrawable(null);
        if (url == null || url.trim().isEmpty()) {
            return;
        }
        final Context context = imageView.getContext().getApplicationContext();
        EXECUTOR.execute(() -> {
            Bitmap bitmap = null;
            try {
                // Any read or decode failure leaves bitmap null. BitmapFactory also returns null
                // for bytes it cannot decode.
                bitmap = decode(read(context, url), width, height);
            } catch (IOException | RuntimeException ignored) {
                // The view stays empty.
            }
            final Bitmap loaded = bitmap;
            MAIN.post(() -> {
                // Runs on the main thread; a view retagged meanwhile with another URL is left
                // alone.
                if (loaded != null && url.equals(imageView.getTag())) {
                    imageView.setImageBitmap(loaded);
                }
            });
        });
    }

    private static byte[] read(Context context, String url) throws IOException {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String token = GxChatEnvironment.getToken(context);
            String base = GxChatEnvironment.getBaseUrl(context);
            if (token != null && base != null && url.startsWith(base.replaceFirst("/+$", "") + "/")) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            try (InputStream input = connection.getInputStream()) {
                return readAll(input);
            } finally {
                connection.disconnect();
            }
        }
        // Every non-http(s) URL is parsed and opened through the content resolver.
        try (InputStream input = context.getContentResolver().openInputStream(Uri.parse(url))) {
            if (input == null) {
                throw new IOException("no stream for " + url);
            }
            return readAll(input);
        }
    }

    private static Bitmap decode(byte[] bytes, int width, int height) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        int sample = 1;
        // Doubles the sample while the next halving still meets both requested sides, e.g.
        // 4000x3000 asked at 500x500 stops at 4 (1000x750). A width or height of 0 or less decodes
        // at full size.
        while (width > 0 && height > 0
                && bounds.outWidth / (sample * 2) >= width && bounds.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    private static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Stops when read returns 0 or -1; the caller closes the stream.
        for (int n; (n = input.read(buffer)) > 0; ) {
            output.write(buffer, 0, n);
        }
        return output.toByteArray();
    }
}
