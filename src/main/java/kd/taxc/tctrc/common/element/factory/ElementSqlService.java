package kd.taxc.tctrc.common.element.factory;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Element data-retrieval contract. ElementSqlServiceFactory picks the implementation from the
 * table name and whether it is a child table. queryElement returns raw rows. The BigDecimal
 * methods return a sum computed for the org and period. The year/month objects and the start/end
 * strings are only used when rows are matched by separate year and month fields rather than a
 * single date field.
 */
public interface ElementSqlService {

    /**
     * 取数
     * @param orgid 组织id
     * @param skssqq 开始日期
     * @param skssqz 结束日期
     * @param ruleMap 规则map
     * @param orgstate 牵头的组织数据
     * @param datastate 牵头的日期数据
     * @param name 算数表名称
     * @param subname 字段标识
     * @param selectFields 查询的字段
     * @param tableType entity/parent/child
     * @return 返回查询结果
     */
    DynamicObjectCollection queryElement(String orgid, Date skssqq, Date skssqz, Map<String, String> ruleMap,
                                         DynamicObject orgstate, DynamicObject datastate, String name,
                                         String subname, String selectFields, String tableType, DynamicObject year, DynamicObject month, String startDateStr, String endDateStr, String dataType);

    /**
     * @param ruleMap 参数map
     * @return 返回需要查询的字段集合
     */
    List<String> findSelectFieldList(boolean ischild, List<DynamicObject> fields, String masterTbName, String subname, Map<String, String> ruleMap);

    /**
     * 根据gl_balance算要素的取数方案
     * @param orgid 组织id
     * @param queryStartDate 查询开始日期
     * @param queryEndDate 查询结束日期
     * @param ruleMap 规则
     * @param orgstate 组织
     * @param datastate 时间字段
     * @param name 表名
     * @param subname 主从表标识
     * @param selectFields 筛选的字段
     * @param tabletype 表类型
     * @param yearstate 年字段
     * @param monthstate 月字段
     * @param startDateStr 开始日期
     * @param endDateStr 结束日期
     * @param dataType 数据类型
     * @return 返回结果
     */
    BigDecimal queryElementByBalance(String orgid, Date queryStartDate, Date queryEndDate, Map<String, String> ruleMap, DynamicObject orgstate, DynamicObject datastate, String name, String subname, String selectFields, String tabletype, DynamicObject yearstate, DynamicObject monthstate, String startDateStr, String endDateStr, String dataType);

    /**
     * @param orgid 组织
     * @param skssqq 开始
     * @param skssqz 结束
     * @param tableType 主从
     * @param name 表名
     * @param selectFields 字段
     * @param taxtypeId 税种
     * @param draftPurpose 目的
     * @param ruleMap map
     * @return 金额
     */
    @Deprecated
    BigDecimal queryElementByMultiData(String orgid,
                                       Date skssqq,
                                       Date skssqz,
                                       String tableType,
                                       String name,
                                       String selectFields,
                                       Long taxtypeId, String draftPurpose, Map<String, String> ruleMap);

    /**
     * 要素取数，查询特定字段的值加和
     */
    BigDecimal queryElementCommonService(String orgid,
                                         Date skssqq,
                                         Date skssqz,
                                         String tableType,
                                         String name,
                                         String selectFields,
                                         Long taxtypeId,
                                         Map<String, String> ruleMap);
}
