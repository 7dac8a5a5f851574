/*
 * Robolectric tests for three helpers. ArchiveWriter writes entries into a zip that java.util.zip
 * reads back byte for byte. DateUtils2 formats dates as yyyyMMdd, and LocaleUtils turns language
 * tags into lower-case country codes. Tests that change the default time zone or locale put it
 * back in finally, because those defaults are JVM-wide and would leak into other tests.
 */
package jp.co.milarix.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// the library needs none of the app's start-up
@Config(application = android.app.Application.class)
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /**
     * TemporaryFolder gives each test a fresh directory and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void csvEntriesAreWrittenIntoZip() throws Exception {
        File zip = tmp.newFile("stats.zip");
        ArchiveWriter writer = ArchiveWriter.open(zip);
        for (String name : new String[]{"a.csv", "b.csv"}) {
            // Each entry's stream is closed before the next beginEntry; its body is a header line
            // plus one data line naming the entry.
            OutputStream out = writer.beginEntry(name);
            out.write(("\"id\",\"q\"\n\"1\",\"" + name + "\"\n").getBytes(StandardCharsets.UTF_8));
            out.close();
        }
        writer.finish();

        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (String name : new String[]{"a.csv", "b.csv"}) {
                ZipEntry e = in.getNextEntry();
                assertEquals(name, e.getName());
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[256];
                // Copies the current entry until read returns -1 at the entry's end.
                for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
                assertEquals("\"id\",\"q\"\n\"1\",\"" + name + "\"\n", body.toString("UTF-8"));
            }
            // A null third entry proves the archive holds exactly the two written.
            assertEquals(null, in.getNextEntry());
        }
    }

    @Test
    public void datesAsYyyyMmDd() {
        // 5 March 2019 gives 20190305: month and day are zero-padded to two digits.
        assertEquals("20190305", DateUtils2.formatDateTime(org.threeten.bp.LocalDate.of(2019, 3, 5)));
        assertEquals("20201231", DateUtils2.formatDateTime(DateUtils2.parseDateTime("20201231")));
        TimeZone old = TimeZone.getDefault();
        try {
            // Tokyo is UTC+9 with no daylight saving, so the instant below falls at 00:30 local
            // time, and the result shows formatMillis uses the default zone.
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
            // 2019-12-31T15:30Z is already 1 January in Tokyo
            assertEquals("20200101", DateUtils2.formatMillis(1577806200000L));
        } finally {
            TimeZone.setDefault(old);
        }
    }

    @Test
    public void countryFromLocale() {
        // ja gives jp, fr gives us, and en-GB uses its region, lower-cased.
        assertEquals("jp", LocaleUtils.countryOf("ja"));
        assertEquals("us", LocaleUtils.countryOf("fr"));
        assertEquals("gb", LocaleUtils.countryOf("en-GB"));
        Locale old = Locale.getDefault();
        try {
            Locale.setDefault(new Locale("ja"));
            // With only the language ja set, defaultLocale still returns Locale.JAPAN, which
            // carries country JP.
            assertEquals(Locale.JAPAN, LocaleUtils.defaultLocale());
        } finally {
            Locale.setDefault(old);
        }
    }
}
