/*
 * Parses an iOS energy plist, a dictionary keyed by pid, into a row with the date followed by six
 * fixed energy columns. Keys that are not among those columns are ignored, and a missing column
 * reads "NA". The two-argument fromString takes the timestamp, and input with more than one pid
 * throws InternalException.
 */
package com.torlelin.monitor.samples;

import static org.junit.Assert.*;

import java.util.Arrays;

import com.torlelin.image.agent.InternalException;

import org.junit.Test;

public class IosEnergySampleTest {

    private static String plist(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>" + body + "</dict></plist>";
    }

    @Test
    public void aPidsSamplesBecomeARowUnderTheMainKeys() {
        // energy.cpu.cost fills the energy.CPU column, and energy.GPU fills the GPU column.
        // energy.gpu.cost, which matches no column, is dropped, so its 9 appears nowhere.
        String text = plist("<key>412</key><dict>"
                + "<key>energy.cpu.cost</key><real>1.5</real>"
                + "<key>energy.GPU</key><integer>3</integer>"
                + "<key>energy.gpu.cost</key><integer>9</integer>"
                + "<key>energy.cost</key><real>4.5</real>"
                + "</dict>");
        IosEnergySample s = IosEnergySample.fromString(text, 0);

        assertEquals(Arrays.asList(s.getFormattedTimestampFromMillis(), "1.5", "NA", "3", "NA", "NA", "4.5"), s.getAsList());
        assertEquals(Arrays.asList("Date", "energy.CPU", "energy.location", "energy.GPU", "energy.networking",
                "energy.overhead", "energy.cost"), s.getParameterNames());
        // The 0 passed as the timestamp comes back under the empty key.
        assertEquals("0", s.getAsMap().get(""));
    }

    @Test(expected = InternalException.class)
    public void moreThanOnePidFails() {
        // Two pid dictionaries in one plist fail, because a sample holds only one pid.
        IosEnergySample.fromString(plist("<key>1</key><dict/><key>2</key><dict/>"));
    }
}
