/*
 * inflate always inflates without attaching, adds the root to the parent itself when asked, and
 * then hands the root to bind. bind finds the six buttons by id under that root and keeps the
 * references for callers, who reach the layout through getRoot.
 */
package chat.anti.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.antiland.R;

/**
 * View binding for res/layout/activity_secret_menu.xml: a LinearLayout root and its six buttons.
 * (androidx.viewbinding is not on the class path, so it does not implement ViewBinding.)
 */
public final class ActivitySecretMenuBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button devButton;

  @NonNull
  public final Button devButton2;

  @NonNull
  public final Button devButton3;

  @NonNull
  public final Button logDumpButton;

  @NonNull
  public final Button sendReceiptsButton;

  @NonNull
  public final Button viewLogsButton;

  private ActivitySecretMenuBinding(@NonNull LinearLayout rootView, @NonNull Button devButton,
      @NonNull Button devButton2, @NonNull Button devButton3, @NonNull Button logDumpButton,
      @NonNull Button sendReceiptsButton, @NonNull Button viewLogsButton) {
    this.rootView = rootView;
    this.devButton = devButton;
    this.devButton2 = devButton2;
    this.devButton3 = devButton3;
    this.logDumpButton = logDumpButton;
    this.sendReceiptsButton = sendReceiptsButton;
    this.viewLogsButton = viewLogsButton;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySecretMenuBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the layout parameters of the XML root are not resolved against a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySecretMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false and then calling addView separately means bind always receives the
    // layout's own root rather than the parent; attachToParent set to true with a null parent
    // throws at addView.
    View root = inflater.inflate(R.layout.activity_secret_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySecretMenuBinding bind(@NonNull View rootView) {
    // The root is cast to LinearLayout and each view found by id to Button, so a layout whose root
    // or buttons are of another type throws ClassCastException here.
    return new ActivitySecretMenuBinding((LinearLayout) rootView,
        (Button) rootView.findViewById(R.id.devButton),
        (Button) rootView.findViewById(R.id.devButton2),
        (Button) rootView.findViewById(R.id.devButton3),
        (Button) rootView.findViewById(R.id.logDumpButton),
        (Button) rootView.findViewById(R.id.sendReceiptsButton),
        (Button) rootView.findViewById(R.id.viewLogsButton));
  }
}
