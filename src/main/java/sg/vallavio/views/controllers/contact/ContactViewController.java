/*
 * Shows a station's contact actions. The constructor finds the station's "contact" object in the
 * app config, reads one string per action and shows only the buttons whose value is present. A
 * click passes the stored value to IntentSupport, which opens the dialer, SMS, email or a URL.
 */
package sg.vallavio.views.controllers.contact;

import java.util.Iterator;

import org.json.JSONObject;

import android.view.View;

import sg.vallavio.app.common.IRadioactiveViewListener;
import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.app.common.RadioactivePrefs;
import sg.vallavio.audio.Station;
import sg.vallavio.utils.IntentSupport;
import sg.vallavio.views.controllers.title.TitleBar;
import sg.vallavio.views.controllers.title.TitleViewController;

/**
 * A station's contact screen: call, SMS, email and web buttons from the station's "contact" config
 * object. A button without a value is hidden; without a station all of them are.
 */
public class ContactViewController extends TitleViewController {

	protected final View btn_call, btn_sms, btn_email, btn_web;
	protected final String phone, sms, email, web;

	public ContactViewController(RadioactiveActivity _mainActivity, View _controllerView,
								 IRadioactiveViewListener _listener, TitleBar _title, Station _station) {
		super("contact", _mainActivity, _controllerView, _listener, _title);

		final JSONObject contact = (_station != null) ? getContactJSON(_station.id) : null;
		phone = optValue(contact, "phone");
		sms = optValue(contact, "sms");
		email = optValue(contact, "email");
		web = optValue(contact, "web");

		// The station label is cleared when there is no station.
		findTextViewByName("contact__lbl_station").setText(_station != null ? _station.name : "");

		btn_call = initButton("contact__btn_call", phone);
		btn_sms = initButton("contact__btn_sms", sms);
		btn_email = initButton("contact__btn_email", email);
		btn_web = initButton("contact__btn_web", web);
	}

	private View initButton(String viewName, String value) {
		final View button = findViewByName(viewName);
		button.setVisibility(value != null ? View.VISIBLE : View.GONE);
		// Every button gets the listener, including hidden ones, so onClick tells them apart by
		// comparing the view to each field.
		setOnClickListener(button);
		return button;
	}

	private static String optValue(JSONObject contact, String key) {
		if (contact == null) return null;
		// optString with a null fallback returns null for a missing key, which hides the button; a
		// key present with an empty string keeps the button visible.
		return contact.optString(key, null);
	}

	/** The "contact" object of the config station whose "id" is stationId, or null. */
	private static JSONObject getContactJSON(String stationId) {
		// Stations are matched by their "id" value, not by their key in the "stations" object, and
		// the first match wins.
		final JSONObject stations = RadioactivePrefs.shared().appConfig.optJSONObject("stations");
		for (Iterator<String> it = stations.keys(); it.hasNext(); ) {
			final JSONObject stationObj = stations.optJSONObject(it.next());
			// Entries that are not JSON objects are skipped.
			if (stationObj != null && stationId.equals(stationObj.optString("id")))
				return stationObj.optJSONObject("contact");
		}
		return null;
	}

	@Override
	public void onClick(View v) {
		if (v == btn_call) {
			IntentSupport.launchDialActivity(phone, mainActivity);
		} else if (v == btn_sms) {
			IntentSupport.launchSMSActivity(sms, mainActivity);
		} else if (v == btn_email) {
			IntentSupport.launchEmailActivity(email, mainActivity);
		} else if (v == btn_web) {
			IntentSupport.launchActivityFromUrl(web, mainActivity);
		} else {
			// Any other view is handled by the base class.
			super.onClick(v);
		}
	}
}
