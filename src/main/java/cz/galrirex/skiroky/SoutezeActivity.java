/*
 * Shows one of two contest pages in a single activity, swapping layouts with setContentView and
 * tracking the current one in nikon, which also picks the help page. The first page forwards to a
 * registration activity unless its per-device flag is set. The second page adds a form and a label
 * naming the next draw day, and onClickOdeslat validates the form before handing it to
 * MainActivity.instance. It relies on MainActivity.instance and displayShorterSide being set.
 */
package cz.galrirex.skiroky;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class SoutezeActivity extends TopActivity implements IDebugSwitch,
		Constants {

	/**
	 * These are assigned only in onClickSkipas, so they stay null until the second page has been
	 * shown.
	 */
	private EditText name;
	private EditText mail;
	private CheckBox check;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_nikon1);

		ImageView iw = (ImageView) findViewById(R.id.nikon01_img);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) iw.getLayoutParams();
		// For a 720-pixel shorter side this gives 729 pixels.
		lp.height = (int) (MainActivity.displayShorterSide * 1.0125f);
		iw.setLayoutParams(lp);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	/**
	 * Starts true because onCreate shows the first page; the switch handlers check it so they skip
	 * rebuilding a page that is already shown.
	 */
	private boolean nikon = true;

	public void onClickHelp(View w) {
		Intent x = new Intent(this, HelpAct.class);
		if (nikon) {
			x.setAction("nikon_info.html");
		} else {
			x.setAction("skipass_info.html");
		}

		startActivity(x);
	}

	public void onClickVstupZde(View w) {

		// The Nikon contest's own flag in MainActivity's preferences; onClickOdeslat reads the
		// Skipass one.
		if (MainActivity.instance.getPreferences(Context.MODE_PRIVATE)
				.getBoolean(MainActivity.P_VOTED2, false)) {
			warn("Registrace do Fotosoutěže Nikon již byla v minulosti provedena. Z každého zařízení se lze zaregistrovat jen jednou.",
					Toast.LENGTH_LONG);
		} else {
			Intent x = new Intent(this, Nikon2Act.class);
			startActivity(x);
		}
	}

	public void onClickNikon(View w) {
		if (!nikon) {
			setContentView(R.layout.main_nikon1);

			ImageView iw = (ImageView) findViewById(R.id.nikon01_img);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) iw.getLayoutParams();
			lp.height = (int) (MainActivity.displayShorterSide * 1.0125f);
			iw.setLayoutParams(lp);

			nikon = true;
		}

	}

	public void onClickSkipas(View w) {
		if (nikon) {
			setContentView(R.layout.main_skipass1);

			ImageView iw = (ImageView) findViewById(R.id.skipas_img0);
			Tools.loadQualityImg(this, iw, R.drawable.skipas01);

			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) iw.getLayoutParams();
			// For a 720-pixel shorter side this gives 244 pixels (244.125, truncated).
			lp.height = (int) (MainActivity.displayShorterSide * 0.3390625f);
			iw.setLayoutParams(lp);

			nikon = false;

			TextView tv = (TextView) findViewById(R.id.skitextView1);

			SpannableString sp = new SpannableString(
					"Zaregistrujte se a\nzařaďte se do slosování !!!");

			tv.setTextColor(0xFF000000);
			// The final word starts at index 33, after the line break, and the span colors only
			// its nine characters. If the sentence changes, this offset must change with it.
			sp.setSpan(new ForegroundColorSpan(0xFFC30319), 33,
					33 + "slosování".length(), 0);

			tv.setText(sp, TextView.BufferType.SPANNABLE);

			this.name = (EditText) findViewById(R.id.nikon_jmeno);
			this.mail = (EditText) findViewById(R.id.nikon_mail);
			this.check = (CheckBox) findViewById(R.id.nikoncheck);

			// The days must stay in ascending order, because the selection uses the first and last
			// entries as bounds. Any parse failure lands in the empty catch and leaves the label
			// unchanged.
			ArrayList<Date> dates = new ArrayList<Date>();
			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
			try {
				dates.add(sdf.parse("21.1.2014"));
				dates.add(sdf.parse("28.1.2014"));
				dates.add(sdf.parse("4.2.2014"));
				dates.add(sdf.parse("11.2.2014"));
				dates.add(sdf.parse("18.2.2014"));
				dates.add(sdf.parse("25.2.2014"));
				dates.add(sdf.parse("4.3.2014"));
				dates.add(sdf.parse("11.3.2014"));
				dates.add(sdf.parse("18.3.2014"));
				dates.add(sdf.parse("25.3.2014"));
				dates.add(sdf.parse("1.4.2014"));

				Date now = new Date();
				// Formatting and reparsing drops the time of day, so on a draw day now equals that
				// date and does not count as after it.
				now = sdf.parse(sdf.format(now));
				Date selected = null;
				Date last = dates.get(dates.size() - 1);
				if (!now.after(dates.get(0))) { // up to the first draw's day itself
					selected = dates.get(0);
				} else if (now.after(last)) {
					selected = last;
				} else {
					Date l = null;
					// Each neighbour pair where today is after the earlier day overwrites
					// selected, so the loop ends on the earliest draw day on or after today.
					for (Date x : dates) {
						if (l != null && now.after(l) && l.before(x)) {
							selected = x;
						}
						l = x;
					}
				}

				if (selected != null) {
					((TextView) findViewById(R.id.slosovani_t))
							.setText("Další slosování proběhne:\n"
									+ sdf.format(selected));
				} else {

					((TextView) findViewById(R.id.slosovani_t))
							.setText("Další slosování proběhne:\n ");
				}

			} catch (Exception e) {
			}
		}
	}

	public void onClickOdeslat(View w) {

		// getPreferences is per activity, so the flag is read from MainActivity's preferences
		// rather than this activity's own.
		if (MainActivity.instance.getPreferences(Context.MODE_PRIVATE)
				.getBoolean(MainActivity.P_VOTED1, false)) {
			warn("Registrace do soutěže Skipass již byla v minulosti provedena. Z každého zařízení se lze zaregistrovat jen jednou.",
					Toast.LENGTH_LONG);
		} else {

			// Both fields need at least four characters after trimming. The address only has to
			// contain "@" and a dot anywhere, so "a@b." passes. Only the first failed check is
			// reported.
			boolean okName = notEmpty(name.getText(), 4);
			boolean okMail = notEmpty(mail.getText(), 4);
			boolean corrMail = mail.getText().toString().contains("@")
					&& mail.getText().toString().contains(".");
			

			if (!okName) {
				warn("Vyplňte prosím své jméno");
			} else if (!okMail) {
				warn("Vyplňte prosím svůj email");
			} else if (!corrMail) {
				warn("Vyplňte prosím email ve správném tvaru");
			} else if (!check.isChecked()) {
				warn("Zaškrtněte prosím souhlas s pravidly soutěže");
			} else if (!MainActivity.instance.uploadInProgress()) {
				warn("Probíhá registrace...");

				MainActivity.instance.startUploadSkipass(name.getText()
						.toString().trim(), mail.getText().toString().trim());

			} else {
				warn("Již probíhá registrace, opakujte prosím později.");
			}

		}

	}

	private void warn(String string) {
		Toast.makeText(this, string, Toast.LENGTH_SHORT).show();
	}

	private void warn(String string, int len) {
		Toast.makeText(this, string, len).show();
	}

	/**
	 * Null gives false, and text that is only whitespace counts as empty.
	 */
	static boolean notEmpty(CharSequence s, int minlen) {
		return s != null && s.toString().trim().length() >= minlen;
	}

}
