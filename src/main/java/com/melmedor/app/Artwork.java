/*
 * Produces album-art JPEG files in the app cache and returns their paths or bitmaps. path checks
 * an in-memory map first, then an existing file on disk, and only then decodes the art through
 * decode, optionally shrinks it, and writes it out; load reads that file back as a bitmap. The
 * static map is shared by all calls and also remembers misses, so art that is missing or fails to
 * write is attempted once per process.
 */
package com.melmedor.app;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.util.Size;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

final class Artwork {
    private static final String NONE = "";
    /**
     * Edge in pixels requested from the media store thumbnail, and the divisor for
     * embedded-picture subsampling.
     */
    private static final int SIZE = 512;
    /**
     * Target length in pixels of a thumbnail's shorter edge.
     */
    private static final int THUMB = 144;
    /**
     * Maps a cache key to an absolute file path, or to NONE when art was missing or could not be
     * written.
     */
    private static final Map<String, String> DISK = new HashMap<>();

    private Artwork() {
    }

    private static File dir(Context context) {
        File dir = new File(context.getCacheDir(), NONE);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    static String path(Context context, long albumId, String dataPath) {
        return path(context, albumId, dataPath, false);
    }

    static String path(Context context, long albumId, String dataPath, boolean thumb) {
        // The key is the album id when positive, otherwise the hash of the file path; a thumbnail
        // gets a suffixed key so both sizes can be cached side by side.
        String key = NONE + (albumId > 0 ? albumId : dataPath == null ? NONE : dataPath.hashCode());
        if (thumb) {
            key = key + "-thumb";
        }
        String cached = DISK.get(key);
        if (cached != null) {
            // A remembered miss returns null without touching the disk.
            return NONE.equals(cached) ? null : cached;
        }
        File out = new File(dir(context), key + ".jpg");
        // A zero-length file counts as absent and is rewritten.
        if (out.exists() && out.length() > 0) {
            DISK.put(key, out.getAbsolutePath());
            return out.getAbsolutePath();
        }
        Bitmap raw = decode(context, albumId, dataPath);
        if (raw == null) {
            DISK.put(key, NONE);
            return null;
        }
        Bitmap scaled = raw;
        if (thumb) {
            int shortEdge = Math.min(raw.getWidth(), raw.getHeight());
            // Scales so the shorter edge becomes THUMB and keeps the aspect ratio, e.g. 600x400
            // gives s = 0.36 and 216x144; images already at or below THUMB are written as they
            // are.
            if (shortEdge > THUMB) {
                float s = (float) THUMB / shortEdge;
                scaled = Bitmap.createScaledBitmap(raw, Math.max(1, Math.round(raw.getWidth() * s)), Math.max(1, Math.round(raw.getHeight() * s)), true);
            }
        }
        try (FileOutputStream fos = new FileOutputStream(out)) {
            // Thumbnails are compressed at quality 80, full-size art at 88.
            scaled.compress(Bitmap.CompressFormat.JPEG, thumb ? 80 : 88, fos);
            DISK.put(key, out.getAbsolutePath());
            return out.getAbsolutePath();
        } catch (Throwable th) {
            // A failed write is recorded as a miss, so later calls in this process return null
            // without retrying.
            DISK.put(key, NONE);
            return null;
        } finally {
            // Both bitmaps are recycled once compressed because only the file is kept; the scaled
            // copy is recycled separately only when it is a distinct object.
            if (scaled != raw) {
                scaled.recycle();
            }
            raw.recycle();
        }
    }

    /**
     * Returns a full-size bitmap decoded from the cached file, or null when there is no art or
     * decoding throws.
     */
    static Bitmap load(Context context, long albumId, String dataPath) {
        String path = path(context, albumId, dataPath);
        if (path == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeFile(path);
        } catch (Throwable th) {
            return null;
        }
    }

    // Tries the media store album art first, then the picture embedded in the file.
    private static Bitmap decode(Context context, long albumId, String dataPath) {
        // Any failure on the media store path falls through to reading the file's embedded
        // picture.
        if (albumId > 0) {
            try {
                Uri uri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
                // From API 29 the resolver's loadThumbnail is asked for about SIZE x SIZE; older
                // versions decode the whole stream.
                if (Build.VERSION.SDK_INT >= 29) {
                    return context.getContentResolver().loadThumbnail(uri, new Size(SIZE, SIZE), null);
                }
                try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                    return BitmapFactory.decodeStream(in);
                }
            } catch (Throwable th) {
            }
        }
        if (dataPath == null) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(dataPath);
            byte[] picture = retriever.getEmbeddedPicture();
            if (picture == null) {
                return null;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the picture's dimensions.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(picture, 0, picture.length, options);
            // Subsamples by the shorter edge divided by SIZE, at least 1; e.g. 1500x1200 gives
            // 1200 / 512 = 2, decoding about 750x600.
            options.inSampleSize = Math.max(1, Math.min(options.outWidth, options.outHeight) / SIZE);
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeByteArray(picture, 0, picture.length, options);
        } catch (Throwable th) {
            return null;
        } finally {
            try {
                // The retriever is released even on failure, and errors from release are ignored.
                retriever.release();
            } catch (Throwable th) {
            }
        }
    }
}
