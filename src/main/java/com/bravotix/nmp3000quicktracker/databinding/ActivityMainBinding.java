package com.bravotix.nmp3000quicktracker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravotix.nmp3000quicktracker.R;
import com.bravotix.nmp3000quicktracker.general.QuickTrackerViewModel;
import com.google.android.material.tabs.TabLayout;

/**
 * Abstract binding for the activity_main layout: the tracking panel, the notifications panel, the
 * three terminal web views in their refresh wrappers, the tabs and the settings button.
 */
public abstract class ActivityMainBinding extends ViewDataBinding {
  @NonNull
  public final TextView btnStartStop;

  @NonNull
  public final ConstraintLayout layoutStartStop;

  @NonNull
  public final TextView lblNotification;

  @NonNull
  public final TextView lblNotificationDescription;

  @NonNull
  public final TextView lblNotificationsContent;

  @NonNull
  public final SwipeRefreshLayout refreshWebView1;

  @NonNull
  public final SwipeRefreshLayout refreshWebView2;

  @NonNull
  public final SwipeRefreshLayout refreshWebView3;

  @NonNull
  public final ImageButton settingsButton;

  @NonNull
  public final TabLayout tabs;

  @NonNull
  public final TextView txtStartStop;

  @NonNull
  public final WebView webView1;

  @NonNull
  public final WebView webView2;

  @NonNull
  public final WebView webView3;

  @Bindable
  protected QuickTrackerViewModel mQuickTrackerViewModel;

  protected ActivityMainBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView btnStartStop, ConstraintLayout layoutStartStop, TextView lblNotification,
      TextView lblNotificationDescription, TextView lblNotificationsContent,
      SwipeRefreshLayout refreshWebView1, SwipeRefreshLayout refreshWebView2,
      SwipeRefreshLayout refreshWebView3, ImageButton settingsButton, TabLayout tabs,
      TextView txtStartStop, WebView webView1, WebView webView2, WebView webView3) {
    super(_bindingComponent, _root, _localFieldCount);
    this.btnStartStop = btnStartStop;
    this.layoutStartStop = layoutStartStop;
    this.lblNotification = lblNotification;
    this.lblNotificationDescription = lblNotificationDescription;
    this.lblNotificationsContent = lblNotificationsContent;
    this.refreshWebView1 = refreshWebView1;
    this.refreshWebView2 = refreshWebView2;
    this.refreshWebView3 = refreshWebView3;
    this.settingsButton = settingsButton;
    this.tabs = tabs;
    this.txtStartStop = txtStartStop;
    this.webView1 = webView1;
    this.webView2 = webView2;
    this.webView3 = webView3;
  }

  public abstract void setQuickTrackerViewModel(@Nullable QuickTrackerViewModel quickTrackerViewModel);

  @Nullable
  public QuickTrackerViewModel getQuickTrackerViewModel() {
    return mQuickTrackerViewModel;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityMainBinding>inflateInternal(inflater, R.layout.activity_main, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ActivityMainBinding>inflateInternal(inflater, R.layout.activity_main, null, false, component);
  }

  public static ActivityMainBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityMainBinding bind(@NonNull View view, @Nullable Object component) {
    return (ActivityMainBinding)bind(component, view, R.layout.activity_main);
  }
}
