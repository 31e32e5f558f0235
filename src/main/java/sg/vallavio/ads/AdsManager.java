/*
 * Keeps ads grouped by a key and indexed by id, chooses the next ad to play, merges delivered
 * configs and persists itself as JSON in shared prefs. load() reads the stored JSON, fromJSON
 * rebuilds both maps through registerAd, and then queued file deletions are checked for expiry.
 * updateFromConfig merges a new config by ad id and saves; nextPlayableAd sorts a copy of the
 * candidates. The grouped map and the id map must stay in step, which registerAd and deleteAd keep
 * by updating both.
 */
package sg.vallavio.ads;

import android.util.Log;

import com.crittercism.app.Crittercism;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.app.common.RadioactivePrefs;
import sg.vallavio.utils.ResourceFile;
import sg.vallavio.utils.StringUtils;
import sg.vallavio.utils.XMLUtils;
import sg.vallavio.utils.http.HttpUtils;
import sg.vallavio.utils.json.IJSONifyableObject;
import sg.vallavio.utils.json.JSONUtils;

public class AdsManager implements IJSONifyableObject {
	
    public static final String kAdType_video 		= "video";
    public static final String kAdType_audio 		= "audio";
    public static final String kAdType_splash 		= "splash";

    public static final String kJSON_deletedResources = "deletedResources";
    public static final String kJSON_ads = "ads";
    public static final long RESOURCE_EXPIRY = 7 * 24 * 60 * 60 * 1000; // 7 days.

    /**
     * Puts the best candidate first: ads that can play for some station, then fewer plays, then
     * higher priority, then the one played longest ago.
     */
    public static final Comparator<Ad> defaultComparator = new Comparator<Ad>() {
		public int compare(Ad lhs, Ad rhs) {
			if (rhs == null){ return 1; }
			final int ALL_IN_FAVOR_OF_LHS_ADVERT = -1,
					  ALL_IN_FAVOR_OF_RHS_ADVERT =  1;

			boolean lhs_canPlay = lhs.canPlayForAnyStation(),
					rhs_canPlay = rhs.canPlayForAnyStation();

			if (lhs_canPlay != rhs_canPlay){
				return (lhs_canPlay ? ALL_IN_FAVOR_OF_LHS_ADVERT : ALL_IN_FAVOR_OF_RHS_ADVERT);
			}else{
				long lhs_numPlayed = lhs.numTimePlayed();
				long rhs_numPlayed = rhs.numTimePlayed();

				if (rhs_numPlayed != lhs_numPlayed){
					// Fewer plays wins: lhs played 2 times and rhs played 5 times gives -1, so lhs
					// sorts first.
					return rhs_numPlayed>lhs_numPlayed ? ALL_IN_FAVOR_OF_LHS_ADVERT : ALL_IN_FAVOR_OF_RHS_ADVERT;
				}else{
						int lhs_priority = lhs.priority();
						int rhs_priority = rhs.priority();

						if (rhs_priority != lhs_priority){
							return lhs_priority>rhs_priority ? ALL_IN_FAVOR_OF_LHS_ADVERT : ALL_IN_FAVOR_OF_RHS_ADVERT;
						}else{

							long lhs_timeLastPlayed = lhs.timeLastPlayed();
							long rhs_timeLastPlayed = rhs.timeLastPlayed();
							
							// An earlier last-play time wins, and equal times give 0 so the sort
							// keeps their relative order.
							return 	(rhs_timeLastPlayed>lhs_timeLastPlayed) ? ALL_IN_FAVOR_OF_LHS_ADVERT : 
		    						(lhs_timeLastPlayed==rhs_timeLastPlayed)? 0 :
        																	ALL_IN_FAVOR_OF_RHS_ADVERT;
						}
				}
			}
		}
	};

	/**
	 * Ads grouped by manager key, while adsById holds the same ads by id; a repeated id overwrites
	 * the id entry but stays twice in its group list.
	 */
	private final HashMap<String, ArrayList<Ad>> ads = new HashMap<String, ArrayList<Ad>>();
	private final HashMap<String, Ad> adsById = new HashMap<String, Ad>();
	
	/**
	 * Resources waiting to be deleted, keyed by file path; manageDeletedResources removes each one
	 * once its mark is older than RESOURCE_EXPIRY.
	 */
	protected final HashMap<String,ResourceFile> deletedAssets = new HashMap<String, ResourceFile>();
	
	public interface Listener{
		void Ads__onAdPlayed(Ad ad);
	}
	
	
	public static final String kPrefs__adsManager = "AdsManager";

	public List<Ad> allAds(){
		return new ArrayList<Ad>(adsById.values());
	}
	
	/**
	 * Only files whose path is a URL are collected, and the set drops duplicate URLs; with the
	 * filter on, files that already exist locally are skipped.
	 */
	public Set<String> allURLs(boolean bFilterDownloadedFiles){
		Set<String> urls = new HashSet<String>();
		
		Set<Map.Entry<String,ArrayList<Ad>>> entries = ads.entrySet();
		
		for (Map.Entry<String, ArrayList<Ad>> entry : entries){
			for (Ad ad : entry.getValue()){
				ResourceFile file = ad.file();
				if (file.bFilePathIsUrl){					
					if ( bFilterDownloadedFiles && file.exists() ) continue;
					
					urls.add(file.filePath);
				}
			}
		}
		
		return urls;
	}
	
	/**
	 * Stamps the ad with its key and owner so that deleteAd and __updateFromAdsConfig can find its
	 * group later; the group list is created on first use.
	 */
	public void registerAd(String key, Ad ad){
		ArrayList<Ad> adsArray = ads.get(key);		
		
		ad.managerKey = key;
		ad.manager = this;
		
		if ( adsArray == null ){
			ads.put(key, adsArray = new ArrayList<Ad>());
		}
		
		adsArray.add(ad);
		adsById.put(ad.id, ad);
		
		return;
	}
	
	/**
	 * For a single key, ads(key) returns the stored list itself, so remove acts on the live group.
	 */
	public void deleteAd(String key, Ad ad, boolean bDeleteFile){
		ArrayList<Ad> adsArray = ads(key);
		
		if (adsArray!=null) adsArray.remove(ad);
		
		if (bDeleteFile) markAdResourceForDeletion(ad.file(), true);
		
		ad.managerKey = null;
		ad.manager = null;
		
		adsById.remove(ad.id);
	}
	
	/**
	 * A resource with no path is deleted at once; others are queued. Passing false keeps an
	 * existing mark time, so expiry still counts from the first mark after a reload.
	 */
	public void markAdResourceForDeletion(ResourceFile resource, boolean bUpdateTimeStamp){
		String key = resource.getFilePath();
		
		if ( key != null ){
			if ( bUpdateTimeStamp ) resource.setMarkDeletionTimeStamp(System.currentTimeMillis());
			deletedAssets.put(key, resource);					
		}else{
			resource.delete();
		}
	}
	
	/**
	 * Only run() is ever called, through checkAdResourceDeletionExpiry, so the sweep runs on the
	 * caller's thread. Entries with a zero mark leave the queue without their file being deleted.
	 */
	protected final Runnable manageDeletedResources = new Thread(new Runnable() {
		public void run() {
			synchronized(deletedAssets){
				Iterator<Map.Entry<String, ResourceFile>> it = deletedAssets.entrySet().iterator();
				
				while ( it.hasNext() ){
					Map.Entry<String, ResourceFile> pairs = it.next();
					ResourceFile resource = pairs.getValue();
					
					if (resource.getMarkDeletionTimeStamp() == 0){ it.remove(); continue; }
						
					// A mark 8 days old gives 691,200,000 ms, which exceeds the 604,800,000 ms
					// limit, so the file is deleted.
					if ( System.currentTimeMillis() - resource.getMarkDeletionTimeStamp() > RESOURCE_EXPIRY ){
						Log.d(RadioactiveApp.LOG_TAG, "Resource Expired. Removing " + resource.filePath);
						
						resource.delete();
						
						it.remove();
					}
				}
			}
		}
	});

	public void checkAdResourceDeletionExpiry(){
		manageDeletedResources.run();
	}
	
	/**
	 * One key returns the stored list itself, or null when absent; several keys return a new
	 * merged list, which is empty when no key matches.
	 */
	public ArrayList<Ad> ads(String... keys){
		if (keys.length==1){
			return ads.get(keys[0]);
		}else{
			ArrayList<Ad> keyAds = new ArrayList<Ad>();
			
			for (String key : keys){			
				ArrayList<Ad> mAds = ads.get(key);
				
				if (mAds != null) keyAds.addAll(mAds);
			}
			
			return keyAds;
		}
	}
		
	public Ad nextPlayableAd(String stationIdOrNull, String... keys){
		return nextPlayableAd(defaultComparator, stationIdOrNull, keys);
	}
	
	/**
	 * Sorts a copy so the stored order never changes, then returns the first ad that can play for
	 * the given station, or null when none can.
	 */
	public Ad nextPlayableAd(Comparator<Ad> comparator, String stationIdOrNull, String... keys){
		if (Ad.DEBUG){
			Log.d(RadioactiveApp.LOG_TAG, "Looking for Ad " + " - stationId=" + stationIdOrNull + " -- Keys=" + Arrays.toString(keys));			
		}

		Collection<Ad> originalListAds = ads(keys);
		
		
		if ( originalListAds == null || originalListAds.isEmpty()){
			if (Ad.DEBUG){
				Log.d(RadioactiveApp.LOG_TAG, "No ads found for these keys");
			}
			return null;		
		}
		
		List<Ad> adsForKey = new ArrayList<Ad>(originalListAds);
		
		if (Ad.DEBUG){
			Log.d("AdsManager","Looking for ads of type :"+JSONUtils.toJSON(keys)+":\n"+ JSONUtils.toJSON(adsForKey));
			
		}
		
		Collections.sort(adsForKey, comparator);
				
		for (Ad ad : adsForKey){
			if ( ad.canPlayForStation(stationIdOrNull) ){
				if (Ad.DEBUG){
					Log.d(RadioactiveApp.LOG_TAG, "Ad can play : " + ad);					
				}
				return ad;
			}			
			if (Ad.DEBUG){
				Log.d(RadioactiveApp.LOG_TAG, "Ad cannot play : " + ad);					
			}
		}
				
		if (Ad.DEBUG){
			Log.d(RadioactiveApp.LOG_TAG, "No Ad playable right now");
		}
		return null;
	}
	
    // Matches delivered ads with existing ads by id
	public void updateFromConfig(Document config) {
        NodeList adsNodes = config.getElementsByTagName(getClass().getSimpleName());
		
        if ((adsNodes != null) && (adsNodes.getLength() > 0)) {
            try {
            	JSONObject adsConfig = new JSONObject(XMLUtils.GetCDATA(adsNodes.item(0)));
            	
            	__updateFromAdsConfig(adsConfig);
            } catch (JSONException e) {
                e.printStackTrace();
				if (RadioactiveApp.hasCrittercism)
					Crittercism.logHandledException(e);
            }finally{
            	save();
            }
        }
	}
	
	/**
	 * Accepts either a wrapper holding the ads object under the class name or the ads object
	 * itself.
	 */
	public void updateFromConfig(JSONObject config) {
		JSONObject adsConfig =  config.optJSONObject(getClass().getSimpleName());
		
		if (adsConfig==null) adsConfig = config;
		
    	__updateFromAdsConfig(adsConfig);
        
    	save();
	}

	/**
	 * Local ads missing from the new config are deleted and their files queued. New ids are then
	 * registered, and existing ads are updated, deleted if expired, or have any pending file
	 * deletion cancelled. Any addition resets every ad's play count, so ordering by plays starts
	 * again.
	 */
	public void __updateFromAdsConfig(JSONObject adsConfig) {
		final AdsManager newConfig = AdsManager.fromJSON(adsConfig);
		
		ArrayList<Ad> myAds = new ArrayList<Ad>(adsById.values());
		
		// Iterates a copy because deleteAd removes entries from adsById.
		for (Ad myAd : myAds){
			Ad newAd = newConfig.adsById.get(myAd.id);
			
			if (newAd==null){
				deleteAd(myAd.managerKey, myAd, true);
			}
		}
		
		boolean bHasNewAd = false;
		
		for (Ad newAd : newConfig.adsById.values()){
			Ad myAd = adsById.get(newAd.id);
			
			if (myAd==null){
				registerAd(newAd.managerKey, newAd);
				bHasNewAd = true;
			}else{
				myAd.updateFromReference(newAd);
				
				if (myAd.hasExpired()){
					deleteAd(myAd.managerKey, myAd, true);
					continue;
				}
				if ( deletedAssets.containsKey(myAd.file().getFilePath()) ){
					deletedAssets.remove(myAd.file().getFilePath());						
				}
			}
		}
		
		if (bHasNewAd){
			ArrayList<Ad> updatedAds = new ArrayList<Ad>(adsById.values());

			for (Ad myAd : updatedAds){
				myAd.resetNumTimePlayed();
			}
		}
	}
	
	
	public static AdsManager load(){
		return load(null);
	}
	
	/**
	 * A null or empty key falls back to the default. Missing or unparsable data yields a new empty
	 * manager, which is saved at once, and the expiry sweep runs on every load.
	 */
	public static AdsManager load(String prefsKey){
		if (StringUtils.IsNullOrEmpty(prefsKey)) prefsKey = kPrefs__adsManager;
		String sAdsManager = RadioactivePrefs.shared().getPrefsString(prefsKey, null);
		
		AdsManager adsManager = null;
		
		if ( !StringUtils.IsNullOrEmpty(sAdsManager) ){
			try {
				adsManager = fromJSON(new JSONObject(sAdsManager));
			} catch (JSONException e) {
				e.printStackTrace();
				if (RadioactiveApp.hasCrittercism)
					Crittercism.logHandledException(e);
			}
		}
		
		if (adsManager == null){
			adsManager = new AdsManager();
			adsManager.save(prefsKey);
		}

		adsManager.checkAdResourceDeletionExpiry();
		
		return adsManager;
	}

	
	public void save(){ save(null); }
	public void save(String prefsKey){
		String json = toJSON().toString();
		if (StringUtils.IsNullOrEmpty(prefsKey)) prefsKey = kPrefs__adsManager;
		RadioactivePrefs.shared().setPrefsString(prefsKey, json);
	}
	
	/**
	 * Saves play state first, then pings the report URL in the background if the ad has one.
	 */
	public void report_played(Ad ad) {
		save();
		
		if ( ad.reportUrl() != null ){
			HttpUtils.PINGUrlInBackground( ad.reportUrl() );					
		}
		
		return ;
	}

	
	
	/**
	 * Ads are read from the "ads" object, or from the top level when it is absent. Any exception
	 * stops parsing and logs it, and the manager built so far is returned, never null.
	 */
	public static AdsManager fromJSON(final JSONObject json) {
		final AdsManager mgr = new AdsManager();
		
		try {
			JSONObject json_ads = json.optJSONObject(kJSON_ads);
			
			if (json_ads==null) json_ads = json;
			
			Iterator<String> it = json_ads.keys();
			
			while (it.hasNext()){
				String key = it.next();
				JSONArray json_adsArray = json_ads.getJSONArray(key);
				
				final int numAds =json_adsArray.length();
				
				for (int i = 0; i < numAds; i++){
					Ad ad = Ad.fromJSON(json_adsArray.getJSONObject(i));
					
					if ( ad != null ) mgr.registerAd(key, ad);
				}				
			}
			
			JSONArray json_deletedResources = json.optJSONArray(kJSON_deletedResources);
			
			if ( json_deletedResources != null ){
				int numOfDeletedResources = json_deletedResources.length();
				for (int i = 0; i < numOfDeletedResources; i++){
					ResourceFile resource = ResourceFile.fromJSON(json_deletedResources.getJSONObject(i));
					if ( resource != null ) mgr.markAdResourceForDeletion(resource, false);
				}
			}
		}catch (Throwable  e) {
			e.printStackTrace();
			if (RadioactiveApp.hasCrittercism)
				Crittercism.logHandledException(e);
		}
		
		return mgr;
	}
	
	@Override
	public String toString(){
		return toJSON().toString();
	}
	/**
	 * Writes the grouped ads and the queued resources under the keys that fromJSON reads back.
	 */
	public JSONObject toJSON() {
		JSONObject obj = JSONUtils.createJSONObject(this);
		
		try {
			obj.put(kJSON_ads, JSONUtils.toJSON(ads));
			obj.put(kJSON_deletedResources, JSONUtils.toJSON(deletedAssets.values()));
		} catch (JSONException e) {
			e.printStackTrace();
			
		}
		
		return obj;
	}
}
