// Stand-in: the support library's action bar, under its shrunk name. It shows nothing.
package android.support.v7.app;

public class a {

    public void a(boolean enabled) {
    }
}
