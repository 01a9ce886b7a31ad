package com.dallaria.sorensen;

import android.app.DialogFragment;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class AboutDialogFragment extends DialogFragment {

    /**
     * Wired to the quit button in onCreateView; it simply closes the dialog.
     */
    private void onQuitClicked(View view) {
        dismiss();
    }


    static AboutDialogFragment newInstance() {
        return new AboutDialogFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        String apkVersion, apkVersionName;
        int apkVersionCode = 0;
        CharSequence apkCompileText;
        View view = inflater.inflate(R.layout.misc_about_gpsdump, container, false);
        view.setBackgroundColor(Color.parseColor("#303030"));

        // The calendar uses GMT, so the printed build time is the same on every device whatever
        // its local time zone.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+00:00"));
        getDialog().setTitle("About GpsDump");

        try {
            PackageInfo pinfo = getActivity().getApplicationContext().getPackageManager().getPackageInfo("com.dallaria.sorensen", 0);
            apkVersionName = pinfo.versionName;
            apkVersionCode = pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException nnfe) {
            apkVersionName = "0.0";
            apkVersionCode = 0;
        }
        TextView apkVersionView = (TextView) view.findViewById(R.id.misc_about_version);
        apkVersionView.setTextColor(Color.parseColor("#F0F0F0"));
        apkVersion = String.format(Locale.US, "Version %s, release %d", apkVersionName, apkVersionCode);
        apkVersionView.setText(apkVersion);

        // The calendar is reset and then loaded with the fixed millisecond constant, so the fields
        // read below come from that instant and not from the current time.
        calendar.clear();
        calendar.setTimeInMillis(1674383045843L);
        int cyear = calendar.get(Calendar.YEAR);
        int cmonth = calendar.get(Calendar.MONTH);
        int cdate = calendar.get(Calendar.DAY_OF_MONTH);
        int chour = calendar.get(Calendar.HOUR_OF_DAY);
        int cminute = calendar.get(Calendar.MINUTE);
        int csecond = calendar.get(Calendar.SECOND);
        TextView apkCompileDateView = (TextView) view.findViewById(R.id.misc_about_buildtime);
        apkCompileDateView.setTextColor(Color.parseColor("#F0F0F0"));
        // Calendar.MONTH is zero-based, hence the +1: a MONTH of 0 prints as "01". Every other
        // field is zero-padded to two digits.
        apkCompileText = String.format(Locale.US, "Buildtime %d-%02d-%02d  %02d:%02d:%02d", cyear, cmonth + 1, cdate, chour, cminute, csecond);
        apkCompileDateView.setText(apkCompileText);

        TextView copyrightView = (TextView) view.findViewById(R.id.misc_about_copyright);
        copyrightView.setTextColor(Color.parseColor("#F0F0F0"));
        copyrightView.setText(getString(R.string.about_gpsdump_copyright));

        TextView disclaimerView = (TextView) view.findViewById(R.id.misc_about_disclaimer);
        disclaimerView.setTextColor(Color.parseColor("#F0F0F0"));
        disclaimerView.setText(getString(R.string.about_gpsdump_disclaimer));

        Button quit_btn = (Button) view.findViewById(R.id.misc_about_quit);
        // The lambda forwards the clicked view to onQuitClicked, which ignores it.
        quit_btn.setOnClickListener((viewElement) -> onQuitClicked(viewElement));

        return view;
    }
}
