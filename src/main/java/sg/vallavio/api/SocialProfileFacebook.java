package sg.vallavio.api;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * A Facebook Graph "me" profile. json is the object it was built from, which is also the form it
 * is stored in.
 */
public class SocialProfileFacebook {

	public static final int GENDER_OTHER	= 0;
	public static final int GENDER_MALE		= 1;
	public static final int GENDER_FEMALE	= 2;

	public static final String BIRTHDATE_FORMAT = "MM/dd/yyyy";

	public final JSONObject json;
	public int gender;
	// MM/dd/yyyy as Graph gives "birthday"; null when absent.
	public String birthdate;

	public SocialProfileFacebook(JSONObject _json) {
		this.json = (_json != null) ? _json : new JSONObject();
		this.gender = ParseGender(this.json.opt("gender"));
		this.birthdate = this.json.isNull("birthday") ? null : this.json.optString("birthday", null);
		if (this.birthdate != null && this.birthdate.trim().length() == 0) this.birthdate = null;
	}

	/** "male" or 1 gives GENDER_MALE, "female" or 2 GENDER_FEMALE, anything else GENDER_OTHER. */
	public static int ParseGender(Object value) {
		if (value instanceof Number) {
			int i = ((Number) value).intValue();
			return (i == GENDER_MALE || i == GENDER_FEMALE) ? i : GENDER_OTHER;
		}
		if (value instanceof String) {
			String s = ((String) value).trim();
			if ("male".equalsIgnoreCase(s) || "1".equals(s)) return GENDER_MALE;
			if ("female".equalsIgnoreCase(s) || "2".equals(s)) return GENDER_FEMALE;
		}
		return GENDER_OTHER;
	}

	/** Whole years since the birthdate, or -1 when it is missing, not MM/dd/yyyy, or in the future. */
	public int getAge() {
		if (this.birthdate == null) return -1;

		SimpleDateFormat format = new SimpleDateFormat(BIRTHDATE_FORMAT, Locale.ENGLISH);
		format.setLenient(false);
		Date date;
		try {
			date = format.parse(this.birthdate.trim());
		} catch (ParseException e) {
			return -1;
		}

		Calendar birth = Calendar.getInstance();
		birth.setTime(date);
		Calendar now = Calendar.getInstance();

		int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
		if (now.get(Calendar.MONTH) < birth.get(Calendar.MONTH)
			|| (now.get(Calendar.MONTH) == birth.get(Calendar.MONTH) && now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
			age--;
		}
		return (age < 0) ? -1 : age;
	}

	/**
	 * AdsWizz targeting pairs, each "key:value;": "gender:m;" or "gender:f;" and "age:<years>;",
	 * only those that are known. "" when neither is.
	 */
	public String getAWSParamsFromFacebookProfile() {
		StringBuilder sb = new StringBuilder();

		if (this.gender == GENDER_MALE) sb.append("gender:m;");
		else if (this.gender == GENDER_FEMALE) sb.append("gender:f;");

		int age = getAge();
		if (age >= 0) sb.append("age:").append(age).append(';');

		return sb.toString();
	}
}
