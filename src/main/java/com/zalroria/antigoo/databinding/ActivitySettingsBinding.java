package com.zalroria.antigoo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalroria.antigoo.R;

/**
 * Binds the settings screen, whose LinearLayout root holds toolbar and layoutMain, the container
 * that hosts the settings fragment.
 */
public final class ActivitySettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FragmentContainerView layoutMain;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Private: built only by inflate or bind once both views are found.
   */
  private ActivitySettingsBinding(@NonNull LinearLayout rootView,
      @NonNull FragmentContainerView layoutMain, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.layoutMain = layoutMain;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * No parent, so the root keeps default layout params until some container adds it.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so bind receives the layout root; a null parent with attachToParent true
    // throws. Inflating through an activity's inflater also adds the fragment named in the layout.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    // The parent served inflate only for the root's layout params; adding happens here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Finds the two required views under rootView or throws NullPointerException naming the missing
   * one.
   */
  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // id is set before each lookup so the message names whichever view was missing.
    missingId: {
      // layoutMain is checked first, so it is the one named when both are missing.
      id = R.id.layoutMain;
      FragmentContainerView layoutMain = ViewBindings.findChildViewById(rootView, id);
      if (layoutMain == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout root is not a LinearLayout.
      return new ActivitySettingsBinding((LinearLayout) rootView, layoutMain, toolbar);
    }
    // Only reached by break; the message carries the full resource name of id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
