/*
 * Reads bank account balances from the bank statement balances (bei_bankbalance) for the deposit
 * side of the deposit/liability report. Each account and currency counts once, with the balance of
 * its latest statement day on or before the query date, so older days are not added up.
 */
package kd.tmc.mon.report.helper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class BalanceQueryServiceHelper {

    /**
     * Gives org, orgname, dpt_balance, finorginfo, finorginfoname and currency, one row per
     * account and currency of the orgs in filter_org (and of the banks in filter_finorginfo when
     * given). For example, an account with balances of 100 on the 1st and 80 on the 3rd gives 80
     * for a query date on or after the 3rd.
     */
    public static DataSet queryAcctBalance(Map<String, Object> customParam) {
        QFilter filter = new QFilter("company", "in", customParam.get("filter_org"))
                .and(new QFilter("bizdate", "<=", customParam.get("filter_querydate")));
        Object finOrgInfoIds = customParam.get("filter_finorginfo");
        if (EmptyUtil.isNoEmpty(finOrgInfoIds)) {
            filter.and(new QFilter("accountbank.bank", "in", finOrgInfoIds));
        }
        DataSet balanceDs = QueryServiceHelper.queryDataSet("queryAcctBalance", "bei_bankbalance",
                "id, company as org, company.name as orgname, amount as dpt_balance, accountbank.bank as finorginfo, "
                        + "accountbank.bank.name as finorginfoname, currency, accountbank, bizdate",
                filter.toArray(), null).orderBy(new String[]{"bizdate desc"});

        // The first row of each account and currency, newest first, is its latest balance.
        Set<List<Object>> accountKeys = new HashSet<>();
        Set<Long> latestIds = new HashSet<>();
        for (Row row : balanceDs.copy()) {
            if (accountKeys.add(Arrays.asList(row.get("accountbank"), row.get("currency")))) {
                latestIds.add(row.getLong("id"));
            }
        }
        return balanceDs.filter("id in latestIds", Collections.singletonMap("latestIds", latestIds))
                .select(new String[]{"org", "orgname", "dpt_balance", "finorginfo", "finorginfoname", "currency"});
    }
}
