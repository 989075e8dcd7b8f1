/*
 * A view binding for the catalog_authentication_activity layout. inflate loads the layout and
 * passes its root to bind. bind finds the container frame and the toolbar, in that order, and
 * wraps them with the root, which must be a LinearLayout. If either view is absent, bind throws a
 * NullPointerException naming the first missing id.
 */
package com.lanredor.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;

import com.lanredor.android.R;

/**
 * Holds the views of the catalog login screen.
 */
public final class CatalogAuthenticationActivityBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout container;

  @NonNull
  public final Toolbar toolbar;

  private CatalogAuthenticationActivityBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout container, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.container = container;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CatalogAuthenticationActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CatalogAuthenticationActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches the root to parent. parent only supplies layout parameters, and the
    // root is added to it afterwards when attachToParent is true.
    View root = inflater.inflate(R.layout.catalog_authentication_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CatalogAuthenticationActivityBinding bind(@NonNull View rootView) {
    int id;
    // id is set before every lookup, so a break out of this block carries the missing view's id to
    // the error message. For example, if container is found but toolbar is not, the message names
    // toolbar.
    missingId: {
      id = R.id.container;
      FrameLayout container = rootView.findViewById(id);
      if (container == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      return new CatalogAuthenticationActivityBinding((LinearLayout) rootView, container, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
