/*
 * Shows one song's cover, title and artist through the base class's meta helpers. It listens to
 * the service for finished downloads, so a cover that finishes downloading after the screen opens
 * is drawn then.
 */
package sg.vallavio.views.controllers.song;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import sg.vallavio.app.common.IRadioactiveViewListener;
import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.audio.Song;
import sg.vallavio.audio.Station;
import sg.vallavio.views.controllers.title.TitleBar;
import sg.vallavio.views.controllers.title.TitleViewController;

/**
 * Details of one song: cover, title and artist. The cover is redrawn when its download completes.
 */
public class SongInfoViewController extends TitleViewController {

	public final Song song;

	protected final ImageView img_cover;
	protected final TextView lbl_title, lbl_artist;

	public SongInfoViewController(RadioactiveActivity _mainActivity, View _controllerView, IRadioactiveViewListener _listener,
								  TitleBar _title, Station _station, Song _song) {
		super("songInfo", _mainActivity, _controllerView, _listener, _title);
		this.song = _song;

		img_cover = findImageViewByName("info__img_cover");
		lbl_title = findTextViewByName("info__lbl_title_metaTrackTitle");
		lbl_artist = findTextViewByName("info__lbl_title_metaArtistName");
		// Filled once from the song passed in; song is final, so this screen never switches songs.
		aux__onMetaUpdated(song, img_cover, lbl_title, lbl_artist);

		// Registered after the views are found, so a download callback always finds img_cover set.
		mainActivity.service.registerListener(this);
	}

	@Override
	public void RadioactiveService__onFileDownloadOperationCompleted(String fileUrl, boolean bCompletedWithError) {
		super.RadioactiveService__onFileDownloadOperationCompleted(fileUrl, bCompletedWithError);
		// Only a successful download of this song's cover_url redraws the cover; other files and
		// failed downloads change nothing here.
		if (!bCompletedWithError && fileUrl.equals(song.cover_url))
			aux__displayMetaCover(song, img_cover);
	}
}
