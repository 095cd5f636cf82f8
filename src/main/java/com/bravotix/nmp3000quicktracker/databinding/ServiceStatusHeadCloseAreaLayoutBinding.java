/*
 * Exposes the single ImageView of the status-head close-area layout, statusHeadExitArea, as a
 * field. The inflate overloads build R.layout.service_status_head_close_area_layout through
 * ViewDataBinding.inflateInternal, and bind wraps an existing view tree. Overloads without a
 * component use DataBindingUtil's default component. The class is abstract and its constructor
 * only stores the view it receives.
 */
package com.bravotix.nmp3000quicktracker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.bravotix.nmp3000quicktracker.R;

public abstract class ServiceStatusHeadCloseAreaLayoutBinding extends ViewDataBinding {
  @NonNull
  public final ImageView statusHeadExitArea;

  /**
   * A subclass supplies the ImageView found in the inflated tree; _localFieldCount goes to
   * ViewDataBinding unchanged.
   */
  protected ServiceStatusHeadCloseAreaLayoutBinding(Object _bindingComponent, View _root,
      int _localFieldCount, ImageView statusHeadExitArea) {
    super(_bindingComponent, _root, _localFieldCount);
    this.statusHeadExitArea = statusHeadExitArea;
  }

  @NonNull
  public static ServiceStatusHeadCloseAreaLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // When attachToRoot is true, the inflated tree is also added to root.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ServiceStatusHeadCloseAreaLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ServiceStatusHeadCloseAreaLayoutBinding>inflateInternal(inflater, R.layout.service_status_head_close_area_layout, root, attachToRoot, component);
  }

  @NonNull
  public static ServiceStatusHeadCloseAreaLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ServiceStatusHeadCloseAreaLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With a null parent and false attach, the caller must add the returned root view itself.
    return ViewDataBinding.<ServiceStatusHeadCloseAreaLayoutBinding>inflateInternal(inflater, R.layout.service_status_head_close_area_layout, null, false, component);
  }

  public static ServiceStatusHeadCloseAreaLayoutBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ServiceStatusHeadCloseAreaLayoutBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The base bind resolves the binding for this layout id, and the cast narrows the result to
    // this type.
    return (ServiceStatusHeadCloseAreaLayoutBinding)bind(component, view, R.layout.service_status_head_close_area_layout);
  }
}
