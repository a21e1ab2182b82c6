/*
 * Works as a command-line driver inside a Robolectric test. After one launch it resolves each
 * call's class by trying PACKAGES in order, and its public method by name and argument count. It
 * converts the argument words by parameter type and invokes the method on null or on the current
 * activity. It then idles the main looper before printing. One counter carries over between calls,
 * so the tag's growing message log is printed only from where the previous call stopped.
 */
package co.ixveza.paipai_huawei;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.android.providers.media.MediaStoreProvider;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;

/**
 * Unity's part and no more, on Robolectric: registers the media store stand-in, launches HWActivity
 * as the launcher does (with -Dpath as its "3DModel_File_Path"), then runs each call of -Dcalls,
 * separated by ";", each "Class.method arg ..." (a static method, else a method of the current
 * activity; int, boolean and String arguments) as Unity's CallStatic and Call do. It prints what
 * each returns, each activity started and every message the game was sent.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnityHostExample {
    /**
     * Tried in this order by pluginClass, so a name that exists in both packages resolves to the
     * first; the second package holds CameraShotActivity.
     */
    private static final String[] PACKAGES = {"co.ixveza.paipai_huawei.", "com.lannevel.camerashots."};

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registered before the activity is built, so queries the activity makes from its first
        // lifecycle step on reach this provider under the "media" authority.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, HWActivity.class);
        String path = System.getProperty("path");
        if (path != null)
            launch.putExtra("3DModel_File_Path", path);
        // setup drives the activity through create, start and resume, so it is fully running
        // before the first call is invoked.
        Robolectric.buildActivity(HWActivity.class, launch).setup();
        System.out.println("launched HWActivity" + (path == null ? "" : " with " + path));

        // Index into the tag's log, which keeps growing across calls; it makes each message print
        // once, under the call that caused it.
        int messagesShown = 0;
        // An unset property gives one empty string, which the check below skips, so nothing runs
        // after the launch; "Hooks.SoundMute true;Hooks.ScanFile /sdcard/a.jpg" runs two calls.
        for (String call : System.getProperty("calls", "").split(";")) {
            String[] words = call.trim().split("\\s+");
            if (words[0].isEmpty())
                continue;
            // The last dot splits class from method, so "Hooks.SoundMute" gives class "Hooks" and
            // method "SoundMute"; a first word with no dot makes substring throw and ends the run.
            int dot = words[0].lastIndexOf('.');
            Class<?> type = pluginClass(words[0].substring(0, dot));
            Method method = method(type, words[0].substring(dot + 1), words.length - 1);
            Object target = Modifier.isStatic(method.getModifiers()) ? null : UnityPlayer.currentActivity;
            Object result = method.invoke(target, arguments(method.getParameterTypes(), words));
            // Runs the work the call posted to the main thread before its result and side effects
            // are printed.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println(call.trim() + " -> "
                    + (method.getReturnType() == void.class ? "done" : describe(result)));

            // Each getNextStartedActivity takes one intent off the queue, so the loop empties it
            // and no intent is printed twice.
            for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; )
                System.out.println("  started " + started);
            List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag(UnityPlayer.MESSAGE_TAG);
            for (; messagesShown < messages.size(); messagesShown++)
                System.out.println("  message " + messages.get(messagesShown).msg);
        }
    }

    private static Class<?> pluginClass(String name) throws ClassNotFoundException {
        for (String pack : PACKAGES) {
            try {
                return Class.forName(pack + name);
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        throw new ClassNotFoundException(name);
    }

    private static Method method(Class<?> type, String name, int argumentCount) throws NoSuchMethodException {
        // Only name and parameter count are compared, so among overloads of equal count the first
        // in getMethods order wins; getMethods covers public methods, inherited ones included.
        for (Method method : type.getMethods())
            if (method.getName().equals(name) && method.getParameterCount() == argumentCount)
                return method;
        throw new NoSuchMethodException(type.getSimpleName() + "." + name + " with " + argumentCount + " arguments");
    }

    private static Object[] arguments(Class<?>[] types, String[] words) {
        Object[] arguments = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            String word = words[i + 1];
            // Boolean.valueOf gives true only for "true" in any letter case, and Integer.valueOf
            // throws on a word that is not a number; every other parameter gets the raw word.
            arguments[i] = types[i] == int.class ? Integer.valueOf(word)
                    : types[i] == boolean.class ? Boolean.valueOf(word) : word;
        }
        return arguments;
    }

    private static String describe(Object result) {
        if (result instanceof IDAndPath) {
            IDAndPath idAndPath = (IDAndPath) result;
            return "ids " + Arrays.toString(idAndPath.getIds()) + " paths " + Arrays.toString(idAndPath.getPaths());
        }
        if (result instanceof Thumbnail) {
            Thumbnail thumbnail = (Thumbnail) result;
            return thumbnail.hasBytes() ? "thumbnail of " + thumbnail.getBytes().length + " bytes" : "no thumbnail";
        }
        if (result instanceof int[])
            return Arrays.toString((int[]) result);
        if (result instanceof Object[])
            return Arrays.toString((Object[]) result);
        return String.valueOf(result);
    }
}
