/*
 * A view binding for the fragment_onboarding layout. inflate loads the layout and passes its root
 * to bind. bind looks up the content frame, the title and body texts, and the primary and
 * secondary buttons, in that order, and wraps them with a LinearLayout root. If any of them is
 * absent, bind throws a NullPointerException naming the first missing id, and the lookups after it
 * are skipped.
 */
package com.lanredor.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.lanredor.android.R;

/**
 * Binding for fragment_onboarding: a step's content (its cover or grid), title, body and the two
 * action buttons.
 */
public final class FragmentOnboardingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout content;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView body;

  @NonNull
  public final Button btnPrimary;

  @NonNull
  public final Button btnSecondary;

  /**
   * The constructor is private, so a binding exists only once bind has found all five views.
   */
  private FragmentOnboardingBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout content,
      @NonNull TextView title, @NonNull TextView body, @NonNull Button btnPrimary,
      @NonNull Button btnSecondary) {
    this.rootView = rootView;
    this.content = content;
    this.title = title;
    this.body = body;
    this.btnPrimary = btnPrimary;
    this.btnSecondary = btnSecondary;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentOnboardingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentOnboardingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached, with parent giving only its layout parameters. The root is
    // added to parent as a separate step when attachToParent is set.
    View root = inflater.inflate(R.layout.fragment_onboarding, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentOnboardingBinding bind(@NonNull View rootView) {
    int id;
    // Each id is stored before its lookup, so a break leaves the missing one in id. For example,
    // if btn_secondary is absent, the first four lookups succeed and the message names
    // btn_secondary.
    missingId: {
      id = R.id.content;
      FrameLayout content = rootView.findViewById(id);
      if (content == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      id = R.id.body;
      TextView body = rootView.findViewById(id);
      if (body == null) {
        break missingId;
      }

      id = R.id.btn_primary;
      Button btnPrimary = rootView.findViewById(id);
      if (btnPrimary == null) {
        break missingId;
      }

      id = R.id.btn_secondary;
      Button btnSecondary = rootView.findViewById(id);
      if (btnSecondary == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root. A different root type fails here with
      // ClassCastException.
      return new FragmentOnboardingBinding((LinearLayout) rootView, content, title, body,
          btnPrimary, btnSecondary);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
