package com.ixdezo.pixelpillwidget;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.widget.RemoteViews;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

/**
 * Current weather for the widgets, from OpenWeatherMap's current-weather service.
 */
public class WeatherFunctions {

    // The system property weather.url points the widgets at another service, such as the stand-in.
    private static final String OPEN_WEATHER_MAP_URL = "https://api.openweathermap.org/data/2.5/weather";
    // No key ships with the code.
    private static final String OPEN_WEATHER_MAP_API = "";

    public interface AsyncResponse {
        void processFinish(String city, String description, String temp, String humidity, String pressure, String updatedOn, String iconText, String wind);

        void processFinishWidget(String city, String description, String temp, String humidity, String pressure, String updatedOn, int iconText, String wind, RemoteViews view, AppWidgetManager appWidgetManager, int appWidgetId);
    }

    /**
     * The last known fix of the given provider or, for a null provider, the most accurate one of
     * every enabled provider. Null when there is none or the location permission is refused.
     */
    public static Location getLastKnownLocation(Context context, String provider) {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = provider == null ? locationManager.getProviders(true) : Collections.singletonList(provider);
        Location best = null;
        for (String name : providers) {
            Location location = locationManager.getLastKnownLocation(name);
            if (location != null && (best == null || location.getAccuracy() < best.getAccuracy())) {
                best = location;
            }
        }
        return best;
    }

    /**
     * Fetches the current weather at (latitude, longitude) and hands it to the widget's delegate.
     * On any failure nothing is called, so the widget keeps what it shows.
     */
    public static class placeIdTask extends AsyncTask<String, Void, JSONObject> {

        private final AsyncResponse delegate;
        private final Context context;
        private final RemoteViews view;
        private final AppWidgetManager appWidgetManager;
        private final int appWidgetId;

        public placeIdTask(AsyncResponse delegate, Context context, RemoteViews view, AppWidgetManager appWidgetManager, int appWidgetId) {
            this.delegate = delegate;
            this.context = context;
            this.view = view;
            this.appWidgetManager = appWidgetManager;
            this.appWidgetId = appWidgetId;
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            // Session's 0 is Celsius; any other unit is Fahrenheit.
            String units = new Session(context).getTemp() == 0 ? "metric" : "imperial";
            try {
                URL url = new URL(System.getProperty("weather.url", OPEN_WEATHER_MAP_URL)
                        + "?lat=" + params[0] + "&lon=" + params[1] + "&units=" + units + "&appid=" + OPEN_WEATHER_MAP_API);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // An error status throws here, as does a lost connection.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                    StringBuilder json = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        json.append(line);
                    }
                    return new JSONObject(json.toString());
                } finally {
                    connection.disconnect();
                }
            } catch (IOException | JSONException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            if (json == null) {
                return;
            }
            try {
                JSONObject details = json.getJSONArray("weather").getJSONObject(0);
                JSONObject main = json.getJSONObject("main");
                int id = details.getInt("id");
                // Clear sky (800) is 0 by day and 1 by night; any other condition is its group.
                int iconText = id == 800 ? (details.getString("icon").endsWith("d") ? 0 : 1) : id / 100;
                delegate.processFinishWidget(
                        json.getString("name") + ", " + json.getJSONObject("sys").getString("country"),
                        details.getString("description"),
                        Math.round(main.getDouble("temp")) + "°",
                        main.getString("humidity"),
                        main.getString("pressure"),
                        json.getString("dt"),
                        iconText,
                        json.getJSONObject("wind").getString("speed"),
                        view, appWidgetManager, appWidgetId);
            } catch (JSONException e) {
                // An answer it cannot read leaves the widget as it is.
            }
        }
    }
}
