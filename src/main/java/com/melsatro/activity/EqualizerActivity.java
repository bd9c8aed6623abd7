/*
 * Attaches Equalizer, BassBoost and Virtualizer effects to the audio session id carried by the
 * launching intent, builds controls for them, and keeps their settings in EqualizerPreferences.
 * onCreate finds the views, then for each effect runs a setup step (create the effect, build or
 * wire its controls, apply stored values) and then a check step that pushes the stored enabled
 * flag to both the effect and its controls. The equalizer's band seek bars, preset spinner and
 * stored custom band string share the fields bands, minEQLevel, listBandSeekBars and
 * mSpinnerPresetList. setUpSpinner must run before setUpPreset, because setUpPreset indexes
 * mSpinnerPresetList. User changes are applied and saved when a seek bar is released, and
 * onDestroy releases the effect handles.
 */
package com.melsatro.activity;

import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.AppCompatSpinner;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.melsatro.Constant;
import com.melsatro.R;
import com.melsatro.abstract_class.BaseActivity;
import com.melsatro.custom_view.VerticalSeekBar;
import com.melsatro.preferences.EqualizerPreferences;
import com.melsatro.utils.StringUtils;
import com.melsatro.utils.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Activity cho phép người dùng điều chỉnh equalizer, bass và virtualizer.
 */
public class EqualizerActivity extends BaseActivity {
  /**
   * Tag for the debug logs written whenever an effect call throws and the exception is swallowed.
   */
  private final String TAG = "Equalizer";

  private CheckBox  checkBoxEqualizer, checkBoxBassboost, checkBoxVirtualizer;
  private SeekBar   seekBarVirtualizer, seekBarBassboost;
  private LinearLayout mLayoutBands;
  private AppCompatSpinner mSpinnerPresets;
  /**
   * Entry i is the seek bar for band i, added in band order by setupEqualizerFxAndUI; the other
   * methods look bars up by band index, so this order must match the effect's band numbering.
   */
  private ArrayList<VerticalSeekBar> listBandSeekBars = new ArrayList<>();

  private FirebaseAnalytics mFirebaseAnalytics;
  private Equalizer mEqualizer;
  private BassBoost mBassBoost;
  private Virtualizer mVirtualizer;
  /**
   * Falls back to 0 when the intent has no session extra; all three effects are created on this
   * session.
   */
  private int audioSessionId;
  /**
   * Filled only when equalizer setup gets that far, otherwise left at 0; minEQLevel is the offset
   * between seek bar progress and a band level in milliBels.
   */
  private short bands, minEQLevel, maxEQLevel;
  /**
   * Device preset names followed by one custom entry, so length - 1 is always the custom index;
   * stays null when mEqualizer is null because setUpSpinner returns early.
   */
  private String [] mSpinnerPresetList;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_equalizer);

    setSupportActionBar(findViewById(R.id.toolbar));
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setTitle(getString(R.string.dm_equalizer));

    seekBarBassboost = findViewById(R.id.seekBarBassboost);
    seekBarVirtualizer = findViewById(R.id.seekBarVirtualizer);
    mLayoutBands = findViewById(R.id.layout_bands);
    mSpinnerPresets = findViewById(R.id.list_preset);
    checkBoxEqualizer = findViewById(R.id.checkboxEqualizer);
    checkBoxBassboost = findViewById(R.id.checkboxBassboost);
    checkBoxVirtualizer = findViewById(R.id.checkboxVirtualizer);

    audioSessionId = getIntent().getIntExtra(Constant.AUDIO_SESSION_ID_KEY, 0);

    //disable split track on the bassboost & virtualizer seekbars.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      seekBarBassboost.setSplitTrack(false);
      seekBarVirtualizer.setSplitTrack(false);
    }

    // Order matters: this creates mEqualizer and the band bars, setUpSpinner fills
    // mSpinnerPresetList, setUpPreset selects within that list, and checkEqualizer applies the
    // stored enabled flag last so that it also covers the controls built here.
    setupEqualizerFxAndUI();
    setUpSpinner();
    setUpPreset();
    checkEqualizer();

    // Bass boost and virtualizer are independent of the equalizer; each check step runs after its
    // setup because it relies on the effect field that the setup assigns.
    setUpBassboost();
    checkBassboost();

    setUpVirtualizer();
    checkVirtualizer();

    //log event using Firebase Analytics.
    mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    // Logs an event named after this class's simple name, with no parameters.
    mFirebaseAnalytics.logEvent(this.getClass().getSimpleName(), null);
  }

  @Override
  protected void onDestroy() {
    // The screen's own effect handles; the music service keeps its own.
    if(mEqualizer != null) {
      mEqualizer.release();
    }
    if(mBassBoost != null) {
      mBassBoost.release();
    }
    if(mVirtualizer != null) {
      mVirtualizer.release();
    }
    super.onDestroy();
  }


  //*****   EQUALIZER   **********************************************************************

  private void setupEqualizerFxAndUI() {
    // Any RuntimeException while creating the effect or building the band views lands in the catch
    // below. mEqualizer may already be non-null by then, and the checkbox listener after the catch
    // is attached in every case.
    try {
      // Create the Equalizer object (an AudioEffect subclass) and attach it to the audio session
      mEqualizer = new Equalizer(0, audioSessionId);

      // Get number frequency bands supported by the equalizer engine
      bands = mEqualizer.getNumberOfBands();
      // Check if the equalizer supports at least one band
      if(bands == 0) {
        // Returning here leaves listBandSeekBars empty and shows no band columns, but mEqualizer
        // stays set, so the spinner and presets are still built afterwards.
        return;
      }

      // Get the min and max equalizer bounds in milliBels
      short[] bandLevelRange = mEqualizer.getBandLevelRange();
      if(bandLevelRange == null || bandLevelRange.length < 2) {
        return;
      }
      // Example: a range of {-1500, 1500} gives a seek bar max of 3000, and a band at 0 mB shows
      // as progress 1500.
      minEQLevel = bandLevelRange[0];
      maxEQLevel = bandLevelRange[1];

      // Get the center frequencies for each band of the equalizer
      // Create a set of SeekBars based on the number of bands
      for (short i = 0; i < bands; i++) {
        final short band = i;

        // Set layout for each seekbar
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout layout = new LinearLayout(this);
        layout.setLayoutParams(layoutParams);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Left padding spaces each column after the first from its neighbour.
        if(i != 0) {
          layout.setPadding(Utils.dpToPx(20),0,0,0);
        }

        // Create a text label on the top of this vertical seekbar to display current frequency
        // for each for each band of the equalizer
        TextView textView = new TextView(this);
        textView.setLayoutParams(
            new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // getCenterFreq returns milliHertz, so dividing by 1000 gives whole Hz with the fraction
        // truncated. For example, 60000 mHz gives "60 Hz" and 3600000 mHz gives 3600 Hz, which the
        // branch below shows as "3.6 kHz".
        int frequency = mEqualizer.getCenterFreq(band) / 1000;
        if(frequency >= 1000) { // Frequency of 1 kHz or more.
          // The pattern keeps at most one decimal digit, so 14000 Hz shows as "14 kHz" and 910 Hz
          // stays in the Hz branch.
          DecimalFormat df = new DecimalFormat("##.#");
          float freqInKHz = (float) (frequency / 1000.0);
          textView.setText(df.format(freqInKHz) + " kHz");
        }
        else {
          textView.setText(frequency + " Hz");
        }
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

        layout.addView(textView);

        // Create a VerticalSeekBar for each band
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, Utils.dpToPx(250));
        VerticalSeekBar seekBar = new VerticalSeekBar(this);
        seekBar.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_eq));
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          seekBar.setSplitTrack(false);
        }
        seekBar.setPadding(Utils.dpToPx(16),Utils.dpToPx(16),Utils.dpToPx(16),Utils.dpToPx(16));
        seekBar.setThumb(getResources().getDrawable(R.drawable.seekbar_thumb));
        seekBar.setLayoutParams(layoutParams);
        // Progress runs from 0 to max - min, and the bar starts at the band's current level
        // shifted by minEQLevel, so the lowest level shows as progress 0.
        seekBar.setMax(maxEQLevel - minEQLevel);
        seekBar.setProgress(mEqualizer.getBandLevel(band) - minEQLevel);
        seekBar.setOnSeekBarChangeListener(
            new SeekBar.OnSeekBarChangeListener() {
              @Override
              public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
              }

              @Override
              public void onStartTrackingTouch(SeekBar seekBar) {
              }

              @Override
              public void onStopTrackingTouch(SeekBar seekBar) {
                try {
                  // Converts progress back to milliBels by adding minEQLevel. The inverse of this
                  // is used in setupEqualizerFxAndUI, onItemSelected and setCustomPreset.
                  mEqualizer.setBandLevel(band, (short) (seekBar.getProgress() + minEQLevel));
                  saveEqualizerParams();
                  // Saving first matters: selecting the custom entry fires onItemSelected, which
                  // runs setCustomPreset and reads back the string that was just stored.
                  mSpinnerPresets.setSelection(mSpinnerPresetList.length - 1);
                }
                catch (IllegalStateException | IllegalArgumentException | UnsupportedOperationException ex) {
                  Log.d(TAG, "Equalizer onStopTrackingTouch: " + ex.toString());
                }
              }
            });
        // On press, the parent is told not to intercept, so a scrolling container does not take
        // over the vertical drag; interception is allowed again on release. The event is then
        // forwarded to the bar itself and reported as consumed.
        seekBar.setOnTouchListener(new View.OnTouchListener() {
          @Override
          public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
              case MotionEvent.ACTION_DOWN:
                v.getParent().requestDisallowInterceptTouchEvent(true);
                break;
              case MotionEvent.ACTION_UP:
                v.getParent().requestDisallowInterceptTouchEvent(false);
                break;
            }
            v.onTouchEvent(event);
            return true;
          }
        });

        layout.addView(seekBar);
        listBandSeekBars.add(seekBar);

        mLayoutBands.addView(layout);
      }
    }
    catch (RuntimeException re) {
      // Clearing the stored flag makes the later checkEqualizer call leave the effect disabled and
      // its controls off.
      EqualizerPreferences.getInstance().setEqualizer(this, false);
      Log.d(TAG, "Equalizer: " + re.toString());
    }
    // With no effect the box is forced back to unchecked and an error toast is shown. Otherwise
    // the flag is stored and checkEqualizer reapplies it; its setChecked call passes the state the
    // box already has, so it does not fire this listener again.
    checkBoxEqualizer.setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(mEqualizer != null) {
              EqualizerPreferences.getInstance().setEqualizer(EqualizerActivity.this, isChecked);
              checkEqualizer();
            }
            else {
              checkBoxEqualizer.setChecked(false);
              Toast.makeText(getApplicationContext(), getString(R.string.es_error_load_equalizer), Toast.LENGTH_LONG).show();
            }
          }
        }
    );
  }


  //Set up for the spinner of equalizer presents.
  // Fill spinner with list of possible presets for this device.
  private void setUpSpinner() {
    // Leaves mSpinnerPresetList null; setUpPreset and setCustomPreset return on the same null
    // check before they use it.
    if(mEqualizer == null) {
      return;
    }

    short numberPresets;
    try {
      numberPresets = mEqualizer.getNumberOfPresets();
    }
    catch (IllegalStateException | IllegalArgumentException | UnsupportedOperationException ex) {
      Log.d(TAG, "Equalizer setUpSpinner: " + ex.toString());
      // Without the device's presets, the custom entry is the only one.
      numberPresets = 0;
    }

    // One slot more than the device has presets; the last slot is the custom entry. With 5
    // presets, indices 0 to 4 are device presets and index 5 is "custom"; with none, the custom
    // entry is the only one.
    mSpinnerPresetList = new String[numberPresets + 1];
    for(short i = 0; i < numberPresets; i++) {
      // Device preset names fill indices 0 to numberPresets - 1, matching the index that usePreset
      // expects.
      mSpinnerPresetList[i] = mEqualizer.getPresetName(i);
    }
    mSpinnerPresetList[numberPresets] = getString(R.string.es_custom_preset);

    ArrayAdapter<String> adapter  = new ArrayAdapter<>(
        this, android.R.layout.simple_spinner_item, mSpinnerPresetList);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    mSpinnerPresets.setAdapter(adapter);
    // The listener fires on later selections, including the ones that setUpPreset and the band
    // bars make in code.
    mSpinnerPresets.setOnItemSelectedListener(new EqualizerPresetSpinnerOnItemSelectedListener());
  }

  private class EqualizerPresetSpinnerOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
      // The position is stored as text and read back by setUpPreset on the next launch; the custom
      // position is stored too, which makes a later launch fall back to the custom levels.
      EqualizerPreferences.getInstance().setEqualizerPreset(EqualizerActivity.this, String.valueOf(position));
      // Any index below the last one is a device preset and is applied directly; the last index
      // means the custom levels.
      if(position < mSpinnerPresetList.length - 1) {
        try {
          mEqualizer.usePreset((short) position);

          // get current equalizer band levels
          // and show to current seekbars according to above-get levels.
          for (short i = 0; i < bands; i++) {
            // Moves each band bar to the level that the preset just set, using the same minEQLevel
            // offset as the bars' initial progress.
            listBandSeekBars.get(i).setProgress(mEqualizer.getBandLevel(i) - minEQLevel);
          }
        }
        catch (IllegalStateException | IllegalArgumentException | UnsupportedOperationException ex) {
          Log.d(TAG, "Equalizer spinner onItemSelected: " + ex.toString());
        }
      }
      else {
        // custom equalizer param.
        setCustomPreset();
      }
    }

    public void onNothingSelected(AdapterView<?> parent) {
      // Do nothing.
    }
  }

  /**
   * Restores the stored spinner position: a valid device preset index is applied and selected, and
   * anything else falls back to the saved custom band levels with the custom entry selected.
   */
  private void setUpPreset() {
    if(mEqualizer == null) {
      return;
    }

    boolean customEQ = true;
    String s = EqualizerPreferences.getInstance().getEqualizerPreset(this);
    // Example with 5 device presets: "2" applies preset 2 and selects it, while "5" (the custom
    // slot) fails the range check and falls back to custom. A value too large for a short throws
    // NumberFormatException, which is an IllegalArgumentException and is caught below.
    if(!StringUtils.isEmptyString(s) && StringUtils.isNumber(s)) {
      try {
        short preset = Short.parseShort(s);
        short presetNumbers = mEqualizer.getNumberOfPresets();
        if (presetNumbers > 0 && preset < presetNumbers && preset >= 0) {
          mEqualizer.usePreset(preset);
          mSpinnerPresets.setSelection(preset);
          customEQ = false;
        }
      }
      catch (IllegalStateException | IllegalArgumentException | UnsupportedOperationException ex) {
        Log.d(TAG, "Equalizer setUpPreset: " + ex.toString());
        // Returning here skips the custom fallback, so the spinner keeps its default selection and
        // the effect keeps its current levels.
        return;
      }

    }

    //if equalizer param cannot be seted with system-numberOfPresets,
    //set custom param
    if(customEQ) {
      setCustomPreset();
      mSpinnerPresets.setSelection(mSpinnerPresetList.length - 1);
    }
  }

  /**
   * The stored flag drives the effect, every band bar, the preset spinner and the checkbox
   * together, so they never disagree after this runs; it still updates the controls when
   * mEqualizer is null.
   */
  private void checkEqualizer() {
    boolean isEnable = EqualizerPreferences.getInstance().getEqualizer(this);
    if(mEqualizer != null) {
      try {
        mEqualizer.setEnabled(isEnable);
      }
      catch (IllegalStateException ex) {
        Log.d(TAG, "Equalizer checkEqualizer: " + ex.toString());
      }
    }
    if(listBandSeekBars.size() > 0) {
      for(int i = 0; i < listBandSeekBars.size(); i++) {
        listBandSeekBars.get(i).setEnabled(isEnable);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          if(isEnable) {
            // Thumb alpha is 255 for enabled bars and 70 for disabled ones, to show the disabled
            // state; this runs only on API 23 and later.
            listBandSeekBars.get(i).getThumb().setAlpha(255);
          }
          else {
            listBandSeekBars.get(i).getThumb().setAlpha(70);
          }
        }
      }
    }
    mSpinnerPresets.setEnabled(isEnable);
    checkBoxEqualizer.setChecked(isEnable);
  }

  /**
   * Parses the colon-separated levels written by saveEqualizerParams, where entry i is band i in
   * milliBels. For example, "300:0:-200:" splits into three entries because split drops the
   * trailing empty one.
   */
  private void setCustomPreset() {
    if(mEqualizer == null) {
      return;
    }

    String s = EqualizerPreferences.getInstance().getEqualizerParams(this);
    if(!StringUtils.isEmptyString(s)) {
      String[] arr = s.split(":");
      if(arr.length > 0) {
        for(int i = 0, len = arr.length; i < len; i++) {
          try {
            // The effect is set before the bar, so if setBandLevel throws, that bar keeps its old
            // position; the break then leaves all later bands unchanged. A non-numeric entry
            // throws NumberFormatException, which the IllegalArgumentException clause catches.
            mEqualizer.setBandLevel((short) i, Short.parseShort(arr[i]));
            listBandSeekBars.get(i).setProgress(Short.parseShort(arr[i]) - minEQLevel);
            Log.d(this.getClass().getSimpleName(), "set band " + i + ": " + Short.parseShort(arr[i]));
          }
          catch (IllegalStateException | UnsupportedOperationException | IllegalArgumentException ex) {
            Log.d(TAG, "Equalizer setCustomPreset: " + ex.toString());
            break;
          }
        }
      }
    }
  }

  //save equalizer custom parameters string
  //to preferences after user change.
  private void saveEqualizerParams() {
    // Writes each band's current level followed by a colon; three bands at 300, 0 and -200 give
    // "300:0:-200:", the format that setCustomPreset reads.
    if(mEqualizer != null && bands > 0) {
      String sparam = "";
      for(short i = 0; i < bands; i++) {
        sparam += mEqualizer.getBandLevel(i) + ":";
      }
      Log.d(this.getClass().getSimpleName(), "Save equalizer param: " + sparam);
      EqualizerPreferences.getInstance().setEqualizerParams(this, sparam);
    }
  }


  //*****   BASSBOOST   **********************************************************************
  private void setUpBassboost() {
    try {
      // Same pattern as the equalizer: a failure here turns off the stored bass boost flag, but
      // the seek bar and checkbox below are still wired.
      mBassBoost = new BassBoost(0, audioSessionId);
      if(mBassBoost.getStrengthSupported()) {
        // The stored value is passed to the effect as the strength with no conversion. The seek
        // bar below shows the same number.
        mBassBoost.setStrength((short) EqualizerPreferences.getInstance().getBassboostParam(this));
      }
    }
    catch (RuntimeException re) {
      EqualizerPreferences.getInstance().setBassboost(this, false);
      Log.d(TAG, "Bassboost: " + re.toString());
    }
    // The bar shows the stored strength even when the effect could not be created.
    seekBarBassboost.setProgress(EqualizerPreferences.getInstance().getBassboostParam(this));
    seekBarBassboost.setOnSeekBarChangeListener(
        new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
            // Strength support is checked again on each release; the new value is stored only
            // after setStrength succeeds, so a failed call keeps the old saved strength.
            if(mBassBoost != null && mBassBoost.getStrengthSupported()) {
              try {
                mBassBoost.setStrength((short) seekBar.getProgress());
                EqualizerPreferences.getInstance().setBassboostParam(EqualizerActivity.this, seekBar.getProgress());
              }
              catch (IllegalStateException | UnsupportedOperationException | IllegalArgumentException ex) {
                Log.d(TAG, "Bassboost onStopTrackingTouch: " + ex.toString());
              }
            }
          }
        }
    );
    // When there is no effect, the box is forced back to unchecked and a toast is shown. Otherwise
    // the flag is stored and checkBassboost applies it to the effect and the controls.
    checkBoxBassboost.setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(mBassBoost != null) {
              EqualizerPreferences.getInstance().setBassboost(EqualizerActivity.this, isChecked);
              checkBassboost();
            }
            else {
              checkBoxBassboost.setChecked(false);
              Toast.makeText(getApplicationContext(), getString(R.string.es_error_load_bassboost), Toast.LENGTH_LONG).show();
            }
          }
        }
    );
  }

  /**
   * Applies the stored bass boost flag to the effect when present, then to the seek bar and
   * checkbox in either case.
   */
  private void checkBassboost() {
    boolean isEnable = EqualizerPreferences.getInstance().getBassboost(this);
    if(mBassBoost != null) {
      try {
        mBassBoost.setEnabled(isEnable);
      }
      catch (IllegalStateException ex) {
        Log.d(TAG, "Bassboost checkBassboost: " + ex.toString());
      }
    }
    seekBarBassboost.setEnabled(isEnable);
    checkBoxBassboost.setChecked(isEnable);
  }


  //*****   VIRTUALIZER   **********************************************************************

  private void setUpVirtualizer() {
    try {
      // Created on the same session with priority 0; a failure clears the stored virtualizer flag
      // in the catch below.
      mVirtualizer = new Virtualizer(0, audioSessionId);
      if(mVirtualizer.getStrengthSupported()) {
        // This uses the same stored value that the seek bar below shows.
        mVirtualizer.setStrength((short) EqualizerPreferences.getInstance().getVirtualizerParam(this));
      }
    }
    catch (RuntimeException re) {
      EqualizerPreferences.getInstance().setVirtualizer(this, false);
      Log.d(TAG, "Virtualizer: " + re.toString());
    }
    // The bar is set from the stored value even when the effect is null or does not support
    // strength.
    seekBarVirtualizer.setProgress(EqualizerPreferences.getInstance().getVirtualizerParam(this));
    seekBarVirtualizer.setOnSeekBarChangeListener(
        new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
            // The value is saved only after setStrength returns normally, mirroring the bass boost
            // handler.
            if(mVirtualizer != null && mVirtualizer.getStrengthSupported()) {
              try {
                mVirtualizer.setStrength((short) seekBar.getProgress());
                EqualizerPreferences.getInstance().setVirtualizerParam(EqualizerActivity.this, seekBar.getProgress());
              }
              catch (IllegalStateException | IllegalArgumentException | UnsupportedOperationException ex) {
                Log.d(TAG, "Virtualizer onStopTrackingTouch: " + ex.toString());
              }
            }
          }
        }
    );
    // Same guard as the other two checkboxes: with no effect, the box is unchecked and an error
    // toast is shown.
    checkBoxVirtualizer.setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(mVirtualizer != null) {
              EqualizerPreferences.getInstance().setVirtualizer(EqualizerActivity.this, isChecked);
              checkVirtualizer();
            }
            else {
              checkBoxVirtualizer.setChecked(false);
              Toast.makeText(getApplicationContext(), getString(R.string.es_error_load_virtualizer), Toast.LENGTH_LONG).show();
            }
          }
        }
    );
  }

  /**
   * Applies the stored virtualizer flag to the effect when present, then to the seek bar and
   * checkbox in either case.
   */
  private void checkVirtualizer() {
    boolean isEnable = EqualizerPreferences.getInstance().getVirtualizer(this);
    if(mVirtualizer != null) {
      try {
        mVirtualizer.setEnabled(isEnable);
      }
      catch (IllegalStateException ex) {
        Log.d(TAG, "Virtualizer checkVirtualizer: " + ex.toString());
      }
    }
    seekBarVirtualizer.setEnabled(isEnable);
    checkBoxVirtualizer.setChecked(isEnable);
  }
}
