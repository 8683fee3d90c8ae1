/*
 * Shows the FAQ text, stored as an HTML string resource, in a scrollable text view with a button
 * that closes the screen.
 */
package name.markus.droesser.tapeatalkpro;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

public class FAQActivity extends Activity {

	public void onCreate(Bundle savedinstancestate){
		super.onCreate(savedinstancestate);
		setContentView(R.layout.faqlayout);
		
		TextView textview = (TextView)findViewById(R.id.faqtext);
		textview.setText(Html.fromHtml(getString(R.string.faqs)));
		// The movement method lets the TextView itself scroll long text.
		textview.setMovementMethod(new ScrollingMovementMethod());
		
		Button close = (Button)findViewById(R.id.faqclose);
		close.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				finish();
			}
		});
	}
}
