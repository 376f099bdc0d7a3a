// Stand-in for androidx.viewbinding.ViewBinding (androidx.databinding:viewbinding is not served
// here); balloon 1.2.7's generated binding classes implement it.
package androidx.viewbinding;

import android.view.View;
import androidx.annotation.NonNull;

/** A binding of a layout's views. */
public interface ViewBinding {
    /** The layout's root view. */
    @NonNull
    View getRoot();
}
