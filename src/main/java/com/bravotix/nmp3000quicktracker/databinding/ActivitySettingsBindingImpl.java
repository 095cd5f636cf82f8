/*
 * Finds each view of the settings layout through a table of view ids and passes those views to the
 * parent constructor. The static block maps 31 view ids to slots 1 through 31 of a 32-slot array,
 * mapBindings fills that array from the root, and the private constructor casts each slot to its
 * widget type; slot 0 holds the root ScrollView. The binding has no variables and no observed
 * fields, so setVariable, onFieldChange and executeBindings do no view work. The dirty flags only
 * record whether a rebind is pending.
 */
package com.bravotix.nmp3000quicktracker.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.bravotix.nmp3000quicktracker.R;

public class ActivitySettingsBindingImpl extends ActivitySettingsBinding  {

    /**
     * Null because no other bound layouts are included in this one.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Maps each view id to its slot in the bindings array; every slot number must stay below the
     * 32 passed to mapBindings.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.txt_version, 1);
        sViewsWithIds.put(R.id.sw_are_settings_locked, 2);
        sViewsWithIds.put(R.id.txt_ip, 3);
        sViewsWithIds.put(R.id.txt_port, 4);
        sViewsWithIds.put(R.id.radio_tracker_id_group, 5);
        sViewsWithIds.put(R.id.radio_imei_number, 6);
        sViewsWithIds.put(R.id.radio_custom, 7);
        sViewsWithIds.put(R.id.radio_custom_details, 8);
        sViewsWithIds.put(R.id.txt_tracker_id, 9);
        sViewsWithIds.put(R.id.txt_tracker_buffer_length, 10);
        sViewsWithIds.put(R.id.sw_gpio, 11);
        sViewsWithIds.put(R.id.sw_gpio_no_fix, 12);
        sViewsWithIds.put(R.id.sw_enable_tracking, 13);
        sViewsWithIds.put(R.id.sw_enable_notifications, 14);
        sViewsWithIds.put(R.id.sw_enable_volume_override, 15);
        sViewsWithIds.put(R.id.sw_tracking_tab_enabled, 16);
        sViewsWithIds.put(R.id.sw_android_garmin, 17);
        sViewsWithIds.put(R.id.sw_enable_terminal_browser1, 18);
        sViewsWithIds.put(R.id.txt_terminal_label1, 19);
        sViewsWithIds.put(R.id.txt_terminal_url1, 20);
        sViewsWithIds.put(R.id.sw_enable_status_head1, 21);
        sViewsWithIds.put(R.id.sw_enable_terminal_browser2, 22);
        sViewsWithIds.put(R.id.txt_terminal_label2, 23);
        sViewsWithIds.put(R.id.txt_terminal_url2, 24);
        sViewsWithIds.put(R.id.sw_enable_status_head2, 25);
        sViewsWithIds.put(R.id.sw_enable_terminal_browser3, 26);
        sViewsWithIds.put(R.id.txt_terminal_label3, 27);
        sViewsWithIds.put(R.id.txt_terminal_url3, 28);
        sViewsWithIds.put(R.id.sw_enable_status_head3, 29);
        sViewsWithIds.put(R.id.btnOk, 30);
        sViewsWithIds.put(R.id.btnCancel, 31);
    }
    @NonNull
    private final android.widget.ScrollView mboundView0;

    public ActivitySettingsBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 32 is the array length: the root at slot 0 plus the 31 slots in sViewsWithIds. Adding a
        // view needs a new table entry and a larger count.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 32, sIncludes, sViewsWithIds));
    }
    private ActivitySettingsBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slots are passed in the parent's parameter order, not slot order. For example, btnCancel
        // is slot 31 and comes first, and btnOk is slot 30 and comes second, so each cast index
        // must match the id table.
        super(bindingComponent, root, 0
            , (android.widget.Button) bindings[31]
            , (android.widget.Button) bindings[30]
            , (android.widget.RadioButton) bindings[7]
            , (android.widget.LinearLayout) bindings[8]
            , (android.widget.RadioButton) bindings[6]
            , (android.widget.RadioGroup) bindings[5]
            , (android.widget.Switch) bindings[17]
            , (android.widget.Switch) bindings[2]
            , (android.widget.Switch) bindings[14]
            , (android.widget.Switch) bindings[21]
            , (android.widget.Switch) bindings[25]
            , (android.widget.Switch) bindings[29]
            , (android.widget.Switch) bindings[18]
            , (android.widget.Switch) bindings[22]
            , (android.widget.Switch) bindings[26]
            , (android.widget.Switch) bindings[13]
            , (android.widget.Switch) bindings[15]
            , (android.widget.Switch) bindings[11]
            , (android.widget.Switch) bindings[12]
            , (android.widget.Switch) bindings[16]
            , (android.widget.EditText) bindings[3]
            , (android.widget.EditText) bindings[4]
            , (android.widget.EditText) bindings[19]
            , (android.widget.EditText) bindings[23]
            , (android.widget.EditText) bindings[27]
            , (android.widget.EditText) bindings[20]
            , (android.widget.EditText) bindings[24]
            , (android.widget.EditText) bindings[28]
            , (android.widget.EditText) bindings[10]
            , (android.widget.EditText) bindings[9]
            , (android.widget.EditText) bindings[1]
            );
        // Slot 0 is the layout's root, so the root must be a ScrollView or this cast throws.
        this.mboundView0 = (android.widget.ScrollView) bindings[0];
        this.mboundView0.setTag(null);
        // Clears the root's plain tag, and setRootTag then records this binding on the root view.
        setRootTag(root);
        // Marks the binding dirty and requests a rebind as soon as construction ends.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        // Flag updates lock on this binding, the same lock hasPendingBindings and executeBindings
        // use.
        synchronized(this) {
                // 0x1 is the only flag set here. The field starts with all bits set, so
                // hasPendingBindings reports true until executeBindings first clears it.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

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
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // With no layout variables, any id is accepted and true is returned without storing
        // anything.
        boolean variableSet = true;
        return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // There are no observed fields (the local field count is 0), so a change never asks for a
        // rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        // Takes and clears the dirty flags under the lock. With no expressions to evaluate,
        // nothing else is done with them.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private long mDirtyFlags = 0xffffffffffffffffL;
}
