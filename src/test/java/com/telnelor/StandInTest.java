package com.telnelor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import sun.misc.Unsafe;

import standin.backend.StandInBackend;
import standin.backend.Store;
import standin.devices.StandInMicrophone;
import standin.devices.StandInSpeaker;

/**
 * Base of the app's tests: the app runs under Robolectric against the stand-in backend, which
 * every test starts from its seed.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {
    protected StandInBackend backend;
    protected Context context;

    @Before
    public void startBackend() throws Exception {
        backend = StandInBackend.start();
        backend.reset();
        context = RuntimeEnvironment.getApplication();
        forgetSingletons();
        freshDevice();
        jvmRetrofitPlatform = retrofitPlatform(androidRetrofitPlatform());
    }

    /**
     * The app's exchanges with the server end within the test that began them; then Retrofit's
     * own choice (its JVM platform) is put back.
     */
    @After
    public void settleAndRestoreRetrofit() throws Exception {
        try {
            settle();
        } finally {
            retrofitPlatform(jvmRetrofitPlatform);
            platformCrashHandler();
        }
    }

    /**
     * Each start of the app wraps the process-wide crash handler in its own, which hands on to the
     * one it found. The tests share one JVM, so before each class and after each test the handler
     * is the platform's again, as in a new process: it reports the crash. Else an earlier test's
     * app would take this test's crashes (with its Context and token).
     */
    @BeforeClass
    public static void platformCrashHandler() {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            System.err.print("Exception in thread \"" + thread.getName() + "\" ");
            e.printStackTrace();
        });
    }

    private Object jvmRetrofitPlatform;

    /**
     * Retrofit answers Call.enqueue on the main thread, as its Android platform does on a device:
     * on the JVM it finds no Android and would answer on OkHttp's threads, where no Toast or dialog
     * can be made. Its platform is a static final field, so it is swapped through Unsafe.
     */
    private static Object androidRetrofitPlatform() throws Exception {
        Constructor<?> android = Class.forName("retrofit2.Platform$Android").getDeclaredConstructor();
        android.setAccessible(true);
        return android.newInstance();
    }

    private static Object retrofitPlatform(Object platform) throws Exception {
        Field field = Class.forName("retrofit2.Platform").getDeclaredField("PLATFORM");
        Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Unsafe unsafe = (Unsafe) theUnsafe.get(null);
        Object base = unsafe.staticFieldBase(field);
        long offset = unsafe.staticFieldOffset(field);
        Object old = unsafe.getObject(base, offset);
        unsafe.putObject(base, offset, platform);
        return old;
    }

    /**
     * Each test is a new start of the app, as a new process would be: the app's static state
     * (singletons holding an earlier test's Context, preferences and token, listeners, queues)
     * is dropped, collections emptied, FileProvider forgets the folders it resolved, and the
     * support library's broadcast hub (screens of earlier tests would hear this test's broadcasts)
     * starts empty.
     */
    private static void forgetSingletons() throws Exception {
        Field paths = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((java.util.Map<?, ?>) paths.get(null)).clear();
        Field hub = androidx.localbroadcastmanager.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        hub.setAccessible(true);
        hub.set(null, null);
        Path classes = Paths.get(ClassLoader.getSystemResource("com/telnelor/BuildConfig.class").toURI())
                .getParent().getParent().getParent();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(classes.resolve("com/telnelor"))) {
            files = walk.filter(f -> f.toString().endsWith(".class") && !f.getFileName().toString().startsWith("R$")
                    && !f.getFileName().toString().equals("R.class")).collect(Collectors.toList());
        }
        for (Path file : files) {
            String name = classes.relativize(file).toString().replace('/', '.').replaceAll("\\.class$", "");
            for (Field f : Class.forName(name, false, StandInTest.class.getClassLoader()).getDeclaredFields()) {
                int m = f.getModifiers();
                if (!Modifier.isStatic(m) || Modifier.isFinal(m) || f.isSynthetic()) {
                    continue;
                }
                f.setAccessible(true);
                Object value = f.get(null);
                if (f.getType() == boolean.class) {
                    f.setBoolean(null, false);
                } else if (f.getType().isPrimitive()) {
                    f.set(null, f.getType() == long.class ? (Object) 0L : f.getType() == int.class ? (Object) 0
                            : f.get(null));
                } else if (value instanceof android.os.Handler) {
                    f.set(null, new android.os.Handler(Looper.getMainLooper()));
                } else if (value instanceof java.util.Collection) {
                    ((java.util.Collection<?>) value).clear();
                } else if (value instanceof java.util.Map) {
                    ((java.util.Map<?, ?>) value).clear();
                } else if (value != null) {
                    f.set(null, null);
                }
            }
        }
    }

    /**
     * The device's own state, as on a phone: it has an ANDROID_ID (Robolectric has none), its
     * microphone captures, its speaker has played nothing yet, and installing other apps is not
     * allowed (Robolectric keeps that allowance from an earlier test).
     */
    private void freshDevice() {
        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(false);
        android.provider.Settings.Secure.putString(context.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        StandInMicrophone.setCapturing(true);
        StandInSpeaker.clearPlayed();
    }

    protected Store store() {
        return backend.store();
    }

    protected SharedPreferences prefs() {
        return context.getSharedPreferences("TelneLor", Context.MODE_PRIVATE);
    }

    /** Past the first-run wizard, as after a user finished it. */
    protected void finishFirstRun() {
        prefs().edit().putBoolean("first_run_completed", true).putString("selected_theme", "default").commit();
    }

    /** Signed in as this seed user, holding what LoginActivity stores after a login. */
    protected Store.User signIn(String username) {
        finishFirstRun();
        Store.User u = store().userByLogin(username);
        prefs().edit()
                .putString("auth_token", store().newSession(u))
                .putInt("user_id", u.id)
                .putString("username", u.username)
                .putString("email", u.email)
                .putString("display_name", u.displayName)
                .putBoolean("is_admin", u.isAdmin)
                .putString("user_role", u.role)
                .commit();
        return u;
    }

    /** The group's board turned on, as its owner's Enable Board leaves it on the server. */
    protected void enableBoard(int groupId) {
        store().group(groupId).settings.put("board_enabled", new com.google.gson.JsonPrimitive(true));
    }

    /**
     * Runs the main looper until the app has had no exchange with the server for a moment, that
     * moment counted from now at the earliest: a request the app has just queued reaches the
     * server only a little later.
     */
    protected void settle() {
        long from = System.currentTimeMillis();
        waitUntil("the app to settle", () -> backend.quietFor(300) && System.currentTimeMillis() - from > 300);
    }

    /** Runs the main looper and waits for the app's background work until the condition holds. */
    protected void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    // ---- what a user sees and touches, the same in every area's tests ----

    /** The dialog shown last (either AlertDialog kind), once the main looper ran what its show() posted. */
    protected static Dialog latestDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** The view of the dialog shown last. */
    protected static View dialogView() {
        return latestDialog().getWindow().getDecorView();
    }

    /** A button (DialogInterface.BUTTON_*) of this dialog, of either AlertDialog kind. */
    protected static Button dialogButton(Dialog d, int which) {
        return d instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) d).getButton(which)
                : ((android.app.AlertDialog) d).getButton(which);
    }

    /** Presses a button (DialogInterface.BUTTON_*) of the dialog shown last. */
    protected static void clickDialogButton(int which) {
        dialogButton(latestDialog(), which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses the positive button of the dialog shown last. */
    protected static void confirm() {
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    private static ListView dialogList() {
        Dialog d = latestDialog();
        return d instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) d).getListView()
                : d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getListView() : null;
    }

    /** The items of the list dialog shown last. */
    protected static List<String> dialogItems() {
        ListView list = dialogList();
        List<String> items = new ArrayList<>();
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            items.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return items;
    }

    /** Picks the item at index of the list dialog shown last. */
    protected static void clickDialogItem(int index) {
        ListView list = dialogList();
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the item of the list dialog shown last that is this text, else the first that contains it. */
    protected static void clickDialogItem(String text) {
        List<String> items = dialogItems();
        int index = items.indexOf(text);
        for (int i = 0; index < 0 && i < items.size(); i++) {
            index = items.get(i).contains(text) ? i : -1;
        }
        if (index < 0) {
            throw new AssertionError("No item " + text + " in " + items);
        }
        clickDialogItem(index);
    }

    /** The texts of the toasts shown so far, in showing order. */
    protected static List<String> toasts() {
        List<String> out = new ArrayList<>();
        for (android.widget.Toast shown : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            try {
                Field f = org.robolectric.shadows.ShadowToast.class.getDeclaredField("text");
                f.setAccessible(true);
                out.add(String.valueOf(f.get(org.robolectric.shadow.api.Shadow.extract(shown))));
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        return out;
    }

    /** The first view under root whose text contains this text, or null. */
    protected static View withText(View root, String text) {
        for (TextView v : views(root, TextView.class)) {
            if (v.getText().toString().contains(text)) {
                return v;
            }
        }
        return null;
    }

    /** The views under root (root included) of this type, in layout order. */
    protected static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** A finger tap on the view's centre, dispatched through the activity as the screen delivers it. */
    protected static void tap(Activity activity, View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
            activity.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    protected static int count(RecyclerView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** The bound row at position, after laying the list out as a tall screen would. */
    protected static View row(RecyclerView list, int position) {
        layOut(list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The row of the list that shows this text (null when none), after laying the list out. */
    protected static View row(RecyclerView list, String text) {
        layOut(list);
        View shown = withText(list, text);
        return shown == null ? null : list.findContainingItemView(shown);
    }

    /** The row of the list that shows this text, once the list shows it. */
    protected View shownRow(RecyclerView list, String text) {
        waitUntil("row " + text, () -> row(list, text) != null);
        return row(list, text);
    }

    private static void layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
    }

    /** The next activity the app started, in starting order (null when none). */
    protected static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Answers what the activity started last for a result (a picker, the camera) with this data. */
    protected static Intent answer(Activity activity, Intent data) {
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, data);
        shadowOf(Looper.getMainLooper()).idle();
        return started;
    }
}
