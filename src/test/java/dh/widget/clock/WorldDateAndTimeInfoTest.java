/*
 * Checks WorldDateAndTimeInfo's zone naming without Android. Short names drop only the first path
 * segment and replace underscores with spaces, and the device zone reads "Time". "TIME" maps back
 * to the device zone ID, and an unknown ID ends up as "GMT".
 */
package dh.widget.clock;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.TimeZone;

public class WorldDateAndTimeInfoTest {
    @Test
    public void shortNamesCutTheFirstRegionAndShowTheDeviceZoneAsTime() {
        // Paris is the device zone, so "Europe/Paris" is expected to show as "Time".
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
        WorldDateAndTimeInfo info = new WorldDateAndTimeInfo();

        info.setTimeZone("America/Argentina/Buenos_Aires");
        assertEquals("Argentina/Buenos Aires", info.getShortTimeZone_Simple());
        info.setTimeZone("EST");
        assertEquals("EST", info.getShortTimeZone_Simple());
        info.setTimeZone("Europe/Paris");
        assertEquals("Time", info.getShortTimeZone_Simple());
        info.setTimeZone("TIME");
        assertEquals("Europe/Paris", info.getTimeZone());
        info.setTimeZone("No/Such_Zone");
        assertEquals("GMT", info.getTimeZone());
    }
}
