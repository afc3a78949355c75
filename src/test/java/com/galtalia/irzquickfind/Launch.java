/*
 * Runs the app under Robolectric for a set time and prints each change in what the current screen
 * shows. The launcher activity is resolved from the manifest and built as the host would build it.
 * When a server URL is given, the proxy for error reports is pointed at that server, and its
 * settings are entered through Login's settings panel. The loop then runs the main looper, takes
 * over each activity the app starts and prints the screen whenever its texts or its latest toast
 * change. texts walks the view tree and keeps only visible text.
 */
package com.galtalia.irzquickfind;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: boots the app as its host would and prints the texts of the visible views of the
 * current screen each time they change, for -Dseconds (30). With -Dserver=URL it first types URL
 * into the sign-in screen's server settings and saves it; error reports then go to that server too.
 * Run with mvn test -Dtest=Launch; a plain mvn test skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        // An empty value skips both server steps.
        String server = System.getProperty("server", "");
        if (!server.isEmpty()) {
            URI uri = URI.create(server);
            Host.reportsTo(uri.getHost(), uri.getPort());
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The first activity that answers the launcher intent is the one started.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        Activity activity = start(launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name));

        if (!server.isEmpty()) {
            // Opens the panel, enters the URL, toggles the custom-server checkbox and saves. The
            // click flips the checkbox, so it turns the custom server on only when it starts off.
            activity.findViewById(R.id.tvSettings).performClick();
            ((EditText) activity.findViewById(R.id.etServer)).setText(server);
            ((TextView) activity.findViewById(R.id.cbUseCustomServer)).performClick();
            activity.findViewById(R.id.rlSave).performClick();
        }

        String shown = "";
        // The run length comes from the seconds system property in seconds, 30 by default.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 30);
        while (System.currentTimeMillis() < end) {
            // Runs the queued main-looper tasks, so the results that background threads post reach
            // the views before they are read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Each newly started activity is built and becomes the one printed.
            if (next != null && next.getComponent() != null) activity = start(next);
            String now = activity.getClass().getSimpleName() + ": " + texts(activity.getWindow().getDecorView())
                    + (ShadowToast.getLatestToast() == null ? "" : "  (message: " + ShadowToast.getTextOfLatestToast() + ")");
            // Prints only when the line differs from the last one printed.
            if (!now.equals(shown)) System.out.println(shown = now);
            Thread.sleep(50);
        }
    }

    static Activity start(Intent intent) throws ClassNotFoundException {
        // The activity class is loaded from the intent's component name.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Hidden views and everything under them give nothing. A screen with the text "demo" and an
     * empty password field hinted "Password" gives "demo | [Password]".
     */
    static String texts(View view) {
        if (!view.isShown()) return "";
        if (view instanceof ViewGroup) {
            String texts = "";
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String child = texts(((ViewGroup) view).getChildAt(i));
                // The separator goes only between two non-empty parts: children giving "", "A" and
                // "B" give "A | B".
                texts += texts.isEmpty() || child.isEmpty() ? child : " | " + child;
            }
            return texts;
        }
        if (!(view instanceof TextView)) return "";
        TextView text = (TextView) view;
        // An empty field shows its hint in brackets, or nothing when it has no hint.
        return text.getText().length() > 0 ? text.getText().toString()
                : text.getHint() == null ? "" : "[" + text.getHint() + "]";
    }
}
