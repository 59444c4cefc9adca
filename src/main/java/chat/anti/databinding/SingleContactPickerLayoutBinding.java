/*
 * Holds the RelativeLayout root of the single contact picker row layout and returns it as the
 * binding's root view.
 */
package chat.anti.databinding;

import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class SingleContactPickerLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  public SingleContactPickerLayoutBinding(@NonNull RelativeLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }
}
