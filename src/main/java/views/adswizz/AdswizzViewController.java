/*
 * Shows an ad panel that slides over the screen and renders ad HTML in a WebView, then hides it
 * after the ad's duration or when a close control is tapped. Ads arrive in two ways: from the
 * service through RadioactiveService__onAdsWizzAdAvailable, and from song updates. For a song
 * update, processSongCompanionAds builds a request URL from the station, the song and the stored
 * profile, fetches it in an AsyncTask and feeds a non-empty reply back into the same method.
 * isAdswizzShown makes the show and hide animations run only on a real change, and
 * hideAdsWizzDelayedAction holds the single auto-hide waiting on the main handler.
 */
package views.adswizz;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.pelvonia.R;

import sg.vallavio.adswizz.Adswizz;
import sg.vallavio.adswizz.AdswizzParserResult;
import sg.vallavio.adswizz.AdswizzProcessor;
import sg.vallavio.adswizz.AdswizzViewWebClient;
import sg.vallavio.api.SocialProfileFacebook;
import sg.vallavio.app.common.IRadioactiveViewListener;
import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.app.common.RadioactivePrefs;
import sg.vallavio.app.common.RadioactiveViewController;
import sg.vallavio.audio.Song;
import sg.vallavio.audio.Station;
import sg.vallavio.service.RadioactiveAudioStatus;
import sg.vallavio.themes.ThemesManager;
import sg.vallavio.utils.StringUtils;
import sg.vallavio.utils.http.HttpResponse;
import sg.vallavio.utils.http.HttpUtils;

public class AdswizzViewController extends RadioactiveViewController {
    /**
     * The last ad received; toggleShowAdswizz reads its HTML, so this must be set before the panel
     * is shown.
     */
    private AdswizzParserResult adswizzInfo;
    /**
     * At most one auto-hide is waiting; it is kept so it can be removed from the handler when a
     * new ad arrives or the panel is closed early.
     */
    private Runnable hideAdsWizzDelayedAction;
    private boolean isAdswizzShown = false;
    private final ImageButton btn_close;
    private final TextView lbl_close;
    /**
     * A field rather than a local, so the AsyncTask's background step reads the URL built for its
     * request; each song update overwrites it.
     */
    private String adswizzAfrUrl = "";

    private Animation showAdswizz;
    private Animation hideAdswizz;
    private TextView lbl_caption;
    /**
     * Set in a field initializer, which runs after the super constructor returns and before the
     * constructor body uses it.
     */
    private WebView webview_adswizz = findWebViewByName("adswizz__webview");

    @SuppressLint("SetJavaScriptEnabled")
    public AdswizzViewController(RadioactiveActivity mainActivity,
                                 View _controllerView,
                                 IRadioactiveViewListener _listener) {
        super("adswizz", mainActivity, _controllerView, _listener);

        // The cache and history are cleared and JavaScript is enabled, so ad HTML with scripts and
        // pop-up windows can run; AdswizzViewWebClient is set as the WebView's client.
        webview_adswizz.clearCache(true);
        webview_adswizz.clearHistory();
        webview_adswizz.getSettings().setJavaScriptEnabled(true);
        webview_adswizz.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webview_adswizz.setWebViewClient(new AdswizzViewWebClient(mainActivity));

        // Main Content
        btn_close = findImageButtonByName("adswizz__btn_close");
        lbl_close = findTextViewByName("adswizz__lbl_close");
        lbl_caption = findTextViewByName("adswizz__lbl_text");

        setOnClickListener(btn_close, lbl_close);

        // The animations are loaded in a posted runnable, so they are ready only after the handler
        // has run it.
        mainActivity.mHandler.post(new Runnable() {
            @Override
            public void run() {
                initAnimations();
            }
        });

        // service
        mainActivity.service.registerListener(this);
    }

    public void initAnimations() {
        showAdswizz = AnimationUtils.loadAnimation(mainActivity, R.anim.adswizz_slidedown);
        hideAdswizz = AnimationUtils.loadAnimation(mainActivity, R.anim.adswizz_slideup);
    }

    /**
     * Acts only when the requested state differs from isAdswizzShown, so repeated calls do not
     * restart an animation; the flag is still set to toShow either way.
     */
    public void toggleShowAdswizz(boolean toShow) {
        final View adswizz_view = controllerView;

        if (toShow && !isAdswizzShown) {
            adswizz_view.setVisibility(View.VISIBLE);
            adswizz_view.startAnimation(showAdswizz);
            adswizz_view.bringToFront();

            // With a null base URL, the ad HTML is loaded as a data page each time the panel
            // opens.
            webview_adswizz.loadDataWithBaseURL(null, adswizzInfo.getRawAfrHtmlResponse(), "text/html", "UTF-8", null);
        } else if (!toShow && isAdswizzShown) {
            // GONE is set only when the slide-up ends, so the panel stays visible while it
            // animates out.
            hideAdswizz.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}
                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    adswizz_view.setVisibility(View.GONE);
                }
            });

            adswizz_view.startAnimation(hideAdswizz);
        }

        isAdswizzShown = toShow;
    }

    @Override
    public void applyTheme() {
        super.applyTheme();

        ThemesManager themesManager = mainActivity.themesManager;

        btn_close.setImageDrawable( themesManager.getButtonDrawable("popup__adswizz_btn_close") );
        themesManager.themeTextLabel(lbl_close, "adswizz_lbl_close");
    }

    @Override
    public void onClick(View v) {
        if (v == btn_close || v == lbl_close){
            hideAdswizz();
        }
    }


    @Override
    public void RadioactiveService__onAdsWizzAdAvailable(final AdswizzParserResult adswizzInfo) {
        if (adswizzInfo != null) {
            this.adswizzInfo = adswizzInfo;

            final int adsDuration = adswizzInfo.getDurationMillis();
            final String text = adswizzInfo.getAdsText();

            cancelDelayedHideAdswizz();

            // If the Adswizz has already been visible, hide it and then show another adswizz after
            // delay. Otherwise, just show it.
            if (isAdswizzShown) {
                // hideAdswizz starts the slide-up, and the one-second delay lets it play before
                // the new ad slides down.
                hideAdswizz();
                mainActivity.mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showAdswizz();
                        setAdswizzElementVisibility(text);
                        // A duration of zero or less leaves the ad up until it is closed or
                        // replaced.
                        if (adsDuration > 0) {
                            hideAdswizzAfterDelay(adsDuration);
                        }
                    }
                }, 1000);
            } else {
                showAdswizz();
                setAdswizzElementVisibility(text);
                if (adsDuration > 0) {
                    hideAdswizzAfterDelay(adsDuration);
                }
            }
        }
    }

    /**
     * The caption is shown only when the ad has text and is hidden otherwise, so an earlier ad's
     * caption does not remain.
     */
    private void setAdswizzElementVisibility(String text) {
        if (!StringUtils.IsNullOrEmpty(text)) {
            lbl_caption.setVisibility(View.VISIBLE);
            lbl_caption.setText(text);
        } else {
            lbl_caption.setVisibility(View.GONE);
        }
    }

    @Override
    public void RadioactiveService__onSongUpdate(Song musicMeta) {
        super.RadioactiveService__onSongUpdate(musicMeta);

        Station curStation = RadioactiveAudioStatus.shared.currentStation;

        // One two-field check decides both steps: when it holds, a shown ad is hidden; when it
        // does not, a companion ad is requested for the song.
        if (musicMeta != null && curStation != null) {
            if (StringUtils.IsNullOrEmpty(musicMeta.artist, musicMeta.title) && isAdswizzShown) {
                hideAdswizz();
            }

            if (!StringUtils.IsNullOrEmpty(musicMeta.artist, musicMeta.title)) {
                processSongCompanionAds(musicMeta, curStation);
            }
        }
    }

    private void processSongCompanionAds(Song song, Station curStation) {
        // Both artist and title are needed; without them no request is built.
        if (song == null || StringUtils.IsNullOrEmpty(song.artist) || StringUtils.IsNullOrEmpty(song.title)) {
            return;
        }

        // construct URL for afr call
        adswizzAfrUrl = "https://radioactive.adswizz.com/www/delivery/afr.php?zoneid=";
        Adswizz adswizzInfo = mainActivity.getAdswizzInfoFromPrefs(curStation.id);
        // With no stored ad settings for the station, no request is made.
        if (adswizzInfo != null) {
            adswizzAfrUrl += adswizzInfo.getSongCompanionZoneId();
            // cb gets the current time in milliseconds, which gives each request a different URL.
            adswizzAfrUrl += "&cb=" + String.valueOf(System.currentTimeMillis());
            adswizzAfrUrl += "&tagsArray=" + StringUtils.URLEncode("stationid=" + curStation.id);
            // Each tag pair is URL-encoded whole, with its leading separator, so the pairs travel
            // inside the tagsArray value.
            adswizzAfrUrl += StringUtils.URLEncode("&artist=" + song.artist);
            adswizzAfrUrl += StringUtils.URLEncode("&track=" + song.title);

            SocialProfileFacebook fbUser = RadioactivePrefs.shared().getFacebookUser();
            if (fbUser != null) {
                adswizzAfrUrl += StringUtils.URLEncode("&gender=" + fbUser.gender);

                // transform birthdate from fb if not empty
                if (!StringUtils.IsNullOrEmpty(fbUser.birthdate)) {
                    try {
                        // The birthdate is changed from month/day/year to ISO form, so 03/07/1990
                        // becomes 1990-03-07; a value that does not parse leaves the tag out.
                        Date date = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH).parse(fbUser.birthdate);
                        String newBDFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(date);
                        adswizzAfrUrl += StringUtils.URLEncode("&dob_iso=" + newBDFormat);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }

            // request to afr url
            new AsyncTask<Void, Integer, HttpResponse>() {
                protected HttpResponse doInBackground(Void... params) {
                    // Runs off the main thread; onPostExecute then runs on the main thread, so the
                    // view calls that follow are made there.
                    return HttpUtils.GET(AdswizzViewController.this.adswizzAfrUrl, false);
                }

                protected void onPostExecute(HttpResponse response) {
                    super.onPostExecute(response);
                    if (response != null) {
                        AdswizzParserResult adswizzResult = new AdswizzParserResult();
                        // A reply that AdswizzProcessor finds to have an empty image is dropped.
                        // Otherwise the raw HTML is wrapped with a 300000 ms (five-minute)
                        // duration and handled like an ad sent by the service.
                        if (!AdswizzProcessor.adswizzHasEmptyImage(response.contentToString())) {
                            adswizzResult.setRawAfrHtmlResponse(response.contentToString());
                            adswizzResult.setDurationMillis(300000);
                            RadioactiveService__onAdsWizzAdAvailable(adswizzResult);
                        }
                    }
                }
            }.execute(null, null, null);
        }
    }

    @Override
    public void RadioactiveService__onFileDownloadOperationCompleted(String fileUrl, boolean bCompletedWithError) {
        super.RadioactiveService__onFileDownloadOperationCompleted(fileUrl, bCompletedWithError);
    }

    private void cancelDelayedHideAdswizz() {
        if(hideAdsWizzDelayedAction!=null) {
            mainActivity.mHandler.removeCallbacks(hideAdsWizzDelayedAction);
            hideAdsWizzDelayedAction=null;
        }
    }

    /**
     * Hides the panel and then drops any waiting timer, so a manual close does not leave a later
     * auto-hide queued.
     */
    private void hideAdswizz() {
        toggleShowAdswizz(false);
        cancelDelayedHideAdswizz();
    }

    private void showAdswizz() {
        toggleShowAdswizz(true);
    }

    /**
     * Replaces any earlier timer, so only the latest duration counts.
     */
    private void hideAdswizzAfterDelay(long delayMillis) {
        cancelDelayedHideAdswizz();

        hideAdsWizzDelayedAction = new Runnable() {
            @Override
            public void run() {
                hideAdswizz();
            }
        };

        mainActivity.mHandler.postDelayed(hideAdsWizzDelayedAction, delayMillis);
    }
}
