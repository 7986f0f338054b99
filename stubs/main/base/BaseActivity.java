/*
 * Stand-in for the AndroidX component activity that MainActivity extends (not served under this
 * name): a plain Activity with a saved-state registry and context-available listeners.
 */
package base;

import android.app.Activity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BaseActivity extends Activity {

    public final SavedStateRegistry savedStateRegistry = new SavedStateRegistry();

    public final List<ContextAvailableListener> contextListeners = new ArrayList<>();

    public final void addOnContextAvailableListener(ContextAvailableListener listener) {
        contextListeners.add(listener);
    }

    public static final class SavedStateRegistry {
        public final Map<String, SavedStateProvider> byKey = new LinkedHashMap<>();

        public void registerSavedStateProvider(String key, SavedStateProvider provider) {
            // A repeated key quietly replaces the earlier provider here; AndroidX throws
            // IllegalArgumentException instead.
            byKey.put(key, provider);
        }
    }
}
