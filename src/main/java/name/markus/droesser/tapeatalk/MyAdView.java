/*
 * Declares ad view lifecycle methods that do nothing; getAdView returns null, so callers get no
 * view.
 */
package name.markus.droesser.tapeatalk;

import android.content.Context;
import android.view.View;

public class MyAdView {
    public MyAdView(Context ctx) {
    }

    public View getAdView(Context ctx) {
        return null;
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
    }

    public void start() {
    }
}
