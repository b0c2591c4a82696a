/*
 * Carries a list of push filter items through a Parcel and answers queries by type on it.
 * writeToParcel writes the count, then for each item its account, server id, type name, title and
 * state as 1 or 0. CREATOR reads the fields back in that same order into new items. getFilters
 * picks the items of one type in the list's order, and getGroupFilter wraps that subset in a
 * group.
 */
package ru.pelraro.logic.pushfilters;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A snapshot of the accounts' push filters, which screens pass to each other in intents.
 */
public class FilterAccessor implements Parcelable {
    public static final Creator<FilterAccessor> CREATOR = new Creator<FilterAccessor>() {
        @Override
        public FilterAccessor createFromParcel(Parcel in) {
            // The count written first sizes the list; reads must follow writeToParcel's field
            // order exactly, or every later field shifts.
            int size = in.readInt();
            List<PushFilterItem> filters = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                // Java evaluates these arguments left to right, so reads line up with the writes;
                // an unknown type name makes valueOf throw IllegalArgumentException.
                filters.add(new PushFilterItem(in.readString(), in.readString(),
                        PushFilter.Type.valueOf(in.readString()), in.readString(), in.readInt() == 1));
            }
            return new FilterAccessor(filters);
        }

        @Override
        public FilterAccessor[] newArray(int size) {
            return new FilterAccessor[size];
        }
    };

    private final List<PushFilterItem> filters;

    public FilterAccessor(List<PushFilterItem> filters) {
        this.filters = filters;
    }

    /**
     * The filters of the type, in the accounts' order.
     */
    public List<PushFilterItem> getFilters(PushFilter.Type type) {
        List<PushFilterItem> result = new ArrayList<>();
        for (PushFilterItem filter : filters) {
            if (filter.getType() == type) {
                result.add(filter);
            }
        }
        return result;
    }

    public PushFilterGroup getGroupFilter(PushFilter.Type type) {
        return new PushFilterGroup(getFilters(type));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(filters.size());
        for (PushFilterItem filter : filters) {
            dest.writeString(filter.getAccount());
            dest.writeString(filter.getServerId());
            dest.writeString(filter.getType().name());
            dest.writeString(filter.getTitle());
            dest.writeInt(filter.getState() ? 1 : 0);
        }
    }
}
