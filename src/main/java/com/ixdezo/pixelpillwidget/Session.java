/*
 * Keeps the temperature unit as an int under "corf" in the default shared preferences; an unset
 * value reads as 0, which the widgets treat as Celsius.
 */
package com.ixdezo.pixelpillwidget;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Session {
    private SharedPreferences prefs;

    public Session (Context context){
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void setTemp(int i) {
        prefs.edit().putInt("corf", i).apply();
    }

    public int getTemp() {
        return prefs.getInt("corf", 0);
    }
}
