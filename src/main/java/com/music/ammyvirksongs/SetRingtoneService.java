/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the track, its asset
 * folder and the sound type from the extras, then copies the bytes into the folder for that type.
 * It replaces any media-store row for the same path and sets the new row as the default sound. The
 * outcome is sent as a local broadcast, RINGTONE_SET or ERROR with a message naming the track.
 */
package com.music.ammyvirksongs;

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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, adds it to the media store
 * and makes it the default sound of that type.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.music.ammyvirksongs.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.music.ammyvirksongs.SetRingtoneService.AUDIO_FOLDER");
        // A missing type defaults to TYPE_RINGTONE; any value other than NOTIFICATION or ALARM
        // also goes to the Ringtones folder.
        int type = intent.getIntExtra("com.music.ammyvirksongs.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            String directory = Environment.DIRECTORY_RINGTONES;
            if (type == RingtoneManager.TYPE_NOTIFICATION) {
                directory = Environment.DIRECTORY_NOTIFICATIONS;
            } else if (type == RingtoneManager.TYPE_ALARM) {
                directory = Environment.DIRECTORY_ALARMS;
            }
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            // The file name is the URL's last path segment, so "songs/a.mp3" gives a.mp3. An
            // existing file with that name is overwritten.
            File file = new File(dir, item.url.substring(item.url.lastIndexOf('/') + 1));
            // An asset is read from folder/url inside the app, and anything else is fetched from
            // its URL. Try-with-resources closes both streams even if the copy fails.
            try (InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.url) : new URL(item.url).openStream();
                 OutputStream out = new FileOutputStream(file)) {
                out.write(CacheUtils.readBytes(in, 0));
            }

            String path = file.getAbsolutePath();
            Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type comes from the file's extension; an unknown extension gives null.
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path)));
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            // A file set before is added again
            getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            Uri uri = getContentResolver().insert(contentUri, values);
            // A null uri becomes an IOException, so it leads to the same ERROR broadcast as a
            // failed copy.
            if (uri == null) {
                throw new IOException("Not added to the media store: " + path);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent("com.music.ammyvirksongs.SetRingtoneService.RINGTONE_SET");
        } catch (IOException e) {
            result = new Intent("com.music.ammyvirksongs.SetRingtoneService.ERROR");
            result.putExtra("com.music.ammyvirksongs.SetRingtoneService.ERROR_MESSAGE", getString(R.string.unable_to_set_sound, item.title));
        }
        // The intent carries CATEGORY_DEFAULT, so a receiver's filter must list that category to
        // match.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
