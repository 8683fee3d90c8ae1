/*
 * Edits a recording's name in a small dialog and moves the file under that name into the recording
 * folder, optionally then offering it to a share chooser. onCreate splits a known ending off the
 * name and keeps it in a field. Confirming reattaches the ending, so the user only edits the base
 * name. A single onClick serves all three buttons and tells them apart by view.
 */
package name.markus.droesser.tapeatalkpro;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;

import name.markus.droesser.tapeatalk.RemoteRecordService;

public class RenameDialogActivity extends Activity implements OnClickListener {

	
	EditText textview;
	String filepath = null;
	/**
	 * Four-character ending (.wav, .3gp or .aac) split off the name; null for any other name, in
	 * which case the typed text is used as the full file name.
	 */
	String ending = null;
	
	
	public void onCreate(Bundle savedinstancestate){
		super.onCreate(savedinstancestate);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		filepath = bundle.getString("filepath");
		String filename = bundle.getString("filename");
		
		setContentView(R.layout.renamedialogactivity);
		getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		
		textview = (EditText)findViewById(R.id.editfilename);
		// strip the file ending from the shown name
		if ((filename.endsWith(".wav")) || (filename.endsWith(".3gp")) || (filename.endsWith(".aac"))){
			ending = filename.substring(filename.length()-4, filename.length());
			filename = filename.substring(0, filename.length()-4);
		}
		textview.setText(filename);
		setTitle(getString(R.string.renamedialogtitle));
		Button ok = (Button)findViewById(R.id.confirmrename);
		Button cancel = (Button)findViewById(R.id.cancelrename);
		ok.setOnClickListener(this);
		cancel.setOnClickListener(this);
		
		Button send = (Button)findViewById(R.id.confirmrenameandsend);
		send.setOnClickListener(this);
	}
		
		
	private String getSDCardDir(){
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
	

	public void onClick(View v){
		// The buttons are told apart by comparing the clicked view with each looked-up button.
		if (v.equals(findViewById(R.id.confirmrename))){
			File file = new File(filepath);
			
			// An empty name is ignored and the dialog stays open.
			if (textview.getText().toString().equals("") == false){
				File renameTo;
				if (ending == null){
					// The target is always placed in the recording folder, whatever folder the
					// source came from. The folder path ends with a separator.
					renameTo = new File(RemoteRecordService.getRecordingPath(getApplicationContext()) + textview.getText());
				} else {
					renameTo = new File(RemoteRecordService.getRecordingPath(getApplicationContext()) + textview.getText() + ending);
				}
				
				// If the file is not writable or the rename fails, the dialog stays open.
				if (file.canWrite() == true && file.renameTo(renameTo)){
					setResult(0);
					finish();
				}
			}
		} else if (v.equals(findViewById(R.id.confirmrenameandsend))){
			File file = new File(filepath);
			
			if (textview.getText().toString().equals("") == false){
				File renameTo;
				if (ending == null){
					renameTo = new File(RemoteRecordService.getRecordingPath(getApplicationContext()) + textview.getText());
				} else {
					renameTo = new File(RemoteRecordService.getRecordingPath(getApplicationContext()) + textview.getText() + ending);
				}
				
				if (file.canWrite() == true && file.renameTo(renameTo)){
					setResult(0);
					
					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					// The MIME type follows the ending; anything not .3gp or .aac, including no
					// ending, is sent as WAV.
					sendIntent.setType(".3gp".equals(ending) ? "audio/3gpp" : ".aac".equals(ending) ? "audio/aac" : "audio/x-wav");
					sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.mail_subject));
					// The stream is a file URI for the renamed file inside the recording folder;
					// local_file1 carries the same path without the scheme.
					sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+RemoteRecordService.getRecordingPath(getApplicationContext()) + renameTo.getName()));
					sendIntent.putExtra("local_file1", Uri.parse("file://"+RemoteRecordService.getRecordingPath(getApplicationContext()) + renameTo.getName()).getPath());
					sendIntent.putExtra("command_type", "upload");
					// own predefined settings
					final SharedPreferences prefs = getSharedPreferences("_prefs", MODE_MULTI_PROCESS);
					if (prefs.getBoolean("usepredefmailinfo", false) == true){
						// Recipients are stored as one comma-separated string; these values
						// replace the default subject set above.
						String[] recipients = prefs.getString("predefmailinfo_recipient", "").split(",");
						sendIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
						sendIntent.putExtra(Intent.EXTRA_SUBJECT, prefs.getString("predefmailinfo_subject", ""));
						sendIntent.putExtra(Intent.EXTRA_TEXT, prefs.getString("predefmailinfo_text", ""));
					}
					startActivity(Intent.createChooser(sendIntent, getString(R.string.mail_choose_program)));
					
					finish();
				}
			}
		} else if (v.equals(findViewById(R.id.cancelrename))){
			setResult(0);
			finish();
		}
	}
}
