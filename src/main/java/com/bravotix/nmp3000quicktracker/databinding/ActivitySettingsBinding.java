/*
 * Holds typed references to the views of the settings layout, so callers reach each button,
 * switch, radio control and text field without looking views up by id. The static inflate
 * overloads build R.layout.activity_settings through ViewDataBinding.inflateInternal, while bind
 * wraps a view tree that already exists. Overloads that take no component pass DataBindingUtil's
 * default component. The class is abstract and its constructor only stores the views handed to it.
 * ActivitySettingsBindingImpl in this package extends it and supplies those views.
 */
package com.bravotix.nmp3000quicktracker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.bravotix.nmp3000quicktracker.R;

public abstract class ActivitySettingsBinding extends ViewDataBinding {
  @NonNull
  public final Button btnCancel;

  @NonNull
  public final Button btnOk;

  @NonNull
  public final RadioButton radioCustom;

  @NonNull
  public final LinearLayout radioCustomDetails;

  @NonNull
  public final RadioButton radioImeiNumber;

  @NonNull
  public final RadioGroup radioTrackerIdGroup;

  @NonNull
  public final Switch swAndroidGarmin;

  @NonNull
  public final Switch swAreSettingsLocked;

  @NonNull
  public final Switch swEnableNotifications;

  @NonNull
  public final Switch swEnableStatusHead1;

  @NonNull
  public final Switch swEnableStatusHead2;

  @NonNull
  public final Switch swEnableStatusHead3;

  @NonNull
  public final Switch swEnableTerminalBrowser1;

  @NonNull
  public final Switch swEnableTerminalBrowser2;

  @NonNull
  public final Switch swEnableTerminalBrowser3;

  @NonNull
  public final Switch swEnableTracking;

  @NonNull
  public final Switch swEnableVolumeOverride;

  @NonNull
  public final Switch swGpio;

  @NonNull
  public final Switch swGpioNoFix;

  @NonNull
  public final Switch swTrackingTabEnabled;

  @NonNull
  public final EditText txtIp;

  @NonNull
  public final EditText txtPort;

  @NonNull
  public final EditText txtTerminalLabel1;

  @NonNull
  public final EditText txtTerminalLabel2;

  @NonNull
  public final EditText txtTerminalLabel3;

  @NonNull
  public final EditText txtTerminalUrl1;

  @NonNull
  public final EditText txtTerminalUrl2;

  @NonNull
  public final EditText txtTerminalUrl3;

  @NonNull
  public final EditText txtTrackerBufferLength;

  @NonNull
  public final EditText txtTrackerId;

  @NonNull
  public final EditText txtVersion;

  /**
   * Each view argument is assigned to the field of the same name, so the parameter order is the
   * contract with subclasses. Reordering parameters here needs matching changes in every super
   * call. Passing two same-typed widgets swapped, such as two Switches, still compiles but binds
   * the wrong widget to each field.
   */
  protected ActivitySettingsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button btnCancel, Button btnOk, RadioButton radioCustom, LinearLayout radioCustomDetails,
      RadioButton radioImeiNumber, RadioGroup radioTrackerIdGroup, Switch swAndroidGarmin,
      Switch swAreSettingsLocked, Switch swEnableNotifications, Switch swEnableStatusHead1,
      Switch swEnableStatusHead2, Switch swEnableStatusHead3, Switch swEnableTerminalBrowser1,
      Switch swEnableTerminalBrowser2, Switch swEnableTerminalBrowser3, Switch swEnableTracking,
      Switch swEnableVolumeOverride, Switch swGpio, Switch swGpioNoFix, Switch swTrackingTabEnabled,
      EditText txtIp, EditText txtPort, EditText txtTerminalLabel1, EditText txtTerminalLabel2,
      EditText txtTerminalLabel3, EditText txtTerminalUrl1, EditText txtTerminalUrl2,
      EditText txtTerminalUrl3, EditText txtTrackerBufferLength, EditText txtTrackerId,
      EditText txtVersion) {
    // _localFieldCount tells ViewDataBinding how many observed fields the binding tracks;
    // ActivitySettingsBindingImpl passes 0.
    super(_bindingComponent, _root, _localFieldCount);
    this.btnCancel = btnCancel;
    this.btnOk = btnOk;
    this.radioCustom = radioCustom;
    this.radioCustomDetails = radioCustomDetails;
    this.radioImeiNumber = radioImeiNumber;
    this.radioTrackerIdGroup = radioTrackerIdGroup;
    this.swAndroidGarmin = swAndroidGarmin;
    this.swAreSettingsLocked = swAreSettingsLocked;
    this.swEnableNotifications = swEnableNotifications;
    this.swEnableStatusHead1 = swEnableStatusHead1;
    this.swEnableStatusHead2 = swEnableStatusHead2;
    this.swEnableStatusHead3 = swEnableStatusHead3;
    this.swEnableTerminalBrowser1 = swEnableTerminalBrowser1;
    this.swEnableTerminalBrowser2 = swEnableTerminalBrowser2;
    this.swEnableTerminalBrowser3 = swEnableTerminalBrowser3;
    this.swEnableTracking = swEnableTracking;
    this.swEnableVolumeOverride = swEnableVolumeOverride;
    this.swGpio = swGpio;
    this.swGpioNoFix = swGpioNoFix;
    this.swTrackingTabEnabled = swTrackingTabEnabled;
    this.txtIp = txtIp;
    this.txtPort = txtPort;
    this.txtTerminalLabel1 = txtTerminalLabel1;
    this.txtTerminalLabel2 = txtTerminalLabel2;
    this.txtTerminalLabel3 = txtTerminalLabel3;
    this.txtTerminalUrl1 = txtTerminalUrl1;
    this.txtTerminalUrl2 = txtTerminalUrl2;
    this.txtTerminalUrl3 = txtTerminalUrl3;
    this.txtTrackerBufferLength = txtTrackerBufferLength;
    this.txtTrackerId = txtTrackerId;
    this.txtVersion = txtVersion;
  }

  /**
   * Inflates under root with the default component; when attachToRoot is true, the inflated tree
   * is also added to root, as LayoutInflater does.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * The other inflate overloads end here or in the overload below it. inflateInternal inflates
   * R.layout.activity_settings and returns its binding, typed by the explicit type argument.
   */
  @NonNull
  @Deprecated
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivitySettingsBinding>inflateInternal(inflater, R.layout.activity_settings, root, attachToRoot, component);
  }

  /**
   * Inflates with no parent and no attachment by going through the component overload below with
   * the default component.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null parent and false attach mean the caller must add the returned root view to a
    // container itself.
    return ViewDataBinding.<ActivitySettingsBinding>inflateInternal(inflater, R.layout.activity_settings, null, false, component);
  }

  /**
   * Wraps a view tree that is already inflated instead of inflating a new one; the view must come
   * from the activity_settings layout.
   */
  public static ActivitySettingsBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivitySettingsBinding bind(@NonNull View view, @Nullable Object component) {
    // The base bind is given the layout id and returns a ViewDataBinding, so the cast narrows it
    // to this type.
    return (ActivitySettingsBinding)bind(component, view, R.layout.activity_settings);
  }
}
