package net.zenvalin.android.client.view;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The equalizer labels its bands from the values Equalizer reports: frequencies in millihertz and
 * levels in millibels.
 */
@RunWith(RobolectricTestRunner.class)
public class SFLEqualizerActivityTest {

    @Test
    public void bandLabelsConvertMillihertzAndMillibels() {
        SFLEqualizerActivity eq = new SFLEqualizerActivity();

        assertEquals("60Hz", eq.formatFrequency(60000));
        assertEquals("14kHz", eq.formatFrequency(14000000));
        // below 1 Hz nothing is shown
        assertEquals("", eq.formatFrequency(999));
        assertEquals("30Hz-120Hz : 3.0dB", eq.formatBandInfo(new int[] { 30000, 120000 }, 300));
        assertEquals("3kHz-7kHz : -1.5dB", eq.formatBandInfo(new int[] { 3600000, 7000000 }, -150));
    }
}
