/*
 * Stand-in for the platform's shared report module (kd.tmc.fbp): reads an org's cashier set-up
 * (entity cas_cashmgtinit).
 */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SystemStatusCtrolHelper {

    /** The org's standard exchange-rate table (cas_cashmgtinit.exratetable), or null. */
    public static DynamicObject getStandardExRateTable(Long orgId) {
        if (orgId == null) {
            return null;
        }
        DynamicObject init = BusinessDataServiceHelper.loadSingleFromCache("cas_cashmgtinit",
                new QFilter[]{new QFilter("org", "=", orgId)});
        Object table = init == null ? null : init.get("exratetable");
        return table instanceof DynamicObject ? (DynamicObject) table : null;
    }
}
