/*
 * Runs risk calculations for a batch of risk-plan objects and persists one result record per risk,
 * executing organisation, calculation type and period. cal delegates to getRiskCalResultErrorMap,
 * which passes each enabled risk to doCal. doCal shifts the date range, splits it into periods,
 * loads or creates the matching result record and fills it from RiskCalSerivce.calRisk, collecting
 * results into separate update and insert lists. The caller's resultList then receives updates
 * before inserts, each result is saved under a FunctionMutex, and a handle record is written for
 * every saved result. A shared errorMap is filled only through BizCommomUtil.isCanCal and is
 * returned to the caller.
 */
package kd.taxc.tctrc.common.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.form.control.ProgressBar;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.FunctionMutex;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tctrc.common.element.ElementSqlService;
import kd.taxc.tctrc.common.element.RiskCalSerivce;
import kd.taxc.tctrc.common.element.TimeDeviatedEnum;
import kd.taxc.tctrc.common.enums.BooleanEnum;
import kd.taxc.tctrc.common.enums.RiskResultStatusEnum;
import kd.taxc.tctrc.common.util.CalUtils;
import kd.taxc.tctrc.common.util.DateUtils;
import kd.taxc.tctrc.common.util.ListUtils;
import kd.taxc.tctrc.common.util.biz.BizCommomUtil;

public class RiskService {

    private static Log logger = LogFactory.getLog(RiskService.class);

    public static final String FIELD_RISK = "risk";
    public static final String FIELD_RISK_JSON = "json";
    public static final String FIELD_ASSIGNORG = "assignorg";
    public static final String FIELD_RUNORG = "runorg";
    public static final String FIELD_PLANNUMBER = "plannumber";
    public static final String FIELD_RUNTIME = "runtime";
    public static final String FIELD_RISK_LEVEL = "rlevel";
    public static final String FIELD_RISK_SCORE = "riskscore";
    public static final String FIELD_RISK_DESC = "riskdesc";
    public static final String FIELD_RESULT = "result";
    public static final String FIELD_START_DATE = "startdate";
    public static final String FIELD_END_DATE = "enddate";
    public static final String FIELD_LAST_UPDATE_BY = "lastupdateby";
    public static final String FIELD_DATE_STRING = "datestring";
    public static final String FIELD_STATUS = "status";
    public static final String FIELD_DEAL_RESULT = "dealresult";
    public static final String FIELD_LAST_RUNTIME = "lastruntime";
    public static final String FIELD_CALTYPE = "caltype";
    /**
     * Risk level written in place of the calculated one when the calculation reports a zero
     * denominator or an empty field.
     */
    public static final String FIELD_RISK_LEVEL_CAL_ERROR = "4";
    public static final String IS_EMPTY_FIELD = "isemptyfield";
    public static final String IS_DENOMINATOR_ZERO = "isdenominatorzero";
    private static final String RESULT_FORM_ID = "tctrc_risk_run_result";
    public static final String TRUE_STRING = "true";
    private static final String NUMBER = "number";

    public static Map<String, List<String>> cal(ProgressBar progressBar,
                                               List<DynamicObject> resultList, DynamicObject[] objArray,
                                               Date startdate, Date enddate, String description,Boolean isTask, Map<String,DynamicObject>eleCode2InfoMap) {
        return getRiskCalResultErrorMap(progressBar, resultList, objArray, startdate, enddate, description,isTask,eleCode2InfoMap);
    }
    /**
     * Same as the other overload, but first loads the map of all enabled element codes to their
     * info objects through ElementSqlService, so the lookup happens once per call.
     */
    public static Map<String, List<String>> cal(ProgressBar progressBar,
                                               List<DynamicObject> resultList, DynamicObject[] objArray,
                                               Date startdate, Date enddate, String description,Boolean isTask) {
        Map<String, DynamicObject> eleCode2InfoMap = ElementSqlService.queryAllEnableEleInfoMap();
        return getRiskCalResultErrorMap(progressBar, resultList, objArray, startdate, enddate, description,isTask,eleCode2InfoMap);
    }
    private static Map<String, List<String>> getRiskCalResultErrorMap(ProgressBar progressBar,
                                               List<DynamicObject> resultList, DynamicObject[] objArray,
                                               Date startdate, Date enddate, String description,Boolean isTask, Map<String,DynamicObject>eleCode2InfoMap) {
        int sum = 0;
        // The plan loop is given 80 percent of the progress bar; e.g. 3 plans give a step of 80/3
        // = 26, so progress reaches 78 and the final update shows 88. With an empty objArray this
        // integer division throws ArithmeticException, so at least one plan object is required.
        int progressStep = 80 / objArray.length;
        // More than 80 plans would give a step of 0, so it is raised to 1 and the percentage keeps
        // moving (it can then pass 100).
        if (progressStep < 1) {
            progressStep = 1;
        }
        Map<String,List<String>> errorMap=new HashMap<>();
        // 新增和更新的结果集
        List<DynamicObject> resultInsert = new ArrayList<>();
        List<DynamicObject> resultUpdate = new ArrayList<>();


        for (DynamicObject obj : objArray) {

            DynamicObject risk = obj.getDynamicObject(FIELD_RISK);
            String enable = risk.getString("enable");
            // Plans whose risk is not enabled are skipped entirely: no result, no progress step
            // and no lastruntime update from doCal.
            if (enable.equalsIgnoreCase(BooleanEnum.YES.getCode())) {
                sum = doCal(progressBar, startdate, enddate, sum, progressStep, resultInsert, resultUpdate, obj, isTask,errorMap,eleCode2InfoMap);
            }
        }


        // Updates are placed ahead of inserts in the caller's list, and this combined list is also
        // the save order below.
        resultList.addAll(resultUpdate);
        resultList.addAll(resultInsert);

        // When no period produced a result, nothing is saved and no handle records are created.
        if (!resultList.isEmpty()) {
            if (null != progressBar) {
                progressBar.setPercent(sum + 10);
            }

            try{
                // The plan objects are saved here so the lastruntime values set in doCal are
                // persisted; a failure, for example when the entity lacks the field, is only
                // logged and does not stop the result save.
                objArray[0].set(FIELD_LAST_RUNTIME,new Date());
                SaveServiceHelper.save(objArray);
            }catch (Exception e) {

                logger.info("======可能没有这个属性=====");
            }

            List<Object> pkList = new ArrayList<>();

            logger.info("开始新增/更新风险运行结果表。");
            for (DynamicObject dynamicObject : resultList) {
                String risk = dynamicObject.getString("risk.id");
                String runorg = dynamicObject.getString("runorg");
                String resultStartDate = dynamicObject.getString("startdate");
                String resultEndDate = dynamicObject.getString("enddate");
                String caltype = dynamicObject.getString("caltype");

                try{
                    // 按风险、组织、计算方式和期间加互斥锁，避免重复保存同一结果
                    try (FunctionMutex funMutex = FunctionMutex.create()) {
                       // The lock is keyed on the risk id plus a string of org, calculation type
                       // and period dates, so two concurrent runs for the same result cannot save
                       // it twice; Long.parseLong fails if the risk id string is not numeric,
                       // which lands in the catch below.
                       boolean success = funMutex.require(Long.parseLong(risk), "RiskService.cal"+runorg+caltype+resultStartDate+resultEndDate);
                        logger.info("RiskService.cal Lock " + String.format("%s-%s-%s-%s", risk,runorg,caltype,resultStartDate,resultEndDate));
                            // 获得互斥锁，执行逻辑，然后释放互斥锁
                            if (success){
                                // 执行保存操作
                                Object[] savedPks = SaveServiceHelper.save(new DynamicObject[] { dynamicObject });
                                pkList.addAll(Arrays.asList(savedPks));// 添加到 List<Object>
                            }
                    }
                } catch (Exception e) {
                    // 处理获取互斥锁失败的情况
                    logger.error("互斥锁失败："+e.getMessage());
                }

            }

            // pkList holds only results that were actually saved, so handle records match the
            // saved results one to one.
            generateHandleEntity(description, pkList);

        }
        return errorMap;
    }


    /**
     * Returns the progress sum plus this plan's step, so the caller threads the running total
     * through successive calls. Results are appended to resultUpdate or resultInsert depending on
     * whether a stored record already existed.
     */
    private static int doCal(ProgressBar progressBar, Date startdate, Date enddate, int sum, int progressStep, List<DynamicObject> resultInsert, List<DynamicObject> resultUpdate, DynamicObject obj, Boolean isTask,Map<String, List<String>> errorMap, Map<String,DynamicObject>eleCode2InfoMap) {

        sum = sum + progressStep;
        // 风险指标
        DynamicObject risk = obj.getDynamicObject(FIELD_RISK);
        // 执行组织
        DynamicObject runOrg = obj.getDynamicObject(FIELD_RUNORG);

        String caltype = risk.getString(FIELD_CALTYPE);
        // 风险指标编号
        String riskNumber = risk.getString(NUMBER);
        String runOrgid = runOrg.getString("id");
        // 偏离度：对应周期日期的偏移量
        Long deviatedcountL = risk.getLong("deviatedcount");
        // A missing deviation count is treated as 0, meaning the dates are not shifted.
        int deviatedcount = null == deviatedcountL ? 0 : Integer.parseInt(String.valueOf(deviatedcountL));

        try {
            obj.set(FIELD_LAST_RUNTIME, new Date());
        } catch (Exception e) {
            logger.info("======可能没有这个属性=====");
        }
        //按照参数开始日期进行偏移
        String startdateStr = TimeDeviatedEnum.getDeviatedDate(DateUtils.format(startdate), "+", deviatedcount, caltype);
        String enddateStr = TimeDeviatedEnum.getDeviatedDate(DateUtils.format(enddate), "+", deviatedcount, caltype);

        startdate = DateUtils.stringToDate(startdateStr);
        enddate = DateUtils.stringToDate(enddateStr);
        // 按计算方式拆分出各计算期间
        List<Map<String, Date>> dateList = CalUtils.getCalDate(caltype, startdate ,enddate );

        // One id is reserved per period up front; an id is consumed only when a new record is
        // created, so index never exceeds the number of periods.
        long[] genLongIds = DB.genLongIds(RESULT_FORM_ID, dateList.size());
        int index = 0;

        for (Map<String, Date> dateMap : dateList) {

            // ORG、RISK、按周期算的日期
            QFilter qOrg = new QFilter(FIELD_RUNORG, "=", Long.parseLong(runOrgid));
            QFilter qRisk = new QFilter(FIELD_RISK, "=", risk.getLong("id"));

            // A stored result matches when it lies inside this period, with the upper bound
            // widened to the last day of the period end's month.
            QFilter qPeriod = new QFilter(FIELD_START_DATE, ">=", dateMap.get(FIELD_START_DATE))
                    .and(FIELD_END_DATE, "<=", DateUtils.getLastDateOfMonth(dateMap.get(FIELD_END_DATE)));
            QFilter qcaltype = new QFilter(FIELD_CALTYPE, "=", caltype);

            DynamicObject resultObj = BusinessDataServiceHelper.loadSingle(
                    RESULT_FORM_ID, "id,assignorg,plannumber,runorg,risk,runtime,risklevel,rlevel,riskscore,riskdesc,result,datestring,caltype,status,dealresult,startdate,lastupdateby,enddate,transmit,isemptyfield,isdenominatorzero,json",
                    new QFilter[]{qOrg, qRisk, qPeriod, qcaltype});

            // A period that BizCommomUtil.isCanCal rejects is skipped, and this is the only place
            // errorMap is handed on for filling.
            if(!BizCommomUtil.isCanCal(resultObj,errorMap)) {
                // 如果不能 计算则跳过
                continue;
            }

            // An existing record found by the query is updated in place; otherwise a new record is
            // created with a reserved id.
            boolean isUpdate = true;
            if (null == resultObj) {
                isUpdate = false;
                resultObj = BusinessDataServiceHelper.newDynamicObject(RESULT_FORM_ID);
                resultObj.set("id", genLongIds[index++]);
            }

            // 计算该时间段是否有风险
            Map<String, String> map = RiskCalSerivce.calRisk(resultObj.getString("id"), eleCode2InfoMap,risk.getString("risktype"), runOrgid,riskNumber,  // 统计日期

                    DateUtils.format(startdate),DateUtils.format(dateMap.get(FIELD_START_DATE)),// 统计开始日期

                    DateUtils.format(dateMap.get(FIELD_END_DATE)));// 统计结束日期
            // When the calculation returns null, the period yields no result, though a new
            // record's reserved id has already been used.
            if(map == null) continue;
            resultObj.set(FIELD_RISK, risk);
            resultObj.set(FIELD_RISK_JSON, map.get("json"));
            resultObj.set(FIELD_RUNORG, runOrg);
            resultObj.set(FIELD_LAST_UPDATE_BY, RequestContext.get().getUserId());
            resultObj.set(FIELD_START_DATE, dateMap.get(FIELD_START_DATE));
            resultObj.set(FIELD_END_DATE, dateMap.get(FIELD_END_DATE));
            resultObj.set(FIELD_ASSIGNORG, obj.get("assignorg"));
            resultObj.set(FIELD_PLANNUMBER, obj.get("plannumber"));
            resultObj.set(FIELD_RUNTIME, new Date());
            resultObj.set(FIELD_RISK_LEVEL, map.get("risklevel"));
            resultObj.set(FIELD_RISK_SCORE, map.get("riskscore"));
            resultObj.set(FIELD_RISK_DESC, map.get("riskdesc"));
            resultObj.set(FIELD_RESULT, map.get("result"));
            // A zero denominator or an empty field both force level 4 and clear the description;
            // each flag is written as true or false on every run, so a stored record loses a stale
            // flag.
            if (TRUE_STRING.equals(map.get("isDenominatorZero"))){
                resultObj.set(IS_DENOMINATOR_ZERO,true);
                resultObj.set(FIELD_RISK_LEVEL, FIELD_RISK_LEVEL_CAL_ERROR);
                resultObj.set(FIELD_RISK_DESC, "");
            }
            else {
                resultObj.set(IS_DENOMINATOR_ZERO,false);
            }

            if (TRUE_STRING.equals(map.get("isEmptyField"))){
                resultObj.set(IS_EMPTY_FIELD,true);
                resultObj.set(FIELD_RISK_LEVEL, FIELD_RISK_LEVEL_CAL_ERROR);
                resultObj.set(FIELD_RISK_DESC, "");
            }
            else {
                resultObj.set(IS_EMPTY_FIELD,false);
            }

            //判断字段是否有空值情况
            List<String> filterFieldValueList = ListUtils.stringToList(map.get("filterFieldValueList"));
            if (filterFieldValueList != null) {
                for (String filterFieldValue : filterFieldValueList) {
                    if (StringUtils.isEmpty(filterFieldValue)) {
                        resultObj.set(IS_EMPTY_FIELD, true);
                        break;
                    }
                }
            }

            // 待处理状态不进行更新操作
            if (!RiskResultStatusEnum.TRANSMITTING.getCode().equalsIgnoreCase(resultObj.getString("status"))) {
                resultObj.set(FIELD_STATUS, RiskResultStatusEnum.WAIT_HANDLE.getCode());
            }

            resultObj.set(FIELD_DEAL_RESULT, "1");
            resultObj.set(FIELD_CALTYPE, caltype);
            // datestring must be set before the duplicate check below, which compares on it.
            setDateStrByCalType(caltype, dateMap, resultObj);
            // 结果集中已有相同组织、风险和期间的结果时不再重复加入
            boolean isRepeat = false;
            // Duplicates are checked only within the list this record is going to, so an insert
            // and an update for the same key are not compared with each other.
            List<DynamicObject> tempList = isUpdate ? resultUpdate : resultInsert;
            for (DynamicObject dynamicObject : tempList) {
                // A later period with the same org, risk and datestring as one already collected
                // is dropped, keeping the first.
                if (runOrgid.equals(dynamicObject.getDynamicObject(FIELD_RUNORG).getString("id"))
                        && risk.getLong("id") == dynamicObject.getDynamicObject(FIELD_RISK).getLong("id")
                        && resultObj.getString(FIELD_DATE_STRING).equals(dynamicObject.getString(FIELD_DATE_STRING))) {

                    isRepeat = true;

                    break;
                }
            }

            if (!isRepeat) {

                if (isUpdate) {
                    resultUpdate.add(resultObj);
                } else {
                    resultInsert.add(resultObj);
                }
            }
        }
        if (null != progressBar) {
            progressBar.setPercent(sum);
        }

        return sum;
    }

    /**
     * Builds the period label from the calculation type; an unrecognised type leaves datestring
     * untouched. The quarter and half-year cases derive their number from the period end month, so
     * they expect the end to fall in the last month of the period.
     */
    public static void setDateStrByCalType(String caltype, Map<String, Date> dateMap, DynamicObject resultObj) {
        if (TimeDeviatedEnum.TIME_DEVIATION_MONTH.getDeviatedType().equals(caltype)) {
            resultObj.set(FIELD_DATE_STRING, DateUtils.format(dateMap.get(FIELD_START_DATE), "yyyy-MM"));
        } else if (TimeDeviatedEnum.TIME_DEVIATION_SEASON.getDeviatedType().equals(caltype)) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(dateMap.get(FIELD_END_DATE));
            // Calendar months are 0-based: a March end gives (2+1)/3 = 1 and a December end gives
            // (11+1)/3 = 4; the label template puts a literal 0 before the quarter number.
            int q = (calendar.get(Calendar.MONTH) + 1) / 3;
            resultObj.set(FIELD_DATE_STRING, String.format(ResManager.loadKDString("%1$s年0%2$s季度", "RiskService_0", "taxc-tctrc-common", new Object[0]), DateUtils.format(dateMap.get(FIELD_START_DATE), "yyyy"), q));
        } else if (TimeDeviatedEnum.TIME_DEVIATION_YEAR.getDeviatedType().equals(caltype)) {
            resultObj.set(FIELD_DATE_STRING, String.format(ResManager.loadKDString("%s年度", "RiskService_1", "taxc-tctrc-common", new Object[0]), DateUtils.format(dateMap.get(FIELD_START_DATE), "yyyy")));
        } else if (TimeDeviatedEnum.TIME_DEVIATION_HALF_YEAR.getDeviatedType().equals(caltype)) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(dateMap.get(FIELD_END_DATE));
            // A June end gives (5+1)/6 = 1, selecting the first-half text; a December end gives
            // 12/6 = 2, selecting the second-half text.
            int q = (calendar.get(Calendar.MONTH) + 1) / 6;
            String param = (q == 1) ? ResManager.loadKDString("上", "RiskService_4", "taxc-tctrc-common", new Object[0])
                    : ResManager.loadKDString("下", "RiskService_5", "taxc-tctrc-common", new Object[0]);
            resultObj.set(FIELD_DATE_STRING,
                    String.format(ResManager.loadKDString("%1$s年%2$s半年度", "RiskService_2", "taxc-tctrc-common", new Object[0]), DateUtils.format(dateMap.get(FIELD_START_DATE), "yyyy"), param));
        }
    }

    /**
     * Writes one handle record per saved result, all stamped with the current user, a handled
     * result of 1, type sdjs and the given description as the handling opinion, then saves them in
     * a single call.
     */
    public static void generateHandleEntity(String description, List<Object> pkList) {
        String userId = RequestContext.get().getUserId();
        List<DynamicObject> list = new ArrayList<DynamicObject>(pkList.size());
        for (Object obj : pkList) {
            // Each element is expected to be a saved DynamicObject; its id links the handle record
            // to the risk result.
            DynamicObject dobj = (DynamicObject) obj;
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tctrc_handle_entity");
            dynamicObject.set("handler", userId);
            dynamicObject.set("result", "1");
            dynamicObject.set("time", new Date());
            dynamicObject.set("resultid", dobj.getString("id"));
            dynamicObject.set("type", "sdjs");
            dynamicObject.set("handleoption", description);
            list.add(dynamicObject);
        }
        SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
    }

}
