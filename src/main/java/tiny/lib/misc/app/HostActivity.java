package tiny.lib.misc.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import tiny.lib.misc.annotations.ContentView;
import tiny.lib.misc.utils.StringResolver;

/**
 * Shows the layout that the class's @ContentView names. The application tracks the activity in
 * front for dialogs (TinyApplication).
 */
public abstract class HostActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int layout = layoutOf(getClass());
        if (layout != 0) setContentView(layout);
    }

    /** The layout id of the most derived class that names one; 0 if none does. */
    protected int layoutOf(Class<?> type) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            ContentView view = c.getAnnotation(ContentView.class);
            if (view != null) {
                String name = view.value().isEmpty() ? view.layout() : view.value();
                return StringResolver.resolveId(this, name);
            }
        }
        return 0;
    }
}
