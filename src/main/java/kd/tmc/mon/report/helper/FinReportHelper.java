/*
 * Builds the pieces of the financing-structure report's trees: base data records as top-level
 * group nodes, financial institutions as their children, the caption of each creditor group and
 * the loan type condition of each kind of loan bill. Tree rows carry rowid and pid as text, so a
 * child's pid equals its parent's rowid.
 */
package kd.tmc.mon.report.helper;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FinReportHelper {

    /**
     * The records of entity with the given ids as top-level group nodes: id, name, rowid (the id
     * as text), pid "0", isgroupnode "1" and level 1.
     */
    public static DataSet getBaseDataDs(Set<Long> ids, String entity) {
        return QueryServiceHelper.queryDataSet("FinReportHelper-getBaseDataDs", entity, "id, name",
                new QFilter[]{new QFilter("id", "in", ids)}, null)
                .select("id, name, concat(id, '') rowid, '0' pid, '1' isgroupnode, 1 level");
    }

    /**
     * The financial institutions with the given ids as children of their parentField record (a
     * bank category or an institution type): id, name, rowid (the id as text), pid (the parent id
     * as text, "0" when unset), isgroupnode "0" and level 2.
     */
    public static DataSet getBdFinorgInfo(Set<Long> ids, String parentField) {
        return QueryServiceHelper.queryDataSet("FinReportHelper-getBdFinorgInfo", "bd_finorginfo",
                "id, name, " + parentField + " parent", new QFilter[]{new QFilter("id", "in", ids)}, null)
                .select("id, name, concat(id, '') rowid, case when parent is null then '0' else concat(parent, '') end pid, "
                        + "'0' isgroupnode, 2 level");
    }

    /**
     * The caption of a creditor type's group; an unknown or empty type gives the total caption.
     */
    public static String getTotalCaption(String type) {
        switch (type == null ? "" : type) {
            case "bank":
                return ResManager.loadKDString("银行", "FinReportHelper_0", "tmc-mon-report");
            case "finorg":
                return ResManager.loadKDString("非银行金融机构", "FinReportHelper_1", "tmc-mon-report");
            case "settlecenter":
                return ResManager.loadKDString("结算中心", "FinReportHelper_2", "tmc-mon-report");
            case "innerunit":
                return ResManager.loadKDString("内部单位", "FinReportHelper_3", "tmc-mon-report");
            case "custom":
                return ResManager.loadKDString("客户", "FinReportHelper_4", "tmc-mon-report");
            case "other":
                return ResManager.loadKDString("其他", "FinReportHelper_5", "tmc-mon-report");
            default:
                return ResManager.loadKDString("合计", "FinReportHelper_6", "tmc-mon-report");
        }
    }

    /**
     * "sl" gives syndicated loans, "bond" bonds, anything else the three ordinary loan types.
     */
    public static QFilter getLoandTypeFilter(String loanType) {
        if ("sl".equals(loanType) || "bond".equals(loanType)) {
            return new QFilter("loantype", "=", loanType);
        }
        return new QFilter("loantype", "in", new String[]{"loan", "entrust", "ec"});
    }
}
