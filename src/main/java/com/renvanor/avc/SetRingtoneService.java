/*
 * Handles each request on the IntentService worker thread. onHandleIntent reads the track, folder
 * and sound type from extras. setSound then opens the track from assets or the network, stores it
 * as a shared media file and makes it the system default for that type, with copy moving the
 * bytes. An IOException or RuntimeException from these steps becomes an ERROR broadcast with the
 * exception message, so each such request still ends with one local broadcast.
 */
package com.renvanor.avc;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track to the shared folder for its sound type, registers it with the media store and
 * makes it the default ringtone, notification sound or alarm sound. It broadcasts RINGTONE_SET,
 * or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    /**
     * All extras and result actions are built from this prefix, e.g. PREFIX + "RINGTONE_SET".
     */
    private static final String PREFIX = "com.renvanor.avc.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A request without this extra sets the phone ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            setSound(item, folder, type);
            result = new Intent(PREFIX + "RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            // The error extra has its own key outside PREFIX, and e.getMessage() may be null.
            result = new Intent(PREFIX + "ERROR").putExtra("com.renvanor.avc.extra.ERROR_MESSAGE", e.getMessage());
        }
        // A receiver's IntentFilter must list CATEGORY_DEFAULT, because an intent only matches
        // filters that contain every one of its categories.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        // TYPE_NOTIFICATION maps to the notifications folder and TYPE_ALARM to the alarms folder;
        // any other value goes to the ringtones folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The file name is the text after the last slash, e.g. "sounds/bell.mp3" gives "bell.mp3";
        // a url with no slash is used whole, since lastIndexOf returns -1.
        String name = item.url.substring(item.url.lastIndexOf('/') + 1);
        // An asset is looked up under folder when one is given, e.g. folder "tones" and url
        // "bell.mp3" open "tones/bell.mp3"; any other url is read over the network.
        InputStream in = item.isAsset()
                ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url)
                : new URL(item.url).openStream();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        // guessContentTypeFromName returns null for an extension it does not know.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        // Only the flag that matches type is true; a type outside the three sets none.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri;
        // From Android 10 the media store writes the shared file itself; before, the app writes
        // it and registers its path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // When insert returns null, copy receives a null stream and only closes the input, and
            // the check below then throws.
            copy(in, uri != null ? getContentResolver().openOutputStream(uri) : null);
        } else {
            File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            target.getParentFile().mkdirs();
            // On older systems the file is written before insert, so the DATA path already names a
            // complete file.
            copy(in, new FileOutputStream(target));
            values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }
        if (uri == null) {
            throw new IOException("The media store did not take " + name);
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /**
     * Always closes the input, but closes the output only after the whole copy; a read of 0 or -1
     * ends the loop.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            if (out == null) {
                return;
            }
            byte[] buffer = new byte[8192];
            for (int count = in.read(buffer); count > 0; count = in.read(buffer)) {
                out.write(buffer, 0, count);
            }
            out.close();
        } finally {
            in.close();
        }
    }
}
