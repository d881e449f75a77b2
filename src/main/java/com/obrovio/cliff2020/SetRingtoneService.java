/*
 * Handles each request on the IntentService's worker thread. It reads the AudioItem, asset folder
 * and ringtone type from extras, picks the public folder for the type, and copies the track there
 * under the last segment of its uri. It then registers the copy in MediaStore with only that
 * type's flag set and makes the new content uri the system default. The outcome goes out as a
 * local broadcast whose action is PREFIX followed by RINGTONE_SET or ERROR.
 */
package com.obrovio.cliff2020;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone, notification sound or alarm: copies it (an asset from the
 * playlist folder, or the audio cache's file of a remote track) into the shared Ringtones,
 * Notifications or Alarms folder, adds the copy to MediaStore and sets it as the default of that
 * type. Broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Extra keys and broadcast actions all start with this, e.g. PREFIX + "AUDIO_ITEM" for the
     * track.
     */
    private static final String PREFIX = "com.obrovio.cliff2020.SetRingtoneService.";
    /** The cache file every screen makes current. */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without this extra the track becomes the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "RINGTONE_SET";
        try {
            // TYPE_ALARM goes to Alarms, TYPE_NOTIFICATION to Notifications, and any other type to
            // Ringtones.
            File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
            // Its result is ignored; a folder that can't be made shows up as the copy's
            // FileNotFoundException, and so as ERROR.
            dir.mkdirs();
            // The copy keeps the uri's last segment, e.g. "sounds/bell.ogg" gives bell.ogg; a file
            // of that name there is overwritten.
            File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
            copy(open(item, folder), file);

            String path = file.getAbsolutePath();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type comes from the copy's file extension.
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path)));
            // Only the flag that matches the type is true, and IS_MUSIC is false for every copy.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
            // A null uri means MediaStore added no row; throwing here turns that into the ERROR
            // broadcast.
            if (uri == null)
                throw new IOException("MediaStore did not add " + path);

            // A SecurityException from this or from the storage steps is reported as ERROR, like
            // an IOException.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | SecurityException e) {
            result = "ERROR";
        }
        // A receiver's filter must list CATEGORY_DEFAULT as well as the action in order to match.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** An asset opens at folder + "/" + uri; any other track from its file in the audio cache. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // A null or empty folder opens the asset by its uri alone, e.g. folder "tones" with uri
        // "a.mp3" opens tones/a.mp3, and no folder opens a.mp3.
        if (item.isAsset())
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        // A missing cache counts as an empty path. Like an uncached uri, it throws
        // FileNotFoundException, an IOException, so the service reports ERROR.
        String cached = cache != null ? cache.getFilePath(item.uri) : "";
        if (cached.length() == 0)
            throw new FileNotFoundException("not in the audio cache: " + item.uri);
        return new FileInputStream(cached);
    }

    private static void copy(InputStream in, File to) throws IOException {
        // Both streams are closed on every path, including when the source opened but the target
        // could not be created.
        try (InputStream from = in; OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            for (int n; (n = from.read(buffer)) > 0; )
                out.write(buffer, 0, n);
        }
    }
}
