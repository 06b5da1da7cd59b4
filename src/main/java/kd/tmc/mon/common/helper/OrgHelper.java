/*
 * Picks the fund organisation a report form starts with: the user's current organisation when the
 * user may use it as a fund organisation for the given form and permission, otherwise the first
 * fund organisation the user may use.
 */
package kd.tmc.mon.common.helper;

import java.util.List;

import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class OrgHelper {

    /**
     * Returns orgId when it is among the user's authorised fund organisations, else the first of
     * them, and null when the user has none.
     */
    public static Long getFisBankRollOrg(long orgId, String appId, long userId, String permItem, String entity) {
        List<Long> orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(userId, appId, entity, permItem);
        if (EmptyUtil.isEmpty(orgIds)) {
            return null;
        }
        return orgIds.contains(orgId) ? Long.valueOf(orgId) : orgIds.get(0);
    }
}
