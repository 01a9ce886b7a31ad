package com.dallaria.sorensen;

import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

// The FtpLoginDialog gathers the FTP server login parameters and
// hands them to the listener.
public class FtpLoginDialog extends DialogFragment
{
    static FileListener listener;
    static FtpConfig settings;
    static Uri fileUri;

    View view;

    // The copy button does nothing.
    private static void onCopyClicked(final View clickedView)
    {
    }

    // The cancel button simply closes the dialog.
    private void onCancelClicked(final View clickedView)
    {
        // Do not do anything with the input, just close the dialog box.
        dismiss();
    }

    // The OK button accepts the changes and hands them off to the
    // caller for processing.
    private void onOkClicked(final View clickedView)
    {
        // Access the global settings.
        final Context context = getActivity().getBaseContext();
        final SharedPreferences globalSettings = PreferenceManager.getDefaultSharedPreferences(context);

        // Allow the global settings to be edited.
        final SharedPreferences.Editor editor = globalSettings.edit();

        String text;
        boolean isChanged = false;

        // Check if the address has changed.
        if(!(text = ((EditText)view.findViewById(R.id.ftp_server_login_address_input)).getText().toString()).equals(settings.address))
        {
            // Save the change to the settings.
            settings.address = text;

            // Change the global setting.
            editor.putString("FtpServerLoginAddress", text);
            isChanged = true;
        }

        // Check if the user name has changed.
        if(!(text = ((EditText)view.findViewById(R.id.ftp_server_login_username_input)).getText().toString()).equals(settings.username))
        {
            // Save the change to the settings.
            settings.username = text;

            // Change the global setting.
            editor.putString("FtpServerLoginUsername", text);
            isChanged = true;
        }

        // Check if the password has changed.
        if(!(text = ((EditText)view.findViewById(R.id.ftp_server_login_password_input)).getText().toString()).equals(settings.password))
        {
            // Save the change to the settings.
            settings.password = text;

            // Change the global setting.
            editor.putString("FtpServerLoginPassword", text);
            isChanged = true;
        }

        text = ((EditText)view.findViewById(R.id.ftp_server_login_remote_name_input)).getText().toString();

        // Find the last slash character.
        int lastPath;
        if((lastPath = text.lastIndexOf('/')) >= 0)
        {
            // Extract the folder path from the file name.
            String remoteFolder = text.substring(0, lastPath + 1);
            String oldFolder = globalSettings.getString("FtpServerLoginRemoteFolder", "").trim();
            if(!remoteFolder.equals(oldFolder))
            {
                // Save the current remote folder.
                editor.putString("FtpServerLoginRemoteFolder", remoteFolder);
                isChanged = true;
            }
        }

        // Check if the remote name has changed.
        if(!text.equals(settings.remoteName))
        {
            // Save the new remote file name, including the path.
            settings.remoteName = text;

            // Save the global file name.
            editor.putString("FtpServerLoginRemoteName", text);
            isChanged = true;
        }

        // Commit changes, but only if something changed.
        if(isChanged)
        {
            editor.apply();
        }

        // The listener is depending on the FTP server login to provide
        // all the credentials, so call it.
        if(listener != null)
        {
            listener.onFileSelected(settings);
        }

        // Close the dialog.
        dismiss();
    }

    // Obtain a new instance, using the constructor with arguments defined by this class.
    static FtpLoginDialog newInstance(Uri local, FileListener listen)
    {
        fileUri = local;
        listener = listen;
        return new FtpLoginDialog();
    }

    // Create the fragment.
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    // Create the view.
    @SuppressWarnings("Convert2Lambda")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Set up the float dialog view from the resource view.
        view = inflater.inflate(R.layout.ftp_server_login, container, false);

        // Set the title.
        getDialog().setTitle("FTP server login");

        // Access the global settings.
        final Context context = getActivity().getBaseContext();
        final SharedPreferences globalSettings = PreferenceManager.getDefaultSharedPreferences(context);

        // Create a new file entry object to hold the global settings.
        settings = new FtpConfig();

        // Pull all the settings from the global preferences.
        settings.address = globalSettings.getString("FtpServerLoginAddress", "").trim();
        settings.username = globalSettings.getString("FtpServerLoginUsername", "").trim();
        settings.password = globalSettings.getString("FtpServerLoginPassword", "").trim();
        settings.remoteName = globalSettings.getString("FtpServerLoginRemoteFolder", "").trim();

        // Save the passed-in URI.
        settings.uri = fileUri;

        // Update the FTP login dialog.
        ((EditText)view.findViewById(R.id.ftp_server_login_address_input)).setText(settings.address);
        ((EditText)view.findViewById(R.id.ftp_server_login_username_input)).setText(settings.username);
        ((EditText)view.findViewById(R.id.ftp_server_login_password_input)).setText(settings.password);
        ((EditText)view.findViewById(R.id.ftp_server_login_remote_name_input)).setText(settings.remoteName);

        // Обработчик кнопки копирования.
        ((Button)view.findViewById(R.id.ftp_server_login_button_copy)).setOnClickListener(FtpLoginDialog::onCopyClicked);

        // Обработчик кнопки отмены.
        ((Button)view.findViewById(R.id.ftp_server_login_button_cancel)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                onCancelClicked(v);
            }
        });

        // Обработчик кнопки OK.
        ((Button)view.findViewById(R.id.ftp_server_login_button_ok)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                onOkClicked(v);
            }
        });

        // Return the view.
        return view;
    }
}
