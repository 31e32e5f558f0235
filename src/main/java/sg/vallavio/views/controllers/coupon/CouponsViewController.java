/*
 * Shows the coupons of one type in a ListView, one row per coupon with its title, text and code;
 * rows are inflated from "coupons_list_item" and reused.
 */
package sg.vallavio.views.controllers.coupon;

import java.util.List;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import sg.vallavio.app.common.IRadioactiveViewListener;
import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.views.controllers.title.TitleBar;
import sg.vallavio.views.controllers.title.TitleViewController;

/**
 * Lists the coupons of one type (title, text and the code to redeem).
 */
public class CouponsViewController extends TitleViewController {

	protected final List<CouponManager.Coupon> coupons;
	protected final ListView list_coupons;

	public CouponsViewController(RadioactiveActivity _mainActivity, View _controllerView,
								 IRadioactiveViewListener _listener, TitleBar _title, CouponManager couponMgr, int _couponType) {
		super("coupons", _mainActivity, _controllerView, _listener, _title);
		// getCoupons returns a fresh list, so coupons synced into the manager later are not shown
		// on this screen.
		this.coupons = couponMgr.getCoupons(_couponType);

		list_coupons = (ListView) findViewByName("coupons__list");
		list_coupons.setAdapter(new CouponsListAdapter());
	}

	private class CouponsListAdapter extends ArrayAdapter<CouponManager.Coupon> {

		CouponsListAdapter() {
			// Resource id 0 because getView inflates its own rows; the adapter reads the coupons
			// list itself.
			super(mainActivity, 0, coupons);
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			View row = convertView;
			// Inflated against the parent but not attached, so the row gets the list's layout
			// parameters and the ListView attaches it.
			if (row == null)
				row = LayoutInflater.from(mainActivity).inflate(RadioactiveApp.shared.getLayoutIdForName("coupons_list_item"), parent, false);

			final CouponManager.Coupon coupon = getItem(pos);
			setText(row, "coupon__lbl_title", coupon.title);
			setText(row, "coupon__lbl_text", coupon.text);
			// All three labels are rewritten, so a recycled row keeps no text from its previous
			// coupon.
			setText(row, "coupon__lbl_code", coupon.code);
			return row;
		}

		/**
		 * Looks the label up by resource name on every call.
		 */
		private void setText(View row, String viewName, String text) {
			((TextView) row.findViewById(RadioactiveApp.shared.getViewIdForName(viewName))).setText(text);
		}
	}
}
