/*
 * Builds the Facebook login screen around two image buttons. The constructor finds both buttons
 * and themes them through the activity's ThemesManager. The getters then hand the buttons to
 * outside code so it can attach its own handlers. The login button takes its themed drawable as
 * its background, while the cancel button takes it as its foreground image.
 */
package views.facebook;

import android.view.View;
import android.widget.ImageButton;

import net.pelvonia.R;

import sg.vallavio.app.common.IRadioactiveViewListener;
import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.app.common.RadioactiveViewController;
import sg.vallavio.themes.ThemesManager;

public class FacebookLoginViewController extends RadioactiveViewController {
	
	private final ImageButton btn_login;
	private final ImageButton btn_cancel;
	
    public FacebookLoginViewController(RadioactiveActivity _mainActivity, View _controllerView,  IRadioactiveViewListener _listener) {
    	super("facebookLogin", _mainActivity, _controllerView, _listener);
    	
    	btn_login = (ImageButton )findViewById(R.id.facebook_login__btn_login);
    	btn_cancel = findImageButtonByName("facebook_login__btn_cancel");
    	// applyTheme dereferences both button fields, so it can only run after both have been
    	// assigned.
    	applyTheme();
    }
    
    
    @Override
    public void applyTheme() {
    	super.applyTheme();
    	
    	ThemesManager theme = mainActivity.themesManager;
    	btn_login.setBackgroundDrawable(theme.getButtonDrawable("login__btn_facebook"));
    	btn_cancel.setImageDrawable(theme.getButtonDrawable("login__btn_doitlater"));
    }
    
    
    public ImageButton getCancelButton() {
    	return btn_cancel;
    }
    
    public ImageButton getLoginButton() {
    	return btn_login;
    }
}
