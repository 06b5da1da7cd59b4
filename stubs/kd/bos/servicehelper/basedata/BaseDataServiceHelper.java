/* Stand-in for the platform's base data service (kd.bos.servicehelper.basedata.BaseDataServiceHelper):
 * exchange rates from the bd_exrate records (exratetable, orgcur -> cur, excval, effectdate) of the
 * EntityStore, and the base data filter createorg in orgIds. */
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.EntityStore;

public class BaseDataServiceHelper {

    /** The rate of the latest effectdate on or before date (today when null), or null when none. */
    public static BigDecimal getExchangeRate(Long exRateTableId, Long fromCurrencyId, Long toCurrencyId, Date date) {
        Date until = date == null ? new Date() : date;
        DynamicObject best = null;
        for (DynamicObject rate : EntityStore.records("bd_exrate")) {
            Date effect = rate.getDate("effectdate");
            if (same(rate, "exratetable", exRateTableId) && same(rate, "orgcur", fromCurrencyId) && same(rate, "cur", toCurrencyId)
                    && effect != null && !effect.after(until) && (best == null || effect.after(best.getDate("effectdate")))) {
                best = rate;
            }
        }
        return best == null ? null : best.getBigDecimal("excval");
    }

    public static QFilter getBaseDataFilter(String entity, List<Long> orgIds, boolean includeSubOrgs) {
        return new QFilter("createorg", "in", orgIds);
    }

    private static boolean same(DynamicObject record, String key, Long id) {
        return id != null && record.get(key) != null && record.getLong(key) == id;
    }
}
