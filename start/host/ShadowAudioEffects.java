package host;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.os.Parcel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Optional;

/**
 * Robolectric shadow of AudioEffect (registered for all runs in robolectric.properties) standing
 * in for the device's audio effects engine, which Robolectric lacks at SDK 35: every effect made
 * is kept with its audio session in Robolectric's list of live effects
 * ({@link ShadowAudioEffect#getAudioEffects()}, {@link ShadowAudioEffect#getAudioSession()})
 * until released, and bass boost and virtualizer support a strength. The equalizer
 * ({@link EqualizerEffect}) has the device's bands, level range and named presets.
 */
@Implements(AudioEffect.class)
public class ShadowAudioEffects extends ShadowAudioEffect {

    @Implementation
    protected int native_setup(Object effect, String type, String uuid, int priority, int session,
                               int deviceType, String address, int[] id, Object[] descriptor,
                               Parcel source, boolean probe) {
        return native_setup(effect, type, uuid, priority, session, id, descriptor, null);
    }

    /** Bass boost and virtualizer: strength supported (an int), strength (a short, 0 to 1000). */
    @Override
    protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
        switch (ints(parameter)[0]) {
            case BassBoost.PARAM_STRENGTH_SUPPORTED:
                return Optional.of(ByteBuffer.wrap(AudioEffect.intToByteArray(1)));
            case BassBoost.PARAM_STRENGTH:
                return Optional.of(shorts(0));
            default:
                return Optional.empty();
        }
    }

    /** A parameter value made of shorts. */
    static ByteBuffer shorts(int... values) {
        byte[] bytes = new byte[0];
        for (int value : values) {
            bytes = AudioEffect.concatArrays(bytes, AudioEffect.shortToByteArray((short) value));
        }
        return ByteBuffer.wrap(bytes);
    }

    /** The ints a parameter key is made of (the parameter, then its argument such as a band). */
    static int[] ints(ByteBuffer parameter) {
        ByteBuffer buffer = parameter.duplicate().order(ByteOrder.nativeOrder());
        int[] ints = new int[buffer.limit() / 4];
        for (int i = 0; i < ints.length; i++) {
            ints[i] = buffer.getInt(4 * i);
        }
        return ints;
    }

    /**
     * Robolectric shadow of Equalizer: five bands (60 Hz to 14 kHz) with levels from -1500 to
     * 1500 mB, all 0 at first, and the presets below, each setting the band levels when chosen.
     */
    @Implements(Equalizer.class)
    public static class EqualizerEffect extends ShadowAudioEffects {
        private static final int[] CENTER_FREQUENCIES = {60000, 230000, 910000, 3600000, 14000000};
        private static final String[] PRESET_NAMES = {"Normal", "Bass", "Rock", "Vocal"};
        private static final short[][] PRESET_LEVELS = {
                {0, 0, 0, 0, 0},
                {600, 300, 0, 0, 0},
                {500, 300, -100, 300, 500},
                {-200, 0, 400, 300, -100}};
        /** How many of the presets the device offers (a test may offer fewer). */
        public static int presets = PRESET_NAMES.length;

        /** Choosing a preset sets each band to the preset's level. */
        @Implementation
        @Override
        protected int native_setParameter(int psize, byte[] param, int vsize, byte[] value) {
            int status = super.native_setParameter(psize, param, vsize, value);
            if (psize == 4 && AudioEffect.byteArrayToInt(param) == Equalizer.PARAM_CURRENT_PRESET
                    && status == AudioEffect.SUCCESS) {
                short[] levels = PRESET_LEVELS[AudioEffect.byteArrayToShort(value)];
                for (int band = 0; band < levels.length; band++) {
                    byte[] key = AudioEffect.concatArrays(AudioEffect.intToByteArray(
                            Equalizer.PARAM_BAND_LEVEL), AudioEffect.intToByteArray(band));
                    super.native_setParameter(key.length, key, 2, AudioEffect.shortToByteArray(levels[band]));
                }
            }
            return status;
        }

        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
            int[] key = ints(parameter);
            switch (key[0]) {
                case Equalizer.PARAM_NUM_BANDS:
                    return Optional.of(shorts(CENTER_FREQUENCIES.length));
                case Equalizer.PARAM_LEVEL_RANGE:
                    return Optional.of(shorts(-1500, 1500));
                case Equalizer.PARAM_CENTER_FREQ:
                    return Optional.of(ByteBuffer.wrap(AudioEffect.intToByteArray(CENTER_FREQUENCIES[key[1]])));
                case Equalizer.PARAM_GET_NUM_OF_PRESETS:
                    return Optional.of(shorts(presets));
                case Equalizer.PARAM_GET_PRESET_NAME:
                    // the name's bytes ending with a 0
                    return Optional.of(ByteBuffer.wrap(Arrays.copyOf(PRESET_NAMES[key[1]]
                            .getBytes(StandardCharsets.ISO_8859_1), PRESET_NAMES[key[1]].length() + 1)));
                case Equalizer.PARAM_BAND_LEVEL:
                case Equalizer.PARAM_CURRENT_PRESET:
                    return Optional.of(shorts(0));
                default:
                    return Optional.empty();
            }
        }
    }
}
