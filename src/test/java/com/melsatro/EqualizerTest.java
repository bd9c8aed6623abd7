/*
 * Drives the equalizer screen through Robolectric and checks two things: what it writes to
 * EqualizerPreferences, and which AudioEffect objects are alive. The first test opens the screen
 * from the drawer, changes every setting, plays a song, and checks that the service's new effects
 * follow the saved settings. The second test stores custom levels first and checks that both the
 * screen and the service bring them back. Effects created by the screen and by the service are
 * told apart by taking snapshots of the live effect list before and after playback.
 */
package com.melsatro;

import static com.melsatro.Fixture.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.melsatro.activity.EqualizerActivity;
import com.melsatro.activity.MainActivity;
import com.melsatro.preferences.EqualizerPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioEffect;

import java.util.ArrayList;
import java.util.List;

import host.Host;
import host.ShadowAudioEffects.EqualizerEffect;

/** The equalizer screen and the effects the service builds from its settings. */
@RunWith(RobolectricTestRunner.class)
public class EqualizerTest {
    /**
     * The sample music is copied under this folder, and JUnit deletes the folder after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private final int devicePresets = EqualizerEffect.presets;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Copies and scans the samples, grants storage and binds the music service that play()
        // later makes start a song.
        Fixture.media(tmp.getRoot());
    }

    @After
    public void restoreDevicePresets() {
        // presets is static, so a count changed by one test would otherwise carry over into later
        // tests in the same run.
        EqualizerEffect.presets = devicePresets;
    }

    @Test
    public void screenSettingsReachTheNextSong() {
        MainActivity main = Fixture.main();
        ((NavigationView) main.findViewById(R.id.navView)).getMenu()
                .performIdentifierAction(R.id.nav_equalizer, 0);
        // Runs the main looper on, so the delayed start of the equalizer screen happens before the
        // started intent is read.
        idle(300);
        // Robolectric records the intent but does not launch the activity, so the next line builds
        // the activity from that intent.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(EqualizerActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<EqualizerActivity> controller = Robolectric.buildActivity(EqualizerActivity.class, intent).setup();
        EqualizerActivity screen = controller.get();
        Host.settle();
        Equalizer equalizer = only(effects(), Equalizer.class);
        // The -1 default makes the check fail if the main screen left out the session extra.
        assertEquals(intent.getIntExtra("audio_session_id_key", -1), session(equalizer));
        EqualizerPreferences prefs = EqualizerPreferences.getInstance();

        screen.findViewById(R.id.checkboxEqualizer).performClick();
        assertTrue(prefs.getEqualizer(app));
        assertTrue(equalizer.getEnabled());

        // the device's presets, then the custom entry; choosing one sets the bands and the bars
        Spinner presets = screen.findViewById(R.id.list_preset);
        // The list holds the device's presets followed by one "Custom" entry, so five entries mean
        // four device presets, with Custom at index 4.
        assertEquals(5, presets.getCount());
        assertEquals("Bass", presets.getItemAtPosition(1));
        assertEquals("Custom", presets.getItemAtPosition(4));
        presets.setSelection(1);
        Host.settle();
        assertEquals("1", prefs.getEqualizerPreset(app));
        assertEquals(1, equalizer.getCurrentPreset());
        assertArrayEquals(new short[]{600, 300, 0, 0, 0}, levels(equalizer));
        // A bar's progress is its level plus 1500, which moves the range's bottom to 0: level 600
        // gives progress 2100.
        assertEquals(600 + 1500, ((SeekBar) band(screen, 0)).getProgress());

        // band 2 dragged to the top: its level is the range's top, saved as custom levels
        touch(band(screen, 2), 0, 0);
        Host.settle();
        assertEquals(1500, equalizer.getBandLevel((short) 2));
        assertEquals("600:300:1500:0:0:", prefs.getEqualizerParams(app));
        assertEquals(4, presets.getSelectedItemPosition());
        assertEquals("4", prefs.getEqualizerPreset(app));

        screen.findViewById(R.id.checkboxBassboost).performClick();
        View bass = screen.findViewById(R.id.seekBarBassboost);
        // A touch at full width and half height sets the strength to the top of the 0 to 1000
        // range these effects use.
        touch(bass, bass.getWidth(), bass.getHeight() / 2);
        screen.findViewById(R.id.checkboxVirtualizer).performClick();
        View virtualizer = screen.findViewById(R.id.seekBarVirtualizer);
        touch(virtualizer, virtualizer.getWidth(), virtualizer.getHeight() / 2);
        assertTrue(prefs.getBassboost(app) && prefs.getVirtualizer(app));
        assertEquals(1000, prefs.getBassboostParam(app));
        assertEquals(1000, prefs.getVirtualizerParam(app));

        // with the equalizer off, the next song gets only bass boost and virtualizer, both on
        screen.findViewById(R.id.checkboxEqualizer).performClick();
        assertFalse(prefs.getEqualizer(app));
        List<AudioEffect> before = effects();
        play(main);
        List<AudioEffect> added = effects();
        // Removing the earlier snapshot leaves only the effects created while the song started,
        // which are the service's.
        added.removeAll(before);
        // Exactly two, with no Equalizer, because the equalizer was switched off before playing.
        assertEquals(2, added.size());
        BassBoost serviceBass = only(added, BassBoost.class);
        Virtualizer serviceVirtualizer = only(added, Virtualizer.class);
        assertTrue(serviceBass.getEnabled() && serviceVirtualizer.getEnabled());
        assertEquals(1000, serviceBass.getRoundedStrength());
        assertEquals(1000, serviceVirtualizer.getRoundedStrength());
        // The service builds its effects on the same audio session that the main screen passed to
        // the equalizer screen.
        assertEquals(session(equalizer), session(serviceBass));

        // leaving the screen releases the effects it made; the service's stay
        controller.pause().stop().destroy();
        // The list left after the screen is destroyed equals the service's effects, so every
        // effect the screen made has been released.
        assertEquals(added, effects());
    }

    @Test
    public void storedLevelsComeBackOnTheScreenAndInTheService() {
        // on a device with no presets the stored index is out of range
        EqualizerEffect.presets = 0;
        EqualizerPreferences prefs = EqualizerPreferences.getInstance();
        prefs.setEqualizer(app, true);
        prefs.setEqualizerPreset(app, "2");
        prefs.setEqualizerParams(app, "-300:0:150:600:-900:");
        short[] levels = {-300, 0, 150, 600, -900};

        // Session 5 is any id: the screen builds its effects on whatever session the extra
        // carries.
        EqualizerActivity screen = Robolectric.buildActivity(EqualizerActivity.class,
                new Intent(app, EqualizerActivity.class).putExtra("audio_session_id_key", 5)).setup().get();
        Host.settle();
        Spinner presets = screen.findViewById(R.id.list_preset);
        assertEquals(1, presets.getCount());
        assertEquals("Custom", presets.getSelectedItem());
        assertArrayEquals(levels, levels(only(effects(), Equalizer.class)));
        for (int band = 0; band < levels.length; band++) {
            assertEquals(levels[band] + 1500, ((SeekBar) band(screen, band)).getProgress());
        }

        List<AudioEffect> before = effects();
        // A fresh main screen starts a song, and the service builds its Equalizer from the stored
        // settings.
        play(Fixture.main());
        List<AudioEffect> added = effects();
        added.removeAll(before);
        Equalizer service = only(added, Equalizer.class);
        assertTrue(service.getEnabled());
        assertArrayEquals(levels, levels(service));
    }

    private static void play(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.recycleList);
        // Taps the second row of the main list to start that song.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Host.settle();
        // The extra 500 ms of looper time lets the service's delayed start-up work run before
        // effects are counted.
        idle(500);
    }

    /** The live effects, oldest first. */
    private static List<AudioEffect> effects() {
        // Copied so that the snapshot stays fixed as effects are later created or released, and so
        // that removeAll changes only the copy.
        return new ArrayList<>(ShadowAudioEffect.getAudioEffects());
    }

    /**
     * Fails unless exactly one effect of the type is in the list, then returns that effect.
     */
    private static <T extends AudioEffect> T only(List<AudioEffect> effects, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (AudioEffect effect : effects) {
            if (type.isInstance(effect)) {
                found.add(type.cast(effect));
            }
        }
        assertEquals(1, found.size());
        return found.get(0);
    }

    private static int session(AudioEffect effect) {
        // Reads, through Robolectric's shadow, the audio session the effect was created for.
        return ((ShadowAudioEffect) Shadow.extract(effect)).getAudioSession();
    }

    private static short[] levels(Equalizer equalizer) {
        short[] levels = new short[equalizer.getNumberOfBands()];
        for (short band = 0; band < levels.length; band++) {
            levels[band] = equalizer.getBandLevel(band);
        }
        return levels;
    }

    private static View band(EqualizerActivity screen, int band) {
        ViewGroup bands = screen.findViewById(R.id.layout_bands);
        // Child 1 of each band row is the bar whose progress and touches the tests use.
        return ((ViewGroup) bands.getChildAt(band)).getChildAt(1);
    }

    /** A finger put down and lifted at (x, y) of the view. */
    private static void touch(View view, float x, float y) {
        // Down and up share one time and one point, with no move in between, so the bar jumps
        // straight to the touched position.
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }
}
