/*
 * Parses the config's coupon array into Coupon objects and answers queries by type.
 * syncCouponManager refreshes the list in place, so existing references see the new coupons.
 */
package sg.vallavio.views.controllers.coupon;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The coupons of the app config ("coupons" array), by type.
 */
public class CouponManager {

	public static class Coupon {
		public final int type;
		public final String title;
		public final String text;
		public final String code;

		public Coupon(JSONObject json) {
			// Missing fields default to type 0 and empty strings.
			this.type = json.optInt("type", 0);
			this.title = json.optString("title", "");
			this.text = json.optString("text", "");
			this.code = json.optString("code", "");
		}
	}

	private final List<Coupon> coupons = new ArrayList<Coupon>();

	/** Never null: a null or empty array gives an empty manager. */
	public static CouponManager fromJSON(JSONArray array) {
		final CouponManager manager = new CouponManager();
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.optJSONObject(i);
				// Elements that are not objects are skipped, so list positions need not match
				// array indexes.
				if (json != null) manager.coupons.add(new Coupon(json));
			}
		}
		return manager;
	}

	public List<Coupon> getCoupons(int type) {
		// Each call builds a new list in config order; changing that list does not affect the
		// manager.
		final List<Coupon> result = new ArrayList<Coupon>();
		for (Coupon coupon : coupons) {
			if (coupon.type == type) result.add(coupon);
		}
		return result;
	}

	public boolean checkAvailable(int type) {
		return !getCoupons(type).isEmpty();
	}

	/** Takes over the coupons of a newer config; this instance stays the one its holders use. */
	public void syncCouponManager(CouponManager other) {
		if (other == this) return;
		// The whole list is replaced rather than merged, so coupons missing from the newer config
		// are dropped.
		coupons.clear();
		coupons.addAll(other.coupons);
	}
}
