/*
 * Stand-in for the platform's shared report module (kd.tmc.fbp): fund orgs the user may query
 * (stand-in: every bos_org record whose fisbankroll is true) and the org tree of an org view
 * (entity bos_org_structure).
 */
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TmcOrgDataHelper {

    public static List<Long> getAuthorizedBankOrgId(long userId, String appId, String entity, String permItem) {
        List<Long> orgIds = new ArrayList<>();
        DataSet orgs = QueryServiceHelper.queryDataSet("TmcOrgDataHelper", "bos_org", "id",
                new QFilter[]{new QFilter("fisbankroll", "=", Boolean.TRUE)}, null);
        for (Row row : orgs) {
            orgIds.add(row.getLong("id"));
        }
        return orgIds;
    }

    /** Throws when the org is not among the user's authorized fund orgs; org 0 (no org) has nothing to check. */
    public static void checkFunctionPermission(String appId, long userId, long orgId, String entity, String permItem) {
        if (orgId != 0L && !getAuthorizedBankOrgId(userId, appId, entity, permItem).contains(orgId)) {
            throw new KDBizException("没有组织" + orgId + "的查询权限。");
        }
    }

    /**
     * The view's tree, depth first: orgid, orgname, rowid and pid (org ids as text, pid "0" at the
     * root), level (1 at the root) and isgroupnode ("1" for nodes with children).
     */
    public static DataSet getOrgDateSet(Long viewId) {
        Map<Long, String> names = new LinkedHashMap<>();
        Map<Long, Long> parents = new HashMap<>();
        DataSet structure = QueryServiceHelper.queryDataSet("TmcOrgDataHelper", "bos_org_structure",
                "org, org.name orgname, parent", new QFilter[]{new QFilter("view", "=", viewId)}, null);
        for (Row row : structure) {
            names.put(row.getLong("org"), row.getString("orgname"));
            parents.put(row.getLong("org"), row.getLong("parent"));
        }
        Map<Long, List<Long>> children = new HashMap<>();
        List<Long> roots = new ArrayList<>();
        for (Long org : names.keySet()) {
            Long parent = parents.get(org);
            if (parent != null && names.containsKey(parent) && !parent.equals(org)) {
                children.computeIfAbsent(parent, k -> new ArrayList<>()).add(org);
            } else {
                roots.add(org);
            }
        }
        RowMeta meta = new RowMeta(new String[]{"orgid", "orgname", "rowid", "pid", "level", "isgroupnode"},
                new DataType[]{DataType.LongType, DataType.StringType, DataType.StringType, DataType.StringType,
                        DataType.IntegerType, DataType.StringType});
        DataSetBuilder builder = Algo.create("tmc_getOrgDateSet").createDataSetBuilder(meta);
        appendNodes(builder, roots, "0", 1, names, children);
        return builder.build();
    }

    private static void appendNodes(DataSetBuilder builder, List<Long> orgs, String pid, int level,
                                    Map<Long, String> names, Map<Long, List<Long>> children) {
        for (Long org : orgs) {
            List<Long> below = children.getOrDefault(org, Collections.emptyList());
            builder.append(new Object[]{org, names.get(org), String.valueOf(org), pid, level, below.isEmpty() ? "0" : "1"});
            appendNodes(builder, below, String.valueOf(org), level + 1, names, children);
        }
    }
}
