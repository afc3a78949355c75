/*
 * Drives the sign-in screen. At each start it restores the saved user row once, then posts a
 * vehicle-list request with the stored session cookies, and opens Main when the reply shows the
 * session is still valid. When the server answers "noauth", the login form is shown and auth posts
 * the typed credentials. Each reply handed to HttpAnswer is parsed on the UI thread by RunParser,
 * which starts Main, marks a field, loads a captcha image, or schedules a ReConnectTask that runs
 * checkSession again. Listeners and the receiver live from onStart to onPause, and the retry timer
 * lives from onStart to onStop.
 */
package com.galtalia.irzquickfind;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.net.URI;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class Login extends Activity{

    /**
     * Set to this in onStart; the inner classes pass it as the Context to App.m and GetPage.
     */
    Login activity;

    DBHelper dbHelper;

    /**
     * Holds the server choice, cookies and login read from row id 1. RunParser replaces its
     * cookies with those of each reply, and it is handed to Main as an extra on success.
     */
    User user;
    LinearLayout llAuth, llCaptcha, llSettings;
    ImageView imCaptcha;
    EditText etLogin, etPassword, etCaptcha, etServer;
    CheckBox cbUseCustomServer;
    ProgressBar bar;
    TextView tvError, tvSettings;
    RelativeLayout rlCancel, rlSave;

    HttpAnswer httpAnswer;

    EditTextWatcher editTextWatcher;
    EditTextListener editTextListener;
    SettingsListener settingsListener;
    AuthReceiver authReceiver;
    /** Runs the retries of this start; onStop cancels it. */
    Timer timer;

    /**
     * Keeps checkSession from reading the database again on retries. It belongs to this instance,
     * so a new Login reads the row again.
     */
    boolean isUserInfoLoaded;

    /** Activity function section **/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        user = new User();
        dbHelper = new DBHelper(this);
        httpAnswer = new HttpAnswer();
        editTextWatcher = new EditTextWatcher();
        editTextListener = new EditTextListener();
        settingsListener = new SettingsListener();
        authReceiver = new AuthReceiver();

        llAuth = (LinearLayout) findViewById(R.id.llAuth);
        llCaptcha = (LinearLayout) findViewById(R.id.llCaptcha);
        llSettings = (LinearLayout) findViewById(R.id.llSettings);
        rlCancel = (RelativeLayout) findViewById(R.id.rlCancel);
        rlSave = (RelativeLayout) findViewById(R.id.rlSave);
        etLogin = (EditText) findViewById(R.id.etLogin);
        etPassword = (EditText) findViewById(R.id.etPassword);
        etCaptcha = (EditText) findViewById(R.id.etCaptcha);
        etServer = (EditText) findViewById(R.id.etServer);
        tvError = (TextView) findViewById(R.id.tvAuthError);
        tvSettings = (TextView) findViewById(R.id.tvSettings);
        imCaptcha = (ImageView) findViewById(R.id.imCaptcha);
        bar = (ProgressBar) findViewById(R.id.progressBar);
        cbUseCustomServer = (CheckBox) findViewById(R.id.cbUseCustomServer);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The form stays hidden behind the progress bar until a reply shows the session is not
        // valid.
        llAuth.setVisibility(View.GONE);
        bar.setVisibility(View.VISIBLE);

        etLogin.addTextChangedListener(editTextWatcher);
        etPassword.addTextChangedListener(editTextWatcher);
        etCaptcha.addTextChangedListener(editTextWatcher);

        etLogin.setOnEditorActionListener(editTextListener);
        etPassword.setOnEditorActionListener(editTextListener);
        etCaptcha.setOnEditorActionListener(editTextListener);

        rlCancel.setOnClickListener(settingsListener);
        rlSave.setOnClickListener(settingsListener);
        tvSettings.setOnClickListener(settingsListener);
    }

    @Override
    public void onStart() {
        super.onStart();

        activity = this;

        // onPause removes these listeners and the receiver, so onStart attaches them again each
        // time the screen returns.
        etLogin.addTextChangedListener(editTextWatcher);
        etPassword.addTextChangedListener(editTextWatcher);
        etCaptcha.addTextChangedListener(editTextWatcher);

        etLogin.setOnEditorActionListener(editTextListener);
        etPassword.setOnEditorActionListener(editTextListener);
        etCaptcha.setOnEditorActionListener(editTextListener);

        rlCancel.setOnClickListener(settingsListener);
        rlSave.setOnClickListener(settingsListener);
        tvSettings.setOnClickListener(settingsListener);
        // Replies for this screen arrive as local broadcasts with the action "userHttpAuth", and
        // AuthReceiver passes them to the parser.
        LocalBroadcastManager.getInstance(this).registerReceiver(authReceiver, new IntentFilter("userHttpAuth"));
        // A cancelled Timer cannot schedule again, so each start makes a new one to pair with the
        // cancel in onStop.
        timer = new Timer();

        checkSession();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pending retries end with the screen; the next onStart checks the session again.
        timer.cancel();
    }

    @Override
    public void onPause() {
        super.onPause();

        try{
            etLogin.removeTextChangedListener(editTextWatcher);
            etPassword.removeTextChangedListener(editTextWatcher);
            etCaptcha.removeTextChangedListener(editTextWatcher);

            etLogin.setOnEditorActionListener(null);
            etPassword.setOnEditorActionListener(null);
            etCaptcha.setOnEditorActionListener(null);

            rlCancel.setOnClickListener(null);
            rlSave.setOnClickListener(null);
            tvSettings.setOnClickListener(null);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(authReceiver);
        } catch(Exception ex) {
            App.e(ex);
        }
    }

    /** Authentication section **/

    public void auth(View view){
        // Called either from the layout with a View or from EditTextListener with null; the
        // argument is never read. Login and password are trimmed, but the captcha is sent as
        // typed.
        String login, password, captcha;
        int error =0;

        SQLiteDatabase db = null;

        login = etLogin.getText().toString().trim();
        password = etPassword.getText().toString().trim();
        captcha = etCaptcha.getText().toString();

        tvError.setText("");
        llAuth.setVisibility(View.GONE);
        bar.setVisibility(View.VISIBLE);

        try {
            db = dbHelper.getWritableDatabase();
            // The typed login is stored before it is checked, so a later Login instance fills the
            // field with it even when validation fails here.
            db.execSQL("update user set login = ? where id = 1", new Object[]{login});

            user.login = login;

            // Both fields must be 3 to 48 characters after trimming. A login of "ab" (length 2)
            // stops here and no request is sent. Only the first failing field is flagged.
            if((login.length() < 3) || (login.length() > 48)){
                error = R.string.tvLoginError;

                etLogin.setBackgroundResource(R.drawable.edit_text_error);
                etLogin.requestFocus();
            } else if((password.length() < 3) || (password.length() > 48)){
                error = R.string.tvPasswordError;

                etPassword.setBackgroundResource(R.drawable.edit_text_error);
                etPassword.requestFocus();
            } else {
                // Once the request is sent, the form stays hidden and the bar keeps showing. The
                // reply, handled by RunParser, decides what is shown next.
                GetPage gp = new GetPage(this);
                gp.setUrl(App.f("%s/newloginfunc.php", user.getServer()));
                gp.setCookies(user.cookies);
                // Each value is quoted as a JSON string, then URI-encoded, so quotes, ampersands or
                // backslashes in the credentials cannot break the req_json body.
                gp.setPost(App.f("req_json={\"action\":\"login\",\"login\":%s,\"pass\":%s,\"capt\":%s,\"lang\":\"%s\",\"api_type\":%d}", Uri.encode(JSONObject.quote(login)), Uri.encode(JSONObject.quote(password)), Uri.encode(JSONObject.quote(captcha)), "ru", 1));
                gp.getPage();
            }

            // error stays 0 when a request went out. A nonzero string resource id means local
            // validation failed, so the form is shown again at once.
            if(error > 0){
                tvError.setText(error);
                tvError.setVisibility(View.VISIBLE);

                llAuth.setVisibility(View.VISIBLE);
                bar.setVisibility(View.GONE);
            }
        } catch(Exception ex) {
            App.e(ex);
        } finally {
            if(db != null){
                db.close();
            }
        }
    }

    /** Session section **/

    public void checkSession(){
        // Runs at each start and on every retry. The first call per instance copies row id 1 into
        // user and the form, and every call then posts a get_list_car request to
        // pegass_monitor.php with the stored cookies. RunParser treats a JSON object with status 1
        // as a live session and "noauth" as the cue to show the form.
        Cursor c = null;
        SQLiteDatabase db = null;

        try{
            if(!isUserInfoLoaded) {
                db = dbHelper.getWritableDatabase();

                c = db.rawQuery("select * from user where id = 1", null );

                if((c != null) && (c.getCount() > 0)){
                    if (c.moveToFirst()) {
                        // The row's values are read only when the main_server column exists.
                        // Otherwise user keeps what its constructor set and the fields stay empty.
                        if(c.getColumnIndex("main_server") != -1) {
                            user.mainServer = c.getString(c.getColumnIndex("main_server"));
                            user.customServer = c.getString(c.getColumnIndex("custom_server"));
                            user.useCustomServer = c.getInt(c.getColumnIndex("use_custom_server"));

                            user.language = c.getInt(c.getColumnIndex("language"));
                            user.cookies = c.getString(c.getColumnIndex("session"));

                            user.login = c.getString(c.getColumnIndex("login"));
                            user.balance = App.f("%s %s", c.getString(c.getColumnIndex("balance")), c.getString(c.getColumnIndex("currency")));

                            etLogin.setText(user.login);
                            etServer.setText(user.customServer);
                            cbUseCustomServer.setChecked(user.useCustomServer == 1);
                        }
                    }
                }

                // Set even when no row was found, so retries do not query the table again.
                isUserInfoLoaded = true;
            }

            GetPage gp = new GetPage(this);
            gp.setUrl(App.f("%s/pegass_monitor.php", user.getServer()));
            gp.setCookies(user.cookies);
            gp.setPost("req_json={\"api_type\":1,\"action\":\"get_list_car\",\"de_id\":0}");
            gp.getPage();
        } catch (Exception ex) {
            App.e(ex);
        } finally {
            if(db != null){
                db.close();
            }

            if(c != null){
                c.close();
            }
        }
    }

    public void startApplication(){
        // Calling onPause now detaches the listeners and the receiver, so no reply or key press
        // reaches this screen while Main starts.
        onPause();

        // NEW_TASK together with CLEAR_TASK removes Login from the back stack. The notification
        // flag this screen was started with is passed on, and it is false when absent.
        startActivity(new Intent(this, Main.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .putExtra("isNotificationStart", getIntent().getBooleanExtra("isNotificationStart", false))
                .putExtra("user", user));

        finish();
    }

    /** Other section **/

    class HttpAnswer{

        /**
         * These fields hold the latest reply. out is the text body, cookies the session cookies,
         * content a kind tag such as "html" or "captcha", and binary the image bytes used for
         * "captcha". RunParser reads them when it runs, so a reply stored before it runs replaces
         * the earlier one.
         */
        String content, out, cookies;
        byte[] binary;

        /**
         * May be called off the UI thread, because views are touched only inside RunParser, which
         * is posted with runOnUiThread.
         */
        void getHttpAnswer(String out, byte[] binary, String cookies, String content){
            this.out = out;
            this.cookies = cookies;
            this.content = content;
            this.binary = binary;
            runOnUiThread(new RunParser());
        }

        class RunParser implements Runnable{
            public void run(){
                JSONObject jsonObject;
                JSONArray jsonArray;
                String error = "";

                // Cookies from every reply, failed ones included, replace the user's cookies, and
                // the next request sends them.
                user.cookies = cookies;

                try{
                    // An empty reply or a failed transport retries checkSession, after 1000 ms by
                    // default and after 5000 ms for "noInternetConnection".
                    if((out == null) || out.isEmpty() || out.equals("noInternetConnection") || out.equals("socketException")){
                        String message = "Connection timeout, retrying..";
                        int timeout = 1000;

                        if(out != null && out.equals("noInternetConnection")){
                            message = "No internet connection or network unavailable.";
                            timeout = 5000;
                        }

                        App.m(activity, message);
                        timer.schedule(new ReConnectTask(), timeout);
                    } else if(out.equals("\"noauth\"")){
                        // A reply of exactly "noauth" in quotes means the stored session is not
                        // valid, so the form replaces the bar.
                        bar.setVisibility(View.GONE);
                        llAuth.setVisibility(View.VISIBLE);
                    } else if(out.startsWith("[") && out.endsWith("]")){
                        // Arrays are login replies. ["good", 2] opens Main. For ["error", [code,
                        // ...]], the first inner code picks the message and the field. A "good"
                        // with any other second value changes nothing on screen.
                        jsonArray = new JSONArray(out);
                        String s = jsonArray.getString(0);

                        if(s.equals("good") && (jsonArray.getInt(1) == 2)){
                            startApplication();
                        } else if(s.equals("error")){
                            error = jsonArray.getJSONArray(1).getString(0);

                            bar.setVisibility(View.GONE);
                            llAuth.setVisibility(View.VISIBLE);

                            if (error.equals("nouser") || error.equals("nologin")){
                                tvError.setText(R.string.tvLoginError);
                                tvError.setVisibility(View.VISIBLE);

                                etLogin.setBackgroundResource(R.drawable.edit_text_error);
                                etLogin.requestFocus();
                            } else if (error.equals("failpass") || error.equals("nopass")){
                                tvError.setText(R.string.tvPasswordError);
                                tvError.setVisibility(View.VISIBLE);

                                etPassword.setBackgroundResource(R.drawable.edit_text_error);
                                etPassword.requestFocus();
                            } else if (error.equals("nocapt") || error.equals("nocaptver")){
                                // Both captcha codes show the captcha row and request a fresh
                                // image from cimg.php; only "nocaptver" also shows an error text.
                                llCaptcha.setVisibility(View.VISIBLE);
                                etCaptcha.setText("");
                                etCaptcha.requestFocus();

                                if (error.equals("nocaptver")){
                                    tvError.setText(R.string.tvCaptchaError);
                                    tvError.setVisibility(View.VISIBLE);
                                }

                                GetPage gp = new GetPage(activity);
                                gp.setUrl(App.f("%s/cimg.php", user.getServer()));
                                gp.setCookies(user.cookies);
                                gp.getPage();
                            } else if (error.equals("noactive")){
                                tvError.setText(R.string.tvNoActive);
                                tvError.setVisibility(View.VISIBLE);

                                etLogin.setBackgroundResource(R.drawable.edit_text_error);
                                etPassword.setBackgroundResource(R.drawable.edit_text_error);
                                etLogin.requestFocus();
                            } else{
                                // Any other code shows the generic auth error without marking a
                                // field.
                                tvError.setText(R.string.tvAuthError);
                                tvError.setVisibility(View.VISIBLE);
                            }
                        }
                    } else if(content.equals("captcha")){
                        // Reached only when out is non-empty, not "noauth" and not an array. The
                        // image comes from binary, not from out.
                        imCaptcha.setImageBitmap(BitmapFactory.decodeByteArray(binary, 0, binary.length));
                    } else if (out.startsWith("{") && out.endsWith("}")){
                        // A JSON object is the session check reply. Status 1 opens Main, and
                        // anything else retries after 1000 ms without showing the form.
                        jsonObject = new JSONObject(out);

                        if (jsonObject.has("status") && jsonObject.getInt("status") == 1){
                            startApplication();
                        } else{
                            timer.schedule(new ReConnectTask(), 1000);
                        }
                    } else{
                        // Any other text retries after 8000 ms.
                        App.m(activity, "Internal server error, retrying..");
                        timer.schedule(new ReConnectTask(), 8000);
                    }
                } catch (Exception ex){
                    App.e(ex);
                }
            }
        }
    }

    /**
     * GetPage broadcasts "noInternetConnection" when no network is up; its reply goes to the parser
     * like any other.
     */
    class AuthReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcast replies carry no bytes and are tagged "html", so they never reach the
            // captcha branch.
            httpAnswer.getHttpAnswer(intent.getStringExtra("out"), null, intent.getStringExtra("cookies"), "html");
        }
    }

    /**
     * A TimerTask can be scheduled only once, so every retry creates a new ReConnectTask.
     */
    class ReConnectTask extends TimerTask{
        public void run() {
            // The task runs on the Timer's thread, while checkSession touches views and the
            // activity, so it is posted to the UI thread.
            runOnUiThread(new RunNextSessionCheck());
        }

        class RunNextSessionCheck implements Runnable{
            public void run(){
                App.d("+ next run");

                checkSession();
            }
        }
    }

    class EditTextWatcher implements TextWatcher{
        /**
         * Any edit in the three watched fields clears the error text and resets the red borders on
         * login and password, so old errors vanish as soon as the user types.
         */
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            tvError.setText("");
            tvError.setVisibility(View.GONE);

            etLogin.setBackgroundResource(R.drawable.edit_text_normal);
            etPassword.setBackgroundResource(R.drawable.edit_text_normal);
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {}
        public void afterTextChanged(Editable s) {}
    }

    class EditTextListener implements TextView.OnEditorActionListener {
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            boolean handled = false;

            // Only ACTION_DOWN counts, so one Enter press submits once rather than on both down
            // and up. Returning true consumes the action.
            if (actionId == EditorInfo.IME_ACTION_DONE ||
                    (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                auth(null);

                handled = true;
            }

            return handled;
        }
    }

    class SettingsListener implements View.OnClickListener{
        public void onClick(View view){
            // tvSettings and rlCancel both toggle the settings panel. Cancel also drops focus and
            // hides the keyboard, and the typed address is not saved.
            if(view.equals(tvSettings) || view.equals(rlCancel)){
                if(view.equals(rlCancel)){
                    etServer.clearFocus();

                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(etServer.getWindowToken(), 0);
                }

                llSettings.setVisibility(llSettings.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
            } else if(view.equals(rlSave)){
                SQLiteDatabase db = null;
                String server = null;
                URI serverUri;
                // Spaces are removed and letters lowercased before the pattern check, e.g. "
                // My.Host:8080/api " becomes "my.host:8080/api".
                String serverInput = etServer.getText().toString().trim().replace(" ", "").toLowerCase(Locale.US);

                try{
                    if(cbUseCustomServer.isChecked()){
                        if(Patterns.WEB_URL.matcher(serverInput).matches()){
                            // Input without a scheme is read as an http address, so that its
                            // host and port are found.
                            serverUri = new URI(serverInput.contains("://") ? serverInput : "http://" + serverInput);

                            // Only the scheme, host and port of the URI are used, so a path or
                            // query in the input is dropped.
                            if(serverUri.getHost() != null){
                                server = App.f("%s://%s%s",
                                        serverUri.getScheme() == null ? "http" : serverUri.getScheme(),
                                        serverUri.getHost(),
                                        serverUri.getPort() == -1 ? "" : App.f(":%d", serverUri.getPort()));

                                db = dbHelper.getWritableDatabase();
                                db.execSQL("update user set custom_server = ?, use_custom_server = 1 where id = 1", new Object[]{server});

                                user.useCustomServer = 1;
                                user.customServer = server;
                                llSettings.setVisibility(View.GONE);
                            }
                        }

                        // server stays null when the input fails the URL pattern or yields no
                        // host. The panel then stays open and nothing is saved.
                        if(server == null) {
                            App.m(activity, getString(R.string.tvConnectionError));
                        }
                    } else{
                        db = dbHelper.getWritableDatabase();
                        // Switching off clears only the flag and keeps the stored custom_server.
                        // Ticking the box again takes effect only after another save.
                        db.execSQL("update user set use_custom_server = 0 where id = 1");

                        user.useCustomServer = 0;
                        llSettings.setVisibility(View.GONE);
                    }


                } catch (Exception ex) {
                    App.e(ex);
                } finally {
                    if(db != null){
                        db.close();
                    }
                }
            }
        }
    }
}
