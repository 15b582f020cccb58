/*
 * Expands organisations, element numbers and a month range into per-period calculation items and
 * runs them on the shared thread pool. For each organisation, one ElementDoCalTask is built from
 * all of its items and submitted, and its futures are collected. The method then waits on every
 * future and returns how many items were queued.
 */
package kd.taxc.tctrc.common.task.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.tctrc.common.element.ElementSqlService;
import kd.taxc.tctrc.common.entity.ElementResultDo;
import kd.taxc.tctrc.common.task.ElementDoCalTask;
import kd.taxc.tctrc.common.threadpools.ThreadPoolsService;
import kd.taxc.tctrc.common.util.CalUtils;
import kd.taxc.tctrc.common.util.DateUtils;
import kd.taxc.tctrc.common.util.ElementUtil;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;

@Deprecated
public class TdmEleCalDailogHelper {

    private static Log logger = LogFactory.getLog(TdmEleCalDailogHelper.class);

    /**
     * Elements missing from the enabled-element map are skipped. The range is widened to whole
     * months, from the first day of startDate's month to the last day of endDate's month.
     * CalUtils.getCalDate then splits it into periods by each element's timedeviationtype.
     */
    public static Long calElementResultByDoList(String startDate, String endDate, List<String> orgIdList,
                                                List<String> elementNumberList) {

        List<List<Future<Object>>> futureListList = new ArrayList<>(10);

        Map<String, DynamicObject> eleCode2InfoMap = ElementSqlService.queryAllEnableEleInfoMap();

        Map<String, String> codeNameMappings = ElementUtil.getCodeNameMappings(eleCode2InfoMap);

        Long size = 0L;

        for (String orgId : orgIdList) {
            List<ElementResultDo> elementResultDoList = new CopyOnWriteArrayList<>();
            for (String elementNumber : elementNumberList) {
                if (null == eleCode2InfoMap || EmptyCheckUtils.isEmpty(eleCode2InfoMap.get(elementNumber))) {
                    continue;
                }
                DynamicObject ele = eleCode2InfoMap.get(elementNumber);
                String calType = ele.getString("timedeviationtype");
                List<Map<String, Date>> calDate = CalUtils.getCalDate(calType,
                        DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(startDate)),
                        DateUtils.getLastDateOfMonth(DateUtils.stringToDate(endDate)));
                for (Map<String, Date> map : calDate) {

                    Date start = map.get("startdate");
                    Date end = map.get("enddate");

                    // size counts queued items, not successful calculations. For example, 2
                    // organisations × 3 elements × 4 periods gives 12.
                    size++;

                    ElementResultDo elementResultDo = new ElementResultDo(orgId, elementNumber, startDate, DateUtils.format(start), DateUtils.format(end), calType);
                    elementResultDoList.add(elementResultDo);
                }
            }

            ElementDoCalTask elementDoCalTask = new ElementDoCalTask(elementResultDoList, eleCode2InfoMap, codeNameMappings);
            // Every organisation's task is submitted before the first wait begins.
            futureListList.add(ThreadPoolsService.getInstance().submitReturnFuture(elementDoCalTask));
        }

        for (List<Future<Object>> futures : futureListList) {
            for (Future<Object> future : futures) {
                try {
                    // Each future gets at most 30 seconds. A timeout or task failure is only
                    // logged with its message, and the loop moves on without cancelling the task.
                    future.get(30, TimeUnit.SECONDS);
                } catch (Exception e) {
                    logger.error(e.getMessage());
                }
            }
        }


        return size;
    }
}
