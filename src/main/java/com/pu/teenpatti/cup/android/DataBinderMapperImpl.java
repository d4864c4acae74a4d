/*
 * Data binding mapper that has no layouts of its own. Both lookup tables start empty, and the
 * library base adapters mapper is its one listed dependency.
 */
package com.pu.teenpatti.cup.android;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
    public static final SparseIntArray layoutIdLookup = new SparseIntArray(0);

    public static class BrIdNames {
        public static final SparseArray<String> names = new SparseArray<>(1);

        static {
            names.put(0, "_all");
        }
    }

    public static class LayoutIdMap {
        public static final HashMap<String, Integer> layoutIds = new HashMap<>(0);
    }

    /**
     * SparseIntArray.get yields 0 for an unknown id, so an unregistered layout returns null. Only
     * a registered layout whose view has no tag throws.
     */
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        if (layoutIdLookup.get(layoutId) > 0 && view.getTag() == null) {
            throw new RuntimeException("view must have a tag");
        }
        return null;
    }

    /**
     * A null tag or an unknown tag both map to 0.
     */
    @Override
    public int getLayoutId(String tag) {
        Integer num;
        if (tag == null || (num = LayoutIdMap.layoutIds.get(tag)) == null) {
            return 0;
        }
        return num.intValue();
    }

    /**
     * Id 0 gives "_all"; any id not put into names gives null.
     */
    @Override
    public String convertBrIdToString(int localId) {
        return BrIdNames.names.get(localId);
    }

    /**
     * A null or empty views array returns null before views[0] is read.
     */
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        if (views == null || views.length == 0 || layoutIdLookup.get(layoutId) <= 0 || views[0].getTag() != null) {
            return null;
        }
        throw new RuntimeException("view must have a tag");
    }

    /**
     * Listing the library mapper lets bindings from that module be resolved through this one.
     */
    @Override
    public List<DataBinderMapper> collectDependencies() {
        ArrayList arrayList = new ArrayList(1);
        arrayList.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return arrayList;
    }
}
