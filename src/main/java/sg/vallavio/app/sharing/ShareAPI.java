/*
 * Names the networks that SharedItem.getShareStatus picks a status text for.
 */
package sg.vallavio.app.sharing;

public enum ShareAPI {
	FACEBOOK,
	TWITTER,
	RENREN
}
