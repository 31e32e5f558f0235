/*
 * Wraps a twitter4j client so a status can be posted or a search run on a background thread, first
 * making sure the client holds an OAuth access token. Each public call saves its work in
 * backupPostAuthTask and starts a thread running the task built by makeTwitterOAuthTask. If a key
 * and secret are saved in RadioactivePrefs, the work runs at once; otherwise a request token is
 * fetched and its authorization URL is opened in a browser. When the callback URI arrives,
 * onOAuthUpdated trades the verifier for an access token, saves it and replays the saved work.
 * Every listener callback is posted to the supplied Handler, so it runs on that Handler's thread.
 */
package sg.vallavio.xapi.twitter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import sg.vallavio.app.common.RadioactivePrefs;
import sg.vallavio.utils.StringUtils;

import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TwitterAPI  {
	
	/**
	 * Preference keys for the saved access token's secret and token; an empty string in either one
	 * means there is no saved sign-in.
	 */
	public static final String kPrefsTwitter_userSecret="twitter.user.secret";
	public static final String kPrefsTwitter_userKey="twitter.user.key";
	
	
	public static final int 	kTwitterError__no 				= 0;
	public static final int 	kTwitterError__connection  	= -2;
	public static final int 	kTwitterError__invalidData 	= -1;
	
	/**
	 * Callbacks always arrive through mHandler. errorConnection means a network failure left the
	 * saved tokens in place; errorAuthentication means the tokens were cleared first.
	 */
	public interface Listener{
		public void Twitter__statusUpdated(TwitterAPI api);
		public void Twitter__errorConnection(TwitterAPI api);
		public void Twitter__errorAuthentication(TwitterAPI api);
		
	}
	
	public interface SearchListener{
		public void Twitter__searchCompleted(TwitterAPI api, QueryResult results);
		
	}
	
	/**
	 * Holds the last requested action so onOAuthUpdated can run it after the browser sign-in; the
	 * action methods set it back to null as they start, so a finished call is not replayed.
	 */
	private Runnable backupPostAuthTask = null;
    
	/**
	 * Shared between makeTwitterOAuthTask, which fetches it once and reuses it, and
	 * onOAuthUpdated, which trades it with the verifier for an access token.
	 */
	RequestToken requestToken = null;
	public final String consumerKey;
	public final String consumerSecret;
	public final String callbackURL;
	public final Activity activity;
	public final Listener listener;
	public final Handler mHandler;
	
	public final Twitter twitter;
	
	/**
	 * The consumer secret comes before the key in the parameter list; the pair is set on the
	 * client here, so every later request is signed with it.
	 */
	public TwitterAPI(String _consumerSecret,String _consumerKey,String _callbackUrl,
			Activity _activity,
			Listener _listener,
			Handler handler){
		
		consumerKey = _consumerKey;
		consumerSecret =_consumerSecret;
		callbackURL =_callbackUrl;
		activity = _activity;
		listener =_listener;
		mHandler = handler;
		
		twitter = new TwitterFactory().getInstance();
		twitter.setOAuthConsumer(consumerKey,consumerSecret);
	}
	
	/**
	 * Empties both saved token fields so the next makeTwitterOAuthTask run takes the browser
	 * sign-in path.
	 */
	void __clearPassword(){
		RadioactivePrefs.shared().setPrefsString(kPrefsTwitter_userSecret, "");
        RadioactivePrefs.shared().setPrefsString(kPrefsTwitter_userKey, "");
        // The client forgets the cleared token and the used request token, so a new sign-in starts afresh.
        twitter.setOAuthAccessToken(null);
        requestToken = null;
	}
	
	void __errorConnection(){
		// Posted so the listener runs on the Handler's thread, not on the worker thread that hit
		// the failure.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.Twitter__errorConnection(TwitterAPI.this);
			}
		});
	}
	
	/**
	 * Runs on the worker thread started by updateStatusViaOAuth or onOAuthUpdated, because
	 * updateStatus makes a blocking network call.
	 */
	void __updateStatus(final String status){
		backupPostAuthTask = null;
		Log.d("TwitterAPI", "Update Status:"+status);
        try
        {
        	twitter.updateStatus(status);
        	
        	mHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.Twitter__statusUpdated(TwitterAPI.this);
					
				}
			});
        	
            
        } catch (TwitterException e)
        {
            e.printStackTrace();
            Log.e("TwitterAPI", "Error:"+e.getMessage());
            if  ( e.isCausedByNetworkIssue() ){ // the tokens stay; only the connection failed
            	__errorConnection();
            }else if  ( e.getStatusCode() != 403){ // a 403 is reported as a successful update
	            // Any other API error is treated as a bad token: the saved credentials are wiped
	            // so the next call asks the user to sign in again.
	            __clearPassword();
	            
	            
	            
	            mHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.Twitter__errorAuthentication(TwitterAPI.this);
						
					}
				});
            }else{
            	mHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.Twitter__statusUpdated(TwitterAPI.this);
						
					}
				});
            	
            }
        }
	 
		
	}
	/**
	 * Same flow as __updateStatus but with no 403 case: every error that is not a network failure
	 * clears the tokens and reports an authentication error.
	 */
	void __searchTwitter(final String queryStr, final SearchListener searchListener){
		backupPostAuthTask = null;
		Log.d("TwitterAPI", "Search Twitter:"+queryStr);
        try
        {
            Query query = new Query(queryStr);
            // Made final so the posted Runnable can hand the result to the caller's listener on
            // the Handler thread.
            final QueryResult result = twitter.search(query);
            mHandler.post(new Runnable() {
				@Override
				public void run() {
					searchListener.Twitter__searchCompleted(TwitterAPI.this, result);
				}
			});
            
        } catch (TwitterException e)
        {
            e.printStackTrace();
            Log.e("TwitterAPI", "Error:"+e.getMessage());
            if  ( e.isCausedByNetworkIssue() ){
            	__errorConnection();
            	return;
            }
            __clearPassword();
            
            
            mHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.Twitter__errorAuthentication(TwitterAPI.this);
				}
			});
        }
	 
		
	}
	
	
	/**
	 * Builds the runnable that either signs in from saved tokens and runs postAuthTask directly on
	 * the same worker thread, or starts the browser sign-in and leaves postAuthTask to be run
	 * later by onOAuthUpdated.
	 */
	private Runnable makeTwitterOAuthTask(final Runnable postAuthTask){
		
		
		return new Runnable() {
			
			@Override
			public void run() {

                final String userSecret    = RadioactivePrefs.shared().getPrefsString(kPrefsTwitter_userSecret, "");
                final String userKey   	   = RadioactivePrefs.shared().getPrefsString(kPrefsTwitter_userKey, "");
                
                // Both values must be non-empty; a half-saved pair falls through to the browser
                // sign-in.
                if  (    ( ! StringUtils.IsNullOrEmpty(userSecret) )  && (   ! StringUtils.IsNullOrEmpty(userKey) ) ){
                	
                	
                    AccessToken accessToken  = new AccessToken(userKey,userSecret);
                    twitter.setOAuthAccessToken(accessToken);
        			
                    postAuthTask.run();
                    
                }else{
                
        	        
        			try {
        				
        				// An existing request token is reused, so repeated calls made before the
        				// user finishes signing in do not fetch a new one each time.
        				if (requestToken == null) {
        					requestToken = twitter.getOAuthRequestToken(callbackURL);
        				}
        				final String authUrl = requestToken.getAuthorizationURL();
        				
        				// The browser activity is started from the Handler, not from the worker
        				// thread.
        				mHandler.post(
        						new Runnable() {
				        		@Override
				        		public void run() {
				        			Intent intent = new Intent(Intent.ACTION_VIEW);
				        	      	intent.setData(Uri.parse(authUrl));
				        			activity.startActivity(intent);
				        			
				        		}
        				});
        				
        			} catch(IllegalStateException ie) {
        				// A callback is only sent when the client has no usable consumer
        				// authorization; otherwise the IllegalStateException is dropped with no
        				// callback.
        				if (!twitter.getAuthorization().isEnabled()) {
        	                Log.d("TwitterAPI", "OAuth consumer key/secret is not set.");
        	                
        	                
                            __clearPassword();
                            mHandler.post(new Runnable() {
		            			@Override
		            			public void run() {
		            				listener.Twitter__errorAuthentication(TwitterAPI.this);
		            			}
                            });
        	                
        	            }
        			} catch (TwitterException e) {
        				e.printStackTrace();
        				if  ( e.isCausedByNetworkIssue() ){
        					__errorConnection();
        					return;
        				}
        				
        				__clearPassword();
        				
        				mHandler.post(new Runnable() {
		        			@Override
		        			public void run() {
		        				listener.Twitter__errorAuthentication(TwitterAPI.this);
		        			}
                        });
        			}}}
		};
	}
	/**
	 * Saves the search as the pending action before starting the thread, so it can be replayed
	 * once sign-in completes.
	 */
	public void searchTwitterViaOAuth(final String searchStr,final SearchListener searchListener){
		backupPostAuthTask = new Runnable() {
			@Override
			public void run() {
				__searchTwitter(searchStr,searchListener);
			}
		};
		
        (new Thread(makeTwitterOAuthTask(backupPostAuthTask))).start();
	}
	public void updateStatusViaOAuth(final String status){
		backupPostAuthTask = new Runnable() {
			@Override
			public void run() {
				__updateStatus(status);
			}
		};
		
        (new Thread(makeTwitterOAuthTask(backupPostAuthTask))).start();
	}

	private static final String OAUTH_VERIFIER_KEY = "oauth_verifier=";
	/**
	 * Called with the callback URI after the browser sign-in; a worker thread is used because
	 * getting the access token is a network call.
	 */
	public void onOAuthUpdated(final Uri uri){
		
		 new Thread( new Runnable() {
			
			@Override
			public void run() {
				
				String oauth_verifier=null;
				if  (   (   ! StringUtils.IsNullOrEmpty (  uri.toString() )       ) ){
			        
			        // For a URI ending in oauth_token=a&oauth_verifier=xyz, the last match starts
			        // at the key, substring keeps oauth_verifier=xyz and replace strips the key,
			        // leaving xyz; if the key is not found, the verifier stays null.
			        int startIndex = uri.toString().lastIndexOf (   OAUTH_VERIFIER_KEY );
			        
			        if (startIndex >= 0) {
			        	oauth_verifier = uri.toString().substring(startIndex).replace( OAUTH_VERIFIER_KEY, "" );
			        }
			        
			        
			        
			    }	
				
				try{
											
				    AccessToken accessToken = twitter.getOAuthAccessToken(requestToken , oauth_verifier);
    
				    //once got the access token : store in application preferences for use the next time.
					
					RadioactivePrefs.shared().setPrefsString(kPrefsTwitter_userSecret,  accessToken.getTokenSecret() );
				    RadioactivePrefs.shared().setPrefsString(kPrefsTwitter_userKey, accessToken.getToken());
			        // this is the access token you will be using to make API calls.
				   
				    twitter.setOAuthAccessToken(accessToken);
				   
			        
				    // Replays the action that started the sign-in; that action clears
				    // backupPostAuthTask itself as it begins.
				    if (backupPostAuthTask!=null){
				    	backupPostAuthTask.run();
				    }
				    
				}catch (TwitterException te) {
					if  ( te.isCausedByNetworkIssue() ){
						__errorConnection();
						return;
					}
					__clearPassword();
					
			        te.printStackTrace();
			        
			        
			        mHandler.post(new Runnable() {
	        			@Override
	        			public void run() {
	        				listener.Twitter__errorAuthentication(TwitterAPI.this);
	        			}
	                });
			    }
			    
				
	        }
	    }
		).start();
		
	}

	

	

}
