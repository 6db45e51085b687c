package com.telnelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.telnelor.activities.AdminPanelActivity;
import com.telnelor.activities.DashboardActivity;
import com.telnelor.activities.DebuggingActivity;
import com.telnelor.activities.FirstRunSetupActivity;
import com.telnelor.services.AutoPlayScheduleService;
import com.telnelor.services.HardwareButtonReceiver;
import com.telnelor.utils.ErrorLogger;
import com.telnelor.utils.ThemeManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import standin.backend.AccountRoutes;
import standin.devices.StandInSpeaker;

/** SettingsFragment's jobs, opened from MainActivity's settings button. */
public class SettingsJobsTest extends PeopleScreens {

    @Test
    public void menuOpensEachSubScreenAndBackReturnsToIt() {
        View root = openSettings("bob", 0);
        click(root, R.id.cardHardware);
        assertNotNull(root.findViewById(R.id.switchSamsungMode));
        assertNull(root.findViewById(R.id.cardAudio));
        click(root, R.id.backButton);
        assertNull(root.findViewById(R.id.switchSamsungMode));
        click(root, R.id.cardAdvanced);
        assertEquals(View.GONE, root.findViewById(R.id.layoutAdminPanelButton).getVisibility());
    }

    @Test
    public void appearanceSetsThemeAndCustomColoursAndRerunsTheWizard() {
        View root = openSettings("bob", R.id.cardAppearance);
        click(root, R.id.btnRunSetupWizard);
        Intent wizard = nextStarted();
        assertEquals(FirstRunSetupActivity.class.getName(), wizard.getComponent().getClassName());
        assertTrue(wizard.getBooleanExtra("manual_launch", false));
        assertTrue(main.isFinishing());

        Spinner spinner = root.findViewById(R.id.spinnerThemeSelection);
        spinner.setSelection(1);
        press("app will restart", POSITIVE);
        assertEquals(ThemeManager.Theme.TRON, ThemeManager.getTheme(context));
        assertEquals(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent(),
                nextStarted().getComponent());

        spinner.setSelection(5);
        Dialog designer = dialogWith("Quick Presets");
        ((View) withText(designer.getWindow().getDecorView(), "Ocean").getParent()).performClick();
        ((ViewGroup) withText(designer.getWindow().getDecorView(), "Accent Color").getParent()).getChildAt(1).performClick();
        Dialog picker = dialogWith("Choose Accent Color");
        views(picker.getWindow().getDecorView(), GridLayout.class).get(0).getChildAt(0).performClick();
        press(designer, POSITIVE);
        assertEquals(ThemeManager.Theme.CUSTOM, ThemeManager.getTheme(context));
        assertEquals(0xFF006994, ThemeManager.getPrimaryColor(context));
        assertEquals(0xFFFF0000, ThemeManager.getAccentColor(context));

    }

    @Test
    public void hardwareSwitchesAreStoredWhereTheirReadersLook() {
        View root = openSettings("bob", R.id.cardHardware);
        click(root, R.id.switchHardwareButton);
        assertTrue(prefs().getBoolean("hardware_button_enabled", false));
        click(root, R.id.layoutSelectButton);
        ((AlertDialog) dialogWith("Select Hardware Button")).getListView().performItemClick(null, 2, 2);
        assertEquals("Volume Up", prefs().getString("selected_button", null));
        assertEquals("Volume Up", text(root, R.id.textSelectedButton));
        click(root, R.id.switchLockScreenPTT);
        click(root, R.id.switchKeepAlive);
        click(root, R.id.switchSamsungMode);
        assertTrue(prefs().getBoolean("lock_screen_ptt_enabled", false));
        assertEquals(false, prefs().getBoolean("keep_alive_enabled", true));
        click(root, R.id.layoutLockScreenPTTDiagnostics);
        dialogWith("Lock Screen PTT Setting: \u2705 ENABLED");

        // Samsung mode reaches the hardware button receiver: a press with the screen off wakes it.
        int[] presses = new int[1];
        HardwareButtonReceiver.setHardwareButtonListener(new HardwareButtonReceiver.HardwareButtonListener() {
            public void onPTTPressed() { presses[0]++; }
            public void onPTTReleased() { }
            public void onFastClick(int clickCount) { }
        });
        shadowOf(context.getSystemService(PowerManager.class)).setIsInteractive(false);
        context.registerReceiver(new HardwareButtonReceiver(), new IntentFilter(Intent.ACTION_MEDIA_BUTTON));
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            context.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_VOLUME_UP)), null);
            waitUntil("key", () -> true);
        }
        HardwareButtonReceiver.setHardwareButtonListener(null);
        assertEquals(1, presses[0]);
        assertTrue(ShadowLog.getLogsForTag("HardwareButtonReceiver").stream()
                .anyMatch(l -> l.msg.contains("Waking device for Samsung PTT")));
    }

    @Test
    public void audioSettingsReachTheScheduleServiceAndTheSoundAndMuteReaders() {
        View root = openSettings("bob", R.id.cardAudio);
        click(root, R.id.switchAutoPlay);
        assertEquals(false, prefs().getBoolean("auto_play_enabled", true));
        click(root, R.id.switchScheduleAutoPlay);
        assertTrue(prefs().getBoolean("schedule_auto_play_enabled", false));
        assertTrue(startedServices().contains(AutoPlayScheduleService.class.getName()));

        // A schedule that starts in an hour: until then the service turns auto-play back on.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        pickTime(root, R.id.buttonStartTime, (hour + 1) % 24);
        pickTime(root, R.id.buttonEndTime, (hour + 2) % 24);
        Robolectric.buildService(AutoPlayScheduleService.class).create().startCommand(0, 1);
        waitUntil("auto-play on outside the schedule", () -> prefs().getBoolean("auto_play_enabled", false));

        click(root, R.id.btnMuteAll);
        assertTrue(prefs().getBoolean("mute_all_enabled", false));
        assertEquals("Unmute All", text(root, R.id.btnMuteAll));

        click(root, R.id.buttonUploadCustomSound);
        Uri sound = Uri.parse("content://media/external/audio/media/7");
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(sound));
        waitUntil("sound stored", () -> sound.toString().equals(prefs().getString("notification_sound_uri", null)));
    }

    private void pickTime(View root, int button, int hour) {
        click(root, button);
        TimePickerDialog picker = (TimePickerDialog) dialogWith("");
        picker.updateTime(hour, 0);
        press(picker, POSITIVE);
        assertEquals(hour, prefs().getInt(button == R.id.buttonStartTime ? "schedule_start_hour" : "schedule_end_hour", -1));
    }

    /** Rows; Debugging's Clear logs empties the app's local error log. */
    @Test
    public void advancedRowsOpenDashboardDebuggingAndAdminPanel() {
        View root = openSettings("alice", R.id.cardAdvanced);
        assertTrue(text(root, R.id.textAppVersion).startsWith("PTT Radio v" + BuildConfig.VERSION_NAME));
        click(root, R.id.layoutNetworkDashboard);
        assertEquals(DashboardActivity.class.getName(), startedClass());
        click(root, R.id.layoutAdminPanelButton);
        assertEquals(AdminPanelActivity.class.getName(), startedClass());

        click(root, R.id.layoutDebugging);
        Intent started = nextStarted();
        assertEquals(DebuggingActivity.class.getName(), started.getComponent().getClassName());
        Activity debugging = Robolectric.buildActivity(DebuggingActivity.class, started).setup().get();
        debugging.findViewById(R.id.switchDebugMode).performClick();
        assertTrue(debugging.findViewById(R.id.buttonViewErrorLogs).isEnabled());
        assertTrue(startedServices().contains("com.telnelor.services.ForceCloseDetectionService"));
        File log = new File(context.getFilesDir(), "logs/ptt_error_log.txt");
        assertTrue(log.length() > 0);
        debugging.findViewById(R.id.buttonClearLogs).performClick();
        assertEquals(0, log.length());
        assertTrue(ErrorLogger.getInstance(context).getAllLogs().isEmpty());
    }

    /** Test microphone: asks for the permission, then records three seconds and plays them back. */
    @Test
    public void microphoneTestRecordsThreeSecondsAndPlaysThemBack() throws InterruptedException {
        View root = openSettings("bob", R.id.cardAdvanced);
        click(root, R.id.layoutTestMicrophone);
        toastSays("Microphone permission required");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        click(root, R.id.layoutTestMicrophone);
        press("3-second audio test", POSITIVE);
        toastSays("Recording... speak now");
        Thread.sleep(3000); // the recorder and the microphone measure the wall clock
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        toastSays("Playing back your recording");
        String clip = StandInSpeaker.played().get(0);
        assertTrue(clip.startsWith(new File(context.getExternalFilesDir(null), "audio").getPath()));
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
        assertTrue(new File(clip).exists());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        toastSays("Microphone test complete");
        assertFalse(new File(clip).exists());
    }

    @Test
    public void checkForUpdatesOffersDownloadsAndInstallsOrEnforcesTheServersRelease() throws Exception {
        View root = openSettings("bob", R.id.cardAdvanced);
        click(root, R.id.btnCheckForUpdates);
        dialogWith("You have the latest version: " + BuildConfig.VERSION_NAME);

        Map<String, Object> release = AccountRoutes.versionInfo(store());
        release.put("latest_version", "9.9");
        release.put("version_code", BuildConfig.VERSION_CODE + 1);
        release.put("changelog", "Faster PTT");
        click(root, R.id.btnCheckForUpdates);
        press("Install unknown apps", NEGATIVE);
        assertEquals(release.get("download_url"), nextStarted().getDataString());

        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
        byte[] apk = {'P', 'K', 3, 4, 9};
        store().putUpload("downloads.example", "apk/telnelor.apk", "application/vnd.android.package-archive", apk);
        click(root, R.id.btnCheckForUpdates);
        press("Faster PTT", POSITIVE);
        // The system's download manager fetches the queued request and reports it done.
        long id = shadowOf(context.getSystemService(DownloadManager.class)).getRequestCount() - 1; // ids count from 0
        DownloadManager.Request request = shadowOf(context.getSystemService(DownloadManager.class)).getRequest(id);
        Uri from = shadowOf(request).getUri();
        Files.write(new File(shadowOf(request).getDestination().getPath()).toPath(),
                new OkHttpClient().newCall(new Request.Builder().url(from.toString()).build()).execute().body().bytes());
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        toastSays("Opening installer");
        Intent install = nextStarted();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.telnelor.provider", install.getData().getAuthority());
        assertTrue(install.getData().getPath().endsWith("whisper-9.9.apk"));

        release.put("mandatory", true);
        click(root, R.id.btnCheckForUpdates);
        press("Mandatory Update Required", POSITIVE);
        assertEquals(release.get("download_url"), nextStarted().getDataString());

        release.remove("latest_version");
        click(root, R.id.btnCheckForUpdates);
        toastSays("Failed to check for updates: Server sent no version");
    }
}
