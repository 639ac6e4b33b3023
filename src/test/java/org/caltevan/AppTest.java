/*
 * Robolectric tests that walk the app's flow: the crash handler and launcher, login and consent,
 * the floating panel started by ScreenRecordService, countdown and recording, stop, failed start,
 * low storage, logout and close. Helpers build state in steps. login fills and clicks the form,
 * loginAndConsent feeds the consent result back and returns the service intent, startPanel runs
 * that service and takes the panel view, and record also runs the countdown. setUp mounts external
 * storage with a set amount of free space, and shadows make MediaRecorder start or stop throw.
 */
package org.caltevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.compat.Compatibility;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.media.MediaRecorder;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.caltevan.activity.LoginActivity;
import org.caltevan.service.ScreenRecordService;
import org.caltevan.utils.ScreenUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private final CodeApplication app = (CodeApplication) RuntimeEnvironment.getApplication();
    /**
     * Set by loginAndConsent; closeStopsServiceAndExitsApp checks that AppExit finished it.
     */
    private LoginActivity login;
    private ScreenRecordService service;
    private View panel;

    @Before
    public void setUp() throws Exception {
        // As on a device for this app's target SDK (below 34): MediaProjection asks for no callback.
        Compatibility.setOverrides(new Compatibility.ChangeConfig(Collections.emptySet(), Collections.singleton(269849258L)));
        // Mounted, so code that uses external storage gets the directory that storage sets.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 1L << 40 bytes is 1 TiB, far above the 300M named in the low-space alert, so recording
        // tests get past that check.
        storage(1L << 40);
    }

    @After
    public void tearDown() {
        // Clears the change override so it does not carry into other tests.
        Compatibility.clearOverrides();
    }

    /** External storage whose free space the test sets. */
    private static void storage(long usable) throws Exception {
        // A real temporary directory, so files written there exist and can be read back.
        Path real = Files.createTempDirectory("sdcard");
        // Only getUsableSpace is overridden; every other File call acts on the real directory.
        File dir = new File(real.toString()) {
            @Override
            public long getUsableSpace() {
                return usable;
            }
        };
        // A Path proxy whose toFile returns the overriding File, so a File taken from it reports
        // the set free space; every other call is forwarded to the real path.
        ShadowEnvironment.setExternalStorageDirectory((Path) Proxy.newProxyInstance(Path.class.getClassLoader(),
                new Class<?>[] {Path.class}, (p, m, a) -> m.getName().equals("toFile") ? dir : m.invoke(real, a)));
    }

    private LoginActivity login(String name) {
        // setup() takes the activity through create, start and resume, so the click listener
        // exists, and so does the consent request when a user is saved.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.login_name)).setText(name);
        activity.findViewById(R.id.login_btn).performClick();
        // Runs queued main-thread messages, so a toast posted through ToastUtils is shown.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The capture consent, as the system gives it. */
    private static Intent consent() {
        // A proxy IMediaProjection whose boolean methods return true, int methods return 0,
        // asBinder returns this binder, and all other methods return null.
        Binder binder = new Binder();
        Object projection = Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[] {IMediaProjection.class}, (p, m, a) -> m.getReturnType() == boolean.class ? true
                        : m.getReturnType() == int.class ? 0 : m.getName().equals("asBinder") ? binder : null);
        // With the interface attached, an AIDL asInterface lookup on the binder finds the proxy
        // in-process instead of making a remote call.
        binder.attachInterface((IMediaProjection) projection, "android.media.projection.IMediaProjection");
        return new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder);
    }

    private Intent loginAndConsent(String name) {
        login = login(name);
        // This is the consent screen intent that LoginActivity launched; answering it with
        // RESULT_OK and the consent makes LoginActivity start the service.
        Intent request = shadowOf(login).getNextStartedActivityForResult().intent;
        shadowOf(login).receiveResult(request, Activity.RESULT_OK, consent());
        return shadowOf(app).getNextStartedService();
    }

    private void startPanel() {
        // startCommand(0, 1) passes flags 0 and start id 1, delivering the intent built by
        // LoginActivity.
        service = Robolectric.buildService(ScreenRecordService.class, loginAndConsent("张三")).create()
                .startCommand(0, 1).get();
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
        // The panel is taken as the view most recently added to the window manager.
        panel = views.get(views.size() - 1);
    }

    private String text(int id) {
        return ((TextView) panel.findViewById(id)).getText().toString();
    }

    private static void idle(int seconds) {
        // First runs what is due now, then advances the clock one second per step so each
        // one-second tick runs in turn.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    private void record() {
        startPanel();
        panel.findViewById(R.id.start_rec).performClick();
        // Three seconds let the 3-2-1 countdown finish, which startCountsDownThenRecords shows is
        // when recording begins.
        idle(3);
    }

    @Test
    public void startRegistersCrashHandlerAndOpensLauncher() throws Exception {
        assertSame(app, CodeApplication.getContext());
        AtomicReference<Throwable> passedOn = new AtomicReference<>();
        // Set before onCreate, so the crash handler installed there keeps this handler as its
        // predecessor and passes the crash on.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.set(e));
        app.onCreate();
        RuntimeException crash = new RuntimeException("boom");
        Thread thread = new Thread(() -> {
            throw crash;
        });
        thread.start();
        // join waits until the handler has written the log and passed the crash on.
        thread.join();
        assertSame(crash, passedOn.get());
        assertTrue(new String(Files.readAllBytes(new File(app.getFilesDir(), "crash.log").toPath())).contains("boom"));

        // The manifest's launcher entry must resolve to LoginActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        assertNotNull(Robolectric.buildActivity(LoginActivity.class, launch).setup().get().findViewById(R.id.login_btn));
    }

    @Test
    public void loginRefusesEmptyNameThenSavesUserAndStartsService() throws Exception {
        // A single space trims to empty: a toast appears and no consent is requested.
        LoginActivity empty = login(" ");
        assertEquals("用户名不能为空", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(empty).getNextStartedActivityForResult());

        Intent started = loginAndConsent("张三");
        assertEquals(ScreenRecordService.class.getName(), started.getComponent().getClassName());
        assertEquals("张三", started.getStringExtra("username"));
        assertEquals(Activity.RESULT_OK, started.getIntExtra("resultCode", 0));
        assertNotNull(started.getParcelableExtra("data"));
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, started.getIntExtra("mWidthPixels", 0));
        assertEquals(app.getResources().getDisplayMetrics().densityDpi, started.getIntExtra("mDensityDpi", 0));
        // The user file lies under the external storage directory that storage set up.
        File user = new File(Environment.getExternalStorageDirectory(), "loginMsyk/userRec.txt");
        assertEquals("张三", new String(Files.readAllBytes(user.toPath()), "UTF-8"));

        // A saved user skips the form; a refused capture only shows a toast.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A saved user makes onCreate request consent at once, and answering RESULT_CANCELED must
        // start no service.
        shadowOf(again).receiveResult(shadowOf(again).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("未获得录屏权限", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void panelShowsUserAndMovesWithDrag() {
        startPanel();
        assertEquals("张三", text(R.id.user_name));
        int[] at = new int[2];
        panel.findViewById(R.id.user_name).getLocationInWindow(at);
        // Press one pixel inside the name label, then move 100 right and 200 down.
        panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 1, at[1] + 1, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, at[0] + 101, at[1] + 201, 0));
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) panel.getLayoutParams();
        // The panel follows the drag delta: x is 100, and y is 200 less the status bar height.
        assertEquals(100, params.x);
        assertEquals(200 - ScreenUtils.getStatusBarHeight(app), params.y);
    }

    @Test
    public void startCountsDownThenRecords() {
        startPanel();
        panel.findViewById(R.id.start_rec).performClick();
        // The countdown shows 3 at once and 2 after one second.
        assertEquals("3", text(R.id.rec_text));
        idle(1);
        assertEquals("2", text(R.id.rec_text));
        idle(2);
        // After three seconds in all, the recording row shows and the recorder is recording.
        assertEquals(View.VISIBLE, panel.findViewById(R.id.rec_layout).getVisibility());
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(service, "mMediaRecorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        // Output goes under Pictures/Screenshots as msyk_, eight digits, an underscore, six digits
        // and .mp4.
        assertTrue(recorder.getOutputPath().matches(".*/Pictures/Screenshots/msyk_\\d{8}_\\d{6}\\.mp4"));
        // The display count is 2 while recording and falls back to 1 once recording ends.
        assertEquals(2, ((DisplayManager) app.getSystemService(Context.DISPLAY_SERVICE)).getDisplays().length);
        idle(2);
        // After two more seconds the elapsed-time text reads 00:00:02.
        assertEquals("00:00:02", text(R.id.time_text));
    }

    @Test
    public void stopIsIgnoredUntilMoreThanThreeSecondsThenScansFile() {
        record();
        // After two seconds of recording, a stop click is ignored and the recorder remains.
        idle(2);
        panel.findViewById(R.id.stop_rec).performClick();
        assertNotNull(ReflectionHelpers.getField(service, "mMediaRecorder"));
        idle(2);
        // At four seconds the path is read before stopping, since the field is null afterwards.
        String path = shadowOf((MediaRecorder) ReflectionHelpers.getField(service, "mMediaRecorder")).getOutputPath();
        panel.findViewById(R.id.stop_rec).performClick();
        assertNull(ReflectionHelpers.getField(service, "mMediaRecorder"));
        // The stopped file goes to the media scanner, and the panel returns to idle with one
        // display.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(path));
        assertEquals("录制", text(R.id.rec_text));
        assertEquals(View.GONE, panel.findViewById(R.id.rec_layout).getVisibility());
        assertEquals(1, ((DisplayManager) app.getSystemService(Context.DISPLAY_SERVICE)).getDisplays().length);
    }

    /** On a device, start throws when the microphone is taken by another app. */
    @Implements(MediaRecorder.class)
    public static class StartFails extends ShadowMediaRecorder {
        @Implementation
        protected void start() {
            throw new IllegalStateException("start failed");
        }
    }

    @Test
    @Config(shadows = StartFails.class)
    public void failedStartPutsPanelBack() {
        // record() ends after the countdown, which is when start throws in this shadow.
        record();
        idle(2);
        // Two seconds later the panel is back to idle: the label is reset, a failure toast shows,
        // the timer reads zero, the recorder is gone and the second display is released.
        assertEquals("录制", text(R.id.rec_text));
        assertEquals("录制失败", ShadowToast.getTextOfLatestToast());
        assertEquals("00:00:00", text(R.id.time_text));
        assertNull(ReflectionHelpers.getField(service, "mMediaRecorder"));
        assertEquals(1, ((DisplayManager) app.getSystemService(Context.DISPLAY_SERVICE)).getDisplays().length);
    }

    @Test
    public void lowSpaceShowsAlertInsteadOfRecording() throws Exception {
        // 100L << 20 bytes is 100 MiB, below the 300M limit named in the alert.
        storage(100L << 20);
        startPanel();
        panel.findViewById(R.id.start_rec).performClick();
        // Four seconds cover the countdown; the alert shows instead of a recording and the label
        // stays idle.
        idle(4);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("存储空间不足300M,请扩容后再进行录制", shadowOf(dialog).getMessage().toString());
        assertEquals("录制", text(R.id.rec_text));
    }

    /** On a device, stop throws when no frame was recorded yet. */
    @Implements(MediaRecorder.class)
    public static class StopBeforeFirstFrame extends ShadowMediaRecorder {
        @Implementation
        protected void stop() {
            throw new RuntimeException("stop failed");
        }
    }

    @Test
    @Config(shadows = StopBeforeFirstFrame.class)
    public void logoutDeletesUserStopsRecordingAndReturnsToLogin() {
        // Here stop throws, so the test checks that logout still completes.
        record();
        panel.findViewById(R.id.user_go_out).performClick();
        // Runs the posted dialog display before its button is clicked.
        idle(0);
        // Confirming deletes the saved user, drops the recorder even though stop throws, starts
        // LoginActivity and stops the service.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertFalse(new File(Environment.getExternalStorageDirectory(), "loginMsyk/userRec.txt").exists());
        assertNull(ReflectionHelpers.getField(service, "mMediaRecorder"));
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void closeStopsServiceAndExitsApp() {
        startPanel();
        // Close stops the service, finishes the registered LoginActivity through AppExit and kills
        // the process.
        panel.findViewById(R.id.screenrecord_close).performClick();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(login.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
