/*
 * Hosts the app's screens as fragments swapped into one content area and chosen from a navigation
 * drawer, from tagged list items or from a back history. Each screen is wrapped in a Fragments
 * record holding its fragment, title and a generated id. selectFragment maps a menu id or
 * generated id to one record, replaces the content and records the position and argument in
 * ViewHistory, which back navigation replays. The logged-in User comes from the launching intent
 * and must be present, since onCreate reads its login. A push service starts in onStart, stops in
 * onStop unless the pushStatus preference is nonzero, and stops in onDestroy.
 */
package com.galtalia.irzquickfind;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;

public class Main extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener
{
    Fragments devices;
    Fragments events;
    Fragments map;
    Fragments settings;
    Fragments about;
    Fragments logout;
    Fragments deviceFeatures;
    Fragments monitor;
    /**
     * The record most recently chosen by selectFragment, or set to devices by onStart;
     * ToolbarListener compares against it.
     */
    Fragments fragment;
    /**
     * The record whose fragment was last put into the content area; selectFragment skips the
     * transaction when the chosen record equals it.
     */
    Fragments loadedFragment;
    Toolbar toolbar;
    NavigationView navigationView;
    RelativeLayout rlMainContent;
    DrawerToggle toggle;
    DrawerLayout dlMenuDrawer;
    TextView tvUser;
    TextView tvBalance;
    ToolbarListener toolbarListener;
    SharedPreferences preferences;
    DBHelper dbHelper;
    /**
     * Built lazily the first time the drawer refreshes the balance, then reused.
     */
    DecimalFormat decimalFormat;
    User user;
    /**
     * Intent of the started push service, or null when none is running from here; onStart uses it
     * to avoid a second start.
     */
    Intent pushService;
    ViewHistory viewHistory;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.main);

        this.devices = new Fragments(new Devices(), R.string.menuDevices);
        this.events = new Fragments(new Events(), R.string.menuEvents);
        this.map = new Fragments(new Map(), R.string.menuMap);
        this.settings = new Fragments(new Settings(), R.string.menuSettings);
        this.about = new Fragments(new About(), R.string.menuAbout);
        this.logout = new Fragments(new Logout(), R.string.menuLogout);
        // These two records have no menu item, so their title is empty and they are reached only
        // through their generated id.
        this.deviceFeatures = new Fragments(new DeviceFeatures(), null);
        this.monitor = new Fragments(new Monitor(), null);
        this.fragment = null;
        this.loadedFragment = null;
        this.decimalFormat = null;
        this.preferences = this.getSharedPreferences(this.getString(R.string.sharedPreferences), Context.MODE_PRIVATE);
        this.toolbarListener = new ToolbarListener();
        this.dbHelper = new DBHelper(this);
        this.viewHistory = new ViewHistory();
        this.user = (User) this.getIntent().getSerializableExtra("user");
        this.toolbar = (Toolbar)findViewById(R.id.toolbar);
        this.rlMainContent = (RelativeLayout)findViewById(R.id.rlMainContent);
        this.dlMenuDrawer = (DrawerLayout)findViewById(R.id.drawer_layout);
        this.tvUser = (TextView)findViewById(R.id.tvUser);
        this.tvBalance = (TextView)findViewById(R.id.tvBalance);
        this.navigationView = (NavigationView)findViewById(R.id.nav_view);

        this.toolbar.setTitleTextColor(this.getResources().getColor(R.color.toolbar));
        this.setSupportActionBar(this.toolbar);
        this.getDelegate().getSupportActionBar().setDisplayShowHomeEnabled(true);
        this.toggle = new DrawerToggle(this, this.dlMenuDrawer, this.toolbar, R.string.app_name, R.string.app_name);
        this.toggle.syncState();
        this.tvUser.setText(this.user.login);
        this.navigationView.setNavigationItemSelectedListener(this);
        this.dlMenuDrawer.setDrawerListener(this.toggle);

        // On recreation from saved state no record is selected here, and onStart falls back to the
        // devices record.
        if (savedInstanceState == null)
        {
            // A launch from a notification opens the events screen, otherwise devices, both with
            // argument 0.
            selectFragment(this.getIntent().getBooleanExtra("isNotificationStart", false) ? R.id.menuEvents: R.id.menuDevices, 0);
        }

        this.addShortcut(this);

        // Keep the screen on if the backlight option is enabled.
        if (this.preferences.getInt("backlightStatus", 0) == 1)
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Covers the restored-state path, where selectFragment was not called, so ToolbarListener
        // always has a record to compare.
        if (this.fragment == null)
            this.fragment = devices;

        // Set here and cleared in onStop, so the toolbar button reacts only while the activity is
        // visible.
        this.toolbar.setNavigationOnClickListener(this.toolbarListener);

        if (this.pushService == null)
        {
            this.pushService = new Intent(this.getApplicationContext(), PushService.class)
                    .putExtra("cookies", this.user.cookies)
                    .putExtra("server", this.user.getServer());
            this.startService(this.pushService);
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        try
        {
            this.toolbar.setNavigationOnClickListener(null);

            // With pushStatus 0 the service stops when the activity is hidden; any other value
            // keeps it running until onDestroy.
            if (this.pushService != null && this.preferences.getInt("pushStatus", 0) == 0)
            {
                this.stopService(this.pushService);
                this.stopService(new Intent(this.getApplicationContext(), PushService.class));
                this.pushService = null;
            }
        }
        catch (Exception e)
        {
            App.e(e);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        try
        {
            if (this.pushService != null)
            {
                this.stopService(this.pushService);
                this.stopService(new Intent(this.getApplicationContext(), PushService.class));
                this.pushService = null;
            }
        }
        catch (Exception e)
        {
            App.e(e);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item)
    {
        // Drawer items always open their screen with argument 0.
        selectFragment(item.getItemId(), 0);
        item.setChecked(true);
        return true;
    }


    /**
     * position is either a menu item id or a record's generated id; any unmatched value selects
     * devices. Example: selectFragment(monitor.id, 42) picks monitor, and if it is not the loaded
     * record, adds [monitor.id, 42] to the history, writes 42 into the fragment's "argument"
     * bundle entry and currentArgument, then replaces the content.
     */
    public void selectFragment(int position, int argument)
    {
        if (position == R.id.menuEvents)
            this.fragment = events;
        else if (position == R.id.menuMap)
            this.fragment = map;
        else if (position == R.id.menuSettings)
            this.fragment = settings;
        else if (position == R.id.menuAbout)
            this.fragment = about;
        else if (position == R.id.menuLogout)
            this.fragment = logout;
        else if (position == this.deviceFeatures.id)
            this.fragment = this.deviceFeatures;
        else if (position == this.monitor.id)
            this.fragment = this.monitor;
        else
            this.fragment = devices;

        // Choosing the already loaded record adds no history entry and does not store the new
        // argument.
        if (fragment != this.loadedFragment)
        {
            this.loadedFragment = this.fragment;
            this.viewHistory.add(position, argument);
            // The bundle exists because the Fragments constructor set one; the fragment reads the
            // value from it.
            this.fragment.fragment.getArguments().putInt("argument", argument);
            this.fragment.currentArgument = argument;
            // Allowing state loss keeps the commit from throwing when it runs after the activity
            // state is saved.
            this.getFragmentManager().beginTransaction()
                    .addToBackStack(null)
                    .replace(R.id.rlMainContent, this.fragment.fragment)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .commitAllowingStateLoss();
        }

        // The drawer is closed and the title set even when no replacement happened.
        this.dlMenuDrawer.closeDrawer(GravityCompat.START);
        this.getDelegate().getSupportActionBar().setTitle(this.fragment.title);

    }


    @Override
    public void onBackPressed()
    {
        // Back closes an open drawer first. Then it steps through the view history, and only
        // leaves the activity when the history has one entry or none. It leaves by finish: the
        // base handling would pop one of the fragment transactions that the history replaces.
        if (this.dlMenuDrawer.isDrawerOpen(GravityCompat.START))
            this.dlMenuDrawer.closeDrawer(GravityCompat.START);
        else if (!this.viewHistory.goBack())
            this.finish();
    }

    // Adds a launcher shortcut once.
    public void addShortcut(Context context)
    {
        // The flag is 0 until the broadcast below has been sent once, then stays 1.
        if (this.preferences.getInt("shortcut", 0) == 0)
        {
            Intent addIntent = new Intent();

            Intent shortcutIntent = new Intent(context, Login.class);
            shortcutIntent.setAction(Intent.ACTION_MAIN);
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getResources().getString(R.string.app_name));
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, R.mipmap.ic_launcher));

            // Asks the launcher not to add a second copy of the shortcut.
            addIntent.putExtra("duplicate", false);
            addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            context.sendBroadcast(addIntent);

            this.preferences.edit().putInt("shortcut", 1).apply();
        }
    }

    // Handles clicks on list items; the tag holds a 3-letter type prefix followed by an id.
    public void onXmlItemClick(View view)
    {
        try
        {
            if (view.getTag() != null)
            {
                String tagString = view.getTag().toString();
                // Example: tag "dev17" gives id 17 and prefix "dev", opening device features with
                // argument 17. A tag under three characters or with a non-numeric suffix throws
                // and is logged by the catch.
                int tagInt = Integer.parseInt(tagString.substring(3));
                tagString = tagString.substring(0, 3);

                if (tagString.equals("dev"))
                    this.selectFragment(this.deviceFeatures.id, tagInt);
                else if (tagString.equals("map"))
                    this.selectFragment(this.monitor.id, tagInt);
                else if (tagString.equals("eve"))
                    this.selectFragment(R.id.menuMap, tagInt);
                else
                    App.m(this.getApplicationContext(), App.f("%s \u0435\u0449\u0451 \u043d\u0435 \u0440\u0435\u0430\u043b\u0438\u0437\u043e\u0432\u0430\u043d.", tagString));
            }
        }
        catch(Exception e)
        {
            App.e(e);
        }
    }

    // Toolbar navigation button: goes back from the monitor or a map opened with an argument, otherwise opens the drawer.
    class ToolbarListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            try
            {
                // The monitor, and a map opened with a positive argument as from an event item,
                // count as sub-screens, so the button goes back instead of opening the drawer.
                if ((fragment.equals(monitor)) || (fragment.equals(map) && fragment.currentArgument > 0))
                    Main.this.onBackPressed();
                else
                    Main.this.dlMenuDrawer.openDrawer(GravityCompat.START);
            }
            catch (Exception e)
            {
                App.e(e);
            }
        }
    }

    /**
     * One screen: its fragment, its toolbar title, a generated id that selectFragment can match,
     * and the argument it was last shown with.
     */
    class Fragments
    {
        public int id;
        Fragment fragment;
        String title;
        public int parentPosition;
        public int parentArgument;
        public int currentPosition;
        public int currentArgument;

        Fragments(Fragment fragment, Integer title)
        {
            // Generated ids let screens without a menu item be selected through the same
            // selectFragment path as menu ids.
            this.id = ViewIdGenerator.generateId();
            this.fragment = fragment;
            Bundle fragmentArguments = new Bundle();
            fragmentArguments.putInt("argument", 0);
            this.fragment.setArguments(fragmentArguments);
            // A null title becomes an empty string, so setTitle in selectFragment never gets null.
            this.title = title == null ? "": Main.this.getString(title);
            // Positions default to -1 and arguments to 0.
            this.parentPosition = -1;
            this.parentArgument = 0;
            this.currentPosition = -1;
            this.currentArgument = 0;
        }
    }


    // History of shown fragments with their arguments.
    class ViewHistory
    {
        /**
         * Keys are insertion indexes 0 to size-1; entries are added at key size and removed only
         * from the top, so the keys stay contiguous.
         */
        HashMap<Integer, Integer[]> stack;

        ViewHistory()
        {
            this.stack = new HashMap<>();
        }

        void add(Integer position, Integer argument)
        {
            // Example: with entries at keys 0 and 1, the new entry goes to key 2.
            this.stack.put(this.stack.size(), new Integer[]{position, argument});
        }

        boolean goBack()
        {
            boolean isChanged = false;

            // Example: entries {0: devices, 1: events, 2: [map, 5]} give prevPosition 1; keys 2
            // and 1 are removed, and selectFragment(events, 0) adds events back at key 1. With one
            // entry or none nothing changes and false is returned.
            if (this.stack.size() > 1)
            {
                int prevPosition = this.stack.size() - 2;
                int prevFragment = this.stack.get(prevPosition)[0];
                int prevArgument = this.stack.get(prevPosition)[1];
                this.stack.remove(this.stack.size() - 1);
                // The previous entry is removed too because selectFragment adds it again when it
                // switches screens.
                this.stack.remove(prevPosition);

                Main.this.selectFragment(prevFragment, prevArgument);
                isChanged = true;
            }

            return isChanged;
        }
    }


    class DrawerToggle extends ActionBarDrawerToggle
    {
        public DrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar, int openDrawerContentDescRes, int closeDrawerContentDescRes)
        {
            super(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
        }

        @Override
        public void onDrawerStateChanged(int newState)
        {
            super.onDrawerStateChanged(newState);

            // The balance is reread each time the drawer starts settling, whether it is opening or
            // closing.
            if (newState == DrawerLayout.STATE_SETTLING)
            {
                // Refresh the balance shown in the drawer from the local database.
                SQLiteDatabase db = null;
                Cursor c = null;

                try
                {
                    db = Main.this.dbHelper.getWritableDatabase();
                    // The local user table is read at the fixed row id 1.
                    c = db.rawQuery("select balance, currency from user where id = 1", null);

                    // With no row the balance text keeps its previous value.
                    if (c.getCount() > 0)
                    {
                        if (c.moveToFirst())
                        {
                            float floatBalance = c.getFloat(c.getColumnIndex("balance"));

                            if (Main.this.decimalFormat == null)
                            {
                                DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
                                decimalFormatSymbols.setGroupingSeparator(' ');
                                // Whole units grouped by spaces: 1234567 becomes "1 234 567".
                                Main.this.decimalFormat = new DecimalFormat("###,###", decimalFormatSymbols);
                            }
                            // A balance of exactly 0 shows the error string instead; otherwise the
                            // value is truncated to an int, so 1234.9 with currency "RUB" becomes
                            // "1 234 RUB".
                            Main.this.user.balance = floatBalance == 0 ? Main.this.getResources().getString(R.string.tvBalanceError): App.f("%s %s", Main.this.decimalFormat.format((int) c.getFloat(c.getColumnIndex("balance"))), c.getString(c.getColumnIndex("currency")));
                            Main.this.tvBalance.setText(Main.this.user.balance);
                        }
                    }
                }
                catch (Exception e)
                {
                    App.e(e);
                }
                finally
                {
                    // Runs after success or a logged failure, so the database and cursor are
                    // closed either way.
                    if (db != null)
                        db.close();
                    if (c != null)
                        c.close();
                }
            }
        }
    }
}
