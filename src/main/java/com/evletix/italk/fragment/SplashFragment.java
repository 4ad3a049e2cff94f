/*
 * Shows one full-screen splash image and, when enabled, a start button. The button records the
 * splash as seen, stores the app's version and hands off to a listener. The image and the flag
 * live on fields, and onSaveInstanceState and onCreate carry them across recreation. onCreateView
 * builds the view once and detaches it from any previous parent before returning it again.
 */
package com.evletix.italk.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.evletix.italk.util.AppUtil;
import com.evletix.italk.util.PreferenceHelper;
import com.evletix.italk.util.PreferenceUtil;
import com.elnolin.italk.R;

public final class SplashFragment extends BaseFragment implements View.OnClickListener {

    private Context context;

    private View rootView;

    private int imageResId;

    private boolean startupEnabled;

    private OnStartupListener listener;

    /**
     * Values are set on fields, not arguments. imageResId and startupEnabled are saved in
     * onSaveInstanceState. After recreation the listener is taken from the activity if it
     * implements OnStartupListener.
     */
    public static SplashFragment newInstance(int imageResId,
                                             boolean startupEnabled, OnStartupListener listener) {
        SplashFragment fragment = new SplashFragment();
        fragment.imageResId = imageResId;
        fragment.startupEnabled = startupEnabled;
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public void onClick(View v) {
        // Only the start button is handled.
        switch (v.getId()) {
            case R.id.btn_startup:
                // The preference writes and the listener call share one try, so an exception while
                // reading the version skips the listener and is only printed.
                try {
                    PreferenceHelper prefs = PreferenceUtil
                            .getPreferences(getActivity());
                    // "splash" set to false marks the splash as shown; the version code and name
                    // are stored beside it.
                    prefs.put("splash", false);
                    prefs.put("versionCode", AppUtil.getVersionCode(context));
                    prefs.put("versionName", AppUtil.getVersionName(context));

                    if (listener != null) {
                        listener.checkLoginAndEnter();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both values are restored only when the image key is present; the startup flag falls back
        // to the field's current value.
        if (savedInstanceState != null
                && savedInstanceState.containsKey("SplashFragment:Content")) {
            imageResId = savedInstanceState.getInt("SplashFragment:Content");
            startupEnabled = savedInstanceState.getBoolean("SplashFragment:Startup", startupEnabled);
        }

        context = this.getActivity();
        // A listener passed to newInstance takes priority. Otherwise the activity is used if it
        // implements OnStartupListener; if not, a click only writes the preferences.
        if (listener == null && context instanceof OnStartupListener) {
            listener = (OnStartupListener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The view is built once per fragment instance and then reused.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_splash, null);
            rootView.findViewById(R.id.splash_image).setBackgroundResource(
                    imageResId);
            ImageButton button = (ImageButton) rootView
                    .findViewById(R.id.btn_startup);
            if (startupEnabled) {
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(this);
            } else {
                button.setVisibility(View.GONE);
            }
        }

        // A reused rootView may still be attached to the old container; removing it lets the
        // framework add it again without the error Android raises for a child that already has a
        // parent.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        return rootView;

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("SplashFragment:Content", imageResId);
        outState.putBoolean("SplashFragment:Startup", startupEnabled);
    }

    /**
     * Called when the start button is tapped, after the preferences have been written.
     */
    public interface OnStartupListener {
        public void checkLoginAndEnter();
    }
}
