/*
 * Binds the small floating action button layout, whose root view is itself the button, so no child
 * lookup is needed. The inflate methods inflate that layout, optionally add it to a parent, and
 * hand it to bind.
 */
package miveren.hlibs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import miveren.hlibs.R;

public final class LayoutFabSmallBinding implements ViewBinding {
  @NonNull
  private final FloatingActionButton rootView;

  @NonNull
  public final FloatingActionButton btnFab;

  private LayoutFabSmallBinding(@NonNull FloatingActionButton rootView,
      @NonNull FloatingActionButton btnFab) {
    this.rootView = rootView;
    this.btnFab = btnFab;
  }

  @Override
  @NonNull
  public FloatingActionButton getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutFabSmallBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutFabSmallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // As in the other bindings, the inflater gets the parent only for layout params, and
    // attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.layout_fab_small, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutFabSmallBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // rootView and btnFab are the same object. A root that isn't a FloatingActionButton makes this
    // cast throw ClassCastException.
    FloatingActionButton btnFab = (FloatingActionButton) rootView;

    return new LayoutFabSmallBinding((FloatingActionButton) rootView, btnFab);
  }
}
