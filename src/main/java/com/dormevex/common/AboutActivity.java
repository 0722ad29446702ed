/*
 * Shows the about screen and fills its version text view with the app name, " v" and the installed
 * package's version name from the package manager.
 */
package com.dormevex.common;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.dormevex.johngba.R;

public class AboutActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		
		PackageInfo packInfo;
		try{
			packInfo = getPackageManager().getPackageInfo(getPackageName(),0);
		}catch( PackageManager.NameNotFoundException e ){
			// If the app's own package can't be found, the layout stays as inflated and no version
			// text is set.
			return;
		}
		TextView textView = (TextView)findViewById(R.id.textView_version);
		textView.setText(getString(R.string.app_name) + " v" + packInfo.versionName);
	}
}
