/*
 * The constructor reads gender and birthday once into fields. getAge parses the birthdate on every
 * call, and getAWSParamsFromFacebookProfile combines both values into a targeting string.
 */
package sg.vallavio.api;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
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

	public final JSONObject json;
	public int gender;
	// MM/dd/yyyy as Graph gives "birthday"; null when absent.
	public String birthdate;

	public SocialProfileFacebook(JSONObject _json) {
		this.json = _json;
		String g = this.json.optString("gender");
		// Any value other than exactly "male" or "female", including a missing one, gives
		// GENDER_OTHER.
		this.gender = "male".equals(g) ? GENDER_MALE : "female".equals(g) ? GENDER_FEMALE : GENDER_OTHER;
		// An absent key gives null. A present but empty value stays "", which getAge then fails to
		// parse and answers with -1.
		this.birthdate = this.json.optString("birthday", null);
	}

	/** Whole years since the birthdate, or -1 when it is missing or not MM/dd/yyyy. */
	public int getAge() {
		if (this.birthdate == null) return -1;

		Calendar birth = Calendar.getInstance();
		try {
			// The format is lenient by default, so an out-of-range month such as 13 rolls over
			// into the next year rather than failing. A value without a year, such as "03/14",
			// throws and gives -1.
			birth.setTime(new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH).parse(this.birthdate));
		} catch (ParseException e) {
			return -1;
		}
		Calendar now = Calendar.getInstance();

		// Example: birth month 6 day 15 and today month 6 day 14, with a year difference of 24,
		// gives 23, because the birthday has not come yet this year.
		int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
		if (now.get(Calendar.MONTH) < birth.get(Calendar.MONTH)
			|| (now.get(Calendar.MONTH) == birth.get(Calendar.MONTH) && now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
			age--;
		}
		return age;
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
		// An age of 0 is still written. A birthdate in the future gives a negative age, which is
		// left out.
		if (age >= 0) sb.append("age:").append(age).append(';');

		return sb.toString();
	}
}
