/*
 * Reads an organisation's cashier set-up (cas_cashmgtinit), which holds its current period, period
 * type and standard exchange rate table.
 */
package kd.tmc.mon.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PeriodHelper {

    /**
     * The organisation's cashier set-up record, or null when it has none.
     */
    public static DynamicObject getCasInitInfo(Long orgId) {
        return BusinessDataServiceHelper.loadSingleFromCache("cas_cashmgtinit",
                new QFilter[]{new QFilter("org", "=", orgId)});
    }
}
