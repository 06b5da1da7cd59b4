/*
 * Drives the filter form of the fund-use summary report. On a new form, it picks a default
 * organization for the user; if that organization has finished its cashier initialization, it
 * presets the period range and the exchange rate table. After binding, and whenever the query way
 * or time type changes, it marks which organization and time fields are required. Before a query
 * runs, it checks the statistics currency and then, through verifyInfo, the same required fields,
 * with a tip for the first one missing.
 */
package kd.tmc.mon.report.form;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.ReportOrgQueryWayEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mon.common.helper.OrgHelper;
import kd.tmc.mon.common.helper.PeriodHelper;
import kd.tmc.mon.report.helper.ReportCommonHelper;

/**
 * @description: 资金用途汇总表
 */
public class FundUseSumFromListPlugin extends AbstractReportFormPlugin {

    /**
     * Filter property keys shared by the must-input registration and the query checks.
     */
    public static final String FILTER_TIMETYPE = "filter_timetype";
    public static final String FILTER_PERIODFROM = "filter_periodfrom";
    public static final String FILTER_PERIODTO = "filter_periodto";
    public static final String FILTER_FUNDUSEPROPERTY = "filter_funduseproperty";
    public static final String FILTER_EXRATEDATE = "filter_exratedate";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // The default organization comes from OrgHelper for this user and app; its id is used as
        // "org" in the filter below.
        long orgId = RequestContext.get().getOrgId();
        String appId = getView().getFormShowParameter().getAppId();
        Long defaultOrgId = OrgHelper.getFisBankRollOrg(orgId, appId, RequestContext.get().getCurrUserId(), "47150e89000000ac", "mon_fundflow");
        if (defaultOrgId != null) {
            // Defaults are applied only when the organization has a cashier init record with
            // isfinishinit "1".
            DynamicObjectCollection cashInits = QueryServiceHelper.query("queryCashInit", "cas_cashmgtinit", "org as id", new QFilter[]{new QFilter("org", "in", new Long[]{defaultOrgId}),new QFilter("isfinishinit","=","1")}, null);
            if(!cashInits.isEmpty()){
                // 查询该组织的出纳初始化信息
                DynamicObject initObj = PeriodHelper.getCasInitInfo(defaultOrgId);
                setPeriodDefValue(initObj);
                // The exchange rate table defaults to the one on the organization's cashier init.
                getModel().setValue("filter_exratetable", initObj.getDynamicObject("exratetable").getPkValue());
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The requirement states are refreshed after binding, so they follow the values already
        // loaded into the model.
        setOrgPropMustInput();
        setDatePropMustInput();
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {

        FilterInfo filterInfo = queryParam.getFilter();
        DynamicObject statCurrency = (DynamicObject) this.getModel().getValue("filter_statcurrency");

        // The statistics currency is checked first, and its tip is shown before any other check.
        if (EmptyUtil.isEmpty(statCurrency)) {
            getView().showTipNotification(ResManager.loadKDString("统计币种不能为空。", "HugeFundFlowFormPlugin_10", "tmc-mon-report", new Object[0]));
            return false;
        } else if (filterInfo != null) {
            Map<String, Object> paramMap = ReportCommonHelper.transQueryParam(queryParam);
            return this.verifyInfo(paramMap);
        } else {
            // Without filter info, only the base check runs.
            return super.verifyQuery(queryParam);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Changing the query way or time type re-registers the required fields at once, rather
        // than waiting for the next query.
        if ("filter_queryway".equals(key)) {
            setOrgPropMustInput();
        } else if (FILTER_TIMETYPE.equals(key)) {
            setDatePropMustInput();
        }
    }

    // 设置资金组织必填
    private void setOrgPropMustInput(){
        String queryWay = (String) getModel().getValue("filter_queryway");
        boolean orgIsMustInput = ReportOrgQueryWayEnum.ORG.getValue().equals(queryWay);
        // Both flags are registered on every call, so switching the query way also clears the
        // requirement on the field no longer used.
        TmcViewInputHelper.registerMustInput(getView(), orgIsMustInput, new String[]{"filter_org"});

        boolean orgViewIsMustInput = ReportOrgQueryWayEnum.ORGVIEW.getValue().equals(queryWay);
        TmcViewInputHelper.registerMustInput(getView(), orgViewIsMustInput, new String[]{"filter_orgview"});
    }

    // 设置时间属性必填
    private void setDatePropMustInput(){
        String timeType = (String) getModel().getValue(FILTER_TIMETYPE);
        // Time type "1" requires the periods and "2" requires the dates; any other value leaves
        // all four optional.
        boolean periodIsMustInput = "1".equals(timeType);
        TmcViewInputHelper.registerMustInput(getView(), periodIsMustInput, new String[]{FILTER_PERIODFROM});
        TmcViewInputHelper.registerMustInput(getView(), periodIsMustInput, new String[]{FILTER_PERIODTO});

        boolean dateIsMustInput = "2".equals(timeType);
        TmcViewInputHelper.registerMustInput(getView(), dateIsMustInput, new String[]{"filter_startdate"});
        TmcViewInputHelper.registerMustInput(getView(), dateIsMustInput, new String[]{"filter_enddate"});
    }

    // 设置账期默认值
    private void setPeriodDefValue(DynamicObject initObj){
        if (initObj != null) {
            DynamicObject currentPeriod = initObj.getDynamicObject("currentperiod");
            // Both ends get the same current period, so the default range covers exactly one
            // period.
            getModel().setValue(FILTER_PERIODFROM, currentPeriod);
            getModel().setValue(FILTER_PERIODTO, currentPeriod);
        }
    }

    /**
     * The checks run in order, and the first gap shows a tip and returns false, so only one
     * message appears per query.
     */
    private boolean verifyInfo(Map<String, Object> paramMap) {

        // 资金组织/组织视图校验
        String queryWay = (String) this.getModel().getValue("filter_queryway");
        if (ReportOrgQueryWayEnum.ORG.getValue().equals(queryWay)) {
            Object org = paramMap.get("filter_org");
            if (null == org) {
                // The tip is shown for 3000, the duration value passed to the notification.
                getView().showTipNotification(ResManager.loadKDString("资金组织不能为空。", "FundFlowFormListPlugin_27", "tmc-mon-report", new Object[0]), 3000);
                return false;
            }
        } else if (ReportOrgQueryWayEnum.ORGVIEW.getValue().equals(queryWay)) {
            Object orgView = paramMap.get("filter_orgview");
            if (null == orgView) {
                getView().showTipNotification(ResManager.loadKDString("资金组织视图不能为空。", "HugeFundFlowFormPlugin_6", "tmc-mon-report", new Object[0]), 3000);
                return false;
            }
        }

        // 时间校验
        String timeType = (String) this.getModel().getValue(FILTER_TIMETYPE);

        // The time checks mirror setDatePropMustInput; any time type other than "1" or "2" skips
        // them.
        if ("1".equals(timeType)) {
            DynamicObject periodFrom = (DynamicObject)paramMap.get(FILTER_PERIODFROM);
            if (periodFrom == null) {
                getView().showTipNotification(ResManager.loadKDString("开始期间不能为空。", "FundUseSumFromListPlugin_1", "tmc-mon-report", new Object[0]));
                return false;
            }

            DynamicObject periodTo = (DynamicObject)paramMap.get(FILTER_PERIODTO);
            if (periodTo == null) {
                getView().showTipNotification(ResManager.loadKDString("结束期间不能为空。", "FundUseSumFromListPlugin_2", "tmc-mon-report", new Object[0]));
                return false;
            }
        } else if ("2".equals(timeType)) {
            Date startDate = (Date)paramMap.get("filter_startdate");
            if (startDate == null) {
                getView().showTipNotification(ResManager.loadKDString("开始日期不能为空。", "FundUseSumFromListPlugin_3", "tmc-mon-report", new Object[0]));
                return false;
            }

            Date endDate = (Date)paramMap.get("filter_enddate");
            if (endDate == null) {
                getView().showTipNotification(ResManager.loadKDString("结束日期不能为空。", "FundUseSumFromListPlugin_4", "tmc-mon-report", new Object[0]));
                return false;
            }
        }

        return true;
    }
}
