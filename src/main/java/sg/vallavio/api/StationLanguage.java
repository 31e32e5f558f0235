/*
 * Maps station ids to single-entry JSON arrays of language codes, built afresh in each instance's
 * constructor and read through getStationLanguage.
 */
package sg.vallavio.api;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * Hard-coded language codes per station id, used to translate station names.
 */
public class StationLanguage {

  /**
   * An instance field, so each new StationLanguage builds its own map. Keys are exact,
   * case-sensitive station ids, and each value array holds one language code.
   */
  private Map<String, JSONArray> stationLanguageMap = new HashMap<>();

  /**
   * Private, so the codes are reachable only as strings; the values are two-letter ISO 639-1
   * language codes.
   */
  private enum LanguageTag {
    EN("en"), // English
    ZH("zh"), // Chinese
    MS("ms"), // Malay
    ID("id"), // Indonesian
    TA("ta") // Tamil
    ;

    /**
     * Set once by the constructor and never changed afterwards.
     */
    private String languageString;

    LanguageTag(String languageString) {
      this.languageString = languageString;
    }

    public String getLanguageString() {
      return languageString;
    }
  }
  /**
   * Every entry gets a new JSONArray with one element, so no two stations share an array instance
   * and changing one leaves the others alone. Stations may share a code: hitz, mix and lite all
   * resolve to en.
   */
  public StationLanguage() {

    stationLanguageMap.put("hitz", new JSONArray().put(LanguageTag.EN.getLanguageString()));
    stationLanguageMap.put("raaga", new JSONArray().put(LanguageTag.TA.getLanguageString()));
    stationLanguageMap.put("myfm", new JSONArray().put(LanguageTag.ZH.getLanguageString()));
    stationLanguageMap.put("amp-melody", new JSONArray().put(LanguageTag.ZH.getLanguageString()));
    stationLanguageMap.put("era", new JSONArray().put(LanguageTag.MS.getLanguageString()));
    stationLanguageMap.put("mix", new JSONArray().put(LanguageTag.EN.getLanguageString()));
    stationLanguageMap.put("lite", new JSONArray().put(LanguageTag.EN.getLanguageString()));
    stationLanguageMap.put("sinar", new JSONArray().put(LanguageTag.MS.getLanguageString()));
    stationLanguageMap.put("gegar", new JSONArray().put(LanguageTag.MS.getLanguageString()));
    stationLanguageMap.put("amp-arena", new JSONArray().put(LanguageTag.MS.getLanguageString()));
    // The prambors ids carry en while the female and delta groups carry id, so the masima- prefix
    // alone does not decide the language.
    stationLanguageMap.put("masima-pramborsbandung", new JSONArray().put(LanguageTag.EN.getLanguageString()));
    stationLanguageMap.put("masima-pramborsjakarta", new JSONArray().put(LanguageTag.EN.getLanguageString()));
    stationLanguageMap.put("masima-pramborsmakassar", new JSONArray().put(LanguageTag.EN.getLanguageString()));
    stationLanguageMap.put("masima-pramborsmedan", new JSONArray().put(LanguageTag.EN.getLanguageString()));
    stationLanguageMap.put("masima-pramborssemarang", new JSONArray().put(LanguageTag.EN.getLanguageString()));
    stationLanguageMap.put("masima-pramborssolo", new JSONArray().put(LanguageTag.EN.getLanguageString()));
    stationLanguageMap.put("masima-pramborssurabaya", new JSONArray().put(LanguageTag.EN.getLanguageString()));
    stationLanguageMap.put("masima-pramborsyogya", new JSONArray().put(LanguageTag.EN.getLanguageString()));
    stationLanguageMap.put("masima-femalearisan", new JSONArray().put(LanguageTag.ID.getLanguageString()));
    stationLanguageMap.put("masima-femaleclubweekend", new JSONArray().put(LanguageTag.ID.getLanguageString()));
    stationLanguageMap.put("masima-femaledigiclub", new JSONArray().put(LanguageTag.ID.getLanguageString()));
    stationLanguageMap.put("masima-femalefoodforfun", new JSONArray().put(LanguageTag.ID.getLanguageString()));
    stationLanguageMap.put("masima-femaleklubdongeng", new JSONArray().put(LanguageTag.ID.getLanguageString()));
    stationLanguageMap.put("masima-femalemoneyandbiz", new JSONArray().put(LanguageTag.ID.getLanguageString()));
    stationLanguageMap.put("masima-femaleparentingclub", new JSONArray().put(LanguageTag.ID.getLanguageString()));
    stationLanguageMap.put("masima-femaleradio", new JSONArray().put(LanguageTag.ID.getLanguageString()));
    stationLanguageMap.put("masima-deltabandung", new JSONArray().put(LanguageTag.ID.getLanguageString()));
    stationLanguageMap.put("masima-deltajakarta", new JSONArray().put(LanguageTag.ID.getLanguageString()));
    stationLanguageMap.put("masima-deltamakassar", new JSONArray().put(LanguageTag.ID.getLanguageString()));
    stationLanguageMap.put("masima-deltamanado", new JSONArray().put(LanguageTag.ID.getLanguageString()));
    stationLanguageMap.put("masima-deltamedan", new JSONArray().put(LanguageTag.ID.getLanguageString()));
    stationLanguageMap.put("masima-deltasemarang", new JSONArray().put(LanguageTag.ID.getLanguageString()));
    stationLanguageMap.put("masima-deltasurabaya", new JSONArray().put(LanguageTag.ID.getLanguageString()));
    stationLanguageMap.put("masima-deltayogya", new JSONArray().put(LanguageTag.ID.getLanguageString()));
    stationLanguageMap.put("gen1", new JSONArray().put(LanguageTag.ID.getLanguageString()));
    stationLanguageMap.put("gen2", new JSONArray().put(LanguageTag.ID.getLanguageString()));
    stationLanguageMap.put("jak", new JSONArray().put(LanguageTag.ID.getLanguageString()));

    // Further groups follow the same one-code pattern. Adding a station takes one put call with
    // its id and a tag.
    stationLanguageMap.put("pelvonia-dangdut", new JSONArray().put(LanguageTag.ID.getLanguageString()));

    stationLanguageMap.put("sph-kiss92", new JSONArray().put(LanguageTag.EN.getLanguageString()));
    stationLanguageMap.put("913fm", new JSONArray().put(LanguageTag.EN.getLanguageString()));
    stationLanguageMap.put("1003fm", new JSONArray().put(LanguageTag.ZH.getLanguageString()));

    stationLanguageMap.put("starrfm-redfm", new JSONArray().put(LanguageTag.EN.getLanguageString()));
    stationLanguageMap.put("starrfm-capital", new JSONArray().put(LanguageTag.EN.getLanguageString()));
    stationLanguageMap.put("starrfm-suria", new JSONArray().put(LanguageTag.MS.getLanguageString()));
    stationLanguageMap.put("starrfm-988", new JSONArray().put(LanguageTag.ZH.getLanguageString()));
  }

  /**
   * Get correct station language as JSONArray or return null
   *
   */
  public JSONArray getStationLanguage(String stationId) {
    // Returns the stored array itself, not a copy, so a caller that adds to it changes what later
    // calls on this instance return. Unknown ids and null give null, because
    // HashMap.containsKey(null) is false when no null key was put. An entry stored with an empty
    // array would also give null. Example: "era" returns ["ms"], while "ERA" returns null.
    return (stationLanguageMap.containsKey(stationId) && stationLanguageMap.get(stationId).length() > 0) ? stationLanguageMap.get(stationId) : null;
  }
}
