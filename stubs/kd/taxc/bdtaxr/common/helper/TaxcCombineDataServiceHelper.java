package kd.taxc.bdtaxr.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * Stand-in for the tax-base module's combined data service: the orgs a user has permission for.
 * Permission is plain data: entity perm_userorg, one row per grant, with user (user id),
 * org (bos_org id) and optional app, entity, permitem (blank grants every app / entity / item).
 * A user's orgs are the enabled bos_org rows (enable "1") granted to the user for the asked
 * app, entity and item (an argument left null asks for any), further limited by orgFilter when given.
 */
public class TaxcCombineDataServiceHelper {

    public static TaxResult<List<Long>> queryTaxcOrgIdWithPerm(Long userId, QFilter orgFilter) {
        return queryTaxcOrgIdWithPerm(userId, null, null, null, orgFilter);
    }

    public static TaxResult<List<Long>> queryTaxcOrgIdWithPerm(Long userId, String appId, String entityNumber,
                                                               String permItemId, QFilter orgFilter) {
        Set<Long> granted = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("perm_userorg", "org,app,entity,permitem",
                new QFilter[]{new QFilter("user", "=", userId)})) {
            if (covers(row.getString("app"), appId) && covers(row.getString("entity"), entityNumber)
                    && covers(row.getString("permitem"), permItemId)) {
                granted.add(row.getLong("org"));
            }
        }
        QFilter enabled = new QFilter("id", "in", granted).and("enable", "=", "1");
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new QFilter[]{enabled, orgFilter})) {
            orgIds.add(org.getLong("id"));
        }
        return new TaxResult<>(true, orgIds);
    }

    private static boolean covers(String grantedFor, String asked) {
        return grantedFor == null || grantedFor.isEmpty() || asked == null || grantedFor.equals(asked);
    }
}
