/*
 * Shared base for element data fetchers. It builds the select list for a source table, turns a
 * rule's date range into filters, and queries or sums source rows for one organisation.
 * queryDataByDefaultWay filters by organisation and the rule's filter. It then narrows by a date
 * field when one is configured, or otherwise by year/month field pairs produced by
 * composeYearMonthMapsList. The sum methods hand the org, dates, table id from ruleMap and the
 * filter JSON to TaxcCustomSourceDataServiceHelper. Subclasses supply queryElement and may
 * override queryElementByBalance, which returns null here.
 */
package kd.taxc.tctrc.common.element.factory;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.TaxcCustomSourceDataServiceHelper;
import kd.taxc.tctrc.common.constant.ElementConstant;
import kd.taxc.tctrc.common.util.DateUtils;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;
import kd.taxc.tctrc.common.util.FilterBuilderUtils;
import kd.taxc.tctrc.common.util.StringUtil;

import org.apache.commons.lang3.math.NumberUtils;

public abstract class AbstractElementSqlService implements ElementSqlService {
    private static Log logger = LogFactory.getLog(AbstractElementSqlService.class);

    /**
     * 组装yearMonthMap list
     * @param startData 开始日期
     * @param endData 结束日期
     * @param dataType 日期类型
     * @return yearMonthMaps
     */
    public List<Map<String, String>> composeYearMonthMapsList(String startData, String endData, String dataType) {
        // A missing bound yields an empty list, so no year/month filters get built. Both strings
        // are read by position, with characters 0-3 as the year and 5-6 as the month. A text
        // shorter than seven characters therefore throws, and non-numeric parts become 0 via
        // NumberUtils.toInt.
        if (startData == null || endData == null) {
            return Collections.emptyList();
        }
        List<Map<String, String>> list = new ArrayList<>();
        int startYear = NumberUtils.toInt(startData.substring(0, 4));
        int startMonth = NumberUtils.toInt(startData.substring(5, 7));
        int endYear = NumberUtils.toInt(endData.substring(0, 4));
        int endMonth = NumberUtils.toInt(endData.substring(5, 7));
        int yearNum = startYear;
        int monthNum = startMonth;
        // Sum and cumulative types expand to every month from start to end inclusive. For example,
        // start 2023-11 and end 2024-02 give 2023/11, 2023/12, 2024/01 and 2024/02; at 2024/03 the
        // year equals endYear and 3 > 2, so the list returns.
        if (ElementConstant.DATA_TYPE_SUM.equals(dataType) || ElementConstant.CUMULATIVE.equals(dataType)) {
            do {
                if(yearNum == endYear && monthNum > endMonth){
                    return list;
                }
                Map<String, String> yearMonthMap = new HashMap<>();
                yearMonthMap.put("year", String.valueOf(yearNum));
                yearMonthMap.put("month", StringUtil.fillCharAtLeft(monthNum, 2, '0'));
                list.add(yearMonthMap);
                // The month rolls from 12 to 1 and bumps the year, and the do-while condition
                // stops the loop once the year passes endYear.
                if (++monthNum == 13) {
                    monthNum = 1;
                    ++yearNum;
                }
            } while (yearNum <= endYear);
        }  else {
            // The start type yields only the start month, and any other type yields only the end
            // month. Months are left-padded to two digits, so 3 becomes "03".
            if (ElementConstant.DATA_TYPE_START.equals(dataType)) {
                Map<String, String> yearMonthMap = new HashMap<>();
                yearMonthMap.put("year", String.valueOf(startYear));
                yearMonthMap.put("month", StringUtil.fillCharAtLeft(monthNum, 2, '0'));
                list.add(yearMonthMap);
            } else {
                Map<String, String> yearMonthMap = new HashMap<>();
                yearMonthMap.put("year", String.valueOf(endYear));
                yearMonthMap.put("month", StringUtil.fillCharAtLeft(endMonth, 2, '0'));
                list.add(yearMonthMap);
            }
        }
        return list;
    }

    protected DynamicObjectCollection queryDataByDefaultWay(String orgid, Date startDate, Date endDate,
            Map<String, String> ruleMap, DynamicObject orgstate, DynamicObject datastate, String name,
            String selectFields, DynamicObject yearstate, DynamicObject monthstate, String startDateStr, String endDateStr, String dataType) {
        List<QFilter> qFilterList = new ArrayList<>();
        // orgid must be numeric or Long.parseLong throws. The org filter field is read from the
        // org mapping's entryentity.fieldname.
        QFilter org = new QFilter(orgstate.getString("entryentity.fieldname"), "=", Long.parseLong(orgid));
        // The rule filter JSON prefers filterjsond and falls back to filterJson when that is
        // empty. It is built against the table name.
        QFilter q = FilterBuilderUtils.buildFilter(EmptyCheckUtils.isEmpty(ruleMap.get("filterjsond")) ? ruleMap.get("filterJson") : ruleMap.get("filterjsond"), name);
        qFilterList.add(org);
        qFilterList.add(q);
        // A configured date field takes precedence: rows are bounded inclusively by startDate and
        // endDate and the query returns at once, so the year/month settings are not consulted.
        if (datastate != null) {
            QFilter skssqq = new QFilter(datastate.getString("entryentity.fieldname"), ">=", startDate);
            QFilter skssqz = new QFilter(datastate.getString("entryentity.fieldname"), "<=", endDate);
            qFilterList.add(skssqq);
            qFilterList.add(skssqz);
            logger.info("AbstractElementSqlService.name={};selectFields={};org={};skssqq={};q={}", name, selectFields, org,skssqq,q);
            return QueryServiceHelper.query(name, selectFields, new QFilter[]{org, skssqq, skssqz, q});
        }
        if (monthstate != null && yearstate != null) {
            String yearFieldName = yearstate.getString("entryentity.fieldname");
            String monthFieldName = monthstate.getString("entryentity.fieldname");

            logger.info("取数表配置，年份字段:"+yearFieldName+",月份字段:"+monthFieldName);
            // The month range runs from the formatted startDate to the endDateStr text. Each month
            // becomes year = y AND month = m, and all of them are ORed into one filter that is
            // then ANDed with the org and rule filters.
            List<Map<String, String>> list = composeYearMonthMapsList(DateUtils.format(startDate), endDateStr, dataType);
            QFilter qFilterAll = null;
            for(Map<String, String> yearMonth : list) {
                String year = yearMonth.get("year");
                String month = yearMonth.get("month");
                QFilter qFilter = new QFilter(yearFieldName, "=", year).and(monthFieldName, "=", month);
                if(null == qFilterAll) {
                    qFilterAll = qFilter;
                }else {
                    qFilterAll.or(qFilter);
                }
            }
            qFilterList.add(qFilterAll);
            return QueryServiceHelper.query(name, selectFields, qFilterList.toArray(new QFilter[0]));
        } else {
            // Reached when neither a date field nor both the year and month fields are configured.
            // The rule then cannot be bounded in time, so a business exception is raised.
            throw new KDBizException(ResManager.loadKDString("请配置“取数表配置”/“时间字段”/“年月字段” 。", "AbstractElementSqlService_0", "taxc-tctrc-common",new Object[0]));
        }
    }

    @Override
    public List<String> findSelectFieldList(boolean ischild, List<DynamicObject> fields, String masterTbName, String subname, Map<String, String> ruleMap) {
        List<String> selectFieldList = new ArrayList<>(fields.size());
        for (DynamicObject field : fields) {
            String tbFlag = field.getString("entryentity.fieldsubname");
            String fieldname = field.getString("entryentity.fieldname");

            // For gl_voucher, voucher type fields are selected bare and account fields are
            // prefixed with subname. For gl_balance, book type and account fields are selected
            // bare.
            if ("gl_voucher".equalsIgnoreCase(masterTbName)) {
                if ("gl_vouchertype".equalsIgnoreCase(tbFlag)) {
                    selectFieldList.add(fieldname);
                    continue;
                }
                if ("bd_accountview".equalsIgnoreCase(tbFlag)) {
                    selectFieldList.add(subname + "." + fieldname);
                    continue;
                }
            }else if ("gl_balance".equalsIgnoreCase(masterTbName) ) {
                if("bd_accountbookstype".equalsIgnoreCase(tbFlag)||"bd_accountview".equalsIgnoreCase(tbFlag)){
                    selectFieldList.add(fieldname);
                    continue;
                }
            }
            // A field from another table without a dot is qualified with that table's name, so
            // tbFlag entry and field amount give entry.amount. Master-table fields and already
            // dotted fields are used as they are.
            if (!masterTbName.equalsIgnoreCase(tbFlag) && fieldname.indexOf(".") < 0) {
                selectFieldList.add(tbFlag + "." + fieldname);
                continue;
            }
            selectFieldList.add(fieldname);
        }
        QFilter qFilter = FilterBuilderUtils.buildFilter(EmptyCheckUtils.isEmpty(ruleMap.get("filterjsond")) ? ruleMap.get("filterJson") : ruleMap.get("filterjsond"), masterTbName);
        // Each property that the rule filter and its nested filters touch is added once, so the
        // selection includes every field the filter reads. The required id field is then appended
        // last.
        if(null != qFilter) {
            if(!selectFieldList.contains(qFilter.getProperty())) {
                selectFieldList.add(qFilter.getProperty());
            }
            List<QFilter.QFilterNest> qFilters = qFilter.getNests(true);
            if(EmptyCheckUtils.isNotEmpty(qFilters)) {
                for(QFilter.QFilterNest filterNest : qFilters) {
                    String field = filterNest.getFilter().getProperty();
                    if(!selectFieldList.contains(field)) {
                        selectFieldList.add(field);
                    }
                }
            }
        }
        //组装必备字段
        selectFieldList.add("id");
        return selectFieldList;
    }

    /**
     * Returns null in this base class; ElementSqlServiceByMultiData overrides it with a summed
     * query.
     */
    @Override
    public BigDecimal queryElementByBalance(String orgid, Date queryStartDate, Date queryEndDate, Map<String, String> ruleMap, DynamicObject orgstate, DynamicObject datastate, String name, String subname, String selectFields, String tabletype, DynamicObject yearstate, DynamicObject monthstate, String startDateStr, String endDateStr, String dataType) {
        return null;
    }
    @Override
    public BigDecimal queryElementByMultiData(String orgid, Date skssqq, Date skssqz, String tableType, String name, String selectFields, Long taxtypeId, String draftPurpose, Map<String, String> ruleMap) {
        Map<String, QFilter> customFilter = new HashMap<>();
        // A tax type of 0 is treated like no tax type. The filters reach the helper under the keys
        // taxtype and trafttype, and the latter filters on draftpurpose.
        if (EmptyCheckUtils.isNotEmpty(taxtypeId) && 0L != taxtypeId) {
            customFilter.put("taxtype", new QFilter("taxtype", "=", taxtypeId));
        }
        if (EmptyCheckUtils.isNotEmpty(draftPurpose)) {
            customFilter.put("trafttype", new QFilter("draftpurpose", "=", draftPurpose));
        }
        String selectKey = selectFields;
        // For the two tpo_declare_main tables, the summed field comes from the rule's fieldidd
        // entry instead of selectFields.
        if ("tpo_declare_main_tsd".equals(name) || "tpo_declare_main_tsc".equals(name)) {
            selectKey = ruleMap.get("fieldidd");
        }

        // ruleMap must hold a numeric tableidd. Only filterjsond, not filterJson, is passed as the
        // filter text. The last argument is null here, whereas queryElementCommonService passes
        // taxtypeId in that position.
        return TaxcCustomSourceDataServiceHelper.queryBizDataRetSum(
                Long.parseLong(orgid),
                skssqq, skssqz,
                Long.parseLong(ruleMap.get("tableidd")),
                selectKey,
                name,
                ruleMap.get("filterjsond"),
                customFilter,
                null);
    }

    @Override
    public BigDecimal queryElementCommonService(String orgid, Date skssqq, Date skssqz, String tableType, String name, String selectFields, Long taxtypeId, Map<String, String> ruleMap) {
        // Runs the same summed query without a custom filter map; taxtypeId is passed directly to
        // the helper instead.
        return TaxcCustomSourceDataServiceHelper.queryBizDataRetSum(
                Long.parseLong(orgid),
                skssqq,
                skssqz,
                Long.parseLong(ruleMap.get("tableidd")),
                selectFields,
                name,
                ruleMap.get("filterjsond"),
                null,
                taxtypeId);
    }

}
