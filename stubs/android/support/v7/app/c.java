// Stand-in: the support library's activity base, under its shrunk name. A plain Activity.
package android.support.v7.app;

import android.app.Activity;

public class c extends Activity {

    private final a actionBar = new a();

    /** The support action bar. */
    public a b() {
        return actionBar;
    }
}
