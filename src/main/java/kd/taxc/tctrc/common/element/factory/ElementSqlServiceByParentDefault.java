package kd.taxc.tctrc.common.element.factory;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Master tables without a service of their own: rows by the data source's org and date (or year
 * and month) fields.
 */
public class ElementSqlServiceByParentDefault extends AbstractElementSqlService {

    @Override
    public DynamicObjectCollection queryElement(String orgid, Date startDate, Date endDate, Map<String, String> ruleMap, DynamicObject orgstate, DynamicObject datastate, String name, String subname, String selectFields, String tabletype, DynamicObject yearstate, DynamicObject monthstate, String startDateStr, String endDateStr, String dataType) {
        return queryDataByDefaultWay(orgid, startDate, endDate, ruleMap, orgstate, datastate, name, selectFields, yearstate, monthstate, startDateStr, endDateStr, dataType);
    }
}
