/*
 * Drives the chart screen and the station menu adapter under Robolectric against the harness's
 * shared backend. Each test resets the static audio status and then starts a fresh harness.
 * chart() builds a ChartViewController with this test as its listener and waits until the list has
 * an adapter or the empty label shows. The listener keeps only the clicked item. Chart requests
 * are counted in the backend's request log, relative to a count taken first, because that log is
 * not reset between tests.
 */
package sg.vallavio.views.controllers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.pelvonia.AppHarness;
import net.pelvonia.R;
import sg.vallavio.app.common.RadioactiveCacheManager;
import sg.vallavio.app.common.RadioactivePrefs;
import sg.vallavio.app.common.RadioactiveViewController;
import sg.vallavio.audio.Station;
import sg.vallavio.config.ChartItem;
import sg.vallavio.config.ChartItemsContainer;
import sg.vallavio.service.RadioactiveAudioStatus;
import sg.vallavio.views.controllers.chart.ChartItemViewHolder;
import sg.vallavio.views.controllers.chart.ChartListAdapter;
import sg.vallavio.views.controllers.chart.ChartViewController;
import sg.vallavio.views.controllers.common.MenuStationsListAdapter;
import sg.vallavio.views.controllers.title.TitleBar;

@RunWith(RobolectricTestRunner.class)
public class ChartAndMenuTest implements ChartViewController.Listener {
	private AppHarness h;
	private ChartItem selected;

	@Before
	public void launch() throws Exception {
		// shared is static, so a station or playback flag left by an earlier test in the same run
		// would otherwise still be set when the harness starts.
		RadioactiveAudioStatus.shared.currentStation = null;
		RadioactiveAudioStatus.shared.bPlaybackStarted = false;
		h = AppHarness.start();
		h.cancelFacebook();
	}

	public void ChartView__onItemSelected(Station station, ChartItem item, ChartItemsContainer items, ChartViewController c) {
		selected = item;
	}

	public void View__closeChild(RadioactiveViewController child) { }

	public void View__viewClicked(RadioactiveViewController controller, View v) { }

	private ChartViewController chart(Station station) {
		TitleBar title = new TitleBar("", "", "title__btn_back", "title__btn_refresh", TitleBar.DISPLAY_IMAGE_FROM_RES, TitleBar.BUTTON_FUNC_CLOSE);
		ChartViewController c = new ChartViewController(h.activity, this, station, title);
		// Either condition ends the wait, so a station with no chart also returns here. The result
		// of waitFor is ignored, so a timeout only shows in the caller's assertions.
		AppHarness.waitFor(() -> adapter(c) != null || c.lbl_empty.getVisibility() == View.VISIBLE);
		return c;
	}

	private static ChartListAdapter adapter(ChartViewController c) {
		return RadioactiveViewController.getListAdapter(c.list_chartItem, ChartListAdapter.class);
	}

	private static int drawableRes(ImageView v) {
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	private int chartRequests(String id) {
		return (int)AppHarness.backend.requests().stream().filter(r -> r.equals("/charts.php?m=" + id)).count();
	}

	@Test
	public void chartListsStationsChartWithCoversAndReportsRowClick() {
		ChartViewController c = chart(RadioactivePrefs.shared().stationsById.get("gen1"));
		ChartListAdapter a = adapter(c);
		assertEquals(3, a.getCount());
		assertEquals(View.VISIBLE, c.list_chartItem.getVisibility());
		String cover = a.getSelectedItem(0).song.cover_url;
		// Covers are fetched in the background, so this waits until the first item's cover URL is
		// in the file cache.
		assertTrue(AppHarness.waitFor(() -> RadioactiveCacheManager.IsFileExistFromUrl(cover)));
		View row = a.getView(0, null, c.list_chartItem);
		ChartItemViewHolder holder = (ChartItemViewHolder)row.getTag();
		assertEquals("Northbound", holder.lbl_title.getText().toString());
		assertEquals("Kestrel Club", holder.lbl_artist.getText().toString());
		assertNotNull(holder.img_cover.getDrawable());
		c.list_chartItem.performItemClick(row, 0, 0);
		assertSame(a.getSelectedItem(0), selected);
	}

	@Test
	public void chartRefreshReloadsAndAMissingChartShowsEmptyLabel() throws Exception {
		Station gen2 = RadioactivePrefs.shared().stationsById.get("gen2");
		// The request log spans every test, so counts are relative to this one. With before = 5,
		// the first load gives 6 and the refresh gives 7.
		int before = chartRequests("gen2");
		ChartViewController c = chart(gen2);
		ChartListAdapter first = adapter(c);
		// A second controller for the same station adds no request, as before + 1 below shows, so
		// its chart comes from what the first one loaded.
		chart(gen2);
		assertEquals(before + 1, chartRequests("gen2"));
		c.controllerView.findViewById(R.id.title__btn_right).performClick();
		// Refresh sets a new adapter, so the wait compares it by identity with the first one.
		assertTrue(AppHarness.waitFor(() -> adapter(c) != first));
		assertEquals(before + 2, chartRequests("gen2"));
		assertEquals(2, adapter(c).getCount());
		// The backend has no chart for nochart and answers 404, which the controller shows as the
		// empty label with the list hidden.
		ChartViewController empty = chart(new Station(new JSONObject("{\"id\":\"nochart\",\"name\":\"None\"}")));
		assertEquals(View.GONE, empty.list_chartItem.getVisibility());
		assertEquals(View.VISIBLE, empty.lbl_empty.getVisibility());
		assertEquals("No chart yet", empty.lbl_empty.getText().toString());
	}

	@Test
	public void menuAdapterListsStationsInConfigOrderOrCurrentFirst() {
		MenuStationsListAdapter config = new MenuStationsListAdapter(h.activity);
		assertEquals("gen1 gen2 jak", ids(config));
		h.click("nav__btn_stations");
		ListView list = h.view("stations__list");
		// Position 2 is the third station in config order, jak. The view argument may be null
		// here.
		list.performItemClick(null, 2, 2);
		AppHarness.waitFor(() -> true);
		MenuStationsListAdapter first = new MenuStationsListAdapter(h.activity, MenuStationsListAdapter.SortType.CURRENT_STATION_FIRST);
		// The current station, jak, moves to the front, and the rest keep config order.
		assertEquals("jak gen1 gen2", ids(first));
		View row = first.getView(0, null, list);
		assertEquals(R.drawable.menu__station_jak, drawableRes((ImageView)row.findViewById(R.id.menu__img)));
		// The adapter built before the selection still gives config order, so sorting one adapter
		// does not reorder another.
		assertEquals("gen1 gen2 jak", ids(config));
	}

	private static String ids(MenuStationsListAdapter a) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < a.getCount(); i++) s.append(i > 0 ? " " : "").append(a.getSelectedItem(i).id);
		return s.toString();
	}
}
