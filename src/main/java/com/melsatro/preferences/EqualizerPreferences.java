/*
 * Stores the audio effect settings through a singleton that is created on first use. Each getter
 * reads through load and each setter writes through edit and apply(). Both helpers fetch the
 * private file again from the Context they are given, so callers need no setup call and any
 * Context of the app works.
 */
package com.melsatro.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Audio effect settings in the "EqualizerPreference" file: whether the equalizer, bass boost and
 * virtualizer are on (all off by default), the strengths of the last two (0..1000, default 0), the
 * chosen preset index as a decimal string and the custom band levels as "l0:l1:...:" in
 * milliBels (both "" by default, which means custom levels and none stored).
 */
public class EqualizerPreferences {
    /**
     * Every key is stored in this file, so renaming it leaves the stored settings behind and the
     * getters fall back to their defaults.
     */
    private static final String PREFERENCE_NAME = "EqualizerPreference";

    private SharedPreferences pref;
    private static EqualizerPreferences instance;

    /**
     * The instance holds no setting values itself, only the last fetched file, so sharing one
     * object across screens cannot hand out stale values.
     */
    public static EqualizerPreferences getInstance() {
        if (instance == null) {
            instance = new EqualizerPreferences();
        }
        return instance;
    }

    private SharedPreferences load(Context context) {
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return pref;
    }

    private SharedPreferences.Editor edit(Context context) {
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return pref.edit();
    }

    /**
     * apply() updates the in-memory values at once and writes to disk in the background, so a get
     * right after a set already sees the new value.
     */
    public boolean getEqualizer(Context context) {
        return load(context).getBoolean("Equalizer", false);
    }

    public void setEqualizer(Context context, boolean enabled) {
        edit(context).putBoolean("Equalizer", enabled).apply();
    }

    public boolean getBassboost(Context context) {
        return load(context).getBoolean("Bassboost", false);
    }

    public void setBassboost(Context context, boolean enabled) {
        edit(context).putBoolean("Bassboost", enabled).apply();
    }

    public boolean getVirtualizer(Context context) {
        return load(context).getBoolean("Virtualizer", false);
    }

    public void setVirtualizer(Context context, boolean enabled) {
        edit(context).putBoolean("Virtualizer", enabled).apply();
    }

    public int getBassboostParam(Context context) {
        return load(context).getInt("BassboostParam", 0);
    }

    /**
     * The strength is stored as given, with no check against the 0..1000 range.
     */
    public void setBassboostParam(Context context, int strength) {
        edit(context).putInt("BassboostParam", strength).apply();
    }

    public int getVirtualizerParam(Context context) {
        return load(context).getInt("VirtualizerParam", 0);
    }

    public void setVirtualizerParam(Context context, int strength) {
        edit(context).putInt("VirtualizerParam", strength).apply();
    }

    public String getEqualizerPreset(Context context) {
        return load(context).getString("EqualizerPreset", "");
    }

    public void setEqualizerPreset(Context context, String preset) {
        edit(context).putString("EqualizerPreset", preset).apply();
    }

    public String getEqualizerParams(Context context) {
        return load(context).getString("EqualizerParams", "");
    }

    /**
     * Band levels -300, 0 and 600 are stored as "-300:0:600:", with a trailing colon after the
     * last level.
     */
    public void setEqualizerParams(Context context, String params) {
        edit(context).putString("EqualizerParams", params).apply();
    }
}
