/*
 * Drives the bar-style pill widget from the pixel_pill_colour_bar layout for each widget id.
 * onUpdate writes the date and year, makes a tap launch the Google search app, and pushes the view
 * straight away. setWeather then asks a WeatherFunctions.placeIdTask for weather at the last known
 * location. The task's callback puts the temperature and an icon into the same view and pushes it
 * again. Without a location, the date view stays as it is.
 */
package com.ixdezo.pixelpillwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.util.Calendar;

/**
 * Implementation of App Widget functionality.
 */
public class PixelPillColourBar extends AppWidgetProvider {


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // Calendar.DAY_OF_WEEK runs 1 (Sunday) to 7 (Saturday), hence the minus one when indexing;
        // Saturday is 7, giving index 6.
        final String[] days = {"SUNDAY", "MONDAY", "TUESDAY",
                "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY"};
        // Calendar.MONTH is zero-based, so it indexes this array directly; March is 2.
        final String[] months = {"January", "February", "March", "April", "May", "June",
                "July", "August", "September", "October", "November", "December"};

        for (int appWidgetId : appWidgetIds) {
            // A new RemoteViews per id keeps each widget's asynchronous weather result apart from
            // the others.
            RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.pixel_pill_colour_bar);

            Calendar calendar = Calendar.getInstance();
            String date = Integer.toString(calendar.get(Calendar.DATE));
            // Adds a leading zero to days 1 to 9, e.g. 5 becomes "05"; two-digit days are
            // untouched.
            if(date.length() <= 1){
                date = "0" + date;
            }
            String month = months[calendar.get(Calendar.MONTH)];
            String dayOfWeek = days[calendar.get(Calendar.DAY_OF_WEEK) - 1];
            String year = Integer.toString(calendar.get(Calendar.YEAR));
            // Initial text: day and month on top, such as "05 June", and weekday and year below.
            view.setTextViewText(R.id.date_month, date + " " + month);
            view.setTextViewText(R.id.day_year, dayOfWeek + ", " + year);

            PackageManager packageManager = context.getPackageManager();
            try {
                String packageName = "com.google.android.googlequicksearchbox";
                Intent intent = packageManager.getLaunchIntentForPackage(packageName);
                // If building the launch intent or PendingIntent throws, the catch shows a toast
                // and the pill is left without a tap action.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
                view.setOnClickPendingIntent(R.id.pixel_pill, pendingIntent);
            } catch (Exception e) {
                Toast.makeText(context, "Please install Google App", Toast.LENGTH_LONG).show();
            }
            // First push, so the date is visible whether or not weather ever arrives.
            appWidgetManager.updateAppWidget(appWidgetId, view);
            setWeather(context, view, appWidgetManager, appWidgetId, dayOfWeek, date, month);
        }
    }

    /**
     * Launches the weather lookup for a single widget. The date parts are passed in so the lower
     * line can carry the date once the temperature claims the top line.
     */
    private void setWeather(final Context context, final RemoteViews view,
                            final AppWidgetManager appWidgetManager, final int appWidgetId,
                            final String dayOfWeek, final String date, final String month) {
        WeatherFunctions.AsyncResponse delegate = new WeatherFunctions.AsyncResponse() {
            @Override
            public void processFinishWidget(String city, String description, String temp, String humidity, String pressure, String updatedOn, int iconText, String wind, RemoteViews view, AppWidgetManager appWidgetManager, int appWidgetId) {
                Session session = new Session(context);
                view.setTextViewText(R.id.date_month, session.getTemp() == 0 ? temp + "C" : temp + "F");
                // Chooses a drawable from the task's icon code. Unlisted codes, such as 4, fall to
                // default and leave the layout's icon in place.
                switch (iconText) {
                    case 2:
                        view.setImageViewResource(R.id.weather_icon, R.drawable.ic_thunderstorm);
                        break;
                    case 3:
                        view.setImageViewResource(R.id.weather_icon, R.drawable.ic_sprinkle);
                        break;
                    case 5:
                        view.setImageViewResource(R.id.weather_icon, R.drawable.ic_rain);
                        break;
                    case 6:
                        view.setImageViewResource(R.id.weather_icon, R.drawable.ic_snow);
                        break;
                    case 7:
                        view.setImageViewResource(R.id.weather_icon, R.drawable.ic_fog);
                        break;
                    case 0:
                        view.setImageViewResource(R.id.weather_icon, R.drawable.ic_sun);
                        break;
                    case 1:
                        view.setImageViewResource(R.id.weather_icon, R.drawable.ic_moon);
                        break;
                    case 8:
                        view.setImageViewResource(R.id.weather_icon, R.drawable.ic_clouds);
                        break;
                    default:
                        break;
                }
                // Pushes the view again so the temperature, icon and rewritten lower line appear
                // together.
                appWidgetManager.updateAppWidget(appWidgetId, view);
            }

            @Override
            public void processFinish(String city, String description, String temp, String humidity, String pressure, String updatedOn, String iconText, String wind) {
            }
        };
        // The task carries this widget's view, manager and id so its callback can update the right
        // widget.
        WeatherFunctions.placeIdTask asyncTask = new WeatherFunctions.placeIdTask(delegate, context, view, appWidgetManager, appWidgetId);
        Location location = WeatherFunctions.getLastKnownLocation(context, null);
        // When no last location is known, no task runs.
        if (location != null) {
            // Moves the date to the lower line, e.g. "FRIDAY, 05 June", dropping the year. It
            // appears only after the callback's push.
            view.setTextViewText(R.id.day_year, dayOfWeek + ", " + date + " " + month);
            // Coordinates are passed as strings, latitude then longitude.
            asyncTask.execute(Double.toString(location.getLatitude()), Double.toString(location.getLongitude()));
        } else {
            // Pushes the view unchanged from onUpdate, keeping the date, year and default icon.
            appWidgetManager.updateAppWidget(appWidgetId, view);
        }
    }
}
