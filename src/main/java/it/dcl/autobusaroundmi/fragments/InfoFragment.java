/*
 * Builds the info screen by loading HTML-formatted string resources into text views. The email
 * paragraph is made clickable so it opens a chooser of apps able to send a message to a fixed
 * contact. If no app can handle it, a short toast appears instead.
 */
package it.dcl.autobusaroundmi.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import it.dcl.autobusaroundmi.R;

/**
 * InfoFragment Class
 */
public class InfoFragment extends Fragment {

	/**
	 * Sole recipient placed in the email intent's EXTRA_EMAIL.
	 */
	private final static String dclEmailAddress = "contact@mail.example";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		View rootView = inflater.inflate(R.layout.fragment_info, container, false);
		Resources res = getResources();
		
		// Html.fromHtml turns the resource's markup into styled text for the TextView.
		Spanned result = Html.fromHtml(res.getString(R.string.info_header));
		TextView view = (TextView) rootView.findViewById(R.id.infoHeader);
		view.setText(result);

		// String.format is called with no arguments, so "%%" in a resource becomes "%". A
		// specifier such as %s would throw MissingFormatArgumentException.
		result = Html.fromHtml(String.format(res.getString(R.string.info_text_p1)));
		view = (TextView) rootView.findViewById(R.id.infoTextView1);
		view.setText(result);
		result = Html.fromHtml(String.format(res.getString(R.string.info_text_p2)));
		view = (TextView) rootView.findViewById(R.id.infoTextView1bis);
		view.setText(result);
		result = Html.fromHtml(String.format(res.getString(R.string.info_email)));
		view = (TextView) rootView.findViewById(R.id.infoTextViewEmail);
		view.setText(result);
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// fill the email
				Intent email = new Intent(Intent.ACTION_SEND);
				// The message/rfc822 type narrows the chooser to apps that handle email-style
				// messages.
				email.setType("message/rfc822");
				// EXTRA_EMAIL must be a String array, even for a single address.
				email.putExtra(Intent.EXTRA_EMAIL, new String[] { dclEmailAddress });
				email.putExtra(Intent.EXTRA_SUBJECT, "");
				email.putExtra(Intent.EXTRA_TEXT, "");
				try {
					// the user can choose the email client
					startActivity(Intent.createChooser(email, "Email"));

				} catch (ActivityNotFoundException e) {
					// cannot send email for some reason
					Toast.makeText(getActivity().getApplicationContext(), R.string.info_email_noclient, Toast.LENGTH_SHORT).show();
				}
			}
		});

		result = Html.fromHtml(String.format(res.getString(R.string.info_text_p3)));
		view = (TextView) rootView.findViewById(R.id.infoTextView2);
		view.setText(result);
		result = Html.fromHtml(String.format(res.getString(R.string.info_text_p4)));
		view = (TextView) rootView.findViewById(R.id.infoTextView3);
		view.setText(result);
		// info_text_p5 is the only string with a format argument: app_version_name is inserted
		// into it before HTML parsing.
		result = Html.fromHtml(String.format(getString(R.string.info_text_p5), getString(R.string.app_version_name)));
		view = (TextView) rootView.findViewById(R.id.infoTextView4);
		view.setText(result);
		return rootView;
	}
}
