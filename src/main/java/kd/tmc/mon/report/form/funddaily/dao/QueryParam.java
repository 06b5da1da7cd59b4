/*
 * Carries the inputs of one balance calculation in CountBalanceHelper: the organisation or
 * organisations, the accounts (bank accounts, one bank account or one cash account), the banks to
 * limit to, the currency, the end date and its period, and the text appended to every computed
 * balance expression.
 */
package kd.tmc.mon.report.form.funddaily.dao;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QueryParam {

    /**
     * The period whose begin date starts the journal movements; null means opening balances only.
     */
    private DynamicObject period;
    private Long orgId;
    private List<Long> orgIds;
    private Object currencyId;
    private Date date;
    private Long accountId;
    private List<Long> accountIds;
    /**
     * The opening banks to limit to; null or empty means every bank.
     */
    private List<Long> openOrgIds;
    private Long cashCountId;
    /**
     * Appended as it is to the balance total's text to form the balance expression.
     */
    private String radixStr;

    public DynamicObject getPeriod() {
        return period;
    }

    public void setPeriod(DynamicObject period) {
        this.period = period;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public List<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public Object getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Object currencyId) {
        this.currencyId = currencyId;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public List<Long> getAccountIds() {
        return accountIds;
    }

    public void setAccountIds(List<Long> accountIds) {
        this.accountIds = accountIds;
    }

    public List<Long> getOpenOrgIds() {
        return openOrgIds;
    }

    public void setOpenOrgIds(List<Long> openOrgIds) {
        this.openOrgIds = openOrgIds;
    }

    public Long getCashCountId() {
        return cashCountId;
    }

    public void setCashCountId(Long cashCountId) {
        this.cashCountId = cashCountId;
    }

    public String getRadixStr() {
        return radixStr;
    }

    public void setRadixStr(String radixStr) {
        this.radixStr = radixStr;
    }
}
