/*
 * Builds the about view from its layout and fills one text view with the app name, then the
 * installed version name on a second line. Each resume switches the title bar to its back mode,
 * titled About, and that back button pops the fragment back stack.
 */
package az_88363.cloudnest.com.az_88363jp;

import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * About screen: the app's name and version, with a back button in the title bar.
 */
public class FragmentAbout extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        // The version stays empty if the package lookup fails, so only the name shows.
        String version = "";
        try {
            version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView) view.findViewById(R.id.txtAbout)).setText(getString(R.string.app_name) + "\n" + version);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppMainActivity) getActivity()).getTitleBarMgr().Mode_ShowBack("About", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
    }
}
