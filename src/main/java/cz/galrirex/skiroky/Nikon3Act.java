/*
 * Collects the entrant's name, email, birth year and consent to the rules, checks them, and starts
 * the contest upload through MainActivity with the photo list held in Nikon2Act.
 */
package cz.galrirex.skiroky;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Calendar;

public class Nikon3Act  extends TopActivity implements IDebugSwitch {

	EditText name;
	EditText mail;
	EditText year;
	CheckBox check;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_nikon3);
		ImageView iw = (ImageView) findViewById(R.id.nikon02_img);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) iw.getLayoutParams();
		lp.height = (int)(MainActivity.displayShorterSide * 0.4546875f);
		iw.setLayoutParams(lp);
		name = (EditText) findViewById(R.id.nikon_jmeno);
		mail = (EditText) findViewById(R.id.nikon_mail);
		year = (EditText) findViewById(R.id.nikon_year);
		check = (CheckBox) findViewById(R.id.nikoncheck);
	}

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    return false;
  }
  
  public void onClickHelp(View w) {
    startActivity(new Intent(this, HelpAct.class).setAction("nikon_info.html"));
  }
  
  /**
   * Checks run in order, and only the first failing one is shown as a toast. Name, email and year
   * each need at least four characters after trimming. A year that does not parse leaves yearn at
   * 0, which is reported as a format error.
   */
  public void onClickSend(View w) {
	boolean okName = notEmpty(name.getText(), 4);
	boolean okMail = notEmpty(mail.getText(), 4);
	boolean okYear = notEmpty(year.getText(), 4);
	int yearn = 0;
	if (okYear) {
		try {
			yearn = Integer.parseInt(year.getText().toString());
		} catch (Exception e) {
		}
	}
	// The email only has to contain an "@" and a "." somewhere.
	boolean corrMail = mail.getText().toString().contains("@") && mail.getText().toString().contains(".");
	if (!okName) warn("Vyplňte prosím své jméno");
	else if (!okMail) warn("Vyplňte prosím svůj email");
	else if (!corrMail) warn("Vyplňte prosím email ve správném tvaru");
	else if (yearn == 0) warn("Vyplňte prosím rok narození ve formátu RRRR");
	else if (!check.isChecked()) warn("Zaškrtněte prosím souhlas s pravidly soutěže");
	else {
		int curYear = Calendar.getInstance().get(Calendar.YEAR);
		// A birth year equal to or later than the current calendar year is rejected.
		if (yearn >= curYear) warn("Chybný rok narození: "+yearn);
		else {
			// A new upload starts only when none is running. The trimmed fields and Nikon2Act's
			// static photo list go to startUploadNikon.
			if (!MainActivity.instance.uploadInProgress  ()) {
				warn("Probíhá registrace...");
				MainActivity.instance.startUploadNikon(name.getText().toString().trim(), 
					mail.getText().toString().trim(), year.getText().toString().trim(), Nikon2Act.photos);
			} else warn("Probíhá registrace do soutěže, opakujte prosím později.");
		}
	}
  }
  
  private void warn(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}
  
  /**
   * Null input fails. Length is counted after trimming, so "  ab  " counts 2 and fails a minimum
   * of 4.
   */
  static boolean notEmpty(CharSequence s, int minlen) {
  	return s!=null && s.toString().trim().length() >= minlen;
  }
}
