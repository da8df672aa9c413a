/*
 * An activity that adds nothing to what Activity already provides.
 */
package net.quarino.kream.mylocker;

import android.app.Activity;

public class LKDummyHomeActivity extends Activity {

}
