/*
 * A view binding for the catalog_profile_activity layout. inflate loads the layout and passes the
 * root to bind. bind looks up nine views by id: a content layout, a progress bar, a toolbar and
 * six text views. It then wraps them with the root, which must be a LinearLayout. The first view
 * that cannot be found stops the lookups, and bind throws a NullPointerException naming that
 * view's resource.
 */
package com.lanredor.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;

import com.lanredor.android.R;

/**
 * Holds the views of the catalog profile screen.
 */
public final class CatalogProfileActivityBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout llContent;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView tvDisconnect;

  @NonNull
  public final TextView tvEmail;

  @NonNull
  public final TextView tvHolds;

  @NonNull
  public final TextView tvLoans;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvRemove;

  /**
   * The constructor is private, so instances come only from bind, after all nine views have been
   * found.
   */
  private CatalogProfileActivityBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout llContent, @NonNull ProgressBar progressBar, @NonNull Toolbar toolbar, @NonNull TextView tvDisconnect, @NonNull TextView tvEmail, @NonNull TextView tvHolds, @NonNull TextView tvLoans, @NonNull TextView tvName, @NonNull TextView tvRemove) {
    this.rootView = rootView;
    this.llContent = llContent;
    this.progressBar = progressBar;
    this.toolbar = toolbar;
    this.tvDisconnect = tvDisconnect;
    this.tvEmail = tvEmail;
    this.tvHolds = tvHolds;
    this.tvLoans = tvLoans;
    this.tvName = tvName;
    this.tvRemove = tvRemove;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CatalogProfileActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CatalogProfileActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated without attaching, using parent only for layout parameters. The root
    // is added to parent afterwards, and only when attachToParent is true.
    View root = inflater.inflate(R.layout.catalog_profile_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CatalogProfileActivityBinding bind(@NonNull View rootView) {
    int id;
    // Suppose tv_email is absent. The lookups from ll_content through tv_disconnect succeed, and
    // id then holds R.id.tv_email. The break skips the constructor, the exception names that
    // resource, and the views after it are never looked up.
    missingId: {
      id = R.id.ll_content;
      LinearLayout llContent = rootView.findViewById(id);
      if (llContent == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = rootView.findViewById(id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tv_disconnect;
      TextView tvDisconnect = rootView.findViewById(id);
      if (tvDisconnect == null) {
        break missingId;
      }

      id = R.id.tv_email;
      TextView tvEmail = rootView.findViewById(id);
      if (tvEmail == null) {
        break missingId;
      }

      id = R.id.tv_holds;
      TextView tvHolds = rootView.findViewById(id);
      if (tvHolds == null) {
        break missingId;
      }

      id = R.id.tv_loans;
      TextView tvLoans = rootView.findViewById(id);
      if (tvLoans == null) {
        break missingId;
      }

      id = R.id.tv_name;
      TextView tvName = rootView.findViewById(id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tv_remove;
      TextView tvRemove = rootView.findViewById(id);
      if (tvRemove == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout. A root of another type throws
      // ClassCastException here rather than the missing-view exception.
      return new CatalogProfileActivityBinding((LinearLayout) rootView, llContent, progressBar, toolbar, tvDisconnect, tvEmail, tvHolds, tvLoans, tvName, tvRemove);
    }
    // getResourceName turns the numeric id into its package:type/name form, so the message is
    // readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
