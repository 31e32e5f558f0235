/*
 * Posts status text for a SharedItem to Twitter or Renren, and for Facebook it checks for
 * duplicate text and builds a feed attachment from the item. It also opens the mail app with the
 * item's text. The text is either edited by the user in a dialog or taken as it is.
 * Share__updateStatus routes each request by ShareAPI, skips duplicates, and records the outgoing
 * text in lastStatusShared. The Twitter listener methods and the Renren listener classes report
 * results back on the activity's handler and copy that text into the per-network "last" fields.
 * Twitter and Renren clients exist only when their credentials are configured, so every path that
 * uses them checks for null first.
 */
package sg.vallavio.app.sharing;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.crittercism.app.Crittercism;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.renren.api.connect.android.AsyncRenren;
import com.renren.api.connect.android.Renren;
import com.renren.api.connect.android.common.AbstractRequestListener;
import com.renren.api.connect.android.exception.RenrenAuthError;
import com.renren.api.connect.android.exception.RenrenError;
import com.renren.api.connect.android.feed.FeedPublishRequestParam;
import com.renren.api.connect.android.feed.FeedPublishResponseBean;
import com.renren.api.connect.android.status.StatusSetResponseBean;
import com.renren.api.connect.android.view.RenrenAuthListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.vallavio.analytics.Analytics;
import sg.vallavio.app.common.IRadioactiveViewListener;
import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.app.common.RadioactivePrefs;
import sg.vallavio.utils.DataUtils;
import sg.vallavio.utils.IntentSupport;
import sg.vallavio.utils.StringUtils;
import sg.vallavio.xapi.twitter.TwitterAPI;

/**
 * Registers itself as the TwitterAPI listener in the constructor, so the Twitter__ callbacks below
 * finish each tweet started by Share__updateStatus.
 */
public class RadioactiveContentSharer implements TwitterAPI.Listener
{

	// xAPIs
	public final TwitterAPI twitterAPI;

	
	/**
	 * Holds the item of the tweet in flight from Share__updateStatus until Twitter__statusUpdated
	 * reports it to analytics and clears it; a second tweet started before the first completes
	 * replaces it.
	 */
	public SharedItem twitterSharedObject = null;

	/**
	 * Null when any Renren credential is missing, so each Renren path returns early on null.
	 */
	public final Renren renrenAPI;

	

	// Last Status
	public String lastFBStatusShared = "";
	/**
	 * Set only by the Twitter success callback; Share__updateStatus compares new text against it
	 * to skip reposting the same tweet.
	 */
	public String lastTwitterStatusShared = "";
	public String lastRenRenStatusShared = "";
	/**
	 * Written by Share__updateStatus before each send and copied into the per-network field by
	 * whichever success callback runs, so it holds the text of the most recent call at that
	 * moment.
	 */
	public String lastStatusShared = "";

	//Post To Group Wall
	public String lastFBStatusToGroup = "";
	
	
	/**
	 * Receives group-wall post results through notifyPostToGroupWallResponse; duplicates are
	 * allowed, and a listener added twice is called twice.
	 */
	private final ArrayList<RadioactiveContentSharerListener> radioactiveContentSharerListeners = new ArrayList<RadioactiveContentSharerListener>();
	
	
	/**
	 * Supplies the themed texts (themesManager) and the handler (mHandler) that every callback in
	 * this class posts to.
	 */
	public final RadioactiveActivity mainActivity;
	

	public RadioactiveContentSharer(final RadioactiveActivity _mainActivity)
	{
		mainActivity = _mainActivity;
		
		// Twitter API
		final RadioactiveApp app = RadioactiveApp.shared;
		// A Twitter client is created only when IsNullOrEmpty is false for the key, secret and
		// callback URL together; otherwise twitterAPI stays null and Twitter sharing does nothing.
		if (!StringUtils.IsNullOrEmpty(app.getTwitterAPIKey(), app.getTwitterAPISecret(), app.getTwitterCallbackUrl()))
		{
			// TwitterAPI takes the secret before the key. It gets this object as its listener and
			// the activity's handler for its callbacks.
			twitterAPI = new TwitterAPI(app.getTwitterAPISecret(), app.getTwitterAPIKey(), app.getTwitterCallbackUrl(), mainActivity, this, mainActivity.mHandler);
		}
		else
		{
			twitterAPI = null;
		}
		
		// Facebook API
		FacebookSdk.sdkInitialize(mainActivity);
		
		// Renren
		if (!StringUtils.IsNullOrEmpty(app.getRenRenAPIKey(), app.getRenRenAPISecret(), app.getRenRenAppId()))
		{
			// Same rule as Twitter: all three Renren values must pass the IsNullOrEmpty check, or
			// renrenAPI is null.
			renrenAPI = new Renren(app.getRenRenAPIKey(), app.getRenRenAPISecret(), app.getRenRenAppId(), mainActivity);
		}
		else
		{
			renrenAPI = null;
		}
	}


	

	// ////////////////////////////////////////////////////////////////////////////
	// //////////////////// SOCIAL NETWORKS ACTIONS ///////////////////////////
	// ////////////////////////////////////////////////////////////////////////////

	public void Share__updateStatus(final ShareAPI api, final String status, final SharedItem sharedItem)
	{
		// Each case first rejects duplicate text against its own "last" field, then stores the
		// text in lastStatusShared, so the success callback can record it later.
		switch (api)
		{
			
			case FACEBOOK:
				// Check Duplicate
				if (lastFBStatusShared != null && lastFBStatusShared.equals(status))
				{
					// Duplicate text is treated as already posted: the item's "posted" message is
					// shown and the method returns before the "updating" toast below.
					Toast.makeText(mainActivity, sharedItem.msg_posted(mainActivity.themesManager), Toast.LENGTH_SHORT).show();
					return;
				}
				// Recorded even when no Facebook token exists and nothing is sent.
				lastStatusShared = status;
				// Without a current access token the status is not sent here; the user must log in
				// first via Share__doFacebookLogin.
				if (AccessToken.getCurrentAccessToken() != null)
				{
					__doUpdateFacebookStatus(status, sharedItem);
				}
				break;
			
			case TWITTER:
				if (twitterAPI == null) return;
				
				// Check Duplicate
				if (lastTwitterStatusShared != null && lastTwitterStatusShared.equals(status))
				{
					Toast.makeText(mainActivity, sharedItem.msg_posted(mainActivity.themesManager), Toast.LENGTH_SHORT).show();
					return;
				}
				
				lastStatusShared = status;
				// Saved before the call so Twitter__statusUpdated can report this item once the
				// tweet succeeds.
				twitterSharedObject = sharedItem;
				twitterAPI.updateStatusViaOAuth(status);
				break;
			
			case RENREN:
				if (renrenAPI == null) return;
				
				// Check Duplicate
				if (lastRenRenStatusShared != null && lastRenRenStatusShared.equals(status))
				{
					Toast.makeText(mainActivity, sharedItem.msg_posted(mainActivity.themesManager), Toast.LENGTH_SHORT).show();
					return;
				}
				
				lastStatusShared = status;
				// A valid session posts at once. Otherwise authorization runs first, and the
				// listener resumes the post with the same status and item.
				if (renrenAPI.isSessionKeyValid())
				{
					__doUpdateRenRenStatus(status, sharedItem);
				}
				else
				{
					// The listener built with only status and item has no callbacks, so a
					// successful login falls through to __doUpdateRenRenStatus.
					renrenAPI.authorize(mainActivity, PERMISIONS_RENREN, new RenRenOAuthListener(status, sharedItem));
				}
				break;
			
			default:
				break;
		}
		
		// Reached after every case that did not return early, including the default case and a
		// Facebook request without a token.
		Toast.makeText(mainActivity, mainActivity.themesManager.getText("share_msg_statusUpdating"), Toast.LENGTH_SHORT).show();
	}

	public void Facebook__postToGroup(String groupId, String _status)
	{
	}

	public void Facebook__postToOwnWall(String _status)
	{
	}
	
	private void doPostToOwnFBWall(String status)
	{
		final Bundle params = new Bundle();
		params.putString("message", status);
		
		Toast.makeText(mainActivity, "TODO, Share TO FACEBOOK : status", Toast.LENGTH_SHORT).show();
	}
	
	// ///////////////////////////////////////////////////////////////////////////////
		// ///////////////////////////// LISTENER /////////////////////////////////////
		// ///////////////////////////////////////////////////////////////////////////////
		public void addPostToGroupWallListener(RadioactiveContentSharerListener m_Listener)
		{
			// The same listener may be added more than once; remove takes out one occurrence per
			// call.
			radioactiveContentSharerListeners.add(m_Listener);
		}

		public void removePostToGroupWallListener(RadioactiveContentSharerListener m_Listener)
		{
			radioactiveContentSharerListeners.remove(m_Listener);
		}

		/**
		 * Calls listeners in the order they were added, passing the response string and caller
		 * state through unchanged.
		 */
		private void notifyPostToGroupWallResponse(String response, Object state)
		{
			for (final RadioactiveContentSharerListener m_listener : radioactiveContentSharerListeners)
			{
				m_listener.FacebookPost__onPostToGroupWall(response, state);
			}
		}
	

	/**
	 * TWITTER API Listeners
	 */
	@Override
	public void Twitter__errorConnection(final TwitterAPI api)
	{
		Toast.makeText(mainActivity, mainActivity.themesManager.getText("share_msg_connectionError"), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void Twitter__errorAuthentication(final TwitterAPI api)
	{
		Toast.makeText(mainActivity, mainActivity.themesManager.getText("share_msg_authError"), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void Twitter__statusUpdated(final TwitterAPI api)
	{

		// The item is reported at most once; clearing it keeps a later callback from reporting it
		// again.
		if (twitterSharedObject != null)
		{
			Analytics.ReportSharedItem("twitter", twitterSharedObject);
			twitterSharedObject = null;
		}
		
		// Recording the text only on success means a failed tweet can be retried with identical
		// text without hitting the duplicate check.
		lastTwitterStatusShared = lastStatusShared;
		Toast.makeText(mainActivity, mainActivity.themesManager.getText("share_msg_statusUpdated"), Toast.LENGTH_SHORT).show();
	}

	

	// ////////////////////////////////////////////////////////////////////////////
	// //////////////// SHARE ON FACEBOOK ////////////////////////////////////////
	// ////////////////////////////////////////////////////////////////////////////
			
	private static final String[] PERMISIONS_RENREN = new String[] { "publish_feed", "status_update" };

	public void Share__doFacebookLogin()
	{
		// Passes no callbacks, so nothing runs after the login finishes.
		doFacebookLogin(null, null);
	}

	public void doFacebookLogin(final Runnable completeCallback, final Runnable cancelCallback)
	{
		// Facebook Access Permission
		Collection<String> permissions = Arrays.asList(new String[] { "user_birthday" });
		// Asks only for the birthday read permission; the login result is delivered to the
		// activity.
		LoginManager.getInstance().logInWithReadPermissions(mainActivity, permissions);
	}

	protected void __doUpdateFacebookStatus(final String status, final SharedItem sharedItem)
	{
		// Null input silently does nothing; the caller has already shown the "updating" toast.
		if (status == null || sharedItem == null) return; 
		final Bundle params = new Bundle();
		// The body text comes from the item's share message built around the user's status, not
		// the raw status alone.
		params.putString("message", sharedItem.getShareMessage(status, mainActivity.themesManager));
		
		// Compose Attachment
		final String imgUrl = sharedItem.shared_img_url();
		try {
			final JSONObject attachment = new JSONObject();
			
			final String homepageUrl = sharedItem.fb_homepage_url(mainActivity.themesManager);
			attachment.put("name", sharedItem.fb_title(mainActivity.themesManager));
			
			// The media array is added only when the item has an image URL, e.g. one image entry
			// {type:"image", src:imgUrl, href:...}.
			if (!StringUtils.IsNullOrEmpty(imgUrl)) {
				// Share Image
				String imgHref = sharedItem.shared_img_href();
				final JSONArray json_media_arr = new JSONArray();
				final JSONObject json_media = new JSONObject();
				json_media.put("type", "image");
				json_media.put("src", imgUrl);
				// The image links to its own href when one is set, otherwise to the homepage URL.
				json_media.put("href", StringUtils.IsNullOrEmpty(imgHref) ? homepageUrl : imgHref);
				json_media_arr.put(json_media);
				attachment.put("media", json_media_arr);
			}
			
			attachment.put("caption", sharedItem.fb_caption(mainActivity.themesManager));
			
			attachment.put("description", sharedItem.fb_description(mainActivity.themesManager));
			
			// Properties
			
			final JSONObject json_properties = new JSONObject(); 
			final JSONObject json_homepageLink = new JSONObject(); 
			json_homepageLink.put("text", homepageUrl);
			json_homepageLink.put("href", homepageUrl);
			// The property key is the item's homepage label, and its value links to the homepage
			// URL with the URL as its text.
			json_properties.put(sharedItem.fb_homepage(mainActivity.themesManager), json_homepageLink);
			attachment.put("properties", json_properties);
			
			// Action App
			attachment.put("href", homepageUrl);
			
			Log.d(RadioactiveApp.LOG_TAG, "Facebook POST: "+attachment.toString());
			
			// Added only if every JSON step succeeded; on a JSONException the bundle keeps just
			// "message".
			params.putString("attachment", attachment.toString());
			
			
		} catch (JSONException e) {

			// JSON errors are only printed, so the caller is not told the attachment failed.
			e.printStackTrace();
		}
		

	}

	// ////////////////////////////////////////////////////////////////////////////
	// /////////////////////// SHARE ON RENREN ////////////////////////////////////
	// ////////////////////////////////////////////////////////////////////////////

	protected void __doUpdateRenRenStatus(final String status, final SharedItem sharedItem)
	{
		// Also checked here because the method is protected and reached from the OAuth listener as
		// well as from Share__updateStatus.
		if (status == null || sharedItem == null || renrenAPI == null) return; 
		
		// The progress dialog opened here is closed by each outcome of RenRenFeedPublishListener,
		// or by the catch below if the request cannot start.
		RadioactivePrefs.shared().createSendingDataDialog(mainActivity.themesManager.getText("share_msg_statusUpdating"));
		
		try {
			
			final AsyncRenren aRenren = new AsyncRenren(renrenAPI);
			final String appName = sharedItem.renren_name(mainActivity.themesManager);
			final String feedDescription = sharedItem.renren_description(mainActivity.themesManager);
			final String feedUrl = sharedItem.renren_url(mainActivity.themesManager);
			final String caption = sharedItem.renren_caption(mainActivity.themesManager);
			final String actionName = sharedItem.renren_actionName(mainActivity.themesManager);
			final String actionLink = sharedItem.renren_actionLink(mainActivity.themesManager);
			// All feed fields come from the item's renren_ texts; the message is built the same
			// way as for Facebook, from getShareMessage.
			aRenren.publishFeed(new FeedPublishRequestParam(appName, feedDescription, feedUrl, sharedItem.shared_img_url(),
					caption, actionName, actionLink, sharedItem.getShareMessage(status, mainActivity.themesManager)), new RenRenFeedPublishListener(sharedItem), true);
	
			
		} catch (Throwable e) {
			// Any throwable while building or starting the request shows its message and closes
			// the progress dialog, so the UI is not left blocked.
			Toast.makeText(mainActivity, e.getMessage(), Toast.LENGTH_SHORT).show();
			RadioactivePrefs.shared().dismissSendingDataDialog();
		}
	}

	/**
	 * Remembers the pending status and item, or optional callbacks, across the Renren login so the
	 * share can continue once it finishes.
	 */
	class RenRenOAuthListener implements RenrenAuthListener
	{
		public final String status;
		public final SharedItem sharedItem;
		public final Runnable completeCallback;
		public final Runnable cancelCallback;
		
		RenRenOAuthListener(final String _status, final SharedItem _sharedItem)
		{
			// The two-argument form means "post this status after login"; the four-argument form
			// lets callbacks replace that.
			this(_status, _sharedItem, null, null);
		}

		RenRenOAuthListener(final String _status, final SharedItem _sharedItem, Runnable _completeCallback, Runnable _cancelCallback)
		{
			status = _status;
			sharedItem = _sharedItem;
			completeCallback = _completeCallback;
			cancelCallback = _cancelCallback;
		}

		@Override
		public void onComplete(final Bundle values)
		{
			// Post Status
			mainActivity.mHandler.post(new Runnable() {
				public void run()
				{
					try
					{
						// Runs on the activity handler, so toasts and the follow-up post happen on
						// that handler's thread.
						Toast.makeText(mainActivity, mainActivity.themesManager.getText("share_msg_renrenLoggedIn"), Toast.LENGTH_SHORT).show();

						// Store UID
						final long uid = renrenAPI.getCurrentUid();
						// The UID is stored only when positive; zero or a negative value leaves
						// the saved UID as it was.
						if (uid > 0) RadioactivePrefs.shared().setRenRenUID(Long.toString(uid));

						// A complete callback takes priority: when one is given, the pending
						// status is not posted here.
						if (completeCallback != null) { completeCallback.run(); }
						else if (status != null)
						{
							__doUpdateRenRenStatus(status, sharedItem);
						}
					}
					catch (Exception e)
					{
						// Failures after login are logged, and to Crittercism when enabled, but do
						// not reach the user.
						if (RadioactiveApp.hasCrittercism) Crittercism.logHandledException(e);
						e.printStackTrace();
					}
				}
			});
		}

		@Override
		public void onRenrenAuthError(RenrenAuthError renrenAuthError)
		{
			Log.d(RadioactiveApp.LOG_TAG, "RenRenAuthError:" + renrenAuthError.getMessage());
			mainActivity.mHandler.post(new Runnable() {
				public void run()
				{
					Toast.makeText(mainActivity, mainActivity.themesManager.getText("share_msg_authError"), Toast.LENGTH_SHORT).show();
					// Both the auth error and the cancel path run the cancel callback after their
					// toast, so a caller hears about either failure.
					if (cancelCallback != null) cancelCallback.run();
				}
			});

		}

		public void onCancel()
		{
			mainActivity.mHandler.post(new Runnable() {
				public void run()
				{
					Toast.makeText(mainActivity, mainActivity.themesManager.getText("share_msg_renrenLogInCancel"), Toast.LENGTH_SHORT).show();
					if (cancelCallback != null) cancelCallback.run();
				}
			});
		}

		@Override
		public void onCancelLogin()
		{
			// Login cancel and auth cancel share one handler and one message.
			onCancel();
		}

		@Override
		public void onCancelAuth(Bundle values)
		{
			// The bundle is ignored; cancellation is handled the same way as a login cancel.
			onCancel();
		}
	}

	/**
	 * Handles the response of a Renren status-set request the same way the feed listener below
	 * handles a feed publish.
	 */
	class RenRenStatusSetListener extends AbstractRequestListener<StatusSetResponseBean>
	{
		
		public final SharedItem sharedItem;

		public RenRenStatusSetListener(final SharedItem _sharedItem)
		{
			sharedItem = _sharedItem;
		}

		@Override
		public void onRenrenError(final RenrenError renrenError)
		{
			Log.d(RadioactiveApp.LOG_TAG, renrenError.getErrorCode() + " - " + renrenError.getMessage());

			mainActivity.mHandler.post(new Runnable() {
				public void run()
				{
					// The progress dialog is dismissed before any message, on every outcome.
					RadioactivePrefs.shared().dismissSendingDataDialog();
					// Error code -6 is silently ignored
					if (renrenError.getErrorCode() != -6)
					{
						Toast.makeText(mainActivity, mainActivity.themesManager.getText("share_msg_authError"), Toast.LENGTH_SHORT).show();
					}

				}
			});
		}

		@Override
		public void onFault(final Throwable fault)
		{
			Log.d(RadioactiveApp.LOG_TAG, fault.toString());
			mainActivity.mHandler.post(new Runnable() {
				public void run()
				{
					RadioactivePrefs.shared().dismissSendingDataDialog();
					Toast.makeText(mainActivity, mainActivity.themesManager.getText("share_msg_authError"), Toast.LENGTH_SHORT).show();
				}
			});
		}

		@Override
		public void onComplete(final StatusSetResponseBean bean)
		{
			Log.i(RadioactiveApp.LOG_TAG, "RenRen Status Post Response: "+(bean!=null?bean.toString():"NULL"));
			mainActivity.mHandler.post(new Runnable() {
				public void run()
				{
					RadioactivePrefs.shared().dismissSendingDataDialog();
					Analytics.ReportSharedItem("renren", sharedItem);
					
					// Success is the only place lastRenRenStatusShared changes, which arms the
					// duplicate check for the next Renren share.
					lastRenRenStatusShared = lastStatusShared;
					Toast.makeText(mainActivity, mainActivity.themesManager.getText("share_msg_statusUpdated"), Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/**
	 * Passed to publishFeed by __doUpdateRenRenStatus; each of its three callbacks closes the
	 * progress dialog opened there.
	 */
	class RenRenFeedPublishListener extends AbstractRequestListener<FeedPublishResponseBean>
	{
		public final SharedItem sharedItem;

		public RenRenFeedPublishListener(final SharedItem _sharedItem)
		{
			sharedItem = _sharedItem;
		}

		@Override
		public void onRenrenError(final RenrenError renrenError)
		{
			Log.d(RadioactiveApp.LOG_TAG, renrenError.getErrorCode() + " - " + renrenError.getMessage());
			mainActivity.mHandler.post(new Runnable() {
				public void run()
				{
					// Error code -6 closes the dialog without a toast; any other code shows the
					// auth error message.
					RadioactivePrefs.shared().dismissSendingDataDialog();
					// Error code -6 is silently ignored
					if (renrenError.getErrorCode() != -6)
					{
						Toast.makeText(mainActivity, mainActivity.themesManager.getText("share_msg_authError"), Toast.LENGTH_SHORT).show();
					}

				}
			});
		}

		@Override
		public void onFault(final Throwable fault)
		{
			Log.d(RadioactiveApp.LOG_TAG, fault.toString());
			mainActivity.mHandler.post(new Runnable() {
				public void run()
				{
					RadioactivePrefs.shared().dismissSendingDataDialog();
					Toast.makeText(mainActivity, mainActivity.themesManager.getText("share_msg_authError"), Toast.LENGTH_SHORT).show();
				}
			});
		}

		@Override
		public void onComplete(final FeedPublishResponseBean bean)
		{
			Log.i(RadioactiveApp.LOG_TAG, "RenRen FeedPublish Response: "+(bean!=null?bean.toString():"NULL"));
			mainActivity.mHandler.post(new Runnable() {
				public void run()
				{
					RadioactivePrefs.shared().dismissSendingDataDialog();
					Analytics.ReportSharedItem("renren", sharedItem);
					
					// Copies the shared lastStatusShared, so it records the text most recently
					// passed to Share__updateStatus, even one for another network.
					lastRenRenStatusShared = lastStatusShared;
					Toast.makeText(mainActivity, mainActivity.themesManager.getText("share_msg_statusUpdated"), Toast.LENGTH_SHORT).show();
				}
			});
		}

	}

	

	// ////////////////////////////////////////////////////////////////////////////
	// ///////////////////////////// STATUS SHARE ///////////////////////////////
	// ////////////////////////////////////////////////////////////////////////////

	public void doPostStatus(final ShareAPI api, final SharedItem sharedItem)
	{
		// Defaults to showing the edit dialog, with the "from radio" text.
		this.doPostStatus(api, sharedItem, true);
	}

	public void doPostStatus(final ShareAPI api, final SharedItem sharedItem, boolean withDialog)
	{
		// Defaults isFromRadio to true.
		this.doPostStatus(api, sharedItem, withDialog, true);
	}

	/**
	 * withDialog lets the user edit the text before posting. isFromRadio chooses which text the
	 * dialog starts with, or is posted without it.
	 */
	public void doPostStatus(final ShareAPI api, final SharedItem sharedItem, boolean withDialog, boolean isFromRadio)
	{
		// With the dialog, posting happens only when the user taps the positive button, so the
		// call returns before anything is sent.
		if (withDialog)
		{

			String shareMessage;
			
			if(isFromRadio){
				
				
				// For "from radio" items the starting text depends on the target network, via
				// getShareStatus.
				shareMessage = sharedItem.getShareStatus(mainActivity.themesManager, api);
			}
			else {
				
				
				// Otherwise the alternate text is used for every network, not only Twitter.
				shareMessage = sharedItem.twitter_alternate_status(mainActivity.themesManager);
				
			}
			
			

			final EditText input = new EditText(mainActivity);
			input.setText(shareMessage);

			new AlertDialog.Builder(mainActivity).setTitle(sharedItem.statusDlg_title(mainActivity.themesManager)).setMessage(sharedItem.statusDlg_msg(mainActivity.themesManager)).setView(input)
					.setPositiveButton(mainActivity.themesManager.getText("share_btn_post"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton)
						{
							final Editable value = input.getText();
							// The edited text is trimmed; an empty field becomes "" and still goes
							// through the duplicate check and the network call.
							Share__updateStatus(api, StringUtils.EmptyIfNull(value.toString()).trim(), sharedItem);
						}
					}).setNegativeButton(mainActivity.themesManager.getText("common_btn_close"), new DialogInterface.OnClickListener() {
						// Close dismisses the dialog without posting.
						public void onClick(DialogInterface dialog, int whichButton)
						{
						}
					}).show();

		}
		else
		{
			// Without the dialog, the text the dialog would start with is posted as it is.
			Share__updateStatus(api, isFromRadio ? sharedItem.getShareStatus(mainActivity.themesManager, api) : sharedItem.twitter_alternate_status(mainActivity.themesManager), sharedItem);
		}
	}

	/**
	 * Opens the mail app with no recipient and reports the share at once, before the user sends or
	 * discards the mail.
	 */
	public void doShareEmail(final SharedItem sharedItem)
	{
		IntentSupport.launchEmailActivity("", null, sharedItem.email_subject(mainActivity.themesManager), sharedItem.email_body(mainActivity.themesManager), mainActivity);
		Analytics.ReportSharedItem("email", sharedItem);
	}
	
	public void doShareEmail(final SharedItem sharedItem, boolean isItemFromRadio)
	{
		if(!isItemFromRadio){
		// Items not from the radio use the Facebook status text as the mail body; radio items use
		// the email body text.
		IntentSupport.launchEmailActivity("", null, sharedItem.email_subject(mainActivity.themesManager), sharedItem.fb_status(mainActivity.themesManager), mainActivity);
		Analytics.ReportSharedItem("email", sharedItem);
		}
		
		else {

			IntentSupport.launchEmailActivity("", null, sharedItem.email_subject(mainActivity.themesManager), sharedItem.email_body(mainActivity.themesManager), mainActivity);
			Analytics.ReportSharedItem("email", sharedItem);
		}
	}
	
	
	
	// ////////////////////////////////////////////////////////////////////////////
	// ////////////////////////////// LISTENERS ////////////////////////////////////
	// ////////////////////////////////////////////////////////////////////////////
	public interface RadioactiveContentSharerListener extends IRadioactiveViewListener
	{
		/**
		 * Receives either a post id or an error text in the first argument, plus the caller's
		 * state object passed through unchanged.
		 */
		public void FacebookPost__onPostToGroupWall(final String post_Id_or_Error, final Object state);

	}
}
