/*
 * Shows an info screen whose homepage label is a clickable link built from two string resources,
 * and turns on the home-up button through ActivityHelper.
 */
package com.galrelin.common.ui.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.galrelin.common.ui.R;
import com.galrelin.common.util.ActivityHelper;

public class InfoActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);
		TextView tv = (TextView) findViewById(R.id.lbl_homepage_text);
		tv.setText(Html.fromHtml("<a href=\""+getString(R.string.app_homepage_link)+"\">" + getString(R.string.app_homepage_name) + "</a>"));
		// Without LinkMovementMethod the anchor would render but not respond to taps.
		tv.setMovementMethod(LinkMovementMethod.getInstance());
	    ActivityHelper.enableHomeUp(this);

	}

}
