/*
 * Sets tracks as ringtone, notification sound or alarm sound on both launcher screens through each
 * row's context menu. pick() opens the menu on a laid-out row and selects an entry. The permission
 * path is then followed: the write-settings dialog and the settings screen come first, then the
 * storage permission request with an optional rationale dialog. The tests walk it through
 * answer(), answerStorage() and a faked activity result. When everything is granted,
 * SetRingtoneService is started; it copies the asset into a named folder, broadcasts RINGTONE_SET
 * and becomes the default for its type. setUp leaves storage mounted, a GSM phone and storage
 * granted, and tests that change these restore them.
 */
package id.norlavan.gendingjawaoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Setting a track as ringtone, notification sound or alarm sound through the screens' context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Broadcast action that shows a ringtone was stored and set.
     */
    private static final String SET = "id.norlavan.gendingjawaoffline.SetRingtoneService.RINGTONE_SET";
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    /**
     * Menu titles in type order; index i matches types[i] and folders[i] in the first test.
     */
    private static final String[] ENTRIES = {"Set as ringtone", "Set as notification sound", "Set as alarm sound"};
    /**
     * Both launcher screens, so every test runs once per screen.
     */
    private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(Audio243091.class, Audio243114.class);
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Host.install();
        Host.listen(SET);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setPhone(TelephonyManager.PHONE_TYPE_GSM);
        shadowOf(app).grantPermissions(STORAGE);
    }

    @Test
    public void eachSoundTypeIsCopiedStoredAndMadeTheDefault() throws Exception {
        String[] folders = {"Ringtones", "Notifications", "Alarms"};
        String[] flags = {"is_ringtone", "is_notification", "is_alarm"};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = start(screen);
            for (int i = 0; i < 3; i++) {
                // Cleared per pick so that get(0) is this pick's broadcast.
                Host.broadcasts.clear();
                // Row i with entry i, so row 0 becomes the ringtone, row 1 the notification sound
                // and row 2 the alarm sound.
                String title = pick(activity, i, ENTRIES[i]);
                Host.runStartedServices();
                assertEquals(SET, Host.broadcasts.get(0).getAction());
                try (Cursor row = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app,
                        types[i]), new String[]{"title", "_data", flags[0], flags[1], flags[2]}, null, null, null)) {
                    assertTrue(row.moveToFirst());
                    assertEquals(title, row.getString(0));
                    File file = new File(row.getString(1));
                    assertEquals(folders[i], file.getParentFile().getName());
                    // "Audio243114".substring(5) is "243114", so for i = 1 the asset is
                    // "Audio243114/playlist_723511_677140_243114/track2.mp3".
                    String asset = screen.getSimpleName() + "/playlist_723511_677140_"
                            + screen.getSimpleName().substring(5) + "/track" + (i + 1) + ".mp3";
                    assertArrayEquals(app.getAssets().open(asset).readAllBytes(), Files.readAllBytes(file.toPath()));
                    for (int f = 0; f < 3; f++) {
                        // Only the flag for the chosen type may be set on the stored sound.
                        assertEquals(flags[f], f == i ? 1 : 0, row.getInt(2 + f));
                    }
                }
            }
        }
    }

    @Test
    public void writeSettingsThenStoragePermissionAndDeclinesDropTheRequest() {
        for (Class<? extends Activity> screen : SCREENS) {
            // MODE_ERRORED makes the flow ask for write settings first, before the storage
            // permission.
            setWriteSettings(AppOpsManager.MODE_ERRORED);
            shadowOf(app).denyPermissions(STORAGE);
            Activity activity = start(screen);
            ShadowActivity shadow = shadowOf(activity);
            shadow.clearNextStartedActivities();
            pick(activity, 2, ENTRIES[2]);
            // Declining the write-settings dialog drops the request: no settings screen is
            // started.
            answer(R.string.write_settings_permission_request, DialogInterface.BUTTON_NEGATIVE);
            assertNull(shadow.peekNextStartedActivityForResult());
            pick(activity, 2, ENTRIES[2]);
            answer(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
            ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
            // The settings screen is opened for a result with this request code; returning
            // RESULT_OK resumes the request.
            assertEquals(50, settings.requestCode);
            assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
            assertEquals("package:id.norlavan.gendingjawaoffline", settings.intent.getDataString());
            // Allowed before the result arrives, so the return from settings moves on to the
            // storage request.
            setWriteSettings(AppOpsManager.MODE_ALLOWED);
            shadow.receiveResult(settings.intent, Activity.RESULT_OK, null);
            // Denying storage ends the request without starting SetRingtoneService.
            answerStorage(activity, false);
            assertNull(shadowOf(app).getNextStartedService());
            // The rationale dialog, then the grant starts the alarm type (4).
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
            // Row 1 this time, so the started service must carry track2.mp3.
            pick(activity, 1, ENTRIES[2]);
            answer(R.string.file_save_permission_request, DialogInterface.BUTTON_POSITIVE);
            answerStorage(activity, true);
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(RingtoneManager.TYPE_ALARM, started.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
            assertEquals("track2.mp3",
                    ((AudioItem) started.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).uri);
            // Resets the rationale so the next screen starts from the same state.
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
        }
    }

    @Test
    public void liveStreamUnmountedStorageAndMissingPhoneAreRefused() {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = start(screen);
            handOverLiveStream(activity);
            pick(activity, 0, ENTRIES[1]);
            // A live stream is refused by a toast without starting any request.
            assertEquals("A live stream cannot be set as Notification sound", ShadowToast.getTextOfLatestToast());
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
            pick(activity, 0, ENTRIES[2]);
            // With storage removed, the alarm request is refused by a toast.
            assertEquals("No external storage to save the Alarm sound", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(app).getNextStartedService());
            setPhone(TelephonyManager.PHONE_TYPE_NONE);
            // Without a phone the ringtone entry is absent, so pick() finds nothing and returns
            // null.
            assertNull(pick(activity, 0, ENTRIES[0]));
            // Restores setUp's state for the next screen in the loop.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            setPhone(TelephonyManager.PHONE_TYPE_GSM);
        }
    }

    private static Activity start(Class<? extends Activity> screen) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        Host.runStartedServices();
        return activity;
    }

    /** Hands the screen a live stream the way its playlist manager hands over a loaded playlist. */
    private static void handOverLiveStream(Activity activity) {
        String[] track = {"http://127.0.0.1:9/live"};
        // One stream track whose URI also serves as its title and description.
        Playlist playlist = new Playlist.PlaylistExpander("live", "Live").addTracks(track, track, track,
                new String[]{"stream"}).build();
        if (activity instanceof Audio243091) {
            Audio243091_PlaylistManager.setPlaylist(playlist);
        } else {
            Audio243114_PlaylistManager.setPlaylist(playlist);
        }
        // The action is built from the screen's simple name, matching the prefix the managers
        // broadcast under.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("id.norlavan.gendingjawaoffline."
                + activity.getClass().getSimpleName() + ".PlaylistManager.broadcast.PLAYLIST_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        Host.runStartedServices();
    }

    /** Long-presses the row and selects this menu entry; returns the row's title, null without the entry. */
    private static String pick(Activity activity, int position, String entry) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // A RecyclerView binds rows only after measure and layout; 1000 by 2000 pixels is enough
        // to bind every track row the test picks.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1000, 2000);
        View row = recycler.findViewHolderForAdapterPosition(position).itemView;
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The row fills the menu through the context-menu listener the screen registered on it.
        row.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (entry.equals(menu.getItem(i).getTitle().toString())) {
                activity.onContextItemSelected(menu.getItem(i));
                // Lets the work posted by the selection run before the title is read.
                Host.idle();
                return ((TextView) row.findViewById(R.id.row_title)).getText().toString();
            }
        }
        return null;
    }

    /** Checks that the latest dialog asks this and presses the button. */
    private void answer(int message, int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Checks the message before clicking, so a wrong dialog fails here instead of being
        // answered.
        assertEquals(app.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText());
        dialog.getButton(button).performClick();
        Host.idle();
    }

    /** The system's answer to the screen's storage permission request. */
    private void answerStorage(Activity activity, boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(STORAGE, request.requestedPermissions[0]);
        if (granted) {
            // Granting on the app first means later permission checks agree with the result
            // dispatched below.
            shadowOf(app).grantPermissions(STORAGE);
        }
        // Result codes 0 and -1 are PackageManager's PERMISSION_GRANTED and PERMISSION_DENIED.
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",
                request.requestedPermissions).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                new int[]{granted ? 0 : -1});
        // Dispatches the result as the system's permission request would, which reaches the
        // screen's onRequestPermissionsResult.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
                request.requestCode, Activity.RESULT_OK, data);
        Host.idle();
    }

    private void setWriteSettings(int mode) {
        // Sets the write-settings app op for this app's uid and package.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), mode);
    }

    private void setPhone(int type) {
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(type);
    }
}
