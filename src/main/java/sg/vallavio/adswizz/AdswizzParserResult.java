/*
 * A mutable bean filled one field at a time through its setters. Only setAdsFullUrl checks its
 * input; every other setter stores the value as given. Being Serializable, it can be turned into
 * bytes and rebuilt from them.
 */
package sg.vallavio.adswizz;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

/** One AdsWizz ad taken from the stream metadata or a companion request; crosses AIDL as bytes. */
public class AdswizzParserResult implements Serializable {

	/**
	 * Serialized bytes are read back only by a class with this same value, so both sides must
	 * agree on it and on the field layout.
	 */
	private static final long serialVersionUID = 1L;

	public static enum AdsWizzInsertionType { preroll, midroll }

	public static enum adsWizzAdType { image, flash }

	private String adswizzContext;
	// -1 when unknown; 0 or less means the ad is not hidden automatically.
	private int durationMillis = -1;
	private AdsWizzInsertionType insertionType;
	private adsWizzAdType adType;
	private String adsFullUrl;
	private String adsText;
	private String rawAfrHtmlResponse;
	private String imageUrl;
	private String clickThroughUrl;

	public void setAdswizzContext(String _adswizzContext) {
		this.adswizzContext = _adswizzContext;
	}

	public String getAdswizzContext() {
		return this.adswizzContext;
	}

	public void setDurationMillis(int _durationMillis) {
		this.durationMillis = _durationMillis;
	}

	public int getDurationMillis() {
		return this.durationMillis;
	}

	public void setInsertionType(AdsWizzInsertionType _insertionType) {
		this.insertionType = _insertionType;
	}

	public AdsWizzInsertionType getInsertionType() {
		return this.insertionType;
	}

	public void setAdType(adsWizzAdType _adType) {
		this.adType = _adType;
	}

	/** The afr request URL; it must be an absolute URL. */
	public void setAdsFullUrl(String _adsFullUrl) throws AdswizzParserException {
		// The URL object is built only to validate the string. A string without a scheme, or with
		// one that java.net.URL does not know, throws MalformedURLException; the field then keeps
		// its previous value.
		try {
			new URL(_adsFullUrl);
		} catch (MalformedURLException e) {
			throw new AdswizzParserException("Invalid ad URL: " + _adsFullUrl, e);
		}
		this.adsFullUrl = _adsFullUrl;
	}

	public void setAdsText(String _adsText) {
		this.adsText = _adsText;
	}

	public String getAdsText() {
		return this.adsText;
	}

	public void setRawAfrHtmlResponse(String _rawAfrHtmlResponse) {
		this.rawAfrHtmlResponse = _rawAfrHtmlResponse;
	}

	public String getRawAfrHtmlResponse() {
		return this.rawAfrHtmlResponse;
	}

	public void setImageUrl(String _imageUrl) {
		this.imageUrl = _imageUrl;
	}

	public String getImageUrlString() {
		return this.imageUrl;
	}

	public void setClickThroughUrl(String _clickThroughUrl) {
		this.clickThroughUrl = _clickThroughUrl;
	}
}
