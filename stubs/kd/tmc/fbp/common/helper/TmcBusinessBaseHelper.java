/*
 * Stand-in for the platform's shared report module (kd.tmc.fbp): exchange-rate look-ups through
 * an org's standard rate table.
 */
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class TmcBusinessBaseHelper {

    /** The id of the org's standard exchange-rate table, or null. */
    public static Long getExchageTableId(Long orgId) {
        DynamicObject table = SystemStatusCtrolHelper.getStandardExRateTable(orgId);
        return table == null ? null : ((Number) table.getPkValue()).longValue();
    }

    /**
     * Source currency → rate into toCurrency on the date, from the first of the tables that has one;
     * the same currency gives 1 and a currency without a rate is left out.
     */
    public static Map<Long, BigDecimal> getExchageRateBatchByTable(List<Long> tableIds, List<Long> currencyIds,
                                                                   Long toCurrency, Date date) {
        Map<Long, BigDecimal> rates = new LinkedHashMap<>();
        for (Long currency : currencyIds) {
            if (currency == null || rates.containsKey(currency)) {
                continue;
            }
            BigDecimal rate = currency.equals(toCurrency) ? BigDecimal.ONE : null;
            for (int i = 0; rate == null && i < tableIds.size(); i++) {
                if (tableIds.get(i) != null) {
                    rate = BaseDataServiceHelper.getExchangeRate(tableIds.get(i), currency, toCurrency, date);
                }
            }
            if (rate != null) {
                rates.put(currency, rate);
            }
        }
        return rates;
    }

    /**
     * Data set (tarcurrency = source currency id, rate): one row per distinct currency that has a
     * rate into toCurrency in the org's standard table. The last argument is ignored by the stand-in.
     */
    public static DataSet getExChangeDataSet(List<Long> currencyIds, Long toCurrency, Long orgId, Date date, boolean flag) {
        Long tableId = getExchageTableId(orgId);
        List<Long> tables = tableId == null ? Collections.<Long>emptyList() : Collections.singletonList(tableId);
        RowMeta meta = new RowMeta(new String[]{"tarcurrency", "rate"}, new DataType[]{DataType.LongType, DataType.BigDecimalType});
        DataSetBuilder builder = Algo.create("tmc_getExChangeDataSet").createDataSetBuilder(meta);
        for (Map.Entry<Long, BigDecimal> rate : getExchageRateBatchByTable(tables, currencyIds, toCurrency, date).entrySet()) {
            builder.append(new Object[]{rate.getKey(), rate.getValue()});
        }
        return builder.build();
    }
}
