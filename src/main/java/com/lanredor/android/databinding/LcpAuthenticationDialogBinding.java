/*
 * A view binding for the lcp_authentication_dialog layout. inflate loads the layout and passes its
 * root to bind. bind finds the hint link, the passphrase field, the field's enclosing input
 * layout, the prompt and the submit button, in that order, and wraps them with a LinearLayout
 * root. A missing view makes bind throw a NullPointerException naming the first id it could not
 * find.
 */
package com.lanredor.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import com.lanredor.android.R;

/**
 * Holds the views of the LCP passphrase dialog.
 */
public final class LcpAuthenticationDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView hintLink;

  @NonNull
  public final TextInputEditText passphraseInput;

  @NonNull
  public final TextInputLayout passphraseInputLayout;

  @NonNull
  public final TextView prompt;

  @NonNull
  public final Button submitButton;

  /**
   * The constructor is private, so instances come only from bind, once all five views are present.
   */
  private LcpAuthenticationDialogBinding(@NonNull LinearLayout rootView, @NonNull TextView hintLink, @NonNull TextInputEditText passphraseInput, @NonNull TextInputLayout passphraseInputLayout, @NonNull TextView prompt, @NonNull Button submitButton) {
    this.rootView = rootView;
    this.hintLink = hintLink;
    this.passphraseInput = passphraseInput;
    this.passphraseInputLayout = passphraseInputLayout;
    this.prompt = prompt;
    this.submitButton = submitButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LcpAuthenticationDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LcpAuthenticationDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation leaves the root unattached, using parent only for layout parameters. Adding the
    // root to parent happens next, and only when attachToParent is true.
    View root = inflater.inflate(R.layout.lcp_authentication_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LcpAuthenticationDialogBinding bind(@NonNull View rootView) {
    int id;
    // Before each lookup, id takes that view's id, so a break leaves the missing view's id for the
    // message. For example, a missing submit_button is reported only after the other four views
    // are found.
    missingId: {
      id = R.id.hint_link;
      TextView hintLink = rootView.findViewById(id);
      if (hintLink == null) {
        break missingId;
      }

      id = R.id.passphrase_input;
      TextInputEditText passphraseInput = rootView.findViewById(id);
      if (passphraseInput == null) {
        break missingId;
      }

      // The edit text and its enclosing input layout are separate views, and each must be found on
      // its own.
      id = R.id.passphrase_input_layout;
      TextInputLayout passphraseInputLayout = rootView.findViewById(id);
      if (passphraseInputLayout == null) {
        break missingId;
      }

      id = R.id.prompt;
      TextView prompt = rootView.findViewById(id);
      if (prompt == null) {
        break missingId;
      }

      id = R.id.submit_button;
      Button submitButton = rootView.findViewById(id);
      if (submitButton == null) {
        break missingId;
      }

      // The cast requires the root to be a LinearLayout. Any other root type throws
      // ClassCastException here.
      return new LcpAuthenticationDialogBinding((LinearLayout) rootView, hintLink, passphraseInput, passphraseInputLayout, prompt, submitButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
