/*
 * Robolectric tests that place each of the four widget providers and check what the launcher is
 * offered, what each widget shows with and without weather, and where a tap leads. Before each
 * test a local HTTP weather service from stubs is started on a free port, and its URL goes into
 * the weather.url system property, which WeatherFunctions reads instead of its built-in address;
 * the service answers with the nearest place in stubs/weather.csv. fix simulates a location with
 * permission granted, and place creates a widget and waits until its weather task has finished and
 * its result has been applied; text, icon and today read the views and format the expected date.
 */
package com.ixdezo.pixelpillwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.WeatherService;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * Map.of gives no fixed iteration order, so the loops visit providers in any order; each
     * assertion carries the provider's name to show which one failed.
     */
    private static final Map<Class<? extends AppWidgetProvider>, Integer> LAYOUTS = Map.of(
            PixelPillColour.class, R.layout.pixel_pill_colour,
            PixelPillColourBar.class, R.layout.pixel_pill_colour_bar,
            PixelPillTransparent.class, R.layout.pixel_pill_transparent,
            PixelPillTransparentBar.class, R.layout.pixel_pill_transparent_bar);

    private final Application context = RuntimeEnvironment.getApplication();
    private HttpServer weatherService;
    private String weatherUrl;

    @Before
    public void startWeatherService() throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress; start reads
        // stubs/weather.csv by a relative path, so tests must run from the project root.
        weatherService = WeatherService.start(0);
        weatherUrl = "http://127.0.0.1:" + weatherService.getAddress().getPort() + "/data/2.5/weather";
        // The property is JVM-wide and is read by each weather task when it runs, so it must be
        // set before any widget is placed.
        System.setProperty("weather.url", weatherUrl);
    }

    @After
    public void stopWeatherService() {
        weatherService.stop(0);
        // Clearing it sends later tests without this setup back to the address built into
        // WeatherFunctions.
        System.clearProperty("weather.url");
    }

    @Test
    public void launcherIsOfferedTheFourWidgets() {
        Map<String, Integer> infos = new HashMap<>();
        // Receivers for APPWIDGET_UPDATE are read with GET_META_DATA so each one's provider info
        // resource id is available.
        for (ResolveInfo receiver : context.getPackageManager().queryBroadcastReceivers(
                new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE), PackageManager.GET_META_DATA)) {
            infos.put(receiver.activityInfo.name, receiver.activityInfo.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
        }
        // Comparing whole maps fails on a missing widget, a wrong info resource or any extra
        // receiver.
        assertEquals(Map.of(
                PixelPillColour.class.getName(), R.xml.pixel_pill_colour_info,
                PixelPillColourBar.class.getName(), R.xml.pixel_pill_colour_bar_info,
                PixelPillTransparent.class.getName(), R.xml.pixel_pill_transparent_info,
                PixelPillTransparentBar.class.getName(), R.xml.pixel_pill_transparent_bar_info), infos);
    }

    @Test
    public void eachWidgetShowsTodaysDate() throws Exception {
        // No location permission is granted here, so no weather replaces the date: date_month is
        // day and month name, day_year the upper-cased weekday and year.
        for (Class<? extends AppWidgetProvider> provider : LAYOUTS.keySet()) {
            View view = place(provider);
            assertEquals(provider.getName(), today("dd MMMM"), text(view, R.id.date_month));
            assertEquals(provider.getName(), today("EEEE, yyyy").toUpperCase(Locale.ENGLISH), text(view, R.id.day_year));
        }
    }

    @Test
    public void tappingEachWidgetOpensTheGoogleApp() throws Exception {
        ComponentName google = new ComponentName("com.google.android.googlequicksearchbox", "com.google.android.googlequicksearchbox.SearchActivity");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // A launchable activity must exist for this component, or starting it from the tap would
        // not resolve.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(google);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(google, launcher);
        for (Class<? extends AppWidgetProvider> provider : LAYOUTS.keySet()) {
            place(provider).findViewById(R.id.pixel_pill).performClick();
            // getNextStartedActivity removes the intent it returns, so each loop checks only the
            // activity its own tap started.
            assertEquals(provider.getName(), google, shadowOf(context).getNextStartedActivity().getComponent());
        }
    }

    @Test
    public void withALocationEachWidgetShowsTheWeatherInCelsius() throws Exception {
        fix(LocationManager.GPS_PROVIDER, 60.39, 5.32, 5); // Bergen: moderate rain, 7.8 °C
        for (Class<? extends AppWidgetProvider> provider : LAYOUTS.keySet()) {
            View view = place(provider);
            // onPostExecute rounds 7.8 with Math.round to 8; the widget then shows the unit letter
            // in place of the date, and weekday plus day and month in day_year.
            assertEquals(provider.getName(), "8°C", text(view, R.id.date_month));
            assertEquals(provider.getName(), today("EEEE").toUpperCase(Locale.ENGLISH) + today(", dd MMMM"), text(view, R.id.day_year));
            assertEquals(provider.getName(), "ic_rain", icon(view));
        }
    }

    @Test
    public void fahrenheitIsAskedForInImperialUnits() throws Exception {
        // Any nonzero unit asks for imperial; the service converts 7.8 °C to 7.8 × 9 / 5 + 32 =
        // 46.04, which rounds to 46.
        new Session(context).setTemp(1);
        fix(LocationManager.GPS_PROVIDER, 60.39, 5.32, 5);
        assertEquals("46°F", text(place(PixelPillColour.class), R.id.date_month));
    }

    @Test
    public void theMostAccurateFixIsUsed() throws Exception {
        // Both providers are enabled; getLastKnownLocation keeps the fix with the smaller accuracy
        // figure, 5 against 500, so Bergen's 8°C is expected rather than London's.
        fix(LocationManager.NETWORK_PROVIDER, 51.51, -0.13, 500); // London, 11.4 °C
        fix(LocationManager.GPS_PROVIDER, 60.39, 5.32, 5);
        assertEquals("8°C", text(place(PixelPillColour.class), R.id.date_month));
    }

    @Test
    public void iconFollowsTheConditionAndClearSkyTheTimeOfDay() throws Exception {
        // Each row is latitude, longitude and the expected icon entry; the service picks the
        // nearest csv place, and onPostExecute turns its condition id into id / 100.
        String[][] cases = {
                {"1.29", "103.85", "ic_thunderstorm"}, {"51.51", "-0.13", "ic_sprinkle"}, {"69.65", "18.96", "ic_snow"},
                {"37.77", "-122.42", "ic_fog"}, {"53.35", "-6.26", "ic_clouds"}};
        for (String[] place : cases) {
            fix(LocationManager.GPS_PROVIDER, Double.parseDouble(place[0]), Double.parseDouble(place[1]), 5);
            assertEquals(place[2], icon(place(PixelPillColour.class)));
        }
        // Clear sky is by day from 06:00 to 18:00 local solar time, so at longitudes 0 and 180 one is by night.
        int hourAtGreenwich = OffsetDateTime.now(ZoneOffset.UTC).getHour();
        // The service takes the UTC hour plus longitude / 15; at longitude 180 that adds 12 hours,
        // so at 10:00 UTC Greenwich shows the sun and 180 the moon (hour 22).
        boolean dayAtGreenwich = hourAtGreenwich >= 6 && hourAtGreenwich < 18;
        fix(LocationManager.GPS_PROVIDER, 5.60, 0, 5);
        assertEquals(dayAtGreenwich ? "ic_sun" : "ic_moon", icon(place(PixelPillColour.class)));
        fix(LocationManager.GPS_PROVIDER, -18.14, 180, 5);
        assertEquals(dayAtGreenwich ? "ic_moon" : "ic_sun", icon(place(PixelPillColour.class)));
    }

    @Test
    public void withoutAFixOrAnAnswerTheDateStays() throws Exception {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Permission without any simulated location leaves getLastKnownLocation with no fix, so
        // the date stays.
        assertEquals("no fix", today("dd MMMM"), text(place(PixelPillColour.class), R.id.date_month));

        fix(LocationManager.GPS_PROVIDER, 60.39, 5.32, 5);
        // A fix exists, but with the permission refused getLastKnownLocation returns null before
        // looking at it.
        shadowOf(context).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals("permission refused", today("dd MMMM"), text(place(PixelPillColour.class), R.id.date_month));

        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // No context is registered at /nowhere, so the server answers with an error status;
        // getInputStream throws IOException, doInBackground returns null and onPostExecute returns
        // at once.
        System.setProperty("weather.url", weatherUrl.replace("/data/2.5/weather", "/nowhere"));
        assertEquals("error status", today("dd MMMM"), text(place(PixelPillColour.class), R.id.date_month));

        System.setProperty("weather.url", weatherUrl);
        // With the server stopped the connection fails with an IOException, which takes the same
        // null path.
        weatherService.stop(0);
        assertEquals("unreachable", today("dd MMMM"), text(place(PixelPillColour.class), R.id.date_month));
    }

    private View place(Class<? extends AppWidgetProvider> provider) throws InterruptedException {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Each call creates a new widget id, so views of earlier widgets are never reused.
        int appWidgetId = shadowOf(appWidgetManager).createWidget(provider, LAYOUTS.get(provider));
        // The weather task runs on AsyncTask's serial executor: once this runs after it, its result is posted.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // The ten-second bound makes a weather task that never finishes fail the test instead of
        // blocking it.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // onPostExecute is posted to the main looper; idling it applies the weather before the
        // view is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(appWidgetManager).getViewFor(appWidgetId);
    }

    private void fix(String provider, double latitude, double longitude, float accuracy) {
        // Every call grants fine location, enables the provider and simulates a new fix stamped
        // with the current time, which becomes that provider's last known location.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager locationManager = shadowOf(context.getSystemService(LocationManager.class));
        locationManager.setProviderEnabled(provider, true);
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        locationManager.simulateLocation(location);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private String icon(View view) {
        // The ImageView must hold a drawable created from a resource; its resource id is turned
        // back into an entry name such as ic_rain.
        ImageView weatherIcon = view.findViewById(R.id.weather_icon);
        return context.getResources().getResourceEntryName(shadowOf(weatherIcon.getDrawable()).getCreatedFromResId());
    }

    private static String today(String pattern) {
        // Locale.ENGLISH keeps month and weekday names in English whatever the default locale of
        // the machine is.
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(new Date());
    }
}
