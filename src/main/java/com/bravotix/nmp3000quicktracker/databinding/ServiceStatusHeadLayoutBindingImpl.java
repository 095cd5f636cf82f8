/*
 * Binds a layout of three swipe-refresh web view panes, a tab bar and resize and close controls to
 * a QuickTrackerViewModel. Only the pane whose number matches the view model's selected tab is
 * shown. The constructor maps the inflated views into a 13-slot array, hands them to the
 * superclass and schedules a full bind. Setting the view model, or a change to it or to its
 * selectedTab field, sets bits in mDirtyFlags and requests a rebind. executeBindings then takes
 * and clears those bits and recomputes the three pane visibilities, with the object lock guarding
 * mDirtyFlags between the setters, change callbacks and the binding pass.
 */
package com.bravotix.nmp3000quicktracker.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.bravotix.nmp3000quicktracker.BR;
import com.bravotix.nmp3000quicktracker.R;

public class ServiceStatusHeadLayoutBindingImpl extends ServiceStatusHeadLayoutBinding  {

    /**
     * Null, so mapBindings handles no included layouts.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Maps each view id to its slot in the bindings array built by mapBindings; slots 0 to 3
        // are not listed here, and the constructor casts them to the root layout and the three
        // refresh layouts.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.status_head_open_close_btn, 4);
        sViewsWithIds.put(R.id.status_head_close_btn, 5);
        sViewsWithIds.put(R.id.status_head_details, 6);
        sViewsWithIds.put(R.id.tabs, 7);
        sViewsWithIds.put(R.id.webView1, 8);
        sViewsWithIds.put(R.id.webView2, 9);
        sViewsWithIds.put(R.id.webView3, 10);
        sViewsWithIds.put(R.id.status_head_resize_bottom_right_btn, 11);
        sViewsWithIds.put(R.id.status_head_resize_bottom_left_btn, 12);
    }

    public ServiceStatusHeadLayoutBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 13 is the size of the bindings array, one more than the highest slot, 12, used below.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 13, sIncludes, sViewsWithIds));
    }
    private ServiceStatusHeadLayoutBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 2 matches the two observed local field ids, 0 for selectedTab and 1 for the view
        // model, used by updateRegistration and onFieldChange.
        super(bindingComponent, root, 2
            , (androidx.swiperefreshlayout.widget.SwipeRefreshLayout) bindings[1]
            , (androidx.swiperefreshlayout.widget.SwipeRefreshLayout) bindings[2]
            , (androidx.swiperefreshlayout.widget.SwipeRefreshLayout) bindings[3]
            , (android.widget.ImageView) bindings[5]
            , (android.widget.RelativeLayout) bindings[6]
            , (android.widget.ImageView) bindings[4]
            , (android.widget.ImageView) bindings[12]
            , (android.widget.ImageView) bindings[11]
            , (android.widget.RelativeLayout) bindings[0]
            , (com.google.android.material.tabs.TabLayout) bindings[7]
            , (android.webkit.WebView) bindings[8]
            , (android.webkit.WebView) bindings[9]
            , (android.webkit.WebView) bindings[10]
            );
        // Clears the tags on the slot 0 to 3 views, which are not reached through sViewsWithIds;
        // setRootTag then ties the root view to this binding.
        this.refreshWebView1.setTag(null);
        this.refreshWebView2.setTag(null);
        this.refreshWebView3.setTag(null);
        this.statusHeadRoot.setTag(null);
        setRootTag(root);
        // Replaces the initial all-ones mDirtyFlags with 0x4, so the first executeBindings
        // computes every visibility even before any view model is set.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0x4 alone is enough for a full pass, since executeBindings checks the mask
                // 0x7 that includes it.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // True from construction until the first binding pass, because mDirtyFlags starts as
            // all ones and then holds 0x4.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only the view model's variable id is accepted. Any other id returns false and leaves the
        // binding unchanged.
        if (BR.quickTrackerViewModel == variableId) {
            setQuickTrackerViewModel((com.bravotix.nmp3000quicktracker.general.QuickTrackerViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setQuickTrackerViewModel(@Nullable com.bravotix.nmp3000quicktracker.general.QuickTrackerViewModel QuickTrackerViewModel) {
        // Moves the change listener to the new view model under local field id 1, so later changes
        // to the model reach onFieldChange.
        updateRegistration(1, QuickTrackerViewModel);
        this.mQuickTrackerViewModel = QuickTrackerViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        // Notifies observers of this binding that the variable changed, then schedules a pass
        // instead of binding at once.
        notifyPropertyChanged(BR.quickTrackerViewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Local field ids come from the updateRegistration calls: 0 is the selectedTab field and 1
        // the view model; any other id reports no change.
        switch (localFieldId) {
            case 0 :
                return onChangeQuickTrackerViewModelSelectedTab((androidx.databinding.ObservableField<java.lang.Integer>) object, fieldId);
            case 1 :
                return onChangeQuickTrackerViewModel((com.bravotix.nmp3000quicktracker.general.QuickTrackerViewModel) object, fieldId);
        }
        return false;
    }
    private boolean onChangeQuickTrackerViewModelSelectedTab(androidx.databinding.ObservableField<java.lang.Integer> QuickTrackerViewModelSelectedTab, int fieldId) {
        // Only a whole-object change marks selectedTab dirty; any other fieldId returns false and
        // triggers no rebind.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeQuickTrackerViewModel(com.bravotix.nmp3000quicktracker.general.QuickTrackerViewModel QuickTrackerViewModel, int fieldId) {
        // Same rule for the view model, setting the bit 0x2 that the setter also sets.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // Copies and clears the flags under the lock, so a change arriving during this pass sets
        // fresh bits and gets its own later pass instead of being lost.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        androidx.databinding.ObservableField<java.lang.Integer> QuickTrackerViewModelSelectedTab = null;
        int QuickTrackerViewModelSelectedTabService2VISIBLEQuickTrackerViewModelSelectedTabInService1VISIBLE = 0;
        java.lang.Integer QuickTrackerViewModelSelectedTabGet = null;
        boolean QuickTrackerViewModelSelectedTabService3;
        boolean QuickTrackerViewModelSelectedTabService2;
        int QuickTrackerViewModelSelectedTabInService13VISIBLE = 0;
        com.bravotix.nmp3000quicktracker.general.QuickTrackerViewModel QuickTrackerViewModel = mQuickTrackerViewModel;
        int QuickTrackerViewModelSelectedTabService3VISIBLEQuickTrackerViewModelSelectedTabInService13VISIBLE = 0;
        int QuickTrackerViewModelSelectedTabService1VISIBLEQuickTrackerViewModelSelectedTabInService13VISIBLE = 0;
        boolean QuickTrackerViewModelSelectedTabService1;

        // Mask 0x7 covers selectedTab, the view model and a full invalidate; any of them forces
        // all three visibilities to be recomputed.
        if ((dirtyFlags & 0x7L) != 0) {



                if (QuickTrackerViewModel != null) {
                    // read quickTrackerViewModel.selectedTab
                    QuickTrackerViewModelSelectedTab = QuickTrackerViewModel.getSelectedTab();
                }
                // Registering on each pass keeps the listener on the selectedTab field of the
                // current view model; with no view model it registers null.
                updateRegistration(0, QuickTrackerViewModelSelectedTab);


                // A null view model, field or value leaves the Integer null, and safeUnbox turns
                // that into 0, so none of the three comparisons below match and every pane is
                // hidden.
                if (QuickTrackerViewModelSelectedTab != null) {
                    // read quickTrackerViewModel.selectedTab.get()
                    QuickTrackerViewModelSelectedTabGet = QuickTrackerViewModelSelectedTab.get();
                }


                // read androidx.databinding.ViewDataBinding.safeUnbox(quickTrackerViewModel.selectedTab.get())
                QuickTrackerViewModelSelectedTabGet = androidx.databinding.ViewDataBinding.safeUnbox(QuickTrackerViewModelSelectedTabGet);


                // read (androidx.databinding.ViewDataBinding.safeUnbox(quickTrackerViewModel.selectedTab.get())) == (3)
                QuickTrackerViewModelSelectedTabService3 = (QuickTrackerViewModelSelectedTabGet) == (3);
                // read (androidx.databinding.ViewDataBinding.safeUnbox(quickTrackerViewModel.selectedTab.get())) == (1)
                QuickTrackerViewModelSelectedTabService1 = (QuickTrackerViewModelSelectedTabGet) == (1);
                // read (androidx.databinding.ViewDataBinding.safeUnbox(quickTrackerViewModel.selectedTab.get())) == (2)
                QuickTrackerViewModelSelectedTabService2 = (QuickTrackerViewModelSelectedTabGet) == (2);
            // Bits 0x8 through 0x100 record each comparison's outcome only in the local copy;
            // mDirtyFlags is not changed here.
            if((dirtyFlags & 0x7L) != 0) {
                if(QuickTrackerViewModelSelectedTabService3) {
                        dirtyFlags |= 0x100L;
                }
                else {
                        dirtyFlags |= 0x80L;
                }
            }
            if((dirtyFlags & 0x7L) != 0) {
                if(QuickTrackerViewModelSelectedTabService1) {
                        dirtyFlags |= 0x40L;
                }
                else {
                        dirtyFlags |= 0x20L;
                }
            }
            if((dirtyFlags & 0x7L) != 0) {
                if(QuickTrackerViewModelSelectedTabService2) {
                        dirtyFlags |= 0x10L;
                }
                else {
                        dirtyFlags |= 0x8L;
                }
            }
                // read (androidx.databinding.ViewDataBinding.safeUnbox(quickTrackerViewModel.selectedTab.get())) == (3) ? 0x0 : 0x8
                QuickTrackerViewModelSelectedTabService3VISIBLEQuickTrackerViewModelSelectedTabInService13VISIBLE = ((QuickTrackerViewModelSelectedTabService3) ? (0) : (8));
                // read (androidx.databinding.ViewDataBinding.safeUnbox(quickTrackerViewModel.selectedTab.get())) == (1) ? 0x0 : 0x8
                QuickTrackerViewModelSelectedTabService1VISIBLEQuickTrackerViewModelSelectedTabInService13VISIBLE = ((QuickTrackerViewModelSelectedTabService1) ? (0) : (8));
                // read (androidx.databinding.ViewDataBinding.safeUnbox(quickTrackerViewModel.selectedTab.get())) == (2) ? 0x0 : 0x8
                QuickTrackerViewModelSelectedTabService2VISIBLEQuickTrackerViewModelSelectedTabInService1VISIBLE = ((QuickTrackerViewModelSelectedTabService2) ? (0) : (8));
        }
        // batch finished
        if ((dirtyFlags & 0x7L) != 0) {

            // 0 is View.VISIBLE and 8 is View.GONE, so at most one pane shows: selectedTab 2 gives
            // 8, 0 and 8 for panes 1, 2 and 3, and a value outside 1 to 3 hides all three.
            this.refreshWebView1.setVisibility(QuickTrackerViewModelSelectedTabService1VISIBLEQuickTrackerViewModelSelectedTabInService13VISIBLE);
            this.refreshWebView2.setVisibility(QuickTrackerViewModelSelectedTabService2VISIBLEQuickTrackerViewModelSelectedTabInService1VISIBLE);
            this.refreshWebView3.setVisibility(QuickTrackerViewModelSelectedTabService3VISIBLEQuickTrackerViewModelSelectedTabInService13VISIBLE);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): quickTrackerViewModel.selectedTab
        flag 1 (0x2L): quickTrackerViewModel
        flag 2 (0x4L): null
        flag 3 (0x8L): quickTrackerViewModel.selectedTab.get() == 2 ? View.VISIBLE : View.GONE
        flag 4 (0x10L): quickTrackerViewModel.selectedTab.get() == 2 ? View.VISIBLE : View.GONE
        flag 5 (0x20L): quickTrackerViewModel.selectedTab.get() == 1 ? View.VISIBLE : View.GONE
        flag 6 (0x40L): quickTrackerViewModel.selectedTab.get() == 1 ? View.VISIBLE : View.GONE
        flag 7 (0x80L): quickTrackerViewModel.selectedTab.get() == 3 ? View.VISIBLE : View.GONE
        flag 8 (0x100L): quickTrackerViewModel.selectedTab.get() == 3 ? View.VISIBLE : View.GONE
    flag mapping end*/
}
