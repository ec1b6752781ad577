/*
 * Shows the data source's contacts as rows of label, value and optional description, and copies
 * them into a new address-book entry through the system insert intent. onCreate builds the rows
 * once, and refreshContactData then sets every label to the width of the longest one, capped by a
 * dimension resource. onClickAddContacts scans the same JSON array on its own, sorting entries
 * into phone, mail, fax and web slots by their typ text and value.
 */
package cz.galrirex.skiroky;

import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class KontaktActivity extends TopActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_kontakt);
        Tools.loadQualityBg(this, null, - 1);

        refreshContactData();
    }

    private void refreshContactData() {

        // fill:
        LinearLayout container = (LinearLayout)findViewById(R.id.kontakty_container);
        // Cleared first so that a second call does not duplicate rows.
        container.removeAllViews();

        final ArrayList<TextView> leftSides = new ArrayList<>();

        try {

            String longestLabel = "";

            // Each item needs typ and value strings; a missing one throws, which ends the loop
            // with the rows added so far.
            for (int a = 0; a < MainActivity.dataSource().getKontakty().length(); a++) {

                JSONObject o = MainActivity.dataSource().getKontakty().getJSONObject(a);
                LinearLayout row = (LinearLayout) getLayoutInflater().inflate(R.layout.kontakt_row, container, false);

                final String label = o.getString("typ").trim();
                ((TextView)row.findViewById(R.id.kontaktrow_label)).setText(label);
                ((TextView)row.findViewById(R.id.kontaktrow_val)).setText(o.getString("value").trim());


                // With a null default, an absent desc leaves the description view as the layout
                // defines it.
                String desc = o.optString("desc", null);
                if (desc != null) {
                    ((TextView)row.findViewById(R.id.kontaktrow_subval)).setText(desc.trim());
                    ((TextView)row.findViewById(R.id.kontaktrow_subval)).setVisibility(View.VISIBLE);
                }

                leftSides.add(((TextView)row.findViewById(R.id.kontaktrow_label)));

                container.addView(row);

                // Longest by character count, not by drawn width, so the measured text is the
                // label with the most characters.
                if (label.length() > longestLabel.length()) {
                    longestLabel = label;
                }
            }

            final boolean tablet_layout = MainActivity.LARGE_SCREEN;
            // Measured with the first label's paint; with no contacts get(0) throws and the catch
            // leaves the labels at their layout width. Example: 140 px measured against a 120 px
            // cap gives labelWidth 120.
            final float labelMeasuredWidth = leftSides.get(0).getPaint().measureText(longestLabel);
            // maximal points of the first TextView:
            final int labmax = getResources().getDimensionPixelSize(R.dimen.kontakt_row_label_w);

            final float labelWidth =
                    (labelMeasuredWidth > labmax) ?
                            labmax : labelMeasuredWidth;


            // same sizes for all of them:
            for (TextView tv : leftSides) {
                final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)tv.getLayoutParams();
                // Casting to int drops the fraction, and adding 1 keeps the width at least the
                // measured width, e.g. 99.6 becomes 100.
                lp.width = (int)(1 + labelWidth);
                tv.setLayoutParams(lp);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }



    /**
     * Any parse error ends the scan early but the intent is still sent with whatever slots were
     * filled.
     */
    public void onClickAddContacts(final View view) {
        String phone = null;
        String mail = null;
        String web = null;
        String fax = null;

        String phone2 = null;
        String phone2type = null;
        String fax_or_phone3type = null;
        String fax_or_phone3 = null;
        String typUniversal = null;

        try {
            final JSONArray ja = MainActivity.dataSource().getKontakty();

            for (JSONObject contact : Tools.toListOfJSONObjs(ja)) {
                // Lower-cased with Locale.ENGLISH so matching does not depend on the device
                // locale.
                String typ = contact.getString("typ").toLowerCase(Locale.ENGLISH);
                // The first three "tel" entries fill phone, phone2 and fax_or_phone3 in order, and
                // later ones are dropped; their descriptions become phone labels, with "Lanová
                // dráha" shortened to "LD".
                if (typ.indexOf("tel") != -1) {
                    if (phone == null) {
                        phone = contact.getString("value");
                        if (contact.has("desc")) {
                            typUniversal = contact.getString("desc").replace("Lanová dráha", "LD");
                        }
                    } else if (phone2 == null) {
                        phone2 = contact.getString("value");

                        if (contact.has("desc")) {
                            phone2type = contact.getString("desc").replace("Lanová dráha", "LD");
                        }
                    } else if (fax_or_phone3 == null) {
                        fax_or_phone3 = contact.getString("value");

                        if (contact.has("desc")) {
                            fax_or_phone3type = contact.getString("desc").replace("Lanová dráha", "LD");
                        }
                    }
                }
                // The checks are independent, so one entry can fill several slots; a typ of
                // "tel/fax" counts as both a phone and the fax.
                if (typ.indexOf("mail") != -1 || contact.getString("value").contains("@")) {
                    if (mail == null) {
                        mail = contact.getString("value");
                    }
                }
                if (typ.indexOf("fax") != -1) {
                    if (fax == null) {
                        fax = contact.getString("value");
                    }
                }
                if (typ.indexOf("web") != -1 || contact.getString("value").contains("www.")) {
                    if (web == null) {
                        web = contact.getString("value");
                    }
                }
            }


        } catch (Exception ignored) {}


        final Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);

        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);

        intent.putExtra(ContactsContract.Intents.Insert.NAME, "Skiareál Rokytnice");

        // strip spaces:
        if (phone != null) {
            // Spaces are removed from numbers, e.g. "123 456 789" becomes "123456789"; without a
            // description the label is "Tel.".
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone.replace(" ", ""));
            if (typUniversal != null) {
                intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, typUniversal);
            } else intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, "Tel.");

        }

        // The fax takes the third slot when there is a second phone but no third one, and the
        // secondary slot when there is no second phone; with three phones it is left out.
        if (phone2 != null) {
            intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, phone2.replace(" ", ""));
            if (phone2type != null) {
                intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, phone2type);
            } else intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, "Tel.");
            if (fax_or_phone3 != null) {
                intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE, fax_or_phone3.replace(" ", ""));
                if (fax_or_phone3type != null) {
                    intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE, fax_or_phone3type);
                } else intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE, "Tel.");

            } else if (fax != null) {
                intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE, fax.replace(" ", ""));
                intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE, "Fax");
            }
        } else if (fax != null) {
            intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, fax.replace(" ", ""));
            intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, "Fax");
        }

        if (mail != null) {
            intent.putExtra(ContactsContract.Intents.Insert.EMAIL, mail);
        }

        if (web != null) {
            // The web address goes into the notes field, since the insert extras used here have no
            // website slot.
            intent.putExtra(ContactsContract.Intents.Insert.NOTES, web);
        }

        // Hands the intent to the system's contact editor, which lets the user confirm or change
        // the fields before saving.
        this.startActivity(intent);
    }
}
