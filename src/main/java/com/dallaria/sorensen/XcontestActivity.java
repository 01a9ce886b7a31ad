/*
 * Uploads a flight track file to a remote server through a ticket-based HTTP API. When the server
 * replies with a form instead of accepting the flight, the form is shown as native views so the
 * user can complete it and resubmit. onCreate either restores saved state or starts an UploadTask
 * with action 1. That task gets a ticket, signs the next request with a SHA-1 hash, posts a
 * multipart login-and-file request, and parses the JSON reply with a hand-written cursor parser
 * over the shared CharBuffer. onPostExecute then shows a result dialog, or normalizes the returned
 * controls, builds the form and sets action 2 so the submit button can run a fresh task with
 * action 3. That task posts the field values url-encoded. View listeners write user input straight
 * into the shared FormField objects that the submit step later reads.
 */
package com.dallaria.sorensen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.BufferUnderflowException;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * The action field is a small state machine. Value 1 is the first login-and-upload, 2 means a
 * server form is on screen waiting for submit, and 3 means the form values are being sent. Each
 * value selects what UploadTask does and whether the submit button reacts.
 */
public class XcontestActivity extends Activity {

  /**
   * Filled from the "authData" object of an auth reply; absent keys keep their defaults (false or
   * null).
   */
  private static class UserData {
    boolean isLogged;
    String username;
    String firstName;
    String lastName;
  }

  /**
   * One name/value pair of the url-encoded submit body. Names may repeat, because a multi-choice
   * field adds one pair per selected option.
   */
  private static class FormParam {
    String name;
    String value;

    FormParam(String key, String value) {
      name = key;
      this.value = value;
    }
  }

  /**
   * Serializable because FormField arrays holding these are put into the instance-state Bundle. A
   * message of type "error" is drawn in red and any other type in green.
   */
  private static class FieldMessage implements Serializable {
    String type;  // "error" marks an error message
    String code;
    String subCode;
    String label;
  }

  /**
   * One entry of a choice field. value may be null, as it is for the leading "empty" entry that
   * normalizeFields adds. selected is kept in step with the spinner or checkbox so that a rebuilt
   * form shows the same choice.
   */
  private static class FieldOption implements Serializable {
    String value;
    String text;
    boolean selected;

    @Override
    public String toString() { return text; }
  }

  /**
   * One server form control. The parser can leave value as a String, an Integer, an Integer[], a
   * String[] or null. The views and the submit step only handle String or null, so other kinds
   * show as empty text and are not sent.
   */
  private static class FormField implements Serializable {
    // TYPE_FILE, TYPE_TEXT, TYPE_LOGICAL, TYPE_TEXT_CHOOSE_ONE, TYPE_CHOOSE_ONE or TYPE_CHOOSE_MORE
    String type;
    String ident;
    String name;
    String label;
    Object value;  // TYPE_LOGICAL: "Y" or null
    String emptyValueLabel;
    String[] alternatives;  // idents of fields hidden while a value is set
    FieldOption[] options;
    FieldMessage[] messages;
    boolean isRequired;
    boolean isValid;
  }

  /**
   * The "form" object of an auth reply. controls stays null when the server sends an empty
   * controls object.
   */
  private static class FormData {
    String id;
    boolean isValid;
    FormField[] controls;
  }

  /**
   * code stays 0 when the reply has no "code" key, or when the error is made locally from a
   * message.
   */
  private static class ErrorInfo {
    int code;
    String message;
  }

  /**
   * Reply to the ticket request; a ticket is usable only when error is null and ticket is
   * non-null.
   */
  private static class TicketResponse {
    ErrorInfo error;
    String ticket;
  }

  /**
   * success true means the flight was accepted. False with a usable form means the server wants
   * more input. A non-null error means failure, whatever the other fields hold.
   */
  private static class AuthResponse {
    boolean success;
    FormData form;
    UserData authData;
    String authTicket;
    ErrorInfo error;
  }


  /**
   * 1 = first upload with login, 2 = form shown and waiting for submit, 3 = form submission
   * running; saved and restored across recreation.
   */
  private int action;
  /**
   * Taken from the first auth reply only while still null, then sent as the "authticket" query
   * parameter of the form submission.
   */
  private String authTicket;
  /**
   * Resolved inside the app's external files directory; the name "server.txt" is treated as a list
   * of file names, one per line.
   */
  private String filename;
  /**
   * Only the first entry is uploaded by the login request.
   */
  private String[] files;
  private String username;
  private String password;
  /**
   * Normalized form controls currently on screen; listeners mutate them in place and they are
   * serialized on save.
   */
  private FormField[] fields;
  private TextView statusView;
  /** The server's scheme and host (with a port if one is given), from the xcontestServer setting. */
  private Uri server;
  /**
   * System layout inflater used by the spinner adapter to inflate the platform spinner row
   * layouts.
   */
  private LayoutInflater inflater;
  /**
   * Maps a field ident to the section container built for it, so updateDependentViews can hide or
   * show whole sections including titles and messages.
   */
  private HashMap<String,View> viewsByName;
  /**
   * Replaced by a fresh instance after each completed run, because an AsyncTask object can be
   * executed only once.
   */
  private UploadTask uploadTask;
  /**
   * When true, raw server replies and the parser's re-formatted echo are written to files in the
   * external files directory.
   */
  private Boolean debugDump;
  /**
   * Single read cursor shared by every read method. Each reply is wrapped into it before parsing,
   * and each reader leaves the position just after the token it consumed.
   */
  private CharBuffer buffer;


  /**
   * Flight metadata from the launching Intent, sent as multipart parts of the login request.
   */
  private String faiClass, gliderCategory, gliderName, comment;

  /**
   * Appends a vertical section to container and returns it. Messages go inside the section when
   * group is true, otherwise directly into container before it, so they stay visible even if the
   * section is hidden. The caption title is added after the messages.
   */
  private ViewGroup createSection(ViewGroup container, FieldMessage[] messages, String caption, boolean group) {
    LinearLayout section = new LinearLayout(this);
    section.setOrientation(LinearLayout.VERTICAL);
    addMessages(messages, group ? section : container);
    addSectionTitle(caption, section);
    container.addView(section);
    return section;
  }

  /**
   * Rebuilds the whole form from fields in two passes. All views must exist before any visibility
   * is applied, because a field can hide a field listed later.
   */
  private void buildForm() {
    if (viewsByName == null) {
      viewsByName = new HashMap<>();
    } else {
      viewsByName.clear();
    }
    // Cleared first because the form is rebuilt both on every form reply and after activity
    // recreation.
    ViewGroup container = (ViewGroup) findViewById(R.id.xcontest_container);
    container.removeAllViews();
    for (FormField field : fields) {
      View view = createFieldView(field, container);
      // File and unknown field types yield no view, so they get no map entry and cannot be hidden
      // or shown.
      if (view != null) {
        viewsByName.put(field.ident, view);
      }
    }
    // Second pass: apply each field's current value to the visibility of its alternatives now that
    // every view is mapped.
    for (FormField field : fields) {
      updateDependentViews(field);
    }
  }

  /**
   * A null caption adds nothing, as for checkboxes (their label is on the box) and for the
   * generated free-text field, whose label is null.
   */
  private void addSectionTitle(String caption, ViewGroup container) {
    if (caption != null) {
      TextView entry = new TextView(this);
      entry.setText(caption);
      entry.setTextAppearance(this, android.R.style.TextAppearance_Small);
      entry.setTypeface(Typeface.DEFAULT_BOLD);
      entry.setTextColor(Color.rgb(160, 160, 160));
      entry.setPadding(5, 10, 5, 2);
      container.addView(entry);
    }
  }

  /**
   * A message with a null label still adds an empty bold line, so the message count on screen
   * matches the array.
   */
  private void addMessages(FieldMessage[] messages, ViewGroup container) {
    if (messages != null) {
      for (FieldMessage message : messages) {
        TextView entry = new TextView(this);
        String text = message.label;
        if (text == null) text = "";
        entry.setText(text);
        entry.setTextAppearance(this, android.R.style.TextAppearance_Small);
        entry.setTypeface(Typeface.DEFAULT_BOLD);
        entry.setTextColor(message.type.equals("error") ? Color.RED : Color.GREEN);
        container.addView(entry);
      }
    }
  }

  /**
   * Returns the section container rather than the input widget, so hiding it hides the title and
   * messages too. Checkbox and text fields fall through to the common addView at the end. Choice
   * fields return early, and file or unrecognized types return null. A TYPE_TEXT_CHOOSE_ONE
   * without emptyValueLabel, or a TYPE_CHOOSE_ONE without options, also ends in the null branch
   * and is not displayed.
   */
  private View createFieldView(FormField field, ViewGroup parentContainer) {
    ViewGroup container;
    View view;
    // A logical field is checked only when its value is the string "Y". No caption is passed
    // because the checkbox carries the label.
    if (field.type.equals("TYPE_LOGICAL")) {
      container = createSection(parentContainer, field.messages, null, true);
      CheckBox checkBox = new CheckBox(this);
      {
        checkBox.setText(field.label != null ? field.label : "");
        checkBox.setChecked(field.value != null && field.value.equals("Y"));
        // Anonymous classes have no constructor, so bind stores the field and returns the listener
        // itself. The same pattern is used for every listener here.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          FormField formField;

          CompoundButton.OnCheckedChangeListener bind(FormField data) {
            this.formField = data;
            return this;
          }

          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Unchecking stores null rather than "N", so an unchecked box sends no parameter at
            // submit.
            formField.value = isChecked ? "Y" : null;
          }
        }.bind(field));
      }
      view = checkBox;
    } else if (field.type.equals("TYPE_TEXT")) {
      container = createSection(parentContainer, field.messages, field.label, true);
      EditText editText = new EditText(this);
      // Non-String values, such as an Integer or an array from the parser, show as an empty box
      // and are replaced on the first edit.
      editText.setText(field.value instanceof String ? (String) field.value : "");
      editText.addTextChangedListener(new TextWatcher() {
        FormField formField;

        TextWatcher bind(FormField data) {
          this.formField = data;
          return this;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
          // Every edit stores the whole text into the field. Visibility of other fields is not
          // updated from text changes.
          formField.value = s.toString();
        }
      }.bind(field));
      view = editText;
    } else if (field.type.equals("TYPE_CHOOSE_ONE")
        && field.options != null
        && field.options.length == 1) {
      // With exactly one option there is nothing to choose, so the value is forced to it and no
      // spinner is shown. Example: emptyValueLabel set and no server options gives one synthetic
      // option with a null value, which leaves a section with only its title.
      field.value = field.options[0].value;
      // group is false so the messages sit outside the returned section.
      container = createSection(parentContainer, field.messages, field.label, false);
      if (field.value != null) {
        TextView textView = new TextView(this);
        textView.setText(field.options[0].text);
        container.addView(textView);
      }
      return container;
    } else if (field.type.equals("TYPE_CHOOSE_ONE")
        && field.options != null) {
      // Two or more options get a spinner. Each option row's text is the option text, or empty
      // when the option or its text is null.
      container = createSection(parentContainer, field.messages, field.label, true);
      Spinner spinner = new Spinner(this);
      // Resource id 0 is passed because both view methods are overridden and inflate the platform
      // layouts themselves.
      spinner.setAdapter(new ArrayAdapter<FieldOption>(this, 0, field.options) {
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
          FieldOption item = getItem(position);
          View view = convertView;
          if (view == null) {
            view = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, null);
          }
          if (item != null && item.text != null) {
            ((TextView) view).setText(item.text);
          } else {
            ((TextView) view).setText("");
          }
          return view;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
          FieldOption item = getItem(position);
          View view = convertView;
          if (view == null) {
            view = inflater.inflate(android.R.layout.simple_spinner_item, null);
          }
          if (item != null && item.text != null) {
            ((TextView) view).setText(item.text);
          } else {
            ((TextView) view).setText("");
          }
          return view;
        }
      });
      spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        private FormField formField;

        AdapterView.OnItemSelectedListener bind(FormField data) {
          this.formField = data;
          return this;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
          // The position indexes the same options array given to the adapter. The selected flags
          // are updated too so that a rebuilt form restores the choice.
          formField.value = formField.options[position].value;
          for (int i = 0; i < formField.options.length; i++) {
            formField.options[i].selected = i == position;
          }
          // Re-evaluated on every choice, so picking a real option hides the alternatives and
          // picking the null-valued empty entry shows them again.
          updateDependentViews(formField);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
          // Clearing the choice clears the value and all flags, which makes the alternatives
          // visible.
          formField.value = null;
          for (int i = 0; i < formField.options.length; i++) {
            formField.options[i].selected = false;
          }
          updateDependentViews(formField);
        }
      }.bind(field));
      // Restores the first option flagged selected; if none is flagged the spinner stays on
      // position 0.
      for (int i = 0, c = field.options.length; i < c; i++) {
        if (field.options[i] != null && field.options[i].selected) {
          spinner.setSelection(i);
          break;
        }
      }
      container.addView(spinner);
      return container;
    } else if (field.type.equals("TYPE_CHOOSE_MORE")) {
      // Each option gets its own checkbox that toggles only option.selected; field.value is never
      // touched, and submit sends one pair per selected option.
      container = createSection(parentContainer, field.messages, field.label, true);
      if (field.options != null)
        for (int i = 0; i < field.options.length; i++) {
          CheckBox checkBox = new CheckBox(this);
          checkBox.setText(field.options[i].text != null ? field.options[i].text : "");
          checkBox.setChecked(field.options[i].selected);
          checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            FieldOption option;

            CompoundButton.OnCheckedChangeListener bind(FieldOption option) {
              this.option = option;
              return this;
            }

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
              this.option.selected = isChecked;
            }
          }.bind(field.options[i]));
          container.addView(checkBox);
        }
      return container;
    } else if (field.type.equals("TYPE_FILE")) {
      // File fields are not edited in the form; normalizeFields already drops them, so this branch
      // only matters for unnormalized input.
      return null;
    } else {
      return null;
    }
    // Reached only by the logical and text branches, which set view without returning.
    container.addView(view);
    return container;
  }

  /**
   * Hand-written parser for the auth reply, reading from buffer at its current position. Known
   * keys fill the result, and unknown keys are skipped with skipValue and echoed as "<skip>". The
   * json builder collects an indented echo that is written only in debug mode. Any
   * LineParseException becomes "JSON format error N", where N tells which check failed. Any
   * BufferUnderflowException, from the end of input or from a reader rejecting a token, becomes
   * "JSON buffer underflow".
   */
  private AuthResponse parseAuthResponse() {
    AuthResponse result = new AuthResponse();
    StringBuilder json = new StringBuilder();
    try {
      // The reply must start with an object; leading whitespace is skipped by readNextChar.
      if (readNextChar() != '{') {throw new LineParseException(1);}
      json.append('{');
      json.append('\n');
      char ch;
      // Each pass reads one key. A character other than a quote ends the loop and must then be the
      // closing brace, so an empty object "{}" parses to a result with all defaults.
      for (; ; ) {
        ch = readNextChar();
        if (ch != '"') {break;}
        // false because the opening quote was already consumed by readNextChar.
        String key = readString(false);
        if (readNextChar() != ':') {throw new LineParseException(2);}
        switch (key) {
        case "success":
          result.success = readBoolean();
          // Booleans are echoed as bare words and strings re-quoted, so the echo resembles the
          // input minus skipped values.
          json.append(String.format(Locale.US, "  \"%s\":%s", key, result.success ? "true" : "false"));
          break;
        case "authTicket":
          result.authTicket = readString(true);
          json.append(String.format(Locale.US, "  \"%s\":\"%s\"", key, result.authTicket));
          break;
        // Nested error object with the same key loop as the top level; it is stored only if its
        // closing brace is found.
        case "error": {
          if (readNextChar() != '{') {throw new LineParseException(3);}
          ErrorInfo error = new ErrorInfo();
          json.append(String.format(Locale.US, "  \"%s\":{\n", key));
          char ch2;
          for (; ; ) {
            ch2 = readNextChar();
            if (ch2 != '"') {break;}
            String field = readString(false);
            if (readNextChar() != ':') {throw new LineParseException(4);}
            switch (field) {
            case "message":
              error.message = readString(true);
              json.append(String.format(Locale.US, "    \"%s\":\"%s\"", field, error.message));
              break;
            case "code":
              error.code = readInt();
              json.append(String.format(Locale.US, "    \"%s\":%d", field, error.code));
              break;
            default:
              skipValue();
              json.append(String.format(Locale.US, "    \"%s\":<skip>", field));
              break;
            }
            // After a value a comma continues the loop. Any other character ends it and must be
            // the closing brace checked below.
            ch2 = readNextChar();
            if (ch2 == ',') {json.append(",\n");}
            if (ch2 != ',') {break;}
          }
          json.append("\n  ");
          json.append(ch2);
          if (ch2 != '}') {throw new LineParseException(5);}
          result.error = error;
          break;
        }
        // Same loop shape for the authData object.
        case "authData": {
          if (readNextChar() != '{') {
            throw new LineParseException(6);
          }
          UserData userData = new UserData();
          json.append(String.format(Locale.US, "  \"%s\":{\n", key));
          char ch2;
          for (; ; ) {
            ch2 = readNextChar();
            if (ch2 != '"') {break;}
            String field = readString(false);
            if (readNextChar() != ':') {throw new LineParseException(7);}
            switch (field) {
            case "isLogged":
              userData.isLogged = readBoolean();
              json.append(String.format(Locale.US, "  \"%s\":%s", field, userData.isLogged ? "true" : "false"));
              break;
            case "username":
              userData.username = readString(true);
              json.append(String.format(Locale.US, "    \"%s\":\"%s\"", field, userData.username));
              break;
            case "firstName":
              userData.firstName = readString(true);
              json.append(String.format(Locale.US, "    \"%s\":\"%s\"", field, userData.firstName));
              break;
            case "lastName":
              userData.lastName = readString(true);
              json.append(String.format(Locale.US, "    \"%s\":\"%s\"", field, userData.lastName));
              break;
            default:
              skipValue();
              json.append(String.format(Locale.US, "    \"%s\":<skip>", field));
              break;
            }
            ch2 = readNextChar();
            if (ch2 == ',') {json.append(",\n");}
            if (ch2 != ',') {break;}
          }
          if (ch2 != '}') {throw new LineParseException(8);}
          json.append("\n  ");
          json.append(ch2);
          result.authData = userData;
          break;
        }
        // The form object; its controls member is the deepest nesting handled here.
        case "form": {
          if (readNextChar() != '{') {throw new LineParseException(9);}
          FormData form = new FormData();
          json.append(String.format(Locale.US, "  \"%s\":{\n", key));
          char ch2;
          for (; ; ) {
            ch2 = readNextChar();
            if (ch2 != '"') {break;}
            String field = readString(false);
            if (readNextChar() != ':') {throw new LineParseException(10);}
            switch (field) {
            case "id":
              form.id = readString(true);
              json.append(String.format(Locale.US, "    \"%s\":\"%s\"", field, form.id));
              break;
            case "isValid":
              form.isValid = readBoolean();
              json.append(String.format(Locale.US, "    \"%s\":%s", field, form.isValid ? "true" : "false"));
              break;
            // controls is an object keyed by control name whose values are property objects, not
            // an array. The control name itself is only echoed; the field's identity comes from
            // its "ident" property.
            case "controls": {
              if (readNextChar() != '{') {throw new LineParseException(11);}
              ArrayList<FormField> formFields = new ArrayList<>();
              json.append(String.format(Locale.US, "    \"%s\":{\n", field));
              char ch3;
              for (; ; ) {
                ch3 = readNextChar();
                // Only before the first control may a non-quote character end the object, which
                // accepts "{}". After a comma, the character read here is taken as the next key's
                // opening quote without checking.
                if (ch3 != '"' && formFields.size() == 0) {
                  if (ch3 != '}') {throw new LineParseException(12);}
                  break;
                }
                String controlName = readString(false);
                if (readNextChar() != ':') {throw new LineParseException(13);}
                json.append(String.format(Locale.US, "      \"%s\":{\n", controlName));
                if (readNextChar() != '{') {throw new LineParseException(14);}
                FormField formField = new FormField();
                char ch4;
                // Each property name is read with readString(true), which skips whitespace and
                // requires a quote, so a control object must hold at least one property; "{}"
                // raises a buffer underflow.
                for (; ; ) {
                  String fieldName = readString(true);
                  if (readNextChar() != ':') {
                    throw new LineParseException(15);
                  }
                  switch (fieldName) {
                  case "ident":
                    formField.ident = readString(true);
                    json.append(String.format(Locale.US, "        \"%s\":\"%s\"", fieldName, formField.ident));
                    break;
                  case "type":
                    formField.type = readString(true);
                    json.append(String.format(Locale.US, "        \"%s\":\"%s\"", fieldName, formField.type));
                    break;
                  case "name":
                    formField.name = readString(true);
                    json.append(String.format(Locale.US, "        \"%s\":\"%s\"", fieldName, formField.name));
                    break;
                  case "label":
                    formField.label = readString(true);
                    json.append(String.format(Locale.US, "        \"%s\":\"%s\"", fieldName, formField.label));
                    break;
                  case "emptyValueLabel":
                    formField.emptyValueLabel = readString(true);
                    json.append(String.format(Locale.US, "        \"%s\":\"%s\"", fieldName, formField.emptyValueLabel));
                    break;
                  case "isRequired":
                    formField.isRequired = readBoolean();
                    json.append(String.format(Locale.US, "        \"%s\":%s", fieldName, formField.isRequired ? "true" : "false"));
                    break;
                  case "isValid":
                    formField.isValid = readBoolean();
                    json.append(String.format(Locale.US, "        \"%s\":%s", fieldName, formField.isValid ? "true" : "false"));
                    break;
                  // The first element is read with an explicit quote check so that "[]" is
                  // accepted. Later elements use readString(true), which does the quote check
                  // itself. An empty array leaves alternatives null.
                  case "alternatives": {
                    if (readNextChar() != '[') {throw new LineParseException(16);}
                    ArrayList<String> alternatives = new ArrayList<>();
                    json.append(String.format(Locale.US, "        \"%s\":[\n", fieldName));
                    char ch5;
                    for (; ; ) {
                      if (alternatives.size() == 0) {
                        ch5 = readNextChar();
                        if (ch5 == ']') {break;}
                        if (ch5 != '"') {throw new LineParseException(17);}
                        alternatives.add(readString(false));
                        json.append("          ");
                      } else {
                        alternatives.add(readString(true));
                      }
                      json.append(String.format(Locale.US, "\"%s\"", alternatives.get(alternatives.size() - 1)));
                      ch5 = readNextChar();
                      if (ch5 == ',') {json.append(',');}
                      if (ch5 != ',') {break;}
                    }
                    json.append("\n        ");
                    json.append(ch5);
                    if (ch5 != ']') {throw new LineParseException(18);}
                    if (alternatives.size() != 0) {
                      formField.alternatives = alternatives.toArray(new String[alternatives.size()]);
                    }
                    break;
                  }
                  // Options are a non-empty array of objects; "[]" fails with error 20 because an
                  // object is required before the first delimiter check.
                  case "options": {
                    if (readNextChar() != '[') {
                      throw new LineParseException(19);
                    }
                    ArrayList<FieldOption> options = new ArrayList<>();
                    json.append(String.format(Locale.US, "        \"%s\":[\n", fieldName));
                    for (; ; ) {
                      if (readNextChar() != '{') {throw new LineParseException(20);}
                      FieldOption option = new FieldOption();
                      json.append("          {\n");
                      char ch5;
                      for (; ; ) {
                        ch5 = readNextChar();
                        if (ch5 != '"') {break;}
                        String optionKey = readString(false);
                        if (readNextChar() != ':') {throw new LineParseException(21);}
                        switch (optionKey) {
                        case "value":
                          option.value = readString(true);
                          json.append(String.format(Locale.US, "            \"%s\":\"%s\"", optionKey, option.value));
                          break;
                        case "text":
                          option.text = readString(true);
                          json.append(String.format(Locale.US, "            \"%s\":\"%s\"", optionKey, option.text));
                          break;
                        case "selected":
                          option.selected = readBoolean();
                          json.append(String.format(Locale.US, "            \"%s\":%s", optionKey, option.selected ? "true" : "false"));
                          break;
                        default:
                          skipValue();
                          json.append(String.format(Locale.US, "            \"%s\":<skip>", optionKey));
                          break;
                        }
                        ch5 = readNextChar();
                        if (ch5 == ',') {json.append(",\n");}
                        if (ch5 != ',') {break;}
                      }
                      json.append("\n          ");
                      json.append(ch5);
                      if (ch5 != '}') {throw new LineParseException(22);}
                      options.add(option);
                      // After each option object a comma means another object follows. Anything
                      // else must close the array, and only then is the collected list stored.
                      ch5 = readNextChar();
                      if (ch5 == ',') {json.append(",\n");}
                      if (ch5 != ',') {
                        json.append("\n        ");
                        json.append(ch5);
                        if (ch5 != ']') {throw new LineParseException(23);}
                        if (options.size() != 0) {
                          formField.options = options.toArray(new FieldOption[options.size()]);
                        }
                        break;
                      }
                    }
                    break;
                  }
                  // Messages are parsed exactly like options: a non-empty array of objects with
                  // string members and unknown keys skipped.
                  case "messages": {
                    if (readNextChar() != '[') {
                      throw new LineParseException(24);
                    }
                    ArrayList<FieldMessage> messages = new ArrayList<>();
                    json.append(String.format(Locale.US, "        \"%s\":[\n", fieldName));
                    for (; ; ) {
                      if (readNextChar() != '{') {throw new LineParseException(25);}
                      FieldMessage message = new FieldMessage();
                      json.append("          {\n");
                      char ch5;
                      for (; ; ) {
                        ch5 = readNextChar();
                        if (ch5 != '"') {break;}
                        String messageKey = readString(false);
                        if (readNextChar() != ':') {throw new LineParseException(26);}
                        switch (messageKey) {
                        case "type":
                          message.type = readString(true);
                          json.append(String.format(Locale.US, "            \"%s\":\"%s\"", messageKey, message.type));
                          break;
                        case "code":
                          message.code = readString(true);
                          json.append(String.format(Locale.US, "            \"%s\":\"%s\"", messageKey, message.code));
                          break;
                        case "subCode":
                          message.subCode = readString(true);
                          json.append(String.format(Locale.US, "            \"%s\":\"%s\"", messageKey, message.subCode));
                          break;
                        case "label":
                          message.label = readString(true);
                          json.append(String.format(Locale.US, "            \"%s\":\"%s\"", messageKey, message.label));
                          break;
                        default:
                          skipValue();
                          json.append(String.format(Locale.US, "            \"%s\":<skip>", messageKey));
                          break;
                        }
                        ch5 = readNextChar();
                        if (ch5 == ',') {json.append(",\n");}
                        if (ch5 != ',') {break;}
                      }
                      json.append("\n          ");
                      json.append(ch5);
                      if (ch5 != '}') {throw new LineParseException(27);}
                      messages.add(message);
                      ch5 = readNextChar();
                      if (ch5 == ',') {json.append(",\n");}
                      if (ch5 != ',') {
                        json.append("\n        ");
                        json.append(ch5);
                        if (ch5 != ']') {throw new LineParseException(28);}
                        if (messages.size() != 0) {
                          formField.messages = messages.toArray(new FieldMessage[messages.size()]);
                        }
                        break;
                      }
                    }
                    break;
                  }
                  // value is polymorphic, so the first significant character decides how it is
                  // read: a quote for a string, a digit or minus for an integer, 'n' for null, '['
                  // for an array.
                  case "value": {
                    ch4 = readNextChar();
                    if (ch4 == '"') {
                      formField.value = readString(false);
                      json.append(String.format(Locale.US, "        \"%s\":\"%s\"", fieldName, formField.value));
                    } else if (ch4 == '-' || ch4 >= '0' && ch4 <= '9') {
                      // Steps back one character so readInt sees the sign or first digit. Example:
                      // for 42 the cursor moves back onto '4', readInt returns 42 and an Integer
                      // is stored, which the text view later shows as empty.
                      buffer.position(buffer.position() - 1);
                      int number = readInt();
                      formField.value = number;
                      json.append(String.format(Locale.US, "        \"%s\":%d", fieldName, number));
                    } else if (ch4 == 'n') {
                      // Steps back so skipValue reads the 'n' and checks "ull"; value is left
                      // null.
                      buffer.position(buffer.position() - 1);
                      skipValue();
                      json.append(String.format(Locale.US, "        \"%s\":null", fieldName));
                    } else if (ch4 == '[') {
                      // Array of strings or of integers, depending on the first element
                      boolean isInt = false;
                      int index = 0;
                      ArrayList<String> strings = new ArrayList<>();
                      ArrayList<Integer> ints = new ArrayList<>();
                      char ch5;
                      do {
                        // Only the first element is inspected to pick the kind; an immediate ']'
                        // ends with nothing read.
                        if (index == 0) {
                          ch5 = readNextChar();
                          if (ch5 == ']') {
                            break;
                          }
                          if (ch5 == '"') {
                            strings.add(readString(false));
                            json.append(String.format(Locale.US, "          \"%s\"", strings.get(0)));
                          } else if (ch5 == '-' || ch5 >= '0' && ch5 <= '9') {
                            buffer.position(buffer.position() - 1);
                            int number = readInt();
                            ints.add(number);
                            json.append(String.format(Locale.US, "          %d", number));
                            isInt = true;
                          } else {
                            throw new LineParseException(29);
                          }
                        } else if (isInt) {
                          int number = readInt();
                          ints.add(number);
                          json.append(String.format(Locale.US, "%d", number));
                        } else {
                          strings.add(readString(true));
                          json.append(String.format(Locale.US, "\"%s\"", strings.get(strings.size() - 1)));
                        }
                        index++;
                        ch5 = readNextChar();
                        if (ch5 == ',') {
                          json.append(',');
                        }
                      } while (ch5 == ',');
                      // With index 0 the array was "[]", so no newline is echoed and value keeps
                      // its previous content.
                      if (index != 0) {
                        json.append('\n');
                      }
                      json.append("        ");
                      json.append(ch5);
                      if (ch5 != ']') {
                        throw new LineParseException(30);
                      }
                      if (index != 0) {
                        if (isInt) {
                          // Typed array sizes equal the element count. Example: [3,7] stores
                          // Integer[]{3, 7}, which submit ignores because only String values are
                          // sent.
                          formField.value = ints.toArray(new Integer[index]);
                        } else {
                          formField.value = strings.toArray(new String[strings.size()]);
                        }
                      }
                    } else {
                      throw new LineParseException(31);
                    }
                    break;
                  }
                  default:
                    // Unknown control properties are consumed whole so the delimiter check after
                    // the switch lines up.
                    skipValue();
                    json.append(String.format(Locale.US, "    \"%s\":<skip>", fieldName));
                    break;
                  }
                  ch4 = readNextChar();
                  if (ch4 == ',') {
                    json.append(",\n");
                  }
                  if (ch4 != ',') {
                    break;
                  }
                }
                json.append("\n      ");
                json.append(ch4);
                if (ch4 != '}') {throw new LineParseException(31);}
                // The control is added after its delimiter is read; a comma means another
                // "name":{...} entry follows.
                ch3 = readNextChar();
                if (ch3 == ',') {json.append(",\n");}
                formFields.add(formField);
                if (ch3 != ',') {break;}
              }
              json.append("\n    ");
              json.append(ch3);
              if (ch3 != '}') {throw new LineParseException(32);}
              // An empty control list leaves controls null, which isFailure treats as failure
              // unless success is true.
              if (formFields.size() != 0) {
                form.controls = formFields.toArray(new FormField[formFields.size()]);
              }
              break;
            }
            default:
              skipValue();
              json.append(String.format(Locale.US, "    \"%s\":<skip>", field));
              break;
            }
            ch2 = readNextChar();
            if (ch2 == ',') {json.append(",\n");}
            if (ch2 != ',') {break;}
          }
          json.append("\n  ");
          json.append(ch2);
          if (ch2 != '}') {throw new LineParseException(33);}
          result.form = form;
          break;
        }
        default:
          skipValue();
          json.append(String.format(Locale.US, "  \"%s\":<skip>", key));
          break;
        }
        ch = readNextChar();
        if (ch == ',') {json.append(",\n");}
        if (ch != ',') {break;}
      }
      json.append('\n');
      json.append(ch);
      if (ch != '}') {throw new LineParseException(34);}
    } catch (LineParseException ex) {
      result.success = false;
      result.error = new ErrorInfo();
      result.error.message = String.format(Locale.US, "JSON format error %d", ex.getLine());
      json.append(String.format(Locale.US, "\n%s", result.error.message));
    } catch (BufferUnderflowException ex) {
      result.success = false;
      result.error = new ErrorInfo();
      result.error.message = "JSON buffer underflow";
      json.append(String.format(Locale.US, "\n%s", result.error.message));
    }
    // Auto-unboxed; it is assigned in onCreate before any task runs.
    if (debugDump) {
      writeDebugFile(json.toString(), "debug1.log");
    }
    return result;
  }

  /**
   * Same cursor grammar as parseAuthResponse but only for "ticket" and "error". A parse error sets
   * error, which doInBackground treats as "no ticket" and reports.
   */
  private TicketResponse parseTicketResponse() {
    TicketResponse result = new TicketResponse();
    StringBuilder json = new StringBuilder();
    try {
      if (readNextChar() != '{') {throw new LineParseException(1);}
      json.append('{');
      json.append('\n');
      char ch;
      for (; ; ) {
        ch = readNextChar();
        if (ch != '"') {break;}
        String key = readString(false);
        if (readNextChar() != ':') {throw new LineParseException(2);}
        switch (key) {
        case "ticket":
          result.ticket = readString(true);
          json.append(String.format(Locale.US, "  \"%s\":\"%s\"", key, result.ticket));
          break;
        case "error": {
          if (readNextChar() != '{') {throw new LineParseException(3);}
          ErrorInfo error = new ErrorInfo();
          json.append(String.format(Locale.US, "  \"%s\":{\n", key));
          char ch2;
          for (; ; ) {
            ch2 = readNextChar();
            if (ch2 != '"') {break;}
            String field = readString(false);
            if (readNextChar() != ':') {throw new LineParseException(4);}
            switch (field) {
            case "code":
              error.code = readInt();
              json.append(String.format(Locale.US, "    \"%s\":%d", field, error.code));
              break;
            case "message":
              error.message = readString(true);
              json.append(String.format(Locale.US, "    \"%s\":\"%s\"", field, error.message));
              break;
            default:
              skipValue();
              json.append(String.format(Locale.US, "    \"%s\":<skip>", field));
              break;
            }
            ch2 = readNextChar();
            if (ch2 == ',') {json.append(",\n");}
            if (ch2 != ',') {break;}
          }
          json.append("\n  ");
          json.append(ch2);
          if (ch2 != '}') {throw new LineParseException(5);}
          result.error = error;
          break;
        }
        default:
          skipValue();
          json.append(String.format(Locale.US, "  \"%s\":<skip>", key));
          break;
        }
        ch = readNextChar();
        if (ch == ',') {json.append(",\n");}
        if (ch != ',') {break;}
      }
      json.append('\n');
      json.append(ch);
      if (ch != '}') {throw new LineParseException(34);}
    } catch (LineParseException ex) {
      result.error = new ErrorInfo();
      result.error.message = String.format(Locale.US, "JSON format error %d", ex.getLine());
      json.append(String.format(Locale.US, "\n%s", result.error.message));
    } catch (BufferUnderflowException ex) {
      result.error = new ErrorInfo();
      result.error.message = "JSON buffer underflow";
      json.append(String.format(Locale.US, "\n%s", result.error.message));
    }
    if (debugDump) {
      writeDebugFile(json.toString(), "debug0.log");
    }
    return result;
  }

  /**
   * Skips whitespace and then requires the exact literal true or false. Any other letter, such as
   * a quoted "true", throws BufferUnderflowException, which the parse methods report as a buffer
   * underflow.
   */
  private Boolean readBoolean() {
    for (; ; ) {
      char ch = buffer.get();
      if (isWhitespace(ch)) {
        continue;
      }
      if (ch == 't')
        if (buffer.get() == 'r' && buffer.get() == 'u' && buffer.get() == 'e') {
          return true;
        } else {
          break;
        }
      else if (ch == 'f') {
        if (buffer.get() == 'a' && buffer.get() == 'l' && buffer.get() == 's' && buffer.get() == 'e') {
          return false;
        } else {
          break;
        }
      } else {
        break;
      }
    }
    throw new BufferUnderflowException();
  }

  /**
   * Parses an optional minus and decimal digits, stopping at the first non-digit. Digits
   * accumulate in int arithmetic, so values past 2147483647 wrap around. Example: "-12," reads
   * '-', '1', '2', stops on ',' and returns -12.
   */
  private int readInt() {
    char ch;
    for (; ; ) {
      ch = buffer.get();
      if (isWhitespace(ch)) {
        continue;
      }
      break;
    }
    int result = 0;
    int sign = 1;
    if (ch == '-') {
      ch = buffer.get();
      sign = -1;
    }
    for (; ; ) {
      if (ch >= '0' && ch <= '9') {
        result *= 10;
        result += ch - '0';
      } else {
        break;
      }
      ch = buffer.get();
    }
    // The character that ended the number is pushed back so the caller's next readNextChar sees
    // the delimiter.
    buffer.position(buffer.position() - 1);
    return result * sign;
  }

  /**
   * Reads a JSON string up to its closing unescaped quote and decodes the standard escapes. With
   * quotes true it first skips whitespace and requires the opening quote. With false the caller
   * has already consumed it. Running off the end of the buffer throws BufferUnderflowException
   * from get.
   */
  private String readString(Boolean quotes) {
    char ch;
    if (quotes) {
      for (; ; ) {
        ch = buffer.get();
        if (isWhitespace(ch)) {continue;}
        if (ch == '"') {break;} else {throw new BufferUnderflowException();}
      }
    }
    StringBuilder sb = new StringBuilder();
    int unicode = 0;
    int unicodeValue = 0;
    for (; ; ) {
      ch = buffer.get();
      if (unicode == 0) {
        if (ch == '\\') {
          ch = buffer.get();
          switch (ch) {
          case '\\':
          case '"':
          case '/':
            sb.append(ch);
            break;
          case 'b':
            sb.append('\b');
            break;
          case 'n':
            sb.append('\n');
            break;
          case 't':
            sb.append('\t');
            break;
          case 'f':
            sb.append('\f');
            break;
          case 'r':
            sb.append('\r');
            break;
          case 'u':
            unicode = 1;
            unicodeValue = 0;
            break;
          default:
            throw new BufferUnderflowException();
          }
        } else if (ch == '"') {
          break;
        } else {
          sb.append(ch);
        }
      } else if (ch >= '0' && ch <= '9') {
        // Each hex digit shifts the accumulated value left by four bits before adding its own
        // value.
        unicodeValue = (unicodeValue << 4) + ch - '0';
        if (unicode == 4) {
          sb.append((char) unicodeValue);
          unicode = 0;
        } else {
          unicode++;
        }
      } else if (ch >= 'A' && ch <= 'F') {
        unicodeValue = (unicodeValue << 4) + ch - 'A' + 10;
        if (unicode == 4) {
          sb.append((char) unicodeValue);
          unicode = 0;
        } else {
          unicode++;
        }
      } else if (ch >= 'a' && ch <= 'f') {
        unicodeValue = (unicodeValue << 4) + ch - 'a' + 10;
        if (unicode == 4) {
          sb.append((char) unicodeValue);
          unicode = 0;
        } else {
          unicode++;
        }
      } else {
        throw new BufferUnderflowException();
      }
    }
    return sb.toString();
  }

  /**
   * Returns the next non-whitespace character and consumes it; at the end of input get throws
   * BufferUnderflowException.
   */
  private char readNextChar() {
    for (; ; ) {
      char ch = buffer.get();
      if (isWhitespace(ch)) {continue;}
      return ch;
    }
  }

  /**
   * Accepts JSON's four whitespace characters plus vertical tab, form feed, NEL (0x85) and
   * no-break space (0xa0).
   */
  private Boolean isWhitespace(char ch) {
    switch (ch) {
    case '\t':
    case '\n':
    case 0x0b:
    case 0x0c:
    case '\r':
    case ' ':
    case 0x85:
    case 0xa0:
      return true;
    default:
      return false;
    }
  }

  /**
   * Consumes one value of any JSON type so unknown keys can be ignored. Objects and arrays are
   * skipped by counting nesting of their own bracket kind only.
   */
  private void skipValue() {
    char ch;
    for (; ; ) {
      ch = buffer.get();
      if (isWhitespace(ch)) {continue;}
      break;
    }
    if (ch == '{') {
      int level = 0;
      for (; ; ) {
        ch = readNextChar();
        if (ch == '}') {
          if (level == 0) {return;} else {level--;}
        } else if (ch == '{') {
          level++;
        }
      }
    } else if (ch == '[') {
      int level = 0;
      for (; ; ) {
        ch = readNextChar();
        if (ch == ']') {
          if (level == 0) {return;} else {level--;}
        } else if (ch == '[') {
          level++;
        }
      }
    } else if (ch == '"') {
      for (; ; ) {
        ch = buffer.get();
        if (ch == '\\') {
          ch = buffer.get();
          switch (ch) {
          case '\\':
          case '"':
          case '/':
          case 'u':
          case 'b':
          case 't':
          case 'n':
          case 'f':
          case 'r':
            break;
          default:
            throw new BufferUnderflowException();
          }
        } else if (ch == '"') {
          return;
        }
      }
    } else if (ch == 't') {
      if (buffer.get() == 'r' && buffer.get() == 'u' && buffer.get() == 'e') {
        return;
      } else {
        throw new BufferUnderflowException();
      }
    } else if (ch == 'f') {
      if (buffer.get() == 'a' && buffer.get() == 'l' && buffer.get() == 's' && buffer.get() == 'e') {
        return;
      } else {
        throw new BufferUnderflowException();
      }
    } else if (ch == 'n') {
      if (buffer.get() == 'u' && buffer.get() == 'l' && buffer.get() == 'l') {
        return;
      } else {
        throw new BufferUnderflowException();
      }
    } else if (ch == '-' || ch >= '0' && ch <= '9') {
      if (ch == '-' || ch >= '0' && ch <= '9') {
        for (ch = buffer.get(); ch >= '0' && ch <= '9'; ch = buffer.get()) {
          ;
        }
      }
      if (ch == '.') {
        for (ch = buffer.get(); ch >= '0' && ch <= '9'; ch = buffer.get()) {
          ;
        }
      }
      boolean exponentSign = false;
      if (ch == 'e' || ch == 'E') {
        ch = buffer.get();
        exponentSign = ch == '+' || ch == '-';
      }
      // Without an exponent sign the current character is already the delimiter (or an exponent
      // digit), so only a non-digit is stepped back here.
      if (!exponentSign && (ch < '0' || ch > '9')) {
        buffer.position(buffer.position() - 1);
        return;
      }
      do {
        ch = buffer.get();
      } while (ch >= '0' && ch <= '9');
      buffer.position(buffer.position() - 1);
      return;
    } else {
      throw new BufferUnderflowException();
    }
  }

  /**
   * Hides every field named in alternatives while this field's value is non-null and shows them
   * while it is null. Example: choosing a real option of a free-text choice hides its generated
   * text field, and the empty entry shows it again.
   */
  private void updateDependentViews(FormField field) {
    if (field.alternatives != null) {
      for (int i = 0; i < field.alternatives.length; i++) {
        View view = viewsByName.get(field.alternatives[i]);
        if (view != null) {
          view.setVisibility(field.value == null ? View.VISIBLE : View.GONE);
        }
      }
    }
  }

  /**
   * Acts only while the form is waiting (action 2). Switching to 3 before execute makes repeated
   * taps do nothing. uploadTask here is the fresh instance created when the form was shown, or in
   * onCreate after recreation.
   */
  private void onSubmitClick(View v) {
    if (action == 2) {
      action = 3;
      uploadTask.execute(3);
    }
  }

  /**
   * Replaces any earlier file of the same name. Errors are reported through runOnUiThread because
   * this also runs inside doInBackground, off the UI thread.
   */
  private void writeDebugFile(String content, String filename) {
    File file = new File(getExternalFilesDir(null), filename);
    if (file.exists()) {
      if (!file.delete()) {
        runOnUiThread(() -> statusView.setText(getString(R.string.flightlog_write_file_file_delete_error)));
        return;
      }
    }
    try {
      FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
    } catch (IOException e) {
      runOnUiThread(() -> statusView.setText(getString(R.string.flightlog_write_file_IOException)));
      return;
    }
  }

  /**
   * Returns a new array without null, incomplete or file fields. A choice field that has an
   * emptyValueLabel becomes a spinner whose first entry, with a null value, means "nothing
   * chosen". A TYPE_TEXT_CHOOSE_ONE in that case also gets a companion TYPE_TEXT field placed
   * right after it in the list.
   */
  private FormField[] normalizeFields(FormField[] fields) {
    List<FormField> result = new ArrayList<>();
    for (FormField field: fields) {
      if (field == null || field.type == null || field.ident == null || field.name == null || field.type.equals("TYPE_FILE")) {
        continue;  // skip incomplete fields and file fields
      }
      if ((field.type.equals("TYPE_TEXT_CHOOSE_ONE") || field.type.equals("TYPE_CHOOSE_ONE")) && field.emptyValueLabel != null) {
        boolean freeFormChoiceMode = field.type.equals("TYPE_TEXT_CHOOSE_ONE");
        field.type = "TYPE_CHOOSE_ONE";
        FieldOption[] preExistingOptions = field.options;
        // The empty entry is prepended. Example: three server options become four, with the
        // originals at positions 1 to 3.
        FieldOption[] actualOptions = new FieldOption[preExistingOptions == null ? 1 : preExistingOptions.length + 1];
        actualOptions[0] = new FieldOption();
        actualOptions[0].value = null;
        actualOptions[0].text = field.emptyValueLabel != null ? field.emptyValueLabel : "";
        for (int i = 1; i < actualOptions.length; i++)
          actualOptions[i] = field.options[i - 1];
        field.options = actualOptions;
        result.add(field);
        if (freeFormChoiceMode) {
          // Add a text field for free input; it is hidden while one of the options is selected
          if (field.alternatives == null || field.alternatives.length == 0) {
            // The generated text field's ident is listed first in alternatives, so it is hidden
            // whenever a real option is chosen.
            field.alternatives = new String[] {field.ident + ":autogenerated_text"};
          } else {
            String[] newAlternatives = new String[field.alternatives.length + 1];
            newAlternatives[0] = field.ident + ":autogenerated_text";
            for (int i = 1; i < newAlternatives.length; i++) {
              newAlternatives[i] = field.alternatives[i - 1];
            }
            field.alternatives = newAlternatives;
          }
          // If the current value matches a real option, the text box starts empty. Otherwise the
          // value is treated as typed text and copied into it.
          boolean valueIsOption = false;
          for (int i = 0; i < field.options.length; i++) {
            if (field.options[i].value != null && field.options[i].value.equals(field.value)) {
              valueIsOption = true;
              break;
            }
          }
          FormField freeTextField = new FormField();
          freeTextField.ident = field.ident + ":autogenerated_text";
          // Shares the choice field's name so either one supplies the same parameter. At submit
          // the text field is skipped while the choice has a value, and a null choice sends
          // nothing, leaving only the typed text.
          freeTextField.name = field.name;
          freeTextField.value = valueIsOption ? "" : field.value;
          freeTextField.type = "TYPE_TEXT";
          freeTextField.isRequired = field.isRequired;
          freeTextField.isValid = false;
          freeTextField.label = null;  // No label
          result.add(freeTextField);
        }
      } else {
        result.add(field);
      }
    }
    return result.toArray(new FormField[result.size()]);
  }


  /**
   * Runs one network step off the UI thread. Its integer argument selects the first
   * login-and-upload (1) or the form submission (3). Progress strings go to statusView.
   * onPostExecute turns the AuthResponse into a dialog or a new form.
   */
  private class UploadTask extends AsyncTask<Integer, String, AuthResponse> {
    private long startTime;  // Time when started
    private long ticketTime;  // Time when the ticket was received

    /**
     * The dialog cannot be cancelled, and its button finishes the activity. BadTokenException is
     * ignored because the activity window may already be gone when the task finishes.
     */
    private void showErrorDialog(String message) {
      try {
        new AlertDialog.Builder(XcontestActivity.this)
            .setTitle("Upload error")
            .setMessage(message)
            .setCancelable(false)
            .setNeutralButton("Ok", this::onErrorDialogDismissed)
            .show();
      } catch (WindowManager.BadTokenException ex) {
        // Ignore
      }
    }

    private void onErrorDialogDismissed(DialogInterface dialog, int which) {
      XcontestActivity.this.finish();
    }

    /**
     * Same non-cancelable pattern as the error dialog; dismissing it ends the activity.
     */
    private void showSuccessDialog() {
      try {
        new AlertDialog.Builder(XcontestActivity.this)
            .setTitle("Upload completed")
            .setMessage("The tracklog was accepted by the Xcontest server")
            .setCancelable(false)
            .setNeutralButton("Ok", this::onSuccessDialogDismissed)
            .show();
      } catch (WindowManager.BadTokenException ex) {
        // Ignore
      }
    }

    private void onSuccessDialogDismissed(DialogInterface dialog, int which) {
      XcontestActivity.this.finish();
    }

    /**
     * Adds the server's message below the standard acceptance text.
     */
    private void showSuccessDialogWithMessage(String message) {
      try {
        new AlertDialog.Builder(XcontestActivity.this)
            .setTitle("Upload completed")
            .setMessage("The tracklog was accepted by the Xcontest server\n\n" + message)
            .setCancelable(false)
            .setNeutralButton("Ok", this::onSuccessMessageDismissed)
            .show();
      } catch (WindowManager.BadTokenException ex) {
        // Ignore
      }
    }

    private void onSuccessMessageDismissed(DialogInterface dialog, int which) {
      XcontestActivity.this.finish();
    }

    /**
     * Fills files and returns "Success", or returns an error text that doInBackground reports. For
     * the list file "server.txt" the contents are split on newlines. Any other existing file
     * becomes a one-element list.
     */
    private String checkInputFile() {
      File file = new File(getExternalFilesDir(null), filename);
      if (file.exists()) {
        if (file.getName().equals("server.txt")) {
          try {
            files = FileUtils.readFileToString(file, StandardCharsets.UTF_8).split("\n");
            if (files.length == 0) {
              return "No file names in batch file";
            }
          } catch (FileNotFoundException ex) {
            return String.format(Locale.US, "File %s does not exist", filename);
          } catch (IOException ex) {
            return String.format(Locale.US, "File %s IO exception", filename);
          }
        } else {
          files = new String[1];
          files[0] = filename;
        }
      } else {
        return String.format(Locale.US, "File %s does not exist", filename);
      }
      return "Success";
    }

    /**
     * Decides whether a reply is an error. An error object fails, and success passes. Otherwise a
     * form with controls is required, and a required "flight[tracklog]" control marked invalid
     * fails. Its first "error" message is copied into response.error so the dialog can show it. A
     * reply with neither success nor a usable form fails with no message.
     */
    private boolean isFailure(AuthResponse response) {
      if (response.error != null) {
        return true;
      }
      if (response.success) {
        return false;
      }
      if (response.form != null && response.form.controls != null) {
        for (int i = 0; i < response.form.controls.length; i++) {
          FormField field = response.form.controls[i];
          // Only the required, invalid tracklog control counts; every other invalid control is
          // left for the user to fix in the form.
          if (field == null
              || field.name == null || !field.name.equals("flight[tracklog]")
              || !field.isRequired
              || field.isValid) {
            continue;
          }
          if (field.messages != null) {
            for (int j = 0; j < field.messages.length; j++) {
              if (field.messages[j].type != null && field.messages[j].type.equals("error")) {
                response.error = new ErrorInfo();
                response.error.message = field.messages[j].label;
                break;
              }
            }
            return true;
          } else {
            return true;
          }
        }
      } else {
        // Not successful and no controls: failure, shown as "Unknown error (2)" because no error
        // object was set.
        return true;
      }
      return false;
    }


    /**
     * Validates the input file, requests a ticket, waits the minimum delay, then sends either the
     * multipart login request or the form values. Every path returns an AuthResponse; network and
     * hashing exceptions become error results instead of propagating.
     */
    @Override
    protected AuthResponse doInBackground(Integer... actions) {
      String failureReason = checkInputFile();
      if (!failureReason.equals("Success")) {
        return errorResult(failureReason);
      }
      // API key followed by the API secret
      String key = "YOUR_XCONTEST_API_KEY" + "YOUR_XCONTEST_API_SECRET";
      String hashedKey, ticket;
      String failure;
      try {
        publishProgress("Connecting to server");
        startTime = System.currentTimeMillis();
        // The hex digest contains only characters that URLEncoder leaves unchanged, so encoding it
        // before appendQueryParameter does not alter it.
        hashedKey = sha1Hex(key);
        // Scheme and authority come from the server setting, so a custom host or port applies to
        // every request here.
        Uri uri = new Uri.Builder()
            .scheme(server.getScheme())
            .encodedAuthority(server.getEncodedAuthority())
            .appendEncodedPath("api/gate/ticket/")
            .appendQueryParameter("key", "YOUR_XCONTEST_API_KEY")
            .appendQueryParameter("hash", URLEncoder.encode(hashedKey, "UTF-8"))
            .build();
        URL obj = new URL(uri.toString());
        HttpURLConnection connection = (HttpURLConnection)obj.openConnection();
        // Ten seconds each for connect and read; a timeout surfaces as an IOException and becomes
        // an error result.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setRequestMethod("POST");
        connection.setDoInput(true);
        String results = IOUtils.toString(new BufferedInputStream(connection.getInputStream()), StandardCharsets.UTF_8);
        if (debugDump) {
          writeDebugFile(results + "\n", "debug2.txt");
        }
        // Each reply replaces the shared cursor before its parser runs, since parsing starts at
        // the buffer's current position.
        buffer = CharBuffer.wrap(results);
        TicketResponse ticketResponse = parseTicketResponse();
        if (ticketResponse.error != null) {
          if (ticketResponse.error.message != null) {
            return errorResult(ticketResponse.error.message);
          }
          return errorResult("Could not get ticket");
        } else if (ticketResponse.ticket == null) {
          return errorResult("Could not get ticket");
        } else {
          ticket = ticketResponse.ticket;
          // The follow-up request must carry a hash over the fresh ticket, so a ticket is usable
          // only with this recomputed hash.
          hashedKey = sha1Hex(ticket + key);
          waitMinimumDelay();
          if (actions[0] == 1) {
            publishProgress("Login (sending file)");
            uri = new Uri.Builder()
                .scheme(server.getScheme())
                .encodedAuthority(server.getEncodedAuthority())
                .appendEncodedPath("api/gate/request/")
                .query("flight")
                .appendQueryParameter("key", "YOUR_XCONTEST_API_KEY")
                .appendQueryParameter("ticket", ticket)
                .appendQueryParameter("authticket", "")
                .appendQueryParameter("username", username)
                .appendQueryParameter("password", password)
                .appendQueryParameter("hash", URLEncoder.encode(hashedKey, "UTF-8"))
                .appendQueryParameter("lng", Locale.getDefault().getLanguage())
                .build();
            obj = new URL(uri.toString());
            // The current time in the boundary makes it unlikely to occur inside the file bytes.
            String boundary = "GpsDump-" + System.currentTimeMillis();
            connection = (HttpURLConnection)obj.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type",
                String.format("multipart/form-data; boundary=%s", boundary));
            OutputStream os = connection.getOutputStream();
            // The writer does not auto-flush and shares os with the raw file copy. Each part is
            // flushed before the file bytes go straight to os, otherwise buffered text could
            // arrive after the bytes it should precede.
            PrintWriter writer = new PrintWriter(
                new OutputStreamWriter(os, StandardCharsets.UTF_8), false);
            writer.append("--").append(boundary).append("\r\n");
            writer.format(Locale.US, "Content-Disposition: form-data; name=\"login[username]\"\r\n\r\n%s\r\n", username);
            writer.flush();
            writer.append("--").append(boundary).append("\r\n");
            writer.format(Locale.US, "Content-Disposition: form-data; name=\"login[password]\"\r\n\r\n%s\r\n", password);
            writer.flush();
            writer.append("--").append(boundary).append("\r\n");
            writer.append("Content-Disposition: form-data; name=\"flight[is_active]\"\r\n\r\nY\r\n");
            writer.flush();
            writer.append("--").append(boundary).append("\r\n");
            writer.format(Locale.US, "Content-Disposition: form-data; name=\"flight[class]\"\r\n\r\n%s\r\n", faiClass);
            writer.flush();
            // The glider name part is omitted when empty; the other text parts are always sent.
            if (gliderName.length() != 0) {
              writer.append("--").append(boundary).append("\r\n");
              writer.format(Locale.US, "Content-Disposition: form-data; name=\"flight[glider_name]\"\r\n\r\n%s\r\n", gliderName);
              writer.flush();
            }
            writer.append("--").append(boundary).append("\r\n");
            writer.format(Locale.US, "Content-Disposition: form-data; name=\"flight[glider_catg]\"\r\n\r\n%s\r\n", gliderCategory);
            writer.flush();
            writer.append("--").append(boundary).append("\r\n");
            writer.format(Locale.US, "Content-Disposition: form-data; name=\"flight[comment]\"\r\n\r\n%s\r\n", comment);
            writer.flush();
            writer.append("--").append(boundary).append("\r\n");
            // The part's filename is the bare list entry, while the bytes come from that name
            // resolved in the external files directory.
            writer.format(Locale.US, "Content-Disposition: form-data; name=\"flight[tracklog]\"; filename=\"%s\"\r\n", files[0]);
            writer.append("Content-Type: application/octet-stream\r\n\r\n");
            writer.flush();
            File file = new File(getExternalFilesDir(null), files[0]);
            FileInputStream inputStream = new FileInputStream(file);
            byte[] bytes = new byte[4096];
            int bytesRead = -1;
            // Copies the file in 4096-byte chunks straight to the connection stream, bypassing the
            // writer.
            while ((bytesRead = inputStream.read(bytes)) != -1) {
              os.write(bytes, 0, bytesRead);
            }
            os.flush();
            inputStream.close();
            // Multipart needs a CRLF between the file data and the closing boundary, which ends
            // with "--".
            writer.append("\r\n");
            writer.flush();
            writer.append("--").append(boundary).append("--\r\n");
            // Closing completes the request body before the response is read.
            writer.close();  // Flush/close
            results = IOUtils.toString(new BufferedInputStream(connection.getInputStream()), StandardCharsets.UTF_8);
            if (debugDump) {
              writeDebugFile(results + "\n", "debug3.log");
            }
            buffer = CharBuffer.wrap(results);
            return parseAuthResponse();
          } else if (actions[0] == 3) {
            // Collects the idents of every field listed in the alternatives of a field that has a
            // value, that is, every section currently hidden. Such fields are left out of the
            // body. Example: a chosen option excludes its generated free-text field.
            HashSet<String> autogeneratedButNotSelectedTextfields = new HashSet<>();
            for (FormField field : fields) {
              if (field.value != null && field.alternatives != null) {
                for (String name : field.alternatives) {
                  autogeneratedButNotSelectedTextfields.add(name);
                }
              }
            }
            List<FormParam> params = new ArrayList<>();
            for (FormField field : fields) {
              String name = field.name;
              if (autogeneratedButNotSelectedTextfields.contains(field.ident)) {
                continue;
              }
              // Multi-choice fields send one pair per selected option, all under the same name.
              if (field.type.equals("TYPE_CHOOSE_MORE")) {
                if (field.options != null)
                  for (FieldOption option : field.options) {
                    if (option.selected) {
                      params.add(new FormParam(name, option.value));
                    }
                  }
              } else if (field.value != null) {
                // Only String values are sent. Null values, Integer or array values from the
                // parser, and unchecked logical fields produce no pair.
                if (field.value instanceof String) {
                  params.add(new FormParam(name, (String)field.value));
                }
              }
            }
            uri = new Uri.Builder()
                .scheme(server.getScheme())
                .encodedAuthority(server.getEncodedAuthority())
                .appendEncodedPath("api/gate/request/")
                .query("flight")
                .appendQueryParameter("key", "YOUR_XCONTEST_API_KEY")
                .appendQueryParameter("ticket", ticket)
                .appendQueryParameter("authticket", authTicket)
                .appendQueryParameter("username", username)
                .appendQueryParameter("password", password)
                .appendQueryParameter("hash", URLEncoder.encode(hashedKey, "UTF-8"))
                .appendQueryParameter("lng", Locale.getDefault().getLanguage())
                .build();
            obj = new URL(uri.toString());
            connection = (HttpURLConnection)obj.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            // Names are written raw and values URL-encoded. Example: name "flight[comment]" with
            // value "a b" gives flight[comment]=a+b.
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream os = connection.getOutputStream();
            PrintWriter writer = new PrintWriter(
                new OutputStreamWriter(os, StandardCharsets.UTF_8), false);
            for (int i = 0; i < params.size(); i++) {
              if (i != 0) {
                writer.append('&');
              }
              writer.append(params.get(i).name);
              writer.append('=');
              writer.append(URLEncoder.encode(params.get(i).value, "UTF-8"));
            }
            writer.flush();
            writer.close();  // Close/flush
            results = IOUtils.toString(new BufferedInputStream(connection.getInputStream()), StandardCharsets.UTF_8);
            if (debugDump) {
              writeDebugFile(results + "\n", "debug4.log");
            }
            buffer = CharBuffer.wrap(results);
            return parseAuthResponse();
          } else {
            // Any other action number returns an error result whose message is the ticket text.
            return errorResult(ticket);
          }
        }
      } catch (NoSuchAlgorithmException ex) {
        failure = "Missing hashing algorithm";
      } catch (IOException ex) {
        failure = ex.getLocalizedMessage();
      }
      // Reached only from the catch blocks, since every path inside the try returns.
      return errorResult(failure);
    }

    /**
     * Builds a failure reply: success stays false and error is set, so isFailure returns true and
     * the message is shown.
     */
    private AuthResponse errorResult(String error) {
      AuthResponse result = new AuthResponse();
      result.error = new ErrorInfo();
      result.error.message = error;
      return result;
    }

    // Keeps at least about two seconds between the ticket request and the next request
    private void waitMinimumDelay() {
      // Example: if the ticket arrived 300 ms after start, the task sleeps 1700 ms. At 1990 ms or
      // more there is no sleep, so waits under ten milliseconds are skipped. An interrupted sleep
      // is ignored.
      ticketTime = System.currentTimeMillis();
      if (ticketTime - startTime < 1990) {
        try {
          Thread.sleep(startTime + 2000 - ticketTime);
        } catch (Throwable ex) {
        }
      }
    }

    /**
     * Handles four outcomes on the UI thread: no result, failure dialog, form to fill (not success
     * but not failure), or success dialog. The orientation is switched back to sensor-driven
     * whenever a dialog is shown.
     */
    @Override
    protected void onPostExecute(AuthResponse result) {
      String failureReason;
      if (result == null) {
        failureReason = "Unknown error (1)";
      } else if (isFailure(result)) {
        if (result.error != null) {
          failureReason = result.error.message != null ? result.error.message : "Unknown error (2)";
        } else {
          failureReason = "Unknown error (2)";
        }
      } else if (!result.success) {
        if (authTicket == null) {
          // Only the first form reply's ticket is kept; later replies cannot replace it.
          authTicket = result.authTicket;
        }
        // controls is non-null here because isFailure returns true whenever a not-successful reply
        // lacks form or controls.
        fields = normalizeFields(result.form.controls);
        action = 2;
        // A fresh task is needed for the later submit, because this instance has already run.
        uploadTask = new UploadTask();
        statusView.setText("You may have to scroll\ndown to check all items");
        buildForm();
        return;
      } else {
        // On success, the first labeled message of the "tracklog" file control, if any, is shown
        // with the acceptance text; otherwise the plain success dialog.
        if (result.form != null && result.form.controls != null) {
          for (int i = 0; i < result.form.controls.length; i++) {
            FormField field = result.form.controls[i];
            if (field != null && field.ident != null && field.type != null
                && field.ident.equals("tracklog") && field.type.equals("TYPE_FILE")) {
              if (field.messages != null) {
                for (int j = 0; j < field.messages.length; j++) {
                  if (field.messages[j] != null && field.messages[j].label != null) {
                    showSuccessDialogWithMessage(field.messages[j].label);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    return;
                  }
                }
              }
            }
          }
        }
        showSuccessDialog();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        return;
      }
      showErrorDialog(failureReason);
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    @Override
    protected void onProgressUpdate(String... progress) {
      // Runs on the UI thread; only the first string of each publishProgress call is shown.
      statusView.setText(progress[0]);
    }

  }


  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }


  /**
   * Reads the debug and server settings, wires the submit button, then either restores state or
   * starts the first upload. The key "xcontest_action" marks state saved by this activity. On
   * restore the form is rebuilt only when action is 2; no task is started here when the saved
   * action is 1 or 3.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.xcontest_activity);
    debugDump = (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("dumpDebugData", false));
    // Only the scheme and authority of this URI are used for requests.
    server = Uri.parse(PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
        .getString("xcontestServer", "https://xcontest.org"));
    inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    statusView = (TextView)findViewById(R.id.xcontest_text_status);
    uploadTask = new UploadTask();
    findViewById(R.id.xcontest_button_submit).setOnClickListener(this::onSubmitClick);
    if (savedInstanceState != null && savedInstanceState.containsKey("xcontest_action")) {
      filename = savedInstanceState.getString("xcontest_filename");
      username = savedInstanceState.getString("xcontest_username");
      password = savedInstanceState.getString("xcontest_password");
      faiClass = savedInstanceState.getString("xcontest_faiclass");
      gliderCategory = savedInstanceState.getString("xcontest_glider_category");
      gliderName = savedInstanceState.getString("xcontest_glider_name");
      comment = savedInstanceState.getString("xcontest_comment");
      action = savedInstanceState.getInt("xcontest_action");
      authTicket = savedInstanceState.getString("xcontest_authticket");
      // The deserialized fields keep user-entered values and selection flags; buildForm creates
      // new views and rebinds listeners to them.
      fields = (FormField[]) savedInstanceState.getSerializable("xcontest_fields");
      if (action == 2) {
        buildForm();
      }
    } else {
      Intent intent = getIntent();
      filename = intent.getStringExtra("EXTRA_FILENAME");
      username = intent.getStringExtra("EXTRA_USERNAME");
      password = intent.getStringExtra("EXTRA_PASSWORD");
      faiClass = intent.getStringExtra("EXTRA_FAI_CLASS");
      gliderCategory = intent.getStringExtra("EXTRA_GLIDER_CATEGORY");
      gliderName = intent.getStringExtra("EXTRA_GLIDER_NAME");
      comment = intent.getStringExtra("EXTRA_COMMENT");
      // A new launch always starts with the login-and-upload step; its result decides whether a
      // form is shown.
      action = 1;
      uploadTask.execute(action);
    }
  }


  @Override
  protected void onResume() {
    super.onResume();

  }


  /**
   * Saves every field needed to resume, including the action state and the fields array with its
   * current user input. A recreated activity can then redraw the form with the same values.
   */
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    outState.putString("xcontest_filename", filename);
    outState.putString("xcontest_username", username);
    outState.putString("xcontest_password", password);
    outState.putString("xcontest_faiclass", faiClass);
    outState.putString("xcontest_glider_category", gliderCategory);
    outState.putString("xcontest_glider_name", gliderName);
    outState.putString("xcontest_comment", comment);
    outState.putInt("xcontest_action", action);
    outState.putString("xcontest_authticket", authTicket);
    outState.putSerializable("xcontest_fields", fields);

    super.onSaveInstanceState(outState);
  }

  /**
   * Returns the lowercase hex SHA-1 of the UTF-8 bytes, two characters per byte (40 in total).
   * Masking each shifted byte with 0x0f removes sign extension. Example: byte 0xAB (-85) shifts to
   * -6, masks to 10, and yields "ab".
   */
  private String sha1Hex(String key) throws NoSuchAlgorithmException {
    final char[] digits = {'0', '1', '2', '3', '4', '5', '6', '7', '8',
        '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    MessageDigest sha = MessageDigest.getInstance("SHA-1");
    sha.update(key.getBytes(StandardCharsets.UTF_8));
    byte[] bytes = sha.digest();
    StringBuilder result = new StringBuilder();
    for (byte b : bytes) {
      result.append(digits[b >> 4 & 0x0f]).append(digits[b & 0x0f]);
    }
    return result.toString();
  }
}
