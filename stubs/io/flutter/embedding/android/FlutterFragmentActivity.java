/*
 * Stand-in for the Flutter engine's host activity, which no registry here serves. No engine runs:
 * it does only the host's part that the app relies on, moving from the launch theme to the theme
 * that the activity's NormalTheme meta-data names.
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Extends plain Activity in this stub, unlike Flutter's class, which extends AndroidX
 * FragmentActivity.
 */
public class FlutterFragmentActivity extends Activity {
    static final String NORMAL_THEME_META_DATA_KEY = "io.flutter.embedding.android.NormalTheme";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        switchToNormalTheme();
        super.onCreate(savedInstanceState);
    }

    private void switchToNormalTheme() {
        try {
            Bundle metaData = getPackageManager()
                    .getActivityInfo(getComponentName(), PackageManager.GET_META_DATA).metaData;
            int theme = metaData == null ? 0 : metaData.getInt(NORMAL_THEME_META_DATA_KEY, 0);
            if (theme != 0) setTheme(theme);
        } catch (PackageManager.NameNotFoundException e) {
            // Not registered in the manifest: the launch theme stays.
        }
    }
}
