/*
 * Keeps the views of the main activity layout in step with one QuickTrackerViewModel and its
 * observable fields. The constructor receives the views that mapBindings found, clears their tags
 * and marks everything dirty. After that, setQuickTrackerViewModel or a change reported to
 * onFieldChange sets one bit per source in mDirtyFlags and asks for a rebind. executeBindings then
 * takes and clears those bits under the lock, re-reads only the sources whose bits are set, moves
 * the listeners onto the current fields, and writes text, visibility and background color to the
 * views. mDirtyFlags is the state these methods share, and every read and write of it inside the
 * methods happens while synchronized on this.
 */
package com.bravotix.nmp3000quicktracker.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bravotix.nmp3000quicktracker.R;

/**
 * Each view-model source owns a listener slot from 0 to 9 and the bit of the same number in
 * mDirtyFlags, and bit 10 on its own means "rebind everything". Three things must agree for each
 * source: the slot passed to updateRegistration, the case in onFieldChange, and the bit set there.
 * If they drift apart, a change either updates the wrong views or fails a cast.
 */
public class ActivityMainBindingImpl extends ActivityMainBinding  {

    /**
     * Left null, so mapBindings treats the layout as having no included layouts to bind.
     */
    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Maps view ids to fixed slots in the bindings array, for views found by id rather than by
     * tag. Every slot must stay below 23, the array size the public constructor asks for.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // For example, the view with id settings_button is stored in bindings[19], which the
        // private constructor hands to the base class as an ImageButton.
        sViewsWithIds.put(R.id.settings_button, 19);
        sViewsWithIds.put(R.id.tabs, 20);
        sViewsWithIds.put(R.id.txt_start_stop, 21);
        sViewsWithIds.put(R.id.btn_start_stop, 22);
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;
    /**
     * Shown only while selectedTab reads 0, and that includes the case where the model or the
     * field is null, since null unboxes to 0.
     */
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView1;
    /**
     * Its visibility follows trackerEnabled, set together with mboundView7 and layoutStartStop.
     */
    @NonNull
    private final android.widget.LinearLayout mboundView10;
    /**
     * Its text comes from vehicleName and is null when there is no model.
     */
    @NonNull
    private final android.widget.TextView mboundView11;
    /**
     * Its text comes from trackerId and is null when there is no model.
     */
    @NonNull
    private final android.widget.TextView mboundView12;
    /**
     * Shown only while notificationEnabled is true; a null value counts as false, so the view is
     * hidden.
     */
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView3;
    /**
     * Its visibility follows trackerEnabled, like mboundView10.
     */
    @NonNull
    private final android.widget.LinearLayout mboundView7;
    /**
     * Gets two separate updates: its text from lastSuccessfulSent and its background color from
     * notSent, each guarded by its own dirty bit.
     */
    @NonNull
    private final android.widget.TextView mboundView8;
    /**
     * Its text comes from lastLocationSent.
     */
    @NonNull
    private final android.widget.TextView mboundView9;

    /**
     * Finds the views of the inflated root and stores them in a 23-slot array, then hands that
     * array to the private constructor.
     */
    public ActivityMainBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 23 is one more than the highest slot used, which is 22.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 23, sIncludes, sViewsWithIds));
    }
    /**
     * Each cast assumes the layout still puts a view of that type in that slot. If a view moves or
     * changes type, the cast fails here with ClassCastException when the binding is created.
     */
    private ActivityMainBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 10 is the number of listener slots, matching ids 0 to 9 used with updateRegistration.
        // The views that follow must stay in the order the base constructor declares them.
        super(bindingComponent, root, 10
            , (android.widget.TextView) bindings[22]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[2]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[6]
            , (android.widget.TextView) bindings[5]
            , (androidx.swiperefreshlayout.widget.SwipeRefreshLayout) bindings[13]
            , (androidx.swiperefreshlayout.widget.SwipeRefreshLayout) bindings[15]
            , (androidx.swiperefreshlayout.widget.SwipeRefreshLayout) bindings[17]
            , (android.widget.ImageButton) bindings[19]
            , (com.google.android.material.tabs.TabLayout) bindings[20]
            , (android.widget.TextView) bindings[21]
            , (android.webkit.WebView) bindings[14]
            , (android.webkit.WebView) bindings[16]
            , (android.webkit.WebView) bindings[18]
            );
        // Clears the binding tags that mapBindings matched so they are not left on the views; the
        // same is done for every bound view below.
        this.layoutStartStop.setTag(null);
        this.lblNotification.setTag(null);
        this.lblNotificationDescription.setTag(null);
        this.lblNotificationsContent.setTag(null);
        // Slot 0 holds the root of the layout.
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView10 = (android.widget.LinearLayout) bindings[10];
        this.mboundView10.setTag(null);
        this.mboundView11 = (android.widget.TextView) bindings[11];
        this.mboundView11.setTag(null);
        this.mboundView12 = (android.widget.TextView) bindings[12];
        this.mboundView12.setTag(null);
        this.mboundView3 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[3];
        this.mboundView3.setTag(null);
        this.mboundView7 = (android.widget.LinearLayout) bindings[7];
        this.mboundView7.setTag(null);
        this.mboundView8 = (android.widget.TextView) bindings[8];
        this.mboundView8.setTag(null);
        this.mboundView9 = (android.widget.TextView) bindings[9];
        this.mboundView9.setTag(null);
        this.refreshWebView1.setTag(null);
        this.refreshWebView2.setTag(null);
        this.refreshWebView3.setTag(null);
        this.webView1.setTag(null);
        this.webView2.setTag(null);
        this.webView3.setTag(null);
        // Stores this binding on the root view so it can be looked up from that view later.
        setRootTag(root);
        // Marks everything dirty so the first executeBindings fills every view, even before any
        // view model is set.
        invalidateAll();
    }

    /**
     * Sets only bit 10 and replaces any other bits instead of adding to them. Every mask tested in
     * executeBindings contains 0x400, so that single bit already makes each block run.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x400L;
        }
        requestRebind();
    }

    /**
     * Returns true while any bit is set: from construction until the next executeBindings, and
     * again after any later change.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        // Only the view model's variable id is accepted. Any other id returns false so the
        // caller knows it was not bound.
        if (com.bravotix.nmp3000quicktracker.BR.quickTrackerViewModel == variableId) {
            // A variable of any other type fails this cast with ClassCastException; null is
            // accepted and clears the model.
            setQuickTrackerViewModel((com.bravotix.nmp3000quicktracker.general.QuickTrackerViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Replaces the model and forces a full refresh, because every block in executeBindings also
     * tests bit 0x100.
     */
    @Override
    public void setQuickTrackerViewModel(@Nullable com.bravotix.nmp3000quicktracker.general.QuickTrackerViewModel QuickTrackerViewModel) {
        // Moves the slot-8 listener from the old model to the new one. With null, the old listener
        // is only removed, so a discarded model no longer triggers rebinds.
        updateRegistration(8, QuickTrackerViewModel);
        this.mQuickTrackerViewModel = QuickTrackerViewModel;
        synchronized(this) {
            // Example: after a new model is set, mDirtyFlags holds at least 0x100. Then 0x100 &
            // 0x501, 0x100 & 0x508 and every other mask are nonzero, so each field is read again
            // from the new model.
            mDirtyFlags |= 0x100L;
        }
        // It is the same variable id that setVariable accepts. Observers of this binding are
        // told the view-model property changed.
        notifyPropertyChanged(com.bravotix.nmp3000quicktracker.BR.quickTrackerViewModel);
        // Only asks for the rebind; the views change later, when executeBindings runs.
        super.requestRebind();
    }

    /**
     * Called with the slot that was passed to updateRegistration when a registered observable
     * reports a change. Returning true means a bit was set, and the base class then requests a
     * rebind; returning false leaves the views alone.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Each case casts to the type registered under that slot. A slot number changed in
        // executeBindings without the same change here leads to a ClassCastException.
        switch (localFieldId) {
            case 0 :
                return onChangeQuickTrackerViewModelSelectedTab((androidx.databinding.ObservableField<java.lang.Integer>) object, fieldId);
            case 1 :
                return onChangeQuickTrackerViewModelNotificationEnabled((androidx.databinding.ObservableField<java.lang.Boolean>) object, fieldId);
            case 2 :
                return onChangeQuickTrackerViewModelSubscriptions((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
            case 3 :
                return onChangeQuickTrackerViewModelVehicleName((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
            case 4 :
                return onChangeQuickTrackerViewModelLastSuccessfulSent((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
            case 5 :
                return onChangeQuickTrackerViewModelLastLocationSent((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
            case 6 :
                return onChangeQuickTrackerViewModelNotSent((androidx.databinding.ObservableField<java.lang.Boolean>) object, fieldId);
            case 7 :
                return onChangeQuickTrackerViewModelTrackerId((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
            case 8 :
                return onChangeQuickTrackerViewModel((com.bravotix.nmp3000quicktracker.general.QuickTrackerViewModel) object, fieldId);
            case 9 :
                return onChangeQuickTrackerViewModelTrackerEnabled((androidx.databinding.ObservableField<java.lang.Boolean>) object, fieldId);
        }
        // No slot outside 0 to 9 is registered, so such ids return false.
        return false;
    }
    /**
     * Only a change reported under BR._all sets bit 0x1; a change reported under any other id
     * returns false and is ignored.
     */
    private boolean onChangeQuickTrackerViewModelSelectedTab(androidx.databinding.ObservableField<java.lang.Integer> QuickTrackerViewModelSelectedTab, int fieldId) {
        if (fieldId == com.bravotix.nmp3000quicktracker.BR._all) {
            synchronized(this) {
                    // Example: setting selectedTab to 2 leaves mDirtyFlags at 0x1. Since 0x1 &
                    // 0x501 is nonzero, the tab block runs; since 0x1 & 0x508 is zero, the
                    // vehicle-name text is not touched.
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    /**
     * notificationEnabled sets 0x2, and only mask 0x502 matches it, so only the visibility of
     * mboundView3 is redone.
     */
    private boolean onChangeQuickTrackerViewModelNotificationEnabled(androidx.databinding.ObservableField<java.lang.Boolean> QuickTrackerViewModelNotificationEnabled, int fieldId) {
        if (fieldId == com.bravotix.nmp3000quicktracker.BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    /**
     * subscriptions sets 0x4. The 0x504 block rewrites all three notification texts, because both
     * labels depend on whether the string is empty.
     */
    private boolean onChangeQuickTrackerViewModelSubscriptions(androidx.databinding.ObservableField<java.lang.String> QuickTrackerViewModelSubscriptions, int fieldId) {
        if (fieldId == com.bravotix.nmp3000quicktracker.BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    /**
     * vehicleName sets 0x8, which only refreshes the text of mboundView11.
     */
    private boolean onChangeQuickTrackerViewModelVehicleName(androidx.databinding.ObservableField<java.lang.String> QuickTrackerViewModelVehicleName, int fieldId) {
        if (fieldId == com.bravotix.nmp3000quicktracker.BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    /**
     * lastSuccessfulSent sets 0x10, which rewrites the text of mboundView8 but not its background.
     */
    private boolean onChangeQuickTrackerViewModelLastSuccessfulSent(androidx.databinding.ObservableField<java.lang.String> QuickTrackerViewModelLastSuccessfulSent, int fieldId) {
        if (fieldId == com.bravotix.nmp3000quicktracker.BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }
    /**
     * lastLocationSent sets 0x20, which only refreshes the text of mboundView9.
     */
    private boolean onChangeQuickTrackerViewModelLastLocationSent(androidx.databinding.ObservableField<java.lang.String> QuickTrackerViewModelLastLocationSent, int fieldId) {
        if (fieldId == com.bravotix.nmp3000quicktracker.BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }
    /**
     * notSent sets 0x40, which only recomputes the background color of mboundView8.
     */
    private boolean onChangeQuickTrackerViewModelNotSent(androidx.databinding.ObservableField<java.lang.Boolean> QuickTrackerViewModelNotSent, int fieldId) {
        if (fieldId == com.bravotix.nmp3000quicktracker.BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        return false;
    }
    /**
     * trackerId sets 0x80, which only refreshes the text of mboundView12.
     */
    private boolean onChangeQuickTrackerViewModelTrackerId(androidx.databinding.ObservableField<java.lang.String> QuickTrackerViewModelTrackerId, int fieldId) {
        if (fieldId == com.bravotix.nmp3000quicktracker.BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x80L;
            }
            return true;
        }
        return false;
    }
    /**
     * The model itself is observable here. A whole-object change sets 0x100, which every mask
     * contains, so it refreshes as much as setting a new model would.
     */
    private boolean onChangeQuickTrackerViewModel(com.bravotix.nmp3000quicktracker.general.QuickTrackerViewModel QuickTrackerViewModel, int fieldId) {
        if (fieldId == com.bravotix.nmp3000quicktracker.BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x100L;
            }
            return true;
        }
        return false;
    }
    /**
     * trackerEnabled uses slot 9 because slot 8 belongs to the model. Its bit 0x200 only matches
     * mask 0x700, which updates three views at once.
     */
    private boolean onChangeQuickTrackerViewModelTrackerEnabled(androidx.databinding.ObservableField<java.lang.Boolean> QuickTrackerViewModelTrackerEnabled, int fieldId) {
        if (fieldId == com.bravotix.nmp3000quicktracker.BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x200L;
            }
            return true;
        }
        return false;
    }

    /**
     * Works in two phases. First it reads each dirty source from the current model, re-registering
     * its listener and computing the view values. Then it writes those values to the views, again
     * guarded by the same masks.
     */
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copies and clears the bits in one locked step. A change that arrives while this method
        // is still running sets a new bit and gets its own pass, instead of being wiped out.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // These defaults are what the views receive when the model or a field is null. Text stays
        // null, and safeUnbox turns a null Integer into 0 and a null Boolean into false before the
        // visibility and color choices.
        java.lang.Integer QuickTrackerViewModelSelectedTabGet = null;
        java.lang.String QuickTrackerViewModelVehicleNameGet = null;
        java.lang.String QuickTrackerViewModelSubscriptionsGet = null;
        java.lang.Boolean QuickTrackerViewModelTrackerEnabledGet = null;
        java.lang.String QuickTrackerViewModelTrackerIdGet = null;
        boolean androidxDatabindingViewDataBindingSafeUnboxQuickTrackerViewModelNotificationEnabledGet2 = false;
        int androidxDatabindingViewDataBindingSafeUnboxQuickTrackerViewModelNotificationEnabledGet2ViewVISIBLEViewGONE = 0;
        java.lang.Boolean QuickTrackerViewModelNotificationEnabledGet = null;
        androidx.databinding.ObservableField<java.lang.Boolean> QuickTrackerViewModelNotificationEnabled = null;
        androidx.databinding.ObservableField<java.lang.String> QuickTrackerViewModelSubscriptions = null;
        androidx.databinding.ObservableField<java.lang.String> QuickTrackerViewModelVehicleName = null;
        androidx.databinding.ObservableField<java.lang.String> QuickTrackerViewModelLastSuccessfulSent = null;
        androidx.databinding.ObservableField<java.lang.String> QuickTrackerViewModelLastLocationSent = null;
        java.lang.String QuickTrackerViewModelLastSuccessfulSentGet = null;
        androidx.databinding.ObservableField<java.lang.Boolean> QuickTrackerViewModelNotSent = null;
        java.lang.String androidStringLblNotificationDescription = null;
        java.lang.String QuickTrackerViewModelLastLocationSentGet = null;
        boolean QuickTrackerViewModelSubscriptionsGetEmpty = false;
        boolean androidxDatabindingViewDataBindingSafeUnboxQuickTrackerViewModelTrackerEnabledGet2 = false;
        int androidxDatabindingViewDataBindingSafeUnboxQuickTrackerViewModelTrackerEnabledGetViewVISIBLEViewGONE = 0;
        int QuickTrackerViewModelSelectedTabGet0ViewGONEViewVISIBLE = 0;
        androidx.databinding.ObservableField<java.lang.String> QuickTrackerViewModelTrackerId = null;
        // The model is read once, so every block of this pass works on the same instance.
        com.bravotix.nmp3000quicktracker.general.QuickTrackerViewModel quickTrackerViewModel = mQuickTrackerViewModel;
        java.lang.String androidStringLblNotification = null;
        int QuickTrackerViewModelSelectedTabGet2ViewGONEViewVISIBLE = 0;
        int QuickTrackerViewModelSelectedTabGet1ViewGONEViewVISIBLE = 0;
        androidx.databinding.ObservableField<java.lang.Integer> QuickTrackerViewModelSelectedTab = null;
        androidx.databinding.ObservableField<java.lang.Boolean> QuickTrackerViewModelTrackerEnabled = null;
        java.lang.Boolean QuickTrackerViewModelNotSentGet = null;
        int QuickTrackerViewModelSelectedTabGet3ViewGONEViewVISIBLE = 0;
        boolean androidxDatabindingViewDataBindingSafeUnboxQuickTrackerViewModelNotSentGet2 = false;
        int androidxDatabindingViewDataBindingSafeUnboxQuickTrackerViewModelNotSentGet2ViewRedViewTransparent = 0;

        // 0x7ff covers all eleven bits. With none set, nothing is read, and none of the view
        // updates below run either.
        if ((dirtyFlags & 0x7ffL) != 0) {



                // For tab values 0 to 3, exactly one of the four visibilities comes out VISIBLE.
                // For 2, refreshWebView2 and webView2 are shown while mboundView1 and the other
                // two pairs are GONE. A value outside that range, such as 5, hides all four, and a
                // null value acts as 0.
                if ((dirtyFlags & 0x501L) != 0) {
                        // read quickTrackerViewModel.selectedTab
                        QuickTrackerViewModelSelectedTab = null;
                    // With no model the field stays null, and the registration below then drops
                    // the listener left on the old field.
                    if (quickTrackerViewModel != null) {
                        // read quickTrackerViewModel.selectedTab
                        QuickTrackerViewModelSelectedTab = quickTrackerViewModel.getSelectedTab();
                    }
                    // Re-registers each time the block runs, because the model may now return a
                    // different field object; the listener has to follow the object that is
                    // actually read.
                    updateRegistration(0, QuickTrackerViewModelSelectedTab);


                    if (QuickTrackerViewModelSelectedTab != null) {
                        // read quickTrackerViewModel.selectedTab.get()
                        QuickTrackerViewModelSelectedTabGet = QuickTrackerViewModelSelectedTab.get();
                    }


                    // read QuickTrackerViewModel.selectedTab.get() == 1
                    // read (QuickTrackerViewModel.selectedTab.get() == 1) ? View.VISIBLE : View.GONE
                    QuickTrackerViewModelSelectedTabGet1ViewGONEViewVISIBLE = ((androidx.databinding.ViewDataBinding.safeUnbox(QuickTrackerViewModelSelectedTabGet)) == (1)) ? android.view.View.VISIBLE : android.view.View.GONE;
                    // read QuickTrackerViewModel.selectedTab.get() == 2
                    // read (QuickTrackerViewModel.selectedTab.get() == 2) ? View.VISIBLE : View.GONE
                    QuickTrackerViewModelSelectedTabGet2ViewGONEViewVISIBLE = ((androidx.databinding.ViewDataBinding.safeUnbox(QuickTrackerViewModelSelectedTabGet)) == (2)) ? android.view.View.VISIBLE : android.view.View.GONE;
                    // read QuickTrackerViewModel.selectedTab.get() == 3
                    // read (QuickTrackerViewModel.selectedTab.get() == 3) ? View.VISIBLE : View.GONE
                    QuickTrackerViewModelSelectedTabGet3ViewGONEViewVISIBLE = ((androidx.databinding.ViewDataBinding.safeUnbox(QuickTrackerViewModelSelectedTabGet)) == (3)) ? android.view.View.VISIBLE : android.view.View.GONE;
                    // read QuickTrackerViewModel.selectedTab.get() == 0
                    // read (QuickTrackerViewModel.selectedTab.get() == 0) ? View.VISIBLE : View.GONE
                    QuickTrackerViewModelSelectedTabGet0ViewGONEViewVISIBLE = ((androidx.databinding.ViewDataBinding.safeUnbox(QuickTrackerViewModelSelectedTabGet)) == (0)) ? android.view.View.VISIBLE : android.view.View.GONE;
                }
                // A true value gives VISIBLE for mboundView3; false or null gives GONE.
                if ((dirtyFlags & 0x502L) != 0) {
                        // read quickTrackerViewModel.notificationEnabled
                        QuickTrackerViewModelNotificationEnabled = null;
                    if (quickTrackerViewModel != null) {
                        // read quickTrackerViewModel.notificationEnabled
                        QuickTrackerViewModelNotificationEnabled = quickTrackerViewModel.getNotificationEnabled();
                    }
                    // Slot 1 must match case 1 in onFieldChange, which casts to an ObservableField
                    // of Boolean.
                    updateRegistration(1, QuickTrackerViewModelNotificationEnabled);


                    if (QuickTrackerViewModelNotificationEnabled != null) {
                        // read quickTrackerViewModel.notificationEnabled.get()
                        QuickTrackerViewModelNotificationEnabledGet = QuickTrackerViewModelNotificationEnabled.get();
                    }


                    // read androidx.databinding.ViewDataBinding.safeUnbox(QuickTrackerViewModel.notificationEnabled.get())
                    androidxDatabindingViewDataBindingSafeUnboxQuickTrackerViewModelNotificationEnabledGet2 = androidx.databinding.ViewDataBinding.safeUnbox(QuickTrackerViewModelNotificationEnabledGet);
                    // read (androidx.databinding.ViewDataBinding.safeUnbox(QuickTrackerViewModel.notificationEnabled.get())) ? View.VISIBLE: View.GONE
                    androidxDatabindingViewDataBindingSafeUnboxQuickTrackerViewModelNotificationEnabledGet2ViewVISIBLEViewGONE = (androidxDatabindingViewDataBindingSafeUnboxQuickTrackerViewModelNotificationEnabledGet2) ? android.view.View.VISIBLE: android.view.View.GONE;
                }
                // An empty subscriptions string gives an empty description and the
                // empty_notifications label. A non-empty string gives the
                // lblNotificationDescription and lblNotification strings, looked up through each
                // label's own resources.
                if ((dirtyFlags & 0x504L) != 0) {
                        // read quickTrackerViewModel.subscriptions
                        QuickTrackerViewModelSubscriptions = null;
                    if (quickTrackerViewModel != null) {
                        // read quickTrackerViewModel.subscriptions
                        QuickTrackerViewModelSubscriptions = quickTrackerViewModel.getSubscriptions();
                    }
                    updateRegistration(2, QuickTrackerViewModelSubscriptions);


                    if (QuickTrackerViewModelSubscriptions != null) {
                        // read quickTrackerViewModel.subscriptions.get()
                        QuickTrackerViewModelSubscriptionsGet = QuickTrackerViewModelSubscriptions.get();
                    }
                    if ((dirtyFlags & 0x504L) != 0) {
                        // A null subscriptions value skips isEmpty and is treated as non-empty. In
                        // that case the two labels show their normal strings, while
                        // lblNotificationsContent gets null.
                        if (QuickTrackerViewModelSubscriptionsGet != null) {
                            // read quickTrackerViewModel.subscriptions.get().empty()
                            QuickTrackerViewModelSubscriptionsGetEmpty = QuickTrackerViewModelSubscriptionsGet.isEmpty();
                        }
                    }


                    // read QuickTrackerViewModel.subscriptions.get().empty() ? "" : @string/lblNotificationDescription
                    androidStringLblNotificationDescription = ((QuickTrackerViewModelSubscriptionsGetEmpty) ? ("") : (lblNotificationDescription.getResources().getString(R.string.lblNotificationDescription)));
                    // read QuickTrackerViewModel.subscriptions.get().empty() ? @string/empty_notifications : @string/lblNotification
                    androidStringLblNotification = ((QuickTrackerViewModelSubscriptionsGetEmpty) ? (lblNotification.getResources().getString(R.string.empty_notifications)) : (lblNotification.getResources().getString(R.string.lblNotification)));
                }
                // Only vehicleName is read here; a null model or field leaves the text null.
                if ((dirtyFlags & 0x508L) != 0) {
                        // read quickTrackerViewModel.vehicleName
                        QuickTrackerViewModelVehicleName = null;
                    if (quickTrackerViewModel != null) {
                        // read quickTrackerViewModel.vehicleName
                        QuickTrackerViewModelVehicleName = quickTrackerViewModel.getVehicleName();
                    }
                    updateRegistration(3, QuickTrackerViewModelVehicleName);


                    if (QuickTrackerViewModelVehicleName != null) {
                        // read quickTrackerViewModel.vehicleName.get()
                        QuickTrackerViewModelVehicleNameGet = QuickTrackerViewModelVehicleName.get();
                    }
                }
                // Only lastSuccessfulSent is read here; the background of the same view is decided
                // in the 0x540 block.
                if ((dirtyFlags & 0x510L) != 0) {
                        // read quickTrackerViewModel.lastSuccessfulSent
                        QuickTrackerViewModelLastSuccessfulSent = null;
                    if (quickTrackerViewModel != null) {
                        // read quickTrackerViewModel.lastSuccessfulSent
                        QuickTrackerViewModelLastSuccessfulSent = quickTrackerViewModel.getLastSuccessfulSent();
                    }
                    updateRegistration(4, QuickTrackerViewModelLastSuccessfulSent);


                    if (QuickTrackerViewModelLastSuccessfulSent != null) {
                        // read quickTrackerViewModel.lastSuccessfulSent.get()
                        QuickTrackerViewModelLastSuccessfulSentGet = QuickTrackerViewModelLastSuccessfulSent.get();
                    }
                }
                // Only lastLocationSent is read here; a null model or field leaves the text null.
                if ((dirtyFlags & 0x520L) != 0) {
                        // read quickTrackerViewModel.lastLocationSent
                        QuickTrackerViewModelLastLocationSent = null;
                    if (quickTrackerViewModel != null) {
                        // read quickTrackerViewModel.lastLocationSent
                        QuickTrackerViewModelLastLocationSent = quickTrackerViewModel.getLastLocationSent();
                    }
                    updateRegistration(5, QuickTrackerViewModelLastLocationSent);


                    if (QuickTrackerViewModelLastLocationSent != null) {
                        // read quickTrackerViewModel.lastLocationSent.get()
                        QuickTrackerViewModelLastLocationSentGet = QuickTrackerViewModelLastLocationSent.get();
                    }
                }
                // A true value picks R.color.red, resolved through mboundView8; false or null
                // picks the platform transparent color, so the background is cleared rather than
                // left red.
                if ((dirtyFlags & 0x540L) != 0) {
                        // read quickTrackerViewModel.notSent
                        QuickTrackerViewModelNotSent = null;
                    if (quickTrackerViewModel != null) {
                        // read quickTrackerViewModel.notSent
                        QuickTrackerViewModelNotSent = quickTrackerViewModel.getNotSent();
                    }
                    updateRegistration(6, QuickTrackerViewModelNotSent);


                    if (QuickTrackerViewModelNotSent != null) {
                        // read quickTrackerViewModel.notSent.get()
                        QuickTrackerViewModelNotSentGet = QuickTrackerViewModelNotSent.get();
                    }


                    // read androidx.databinding.ViewDataBinding.safeUnbox(QuickTrackerViewModel.notSent.get())
                    androidxDatabindingViewDataBindingSafeUnboxQuickTrackerViewModelNotSentGet2 = androidx.databinding.ViewDataBinding.safeUnbox(QuickTrackerViewModelNotSentGet);
                    // read (androidx.databinding.ViewDataBinding.safeUnbox(QuickTrackerViewModel.notSent.get())) ? @color/red : @android:color/transparent
                    androidxDatabindingViewDataBindingSafeUnboxQuickTrackerViewModelNotSentGet2ViewRedViewTransparent = ((androidxDatabindingViewDataBindingSafeUnboxQuickTrackerViewModelNotSentGet2) ? (getColorFromResource(mboundView8, R.color.red)) : (getColorFromResource(mboundView8, android.R.color.transparent)));
                }
                // Only trackerId is read here; a null model or field leaves the text null.
                if ((dirtyFlags & 0x580L) != 0) {
                        // read quickTrackerViewModel.trackerId
                        QuickTrackerViewModelTrackerId = null;
                    if (quickTrackerViewModel != null) {
                        // read quickTrackerViewModel.trackerId
                        QuickTrackerViewModelTrackerId = quickTrackerViewModel.getTrackerId();
                    }
                    updateRegistration(7, QuickTrackerViewModelTrackerId);


                    if (QuickTrackerViewModelTrackerId != null) {
                        // read quickTrackerViewModel.trackerId.get()
                        QuickTrackerViewModelTrackerIdGet = QuickTrackerViewModelTrackerId.get();
                    }
                }
                // Mask 0x700 is matched by bit 10, by a new model (0x100), or by a trackerEnabled
                // change (0x200).
                if ((dirtyFlags & 0x700L) != 0) {
                        // read quickTrackerViewModel.trackerEnabled
                        QuickTrackerViewModelTrackerEnabled = null;
                    if (quickTrackerViewModel != null) {
                        // read quickTrackerViewModel.trackerEnabled
                        QuickTrackerViewModelTrackerEnabled = quickTrackerViewModel.getTrackerEnabled();
                    }
                    // Slot 9 rather than 8, because slot 8 holds the model's own listener.
                    updateRegistration(9, QuickTrackerViewModelTrackerEnabled);


                    if (QuickTrackerViewModelTrackerEnabled != null) {
                        // read quickTrackerViewModel.trackerEnabled.get()
                        QuickTrackerViewModelTrackerEnabledGet = QuickTrackerViewModelTrackerEnabled.get();
                    }


                    // read androidx.databinding.ViewDataBinding.safeUnbox(QuickTrackerViewModel.trackerEnabled.get())
                    androidxDatabindingViewDataBindingSafeUnboxQuickTrackerViewModelTrackerEnabledGet2 = androidx.databinding.ViewDataBinding.safeUnbox(QuickTrackerViewModelTrackerEnabledGet);
                    // read (androidx.databinding.ViewDataBinding.safeUnbox(QuickTrackerViewModel.trackerEnabled.get())) ? View.VISIBLE: View.GONE
                    androidxDatabindingViewDataBindingSafeUnboxQuickTrackerViewModelTrackerEnabledGetViewVISIBLEViewGONE = (androidxDatabindingViewDataBindingSafeUnboxQuickTrackerViewModelTrackerEnabledGet2) ? android.view.View.VISIBLE: android.view.View.GONE;
                }
        }

        // One visibility value drives all three views, so they always appear and disappear
        // together.
        if ((dirtyFlags & 0x700L) != 0) {

            this.layoutStartStop.setVisibility(androidxDatabindingViewDataBindingSafeUnboxQuickTrackerViewModelTrackerEnabledGetViewVISIBLEViewGONE);
            this.mboundView10.setVisibility(androidxDatabindingViewDataBindingSafeUnboxQuickTrackerViewModelTrackerEnabledGetViewVISIBLEViewGONE);
            this.mboundView7.setVisibility(androidxDatabindingViewDataBindingSafeUnboxQuickTrackerViewModelTrackerEnabledGetViewVISIBLEViewGONE);
        }
        // Both labels and the content are written together because all three are derived from the
        // same subscriptions value.
        if ((dirtyFlags & 0x504L) != 0) {

            // TextViewBindingAdapter.setText leaves the view alone when the new text matches the
            // current one, so rewriting an unchanged label does not reset it.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.lblNotification, androidStringLblNotification);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.lblNotificationDescription, androidStringLblNotificationDescription);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.lblNotificationsContent, QuickTrackerViewModelSubscriptionsGet);
        }
        // mboundView1 and the six tab views share mask 0x501 and all use the one selectedTab value
        // read in this pass.
        if ((dirtyFlags & 0x501L) != 0) {

            this.mboundView1.setVisibility(QuickTrackerViewModelSelectedTabGet0ViewGONEViewVISIBLE);
        }
        if ((dirtyFlags & 0x501L) != 0) {

            // Each SwipeRefreshLayout and its WebView get the same value, so a pair is always
            // shown or hidden as one.
            this.refreshWebView1.setVisibility(QuickTrackerViewModelSelectedTabGet1ViewGONEViewVISIBLE);
            this.refreshWebView2.setVisibility(QuickTrackerViewModelSelectedTabGet2ViewGONEViewVISIBLE);
            this.refreshWebView3.setVisibility(QuickTrackerViewModelSelectedTabGet3ViewGONEViewVISIBLE);
            this.webView1.setVisibility(QuickTrackerViewModelSelectedTabGet1ViewGONEViewVISIBLE);
            this.webView2.setVisibility(QuickTrackerViewModelSelectedTabGet2ViewGONEViewVISIBLE);
            this.webView3.setVisibility(QuickTrackerViewModelSelectedTabGet3ViewGONEViewVISIBLE);
        }
        // Runs only when vehicleName, the model or bit 10 is dirty.
        if ((dirtyFlags & 0x508L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView11, QuickTrackerViewModelVehicleNameGet);
        }
        // Runs only when trackerId, the model or bit 10 is dirty.
        if ((dirtyFlags & 0x580L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView12, QuickTrackerViewModelTrackerIdGet);
        }
        if ((dirtyFlags & 0x502L) != 0) {

            // Uses the notificationEnabled result; bit 0x2 alone reaches this block.
            this.mboundView3.setVisibility(androidxDatabindingViewDataBindingSafeUnboxQuickTrackerViewModelNotificationEnabledGet2ViewVISIBLEViewGONE);
        }
        if ((dirtyFlags & 0x510L) != 0) {

            // Sets only the text. The background is set separately under 0x540, so a notSent
            // change does not rewrite the text, and a text change does not touch the color.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView8, QuickTrackerViewModelLastSuccessfulSentGet);
        }
        if ((dirtyFlags & 0x540L) != 0) {

            // convertColorToDrawable wraps the chosen color int in a ColorDrawable so it can be
            // passed to setBackground.
            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.mboundView8, androidx.databinding.adapters.Converters.convertColorToDrawable(androidxDatabindingViewDataBindingSafeUnboxQuickTrackerViewModelNotSentGet2ViewRedViewTransparent));
        }
        if ((dirtyFlags & 0x520L) != 0) {

            // The last update; when the model is null, the view receives null text, like the other
            // text views.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView9, QuickTrackerViewModelLastLocationSentGet);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): quickTrackerViewModel.selectedTab
        flag 1 (0x2L): quickTrackerViewModel.notificationEnabled
        flag 2 (0x4L): quickTrackerViewModel.subscriptions
        flag 3 (0x8L): quickTrackerViewModel.vehicleName
        flag 4 (0x10L): quickTrackerViewModel.lastSuccessfulSent
        flag 5 (0x20L): quickTrackerViewModel.lastLocationSent
        flag 6 (0x40L): quickTrackerViewModel.notSent
        flag 7 (0x80L): quickTrackerViewModel.trackerId
        flag 8 (0x100L): quickTrackerViewModel
        flag 9 (0x200L): quickTrackerViewModel.trackerEnabled
        flag 10 (0x400L): null
    flag mapping end*/
}
