/*
 * Lets the user edit the contest login: username, password, glider name, glider category, FAI
 * class and a comment for an upload. newInstance stores the title, comment and listener in static
 * fields. onCreateView reads them to build a fresh settings object from stored preferences, fill
 * the inputs and set both spinners. Save writes only changed fields back to preferences and leaves
 * the comment unsaved. It then passes the settings, comment included, to the listener and closes.
 * Save reads the code lists that onCreateView builds, so the view must exist first.
 */
package com.dallaria.sorensen;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

public class XcontestLoginDialog extends DialogFragment {

	/**
	 * Inflated layout, kept so the save handler can read the inputs.
	 */
	View rootView;
	static String initialTitle;
	static String initialComment;
	/**
	 * Static, so all instances share one title, comment, listener and settings object, and the
	 * last newInstance call wins.
	 */
	static XcontestLoginCallback loginListener;
	static XcontestParams loginSettings;
	/**
	 * Parallel lists: entry i of a code list is the value stored for label i of the matching label
	 * list, and the spinner position indexes both.
	 */
	static List<String> classLabels, classCodes;
	static List<String> categoryLabels, categoryCodes;
	
	private void onCancelClicked(View view) 
	{
		dismiss();
	}
	
	private void onSaveClicked(View view) 
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
		SharedPreferences.Editor editor = pref.edit();
		boolean needsCommit = false;
		
		EditText text = (EditText)rootView.findViewById(R.id.xcontest_login_username_input);
		String temp = text.getText().toString();
		// Compared with the value loaded in onCreateView, which was trimmed, so typed leading or
		// trailing spaces count as a change and are stored untrimmed.
		if (!temp.equals(loginSettings.username)) {
			loginSettings.username = temp;
			editor.putString("XcontestLoginUsername", temp);
			needsCommit = true;
		}
		
		text = (EditText)rootView.findViewById(R.id.xcontest_login_password_input);
		temp = text.getText().toString();
		if (!temp.equals(loginSettings.password)) {
			loginSettings.password = temp;
			editor.putString("XcontestLoginPassword", temp);
			needsCommit = true;
		}
		
		text = (EditText)rootView.findViewById(R.id.xcontest_login_glider_name_input);
		temp = text.getText().toString();
		if (!temp.equals(loginSettings.gliderName)) {
			loginSettings.gliderName = temp;
			editor.putString("XcontestLoginGliderName", temp);
			needsCommit = true;
		}
		
		Spinner spinner = (Spinner)rootView.findViewById(R.id.xcontest_login_class_spinner);
		int n = spinner.getSelectedItemPosition();
		// A spinner with no selection reports -1; that and any out-of-range position fall back to
		// the first code, which for the class is 3.
		if (n < 0 || n >= classCodes.size())
			n = 0;
		temp = classCodes.get(n);
		if (!temp.equals(loginSettings.faiClass)) {
			loginSettings.faiClass = temp;
			editor.putString("XcontestLoginFAIClass", temp);
			needsCommit = true;
		}
		
		spinner = (Spinner)rootView.findViewById(R.id.xcontest_login_glider_category_spinner);
		n = spinner.getSelectedItemPosition();
		if (n < 0 || n >= categoryCodes.size())
			n = 0;		
		temp = categoryCodes.get(n);
		if (!temp.equals(loginSettings.gliderCategory)) {
			loginSettings.gliderCategory = temp;
			editor.putString("XcontestLoginGliderCategory", temp);
			needsCommit = true;
		}
		
		// apply writes in the background and is skipped when no field changed.
		if (needsCommit)
			editor.apply();
		
		text = (EditText)rootView.findViewById(R.id.xcontest_login_comment_input);
		Editable edit = text.getText();
		// The comment is passed on but never written to preferences, so each new dialog starts it
		// from initialComment.
		loginSettings.comment = edit.toString();		
		if (loginListener != null)
			loginListener.onItemChanged(loginSettings);
		
		dismiss();
	}
	
	/**
	 * Sets static fields, not fragment arguments, so a fragment recreated by the system sees
	 * whatever the latest call left.
	 */
	static XcontestLoginDialog newInstance(String title, XcontestLoginCallback listener, String comment) {
	    XcontestLoginDialog f = new XcontestLoginDialog();
		initialTitle = title;
		initialComment = comment;
		loginListener = listener;
	    return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View dlg = inflater.inflate(R.layout.xcontest_login, container, false);
		rootView = dlg;
		
		// getDialog is non-null only when this fragment is shown as a dialog, so embedding it
		// elsewhere would fail at setTitle.
		Dialog popup = getDialog();
        popup.setTitle("Xcontest login");
        
        // Get previous values from preferences
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
		// Rebuilt on each view creation, replacing any earlier object; keys not yet stored load as
		// the default given here.
		loginSettings = new XcontestParams();
		loginSettings.username = pref.getString("XcontestLoginUsername", "").trim();
		loginSettings.password = pref.getString("XcontestLoginPassword", "").trim();
		loginSettings.faiClass = pref.getString("XcontestLoginFAIClass", "").trim();
		loginSettings.gliderCategory = pref.getString("XcontestLoginGliderCategory", "").trim();
		loginSettings.gliderName = pref.getString("XcontestLoginGliderName", "").trim();
		// The filename comes from the title given to newInstance.
		loginSettings.filename = initialTitle;
		loginSettings.comment = initialComment;
		
        // Set initial values
    	EditText text = (EditText)dlg.findViewById(R.id.xcontest_login_username_input);
    	text.setText(loginSettings.username);
    	
    	text = (EditText)dlg.findViewById(R.id.xcontest_login_password_input);
    	text.setText(loginSettings.password);
		
		text = (EditText)dlg.findViewById(R.id.xcontest_login_glider_name_input);
		text.setText(loginSettings.gliderName);
		
		text = (EditText)dlg.findViewById(R.id.xcontest_login_comment_input);
		text.setText(loginSettings.comment);
		
		categoryLabels = new ArrayList<String>();
		categoryCodes = new ArrayList<String>();
		categoryLabels.add("PG tandem/biplace");
		categoryCodes.add("T");
		categoryLabels.add("PG EN-A/LTF 1");
		categoryCodes.add("A");
		categoryLabels.add("PG EN-B/LTF 1-2");
		categoryCodes.add("B");
		categoryLabels.add("PG EN-C/LTF 2");
		categoryCodes.add("C");
		categoryLabels.add("PG EN-D/LTF 2-3");
		categoryCodes.add("D");
		categoryLabels.add("PG CCC/open/proto");
		categoryCodes.add("Z");
		categoryLabels.add("HG single surface");
		categoryCodes.add("M");
		categoryLabels.add("HG sport (king-posted)");
		categoryCodes.add("NG");
		categoryLabels.add("HG open (topless)");
		categoryCodes.add("O");

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, categoryLabels);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Spinner spinner = (Spinner)dlg.findViewById(R.id.xcontest_login_glider_category_spinner);
		spinner.setAdapter(arrayAdapter);
		// The last matching code wins, and a stored code not in the list selects position 0, the
		// tandem category T.
		int n = -1;
		for (int i=0; i<categoryCodes.size(); i++)
			if (loginSettings.gliderCategory.equals(categoryCodes.get(i))) 
				n = i;
		if (n < 0)
			n = 0;
		spinner.setSelection(n);
		
		classLabels = new ArrayList<String>();
		classCodes = new ArrayList<String>();
		classLabels.add("FAI-3 (PG)");
		classCodes.add("3");
		classLabels.add("FAI-1 (HG)");
		classCodes.add("1");
		classLabels.add("FAI-5 (Rigid wing)");
		classCodes.add("5");
		classLabels.add("FAI-2 (Rigid wing)");
		classCodes.add("2");
		classLabels.add("RPF (Foot-launched)");
		classCodes.add("11");
		classLabels.add("RPL (Landplane/Trike)");
		classCodes.add("12");

        arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, classLabels);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner = (Spinner)dlg.findViewById(R.id.xcontest_login_class_spinner);
		spinner.setAdapter(arrayAdapter);
		// Same lookup for the class; an unmatched code selects FAI-3, code 3.
		n = -1;
		for (int i=0; i<classCodes.size(); i++)
			if (loginSettings.faiClass.equals(classCodes.get(i))) 
				n = i;
		if (n < 0)
			n = 0;
		spinner.setSelection(n);
		
		// Cancel and save
		Button btn = (Button)dlg.findViewById(R.id.xcontest_login_button_cancel);
		// Cancel closes without touching preferences or calling the listener.
		btn.setOnClickListener(v -> onCancelClicked(v));
		
		btn = (Button)dlg.findViewById(R.id.xcontest_login_button_ok);
		btn.setOnClickListener(v -> onSaveClicked(v));
		
		return dlg;
	}
}
