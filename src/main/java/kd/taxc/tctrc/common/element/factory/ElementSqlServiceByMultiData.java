/*
 * Fetches element data for custom data source tables. queryElement delegates to the base class's
 * default path, which filters by org, rule filter and either a date field or year/month pairs.
 * queryElementByBalance instead returns one summed amount from TaxcCustomSourceDataServiceHelper.
 */
package kd.taxc.tctrc.common.element.factory;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.bdtaxr.common.helper.TaxcCustomSourceDataServiceHelper;

/**
 * 按照自定义数据源方式取数
 */
public class ElementSqlServiceByMultiData extends AbstractElementSqlService {


    @Override
    public DynamicObjectCollection queryElement(String orgid, Date startDate, Date endDate, Map<String, String> map, DynamicObject orgstate, DynamicObject datastate, String name, String subname, String selectFields, String tabletype, DynamicObject yearstate, DynamicObject monthstate, String startDateStr, String endDateStr, String dataType) {
        return queryDataByDefaultWay(orgid, startDate,endDate,map,orgstate, datastate,name,selectFields,yearstate,monthstate,startDateStr, endDateStr, dataType);
    }

    @Override
    public BigDecimal queryElementByBalance(String orgid, Date queryStartDate, Date queryEndDate, Map<String, String> ruleMap, DynamicObject orgstate, DynamicObject datastate, String name, String subname, String selectFields, String tabletype, DynamicObject yearstate, DynamicObject monthstate, String startDateStr, String endDateStr, String dataType) {
        return doQueryElementByDefault(orgid, queryStartDate, queryEndDate, ruleMap, orgstate, datastate, name,  selectFields, yearstate, monthstate, startDateStr, endDateStr, dataType);
    }

    /**
     * orgid and the rule's tableidd must parse as longs, or Long.parseLong throws before any query
     * runs.
     */
    private BigDecimal doQueryElementByDefault(String orgid, Date startDate, Date endDate, Map<String, String> ruleMap, DynamicObject orgstate, DynamicObject datastate, String name, String selectFields, DynamicObject yearstate, DynamicObject monthstate, String startDateStr, String endDateStr, String dataType) {

        List<Long> orgList = new ArrayList<>(16);
        orgList.add(Long.parseLong(orgid));
        // The org id is wrapped in a one-element list for the list-taking helper overload. The sum
        // is shaped by the date range, the table id and the filterjsond text from ruleMap.
        return TaxcCustomSourceDataServiceHelper.queryBizDataRetSum(
                orgList,
                startDate,
                endDate,
                Long.parseLong(ruleMap.get("tableidd")),
                selectFields,
                name,
                ruleMap.get("filterjsond"), null
        );

    }
}
