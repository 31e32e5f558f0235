package net.pelvonia;

import static org.junit.Assert.*;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sg.vallavio.service.RadioactiveAudioStatus;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void launchPlaysDefaultStation() throws Exception {
		AppHarness h = AppHarness.start();
		assertEquals(View.VISIBLE, h.view("main__view_main").getVisibility());
		h.cancelFacebook();
		assertTrue(AppHarness.waitFor(() -> h.playing()));
		assertEquals("gen1", RadioactiveAudioStatus.shared.currentStation.id);
		assertEquals(View.VISIBLE, h.view("main__main").getVisibility());
	}
}
