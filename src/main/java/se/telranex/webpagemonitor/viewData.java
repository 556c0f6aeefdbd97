package se.telranex.webpagemonitor;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.TextView;

/**
 * Shows a page's latest downloaded data, the data before it and how much changed, from the saved
 * list at the position MainActivity passes.
 */
public class viewData extends ActionBarActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_data);
		Bundle extras = getIntent().getExtras();
		Node node = NodeIO.readNodeList(this).get(extras.getInt("position"));

		((TextView) findViewById(R.id.viewDataName)).setText(extras.getString("name"));
		((TextView) findViewById(R.id.viewDataChange)).setText(node.lastMatchNumber < 0
				? getString(R.string.view_data_no_change)
				: getString(R.string.view_data_change, Math.round(node.lastMatchNumber * 100) + " %"));
		((TextView) findViewById(R.id.viewDataNewTitle)).setText(getString(R.string.view_data_new,
				getString(extras.getBoolean("modeIsText") ? R.string.mode_text : R.string.mode_html)));
		((TextView) findViewById(R.id.viewDataNew)).setText(node.viewDataText);
		((TextView) findViewById(R.id.viewDataOld)).setText(node.viewDataTextOld);
	}
}
