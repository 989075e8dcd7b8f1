/*
 * Binds the audio activity layout: a ConstraintLayout root holding a FragmentContainerView under
 * audio_navigator. inflate expands it and passes it to bind. bind throws NullPointerException
 * naming audio_navigator if that child is absent; otherwise it returns a binding over both views.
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

public final class R2AudioActivityBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The container view found by ID; the binding holds only the view and does not touch any
   * fragment inside it.
   */
  @NonNull
  public final FragmentContainerView audioNavigator;

  private R2AudioActivityBinding(@NonNull ConstraintLayout rootView,
      @NonNull FragmentContainerView audioNavigator) {
    this.rootView = rootView;
    this.audioNavigator = audioNavigator;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static R2AudioActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static R2AudioActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false makes inflate return the inflated root, which bind then checks.
    View root = inflater.inflate(R.layout.r2_audio_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static R2AudioActivityBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.audio_navigator;
      FragmentContainerView audioNavigator = rootView.findViewById(id);
      if (audioNavigator == null) {
        break missingId;
      }

      // The root is cast here, after the lookup, so a wrong root type throws ClassCastException
      // only once audio_navigator is found.
      return new R2AudioActivityBinding((ConstraintLayout) rootView, audioNavigator);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
