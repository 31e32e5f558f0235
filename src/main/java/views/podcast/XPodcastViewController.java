/*
 * Shows one podcast episode (title, date, duration, summary and a dimmed background image) and
 * starts or stops playback of its audio through the main activity. The player field doubles as the
 * playback state: non-null means the episode is playing, and onPlaybackStatusChanged reads it to
 * swap the button between its stop and play images. When idle, a click disables the button, plays
 * an audio ad first if one is available, then starts the podcast and re-enables the button. When
 * the podcast finishes, the live stream is restarted if it was playing at click time.
 */
package views.podcast;

import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;

import net.pelvonia.R;

import sg.vallavio.ads.Ad;
import sg.vallavio.app.common.IRadioactiveViewListener;
import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.app.common.RadioactiveCacheManager;
import sg.vallavio.app.common.RadioactivePrefs;
import sg.vallavio.service.RadioactiveAudioStatus;
import sg.vallavio.service.RadioactiveServiceConnection;
import sg.vallavio.utils.StringUtils;
import sg.vallavio.views.controllers.title.TitleBar;
import sg.vallavio.views.controllers.title.TitleViewController;

public class XPodcastViewController extends TitleViewController {

	/**
	 * Shared by every instance; it renders podcast.date as two-digit day, two-digit month and
	 * four-digit year.
	 */
	public static final SimpleDateFormat dateFmt = new SimpleDateFormat("dd/MM/yyyy");
	
	public final ImageView img_title;
	public final ImageView img_banner;
	
	public final TextView lbl_podcast_title;
	public final TextView lbl_podcast_date;
	public final TextView lbl_podcast_duration;
	public final TextView txt_podcast_summary;
	
	public final ImageButton btn_playstop;
	/**
	 * Null whenever no podcast audio is playing. It is set from playAudioFileFromUrl's return
	 * value and cleared again by that call's completion callback.
	 */
	public MediaPlayer player = null;
	public final XPodcastItem podcast;
	
	public final ImageView img_summary_bg;
	
	
	public XPodcastViewController(RadioactiveActivity activity, View _controllerView, IRadioactiveViewListener _listener, TitleBar _title, XPodcastItem _podcast) {
		super("podcastView", activity, _controllerView, _listener, _title);
		
		podcast = _podcast;
		
		img_title = (ImageView )findViewById(R.id.podcast__img_title);
		img_banner = (ImageView )findViewById(R.id.podcast__banner);
		
		lbl_podcast_title = (TextView )findViewById(R.id.lbl_podcast);
		lbl_podcast_title.setText(podcast.title);
		
		lbl_podcast_date = (TextView )findViewById(R.id.lbl_podcastdate);
		lbl_podcast_date.setText(dateFmt.format(podcast.date));
		
		lbl_podcast_duration = (TextView )findViewById(R.id.lbl_podcastduration);
		lbl_podcast_duration.setText("Duration: " + podcast.duration);
		
		txt_podcast_summary = (TextView )findViewById(R.id.txt_podcastsummary);
		// Leading and trailing whitespace is trimmed so the summary text starts flush at the top
		// of its view.
		txt_podcast_summary.setText(podcast.summary.trim());
		
		btn_playstop = (ImageButton) findViewById(R.id.btn_playstop);
		
		img_summary_bg = (ImageView) findViewById(R.id.podcast__img_summary_bg);
		
		setOnClickListener(btn_playstop);
		
		// Theming runs only after every view field is assigned, because applyTheme touches all of
		// them.
		applyTheme();
		updateSummaryBackground();
	}    
	

	@Override
	public void applyTheme() {
		super.applyTheme();
		
		mainActivity.themesManager.themeTextLabel(lbl_podcast_title, "podcast_title_label");
		mainActivity.themesManager.themeTextLabel(lbl_podcast_date, "podcast_date_label");
		mainActivity.themesManager.themeTextLabel(lbl_podcast_duration, "podcast_duration_label");
		mainActivity.themesManager.themeTextLabel(txt_podcast_summary, "podcast_summary_label");
		
		btn_playstop.setImageDrawable(mainActivity.themesManager.getButtonDrawable("podcast__btn_play"));
		img_title.setImageDrawable(mainActivity.themesManager.getImageDrawable("maintitle_podcast"));
		img_banner.setImageDrawable(mainActivity.themesManager.getImageDrawable("station__logo"));
	}

	
	private void updateSummaryBackground() {
		if (img_summary_bg != null) {
			// Image alpha runs from 0 to 255, so 170 leaves the background image at about two
			// thirds opacity (170 / 255 ≈ 0.67).
			img_summary_bg.setAlpha(170);
			// thumbnail
			Drawable imgDrawable = null;
			// Falls back to the theme's default podcast image in three cases: there is no
			// thumbnail URL, no cache file name maps to the URL, or the cached file yields no
			// drawable.
			if (!StringUtils.IsNullOrEmpty(podcast.thumbnailUrl)) {
				// use the cached thumbnail image of the podcast
				String fileName = RadioactiveCacheManager.GetAbsoluteFilenameFromUrl(podcast.thumbnailUrl);
				if (!StringUtils.IsNullOrEmpty(fileName)) {
					imgDrawable = RadioactiveCacheManager.GetFileDrawable(fileName, true);
				}
			}			
			
			if (imgDrawable == null) {
				// Taking a new drawable from the constant state gives this view its own instance
				// rather than reusing the one returned by the theme or cache.
				img_summary_bg.setImageDrawable(mainActivity.themesManager.getImageDrawable("podcast__img_default").getConstantState().newDrawable());
			} else {
				img_summary_bg.setImageDrawable(imgDrawable.getConstantState().newDrawable());
			}
		}
	}

	
    protected void onPlaybackStatusChanged() {
    	btn_playstop.setImageDrawable(mainActivity.themesManager.getButtonDrawable(player!=null ? "podcast__btn_stop" : "podcast__btn_play"));
    }

   
	@Override
	public void onClick(View v) {
		super.onClick(v);
		
		if (v == btn_playstop) {
			// A non-null player means the episode is playing, so this click stops it. The button
			// image is not changed here; it changes when the completion callback clears player.
			if (player != null) {
				mainActivity.stopSpecialAudioPlayback();
			} else {

				// Kept disabled until the launch runnable has started playback, so a second tap
				// while an ad or startup is running cannot launch the podcast twice.
				btn_playstop.setEnabled(false);
				
				// launch a playback ...
				
				final RadioactiveServiceConnection service = mainActivity.service;
				// Captured before anything is stopped, so it records whether live playback was
				// running at click time. The completion callback reads it later to decide whether
				// to reconnect.
				final boolean bRestartPlayback = RadioactiveAudioStatus.shared.bPlaybackStarted;
				mainActivity.view_main.stopSpecialAudioMediaPlaybackOnPop();

				Runnable fLaunchPlayPodcast = new Runnable() {
					public void run() {
						// The episode's guid and media URL are handed to the activity. The inner
						// runnable runs when this podcast playback ends and resets the button
						// state.
						player = mainActivity.playAudioFileFromUrl(podcast.guid, podcast.mediaUrl, new Runnable() {
							public void run() {
								player = null;
								onPlaybackStatusChanged();
								
								// restart service playback as needed
								if (bRestartPlayback) {
									service.doStartPlayback();
									showToast("Reconnecting to live stream...");
								}
							}
						});
						// Runs right after player is assigned, so the button switches to the stop
						// image as soon as playback begins.
						onPlaybackStatusChanged();
						
						btn_playstop.setEnabled(true);
					}
				};
				
				// Asks for the next playable audio ad for the default station. If there is one,
				// the podcast launch becomes the continuation that runs after the ad; otherwise it
				// runs immediately.
				Ad ad = mainActivity.adsManager.nextPlayableAd(RadioactivePrefs.shared().getDefaultStationId(false), "audio");
				if (ad != null) {
					mainActivity.playAudioAd("audio", ad, fLaunchPlayPodcast);
				} else {
					fLaunchPlayPodcast.run();
				}

			}
		}
	}
	
}
