/*
 * Supplies fixed application settings to the XApplication base: legacy config on, mock config off,
 * gen1 as default station, fixed client id and app name, and fixed key strings for social,
 * analytics and crash-reporting services. Both the Twitter callback URL and the ads station list
 * are built from the StationId enum, so adding a constant changes both of them.
 */
package net.pelvonia.gen1;

import net.pelvonia.XApplication;

public class XApplicationGen1 extends XApplication {
    
	public enum StationId {
		gen1("gen1"),
		gen2("gen2"),		
		jak("jak")
		
		;
		
		public final String id;
		
		StationId(String _id) {
			id = _id;
		}
		
	};

	@Override public boolean useMockConfig() 	{return false;} 
	@Override public boolean useLegacyConfig()	{return true;} 

	@Override public String getDefaultStationId() 		{return StationId.gen1.id;}
	@Override public String getAppClientId() 		{return "pelvonia";}
	@Override public String getAppName()			{ return "gen1";}
	
	
	@Override public String getTwitterAPIKey() 		{return "YOUR_TWITTER_API_KEY"; }
	@Override public String getTwitterAPISecret() 	{return "YOUR_TWITTER_API_SECRET"; }
	@Override public String getTwitterCallbackUrl() 	{return "radioactive."+getDefaultStationId()+"://twitter";}
	
	@Override public String getFacebookAppId()		{return "YOUR_FACEBOOK_APP_ID";}
	@Override public String getFacebookAPIKey() 	{return "YOUR_FACEBOOK_API_KEY";}
	@Override public String getFacebookAPISecret()	{return "YOUR_FACEBOOK_API_SECRET";}
	
	@Override public String getGoogleAnalyticsKey() 	{return "YOUR_GOOGLE_ANALYTICS_KEY";}
	@Override public String getFlurryAPIKey() 		{return "YOUR_FLURRY_API_KEY";}

	@Override public String getCrittercismAppId() 		{return "YOUR_CRITTERCISM_APP_ID";}
	@Override public String getCrittercismApiSecret()	{return "YOUR_CRITTERCISM_API_SECRET";}
	@Override public String getCrittercismApiKey() 		{return "YOUR_CRITTERCISM_API_KEY";}

	/**
	 * Joins every StationId id in declaration order, with a comma before each one after the first
	 * and none trailing: "gen1,gen2,jak".
	 */
	@Override public String getAdsStations(){
		StringBuilder s = new StringBuilder();
		StationId[] all_stations = StationId.values();
		for (int i = 0; i < all_stations.length; i++){
			if (i>0) s.append(",");
			s.append(all_stations[i].id);
		}		
		return s.toString();
	}
    
}
