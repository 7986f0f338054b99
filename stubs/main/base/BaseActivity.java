/*
 * Stand-in for the AndroidX component activity that MainActivity extends (not served under this
 * name): a plain Activity with a saved-state registry (e.b) and context-available listeners (j).
 */
package base;

import android.app.Activity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BaseActivity extends Activity {

    public final Registry e = new Registry();

    public final List<ContextAvailableListener> contextListeners = new ArrayList<>();

    public final void j(ContextAvailableListener listener) {
        contextListeners.add(listener);
    }

    public static final class Registry {
        public final Providers b = new Providers();
    }

    public static final class Providers {
        public final Map<String, SavedStateProvider> byKey = new LinkedHashMap<>();

        public void b(String key, SavedStateProvider provider) {
            byKey.put(key, provider);
        }
    }
}
