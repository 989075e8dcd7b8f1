/*
 * Binds the audiobook player layout to typed fields, so callers use references instead of
 * searching views by ID. inflate expands the layout resource and passes the resulting tree to
 * bind. bind looks up each required child by ID in a fixed order and hands them to the private
 * constructor. The root must be a ConstraintLayout, and the first absent child in that order is
 * the one named in the thrown exception. Once built, the object holds only final references and
 * does no further lookups.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import org.readium.r2.navigator.R;

public final class ActivityR2AudiobookBinding implements ViewBinding {
  /**
   * The inflated root, returned by getRoot; bind stores the same object in constraintView.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView chapterTime;

  @NonNull
  public final TextView chapterView;

  /**
   * Not found by ID: bind stores the root itself here, so this field and getRoot return the same
   * view.
   */
  @NonNull
  public final ConstraintLayout constraintView;

  @NonNull
  public final LinearLayout controls;

  @NonNull
  public final ImageButton fastBack;

  @NonNull
  public final ImageButton fastForward;

  @NonNull
  public final ImageView imageView;

  /**
   * Typed as ConstraintLayout, so the view with ID linearLayout must be one; the generic
   * findViewById result is cast to this type when assigned.
   */
  @NonNull
  public final ConstraintLayout linearLayout;

  @NonNull
  public final ImageButton nextChapter;

  @NonNull
  public final ImageButton playPause;

  @NonNull
  public final ImageButton prevChapter;

  @NonNull
  public final TextView progressTime;

  @NonNull
  public final SeekBar seekBar;

  /**
   * Private, so instances come only from bind, which has already confirmed that every argument was
   * found.
   */
  private ActivityR2AudiobookBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView chapterTime, @NonNull TextView chapterView,
      @NonNull ConstraintLayout constraintView, @NonNull LinearLayout controls,
      @NonNull ImageButton fastBack, @NonNull ImageButton fastForward,
      @NonNull ImageView imageView, @NonNull ConstraintLayout linearLayout,
      @NonNull ImageButton nextChapter, @NonNull ImageButton playPause,
      @NonNull ImageButton prevChapter, @NonNull TextView progressTime,
      @NonNull SeekBar seekBar) {
    this.rootView = rootView;
    this.chapterTime = chapterTime;
    this.chapterView = chapterView;
    this.constraintView = constraintView;
    this.controls = controls;
    this.fastBack = fastBack;
    this.fastForward = fastForward;
    this.imageView = imageView;
    this.linearLayout = linearLayout;
    this.nextChapter = nextChapter;
    this.playPause = playPause;
    this.prevChapter = prevChapter;
    this.progressTime = progressTime;
    this.seekBar = seekBar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Form with no parent: the root gets no layout params from a parent and is not attached to
   * anything.
   */
  @NonNull
  public static ActivityR2AudiobookBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityR2AudiobookBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed with attachToRoot false so LayoutInflater can build layout params from
    // it without adding the view, and so the call returns the inflated root rather than the
    // parent; attaching is done below by hand.
    View root = inflater.inflate(R.layout.activity_r2_audiobook, parent, false);
    // attachToParent true needs a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs on the fresh root, so a layout lacking any required ID fails at inflation rather
    // than at first use.
    return bind(root);
  }

  @NonNull
  public static ActivityR2AudiobookBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first required view that is missing.
    int id;
    // Each lookup writes its ID into id before searching, so a break leaves id holding the one
    // that failed; e.g. if only fast_back is absent, chapterTime, chapterView and controls pass
    // and id ends as R.id.fast_back.
    missingId: {
      id = R.id.chapterTime;
      TextView chapterTime = rootView.findViewById(id);
      if (chapterTime == null) {
        break missingId;
      }

      id = R.id.chapterView;
      TextView chapterView = rootView.findViewById(id);
      if (chapterView == null) {
        break missingId;
      }

      // The root is cast directly rather than searched for, so no ID check applies to it; a root
      // of another type throws ClassCastException here.
      ConstraintLayout constraintView = (ConstraintLayout) rootView;

      id = R.id.controls;
      LinearLayout controls = rootView.findViewById(id);
      if (controls == null) {
        break missingId;
      }

      id = R.id.fast_back;
      ImageButton fastBack = rootView.findViewById(id);
      if (fastBack == null) {
        break missingId;
      }

      id = R.id.fast_forward;
      ImageButton fastForward = rootView.findViewById(id);
      if (fastForward == null) {
        break missingId;
      }

      id = R.id.imageView;
      ImageView imageView = rootView.findViewById(id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.linearLayout;
      ConstraintLayout linearLayout = rootView.findViewById(id);
      if (linearLayout == null) {
        break missingId;
      }

      id = R.id.next_chapter;
      ImageButton nextChapter = rootView.findViewById(id);
      if (nextChapter == null) {
        break missingId;
      }

      id = R.id.play_pause;
      ImageButton playPause = rootView.findViewById(id);
      if (playPause == null) {
        break missingId;
      }

      id = R.id.prev_chapter;
      ImageButton prevChapter = rootView.findViewById(id);
      if (prevChapter == null) {
        break missingId;
      }

      id = R.id.progressTime;
      TextView progressTime = rootView.findViewById(id);
      if (progressTime == null) {
        break missingId;
      }

      id = R.id.seekBar;
      SeekBar seekBar = rootView.findViewById(id);
      if (seekBar == null) {
        break missingId;
      }

      return new ActivityR2AudiobookBinding((ConstraintLayout) rootView, chapterTime, chapterView,
          constraintView, controls, fastBack, fastForward, imageView, linearLayout, nextChapter,
          playPause, prevChapter, progressTime, seekBar);
    }
    // getResourceName turns the integer ID back into its full package:type/entry name so the
    // message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
