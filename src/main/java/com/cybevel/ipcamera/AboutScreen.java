/*
 * Shows the app version, the usage time and the chosen interface language, and lets the user
 * change that language or open the rating and web pages. The choice is kept under "lang" in the
 * "settings" preferences as one of languageCodes, whose entries line up by index with
 * languageNames. A pick from the menu dialog built in onClick arrives in onMenuItemSelected, which
 * saves the code, applies it and rebuilds the screen through refreshInfo.
 */
package com.cybevel.ipcamera;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.cybevel.ipcamera.ui.AppUtils;
import com.cybevel.ipcamera.ui.MenuDialog;
import com.cybevel.ipcamera.ui.StubMenuItem;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class AboutScreen extends UsageTrackingActivity implements MenuDialog.MenuItemListener{
	/**
	 * Display names shown in the language menu; languageNames[i] must name the same language as
	 * languageCodes[i].
	 */
	final static String [] languageNames = new String [] {
		"English",
		"\u202a\u65e5\u672c\u8a9e\u202c",
		"\u202a\u7b80\u4f53\u4e2d\u6587\u202c",
		"\u202a\u202a\u7e41\u9ad4\u4e2d\u6587\u202c",
		"Deutsch",
    "Italiano",
    "espa\u00f1ol"
	};

	final static String [] languageCodes = new String [] {
		"en",
		"ja",
		"zh_CN",
		"zh_TW",
		"de_DE",
    "it-IT",
    "es_ES"
	};

	/**
	 * Inflates the layout anew on each call, so after a language change the rebuilt views take the
	 * current resources; a saved code not found in languageCodes leaves the selector with its
	 * layout text.
	 */
	public void refreshInfo() {
		try
		{
			setContentView(R.layout.about_screen);

			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String version = pInfo.versionName;

			TextView versionName = (TextView) findViewById(R.id.about_version);
			versionName.setText("v " + version);
			
			TextView usage = (TextView) findViewById(R.id.usage);
			usage.setText(MessageFormat.format("Usage Time: {0}", formatUsageTime()));

			SharedPreferences sp = getSharedPreferences("settings", MODE_PRIVATE);

			final String savedLang = sp.getString("lang", null);
			if(savedLang != null) {
				final TextView langSelector = (TextView) findViewById(R.id.lang_sel);
				int i=0;
				for (String l : languageCodes) {
					if (savedLang.equals(l)) {
						langSelector.setText(languageNames[i]);
						break;
					}
					i++;
				}
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			DebugLog.log(e.getMessage());
		}
	}
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		refreshInfo();
	}

	@Override
	public boolean onMenuItemSelected(MenuItem item) {
		// Subtracting one maps item id 1 to languageCodes[0]; id 0, or any id past the array,
		// stores null so no language stays saved.
		int position = item.getItemId() - 1;
		SharedPreferences sp = getSharedPreferences("settings", MODE_PRIVATE);

		final TextView langSelector = (TextView) findViewById(R.id.lang_sel);
		langSelector.setText(item.getTitle());
		if (position >= 0 && position < languageCodes.length) {
			sp.edit().putString("lang", languageCodes[position]).commit();
		} else {
			sp.edit().putString("lang", null).commit();
		}
		
		// The screen is rebuilt and RESULT_OK returned to the launching screen only when the
		// language is applied.
		if (AppUtils.applySavedLanguage(this)) {
			refreshInfo();
			setResult(RESULT_OK);
		}
		
		return false;
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.about_rate:
			openRatingPage();
			return;
		case R.id.about_tested_camera:
			// A failure to start a viewer, such as no app handling the link, is swallowed and the
			// screen stays as it is.
			try{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://www.ipcam-support.example/page/IP-CAM-Controller.aspx"));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
			catch (Exception e){
			}
			return;
		case R.id.about_contact_support:
			try{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://www.ipcam-support.example/page/Contact-Support.aspx"));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
			catch (Exception e){
			}
			return;
		case R.id.lang_sel:
			List<MenuItem> items = new ArrayList<MenuItem>();
			items.add(new StubMenuItem(getResources(), 0, 0, 0, R.string.def));
			for (String l : languageNames) {
				// The default entry comes first, so items.size() is 1 for the first name, 2 for
				// the second, and so on.
				items.add(new StubMenuItem(getResources(), 0, items.size(), 0, l));
			}
			int xy[] = new int[2];
			v.getLocationInWindow(xy);
			MenuDialog.show(this, items, xy[1], xy[0]);
			return;
		}
	}

}
