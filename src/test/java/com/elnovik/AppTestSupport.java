package com.elnovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.Callable;

/**
 * Test helpers: the replacement server (stubs/server) for the whole test JVM, the app's singletons set back before each
 * test (Robolectric gives every test a new Application, the app's singletons would keep the old one), the launcher
 * path and waiting for the app's background work.
 */
public final class AppTestSupport {

    private static final String[] SINGLETONS = {
            "database.SoapboxDBAdapter", "database.SourceDBAdapter", "database.ClusterDBAdapter", "database.CommentDBAdapter",
            "database.ItemMetaDataDbAdapter", "database.RelatedItemDBAdapter", "database.TopicDBAdapter", "extras.TagsManager",
            "utilities.AdsRemovalHelper", "social.UserProfileManager", "social.SoapboxManager", "social.SocialManager",
            "social.CommentsManager", "locale.LocaleManager", "data.DataManager", "grow.massiveinvite.MassiveInviteManager",
            "grow.crosspromo.CrossPromoManager", "utilities.SharedPreference", "connection.HTTPSConnection"};

    private AppTestSupport() {
    }

    /** Starts the replacement server once per JVM, gives the device its id and clears the app's singletons. */
    public static void setUp() throws Exception {
        server.ReplacementServer.start();
        // A device always has an ANDROID_ID (the anonymous identity's device id); Robolectric has none.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // The login flags that CommentsManager reads from the preferences once per JVM, and the interceptor's one recovery.
        for (String flag : new String[]{"mLoggedIn", "isLoggedInSilently"}) {
            Field field = com.elnovik.social.CommentsManager.class.getDeclaredField(flag);
            field.setAccessible(true);
            field.set(null, false);
        }
        com.elnovik.connection.ServerKeyRecoveryInterceptor.onLocaleChanged();
        // A new process starts in the background (the application's session check).
        Field background = com.elnovik.extras.ElnoVikApplication.class.getDeclaredField("inBackground");
        background.setAccessible(true);
        background.set(null, true);
        for (String name : SINGLETONS) {
            Class<?> klass = Class.forName("com.elnovik." + name);
            for (Field field : klass.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                boolean holder = field.getType() == klass || field.getName().equals("mPrefs") || field.getName().equals("client");
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && holder) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    /** Runs the main looper and waits (up to 30 s) for the background work until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("condition not met in time");
    }

    /** Starts the launcher as a user would and follows it to MainActivity. */
    public static ActivityController<MainActivity> launchMain() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, next).setup();
    }

    /** The activity that the given one started last, built and shown. */
    public static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup();
    }
}
