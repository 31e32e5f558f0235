/*
 * Tests DateUtils, FileUtils, ChainedWriter and IntentSupport. setUp pins the default time zone
 * and locale so that local time frames are deterministic, and shows that SQL times stay GMT;
 * tearDown restores both because they are JVM-wide. `local` builds a local time in a fixed month
 * for the time-slot checks.
 */
package sg.vallavio.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import sg.vallavio.app.common.RadioactiveApp;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	private TimeZone zone;
	private Locale locale;

	@Before
	public void setUp() {
		zone = TimeZone.getDefault();
		locale = Locale.getDefault();
		// Asia/Jakarta is seven hours ahead of GMT, so a GMT-based and a local result cannot
		// coincide by accident.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Jakarta"));
		Locale.setDefault(Locale.US);
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
		Locale.setDefault(locale);
	}

	private static Date local(int day, int hour, int minute, int second) {
		Calendar c = Calendar.getInstance();
		// clear() drops the current milliseconds and other fields, so equal arguments give equal
		// Dates.
		c.clear();
		c.set(2024, Calendar.MARCH, day, hour, minute, second);
		return c.getTime();
	}

	@Test
	public void sqlTimeIsGmtWhateverTheDeviceZone() {
		// Formatting and parsing round-trip in GMT. A different format or null parses to null.
		assertEquals("2023-11-14 22:13:20", DateUtils.MakeSQLTime(1700000000000L));
		assertEquals(1700000000000L, DateUtils.ParseSQLTime("2023-11-14 22:13:20").getTime());
		assertNull(DateUtils.ParseSQLTime("14/11/2023"));
		assertNull(DateUtils.ParseSQLTime(null));
	}

	@Test
	public void timeSlotsAndKeysFollowTheFrame() {
		Date t = local(5, 14, 37, 12);
		// 14:37:12 floors to 14:30 for the quarter-hour slot and 14:00 for the hour. The day and
		// month frames floor to midnight and to the first day.
		assertEquals(local(5, 14, 30, 0), DateUtils.getTimeSlot15minutes(t));
		assertEquals(local(5, 14, 0, 0), DateUtils.getTimeSlotHour(t));
		assertEquals(local(5, 0, 0, 0), DateUtils.getTimeMatchingTimeFrame(DateUtils.kTimeFrame_1day, t));
		// The week frame rounds back to the week's first day, which is day 4 for this day-5 time.
		assertEquals(local(4, 0, 0, 0), DateUtils.getTimeMatchingTimeFrame(DateUtils.kTimeFrame_1week, t));
		assertEquals(local(1, 0, 0, 0), DateUtils.getTimeMatchingTimeFrame(DateUtils.kTimeFrame_1month, t));
		// Keys are a frame prefix plus the floored time: "15m"+yyyyMMddHHmm, "H"+yyyyMMddHH,
		// "D"+yyyyMMdd for both day frames, "W"+year+two-digit week, and "M"+yyyyMM. A null time
		// gives "".
		assertEquals("15m202403051430", DateUtils.prepareDateForKey(DateUtils.kTimeFrame_15min, t));
		assertEquals("H2024030514", DateUtils.prepareDateForKey(DateUtils.kTimeFrame_1hr, t));
		assertEquals("D20240305", DateUtils.prepareDateForKey(DateUtils.kTimeFrame_1day, t));
		assertEquals("D20240305", DateUtils.prepareDateForKey(DateUtils.kTimeFrame_1day2, t));
		assertEquals("W202410", DateUtils.prepareDateForKey(DateUtils.kTimeFrame_1week, t));
		assertEquals("M202403", DateUtils.prepareDateForKey(DateUtils.kTimeFrame_1month, t));
		assertEquals("", DateUtils.prepareDateForKey(DateUtils.kTimeFrame_1hr, null));
		// 31 December 2024 is in week 1 of 2025.
		Calendar dec = Calendar.getInstance();
		dec.clear();
		dec.set(2024, Calendar.DECEMBER, 31, 9, 0, 0);
		Date time = dec.getTime();
		dec.set(2024, Calendar.DECEMBER, 30, 0, 0, 0);
		assertEquals(dec.getTime(), DateUtils.getTimeMatchingTimeFrame(DateUtils.kTimeFrame_1week, time));
		// The week key takes the week's year, not the calendar year of the date.
		assertEquals("W202501", DateUtils.prepareDateForKey(DateUtils.kTimeFrame_1week, time));
	}

	@Test
	public void filesCopyReadAndDeleteAsATree() throws Exception {
		File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tree");
		File sub = new File(dir, "a/b");
		assertTrue(sub.mkdirs());
		// A 70000-byte pattern of i mod 256, so a missing, repeated or shifted chunk changes the
		// comparison.
		byte[] data = new byte[70000];
		for (int i = 0; i < data.length; i++) data[i] = (byte) i;
		File src = new File(dir, "a/src.bin");
		Files.write(src.toPath(), data);
		File dst = new File(sub, "dst.bin");
		// The destination already holds "old", and the copy must replace it completely.
		Files.write(dst.toPath(), "old".getBytes(StandardCharsets.UTF_8));
		assertTrue(FileUtils.copyFile(src, dst));
		assertArrayEquals(data, Files.readAllBytes(dst.toPath()));
		// When the source is missing, copyFile returns false and removes the destination.
		assertFalse(FileUtils.copyFile(new File(dir, "missing"), dst));
		assertFalse(dst.exists());

		File text = new File(sub, "strings.json");
		Files.write(text.toPath(), "{\"a\": 1}\r\nend".getBytes(StandardCharsets.UTF_8));
		// CRLF is read as LF, and each line, the last included, ends with "\n".
		assertEquals("{\"a\": 1}\nend\n", FileUtils.toString(text));
		assertNull(FileUtils.toString(new File(dir, "missing")));
		assertTrue(FileUtils.checkFileExists(text.getPath()));
		// An empty path counts as not existing.
		assertFalse(FileUtils.checkFileExists(""));

		// The directory is deleted together with its nested files and subdirectories.
		assertTrue(FileUtils.deleteDir(dir));
		assertFalse(dir.exists());
	}

	@Test
	public void chainedWriterBuffersUntilFlushOrWritesDirectly() {
		StringWriter out = new StringWriter();
		String nl = System.lineSeparator();
		ChainedWriter w = new ChainedWriter(new PrintWriter(out));
		// Unbuffered writes reach the PrintWriter at once, and ln ends with the system line
		// separator.
		w.p("a").ln("b");
		assertEquals("ab" + nl, out.toString());
		w.setBufferize(true);
		// While buffering, nothing reaches the output. ln appends "\n" rather than the system
		// separator, and ints and Booleans are printed as text.
		w.p("c").ln(7).p(Boolean.TRUE);
		assertEquals("ab" + nl, out.toString());
		assertEquals("c7\ntrue", w.getBufferContent());
		w.flush();
		assertEquals("ab" + nl + "c7\ntrue", out.toString());
		// After flush the buffer is empty but still active, so it reads "", not null.
		assertEquals("", w.getBufferContent());
		w.p("d");
		// Turning buffering off writes the pending "d" before "e". With buffering off there is no
		// buffer, hence null.
		w.setBufferize(false);
		w.ln("e");
		assertEquals("ab" + nl + "c7\ntruede" + nl, out.toString());
		assertNull(w.getBufferContent());
	}

	@Test
	public void intentsByUrlPrefix() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		ShadowActivity s = shadowOf(a);
		// hasPhone must be true for the dial and SMS intents to launch.
		RadioactiveApp.hasPhone = true;
		assertTrue(IntentSupport.launchSpecialActivityFromUrl("tel: 021 555", a));
		Intent i = s.getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, i.getAction());
		// The space after the scheme is dropped, and the inner space is percent-encoded in the tel
		// URI.
		assertEquals("tel:021%20555", i.getDataString());
		assertTrue(IntentSupport.launchSpecialActivityFromUrl("sms:0812", a));
		i = s.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("sms:0812", i.getDataString());
		// mailto is split into an EXTRA_EMAIL array and a subject taken from the query, sent as
		// ACTION_SEND with the rfc822 type.
		assertTrue(IntentSupport.launchSpecialActivityFromUrl("mailto:dj@pelvonia.example?subject=Hi", a));
		i = s.getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, i.getAction());
		assertEquals("message/rfc822", i.getType());
		assertArrayEquals(new String[] { "dj@pelvonia.example" }, i.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Hi", i.getStringExtra(Intent.EXTRA_SUBJECT));
		// A YouTube watch URL is launched as a special activity. An ordinary web URL returns false
		// and starts nothing.
		assertTrue(IntentSupport.launchSpecialActivityFromUrl("http://www.youtube.com/watch?v=x", a));
		assertEquals("http://www.youtube.com/watch?v=x", s.getNextStartedActivity().getDataString());
		assertFalse(IntentSupport.launchSpecialActivityFromUrl("http://pelvonia.example/listen", a));
		assertNull(s.getNextStartedActivity());
		assertTrue(IntentSupport.launchActivityFromUrl("www.pelvonia.example", a));
		i = s.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("http://www.pelvonia.example", i.getDataString());
	}

	@Test
	public void intentsFailWithoutPhoneOrHandler() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		RadioactiveApp.hasPhone = false;
		// Without a phone, dial and SMS refuse and start no activity.
		assertFalse(IntentSupport.launchDialActivity("021555", a));
		assertFalse(IntentSupport.launchSMSActivity("0812", a));
		assertNull(shadowOf(a).getNextStartedActivity());
		// checkActivities(true) makes startActivity throw when no activity can handle the intent.
		// Both methods still return false instead.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertFalse(IntentSupport.launchActivityFromUrl("http://pelvonia.example", a));
		assertFalse(IntentSupport.launchEmailActivity("dj@pelvonia.example", a));
	}
}
