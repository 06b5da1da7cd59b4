/*
 * Small helpers shared by report plug-ins that do not extend the tree-report base class, or that
 * need the filter values outside it, such as a form plug-in checking a query before it runs.
 */
package kd.tmc.mon.report.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;

public class ReportCommonHelper {

    /**
     * Maps each filter item's property name to its value; custom parameters are not included.
     */
    public static Map<String, Object> transQueryParam(ReportQueryParam queryParam) {
        Map<String, Object> paramMap = new HashMap<>(16);
        for (FilterItemInfo filterItem : queryParam.getFilter().getFilterItems()) {
            paramMap.put(filterItem.getPropName(), filterItem.getValue());
        }
        return paramMap;
    }
}
