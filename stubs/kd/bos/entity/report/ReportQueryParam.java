/* Stand-in for the platform's report query parameters (kd.bos.entity.report.ReportQueryParam): the filter
 * and the custom parameters, both never null and changeable. */
package kd.bos.entity.report;

import java.util.LinkedHashMap;
import java.util.Map;

public class ReportQueryParam {

    private final FilterInfo filter = new FilterInfo();
    private final Map<String, Object> customParam = new LinkedHashMap<>();

    public FilterInfo getFilter() {
        return filter;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }
}
