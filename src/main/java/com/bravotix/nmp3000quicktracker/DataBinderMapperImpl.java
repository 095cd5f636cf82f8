package com.bravotix.nmp3000quicktracker;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.bravotix.nmp3000quicktracker.databinding.ActivityMainBindingImpl;
import com.bravotix.nmp3000quicktracker.databinding.ActivitySettingsBindingImpl;
import com.bravotix.nmp3000quicktracker.databinding.ServiceStatusHeadCloseAreaLayoutBindingImpl;
import com.bravotix.nmp3000quicktracker.databinding.ServiceStatusHeadLayoutBindingImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Returns each layout's binding when the root view carries that layout's tag.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  private static final int LAYOUT_ACTIVITYMAIN = 1;
  private static final int LAYOUT_ACTIVITYSETTINGS = 2;
  private static final int LAYOUT_SERVICESTATUSHEADCLOSEAREALAYOUT = 3;
  private static final int LAYOUT_SERVICESTATUSHEADLAYOUT = 4;

  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(4);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_main, LAYOUT_ACTIVITYMAIN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_settings, LAYOUT_ACTIVITYSETTINGS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.service_status_head_close_area_layout, LAYOUT_SERVICESTATUSHEADCLOSEAREALAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.service_status_head_layout, LAYOUT_SERVICESTATUSHEADLAYOUT);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if (localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if (tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch (localizedLayoutId) {
        case LAYOUT_ACTIVITYMAIN:
          if ("layout/activity_main_0".equals(tag)) {
            return new ActivityMainBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_main is invalid. Received: " + tag);
        case LAYOUT_ACTIVITYSETTINGS:
          if ("layout/activity_settings_0".equals(tag)) {
            return new ActivitySettingsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_settings is invalid. Received: " + tag);
        case LAYOUT_SERVICESTATUSHEADCLOSEAREALAYOUT:
          if ("layout/service_status_head_close_area_layout_0".equals(tag)) {
            return new ServiceStatusHeadCloseAreaLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for service_status_head_close_area_layout is invalid. Received: " + tag);
        case LAYOUT_SERVICESTATUSHEADLAYOUT:
          if ("layout/service_status_head_layout_0".equals(tag)) {
            return new ServiceStatusHeadLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for service_status_head_layout is invalid. Received: " + tag);
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // No layout of the app has a merge root.
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    switch (tag) {
      case "layout/activity_main_0": return R.layout.activity_main;
      case "layout/activity_settings_0": return R.layout.activity_settings;
      case "layout/service_status_head_close_area_layout_0": return R.layout.service_status_head_close_area_layout;
      case "layout/service_status_head_layout_0": return R.layout.service_status_head_layout;
    }
    return 0;
  }

  @Override
  public String convertBrIdToString(int localId) {
    return InnerBrLookup.sKeys.get(localId);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(2);

    static {
      sKeys.put(BR._all, "_all");
      sKeys.put(BR.quickTrackerViewModel, "quickTrackerViewModel");
    }
  }
}
