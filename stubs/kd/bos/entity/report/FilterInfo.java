/* Stand-in for the platform's report filter (kd.bos.entity.report.FilterInfo): the filter items, in the
 * order they were added. */
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

public class FilterInfo {

    private final List<FilterItemInfo> filterItems = new ArrayList<>();

    /** null when absent. */
    public FilterItemInfo getFilterItem(String propName) {
        for (FilterItemInfo item : filterItems) {
            if (item.getPropName().equals(propName)) {
                return item;
            }
        }
        return null;
    }

    /** Replaces a same-named item in its place, else appends. */
    public void addFilterItem(String propName, Object value) {
        FilterItemInfo item = new FilterItemInfo(propName, value);
        FilterItemInfo old = getFilterItem(propName);
        if (old == null) {
            filterItems.add(item);
        } else {
            filterItems.set(filterItems.indexOf(old), item);
        }
    }

    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }
}
