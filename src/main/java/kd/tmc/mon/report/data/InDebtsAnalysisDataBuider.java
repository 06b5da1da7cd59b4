/*
 * Names, for each source of the financing balance analysis, the entity fields that hold the
 * organisation, the currency, the amount and the creditor bank, so the shared filter of
 * InDebtsAnalysisDataListPlugin can be built the same way for payable drafts, letter-of-credit
 * arrivals and loans.
 */
package kd.tmc.mon.report.data;

import kd.tmc.mon.common.enums.DebtsBizTypeEnum;

public class InDebtsAnalysisDataBuider {

    private final String org;
    private final String currency;
    /**
     * The amount field.
     */
    private final String count;
    private final String bank;

    private InDebtsAnalysisDataBuider(String org, String currency, String count, String bank) {
        this.org = org;
        this.currency = currency;
        this.count = count;
        this.bank = bank;
    }

    /**
     * The fields of the source with the given business type code (cdm, lc or cfmrepay); null for
     * any other code.
     */
    public static InDebtsAnalysisDataBuider getObjByDebtsType(String debtsType) {
        if (DebtsBizTypeEnum.CDM.getCode().equals(debtsType)) {
            return new InDebtsAnalysisDataBuider("company", "currency", "amount", "draweraccount.bank");
        } else if (DebtsBizTypeEnum.LC.getCode().equals(debtsType)) {
            return new InDebtsAnalysisDataBuider("org", "arrivalcurrency", "arrivalamount", "lettercredit.bank");
        } else if (DebtsBizTypeEnum.CFMREPAY.getCode().equals(debtsType)) {
            return new InDebtsAnalysisDataBuider("org", "currency", "drawamount", "creditor");
        }
        return null;
    }

    public String getOrg() {
        return org;
    }

    public String getCurrency() {
        return currency;
    }

    public String getCount() {
        return count;
    }

    public String getBank() {
        return bank;
    }
}
