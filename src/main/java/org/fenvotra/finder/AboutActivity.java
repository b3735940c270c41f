package org.fenvotra.finder;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * Shows the app's name and the version handed in by the intent extra "version". Without that
 * extra the version line stays empty.
 */
public class AboutActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		((TextView)findViewById(R.id.about_app_name)).setText(R.string.app_name);

		String version = getIntent().getStringExtra("version");
		((TextView)findViewById(R.id.about_version)).setText(
				version != null ? getString(R.string.version_fmt, version) : "");
	}
}
