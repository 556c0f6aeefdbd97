/*
 * Shows the help screen from the help layout and does nothing else.
 */
package se.telranex.webpagemonitor;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

public class Help2 extends ActionBarActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
	}
}
