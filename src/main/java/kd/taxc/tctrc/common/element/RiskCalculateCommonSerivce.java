/*
 * Runs immediate risk calculations for the run records that match a parameter map. calculate
 * builds filters from the parameters and reads the matching run-record keys. task then loads each
 * record, checks the run organization's license once per organization, shifts the period back by
 * the risk's offset count and passes the record to RiskService.cal. All records share one
 * transaction and one element-info map loaded up front.
 */
package kd.taxc.tctrc.common.element;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tctrc.common.helper.LicenseCheckServiceHelper;
import kd.taxc.tctrc.common.task.RiskService;
import kd.taxc.tctrc.common.util.DateUtils;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;

public class RiskCalculateCommonSerivce {

    /**
     * Entity name used both for the key query and for loading each record's metadata.
     */
    private static final String RISK_RUN_LIST = "tctrc_risk_run_list";

    private static Log logger = LogFactory.getLog(RiskCalculateCommonSerivce.class);

    /**
     * 风控计算总入口
     *
     * @param params 参数 {skssqq：所属期起 , skssqz：所属期至 ,
     *               orgid：组织 , templatetype：模版类型 ,
     *               modelid：有值时追加 taxcategory：税种 , draftpurpose 过滤}
     */
    public static void calculate(Map<String, Object> params) {
        logger.info("RiskCalculateCommonSerivce calculate params:" + SerializationUtils.toJsonString(params));
        // The skssqq parameter is required; without it toString throws. A missing skssqz becomes
        // an empty string.
        List<Long> list = getRunIdList(params);
        task(list, params.get("skssqq").toString(), params.getOrDefault("skssqz", "").toString());
    }

    /**
     * 根据运行记录主键集合，执行即时计算任务
     */
    private static void task(List<Long> list, String startDate, String endDate) {
        logger.info("开始执行即时计算任务.." + Arrays.toString(list.toArray()));
        if (EmptyCheckUtils.isEmpty(list)) {
            return;
        }
        Map<String, DynamicObject> eleCode2InfoMap = ElementSqlService.queryAllEnableEleInfoMap();
        // TX.required runs the whole loop in one transaction. Any exception marks rollback, which
        // undoes work already done for earlier records, and the error is only logged, not
        // rethrown.
        TXHandle txHandle = TX.required();
        try {
            DynamicObjectType type = EntityMetadataCache.getDataEntityType(RISK_RUN_LIST);
            // 授权组织集合（包含授权的，不授权的）
            List<Long> hasRightOrgIds = new ArrayList<>(10);
            // Together with hasRightOrgIds, this caches license outcomes per organization, so the
            // license check runs once per organization.
            List<Long> noRightOrgIds = new ArrayList<>(10);
            long count = 0;
            for (Long id : list) {
                DynamicObject objArray = BusinessDataServiceHelper.loadSingle(id, type);
                Long orgid = objArray.getLong("runorg.id");
                if (noRightOrgIds.contains(orgid)) {
                    logger.info("跳过记录 fid [" + id + "] ,记录的运行组织未授权，请联系管理员授权");
                    continue;
                } else if (!hasRightOrgIds.contains(orgid)) {
                    if (licenseCheck(objArray)) {
                        // 授权失败的
                        noRightOrgIds.add(orgid);
                        logger.info("跳过记录 fid [" + id + "] ,记录的运行组织未授权，请联系管理员授权");
                        continue;
                    } else {
                        // 授权成功的，加入成功集合内，下次不用在授权
                        hasRightOrgIds.add(orgid);
                    }
                }
                List<DynamicObject> resultList = new ArrayList<>(10);
                DynamicObject risk = objArray.getDynamicObject("risk");
                String caltype = risk.getString("caltype");
                // 偏移数量，为空时为0
                int deviatedcount = EmptyCheckUtils.isEmpty(risk.getString("deviatedcount")) ? 0 :
                        Integer.parseInt(risk.getString("deviatedcount"));
                // 计算期间按偏移数量往前偏移
                Date calStartDate = DateUtils.stringToDate(TimeDeviatedEnum.getDeviatedDate(startDate, "-", deviatedcount, caltype));
                Date calEndDate = DateUtils.stringToDate(TimeDeviatedEnum.getDeviatedDate(endDate, "-", deviatedcount, caltype));

                RiskService.cal(null, resultList, new DynamicObject[]{objArray}, calStartDate, calEndDate,
                        ResManager.loadKDString("定时计算运行", "RiskCalTask_0", "taxc-tctrc-business", new Object[0]), Boolean.TRUE, eleCode2InfoMap);
                count++;
            }
            // Skipped equals total minus executed. For example, 5 records with 2 from unlicensed
            // organizations log 3 executed and 2 skipped.
            logger.info("任务执行成功 : 一共执行【" + count + "】条,跳过【" + (list.size() - count) + "】条。共计【" + list.size() + "】条");
            logger.info("结束");
        } catch (Exception e) {
            logger.error("任务失败，失败原因：" + e);
            txHandle.markRollback();
        } finally {
            txHandle.close();
        }
    }

    /**
     * 授权校验，未通过时返回true
     */
    private static boolean licenseCheck(DynamicObject object) {
        // A true result from the helper is treated as a failed check.
        if (LicenseCheckServiceHelper.check(object.getString("runorg.id"), null, "tctrc")) {
            return true;
        }
        logger.info("license校验通过 orgid" + object.getString("runorg.id"));
        return false;
    }

    /**
     * 获取运行主键集合
     *
     * @param params 参数
     * @return 运行主键集合
     */
    private static List<Long> getRunIdList(Map<String, Object> params) {
        List<QFilter> qFilterList = new ArrayList<>();
        // A missing orgid or templatetype is filtered as an empty string rather than left out.
        QFilter orgFilter = new QFilter("runorg", "=", params.getOrDefault("orgid", ""));
        QFilter templateTypeFilter = new QFilter("risk.sbbtype.fbasedataid", "=", params.getOrDefault("templatetype", ""));
        qFilterList.add(orgFilter);
        qFilterList.add(templateTypeFilter);
        // 有modelid时追加申报用途和税种过滤
        if (EmptyCheckUtils.isNotEmpty(params.get("modelid"))) {
            QFilter draftPurposeFilter = new QFilter("risk.draftpurpose", "=", params.getOrDefault("draftpurpose", ""));
            // The tax category defaults to 0. A value that is not a long throws
            // NumberFormatException before any query runs.
            QFilter taxtypeFilter = new QFilter("risk.taxtypemul.fbasedataid", "=", Long.parseLong(params.getOrDefault("taxcategory", "0").toString()));
            qFilterList.add(draftPurposeFilter);
            qFilterList.add(taxtypeFilter);
        }
        List<Object> list = QueryServiceHelper.queryPrimaryKeys(RISK_RUN_LIST, qFilterList.toArray(new QFilter[]{}), null, -1);
        // Keys come back as Objects and are turned into Long through their text form.
        return list.stream().map(v -> Long.parseLong(v.toString())).collect(Collectors.toList());
    }
}
