/*
 * Binds the app-icon selection sheet layout, a LinearLayout holding a warning card and a chip
 * group, to typed fields. inflate inflates the layout, optionally attaches it, and passes the root
 * to bind. bind looks up both children and fails fast if either is absent.
 */
package miveren.hlibs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.ChipGroup;

import miveren.hlibs.R;

public final class ModalSelectAppIconBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialCardView cardWarning;

  @NonNull
  public final ChipGroup chipGroup;

  private ModalSelectAppIconBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialCardView cardWarning, @NonNull ChipGroup chipGroup) {
    this.rootView = rootView;
    this.cardWarning = cardWarning;
    this.chipGroup = chipGroup;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ModalSelectAppIconBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ModalSelectAppIconBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach, so the view is added once, below, and only on request. A
    // true flag with a null parent throws.
    View root = inflater.inflate(R.layout.modal_select_app_icon, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ModalSelectAppIconBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Lookups run card_warning first, then chipGroup, and id keeps the one that failed. So the
    // NullPointerException names card_warning when the card is absent, even if the chip group is
    // also absent.
    missingId: {
      id = R.id.card_warning;
      MaterialCardView cardWarning = ViewBindings.findChildViewById(rootView, id);
      if (cardWarning == null) {
        break missingId;
      }

      id = R.id.chipGroup;
      ChipGroup chipGroup = ViewBindings.findChildViewById(rootView, id);
      if (chipGroup == null) {
        break missingId;
      }

      return new ModalSelectAppIconBinding((LinearLayout) rootView, cardWarning, chipGroup);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
