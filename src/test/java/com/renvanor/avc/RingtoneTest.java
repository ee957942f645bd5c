/*
 * Drives the Audio509506 and Audio509512 screens through their context and options menus and
 * checks what each choice leaves in the system: default sound URIs, the MediaStore rows behind
 * them, broadcasts, dialogs, toasts and started intents. Each test first sets the write-settings
 * app op and, where needed, the storage permission, then starts a screen through the shared Host
 * and picks a menu item by track position and item id. Storage is marked mounted before every
 * test, and one test unmounts it again.
 */
package com.renvanor.avc;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * One Host per test instance; it supplies the application, starts the screens and picks their
     * menu items.
     */
    private final Host host = new Host();

    /**
     * Sets the WRITE_SETTINGS app op for this app's uid and package; MODE_ERRORED is the state in
     * which a screen shows its dialog asking for the settings page before doing anything else.
     */
    private void allowWriteSettings(boolean allowed) {
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void eachSoundTypeIsCopiedRegisteredAndMadeTheDefault() throws Exception {
        // Both grants come before the screen starts, so the three picks below run without a dialog
        // or a permission request stopping them.
        allowWriteSettings(true);
        shadowOf(host.app).grantPermissions(STORAGE);
        // The list fills with the last part of each recorded action, which is why the final check
        // compares against plain RINGTONE_SET.
        List<String> results = host.record("com.renvanor.avc.SetRingtoneService.RINGTONE_SET",
                "com.renvanor.avc.SetRingtoneService.ERROR");
        Activity screen = host.start(Audio509506.class).get();
        // Item ids 1, 2 and 3 set ringtone, notification and alarm for tracks 0, 1 and 2; index i
        // pairs each id with its sound type, its standard folder and its expected file name.
        int[] groups = { 1, 2, 3 };
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
        for (int i = 0; i < 3; ++i) {
            host.chooseFromContextMenu(screen, i, groups[i]);
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(screen, types[i]);
            // The default URI must resolve to a MediaStore row and to readable content, the copy
            // the screen registered.
            try (Cursor cursor = screen.getContentResolver().query(sound,
                    new String[] { MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DISPLAY_NAME }, null, null, null);
                 InputStream copy = screen.getContentResolver().openInputStream(sound)) {
                assertTrue(cursor.moveToFirst());
                // RELATIVE_PATH carries slashes, such as the trailing one in Ringtones/, so they
                // are removed before comparing with the bare folder name.
                assertEquals(folders[i], cursor.getString(0).replace("/", ""));
                assertEquals(new String[] { "low.wav", "middle.wav", "high.wav" }[i], cursor.getString(1));
                // Counts the copy byte by byte; each of the three copies must hold 4044 bytes.
                int length = 0;
                while (copy.read() != -1) {
                    ++length;
                }
                assertEquals(4044, length);
            }
        }
        // Three picks must give three RINGTONE_SET broadcasts and no ERROR.
        assertEquals(asList("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), results);
    }

    @Test
    public void writeSettingsIsAskedForFirstAndADeniedStorageRequestIsDropped() {
        // With the op errored, the alarm pick (item 3 on track 0) first shows a dialog whose
        // positive button opens the system's write-settings page for this package.
        allowWriteSettings(false);
        Activity screen = host.start(Audio509512.class).get();
        host.chooseFromContextMenu(screen, 0, 3);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.renvanor.avc", settings.getDataString());

        // The op is allowed before RESULT_OK arrives, so the screen moves on to ask for storage,
        // using request code 3.
        allowWriteSettings(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        // A denied storage answer must leave no default alarm behind.
        screen.onRequestPermissionsResult(3, new String[] { STORAGE },
                new int[] { PackageManager.PERMISSION_DENIED });
        host.run();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void withoutExternalStorageNothingIsSet() {
        // Settings and permission are both allowed here; only the removed storage stops the pick,
        // at a toast.
        allowWriteSettings(true);
        shadowOf(host.app).grantPermissions(STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Activity screen = host.start(Audio509512.class).get();
        host.chooseFromContextMenu(screen, 0, 3);
        assertEquals("No external storage: the alarm sound cannot be set.", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void shareSendsTheListeningToTextOfTheTrack() {
        // Item 4 on track 2 shares that track: the text is Listening to, the title C tone, then a
        // part in parentheses.
        Activity screen = host.start(Audio509512.class).get();
        host.chooseFromContextMenu(screen, 2, 4);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to C tone (Chords)", send.getStringExtra(Intent.EXTRA_TEXT));

        // The options menu's share uses the current track, Bell, not the one just shared, and
        // after stop it still names Bell.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Bell", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Bell", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
