/*
 * Runs the whole app under Robolectric against the harness backend, steered by system properties,
 * and prints what the player ends up showing. The start method queues an optional pre-roll answer
 * with Phantom, binds the service and launches, answers the login prompt, and drives the pre-roll
 * video by firing its listeners itself. It then waits for playback, metadata and a downloaded
 * cover, optionally clicks a view and optionally injects an ad break into the stream metadata.
 * Finally it prints station, labels, banners and overlay state and draws the window into
 * target/start.png. The screen helper turns the current view state into the short label used in
 * both printouts.
 */
package net.pelvonia;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import com.adswizz.phantom.AdResponse;
import com.adswizz.phantom.Phantom;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowVideoView;

import sg.vallavio.ads.Ad;
import sg.vallavio.app.common.RadioactiveViewController;
import sg.vallavio.views.controllers.common.MainViewController;
import sg.vallavio.service.RadioactiveAudioStatus;

/**
 * The start: launches the app as the host would and prints what the screen shows. -Dfacebook=login logs in on the Facebook
 * prompt (default: "Do it later"), -Dpreroll=<media url> gives the ad stand-in a video pre-roll, -Dclick=<view id> opens a screen,
 * -Dadswizz=<caption> puts the AdsWizz ad marker in the stub stream's ICY metadata, with that companion caption.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		// Started before anything else, so the harness backend is up before the app is launched
		// below.
		AppHarness.startBackend();
		String preroll = System.getProperty("preroll", "");
		// The answer is queued before launch so it is ready when the app asks for an ad; with no
		// preroll property nothing is queued and no video step runs.
		if (!preroll.isEmpty()) {
			AdResponse ad = new AdResponse();
			ad.mediaFile.source = preroll;
			// Stays null when the clickThru property is unset.
			ad.clickThru = System.getProperty("clickThru");
			Phantom.setNextAdResponse(ad);
		}
		// Wall-clock time taken just before launch; it is later handed to companionAnswered as the
		// starting point.
		long since = System.currentTimeMillis();
		AppHarness h = new AppHarness().bindService().launch();
		// Any other facebook value, including none, takes the cancel path.
		if ("login".equals(System.getProperty("facebook")))
			h.loginFacebook("{\"id\":\"1\",\"name\":\"Ana\",\"gender\":\"female\",\"birthday\":\"04/02/1990\"}");
		else
			h.cancelFacebook();
		if (!preroll.isEmpty()) {
			AppHarness.waitFor(() -> h.view("app__video").getVisibility() == View.VISIBLE);
			ShadowVideoView video = shadowOf((VideoView) h.view("app__video"));
			System.out.println("pre-roll: " + screen(h) + " " + video.getVideoURIString());
			// Robolectric plays no media, so the prepared and completion listeners are fired by
			// hand, in the order a real player would call them.
			video.getOnPreparedListener().onPrepared(new MediaPlayer());
			video.getOnCompletionListener().onCompletion(new MediaPlayer());
			// A condition that is already true only lets queued work run, so the events reported
			// on completion are recorded before they are printed.
			AppHarness.waitFor(() -> true);
			System.out.println("pre-roll: played to the end, events " + Phantom.trackedEvents());
		}
		AppHarness.waitFor(() -> h.playing());
		// Both waits are needed because currentMeta is dereferenced when the cover line is
		// printed.
		AppHarness.waitFor(() -> RadioactiveAudioStatus.shared.currentMeta != null);
		// The picture waits for the song's cover to download and replace "No cover".
		ImageView cover = h.view("player__img_albumCover");
		Bitmap noCover = ((BitmapDrawable) h.activity.themesManager.getImageDrawable("common__nocover")).getBitmap();
		// The bitmaps are compared by reference, not by pixels: any drawable that is not a
		// BitmapDrawable, or that holds the theme's own placeholder bitmap, counts as not shown.
		BooleanSupplier coverShown = () -> cover.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) cover.getDrawable()).getBitmap() != noCover;
		AppHarness.waitTimed(coverShown);
		String click = System.getProperty("click");
		// An unset or empty click property opens nothing.
		if (click != null && !click.isEmpty())
			h.click(click);
		// Lets 1.5 s of app time pass so a clicked screen and its timers settle before anything is
		// printed.
		AppHarness.idleFor(1500);
		AppHarness.waitFor(() -> true);
		String adswizz = System.getProperty("adswizz", "");
		if (!adswizz.isEmpty()) {
			// The song's own companion request is answered (empty) before the ad break's answers are set.
			AppHarness.companionAnswered(since);
			// Two companion answers are set, one holding an image under the backend's {{BASE}} and
			// one carrying the given caption; the wait below passes only once that caption reaches
			// adswizz__lbl_text.
			AppHarness.backend.setAfr("<html><body><img src='{{BASE}}/ads/aw.png'><div id=\"awz_append\"></div></body></html>",
					"<html><body>" + adswizz + "<div id=\"awz_append\"></div></body></html>");
			// An ad break in the stream: the player reads the marker from the stub stream's ICY metadata.
			AppHarness.backend.setStreamMeta("StreamTitle='';adw_ad='true';durationMilliseconds='15000';insertionType='midroll';metadata='adswizzContext=start'");
			AppHarness.waitFor(() -> adswizz.equals(h.text("adswizz__lbl_text")));
		}
		RadioactiveAudioStatus s = RadioactiveAudioStatus.shared;
		// Prints "-" when no station is set.
		System.out.println("station: " + (s.currentStation == null ? "-" : s.currentStation.id + " (" + s.currentStation.name + ")"));
		System.out.println("title:   " + h.text("lbl_metaTrackTitle"));
		System.out.println("artist:  " + h.text("lbl_metaArtistName"));
		System.out.println("playing: " + h.playing());
		System.out.println("screen:  " + screen(h));
		// coverShown is evaluated again here, so it reports the cover at print time, not at the
		// moment waitTimed returned.
		System.out.println("cover:   " + s.currentMeta.cover_url + (coverShown.getAsBoolean() ? " shown" : " not shown"));
		for (Ad ad : h.activity.adsManager.ads("banners"))
			System.out.println("banner:  " + ad.id + " (" + ad.type() + ", played " + ad.numTimePlayed() + ")" + (ad.numTimePlayed() > 0 ? " in player__ad" : ""));
		if (h.view("adswizz__window").getVisibility() == View.VISIBLE)
			System.out.println("adswizz: overlay shown, caption \"" + h.text("adswizz__lbl_text") + "\"");
		View root = h.activity.getWindow().getDecorView();
		// Width and height are floored at 1 because createBitmap rejects zero sizes, which a view
		// that has not been laid out reports.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and the target directory must already
		// exist or the stream cannot be opened.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("picture: target/start.png (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
	}

	/**
	 * Checks in priority order: an open popup (its view visible and opened_popup set), then the
	 * top of the view stack, then a hidden main view, then main__main. Example: with an empty
	 * stack, main__view_main gone and app__video visible, it returns "video ad".
	 */
	private static String screen(AppHarness h) {
		MainViewController main = h.activity.view_main;
		if (h.view("player__view_popup").getVisibility() == View.VISIBLE && main.opened_popup != null)
			return "popup " + main.opened_popup.controllerId + " (" + main.opened_popup.getClass().getSimpleName() + ")";
		if (!h.activity.view_main.view_stackable.stack.isEmpty()) {
			RadioactiveViewController top = h.activity.view_main.view_stackable.getTopController();
			return top.controllerId + " (" + top.getClass().getSimpleName() + ")";
		}
		if (h.view("main__view_main").getVisibility() != View.VISIBLE)
			return h.view("app__video").getVisibility() == View.VISIBLE ? "video ad" : "loading";
		return h.view("main__main").getVisibility() == View.VISIBLE ? "player" : "loading";
	}
}
