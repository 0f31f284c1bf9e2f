package io.branch.unity;

import android.app.Activity;

/**
 * Stand-in for the Branch Unity plugin's activity, which the Unity engine hosts. A plain Activity:
 * the engine and the plugin are not rebuilt here.
 */
public class BranchUnityActivity extends Activity {
}
