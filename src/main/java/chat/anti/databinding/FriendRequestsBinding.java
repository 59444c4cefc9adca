/*
 * Holds the FrameLayout root of a friend-requests layout and returns it as the binding's root
 * view.
 */
package chat.anti.databinding;

import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class FriendRequestsBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  public FriendRequestsBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }
}
