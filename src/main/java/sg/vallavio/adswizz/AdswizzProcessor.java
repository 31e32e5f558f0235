/*
 * Recognises ad markers in stream ICY metadata, pulls out the ad context, duration and insertion
 * type, then fetches image and text ad markup and publishes the filled result through
 * AudioCoreEventsManager. enableParsing must run first, because it sets the static base URL and
 * zone ids that every request URL is built from; until then parseIcyMeta returns false. The text
 * request is issued only after the image request returns 200. The result is published only when
 * the image markup is not the empty placeholder. processHttpResult separately pulls the image and
 * click-through URLs out of ad markup.
 */
package sg.vallavio.adswizz;

import android.os.Handler;
import android.util.Log;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import sg.vallavio.audio.AudioCoreEventsManager;
import sg.vallavio.utils.StringUtils;
import sg.vallavio.utils.http.HttpResponse;
import sg.vallavio.utils.http.HttpUtils;

public class AdswizzProcessor {

    public static final String IS_ADSWIZZ_KEY = "adw_ad";
    public static final String CONTEXT_KEY = "adswizzContext=";
    public static final String METADATA_KEY = "metadata=";
    public static final String DURATION_MILLISECONDS_KEY = "durationMilliseconds";
    public static final String INSERTION_TYPE_KEY = "insertionType";
    /**
     * Values are read from one character past this separator, so the leading quote is kept and
     * then stripped.
     */
    public static final String SEPARATOR = "='";

    private AdswizzProcessor() {
    }

    /**
     * Static state shared by all callers and set only by enableParsing.
     */
    private static String afrBaseUrl = null;

    /**
     * Zone ids stay -1 until enableParsing; as text they then show up as "-1" in request URLs.
     */
    private static int prerollZoneIdForImage = -1;
    private static int prerollZoneIdForText = -1;
    private static int midrollZoneIdForImage = -1;
    private static int midrollZoneIdForText = -1;

    /**
     * Nothing in the class resets this to false once enableParsing has run.
     */
    private static boolean enabled;

    public static void enableParsing(String baseUrl, int preRollZoneIdForImage, int midRollZoneIdForImage, int preRollZoneIdForText, int midRollZoneIdForText){
        afrBaseUrl = baseUrl;
        prerollZoneIdForImage = preRollZoneIdForImage;
        midrollZoneIdForImage = midRollZoneIdForImage;
        prerollZoneIdForText = preRollZoneIdForText;
        midrollZoneIdForText = midRollZoneIdForText;
        enabled = true;
    }

    /**
     * Returns true as soon as the metadata holds both markers, whatever the field parsing or later
     * requests do. The fetching and publishing happen in background callbacks, with mHandler
     * passed to each request.
     */
    public static boolean parseIcyMeta(String meta, final long listenerInstanceCode, final Handler mHandler){

        boolean adswizzParsedOk = false;

        if (!enabled) {
            Log.e("Adswizz", "ADSWIZZ NOT ENABLED");
            return adswizzParsedOk;
        }

        if (!meta.contains(IS_ADSWIZZ_KEY))
            return adswizzParsedOk;

        if (!meta.contains("adswizzContext")) {
            Log.e("Adswizz", "No AdswizzContext");
            return adswizzParsedOk;
        }

        adswizzParsedOk = true;

        int durationMilliseconds = -1;
        AdswizzParserResult.AdsWizzInsertionType insertionType = null;
        String adswizzContext = null;

        // For
        // "adw_ad='1';durationMilliseconds='15000';insertionType='preroll';metadata='adswizzContext=abc'",
        // this loop yields duration 15000, type preroll and context "abc".
        String[] adswizzMetaInfo = meta.split(";");
        for (String field : adswizzMetaInfo) {
            if(field.contains(METADATA_KEY)) {
                if(field.contains(CONTEXT_KEY)){
                    // With quotes removed, "metadata='adswizzContext=abc'" becomes
                    // "metadata=adswizzContext=abc", and the text after the last key is "abc".
                    String temp = field.replace("'", "");
                    int start = temp.lastIndexOf(CONTEXT_KEY) + CONTEXT_KEY.length();
                    int finish = temp.length();
                    adswizzContext = temp.substring(start, finish);
                } else {
                    // "metadata='comment=xyz'" becomes "xyz"; with no "=" left, indexOf gives -1,
                    // so the substring starts at 0 and keeps the whole string.
                    String temp = field.replace(METADATA_KEY, "").trim().replace("'", "").replace("\"", "").replace("comment=", "");
                    adswizzContext = temp.substring(temp.indexOf("=") + 1, temp.length());
                }
            }
            if(field.contains(DURATION_MILLISECONDS_KEY)){
                // If "='" is absent, indexOf returns -1, so the whole field is parsed, fails, and
                // the duration stays -1.
                String value = field.substring(field.indexOf(SEPARATOR) + 1,  field.length()).replace("'","");
                try{
                    durationMilliseconds = Integer.parseInt(value);
                }catch (NumberFormatException e){

                }
            }
            if(field.contains(INSERTION_TYPE_KEY)){
                String value = field.substring(field.indexOf(SEPARATOR) + 1,  field.length()).replace("'","");
                try {
                    // valueOf needs the exact constant name, such as "preroll"; an unknown or
                    // missing value leaves the type null, so the URLs get no zone id.
                    insertionType = AdswizzParserResult.AdsWizzInsertionType.valueOf(value);
                }
                catch (IllegalArgumentException e) { }
                catch (NullPointerException np) { }
            }
        }

        final AdswizzParserResult result = new AdswizzParserResult();
        try {
            result.setAdswizzContext(adswizzContext);
            result.setDurationMillis(durationMilliseconds);
            result.setInsertionType(insertionType);
            result.setAdType(AdswizzParserResult.adsWizzAdType.image);
            // An exception from a setter is only logged; the request below still goes out with
            // whatever fields were set.
            result.setAdsFullUrl(prepareUrl(insertionType, result.getAdswizzContext()));
        } catch (AdswizzParserException e) {
            e.printStackTrace();
        }

        // Rebuilds the same URL from the same inputs instead of reading back adsFullUrl.
        HttpUtils.GETInBackground(prepareUrl(insertionType,  result.getAdswizzContext()), false, new HttpUtils.ResultListener() {
            @Override
            public void onResult(HttpResponse httpResult) {
                // A non-200 image response drops the ad silently, and the text request is never
                // made.
                if (httpResult.status == 200) {
                    final String imageResponse = httpResult.contentToString();

                    //PROCESS ADS TEXT
                    HttpUtils.GETInBackground(prepareUrlForText(result.getInsertionType(),  result.getAdswizzContext()), false, new HttpUtils.ResultListener() {
                        @Override
                        public void onResult(HttpResponse httpResult) {
                            // A failed or empty text response only leaves adsText unset;
                            // publishing below still depends on the image markup alone.
                            if (httpResult.status == 200) {
                                String textResponse = httpResult.contentToString();
                                if(!StringUtils.IsNullOrEmpty(textResponse)){

                                    Document doc = Jsoup.parse(textResponse);
                                    if (doc != null){

                                        // Keeps the text between the body opening tag and the
                                        // first "<div", so "<body> Buy now <div>...</div></body>"
                                        // yields "Buy now".
                                        String htmlBody = doc.body().toString().trim();
                                        if (htmlBody.contains("<div")) {
                                            String endpartToRemove = htmlBody.substring(htmlBody.indexOf("<div"), htmlBody.length());
                                            String newString = htmlBody.replace(endpartToRemove, "");
                                            if (newString.contains(">")) {
                                                String frontPartToRemove = newString.substring(0, htmlBody.indexOf(">") + 1);
                                                String adsText = newString.replace(frontPartToRemove, "");
                                                if(!StringUtils.IsNullOrEmpty(adsText))
                                                    result.setAdsText(adsText.trim());
                                            }
                                        }
                                    }
                                }
                            }
                            // Runs whatever the text request returned, so image markup is the gate
                            // for publishing.
                            if(!adswizzHasEmptyImage(imageResponse)){
                                result.setRawAfrHtmlResponse(imageResponse);
                                AudioCoreEventsManager.updateAdsWizzAd(listenerInstanceCode, result);
                            }
                        }
                    },  mHandler);
                }
            }
        },  mHandler);

        return adswizzParsedOk;
    }

    /**
     * Returns true for null or empty markup, and for a body that holds only the placeholder div.
     * It also stays true when the body text does not start with "<body".
     */
    public static boolean adswizzHasEmptyImage(String afrResponse){
        boolean result = true;
        final String EMPTY_ADS_INDICATION_STRING = "<divid=\"awz_append\"></div>";
        if(!StringUtils.IsNullOrEmpty(afrResponse)){
            Document doc = Jsoup.parse(afrResponse);
            if (doc != null){
                Element bodyElement = doc.body();
                if(bodyElement != null){
                    String bodyElementString = bodyElement.toString();
                    if(bodyElementString != null){
                        if(bodyElementString.startsWith("<body")){
                            int indexOfEndTag = bodyElementString.indexOf(">") + 1;
                            String subStringBody = bodyElementString.substring(0, indexOfEndTag);
                            if(subStringBody != null){
                                // Removing every space merges "div id" into "divid", which is why
                                // the placeholder constant has no space. For example, "<body> <div
                                // id=\"awz_append\"></div> </body>" compares equal,
                                // case-insensitively.
                                String bodyElementsToCompare = bodyElementString.replace(subStringBody, "")
                                        .replace("</body>", "").trim()
                                        .replace(" ", "").replace("\n", "");
                                if(!bodyElementsToCompare.equalsIgnoreCase(EMPTY_ADS_INDICATION_STRING)){
                                    result = false;
                                } else {
                                    result = true;
                                }
                            }
                        }

                    }
                }

            }
        }

        return result;
    }

    /**
     * Splits the markup on spaces. For flash, the data= value is the image and the href= value is
     * the click-through. Otherwise, a src= without ".php" is the image, and a src= with ".php"
     * is requested only to record an impression.
     */
    public static void processHttpResult(String response, AdswizzParserResult result, final Handler mHandler) throws AdswizzParserException {
        String imgUrl = null;
        String clickthru = null;
        String keywordData = "data=";
        String keywordSrc = "src=";
        String[] info;

        if (response.contains("application/x-shockwave-flash")) {
            // Attributes must be separated by single spaces to be seen; if a key appears more than
            // once, the last match wins.
            info = response.split(" ");
            for (String s : info) {
                String temp = s.replace("\"", "");
                if (temp.startsWith(keywordData)) {
                    imgUrl = temp.replace(keywordData, "");
                } else if (temp.startsWith("href=")) {
                    clickthru = temp.replace("href=", "");
                }
            }
            result.setAdType(AdswizzParserResult.adsWizzAdType.flash);
        } else {
            info = response.split(" ");
            for (String s : info) {
                // Only single quotes are stripped here, so "src='banner.png'" gives "banner.png";
                // in the flash branch only double quotes are stripped.
                String temp = s.replace("'", "");
                if (temp.startsWith(keywordSrc) && !temp.contains(".php")) {
                    imgUrl = temp.replace(keywordSrc, "");
                } else if (temp.startsWith("href=")) {
                    clickthru = temp.replace("href=", "");
                }else if (temp.startsWith(keywordSrc) && temp.contains(".php")) {
                    final String impressionUrl = temp.replace(keywordSrc, "");
                    // Each ".php" src sends its own request whose response is not used; only a
                    // null response is logged.
                    HttpUtils.GETInBackground(impressionUrl, false, new HttpUtils.ResultListener() {
                        @Override
                        public void onResult(HttpResponse result) {
                            if(result == null)
                                Log.e("Adswizz", "Impression Url returns null");
                        }
                    }, mHandler);
                }
            }
            result.setAdType(AdswizzParserResult.adsWizzAdType.image);
        }

        // imgUrl stays null when no matching attribute is found; the click-through is URL-decoded
        // and set only when non-empty.
        result.setImageUrl(imgUrl);
        if (!StringUtils.IsNullOrEmpty(clickthru))
            result.setClickThroughUrl(StringUtils.URLDecode(clickthru));
    }



    /**
     * Gives afrBaseUrl + zone id + "&context=" + context. With preroll zone 12 and context "abc",
     * it ends in "12&context=abc". Without an insertion type there is no zone id.
     */
    public static String prepareUrl(AdswizzParserResult.AdsWizzInsertionType insertionType, String adswizzContext) {

        String paramZoneIdForImage = null;
        // With a null type, or a value other than preroll or midroll, the zone id is left empty.
        if (insertionType != null) switch (insertionType) {
            case preroll:
                paramZoneIdForImage = String.valueOf(prerollZoneIdForImage);
                break;
            case midroll:
                paramZoneIdForImage = String.valueOf(midrollZoneIdForImage);
                break;
        }

        return afrBaseUrl + StringUtils.EmptyIfNull(paramZoneIdForImage) +
                "&context=" + StringUtils.EmptyIfNull(adswizzContext);
    }

    /**
     * Same construction as prepareUrl, but with the text zone ids.
     */
    public static String prepareUrlForText(AdswizzParserResult.AdsWizzInsertionType insertionType, String adswizzContext) {

        String paramZoneIdForText = null;
        if (insertionType != null) switch (insertionType) {
            case preroll:
                paramZoneIdForText = String.valueOf(prerollZoneIdForText);
                break;
            case midroll:
                paramZoneIdForText = String.valueOf(midrollZoneIdForText);
                break;
        }

        return afrBaseUrl + StringUtils.EmptyIfNull(paramZoneIdForText) +
                "&context=" + StringUtils.EmptyIfNull(adswizzContext);
    }
}
