/*
 * Starts Android activities for phone, SMS, email and web links, returning true when an activity
 * was started and false when the device has no phone, no app handles the intent, or the url is not
 * one it recognises. launchSpecialActivityFromUrl routes a url by its scheme to the matching
 * launcher; the email path parses a mailto url and ends in the array-based launchEmailActivity.
 */
package sg.vallavio.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.util.Log;

import com.crittercism.app.Crittercism;

import sg.vallavio.app.common.RadioactiveApp;

public final class IntentSupport {

	// ********************************************************************************
	//                        	     Intent support (Phone, Email, Web)
	// ********************************************************************************

	public static boolean launchSpecialActivityFromUrl(String url, Context c) {
		// Only these schemes and youtube.com links are handled here, and false tells the caller
		// the url was not taken, for example a plain web page. The tel: and sms: prefixes are
		// stripped and the number trimmed before launching.
		if (url.startsWith("tel:")) {
			return IntentSupport.launchDialActivity(url.substring("tel:".length()).trim(), c);
		} else if (url.startsWith("sms:")) {
			return IntentSupport.launchSMSActivity(url.substring("sms:".length()).trim(), c);
		} else if (url.startsWith("mailto")) {
			return IntentSupport.launchEmailActivity(url, c);
		} else if (url.contains("youtube.com")) {
			return IntentSupport.launchActivityFromUrl(url, c);
		}
		return false;
	}

	public static boolean launchActivityFromUrl(String url, Context c) {
		boolean result = true;
		try {
			// The url is passed through prepareUrl before viewing; a missing handler is logged
			// and, when enabled, reported to Crittercism.
			c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(RadioactiveApp.shared.prepareUrl(url))));
		} catch (ActivityNotFoundException e) {
			if (RadioactiveApp.hasCrittercism) {
				Crittercism.logHandledException(e);
			}
			Log.w(RadioactiveApp.LOG_TAG, e.getMessage());
			result = false;
		}
		return result;
	}

	public static boolean launchDialActivity(String phoneNumber, Context c) {
		if (RadioactiveApp.hasPhone) {
			try {
				// ACTION_DIAL opens the dialer with the number filled in but does not call; the
				// number is encoded so characters such as + or # survive inside the tel: uri.
				c.startActivity(new Intent(Intent.ACTION_DIAL,
						Uri.parse(String.format("tel:%s", Uri.encode(phoneNumber)))));
				return true;
			} catch (ActivityNotFoundException e) {
				Log.w(RadioactiveApp.LOG_TAG, e.getMessage());
			}
		}
		return false;
	}

	public static boolean launchCallActivity(String phoneNumber, Context c) {
		if (RadioactiveApp.hasPhone) {
			try {
				// ACTION_CALL places the call directly, which Android allows only with the call
				// permission.
				c.startActivity(new Intent(Intent.ACTION_CALL,
						Uri.parse(String.format("tel:%s", Uri.encode(phoneNumber)))));
				return true;
			} catch (ActivityNotFoundException e) {
				Log.w(RadioactiveApp.LOG_TAG, e.getMessage());
			}
		}
		return false;
	}

	public static boolean launchSMSActivity(String _phoneNumber, Context c) {
		boolean result = false;
		String phoneNumber = _phoneNumber;
		if (!StringUtils.IsNullOrEmpty(phoneNumber) && RadioactiveApp.hasPhone) {
			// Also accepts a number that still carries the sms: prefix.
			if (phoneNumber.startsWith("sms:")) {
				phoneNumber = phoneNumber.substring("sms:".length()).trim();
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("sms:" + phoneNumber));
			try {
				c.startActivity(intent);
				result = true;
			} catch (ActivityNotFoundException e) {
				Log.w(RadioactiveApp.LOG_TAG, e.getMessage());
			}
		}
		return result;
	}

	public static boolean launchEmailActivity(String _mailtoUrl, Context c) {
		String mailtoUrl = _mailtoUrl;
		if (!mailtoUrl.startsWith("mailto:")) {
			// Adds the scheme so MailTo.parse accepts a bare address.
			mailtoUrl = "mailto:" + _mailtoUrl;
		}
		MailTo mt = MailTo.parse(mailtoUrl);
		return IntentSupport.launchEmailActivity(mt.getTo(), mt.getCc(), mt.getSubject(), mt.getBody(), c);
	}

	public static boolean launchEmailActivity(String to, String cc, String subject, String body, Context c) {
		boolean result = true;
		try {
			result = launchEmailActivity(new String[] { to }, cc, subject, body, c);
		} catch (ActivityNotFoundException e) {
			Log.w(RadioactiveApp.LOG_TAG, e.getMessage());
			result = false;
		}
		return result;
	}

	public static boolean launchEmailActivity(String[] to, String cc, String subject, String body, Context c) {
		final Intent intent = new Intent(Intent.ACTION_SEND);
		// Extras are added only when present; cc is wrapped in an array because EXTRA_CC expects
		// one.
		if (to != null && to.length > 0) {
			intent.putExtra(Intent.EXTRA_EMAIL, to);
		}
		if (body != null) {
			intent.putExtra(Intent.EXTRA_TEXT, body);
		}
		if (subject != null) {
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		}
		if (cc != null) {
			intent.putExtra(Intent.EXTRA_CC, new String[] { cc });
		}
		// The message/rfc822 type limits the choice to apps that send email.
		intent.setType("message/rfc822");
		boolean result = false;
		try {
			c.startActivity(intent);
			result = true;
		} catch (ActivityNotFoundException e) {
			Log.w(RadioactiveApp.LOG_TAG, e.getMessage());
			result = false;
		}
		return result;
	}

	// ********************************************************************************
}
