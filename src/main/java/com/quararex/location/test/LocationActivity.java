/*
 * Inflates the booklist layout and attaches a listener object to each of seven buttons, passing
 * this activity into every listener. The bookshelf radio button gets a LocateListener, whose
 * location callback reaches back to this activity through that listener.
 */
package com.quararex.location.test;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;

import com.quarerex.activity.R;

public class LocationActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.booklist);
		Button btn;
		// Each lookup is cast to Button, so every id here must resolve to a Button in booklist, or
		// onCreate fails with a cast or null error.
		btn = (Button) findViewById(R.id.btn_library);
		btn.setOnClickListener(new ButtonOneListener(this));

		btn = (Button) findViewById(R.id.radio_bookshelf);
		btn.setOnClickListener(new LocateListener(this));

		btn = (Button) findViewById(R.id.radio_spokesman);
		btn.setOnClickListener(new ButtonThreeListener(this));

		btn = (Button) findViewById(R.id.radio_setup);
		btn.setOnClickListener(new ButtonFourListener(this));

		btn = (Button) findViewById(R.id.button_rate_and_review);
		btn.setOnClickListener(new ButtonFiveListener(this));

		btn = (Button) findViewById(R.id.button_help_and_feedback);
		btn.setOnClickListener(new ButtonSixListener(this));

		btn = (Button) findViewById(R.id.button_upgrade);
		btn.setOnClickListener(new ButtonSevenListener(this));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
