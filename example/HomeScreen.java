/*
 * The start: Robolectric's home screen does the launcher's part alone. It places one of each of the
 * four widgets and prints what each shows. -Dunit= stores the temperature unit (0 Celsius, else
 * Fahrenheit); -Dlat= and -Dlon= give the device a GPS fix; -Dweather.url= names the weather service.
 * Run: mvn -q -Pexample test -Dweather.url=http://127.0.0.1:8080/data/2.5/weather -Dlat=51.51 -Dlon=-0.13 -Dunit=0
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdezo.pixelpillwidget.PixelPillColour;
import com.ixdezo.pixelpillwidget.PixelPillColourBar;
import com.ixdezo.pixelpillwidget.PixelPillTransparent;
import com.ixdezo.pixelpillwidget.PixelPillTransparentBar;
import com.ixdezo.pixelpillwidget.R;
import com.ixdezo.pixelpillwidget.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class HomeScreen {

    @Test
    public void placeTheFourWidgets() throws InterruptedException {
        // Settings and the location are put in place before any widget is created, because the
        // weather task reads the Session unit only when it runs, after createWidget below.
        Application context = RuntimeEnvironment.getApplication();
        // A unit that is not an integer makes Integer.parseInt throw NumberFormatException and
        // ends the run; WeatherFunctions turns 0 into units=metric and any other number into
        // units=imperial.
        if (System.getProperty("unit") != null) {
            new Session(context).setTemp(Integer.parseInt(System.getProperty("unit")));
        }
        // Both coordinates are needed; with only one, no permission is granted and no location is
        // simulated, so WeatherFunctions.getLastKnownLocation returns null.
        if (System.getProperty("lat") != null && System.getProperty("lon") != null) {
            // getLastKnownLocation returns null unless fine or coarse location is granted, so a
            // simulated fix alone would not be enough.
            shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            ShadowLocationManager locationManager = shadowOf(context.getSystemService(LocationManager.class));
            // Only enabled providers are listed by getProviders(true) when getLastKnownLocation is
            // called with a null provider.
            locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(Double.parseDouble(System.getProperty("lat")));
            location.setLongitude(Double.parseDouble(System.getProperty("lon")));
            location.setTime(System.currentTimeMillis());
            locationManager.simulateLocation(location);
        }

        // LinkedHashMap keeps insertion order, so the widgets are placed and printed in the order
        // listed here.
        Map<Class<? extends AppWidgetProvider>, Integer> layouts = new LinkedHashMap<>();
        layouts.put(PixelPillColour.class, R.layout.pixel_pill_colour);
        layouts.put(PixelPillColourBar.class, R.layout.pixel_pill_colour_bar);
        layouts.put(PixelPillTransparent.class, R.layout.pixel_pill_transparent);
        layouts.put(PixelPillTransparentBar.class, R.layout.pixel_pill_transparent_bar);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        Map<Class<? extends AppWidgetProvider>, Integer> placed = new LinkedHashMap<>();
        for (Map.Entry<Class<? extends AppWidgetProvider>, Integer> widget : layouts.entrySet()) {
            // createWidget inflates the given layout for the provider, runs its update and returns
            // the new widget id, which is kept to read that widget's views afterwards.
            placed.put(widget.getKey(), shadowOf(appWidgetManager).createWidget(widget.getKey(), widget.getValue()));
        }

        // The weather tasks run one after another on AsyncTask's serial executor; this runs after them.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // await has no time limit, so the run blocks until the serial executor reaches the latch
        // task.
        done.await();
        // onPostExecute is posted to the main looper; idling it runs the delegate that writes the
        // weather into the views before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        for (Map.Entry<Class<? extends AppWidgetProvider>, Integer> widget : placed.entrySet()) {
            // With a weather answer, date_month holds the rounded temperature, such as 8°C for 7.8
            // degrees, and otherwise the date; an ImageView without a drawable prints none.
            View view = shadowOf(appWidgetManager).getViewFor(widget.getValue());
            Drawable icon = ((ImageView) view.findViewById(R.id.weather_icon)).getDrawable();
            System.out.println(widget.getKey().getSimpleName()
                    + " | " + ((TextView) view.findViewById(R.id.date_month)).getText()
                    + " | " + ((TextView) view.findViewById(R.id.day_year)).getText()
                    + " | " + (icon == null ? "none" : context.getResources().getResourceEntryName(shadowOf(icon).getCreatedFromResId())));
        }
    }
}
