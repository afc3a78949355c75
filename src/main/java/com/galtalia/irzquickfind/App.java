/*
 * Starts with the app process: stores the device id and installs a handler that reports uncaught
 * exceptions before passing them on. Static helpers log, show toasts and format strings in the US
 * locale. sendReportToServer POSTs a form-encoded body of device details and a URL-encoded stack
 * trace. Crashes go out as type 1 on the crashing thread; exceptions given to e go out as type 2
 * on a new thread. imei is static and read by every report, so a report sent before onCreate
 * carries null there.
 */
package com.galtalia.irzquickfind;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

public class App extends Application {
    private static String imei;
    @Override
    public void onCreate() {
        // get imei
        imei = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();

        // The tracker's field initializer runs during this construction, before the default is
        // replaced, so it captures the platform handler rather than itself.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionTracker());
        super.onCreate();
    }

    public class ExceptionTracker implements Thread.UncaughtExceptionHandler {
        Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            try {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                throwable.printStackTrace(pw);
                // The report is sent synchronously, before the old handler runs and the process
                // typically ends. The text is encoded here because sendReportToServer puts trace
                // into the body unchanged.
                sendReportToServer(URLEncoder.encode(App.f("%s\n%s", thread.toString(), sw.toString()), "utf-8"), 1);
            } catch (Exception e) {
                App.e(e);
            }
            // Passing the throwable on after the report keeps the platform's normal crash
            // handling.
            if (oldHandler != null) {
                oldHandler.uncaughtException(thread, throwable);
            }
        }
    }

    public static void d(String s) {
        // log messages
        Log.d("irz", s);
    }

    public static void e(Exception e) {
        try {
            e.printStackTrace();
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            // The trace is encoded before the thread starts, and it is final so the anonymous
            // Runnable can capture it.
            final String trace = URLEncoder.encode(sw.toString(), "utf-8");
            // sent on a thread of its own, so that a caller on the main thread doesn't wait for it
            new Thread(new Runnable() {
                @Override
                public void run() {
                    sendReportToServer(trace, 2);
                }
            }).start();
        } catch (Exception eR) {
            eR.printStackTrace();
        }
    }

    public static void m (Context context, String message) {
        // display short toast
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static String f(String format, Object... args) {
        // String format with simpler syntax
        return String.format(Locale.US, format, args);
    }

    // http POST data to application server
    public static void sendReportToServer(String trace, int type) {
        HttpURLConnection conn = null;
        try {
            // This lifts StrictMode limits so network I/O is allowed on the calling thread. The
            // policy is not restored afterwards, so the change stays on that thread.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            String deviceInfo = URLEncoder.encode(App.f("Vendor: %s\nModel: %s\nIMEI: %s" +
                            "\nDisplay: %s x %s\nLocale: %s\nApp version: %s\nBuilt: %s\nAPI: %s\nS/W version: %s\nName: %s",
                    Build.MANUFACTURER,
                    Build.MODEL,
                    imei,
                    Resources.getSystem().getDisplayMetrics().widthPixels,
                    Resources.getSystem().getDisplayMetrics().heightPixels,
                    Resources.getSystem().getConfiguration().locale.getLanguage(),
                    "2.2",
                    Time.getTime(1459293533613L, 6),
                    Build.VERSION.SDK_INT,
                    Build.VERSION.RELEASE,
                    Build.VERSION.CODENAME), "utf-8");
            // device and trace are already URL-encoded, so the body is a valid form, for example
            // action=exception&app=1&type=2&device=Vendor%3A...&trace=java.lang....
            String data = App.f("action=exception&app=1&type=%d&device=%s&trace=%s", type, deviceInfo, trace);

            //Send post request to site
            URL url = new URL("https://app.tracker.example");

            conn = (HttpURLConnection) url.openConnection();

            conn.setReadTimeout(12000);
            conn.setConnectTimeout(12000);
            conn.setInstanceFollowRedirects(false);
            conn.setUseCaches (false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");

            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            conn.setRequestProperty("Content-Length", Integer.toString(data.length()));
            conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");
            // After encoding, every character in data is ASCII, so its char count, its
            // default-charset byte count and its UTF-8 byte count are equal. That is why both
            // length headers match the bytes written.
            conn.setFixedLengthStreamingMode(data.getBytes().length);

            // Send request
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.write(data.getBytes("UTF-8"));

            // Get response
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The response is read to its end so the exchange completes; the bytes are then
            // discarded.
            BufferedInputStream ins = new BufferedInputStream(conn.getInputStream());
            int current;
            while ((current = ins.read()) != -1) {
                bos.write(current);
            }
            bos.close();
        } catch (Exception e) {
            // Failures here are only printed; routing them through App.e would start another
            // report that could fail the same way.
            e.printStackTrace();
        } finally {
            // Runs after success and after failure alike, so the connection is released either
            // way.
            if (conn != null) conn.disconnect();
        }
    }
}
