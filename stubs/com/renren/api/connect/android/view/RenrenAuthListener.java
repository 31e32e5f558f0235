// Stand-in for the Renren SDK (com.renren): the sign-in/sharing service is not available here.
package com.renren.api.connect.android.view;

import android.os.Bundle;
import com.renren.api.connect.android.exception.RenrenAuthError;

public interface RenrenAuthListener
{
	void onComplete(Bundle values);
	void onRenrenAuthError(RenrenAuthError renrenAuthError);
	void onCancelLogin();
	void onCancelAuth(Bundle values);
}
