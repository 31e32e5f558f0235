/*
 * Builds an ampersand-joined ad-targeting query string for one station from stored preferences,
 * app and device details, and an optional social profile. Each optional value is appended only
 * when it is present and non-empty. User fields add gender, an ISO-formatted birthdate and an age
 * in whole years.
 */
package sg.vallavio.adswizz;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;

import sg.vallavio.api.SocialProfileFacebook;
import sg.vallavio.api.StationLanguage;
import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.app.common.RadioactivePrefs;
import sg.vallavio.service.RadioactiveService;
import sg.vallavio.utils.StringUtils;

public class AdswizzParams {

    /**
     * The result begins with "stationid=", with no leading "?" or "&", and every later pair is
     * prefixed with "&".
     */
    public static String getAdswizzParamsForVAST(String stationId, SocialProfileFacebook user) {

        StringBuilder params = new StringBuilder();

        params.append("stationid=").append(stationId);
        params.append("&companionads=true");

        // A missing or empty stored advertising id just leaves out the listenerid pair.
        String aaid = RadioactivePrefs.shared().getServicePrefs().getString(RadioactiveService.PREFS_KEY_AD_ID, null);
        if (!StringUtils.IsNullOrEmpty(aaid)){
            params.append("&listenerid=").append(StringUtils.URLEncode(aaid));
        }

        StationLanguage stationLanguage = new StationLanguage();
        JSONArray languages = stationLanguage.getStationLanguage(stationId);
        if(languages != null) {
            // The whole JSON array text is URL-encoded as a single lan value.
            params.append("&setLanguage=true&lan=").append(StringUtils.URLEncode(languages.toString()));
        }

        String playerTags = RadioactivePrefs.shared().getPlayerTags();
        if (!StringUtils.IsNullOrEmpty(playerTags)){
            // Tags are not URL-encoded, and every ":" becomes "=", so "genre:rock" is sent as
            // "&genre=rock".
            params.append("&").append(playerTags.replace(":", "="));
        }

        params.append("&aw_0_1st.stationid=").append(StringUtils.URLEncode(stationId));
        params.append("&playerid=").append(StringUtils.URLEncode(RadioactiveApp.shared.getAppName() + "_android"));
        params.append("&useragent=").append(StringUtils.URLEncode(System.getProperty("http.agent")));
        // Whole seconds since the epoch, so 1700000000123 ms becomes 1700000000.
        params.append("&aw_0_1st.ts=").append(System.currentTimeMillis() / 1000);

        // Coordinates are appended as stored, without URL-encoding; the empty default means the
        // pair is skipped.
        String lat = RadioactivePrefs.shared().getServicePrefs().getString("device.lat", "");
        if (!StringUtils.IsNullOrEmpty(lat)){
            params.append("&lat=").append(lat);
        }
        String lon = RadioactivePrefs.shared().getServicePrefs().getString("device.lon", "");
        if(!StringUtils.IsNullOrEmpty(lon)){
            params.append("&lon=").append(lon);
        }
        if (user != null) {
            // The raw gender value is sent here, while the aw_0_1st.gender pair below carries it
            // as a word.
            params.append("&gender=").append(user.gender);
            if (!StringUtils.IsNullOrEmpty(user.birthdate)){
                try {
                    // The birthdate must be MM/dd/yyyy, so "03/07/1990" is sent as "1990-03-07"; a
                    // parse failure drops only dob_iso.
                    Date date = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH).parse(user.birthdate);
                    String newBDFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(date);
                    params.append("&dob_iso=").append(newBDFormat);
                }catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            if (user.gender == SocialProfileFacebook.GENDER_MALE){
                params.append("&aw_0_1st.gender=").append("male");
            } else if(user.gender == SocialProfileFacebook.GENDER_FEMALE){
                params.append("&aw_0_1st.gender=").append("female");
            } else {
                params.append("&aw_0_1st.gender=").append("other");
            }

            if (!StringUtils.IsNullOrEmpty(user.birthdate)) {
                try {
                    org.joda.time.LocalDate birthdate =
                            org.joda.time.LocalDate.parse(user.birthdate,
                                    org.joda.time.format.DateTimeFormat.forPattern("MM/dd/yyyy"));
                    org.joda.time.LocalDate localnow = new org.joda.time.LocalDate();
                    // Counts complete years, so a birthday not yet reached this year gives one
                    // less than the plain difference of the years; any exception, including a bad
                    // format, omits only the age.
                    int age = org.joda.time.Years.yearsBetween(birthdate, localnow).getYears();
                    params.append("&aw_0_1st.age=").append(age);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return params.toString();
    }


}
