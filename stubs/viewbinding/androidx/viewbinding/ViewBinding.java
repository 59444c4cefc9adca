// Stand-in for androidx.viewbinding (not served): a generated layout binding hands out its layout's root view.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

public interface ViewBinding {
    @NonNull
    View getRoot();
}
