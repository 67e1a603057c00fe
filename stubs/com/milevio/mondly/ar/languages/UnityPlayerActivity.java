// Stand-in for Unity's player activity (the engine is not rebuilt): a plain Activity.
package com.milevio.mondly.ar.languages;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
