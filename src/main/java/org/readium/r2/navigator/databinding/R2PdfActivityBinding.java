/*
 * Gives typed access to the r2_pdf_activity layout, a ConstraintLayout root holding one
 * FragmentContainerView. inflate builds the tree and hands it to bind. bind looks up the container
 * by id and throws if it is absent, so a returned binding always has both references set.
 */
package org.readium.r2.navigator.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;

import org.readium.r2.navigator.R;

public final class R2PdfActivityBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FragmentContainerView r2PdfNavigator;

  private R2PdfActivityBinding(@NonNull ConstraintLayout rootView,
      @NonNull FragmentContainerView r2PdfNavigator) {
    this.rootView = rootView;
    this.r2PdfNavigator = r2PdfNavigator;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static R2PdfActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static R2PdfActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params during inflation. Attachment happens in the next
    // step, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.r2_pdf_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static R2PdfActivityBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.r2_pdf_navigator;
      FragmentContainerView r2PdfNavigator = rootView.findViewById(id);
      if (r2PdfNavigator == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout only after the container lookup succeeds. A wrong
      // root type therefore shows up as a ClassCastException rather than as the missing-view
      // error.
      return new R2PdfActivityBinding((ConstraintLayout) rootView, r2PdfNavigator);
    }
    // Converts the numeric id into its resource name so the message names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
