/*
 * Gives typed access to the views of the r2_audio_fragment layout, whose root is a LinearLayout
 * holding the cover, title, playback buttons and timeline. Both inflate overloads build the view
 * tree and pass it to bind. bind looks up each child by id and either returns a binding with every
 * field set or throws, so callers never get a partly filled binding. bind can also be called on a
 * tree inflated elsewhere, as long as that tree's root is a LinearLayout and it has every required
 * id.
 */
package org.readium.r2.navigator.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import org.readium.r2.navigator.R;

public final class R2AudioFragmentBinding implements ViewBinding {
  /**
   * Root of the inflated layout. It is private, so callers reach it only through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout controls;

  @NonNull
  public final ImageView r2CoverView;

  @NonNull
  public final ImageButton r2Next;

  @NonNull
  public final ImageButton r2PlayPause;

  @NonNull
  public final ImageButton r2Previous;

  @NonNull
  public final ImageButton r2SkipBackward;

  @NonNull
  public final ImageButton r2SkipForward;

  @NonNull
  public final SeekBar r2TimelineBar;

  @NonNull
  public final TextView r2TimelineDuration;

  @NonNull
  public final TextView r2TimelinePosition;

  @NonNull
  public final TextView r2Title;

  private R2AudioFragmentBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout controls,
      @NonNull ImageView r2CoverView, @NonNull ImageButton r2Next,
      @NonNull ImageButton r2PlayPause, @NonNull ImageButton r2Previous,
      @NonNull ImageButton r2SkipBackward, @NonNull ImageButton r2SkipForward,
      @NonNull SeekBar r2TimelineBar, @NonNull TextView r2TimelineDuration,
      @NonNull TextView r2TimelinePosition, @NonNull TextView r2Title) {
    this.rootView = rootView;
    this.controls = controls;
    this.r2CoverView = r2CoverView;
    this.r2Next = r2Next;
    this.r2PlayPause = r2PlayPause;
    this.r2Previous = r2Previous;
    this.r2SkipBackward = r2SkipBackward;
    this.r2SkipForward = r2SkipForward;
    this.r2TimelineBar = r2TimelineBar;
    this.r2TimelineDuration = r2TimelineDuration;
    this.r2TimelinePosition = r2TimelinePosition;
    this.r2Title = r2Title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static R2AudioFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a parent and is not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static R2AudioFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false, then adding the view by hand below, lets the parent
    // still supply layout params while attachToParent controls attachment. If attachToParent is
    // true, parent must be non-null, or addView throws.
    View root = inflater.inflate(R.layout.r2_audio_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static R2AudioFragmentBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view still in "id".
    int id;
    // Each lookup searches rootView and its descendants in a fixed order. For example, if both
    // r2_next and r2_title are absent, the error names r2_next because it is checked first.
    missingId: {
      id = R.id.controls;
      LinearLayout controls = rootView.findViewById(id);
      if (controls == null) {
        break missingId;
      }

      id = R.id.r2_coverView;
      ImageView r2CoverView = rootView.findViewById(id);
      if (r2CoverView == null) {
        break missingId;
      }

      id = R.id.r2_next;
      ImageButton r2Next = rootView.findViewById(id);
      if (r2Next == null) {
        break missingId;
      }

      id = R.id.r2_playPause;
      ImageButton r2PlayPause = rootView.findViewById(id);
      if (r2PlayPause == null) {
        break missingId;
      }

      id = R.id.r2_previous;
      ImageButton r2Previous = rootView.findViewById(id);
      if (r2Previous == null) {
        break missingId;
      }

      id = R.id.r2_skipBackward;
      ImageButton r2SkipBackward = rootView.findViewById(id);
      if (r2SkipBackward == null) {
        break missingId;
      }

      id = R.id.r2_skipForward;
      ImageButton r2SkipForward = rootView.findViewById(id);
      if (r2SkipForward == null) {
        break missingId;
      }

      id = R.id.r2_timelineBar;
      SeekBar r2TimelineBar = rootView.findViewById(id);
      if (r2TimelineBar == null) {
        break missingId;
      }

      id = R.id.r2_timelineDuration;
      TextView r2TimelineDuration = rootView.findViewById(id);
      if (r2TimelineDuration == null) {
        break missingId;
      }

      id = R.id.r2_timelinePosition;
      TextView r2TimelinePosition = rootView.findViewById(id);
      if (r2TimelinePosition == null) {
        break missingId;
      }

      id = R.id.r2_title;
      TextView r2Title = rootView.findViewById(id);
      if (r2Title == null) {
        break missingId;
      }

      // The cast assumes the root is a LinearLayout. Another root type throws ClassCastException
      // here, but only after every child lookup has succeeded.
      return new R2AudioFragmentBinding((LinearLayout) rootView, controls, r2CoverView, r2Next,
          r2PlayPause, r2Previous, r2SkipBackward, r2SkipForward, r2TimelineBar,
          r2TimelineDuration, r2TimelinePosition, r2Title);
    }
    // This line is reached only through a break, so id holds the first id whose lookup returned
    // null. Its full resource name makes the exception message identify the exact view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
