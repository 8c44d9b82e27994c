package at.fenvaria.eventbert.ui;

import android.webkit.WebView;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView that keeps what the app sets for web content debugging. */
@Implements(WebView.class)
public class DebuggingSwitch extends ShadowWebView {
    static final List<Boolean> set = new ArrayList<>();

    @Implementation
    public static void setWebContentsDebuggingEnabled(boolean enabled) {
        set.add(enabled);
    }
}
