/*
 * Handles the share buttons for a shared item. Email and Twitter go through the activity's content
 * sharer. The Facebook button instead sends a plain-text ACTION_SEND intent through the system
 * chooser, and the close button closes the view.
 */
package views.sharing;

import android.content.Intent;
import android.view.View;

import sg.vallavio.app.common.IRadioactiveViewListener;
import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.app.sharing.ShareAPI;
import sg.vallavio.app.sharing.SharedItem;
import sg.vallavio.audio.Station;
import sg.vallavio.views.controllers.share.ShareViewController;
import sg.vallavio.views.controllers.title.TitleBar;

public class SocialSharingViewController extends ShareViewController
{
	/**
	 * Set just before the system share and cleared once the chooser has started. It stays true
	 * only if sharedItem was null.
	 */
	private boolean toShare = false;
	
	public SocialSharingViewController(RadioactiveActivity activity, View _controllerView, final IRadioactiveViewListener _listener, final TitleBar _title, final SharedItem _sharedItem, final boolean _bAlbumAsBg)
	{
		super(activity, _controllerView, _listener, _title, _sharedItem, _bAlbumAsBg);
	}
	
	@Override
	public void onClick(View v)
	{
		if(v == this.btn_email)
		{
			mainActivity.contentSharer.doShareEmail(this.sharedItem);
		}
		else if(v == this.btn_facebook)
		{
			toShare = true;
			shareItemViaSystem();
		}
		else if(v == this.btn_twitter)
		{
			mainActivity.contentSharer.doPostStatus(ShareAPI.TWITTER, this.sharedItem);
		}
		else if(v == this.btn_viewClose)
		{
			onCloseRequired();
		}
	}
	
	private void shareItemViaSystem()
	{
		// Without a shared item nothing is sent, and toShare is not reset.
		if(sharedItem != null)
		{
		final String subject = sharedItem.fb_caption(mainActivity.themesManager);
		
		final Station station = sharedItem.station;
		final String stationName = station.name.trim();
		
		final String songTitle = sharedItem.song.title.trim();
		final String songArtist = sharedItem.song.artist.trim();
		
		final boolean isPureRadio = songArtist.equals(stationName);
		
		final String description = sharedItem.fb_status(mainActivity.themesManager);
		
		String homeLink = sharedItem.fb_homepage_url(mainActivity.themesManager);
		
		final Intent intent = new Intent(Intent.ACTION_SEND);
		
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		// The shared text is the status line, then one space, then the homepage URL.
		intent.putExtra(android.content.Intent.EXTRA_TEXT, description + " " +homeLink);
		
		// Starting the chooser lets the user pick the target app. No result from the chooser is
		// read here.
		mainActivity.startActivity(Intent.createChooser(intent, "Share via"));
		
		toShare = false;
		}
	}
	
	public boolean isToShare()
	{
		return toShare;
	}
	
}
