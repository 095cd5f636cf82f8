/*
 * Wraps the root LinearLayout of the jsalert status-head layout, with no fields for child views.
 * inflate always inflates without attaching and then adds the view to parent itself when asked.
 * bind wraps the root after a null check.
 */
package com.bravotix.nmp3000quicktracker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.bravotix.nmp3000quicktracker.R;

public final class ServiceStatusHeadJsalertBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private ServiceStatusHeadJsalertBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @NonNull
  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ServiceStatusHeadJsalertBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ServiceStatusHeadJsalertBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false and calling addView afterwards sends both cases through bind. When
    // attachToParent is true, parent must not be null or addView throws.
    View root = inflater.inflate(R.layout.service_status_head_jsalert, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ServiceStatusHeadJsalertBinding bind(@NonNull View rootView) {
    // The check runs even though the parameter is marked @NonNull, because that annotation is not
    // enforced at run time. The cast below throws if the root is not a LinearLayout.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ServiceStatusHeadJsalertBinding((LinearLayout) rootView);
  }
}
