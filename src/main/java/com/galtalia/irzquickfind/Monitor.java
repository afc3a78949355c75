/*
 * Shows one vehicle's latest state on a Google map, with a collapsible five-tab menu above a
 * swipeable pager of detail pages. onCreate reads styles and builds the location client.
 * onCreateView starts loading the map and reads the vehicle id, and onStart wires views and
 * listeners, restores saved preferences and, if a map already exists, starts a seven-second timer.
 * Each timer tick posts UpdateMarker to the UI thread, which reads local SQLite tables and fills
 * the texts and the marker. Tab clicks, pager swipes and map-type picks animate the menu and store
 * their choice in SharedPreferences; onStop undoes the wiring and stops the timer.
 */
package com.galtalia.irzquickfind;

import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.URL;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Implementing OnMapReadyCallback lets onCreateView pass this fragment to getMapAsync, so the
 * loaded map arrives in onMapReady.
 */
public class Monitor extends Fragment implements OnMapReadyCallback{

  //вкладки
  //общее меню
  //-------------------------------

  //общие переменные
  Main activity;
  /**
   * Taken from the activity in onStart; its preferredMap and preferredMonitorMenu fields are
   * changed here and mirrored to preferences.
   */
  User user;
  SharedPreferences preferences;
  LocationManager locationManager;
  /**
   * Null until onMapReady runs; UpdateMarker, the zoom buttons and updateOverlay all draw on it.
   */
  GoogleMap map;
  MapFragment mapFragment;
  /**
   * Connected only when the my-location button is pressed, and disconnected again in onConnected
   * after one reading.
   */
  GoogleApiClient client;
  ClientListener clientListener;
  /**
   * Non-null only after a tile layer has been added for the OSM map choice; removed whenever the
   * map choice changes.
   */
  TileOverlay selectedTileOverlay;
  /**
   * Null until the first vehicle row is shown; onStop removes it and resets it to null, so the
   * next start builds it again and re-centres the camera.
   */
  Marker marker;
  /**
   * Guards getLabels so the labels table is read at most once per start, even when the read fails.
   */
  boolean isLabelsLoaded;
  /**
   * True only when the labels query returned at least one row.
   */
  boolean isLabelsNotEmpty;
  /**
   * Set once finishUpdate has looked up the views inside the pager pages.
   */
  boolean isMenuLoaded;
  /**
   * While true, each position change moves the camera to the vehicle; the my-location button
   * clears it and the go-to-center button sets it again.
   */
  boolean isCameraUpdating;
  /**
   * The toolbar title is set from the vehicle row once per start; onStop clears this flag.
   */
  boolean isTitleUpdated;
  /**
   * Vehicle id from the "argument" fragment argument, default 0, used in the vehicles query.
   */
  int vehicle;

  //стили
  int menuOffset;
  /**
   * Pixel offsets read from dimension resources in onCreate and used as the translation targets in
   * showMenu.
   */
  int contentOffset;
  int statusHeight;
  /**
   * Inactive icon colour when the menu is expanded; iconColorBig is used while collapsed and
   * iconColorActive marks the selected tab or map type.
   */
  int iconColorSmall;
  int iconColorBig;
  int iconColorActive;
  /**
   * Navigation icon saved in onStart before it is replaced by the back arrow, and put back in
   * onStop.
   */
  Drawable toolbarIcon;
  /**
   * Played on the update icon after every refresh that found the vehicle row.
   */
  RotateAnimation rotateAnimation;

  //общее меню
  boolean isMenuExpanded;
  Menu menu;
  MenuListener menuListener;
  FragmentsListener fragmentsListener;
  LinearLayout llMenu, llTopMenu;
  FrameLayout flToCenter, flInfo, flAddress, flDriver, flMaps;
  Toolbar toolbar;
  ViewPager viewPager;
  SectionsPagerAdapter sectionsPagerAdapter;

  //вкладка Карта
  //-------------------------------

  //общие переменные
  ImageView ivGoToCenter, ivMyLocation, ivUpdateIcon;
  /**
   * These page views stay null until finishUpdate finds them, and UpdateMarker rewrites them on
   * every tick.
   */
  TextView tvTime;
  TextView tvStatus;
  TextView tvIgnition;
  TextView tvSource;
  TextView tvEnergy;
  TextView tvParking;
  TextView tvVoltage;
  TextView tvFuel;
  TextView tvSpeed;
  TextView tvTemperature;

  //вкладка Адрес
  //-------------------------------

  //общие переменные
  TextView tvKnownAddress;
  /**
   * Address page texts, filled from the same vehicles row.
   */
  TextView tvKnownSatellites;
  TextView tvKnownTime;
  TextView tvLatLon;

  //вкладка Водитель
  //-------------------------------

  //общие переменные
  TextView tvDriverName;
  /**
   * Driver page texts; an empty name shows the no-driver text.
   */
  TextView tvDriverPhone;
  TextView tvDriverKey;

  //вкладка Карты
  //-------------------------------

  //общие переменные
  RelativeLayout rlZoomIn, rlZoomOut;
  /**
   * Map type rows and their captions; the captions are recoloured by setMapTextStatus to mark the
   * current choice.
   */
  LinearLayout llMapNormal, llMapTerrain, llMapEarth, llMapOsm;
  TextView tvMapNormal, tvMapTerrain, tvMapEarth, tvMapOsm;

  //дополнительные потоки
  ScheduledThreadPoolExecutor exec;
  /**
   * Non-null while the refresh timer runs; onStart and onMapReady both check it, so only one timer
   * is started.
   */
  ScheduledFuture<?> schedule;

  //таймер потока карты
  class UpdateMap implements Runnable {
    /**
     * Runs on the executor thread and only posts work, so the database reads and every view change
     * happen on the UI thread.
     */
    @Override
    public void run() {
      activity.runOnUiThread(new UpdateMarker());
    }

    /**
     * Loads localized names for energy modes 1 to 3 into menu.energyMode, keyed by lid through
     * labelsIds, for example a row with lid 1098 fills energyMode[2]. It returns whether any row
     * was read, and the caller falls back to the generic "enable" text when it returns false.
     */
    boolean getLabels()
    {
      if(!isLabelsLoaded) {
        Cursor cursor = null; SQLiteDatabase database = null;
        DBHelper dbHelper = new DBHelper(activity);
        try
        {
          // Instance initializer of an anonymous subclass fills the lid-to-index table; index 0 of
          // energyMode is never filled.
          final SparseIntArray labelsIds = new SparseIntArray() {
            {
              put(1097, 1);
              put(1098, 2);
              put(1099, 3);
            }
          };
          database = dbHelper.getWritableDatabase();
          // The query restricts lid to the three keys of labelsIds, so get() never falls back to
          // its default of 0 here.
          cursor = database.rawQuery(App.f("select lid, label from labels where language = %d and lid in(1097, 1098, 1099)", activity.user.language), null);
          if(cursor.getCount() > 0)
          {
            if (cursor.moveToFirst())
            {
              do {
                menu.energyMode[labelsIds.get(cursor.getInt(cursor.getColumnIndex("lid")))] = cursor.getString(cursor.getColumnIndex("label"));
              } while (cursor.moveToNext());
              // Set only after at least one row was copied.
              isLabelsNotEmpty = true;
            }
          }
        } catch (Exception e) {
          App.e(e);
        } finally {
          if(database != null) {
            database.close();
          }
          if(cursor != null) {
            cursor.close();
          }
        }
        // Set outside the try, so a failed read is not retried until onStart resets the flag.
        isLabelsLoaded = true;
      }
      return isLabelsNotEmpty;
    }

    //обновление инфы на карте
    class UpdateMarker implements Runnable {
      @Override
      public void run() {
        Cursor cursor = null; SQLiteDatabase database = null;
        DBHelper dbHelper = new DBHelper(activity);
        try
        {
          database = dbHelper.getWritableDatabase();
          // The devices column of user row 1 is treated as a time: when positive, its difference
          // from Time.now() goes to Time.getElapsedTime.
          cursor = database.rawQuery("select devices from user where id = 1", null);
          String updateTime;
          // A missing row, a failed move or a value of 0 or less all show the unknown text.
          if(cursor.getCount() > 0)
          {
            if (cursor.moveToFirst())
            {
              int result = cursor.getInt(cursor.getColumnIndex("devices"));
              if(result > 0)
              {
                updateTime = Time.getElapsedTime((int)Time.now() - result, 5);
              } else {
                updateTime = menu.unknown;
              }
            } else {
              updateTime = menu.unknown;
            }
          } else {
            updateTime = menu.unknown;
          }
          tvTime.setText(App.f("%s:\n%s", menu.updated, updateTime));
          // The first cursor is closed before the variable is reused, so the finally block only
          // has to close the vehicles cursor.
          cursor.close();
          cursor = database.rawQuery(App.f("select * from vehicles where id = %d", vehicle), null);
          if(cursor.getCount() > 0)
          {
            if (cursor.moveToFirst())
            {
              // Kept in a local because it is forced to 0 when the vehicle is parked.
              int course = cursor.getInt(cursor.getColumnIndex("course"));
              LatLng location = new LatLng(cursor.getDouble(cursor.getColumnIndex("latitude")), cursor.getDouble(cursor.getColumnIndex("longitude")));
              String address = cursor.getString(cursor.getColumnIndex("address"));
              // An empty address falls back to the default address text.
              tvKnownAddress.setText(address.equals("") ? menu.defaultAddress : address);
              tvLatLon.setText(App.f("%.5f, %.5f", cursor.getDouble(cursor.getColumnIndex("latitude")), cursor.getDouble(cursor.getColumnIndex("longitude"))));
              int satellites = cursor.getInt(cursor.getColumnIndex("satellites"));
              tvKnownSatellites.setText(satellites > 0 ? App.f("%s %s.", satellites, menu.pieces) : menu.unknown);
              tvKnownTime.setText(App.f("%s %s", menu.coordinates, Time.getElapsedTime(cursor.getInt(cursor.getColumnIndex("time_delta")), 5)));
              // An online value of -1 picks onlineStatus[1], any other value picks index 0.
              tvStatus.setText(App.f("%s:\n%s", menu.deviceStatus, (cursor.getInt(cursor.getColumnIndex("online")) == -1 ? menu.onlineStatus[1] : menu.onlineStatus[0])));
              int temp = cursor.getInt(cursor.getColumnIndex("ignition"));
              // Ignition 1 shows enable, 2 shows disable, any other value shows unknown.
              tvIgnition.setText(App.f("%s:\n%s", menu.ignition, (temp == 1 ? menu.enable : (temp == 2 ? menu.disable : menu.unknown))));
              // Accuracy 0 marks the fix as GPS, anything else as GSM.
              tvSource.setText(App.f("%s:\n%s", menu.source, (cursor.getInt(cursor.getColumnIndex("accuracy")) == 0 ? menu.gps : menu.gsm)));
              temp = cursor.getInt(cursor.getColumnIndex("energy"));
              // Energy 1 to 3 uses the loaded label for that mode, or the generic enable text when
              // no labels exist; any other value shows disable. For example energy 2 with labels
              // loaded shows energyMode[2].
              tvEnergy.setText(App.f("%s:\n%s", menu.energy, (temp > 0 && temp < 4 ? (getLabels() ? menu.energyMode[temp] : menu.enable) : menu.disable)));
              double voltage = cursor.getDouble(cursor.getColumnIndex("voltage"));
              // Values of -100 or below mean "not set"; voltage -100 shows notSet while -99.5 is
              // printed with one decimal.
              tvVoltage.setText(voltage > -100 ? App.f("%.1f %s", voltage, menu.voltage) : menu.notSet);
              double fuel = cursor.getDouble(cursor.getColumnIndex("fuel"));
              tvFuel.setText(fuel > -100 ? App.f("%.0f %s", fuel, menu.fuel) : menu.notSet);
              double speed = cursor.getDouble(cursor.getColumnIndex("speed"));
              // Speed is always printed here and may be replaced below when the vehicle is parked.
              tvSpeed.setText(App.f("%.0f %s", speed, menu.speed));
              double temperature = cursor.getDouble(cursor.getColumnIndex("temperature"));
              tvTemperature.setText(temperature > -100 ? App.f("%.1f °C", temperature) : menu.notSet);
              String driver = cursor.getString(cursor.getColumnIndex("driver_name"));
              tvDriverName.setText(driver.equals("") ? menu.driverUnknown : driver);
              tvDriverPhone.setText(cursor.getString(cursor.getColumnIndex("driver_phone")));
              tvDriverKey.setText(cursor.getString(cursor.getColumnIndex("driver_key")));
              if(!isTitleUpdated)
              {
                // The title comes from the vehicle's name and regnum columns and is written only
                // once per start.
                activity.getDelegate().getSupportActionBar().setTitle(App.f("%s %s", cursor.getString(cursor.getColumnIndex("name")), cursor.getString(cursor.getColumnIndex("regnum"))));
                isTitleUpdated = true;
              }
              int markerId;
              // park == 1 selects the parking icon and text; any other value counts as moving.
              if (cursor.getInt(cursor.getColumnIndex("park")) == 1)
              {
                int parkingTime = cursor.getInt(cursor.getColumnIndex("park_delta"));
                // A park_delta of 0 shows the plain parking text, otherwise the elapsed parking
                // time.
                tvParking.setText(parkingTime == 0 ? menu.onParking : App.f("%s:\n%s", menu.parking, Time.getElapsedTime(parkingTime, 0)));
                // A positive speed while parked is hidden behind the not-set text.
                if(speed > 0) {
                  tvSpeed.setText(menu.notSet);
                }
                // Zeroed so the parking icon is drawn upright.
                course = 0;
                markerId = R.mipmap.ic_park;
              } else {
                tvParking.setText(menu.onTheMove);
                markerId = R.mipmap.ic_car;
              }
              // First fix of this start: the marker is created and the camera jumps to it at zoom
              // 15; menu caches the location and icon so later ticks can compare against them.
              if(marker == null)
              {
                menu.markerIcon = markerId;
                marker = map.addMarker(new MarkerOptions()
                        .position(location).rotation(course)
                        .icon(BitmapDescriptorFactory.fromResource(markerId)));
                menu.location = location;
                map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                        .target(location).zoom(15).build()));
              } else {
                // Later ticks only touch the marker for values that changed since the cached ones.
                if(!menu.location.equals(location))
                {
                  if(isCameraUpdating)
                  {
                    // Animates to the new position while keeping the user's current zoom.
                    map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                            .target(location).zoom(map.getCameraPosition().zoom).build()));
                  }
                  marker.setPosition(location);
                  menu.location = location;
                }
                if(menu.course != course) {
                  marker.setRotation(course);
                  menu.course = course;
                }
                if(menu.markerIcon != markerId) {
                  marker.setIcon(BitmapDescriptorFactory.fromResource(markerId));
                  menu.markerIcon = markerId;
                }
              }
              // Reached only when the vehicle row exists, so the spinning icon shows that this
              // tick found data.
              ivUpdateIcon.startAnimation(rotateAnimation);
            }
          }
        } catch(Exception e) {
          App.e(e);
        } finally{
          // Any exception above is logged and the rest of the tick is skipped; the cursor and
          // database are closed either way.
          if(cursor != null) {
            cursor.close();
          }
          if(database != null) {
            database.close();
          }
        }
      }
    }
  }

  //класс тайлов карт
  class CustomUrlTileProvider extends UrlTileProvider {
    private String baseUrl;

    public CustomUrlTileProvider(int width, int height, String base) {
      super(width, height);
      baseUrl = base;
    }

    @Override
    public URL getTileUrl(int x, int y, int z) {
      URL url = null;
      try
      {
        // For z=3, x=4, y=2 a template ending in "/{z}/{x}/{y}.png" becomes one ending in
        // "/3/4/2.png".
        String newUrl = baseUrl.replace("{z}", String.valueOf(z)).replace("{x}", String.valueOf(x)).replace("{y}", String.valueOf(y));
        url = new URL(newUrl);
      } catch(Exception e) {
        App.e(e);
      }
      // Null when the built string is not a valid URL; the error is logged.
      return url;
    }
  }

  //поиск местоположения
  class ClientListener implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    String error;

    ClientListener() {
      // Read once here because the constructor runs in onCreate while the fragment is attached.
      error = getString(R.string.tvErrorGetLocation);
    }

    @Override
    public void onConnected(Bundle bundle) {
      // The last known location can be null, which shows the error message instead of moving the
      // camera.
      Location location = LocationServices.FusedLocationApi.getLastLocation(client);
      if (location == null) {
        App.m(activity, error);
      } else {
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                .target(new LatLng(location.getLatitude(), location.getLongitude()))
                .zoom((int)map.getCameraPosition().zoom).build()));
      }
      // Disconnecting after each reading lets the next button press connect again.
      client.disconnect();
    }

    @Override
    public void onConnectionSuspended(int i) {
      App.m(activity, error);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
      App.m(activity, error);
    }
  }

  //меню мониторинга
  class MenuListener implements View.OnClickListener {
    /**
     * Animation length in milliseconds.
     */
    final int TIME = 500;

    @Override
    public void onClick(View v) {
      // Any ImageButton click is treated as back navigation.
      if(v instanceof ImageButton) {
        activity.onBackPressed();
      } else if(v.equals(rlZoomIn) || v.equals(rlZoomOut)){
        // Zoom steps by whole levels from the truncated current zoom; at 14.6 zoom-out goes to 13
        // and zoom-in to 15, capped by the map's min and max.
        if(map != null) {
          int level = (int)map.getCameraPosition().zoom;
          if(v.equals(rlZoomOut) && level > map.getMinZoomLevel()){
            level--;
          } else if(v.equals(rlZoomIn) && level < map.getMaxZoomLevel()){
            level++;
          }
          map.animateCamera(CameraUpdateFactory.zoomTo(level));
        }
      } else if(v instanceof LinearLayout) {
        // The first three rows map to Google types; any other LinearLayout falls through to the
        // OSM choice.
        int id = v.equals(llMapNormal) ? user.MAP_GOOGLE_NORMAL : (v.equals(llMapTerrain) ? user.MAP_GOOGLE_TERRAIN : (v.equals(llMapEarth) ? user.MAP_GOOGLE_EARTH : user.MAP_OSM));
        updateOverlay(id);
      } else if(v.equals(ivGoToCenter)) {
        // Re-centres on the cached vehicle location and makes later ticks follow the vehicle
        // again.
        isCameraUpdating = true;
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                .target(menu.location).zoom((int)map.getCameraPosition().zoom).build()));
      } else if(v.equals(ivMyLocation)) {
        // Cleared first so later ticks do not pull the camera back from the user's own location.
        isCameraUpdating = false;
        if(!client.isConnecting() && !client.isConnected()) {
          client.connect();
        }
      } else {
        // Tab ids 0 to 4 match the order of menu.images, menu.text, menu.status and the pager
        // pages; flToCenter keeps id 0, and any other view is ignored.
        int id = 0;
        if(v.equals(flInfo)) {
          id = 1;
        } else if(v.equals(flAddress)) {
          id = 2;
        } else if(v.equals(flDriver)) {
          id = 3;
        } else if(v.equals(flMaps)) {
          id = 4;
        } else if(!v.equals(flToCenter)) {
          return;
        }
        showMenu(id, 1);
      }
    }

    /**
     * When expanded and a different tab is chosen, only the page changes and FragmentsListener
     * recolours the tabs. Otherwise the menu toggles: expanding shrinks icons to half width, hides
     * captions and shows coloured status bars, while collapsing reverses that. show 0 makes every
     * duration 0, as used when onStart restores the expanded state.
     */
    void showMenu(int id, int show) {
      if(isMenuExpanded && user.preferredMonitorMenu != id) {
        viewPager.setCurrentItem(id);
      } else {
        int j = 0;
        AnimatorSet set = new AnimatorSet();
        ObjectAnimator scale, translation, colorize;
        int animationDuration = show == 0 ? 0 : TIME;
        int secondDuration = show == 0 ? 0 : 300;
        int thirdDuration = show == 0 ? 0 : 700;
        // j walks the parallel text and status arrays alongside each icon.
        for(ImageView i : menu.images){
          scale = ObjectAnimator.ofFloat(i, View.SCALE_X, isMenuExpanded ? 1f : .5f);
          scale.setDuration(animationDuration);
          translation = ObjectAnimator.ofFloat(i, View.TRANSLATION_Y, isMenuExpanded ? statusHeight : 0, isMenuExpanded ? 0 : statusHeight);
          translation.setDuration(animationDuration);
          // ObjectAnimator animates the named property through its setter, here setColorFilter
          // with an int colour.
          colorize = ObjectAnimator.ofObject(i, "colorFilter", new ArgbEvaluator(),
                  isMenuExpanded ? (i.equals(menu.images[id]) ? iconColorActive : iconColorSmall)
                          : iconColorBig, isMenuExpanded ? iconColorBig
                  : (i.equals(menu.images[id]) ? iconColorActive : iconColorSmall));
          colorize.setDuration(animationDuration);
          ObjectAnimator scaleTextX = ObjectAnimator.ofFloat(menu.text[j], View.SCALE_X, isMenuExpanded ? 1f : 0f);
          ObjectAnimator scaleTextY = ObjectAnimator.ofFloat(menu.text[j], View.SCALE_Y, isMenuExpanded ? 1f : 0f);
          scaleTextX.setDuration(animationDuration);
          scaleTextY.setDuration(animationDuration);
          // Status bars grow over 700 ms when expanding and shrink over 300 ms when collapsing.
          ObjectAnimator scaleStatus = ObjectAnimator.ofFloat(menu.status[j], View.SCALE_Y, isMenuExpanded ? 0f : 1f);
          scaleStatus.setDuration(isMenuExpanded ? secondDuration : thirdDuration);
          ObjectAnimator colorizeStatus = ObjectAnimator.ofObject(menu.status[j], "backgroundColor", new ArgbEvaluator(),
                  isMenuExpanded ? (j == id ? iconColorActive : iconColorSmall)
                          : iconColorBig, isMenuExpanded ? iconColorBig
                  : (j == id ? iconColorActive : iconColorSmall));
          colorizeStatus.setDuration(scaleStatus.getDuration());
          // All seven animators for one icon are played together.
          set.play(scaleTextX).with(scaleTextY).with(scale).with(scaleStatus).with(colorizeStatus).with(translation).with(colorize);
          set.start();
          j++;
        }

        scale = ObjectAnimator.ofFloat(llTopMenu, View.SCALE_Y, isMenuExpanded ? 1f : .5f);
        scale.setDuration(animationDuration);
        scale.start();

        // llMenu and the pager content slide in opposite directions by their own offsets.
        translation = ObjectAnimator.ofFloat(llMenu, View.TRANSLATION_Y, isMenuExpanded ? 0f : menuOffset, isMenuExpanded ? menuOffset : 0f);
        translation.setDuration(animationDuration);
        translation.start();

        translation = ObjectAnimator.ofFloat(activity.findViewById(R.id.vpMenuContent), View.TRANSLATION_Y, isMenuExpanded ? contentOffset : 0f, isMenuExpanded ? 0f : contentOffset);
        translation.setDuration(animationDuration);
        translation.start();

        // The page changes only when expanding; collapsing keeps the current page.
        if(!isMenuExpanded) {
          viewPager.setCurrentItem(id);
        }
        isMenuExpanded = !isMenuExpanded;
        // The new state is saved so onStart can restore it.
        preferences.edit().putBoolean("isMonitorMenuExpanded", isMenuExpanded).apply();
      }
    }

    /**
     * Cross-fades the status bar and icon colours from the tab at current to the tab at next over
     * TIME.
     */
    void markAsActive (final int current, final int next)
    {
      AnimatorSet set = new AnimatorSet();
      ObjectAnimator colorA = ObjectAnimator.ofObject(menu.status[current], "backgroundColor", new ArgbEvaluator(), iconColorActive, iconColorSmall);
      colorA.setDuration(TIME);
      ObjectAnimator colorB = ObjectAnimator.ofObject(menu.status[next], "backgroundColor", new ArgbEvaluator(), iconColorSmall, iconColorActive);
      colorB.setDuration(TIME);
      ObjectAnimator colorC = ObjectAnimator.ofObject(menu.images[current], "colorFilter", new ArgbEvaluator(), iconColorActive, iconColorSmall);
      colorC.setDuration(TIME);
      ObjectAnimator colorD = ObjectAnimator.ofObject(menu.images[next], "colorFilter", new ArgbEvaluator(), iconColorSmall, iconColorActive);
      colorD.setDuration(TIME);
      set.play(colorA).with(colorB).with(colorC).with(colorD);
      set.start();
    }
  }

  //класс для объектов меню мониторинга
  class Menu {
    int currentMap, markerIcon, course;
    ImageView[] images;
    TextView[] text;
    RelativeLayout[] status;
    String[] onlineStatus, energyMode;
    String enable, disable, unknown, notSet, coordinates,
            deviceStatus, ignition, source, energy, driverUnknown, parking, updated,
            voltage, fuel, speed, gsm, gps, onParking, onTheMove, defaultAddress, pieces;
    LatLng location;

    Menu() {
      // -1 matches no map choice, so the first updateOverlay call always applies.
      currentMap = -1;
      markerIcon = 0;
      course = 0;
      // Four slots so energy values 1 to 3 can index directly; slot 0 stays null.
      energyMode = new String[4];
      // Placeholder until the first marker is placed.
      location = new LatLng(0, 0);
      images = new ImageView[] {
              i(R.id.ivToCenter), i(R.id.ivInfo), i(R.id.ivAddress),
              i(R.id.ivDriver), i(R.id.ivMaps)
      };
      text = new TextView[] {
              t(R.id.tvToCenter), t(R.id.tvInfo), t(R.id.tvAddress),
              t(R.id.tvDriver), t(R.id.tvMaps)
      };
      status = new RelativeLayout[] {
              r(R.id.rlToCenter), r(R.id.rlInfo), r(R.id.rlAddress),
              r(R.id.rlDriver), r(R.id.rlMaps)
      };
      // Index 0 is the offline text and index 1 the online text, as read by UpdateMarker.
      onlineStatus = new String[] {s(R.string.tvValueOffline), s(R.string.tvValueOnline)};
      enable = s(R.string.tvValueEnable);
      disable = s(R.string.tvValueDisable);
      unknown = s(R.string.tvValueUnknown);
      notSet = s(R.string.tvValueDefault);
      coordinates = s(R.string.tvMonitorCoordinates);
      deviceStatus = s(R.string.tvMonitorStatus);
      ignition = s(R.string.tvMonitorIgnition);
      source = s(R.string.tvMonitorSource);
      energy = s(R.string.tvMonitorEnergy);
      driverUnknown = s(R.string.tvNoDriver);
      parking = s(R.string.tvMonitorParking);
      updated = s(R.string.tvMonitorUpdate);
      voltage = s(R.string.tvValueV);
      fuel = s(R.string.tvValueL);
      speed = s(R.string.tvValueSpeedUnits);
      gsm = s(R.string.tvValueGSM);
      gps = s(R.string.tvValueGPS);
      onParking = s(R.string.tvValueParking);
      onTheMove = s(R.string.tvValueOnTheMove);
      defaultAddress = s(R.string.tvDefaultAddress);
      pieces = s(R.string.tvValuePieces);
    }

    /**
     * Four helpers shorten the view lookups and string reads in the constructor.
     */
    ImageView i(int id) {
      return (ImageView)activity.findViewById(id);
    }

    TextView t(int id) {
      return (TextView)activity.findViewById(id);
    }

    RelativeLayout r(int id) {
      return (RelativeLayout)activity.findViewById(id);
    }

    String s(int id) {
      return activity.getString(id);
    }
  }

  //класс-контроллер для свайпов
  class FragmentsListener implements ViewPager.OnPageChangeListener {
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageSelected(int position) {
      // Recolours only while the menu is expanded and the page really changed; the old index still
      // comes from user.preferredMonitorMenu, so it must be read before the next line replaces it.
      if(isMenuExpanded && user.preferredMonitorMenu != position) {
        menuListener.markAsActive(user.preferredMonitorMenu, position);
      }
      SharedPreferences.Editor e = preferences.edit();
      user.preferredMonitorMenu = position;
      e.putInt("preferredMonitorMenu", position).apply();
    }

    @Override
    public void onPageScrollStateChanged(int state) {}
  }

  //класс-адаптер для меню
  class SectionsPagerAdapter extends FragmentPagerAdapter {

    public SectionsPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    /**
     * Runs after each pager transaction; the first time, the pages' views exist in the activity,
     * so they are found and wired once. With the offscreen limit of 5 set in onStart, all five
     * pages stay attached.
     */
    @Override
    public void finishUpdate (ViewGroup container)
    {
      super.finishUpdate(container);
      if(!isMenuLoaded) {
        ivGoToCenter = (ImageView)activity.findViewById(R.id.ivGoToCenter);
        ivMyLocation = (ImageView)activity.findViewById(R.id.ivMyLocation);
        ivUpdateIcon = (ImageView)activity.findViewById(R.id.ivUpdate);
        tvTime = (TextView) activity.findViewById(R.id.tvTime);
        tvStatus = (TextView) activity.findViewById(R.id.tvStatus);
        tvIgnition = (TextView) activity.findViewById(R.id.tvIgnition);
        tvSource = (TextView) activity.findViewById(R.id.tvSource);
        tvEnergy = (TextView) activity.findViewById(R.id.tvEnergy);
        tvParking = (TextView) activity.findViewById(R.id.tvParking);
        tvVoltage = (TextView) activity.findViewById(R.id.tvVoltage);
        tvFuel = (TextView) activity.findViewById(R.id.tvFuel);
        tvSpeed = (TextView) activity.findViewById(R.id.tvSpeed);
        tvTemperature = (TextView) activity.findViewById(R.id.tvTemperature);
        tvKnownAddress = (TextView) activity.findViewById(R.id.tvKnownAddress);
        tvKnownSatellites = (TextView) activity.findViewById(R.id.tvKnownSatellites);
        tvLatLon = (TextView) activity.findViewById(R.id.tvLatLon);
        tvKnownTime = (TextView) activity.findViewById(R.id.tvKnownTime);
        tvDriverName = (TextView) activity.findViewById(R.id.tvDriverName);
        tvDriverPhone = (TextView) activity.findViewById(R.id.tvDriverPhone);
        tvDriverKey = (TextView) activity.findViewById(R.id.tvDriverKey);
        llMapNormal = (LinearLayout)activity.findViewById(R.id.llMapNormal);
        llMapTerrain = (LinearLayout)activity.findViewById(R.id.llMapTerrain);
        llMapEarth = (LinearLayout)activity.findViewById(R.id.llMapEarth);
        llMapOsm = (LinearLayout)activity.findViewById(R.id.llMapOsm);
        tvMapNormal = (TextView) activity.findViewById(R.id.tvMapNormal);
        tvMapTerrain = (TextView) activity.findViewById(R.id.tvMapTerrain);
        tvMapEarth = (TextView) activity.findViewById(R.id.tvMapEarth);
        tvMapOsm = (TextView) activity.findViewById(R.id.tvMapOsm);
        llMapNormal.setOnClickListener(menuListener);
        llMapTerrain.setOnClickListener(menuListener);
        llMapEarth.setOnClickListener(menuListener);
        llMapOsm.setOnClickListener(menuListener);
        ivGoToCenter.setOnClickListener(menuListener);
        ivMyLocation.setOnClickListener(menuListener);
        isMenuLoaded = true;
      }
    }

    @Override
    public android.support.v4.app.Fragment getItem(int position) {
      return PlaceholderFragment.newInstance(position);
    }

    @Override
    public int getCount() {
      // Must stay equal to the number of menu tabs, since ids 0 to 4 index both.
      return 5;
    }
  }

  /**
   * Inflates one page layout chosen by the "fragment" argument.
   */
  public static class PlaceholderFragment extends android.support.v4.app.Fragment {
    public static PlaceholderFragment newInstance(int sectionNumber) {
      PlaceholderFragment fragment = new PlaceholderFragment();
      Bundle args = new Bundle();
      args.putInt("fragment", sectionNumber);
      fragment.setArguments(args);
      return fragment;
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
      // Position 0 and any unmatched value use the center layout.
      int layout = R.layout.monitor_center;
      switch(getArguments().getInt("fragment")) {
        case 1:
          layout = R.layout.monitor_info;
          break;
        case 2:
          layout = R.layout.monitor_address;
          break;
        case 3:
          layout = R.layout.monitor_driver;
          break;
        case 4:
          layout = R.layout.monitor_maps;
          break;
      }
      return inflater.inflate(layout, container, false);
    }
  }

  /**
   * Reads styles and builds the location client before any view exists.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    //подключение и стили
    activity = (Main)getActivity();
    // Created first because the client builder registers it for both connection callbacks.
    clientListener = new ClientListener();

    menuOffset = activity.getResources().getDimensionPixelOffset(R.dimen.monitor_menu_offset);
    contentOffset = activity.getResources().getDimensionPixelOffset(R.dimen.monitor_content_offset);
    statusHeight = activity.getResources().getDimensionPixelOffset(R.dimen.monitor_status_height);
    iconColorSmall = activity.getResources().getColor(R.color.monitor_icon);
    iconColorBig = activity.getResources().getColor(R.color.monitor_icon_big);
    iconColorActive = activity.getResources().getColor(R.color.drawer_text_checked);
    client = new GoogleApiClient.Builder(activity)
            .addConnectionCallbacks(clientListener)
            .addOnConnectionFailedListener(clientListener)
            .addApi(LocationServices.API)
            .build();
  }

  /**
   * The map fragment is looked up in the activity's fragment manager, not in rootView, and starts
   * loading asynchronously.
   */
  @Override
  public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View rootView = inflater.inflate(R.layout.monitor, container, false);

    //загрузка карты
    mapFragment = (MapFragment)activity.getFragmentManager().findFragmentById(R.id.mapMonitor);
    // Forwards the saved state to the map fragment before the map is requested.
    mapFragment.onCreate(savedInstanceState);
    mapFragment.getMapAsync(this);

    vehicle = getArguments().getInt("argument", 0);

    return rootView;
  }

  /**
   * Builds the menu, wires listeners, restores preferences and starts the timer when a map is
   * already loaded; onStop undoes each of these.
   */
  @Override
  public void onStart() {
    super.onStart();

    //подключение и стили
    menu = new Menu();
    menuListener = new MenuListener();
    fragmentsListener = new FragmentsListener();
    llMenu = (LinearLayout) activity.findViewById(R.id.llMenu);
    llTopMenu = (LinearLayout) activity.findViewById(R.id.llTopMenu);
    toolbar = (Toolbar)activity.findViewById(R.id.toolbar);
    viewPager = (ViewPager)activity.findViewById(R.id.vpMenuContent);
    flToCenter = (FrameLayout) activity.findViewById(R.id.flToCenter);
    flInfo = (FrameLayout) activity.findViewById(R.id.flInfo);
    flAddress = (FrameLayout) activity.findViewById(R.id.flAddress);
    flDriver = (FrameLayout) activity.findViewById(R.id.flDriver);
    flMaps = (FrameLayout) activity.findViewById(R.id.flMaps);
    rlZoomIn = (RelativeLayout) activity.findViewById(R.id.rlZoomIn);
    rlZoomOut = (RelativeLayout) activity.findViewById(R.id.rlZoomOut);
    flToCenter.setOnClickListener(menuListener);
    flInfo.setOnClickListener(menuListener);
    flAddress.setOnClickListener(menuListener);
    flDriver.setOnClickListener(menuListener);
    flMaps.setOnClickListener(menuListener);
    rlZoomIn.setOnClickListener(menuListener);
    rlZoomOut.setOnClickListener(menuListener);
    // Half-turn from 180 to 360 degrees around the view's centre over one second.
    rotateAnimation = new RotateAnimation(180, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    rotateAnimation.setDuration(1000);

    //потоки
    exec = new ScheduledThreadPoolExecutor(1);

    //переменные
    isLabelsLoaded = false;
    isLabelsNotEmpty = false;
    isMenuLoaded = false;
    isCameraUpdating = true;

    user = activity.user;
    preferences = activity.getSharedPreferences("iRZQuickFind", Context.MODE_PRIVATE);
    // Defaults are the normal Google map and tab 1.
    user.preferredMap = preferences.getInt("preferredMap", user.MAP_GOOGLE_NORMAL);
    user.preferredMonitorMenu = preferences.getInt("preferredMonitorMenu", 1);
    isMenuExpanded = preferences.getBoolean("isMonitorMenuExpanded", false);
    locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

    toolbarIcon = toolbar.getNavigationIcon();
    toolbar.setNavigationIcon(R.drawable.ic_back);
    sectionsPagerAdapter = new SectionsPagerAdapter(activity.getSupportFragmentManager());
    // Keeps all five pages alive, which finishUpdate relies on.
    viewPager.setOffscreenPageLimit(5);
    viewPager.setAdapter(sectionsPagerAdapter);
    viewPager.addOnPageChangeListener(fragmentsListener);

    // On a later start the map is already loaded and onMapReady does not run again, so the timer
    // starts here.
    if(map != null && schedule == null) {
      //запуск процесса обновления метки на карте
      schedule = exec.scheduleAtFixedRate(new UpdateMap(), 0, 7, TimeUnit.SECONDS);
    }

    // The flag is cleared first so showMenu toggles it back to true with zero-length animations.
    if(isMenuExpanded) {
      isMenuExpanded = false;
      menuListener.showMenu(user.preferredMonitorMenu, 0);
    }
  }

  /**
   * Detaches the adapter and listeners, stops the timer and removes the marker; errors are logged
   * instead of thrown.
   */
  @Override
  public void onStop() {
    super.onStop();
    try
    {
      toolbar.setNavigationIcon(toolbarIcon);
      viewPager.setAdapter(null);
      viewPager.removeOnPageChangeListener(fragmentsListener);
      // The task is cancelled with interruption and the executor shut down.
      if(schedule != null) {
        schedule.cancel(true);
        schedule = null;
        exec.shutdown();
        exec = null;
      }
      // Removing the marker makes the next start place it again and re-centre the camera.
      if(marker != null) {
        marker.remove();
        marker = null;
      }
      isTitleUpdated = false;
      flToCenter.setOnClickListener(null);
      flInfo.setOnClickListener(null);
      flAddress.setOnClickListener(null);
      flDriver.setOnClickListener(null);
      flMaps.setOnClickListener(null);
      rlZoomIn.setOnClickListener(null);
      rlZoomOut.setOnClickListener(null);
      // llMapNormal stays null if the pages were never created, so the page listeners are cleared
      // only after they were set.
      if(llMapNormal != null) {
        llMapNormal.setOnClickListener(null);
        llMapTerrain.setOnClickListener(null);
        llMapEarth.setOnClickListener(null);
        llMapOsm.setOnClickListener(null);
        ivGoToCenter.setOnClickListener(null);
        ivMyLocation.setOnClickListener(null);
      }
    } catch (Exception e) {
      App.e(e);
    }
  }

  /**
   * Removes the map fragment from the activity so it is not left behind; skipped while the
   * activity is finishing, and committed even after state was saved.
   */
  @Override
  public void onDestroyView() {
    super.onDestroyView();
    try {
      if(activity != null && !activity.isFinishing() && activity.getFragmentManager() != null)
      {
        activity.getFragmentManager().beginTransaction().remove(mapFragment).commitAllowingStateLoss();
      }
    } catch (Exception e) {
      App.e(e);
    }
  }

  /**
   * Stores the map, disables rotation gestures, starts the refresh timer if none runs and applies
   * the saved map type.
   */
  @Override
  public void onMapReady(final GoogleMap googleMap) {
    map = googleMap;
    map.getUiSettings().setRotateGesturesEnabled(false);

    if(schedule == null) {
      //запуск процесса обновления метки на карте
      schedule = exec.scheduleAtFixedRate(new UpdateMap(), 0, 7, TimeUnit.SECONDS);
    }
    updateOverlay(user.preferredMap);
  }

  /**
   * Switches the base map; it does nothing when newMap equals menu.currentMap. For example going
   * from OSM to terrain removes the tile layer, resets the OSM caption to iconColorBig, sets the
   * terrain type and colours the terrain caption active.
   */
  void updateOverlay(int newMap)
  {
    if(menu.currentMap != newMap) {
      menu.currentMap = newMap;
      if(selectedTileOverlay != null) {
        selectedTileOverlay.remove();
      }
      // Uses the old preferredMap before it is overwritten, so the previous caption loses its
      // highlight.
      setMapTextStatus(user.preferredMap, iconColorBig);
      if (newMap == user.MAP_OSM)
      {
        user.preferredMap = user.MAP_OSM;
        // MAP_TYPE_NONE hides Google's own tiles, and the 512-pixel OSM tiles are drawn below
        // other map objects at z-index -1.
        map.setMapType(GoogleMap.MAP_TYPE_NONE);
        selectedTileOverlay = map.addTileOverlay(new TileOverlayOptions()
                .tileProvider(new CustomUrlTileProvider(512, 512, "http://a.tile.openstreetmap.org/{z}/{x}/{y}.png"))
                .zIndex(-1));
      } else {
        int type;
        if(newMap == user.MAP_GOOGLE_NORMAL) {
          type = GoogleMap.MAP_TYPE_NORMAL;
          user.preferredMap = type;
        } else if(newMap == user.MAP_GOOGLE_TERRAIN) {
          type = GoogleMap.MAP_TYPE_TERRAIN;
          user.preferredMap = user.MAP_GOOGLE_TERRAIN;
        } else {
          type = GoogleMap.MAP_TYPE_SATELLITE;
          user.preferredMap = user.MAP_GOOGLE_EARTH;
        }
        map.setMapType(type);
      }
      setMapTextStatus(user.preferredMap, iconColorActive);
      // The choice is saved so onStart restores it.
      preferences.edit().putInt("preferredMap", user.preferredMap).apply();
    }
  }

  /**
   * Does nothing until finishUpdate has found the maps page captions; a value matching none of the
   * three Google ids colours the OSM caption.
   */
  void setMapTextStatus(int map, int color)
  {
    if(tvMapNormal != null)
    {
      TextView v = map == user.MAP_GOOGLE_NORMAL ? tvMapNormal : (map == user.MAP_GOOGLE_TERRAIN ? tvMapTerrain : (map == user.MAP_GOOGLE_EARTH ? tvMapEarth : tvMapOsm));
      v.setTextColor(color);
    }
  }
}
