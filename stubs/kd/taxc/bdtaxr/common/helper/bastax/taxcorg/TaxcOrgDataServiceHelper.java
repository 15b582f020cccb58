package kd.taxc.bdtaxr.common.helper.bastax.taxcorg;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * Stand-in for the tax-base module's tax org data service, over the stored bos_org rows
 * (enable "1"/"0", isvirtual Boolean, unset = false).
 */
public class TaxcOrgDataServiceHelper {

    /**
     * Ids of the orgs that are enabled (or not) and virtual (or not); a null argument does not filter.
     */
    public static TaxResult<List<Long>> queryTaxOrgIdsByStatusAndIsvirtual(Boolean isEnable, Boolean isVirtual) {
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,enable,isvirtual", new QFilter[0])) {
            boolean enabled = "1".equals(org.getString("enable"));
            if ((isEnable == null || isEnable == enabled)
                    && (isVirtual == null || isVirtual == org.getBoolean("isvirtual"))) {
                orgIds.add(org.getLong("id"));
            }
        }
        return new TaxResult<>(true, orgIds);
    }
}
