/*
 * Holds the views of the status-head layout: root and detail panels, close, open/close and two
 * resize buttons, a TabLayout, and three WebViews alongside three SwipeRefreshLayouts. Besides
 * view references it carries one bindable variable, a QuickTrackerViewModel. Its setter is
 * abstract, and its getter returns the stored field, which stays null until set. The inflate
 * overloads build R.layout.service_status_head_layout and bind wraps an existing view tree, using
 * DataBindingUtil's default component unless one is passed.
 */
package com.bravotix.nmp3000quicktracker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravotix.nmp3000quicktracker.R;
import com.bravotix.nmp3000quicktracker.general.QuickTrackerViewModel;
import com.google.android.material.tabs.TabLayout;

public abstract class ServiceStatusHeadLayoutBinding extends ViewDataBinding {
  @NonNull
  public final SwipeRefreshLayout refreshWebView1;

  @NonNull
  public final SwipeRefreshLayout refreshWebView2;

  @NonNull
  public final SwipeRefreshLayout refreshWebView3;

  @NonNull
  public final ImageView statusHeadCloseBtn;

  @NonNull
  public final RelativeLayout statusHeadDetails;

  @NonNull
  public final ImageView statusHeadOpenCloseBtn;

  @NonNull
  public final ImageView statusHeadResizeBottomLeftBtn;

  @NonNull
  public final ImageView statusHeadResizeBottomRightBtn;

  @NonNull
  public final RelativeLayout statusHeadRoot;

  @NonNull
  public final TabLayout tabs;

  @NonNull
  public final WebView webView1;

  @NonNull
  public final WebView webView2;

  @NonNull
  public final WebView webView3;

  @Bindable
  protected QuickTrackerViewModel mQuickTrackerViewModel;

  /**
   * Stores the thirteen views it is passed, in parameter order. A subclass that swaps two
   * same-typed arguments, such as two WebViews, still compiles but wires the wrong view to each
   * field.
   */
  protected ServiceStatusHeadLayoutBinding(Object _bindingComponent, View _root,
      int _localFieldCount, SwipeRefreshLayout refreshWebView1,
      SwipeRefreshLayout refreshWebView2, SwipeRefreshLayout refreshWebView3,
      ImageView statusHeadCloseBtn, RelativeLayout statusHeadDetails,
      ImageView statusHeadOpenCloseBtn, ImageView statusHeadResizeBottomLeftBtn,
      ImageView statusHeadResizeBottomRightBtn, RelativeLayout statusHeadRoot, TabLayout tabs,
      WebView webView1, WebView webView2, WebView webView3) {
    super(_bindingComponent, _root, _localFieldCount);
    this.refreshWebView1 = refreshWebView1;
    this.refreshWebView2 = refreshWebView2;
    this.refreshWebView3 = refreshWebView3;
    this.statusHeadCloseBtn = statusHeadCloseBtn;
    this.statusHeadDetails = statusHeadDetails;
    this.statusHeadOpenCloseBtn = statusHeadOpenCloseBtn;
    this.statusHeadResizeBottomLeftBtn = statusHeadResizeBottomLeftBtn;
    this.statusHeadResizeBottomRightBtn = statusHeadResizeBottomRightBtn;
    this.statusHeadRoot = statusHeadRoot;
    this.tabs = tabs;
    this.webView1 = webView1;
    this.webView2 = webView2;
    this.webView3 = webView3;
  }

  /**
   * Abstract, so the subtype decides how the model is stored and what binding work setting it
   * starts.
   */
  public abstract void setQuickTrackerViewModel(@Nullable QuickTrackerViewModel quickTrackerViewModel);

  @Nullable
  public QuickTrackerViewModel getQuickTrackerViewModel() {
    return mQuickTrackerViewModel;
  }

  @NonNull
  public static ServiceStatusHeadLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // When attachToRoot is true, the inflated tree is also added to root.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ServiceStatusHeadLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ServiceStatusHeadLayoutBinding>inflateInternal(inflater, R.layout.service_status_head_layout, root, attachToRoot, component);
  }

  @NonNull
  public static ServiceStatusHeadLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ServiceStatusHeadLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With a null parent and false attach, the caller must add the returned root view itself.
    return ViewDataBinding.<ServiceStatusHeadLayoutBinding>inflateInternal(inflater, R.layout.service_status_head_layout, null, false, component);
  }

  /**
   * Wraps a view tree already inflated from service_status_head_layout instead of inflating a new
   * one.
   */
  public static ServiceStatusHeadLayoutBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ServiceStatusHeadLayoutBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The base bind resolves the binding for this layout id, and the cast narrows the result to
    // this type.
    return (ServiceStatusHeadLayoutBinding)bind(component, view, R.layout.service_status_head_layout);
  }
}
