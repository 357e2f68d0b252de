package com.zennerel.yinyueba;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.robospice.MultiJacksonGoogleHttpClientSpiceService;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.activity.MainActivity;
import com.zennerel.appconfig.AppSettings;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowView;

import server.Server;
import server.Store;

/**
 * Plays the host's part for the tests and the start command: the server stand-in on this machine,
 * the binding of the request service, starting the activities the app asks for, and time passing
 * on the main thread.
 */
public class AppHost {
    private static Server server;
    private static final List<Activity> screens = new ArrayList<>();

    /**
     * The app's process-wide singletons (class, static field). A new process starts without them;
     * on this host they outlive a test, holding the last test's context and databases.
     */
    private static final String[][] SINGLETONS = {
        {"com.almefen.demo.ui.CCPHelper", "instance"},
        {"com.almefen.demo.sqlite.IMDatabaseManager", "instance"},
        {"com.almefen.demo.tools.AudioPlayerManager", "instance"},
        {"com.almefen.demo.tools.NotificationSoundHelper", "instance"},
        {"com.almefen.demo.tools.SpeakerManager", "instance"},
        {"com.jalritec.util.PFPictureMessageSender", "instance"},
        {"com.jalritec.util.ScreenAdsManager", "dialog"},
        {"com.jalritec.util.greendao.DaoManager", "daoSession"},
        {"com.jalritec.util.greendao.DaoManager", "database"},
        {"com.jalritec.api.AccountInfoManager", "_sharedManager"},
        {"com.jalritec.location.BaiduLBSManager", "instance"},
        {"com.jalritec.record.RecordManager", "instance"},
        {"com.jalritec.weibo.WeiboManager", "instance"},
        {"com.jalritec.message.BadgeDatabase", "instance"},
        {"com.jalritec.message.BadgeManager", "instance"},
        {"com.jalritec.model.question.QuestionConfBean", "instance"},
        {"com.jalritec.ychmusic.activity.MainActivity", "activeInstance"},
        {"com.jalritec.ychmusic.activity.MainActivity", "albumConfig"},
        {"com.welranix.piano.BluetoothPianoController", "pianoController"},
        {"com.welranix.piano.BluetoothDeviceFinder", "finder"},
        {"com.jalritec.robospice.RoboSpiceManager", "roboSpiceManager"},
        {"com.jalritec.robospice.RoboSpiceManager", "spiceManager"},
        {"com.tencent.smtt.sdk.CookieSyncManager", "instance"},
        {"com.tencent.smtt.sdk.CookieManager", "instance"},
        {"com.tencent.smtt.sdk.WebIconDatabase", "instance"},
    };

    private static final java.util.List<Object> ENDED = new java.util.ArrayList<>();

    private static boolean declaresFinalize(Class<?> type) {
        try {
            type.getDeclaredMethod("finalize");
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /** Clears the singletons, as a new process would have them. */
    private static void newProcess() throws ReflectiveOperationException {
        // the last run's requests end with it, so their answers don't reach this one
        if (RoboSpiceManager.spiceManager != null && RoboSpiceManager.spiceManager.isStarted()) {
            RoboSpiceManager.spiceManager.cancelAllRequests();
            RoboSpiceManager.spiceManager.shouldStop();
        }
        for (String[] singleton : SINGLETONS) {
            Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            Object old = field.get(null);
            // an ended process runs no finalizer later (CCPHelper's would switch off this run's IM SDK)
            if (old != null && declaresFinalize(old.getClass())) {
                ENDED.add(old);
            }
            field.set(null, null);
        }
    }

    /**
     * Starts the server once per run, with its data back at the seeds, and gives the app the state
     * of a new process (each test is one run of the app; static state outlives it on this host).
     */
    public static Server server() throws Exception {
        screens.clear();
        newProcess();
        RoboSpiceManager.getInstance();
        // A test class of another configuration runs in another class loader, with its own AppHost
        // and server: the one running is stopped first, as the port is the same.
        Object running = System.getProperties().get(Server.class.getName());
        if (server == null || running != server) {
            if (running != null) {
                running.getClass().getMethod("stop").invoke(running);
            }
            server = Server.start(new File("stubs/server/data"));
            System.getProperties().put(Server.class.getName(), server);
        } else {
            server.store.reset();
        }
        return server;
    }

    /**
     * Signs a user in as the login screen does: the server's login answer and the user's info go
     * into the app's account store.
     */
    public static void signIn(String phone, String password) throws Exception {
        JSONObject login = new JSONObject(call("/api/login/phone", new JSONObject().put("phone", phone).put("password", password).toString(), null));
        AccountInfoManager account = AccountInfoManager.sharedManager();
        account.saveAccountInfoWithLogin(login);
        account.saveAccountInfoWithLoadedUserInfo(new JSONObject(call("/api/user?userId=" + account.loginUserId(), null, account)));
    }

    /** Calls the server as the app does (POST with a body, else GET), with the signed-in user's headers. */
    public static String call(String path, String body, AccountInfoManager account) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(AppSettings.baseUrl + path).openConnection();
        if (account != null && account.isUserLogined()) {
            connection.setRequestProperty("X-MEET-USER-ID", String.valueOf(account.loginUserId()));
            connection.setRequestProperty("X-MEET-USER-TOKEN", account.loginUserToken());
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The texts the screen shows, in order (visible TextViews and content descriptions). */
    public static String screenText(Activity activity) {
        StringBuilder text = new StringBuilder();
        collectText(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collectText(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** Binds the app's request service as Android would, for the application of this test. */
    public static void bindServices() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<MultiJacksonGoogleHttpClientSpiceService> service = Robolectric.buildService(MultiJacksonGoogleHttpClientSpiceService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MultiJacksonGoogleHttpClientSpiceService.class),
                service.get().onBind(new Intent()));
    }

    /** The running server's data, for a test that sets up or checks what the server holds. */
    public static Store store() {
        return server.store;
    }

    /** The bytes of a file the server keeps (an uploaded attachment), by its id. */
    public static byte[] stored(Object id) {
        return java.util.Base64.getDecoder().decode(server.store.find("attachments", "id", id).get("data").getAsString());
    }

    /**
     * Opens a screen's photo sheet with the given view, picks its first button (拍照) and answers as
     * the camera does: a 64x40 picture written where the screen asked for it.
     */
    public static void takePhoto(Activity screen, View opener) throws Exception {
        ViewGroup decor = (ViewGroup) screen.getWindow().getDecorView();
        int layers = decor.getChildCount();
        opener.performClick();
        if (!await(() -> decor.getChildCount() > layers, 2)) {
            throw new AssertionError("no photo sheet");
        }
        first(decor.getChildAt(layers), Button.class).performClick();
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        photo.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(64, 40, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, new Intent());
    }

    /** The first view of a type under a view, depth first, or null. */
    public static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = first(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * For a test that opens a screen directly: the state the app is in once its main screen has
     * started (services bound, the shared request manager started as MainActivity starts it).
     */
    public static Server appStarted() throws Exception {
        Server started = server();
        bindServices();
        RoboSpiceManager.spiceManager.start(RuntimeEnvironment.getApplication());
        return started;
    }

    /**
     * Instead of appStarted, for a screen whose code reaches the main screen (MainActivity's
     * activeInstance): MainActivity is created underneath, as on a device, where it always lies
     * below the other screens; it starts the shared request manager itself.
     */
    public static void mainBelow() throws Exception {
        server();
        bindServices();
        Robolectric.buildActivity(MainActivity.class).create();
    }


    /** Each test on a machine on UTC: the app still stores and shows China's time, as it reads it. */
    public static org.junit.rules.TestRule onUtc() {
        return new org.junit.rules.ExternalResource() {
            private final java.util.TimeZone zone = java.util.TimeZone.getDefault();

            @Override
            protected void before() {
                java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("UTC"));
            }

            @Override
            protected void after() {
                java.util.TimeZone.setDefault(zone);
            }
        };
    }

    /** Lets time pass on the main looper, drawing the screens as a display would, until the condition holds or the seconds pass. */
    public static boolean await(BooleanSupplier condition, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 20 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            for (Activity screen : screens) {
                View decor = screen.getWindow().getDecorView();
                if (!screen.isFinishing() && decor.getWidth() > 0) {
                    drawFrame(decor);
                }
            }
        }
        return condition.getAsBoolean();
    }

    /** Draws one frame of a window at the current time, as the display's refresh does. */
    private static void drawFrame(View decor) {
        try {
            Field attachInfo = View.class.getDeclaredField("mAttachInfo");
            attachInfo.setAccessible(true);
            Object info = attachInfo.get(decor);
            if (info == null) {
                return;
            }
            Field drawingTime = info.getClass().getDeclaredField("mDrawingTime");
            drawingTime.setAccessible(true);
            drawingTime.setLong(info, SystemClock.uptimeMillis());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Starts an activity and keeps it on the display, where views animate as they are drawn. */
    public static <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        ShadowView.setUseRealViewAnimations(true);
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller.get());
        return controller;
    }

    /** Makes the screen anew, as a turn of the device does, and keeps the new one on the display. */
    public static <T extends Activity> T recreate(ActivityController<T> controller) {
        controller.recreate();
        screens.add(controller.get());
        return controller.get();
    }

    /** Starts the activity that the given one asked for last, as Android would. */
    @SuppressWarnings("unchecked")
    public static ActivityController<Activity> follow(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        return (ActivityController<Activity>) launch(type, next);
    }
}
