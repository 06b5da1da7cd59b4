/* Stand-in for the platform's report data plug-in base (kd.bos.entity.report.AbstractReportListDataPlugin):
 * the platform calls query for the rows and getColumns for the column list. */
package kd.bos.entity.report;

import java.util.List;

import kd.bos.algo.DataSet;

public abstract class AbstractReportListDataPlugin {

    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj);

    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
        return columns;
    }
}
