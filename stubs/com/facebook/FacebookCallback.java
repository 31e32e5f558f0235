// Stand-in for the Facebook Android SDK (com.facebook): the sign-in service is not available here.
package com.facebook;

public interface FacebookCallback<T>
{
	void onSuccess(T result);
	void onCancel();
	void onError(FacebookException error);
}
