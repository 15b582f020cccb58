/*
 * Recalculates element values for a list of organizations over a date range and writes them to
 * tdm_element_result. Starting from the requested element codes, it walks formulas down to leaf
 * elements and then back up to every non-bottom element whose formula names them; that gives the
 * set to recompute. Bottom elements are fetched from configured datasource tables through the
 * shared thread pool. Non-bottom elements are then evaluated in rounds: each round takes the
 * elements whose dependencies already have results and substitutes those values into the formula.
 * One list of results serves every lookup and, filtered by its save flag, the final upsert; it
 * starts with stored rows and grows with each round.
 */
package kd.taxc.tctrc.common.element;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tctrc.common.cal.CalculateService;
import kd.taxc.tctrc.common.constant.EleConstant;
import kd.taxc.tctrc.common.constant.ElementConstant;
import kd.taxc.tctrc.common.element.factory.ElementSqlServiceFactory;
import kd.taxc.tctrc.common.entity.ElementCalculateDo;
import kd.taxc.tctrc.common.entity.ElementCalculateResultDo;
import kd.taxc.tctrc.common.entity.ElementDependencyElementDo;
import kd.taxc.tctrc.common.entity.ElementFetchRuleParamDo;
import kd.taxc.tctrc.common.enums.BooleanEnum;
import kd.taxc.tctrc.common.task.ElementCalculateTask;
import kd.taxc.tctrc.common.task.ElementExpressionParseTask;
import kd.taxc.tctrc.common.threadpools.ThreadPoolsService;
import kd.taxc.tctrc.common.util.BigDecimalUtil;
import kd.taxc.tctrc.common.util.CalUtils;
import kd.taxc.tctrc.common.util.DateUtils;
import kd.taxc.tctrc.common.util.ElementUtil;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;

/**
 * Its only field is the logger; the collections a run works on are built inside
 * calculateElementResult and passed down as arguments.
 */
public class ElementCalculateService {
    private static final Log logger =
            LogFactory.getLog(ElementCalculateService.class);

    /**
     * Runs the whole recalculation, and the order of its steps matters. Bottom results and stored
     * dependency results must be in calculatedResults before the non-bottom rounds, because a
     * round only picks elements whose dependencies appear there. Saving comes last so it sees the
     * copies and save flags the rounds add. A failed bottom calculation throws before anything is
     * saved, and a non-numeric org id throws NumberFormatException when parsed.
     */
    public void calculateElementResult(List<String> elementCodes, List<String> runOrgIdList, Date startDate, Date endDate) {
        /*
         * 查询所有启用的元素信息
         */
        Map<String, DynamicObject> elementCodeKeyMap = ElementSqlService.queryAllEnableEleInfoMap();
        /**
         * 可能不重复计算的元素集合
         */
        List<DynamicObject> mayNotRecalculateElements = new ArrayList<>(16);
        /**
         * 所有最顶层元素的集合
         */
        Set<String> topElementCodes = new HashSet<>(16);
        // Only non-bottom elements have their formulas searched when walking upward for elements
        // that refer to others.
        List<DynamicObject> nonBottomElements = elementCodeKeyMap.values().stream().filter(p -> !p.getBoolean("bottom")).collect(Collectors.toList());
        /**
         * 重新计算的元素集合
         */
        List<DynamicObject> recalculateElements = getRecalculateElement(elementCodes, elementCodeKeyMap, nonBottomElements, mayNotRecalculateElements, topElementCodes);
        /**
         * 获取非底层元素依赖的元素
         */
        Map<String, List<ElementDependencyElementDo>> elementDependencyElementMap = getElementDependencyElement(recalculateElements.stream().filter(p -> !p.getBoolean("bottom")).collect(Collectors.toList()), elementCodeKeyMap);
        logger.info("===========kd.taxc.tctrc.common.element.ElementCalculateService.calculateElementResult===获取到对应依赖项为:{}", SerializationUtils.toJsonString(elementDependencyElementMap));
        // Dependencies are parsed only for non-bottom elements, since bottom ones read datasources
        // instead. This gathers the ids of every element they reference. Ids that are themselves
        // being recomputed are removed next, so stored results are loaded only for dependencies
        // this run will not produce.
        List<Long> elementIds = elementDependencyElementMap.values().stream().flatMap(p -> p.stream().map(t -> t.getElementId())).distinct().collect(Collectors.toList());
        elementIds.removeAll(recalculateElements.stream().map(p -> p.getLong("id")).collect(Collectors.toList()));
        List<Long> orgIdList = runOrgIdList.stream().map(p -> Long.parseLong(p)).collect(Collectors.toList());
        // These stored results cover the exact startDate–endDate day range, not widened to any
        // cycle, and they seed the list that later rounds search for dependency values.
        List<ElementCalculateResultDo> calculatedResults = getElementCalculateResult(elementIds, orgIdList, startDate, endDate);

        List<DynamicObject> bottomElements = recalculateElements.stream().filter(p -> p.getBoolean("bottom")).collect(Collectors.toList());
        String bottomElementCalType = bottomElements.stream().map(p -> p.getInt("timedeviationtype")).max(Integer::compareTo).orElse(1).toString();
        // One period list bounds all bottom elements. The largest timedeviationtype among them, or
        // 1 when there are none, is passed to CalUtils.getCalDate over whole months. Its first
        // start and last end become the bounds given to calculateBottomElement, which splits them
        // again per element.
        List<Map<String, Date>> bottomElementCalculateDateMapList = CalUtils.getCalDate(bottomElementCalType, DateUtils.getFirstDateOfMonth(startDate), DateUtils.getLastDateOfMonth(endDate));
        /**
         * 需要重新计算的底层元素
         */
        List<ElementCalculateResultDo> elementRecalculateResults = calculateBottomElement(bottomElements, runOrgIdList,
                // 计算底层元素的时间只需要计算开始时间和结束时间即可
                bottomElementCalculateDateMapList.get(0).get("startdate"),
                bottomElementCalculateDateMapList.get(bottomElementCalculateDateMapList.size() - 1).get("enddate"), elementCodes.stream().collect(Collectors.toSet()));
        // Fresh bottom results join the stored ones so the non-bottom rounds can find them as
        // dependencies.
        calculatedResults.addAll(elementRecalculateResults);

        /**
         * 可能不需要重新计算的元素的id集合
         */
        List<Long> mayNotRecalculateElementIds = mayNotRecalculateElements.stream().map(p -> p.getLong("id")).collect(Collectors.toList());
        /**
         * 可以不需要重新计算的元素，在数据库中的结果集
         */
        String calType = mayNotRecalculateElements.stream().map(p -> p.getInt("timedeviationtype")).max(Integer::compareTo).orElse(1).toString();
        // Stored results for elements that may not need recomputing are loaded over a window
        // widened the same way, by the largest timedeviationtype among those elements. An element
        // with at least one stored row in that window counts as having results.
        List<Map<String, Date>> calculateDateMapList = CalUtils.getCalDate(calType, DateUtils.getFirstDateOfMonth(startDate), DateUtils.getLastDateOfMonth(endDate));
        List<ElementCalculateResultDo> mayNotCalculateResults = getElementCalculateResult(mayNotRecalculateElementIds, orgIdList,
                calculateDateMapList.get(0).get("startdate"),
                calculateDateMapList.get(calculateDateMapList.size() - 1).get("enddate"));
        // 可能不重复计算的元素中，已有计算结果的元素id
        List<Long> hasResultElementIds = mayNotCalculateResults.stream().map(p -> p.getElementId()).distinct().collect(Collectors.toList());

        // Keeps only non-bottom elements, since bottom ones are done. An element from the may-not
        // set stays only if it has a stored result in that window, and the rounds then skip each
        // of its periods that already has an exact stored match. May-not elements without any
        // stored result are left out of the rounds.
        recalculateElements =
                recalculateElements.stream().filter(p -> !p.getBoolean("bottom") &&
                        (!mayNotRecalculateElementIds.contains(p.getLong("id")) || hasResultElementIds.contains(p.getLong("id")))).collect(Collectors.toList());
        List<DynamicObject> elements = new ArrayList<>(elementCodes.size());
        // Requested codes that are not enabled elements are skipped. The rest are walked upward
        // next, giving the requested elements plus every element whose formula reaches them,
        // directly or through others; results for these codes get the save flag. Fresh sets are
        // passed to that walk so the topElementCodes from the first walk stay as they are.
        elementCodes.stream().filter(elementCodeKeyMap::containsKey).forEach(p -> elements.add(elementCodeKeyMap.get(p)));
        /**
         * 需要保存到数据库中的元素集合
         */
        Set<String> saveDbElementCodes = doGetRecalculateElement(elements, nonBottomElements, new HashSet<>(16), new HashSet<>(16), new ArrayList<>(16)).stream().map(p -> p.getString("number")).collect(Collectors.toSet());
        // calculateNonBottomElementResult appends each round's results to calculatedResults
        // itself, and that is the list saved next.
        elementRecalculateResults.addAll(calculateNonBottomElementResult(recalculateElements, mayNotRecalculateElementIds, elementDependencyElementMap, calculatedResults, mayNotCalculateResults, saveDbElementCodes, topElementCodes, elementCodeKeyMap, runOrgIdList, startDate, endDate));
        logger.info("====计算非底层元素成功");
        // Only flagged results are written. Stored results loaded earlier are written again only
        // if addSaveDbChildElement flagged them.
        saveElementRecalculateResult(calculatedResults, orgIdList, startDate, endDate);
        logger.info("====保存计算结果成功===保存的数据为：{}", SerializationUtils.toJsonString(calculatedResults.stream().filter(p -> p.getSaveDb()).collect(Collectors.toList())));
    }


    /**
     * Finds the elements to recompute in two walks: down from the requested codes to leaf
     * elements, collecting every code passed on the way, then up from those leaves to each element
     * whose formula names them. Example: A = B + C, B bottom, C = D, D bottom. The downward walk
     * marks A, B, C and D and yields leaves B and D. The upward walk adds A, C and also E = D * 2.
     * E was never marked, so it lands in mayNotRecalculateElements.
     */
    private List<DynamicObject> getRecalculateElement(List<String> elementCodes, Map<String, DynamicObject> elementCodeKeyMap, List<DynamicObject> nonBottomElements, List<DynamicObject> mayNotRecalculateElements, Set<String> topElementCodes) {
        /**
         * 必须要重新计算的元素
         */
        Set<String> mustRecalculateElementCodes = new HashSet<>(16);

        List<DynamicObject> nonDependencyElements = new ArrayList<>(16);
        getNonDependencyElement(elementCodes, elementCodeKeyMap, mustRecalculateElementCodes, new HashSet<>(16), nonDependencyElements);
        List<DynamicObject> recalculateElements = new ArrayList<>(16);
        // Each element that no non-bottom formula refers to is also recorded in topElementCodes
        // during this walk.
        doGetRecalculateElement(nonDependencyElements, nonBottomElements, topElementCodes, new HashSet<>(16), recalculateElements);
        // 获取可能不需要重新计算的元素
        mayNotRecalculateElements.addAll(recalculateElements.stream().filter(p -> !mustRecalculateElementCodes.contains(p.getString("number"))).collect(Collectors.toList()));
        return recalculateElements;
    }

    /**
     * Depth-first walk over formula references. Every visited code is marked must-recalculate,
     * including codes missing from elementCodeKeyMap, which are then skipped. An element is a leaf
     * when it is bottom or its formula names no other element, and the id set keeps a leaf from
     * being added twice. Any other element is expanded by recursing into the codes its formula
     * names.
     */
    private void getNonDependencyElement(List<String> elementCodes, Map<String, DynamicObject> elementCodeKeyMap, Set<String> mustRecalculateElementCodes, Set<Long> nonDependencyElementIds, List<DynamicObject> nonDependencyElements) {
        for (String elementCode : elementCodes) {
            // 存储必须要重新计算的元素
            mustRecalculateElementCodes.add(elementCode);
            DynamicObject element = elementCodeKeyMap.get(elementCode);
            if (element == null) {
                continue;
            }
            boolean isBottomElement = element.getBoolean("bottom");
            if (isBottomElement && !nonDependencyElementIds.contains(element.getLong("id"))) {
                nonDependencyElements.add(element);
                nonDependencyElementIds.add(element.getLong("id"));
                continue;
            }
            List<String> dependencyElementCodes = getElementExpressionElementCode(element.getString("formula"));
            if (CollectionUtils.isEmpty(dependencyElementCodes) && !nonDependencyElementIds.contains(element.getLong("id"))) {
                nonDependencyElements.add(element);
                nonDependencyElementIds.add(element.getLong("id"));
                continue;
            }
            getNonDependencyElement(dependencyElementCodes, elementCodeKeyMap, mustRecalculateElementCodes, nonDependencyElementIds, nonDependencyElements);
        }
    }

    /**
     * Keeps the second '|'-separated part of each entry from ElementUtil.getFormulaElementInfo as
     * the element code. An entry without '|' throws ArrayIndexOutOfBoundsException.
     */
    private List<String> getElementExpressionElementCode(String formula) {
        List<String> formulaElementInfo = ElementUtil.getFormulaElementInfo(formula);
        return formulaElementInfo.stream().map(p -> p.split("\\|")[1]).collect(Collectors.toList());
    }

    /**
     * Upward walk. Each given element is added once, guarded by the id set. Then the non-bottom
     * elements whose formula contains that element's name|number are found and walked in turn. A
     * repeat visit skips only the add; its parents are walked again. Elements with no such parent
     * go into topElementCodes. The shared accumulator list is returned, or a new empty list when
     * no elements are given.
     */
    private List<DynamicObject> doGetRecalculateElement(List<DynamicObject> childElements, List<DynamicObject> nonBottomElements, Set<String> topElementCodes, Set<Long> recalculateElementIds, List<DynamicObject> recalculateElements) {
        if (CollectionUtils.isEmpty(childElements)) {
            return new ArrayList<>(0);
        }
        for (DynamicObject childElement : childElements) {
            if (!recalculateElementIds.contains(childElement.getLong("id"))) {
                recalculateElementIds.add(childElement.getLong("id"));
                recalculateElements.add(childElement);
            }
            String elementExpression = childElement.getString("name") + "|" + childElement.getString("number");
            // Parents are found by plain substring search of the formula text for name|number.
            List<DynamicObject> parentElements = nonBottomElements.stream().filter(p -> p.getString("formula").contains(elementExpression)).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(parentElements)) {
                topElementCodes.add(childElement.getString("number"));
            }
            doGetRecalculateElement(parentElements, nonBottomElements, topElementCodes, recalculateElementIds, recalculateElements);
        }
        return recalculateElements;
    }

    /**
     * Parses dependency lists in the shared thread pool; each future returns part of the map keyed
     * by element code. A future that fails or takes longer than 30 seconds is only logged, so its
     * elements get no entry. calculateNonBottomElementResult never treats an element without an
     * entry as ready and leaves it uncalculated.
     */
    private Map<String, List<ElementDependencyElementDo>> getElementDependencyElement(List<DynamicObject> elements, Map<String, DynamicObject> elementCodeKeyMap) {
        Map<String, List<ElementDependencyElementDo>> result = new HashMap<>(16);
        ElementExpressionParseTask elementExpressionParseTask = new ElementExpressionParseTask(elements, elementCodeKeyMap, this);
        List<Future<Object>> futures = ThreadPoolsService.getInstance().submitReturnFuture(elementExpressionParseTask);
        StringJoiner errorMsg = new StringJoiner("\r\n");
        for (Future<Object> future : futures) {
            try {
                result.putAll((Map<String, List<ElementDependencyElementDo>>) future.get(30, TimeUnit.SECONDS));
            } catch (Exception e) {
                errorMsg.add(e.getMessage());
            }
        }
        if (!StringUtils.isEmpty(errorMsg.toString())) {
            logger.info("=================kd.taxc.tctrc.common.element.ElementCalculateService.getElementDependencyElementResult====error:{}", errorMsg.toString());
        }
        return result;
    }

    /**
     * Per-element parsing step; the parse task created in getElementDependencyElement is handed
     * this service. Each returned dependency carries start and end indexes, which
     * replaceFormulaElementWithValue uses as substring bounds in the formula.
     */
    public List<ElementDependencyElementDo> doGetElementDependencyElement(DynamicObject element, Map<String, DynamicObject> elementCodeKeyMap) {
        String formula = element.getString("formula");
        return ElementUtil.parseElementDependencyElement(formula, elementCodeKeyMap);
    }

    /**
     * Loads stored results whose period lies inside the days from startDate to endDate, both whole
     * days included. Stored end dates are saved at the first moment of a day and are kept so, as
     * every comparison takes them. The calculation cycle of loaded results is 0.
     */
    private List<ElementCalculateResultDo> getElementCalculateResult(List<Long> elementIds, List<Long> runOrgIds, Date startDate, Date endDate) {
        Date endDateLastDate = DateUtils.getLastDateOfDay(endDate);
        Date startDateFirstDate = DateUtils.getFirstDateOfDay(startDate);
        QFilter filter = new QFilter("elementdef", "in", elementIds).and("org", "in", runOrgIds)
                .and("startdata", ">=", startDateFirstDate).and("enddata", "<=", endDateLastDate);
        DynamicObjectCollection elementResults = QueryServiceHelper.query("tdm_element_result",
                "elementdef.id as elementid,elementdef.number as elementcode,elementdef.name as elementname,org.id as orgid,startdata,enddata,value,runtime,elestartdate,eleenddate,isemptyfield,isdenominatorzero",
                new QFilter[]{filter});
        // isdenominatorzero is passed before isemptyfield, the same constructor order used
        // elsewhere in this class: denominator-zero flag first, then empty flag.
        return elementResults.stream().map(p -> new ElementCalculateResultDo(p.getLong("elementid"), p.getString("elementcode"), p.getString("elementname"), p.getString("orgid"), p.getDate("startdata"), p.getDate("enddata"), p.getString("value"), p.getDate("runtime"), p.getDate("elestartdate"), p.getDate("eleenddate"), p.getBoolean("isdenominatorzero"), p.getBoolean("isemptyfield"), 0)).collect(Collectors.toList());
    }


    /**
     * Builds one calculation per org, bottom element and period of that element's cycle, so 2
     * orgs, 3 elements and a cycle yielding 3 periods give 18 calculations. Results come from the
     * thread pool. A future that fails or takes longer than 30 seconds fails the run with a
     * KDBizException, before anything is saved.
     */
    private List<ElementCalculateResultDo> calculateBottomElement(List<DynamicObject> bottomElements, List<String> runOrgIdList, Date startDate, Date endDate, Set<String> elementCodes) {
        // 组装所有需要计算的底层元素的计算参数
        List<ElementCalculateDo> elementCalculateParams = new ArrayList<>(16);
        for (String orgId : runOrgIdList) {
            for (DynamicObject bottomElement : bottomElements) {
                String calType = bottomElement.getString("timedeviationtype"); //计算周期
                // Each element is split by its own timedeviationtype, so elements with different
                // types produce different numbers of periods over the same range.
                List<Map<String, Date>> calculateDateMapList = CalUtils.getCalDate(calType, DateUtils.getFirstDateOfMonth(startDate), DateUtils.getLastDateOfMonth(endDate));
                for (Map<String, Date> calculateDateMap : calculateDateMapList) {
                    ElementCalculateDo elementCalculateParam = new ElementCalculateDo(bottomElement, orgId, startDate, calculateDateMap.get("startdate"), calculateDateMap.get("enddate"), bottomElement.getString("formula"));
                    // Fetch rules are resolved here on the calling thread, once per org, element
                    // and period, before any pool work starts.
                    elementCalculateParam.setElementFetchRuleParam(getElementFetchRuleParam(bottomElement, elementCalculateParam.getStartDate(), elementCalculateParam.getEndDate(), orgId));
                    elementCalculateParams.add(elementCalculateParam);
                }
            }
        }
        // Collects the distinct datasource table ids named by any rule so that all their
        // configurations load in one query. A tableidd that is not a number throws
        // NumberFormatException.
        List<Long> tableIds = elementCalculateParams.stream().filter(p -> !CollectionUtils.isEmpty(p.getElementFetchRuleParam().getRuleMapList())).flatMap(p -> p.getElementFetchRuleParam().getRuleMapList().stream().filter(p1 -> !StringUtils.isEmpty(p1.get("tableidd")))).map(p1 -> Long.parseLong(p1.get("tableidd"))).distinct().collect(Collectors.toList());
        // Selecting entry fields returns one row per field entry. Each group in datasourceMap is
        // therefore one table's field rows, keyed by the id as a string, the same form in which
        // rules give tableidd.
        DynamicObjectCollection datasourceList = QueryServiceHelper.query("tctb_custom_datasource", "id,name,type,subname as zbsubname,ischild,entryentity.id,entryentity.fieldsubname,entryentity.fieldname,entryentity.orgstate,entryentity.datastate,entryentity.yearstate,entryentity.monthstate", new QFilter[]{new QFilter("id", "in", tableIds)});
        Map<String, List<DynamicObject>> datasourceMap = datasourceList.stream().collect(Collectors.groupingBy(k -> k.getString("id")));

        List<ElementCalculateDo> result = new ArrayList<>(16);
        // 执行多线程计算底层元素
        ElementCalculateTask elementCalculateTask = new ElementCalculateTask(elementCalculateParams, datasourceMap, this);
        List<Future<Object>> futures = ThreadPoolsService.getInstance().submitReturnFuture(elementCalculateTask);
        StringJoiner errorMsg = new StringJoiner("\r\n");
        for (Future<Object> future : futures) {
            try {
                result.addAll((List<ElementCalculateDo>) future.get(30, TimeUnit.SECONDS));
            } catch (Exception e) {
                errorMsg.add(e.getMessage());
            }
        }
        if (!StringUtils.isEmpty(errorMsg.toString())) {
            logger.info("=================kd.taxc.tctrc.common.element.ElementCalculateService.calculateBottomElement====error:{}", errorMsg.toString());
            throw new KDBizException(errorMsg.toString());
        }
        // Each finished calculation carries its result object, and these form the bottom results
        // handed back to calculateElementResult.
        List<ElementCalculateResultDo> resultData = result.stream().map(ElementCalculateDo::getElementCalculateResult).collect(Collectors.toList());
        // If any result belongs to a requested code, every bottom result in the list gets the save
        // flag, not only that element's. When no requested code is a bottom element, none is
        // flagged here, though addSaveDbChildElement may flag some later.
        for (ElementCalculateResultDo resultDatum : resultData) {
            if (elementCodes.contains(resultDatum.getElementCode())) {
                resultData.forEach(p -> p.setSaveDb(true));
            }
        }
        return resultData;
    }

    /**
     * Works out which dates an element reads for one period. Both period ends are shifted by
     * timedeviationcount months, then datatype narrows the window. DATA_TYPE_SUM keeps start month
     * to end month, DATA_TYPE_START only the start month, CUMULATIVE runs from January of the end
     * date's year, and any other type only the end month. Example, count 0, period April 1 to June
     * 30: sum April 1–June 30, start April 1–30, cumulative January 1–June 30, other June 1–30.
     */
    private ElementFetchRuleParamDo getElementFetchRuleParam(DynamicObject element, Date startDate, Date endDate, String orgId) {
        // A blank count means no shift; a non-numeric count throws NumberFormatException.
        int timeDeviationCount = EmptyCheckUtils.isEmpty(element.getString("timedeviationcount")) ? 0 : Integer.parseInt(element.getString("timedeviationcount").trim());
        // 按月偏移计算起止日期
        String deviatedStartDate = TimeDeviatedEnum.getDeviatedDateByMonth(DateUtils.formatHMS(startDate), timeDeviationCount, "-");
        String deviatedEndDate = TimeDeviatedEnum.getDeviatedDateByMonth(DateUtils.formatHMS(endDate), timeDeviationCount, "-");
        String deviatedOriginalStartDate = DateUtils.format(DateUtils.getFirstDateOfYear(DateUtils.stringToDate(deviatedEndDate)));
        // 计算取值时间
        Date startDateByDataType = DateUtils.stringToDate(deviatedStartDate, "yyyy-MM-dd");
        Date endDateByDataType = DateUtils.getLastDateOfMonth(DateUtils.stringToDate(deviatedEndDate, "yyyy-MM-dd"));
        // Stays null for the sum and cumulative types; the start and other types set it to the
        // first day of the one month they read. The rule lookup below receives it along with the
        // final window, the org and the element's json_tag.
        Date dataSourceDate = null;
        String dataType = element.getString("datatype");
        if (!ElementConstant.DATA_TYPE_SUM.equals(dataType)) {
            if (ElementConstant.DATA_TYPE_START.equals(dataType)) {
                endDateByDataType = DateUtils.getLastDateOfMonth(startDateByDataType);
                dataSourceDate = DateUtils.getFirstDateOfMonth(endDateByDataType);
            } else if (ElementConstant.CUMULATIVE.equals(dataType)) {
                startDateByDataType = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(deviatedOriginalStartDate));
            } else {
                startDateByDataType = DateUtils.getFirstDateOfMonth(endDateByDataType);
                dataSourceDate = DateUtils.getFirstDateOfMonth(endDateByDataType);
            }
        }
        // 获取对应的取值规则
        List<Map<String, String>> ruleMapList = ElementUtil.findNewRule(element.getString("json_tag"), orgId, startDateByDataType, endDateByDataType, dataSourceDate);
        return new ElementFetchRuleParamDo(ruleMapList, deviatedStartDate, deviatedEndDate, startDateByDataType, endDateByDataType);
    }

    /**
     * Computes one bottom result. It starts as an empty result (value text "null", empty flag set)
     * and returns unchanged when there are no rules, no rule has a loaded datasource, or no query
     * yields a value. Otherwise every value from every usable rule is added up and rounded half-up
     * to ELE_CAL_SCALE places; 1.23456 and 2 give 3.2346 if that scale is 4. The period dates come
     * from the parameters, while eleStartDate and eleEndDate record the window read.
     */
    public ElementCalculateResultDo doCalculateBottomElement(ElementCalculateDo elementCalculateParam, Map<String, List<DynamicObject>> datasourceMap) {
        // 获取对应的取值规则
        List<Map<String, String>> ruleMapList = elementCalculateParam.getElementFetchRuleParam().getRuleMapList();
        // 计算后的结果
        Date runTime = new Date();
        DynamicObject element = elementCalculateParam.getElement();
        ElementCalculateResultDo emptyResult = new ElementCalculateResultDo(
                element.getLong("id"),
                element.getString("number"),
                element.getString("name"),
                elementCalculateParam.getOrgId(),
                elementCalculateParam.getStartDate(),
                elementCalculateParam.getEndDate(),
                "null"
                , runTime,
                elementCalculateParam.getElementFetchRuleParam().getStartDateByDataType(),
                elementCalculateParam.getElementFetchRuleParam().getEndDateByDataType(),
                false
                , true, element.getInt("timedeviationtype"));
        if (CollectionUtils.isEmpty(ruleMapList)) {
            return emptyResult;
        }
        List<BigDecimal> values = new ArrayList<>();
        // 获取元素值
        for (Map<String, String> ruleMap : ruleMapList) {
            // Rules without a table id are skipped, and so are tables whose configuration was not
            // loaded into datasourceMap.
            if (null == ruleMap || EmptyCheckUtils.isEmpty(ruleMap.get("tableidd"))) {
                continue;
            }
            // 根据取数表id获取数据源配置
            String tableId = ruleMap.get("tableidd");
            List<DynamicObject> datasourceList = datasourceMap.get(tableId);
            if (CollectionUtils.isEmpty(datasourceList)) {
                continue;
            }
            values.addAll(getFetchRuleValue(elementCalculateParam, datasourceList, ruleMap));

        }
        if (CollectionUtils.isEmpty(values)) {
            return emptyResult;
        }
        BigDecimal value = values.stream().reduce(BigDecimal::add).get().setScale(EleConstant.ELE_CAL_SCALE, RoundingMode.HALF_UP);
        emptyResult.setValue(value.toString());
        emptyResult.setEmptyField(false);
        return emptyResult;
    }

    /**
     * Fetches raw values for one rule from one datasource table; the caller sums them.
     * datasourceList must not be empty, as its first row supplies the table name and type.
     */
    public List<BigDecimal> getFetchRuleValue(ElementCalculateDo elementCalculateParam, List<DynamicObject> datasourceList, Map<String, String> ruleMap) {
        // 获取实际计算日期
        Date queryStartDate = BooleanEnum.YES.getCode().equalsIgnoreCase(ruleMap.get("isNeedChangeQueryDate")) ? DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(ruleMap.get("querystartdate"))) : elementCalculateParam.getElementFetchRuleParam().getStartDateByDataType();
        // When the rule's isNeedChangeQueryDate matches the YES code, ignoring case, its own
        // querystartdate and queryenddate replace the read window, widened to whole months.
        // Otherwise the window from getElementFetchRuleParam is used.
        Date queryEndDate = BooleanEnum.YES.getCode().equalsIgnoreCase(ruleMap.get("isNeedChangeQueryDate")) ? DateUtils.getLastDateOfMonth(DateUtils.stringToDate(ruleMap.get("queryenddate"))) : elementCalculateParam.getElementFetchRuleParam().getEndDateByDataType();


        String tableName = datasourceList.get(0).getString("name");
        List<BigDecimal> result = new ArrayList<>(16);
        // The two declaration tables skip field resolution: one aggregate query with no select
        // list, and a null answer adds nothing.
        if ("tpo_declare_main_tsd".equals(tableName) || "tpo_declare_main_tsc".equals(tableName)) {
            kd.taxc.tctrc.common.element.factory.ElementSqlService elementSqlService = ElementSqlServiceFactory.factory(true, tableName);
            BigDecimal bigDecimal = elementSqlService.queryElementByMultiData(elementCalculateParam.getOrgId(), queryStartDate, queryEndDate, datasourceList.get(0).getString("type"), tableName, null, elementCalculateParam.getElement().getLong("taxtype"), elementCalculateParam.getElement().getString("draftpurpose"), ruleMap);
            if (null != bigDecimal) {
                result.add(bigDecimal);
            }
            return result;
        }

        List<DynamicObject> fields = new ArrayList<>(16);
        // 组织字段
        DynamicObject orgFieldObject = null;
        // 日期字段
        DynamicObject dateFieldObject = null;

        // 年字段
        DynamicObject yearFieldObject = null;
        // 月字段
        DynamicObject monthFieldObject = null;

        // fieldidd is a comma-separated list of entry ids; each row of datasourceList is one field
        // entry of the table.
        String[] fieldIdArray = ruleMap.get("fieldidd").split(",");
        // Rows whose entry id is listed become the selected fields. The org, date, year and month
        // role rows are found by their flags; when several rows carry the same flag, the last one
        // wins.
        for (DynamicObject datasource : datasourceList) {
            if (Arrays.stream(fieldIdArray).anyMatch(p -> datasource.getString("entryentity.id").equals(p))) {
                fields.add(datasource);
            }
            if ("true".equals(datasource.getString("entryentity.orgstate"))) {
                orgFieldObject = datasource;
            }
            if ("true".equals(datasource.getString("entryentity.datastate"))) {
                dateFieldObject = datasource;
            }
            if ("true".equals(datasource.getString("entryentity.yearstate"))) {
                yearFieldObject = datasource;
            }
            if ("true".equals(datasource.getString("entryentity.monthstate"))) {
                monthFieldObject = datasource;
            }
        }
        // A rule that names none of the table's fields yields no values rather than an error.
        if (fields.size() == 0) {
            return result;
        }

        boolean isChild = fields.get(0).getBoolean("ischild");
        String name = fields.get(0).getString("name");
        String subName = fields.get(0).getString("zbsubname");
        String tableType = fields.get(0).getString("type");


        logger.info("kd.taxc.tctrc.common.element.ElementCalculateService.getFetchRuleValue====ischild={};name={};subname={};tabletype={}", isChild, name, subName, tableType);


        // Every table on this path needs an org field, so a missing one stops the run with a
        // message naming the entity and sub-table.
        if (EmptyCheckUtils.isEmpty(orgFieldObject)) {
            throw new KDBizException(String.format(ResManager.loadKDString("政策运维 取数表配置出错。错误原因： 实体名称为“%1$s”，字表名称为 “%2$s ”，组织字段为空。", "ElementSqlService_0", "taxc-tctrc-common", new Object[0]), name, subName));
        }

        // The factory picks a query service by child flag and table name. Duplicates are removed
        // from its select list before the list is joined with commas.
        kd.taxc.tctrc.common.element.factory.ElementSqlService elementSqlService = ElementSqlServiceFactory.factory(isChild, name);
        List<String> selectFieldList = elementSqlService
                .findSelectFieldList(isChild, fields, name, subName, ruleMap);
        selectFieldList = selectFieldList.stream().distinct().collect(Collectors.toList());
        String selectFields = String.join(",", selectFieldList);

        // itp_proviston_taxes and the two balance tables each come back as one aggregate value,
        // and a null is dropped. Every other table returns rows, and the first column of each row
        // is taken, so three rows give three values for the caller to sum.
        if ("itp_proviston_taxes".equals(name)) {
            // 计提的特殊处理
            BigDecimal bigDecimal = elementSqlService.queryElementByMultiData(elementCalculateParam.getOrgId(), queryStartDate, queryEndDate, tableType, name, selectFields, elementCalculateParam.getElement().getLong("taxtype"), elementCalculateParam.getElement().getString("draftpurpose"), ruleMap);
            if (null != bigDecimal) {
                result.add(bigDecimal);
            }
        } else {
            // 普通的数据
            if ("tdm_balance_new".equals(name) || "gl_balance".equals(name)) {
                BigDecimal bigDecimal = elementSqlService.queryElementCommonService(elementCalculateParam.getOrgId(), queryStartDate, queryEndDate, tableType, name, selectFields, elementCalculateParam.getElement().getLong("taxtype"), ruleMap);
                if (null != bigDecimal) {
                    result.add(bigDecimal);
                }
            } else {
                // Only this path receives the org, date, year and month role fields and the
                // shifted dates.
                DynamicObjectCollection dynamicObjects = elementSqlService
                        .queryElement(elementCalculateParam.getOrgId(), queryStartDate, queryEndDate, ruleMap, orgFieldObject, dateFieldObject, name, subName, selectFields, tableType, yearFieldObject, monthFieldObject, elementCalculateParam.getElementFetchRuleParam().getDeviatedStartDate(), elementCalculateParam.getElementFetchRuleParam().getDeviatedEndDate(), elementCalculateParam.getElement().getString("datatype"));
                // 取每行第一列的值
                for (DynamicObject dynamicObject : dynamicObjects) {
                    result.add(dynamicObject.getBigDecimal(0));
                }
            }
        }


        return result;
    }

    /**
     * Evaluates non-bottom elements in rounds. A round takes the elements with an empty dependency
     * list, or whose dependencies, ignoring those with id 0, all have a result code in
     * calculatedResults. Example: X bottom, B = X * 2, A = B + 1. The first round computes B, its
     * results are appended, and the recursive call computes A. When a round finds nothing ready,
     * the remaining elements are logged and dropped, which ends the recursion.
     */
    public List<ElementCalculateResultDo> calculateNonBottomElementResult(
            List<DynamicObject> recalculateElements,
            List<Long> mayNotRecalculateElementIds,
            Map<String, List<ElementDependencyElementDo>> elementDependencyElementMap,
            List<ElementCalculateResultDo> calculatedResults,
            List<ElementCalculateResultDo> mayNotCalculatedResults,
            Set<String> elementCodes,
            Set<String> topCodes,
            Map<String, DynamicObject> elementCodeKeyMap,
            List<String> runOrgIdList,
            Date startDate,
            Date endDate) {
        // 获取可以被计算的元素编码，如果元素依赖的元素已经被计算到，则可以进行下一步的计算。没有依赖的可以直接进入元素计算
        List<String> canRecalculateElementCodes = new ArrayList<>(16);
        // Readiness checks element codes only, not orgs or periods. Whether a value exists for a
        // given org and period is settled in replaceFormulaElementWithValue, where a missing value
        // counts as empty.
        List<String> hasRecalculateElementCodes = calculatedResults.stream().map(ElementCalculateResultDo::getElementCode).distinct().collect(Collectors.toList());
        for (Map.Entry<String, List<ElementDependencyElementDo>> elementDependencyElementEntry : elementDependencyElementMap.entrySet()) {
            if (elementDependencyElementEntry.getValue().size() == 0 || hasRecalculateElementCodes.containsAll(elementDependencyElementEntry.getValue().stream().filter(p -> p.getElementId() != 0).map(p -> p.getElementCode()).collect(Collectors.toList()))) {
                canRecalculateElementCodes.add(elementDependencyElementEntry.getKey());
            }
        }
        List<DynamicObject> canRecalculateElements = recalculateElements.stream().filter(p -> canRecalculateElementCodes.contains(p.getString("number"))).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(canRecalculateElements)) {
            List<String> reCalElementCodes = recalculateElements.stream().map(p -> p.getString("number")).collect(Collectors.toList());
            logger.info("==========kd.taxc.tctrc.common.element.ElementCalculateService.calculateNonBottomElementResult===进入无线循坏，无法算出的元素编码为:{}==其依赖元素为:{}====已有结果的元素编码为：{}", String.join(",", reCalElementCodes), SerializationUtils.toJsonString(elementDependencyElementMap.entrySet().stream().filter(p -> reCalElementCodes.contains(p.getKey())).collect(Collectors.toMap(k -> k.getKey(), v -> v.getValue()))), String.join(",", calculatedResults.stream().map(p -> p.getElementCode()).collect(Collectors.toList())));
            return new ArrayList<>(0);
        }

        List<ElementCalculateDo> elementCalculateParams = new ArrayList<>(16);
        for (String orgId : runOrgIdList) {
            for (DynamicObject recalculateElement : canRecalculateElements) {
                String calType = recalculateElement.getString("timedeviationtype"); //计算周期
                List<Map<String, Date>> calculateDateMapList = CalUtils.getCalDate(calType, DateUtils.getFirstDateOfMonth(startDate), DateUtils.getLastDateOfMonth(endDate));
                for (Map<String, Date> calculateDateMap : calculateDateMapList) {
                    // Periods of a may-not element that already have a stored result for the same
                    // org, with exactly the same start and end, are not recomputed; the stored row
                    // stays as it is.
                    boolean isNotRecalculate = mayNotRecalculateElementIds.contains(recalculateElement.getLong("id")) && mayNotCalculatedResults.stream().anyMatch(p -> p.getElementId().equals(recalculateElement.getLong("id")) && p.getOrgId().equals(orgId) && p.getStartDate().compareTo(calculateDateMap.get("startdate")) == 0 && p.getEndDate().compareTo(calculateDateMap.get("enddate")) == 0);
                    if (isNotRecalculate) {
                        continue;
                    }
                    ElementCalculateDo elementCalculateParam = new ElementCalculateDo(recalculateElement, orgId, startDate, calculateDateMap.get("startdate"), calculateDateMap.get("enddate"), recalculateElement.getString("formula"));
                    // Before the task runs, this puts dependency values into the formula, or sets
                    // an empty result when no dependency has one.
                    replaceFormulaElementWithValue(elementCodeKeyMap, elementCalculateParam, elementDependencyElementMap, calculatedResults, elementCodes);
                    elementCalculateParams.add(elementCalculateParam);
                }
            }
        }
        List<ElementCalculateDo> elementCalculates = new ArrayList<>(16);
        ElementCalculateTask elementCalculateTask = new ElementCalculateTask(elementCalculateParams, null, this);
        List<Future<Object>> futures = ThreadPoolsService.getInstance().submitReturnFuture(elementCalculateTask);
        StringJoiner errorMsg = new StringJoiner("\r\n");
        // Failed or timed-out futures are only logged here, so the run continues and those
        // calculations simply produce no result.
        for (Future<Object> future : futures) {
            try {
                elementCalculates.addAll((List<ElementCalculateDo>) future.get(30, TimeUnit.SECONDS));
            } catch (Exception e) {
                errorMsg.add(e.getMessage());
            }
        }
        if (!StringUtils.isEmpty(errorMsg.toString())) {
            logger.info("=================kd.taxc.tctrc.common.element.ElementCalculateService.getElementDependencyElementResult====error:{}", errorMsg.toString());
        }

        List<ElementCalculateResultDo> result = elementCalculates.stream().map(ElementCalculateDo::getElementCalculateResult).collect(Collectors.toList());
        result.forEach(p -> {
            /*
             * 需保存、顶层及可能不重复计算的元素结果保存到数据库
             */
            if (elementCodes.contains(p.getElementCode()) || topCodes.contains(p.getElementCode()) || mayNotRecalculateElementIds.contains(p.getElementId())) {
                p.setSaveDb(true);
            }
        });

        // Elements done this round are removed. Their results are appended to the shared list so
        // the next round finds them as dependencies, and the recursion stops once no elements
        // remain.
        recalculateElements = recalculateElements.stream().filter(p -> !canRecalculateElementCodes.contains(p.getString("number"))).collect(Collectors.toList());
        calculatedResults.addAll(result);
        if (CollectionUtils.isEmpty(recalculateElements)) {
            return result;
        }
        result.addAll(calculateNonBottomElementResult(recalculateElements, mayNotRecalculateElementIds, elementDependencyElementMap, calculatedResults, mayNotCalculatedResults, elementCodes, topCodes, elementCodeKeyMap, runOrgIdList, startDate, endDate));
        return result;
    }

    /**
     * Rewrites one calculation's formula, replacing each reference text with a number. For each
     * dependency with a non-zero id, the value comes from the result with the same element and
     * org, over the period widened to the dependency's cycle. A missing result, an empty one or
     * one marked denominator zero gives 0. Example: a1 at 10 and b1 empty turn their reference
     * texts into 10 and 0. If no dependency has a non-empty result, an empty result is set and the
     * formula is left as it was.
     */
    private void replaceFormulaElementWithValue(Map<String, DynamicObject> elementCodeKeyMap, ElementCalculateDo elementCalculateParam, Map<String, List<ElementDependencyElementDo>> elementDependencyElementMap, List<ElementCalculateResultDo> calculatedResults, Set<String> elementCodes) {
        DynamicObject element = elementCalculateParam.getElement();
        List<ElementDependencyElementDo> dependencyElements = elementDependencyElementMap.get(element.getString("number"));
        if (CollectionUtils.isEmpty(dependencyElements)) {
            return;
        }
        String formula = elementCalculateParam.getFormula();


        Map<String, String> replaceValueMap = new HashMap<>(dependencyElements.size());
        boolean isEmptyField = true;
        for (ElementDependencyElementDo dependencyElement : dependencyElements) {
            if (dependencyElement.getElementId() == 0) {
                continue;
            }
            String replaceValue = "0";
            // The bounds refer to the formula as parsed, so every reference is cut out before any
            // replacement is made.
            String originalValue = formula.substring(dependencyElement.getStartIndex(), dependencyElement.getEndIndex());
            /*
             * 按依赖元素的计算周期获取其实际起止日期
             */
            Map<String, Date> dependencyActualDate = getDependencyActualDate(elementCodeKeyMap.get(dependencyElement.getElementCode()), elementCalculateParam.getStartDate(), elementCalculateParam.getEndDate());
            // The end date is compared at the first moment of its day, the form in which results
            // are stored; the start date must match exactly.
            ElementCalculateResultDo elementCalculateResult = calculatedResults.stream().filter(p -> p.getElementId().longValue() == dependencyElement.getElementId().longValue() && p.getOrgId().equals(elementCalculateParam.getOrgId()) && p.getStartDate().equals(dependencyActualDate.get("startDate")) && p.getEndDate().equals(DateUtils.getFirstDateOfDay(dependencyActualDate.get("endDate")))).findFirst().orElse(null);
            if (elementCalculateResult != null) {
                // Only when the calculated element's own code carries the save flag are its
                // dependencies, and theirs in turn, flagged for this period.
                if (elementCodes.contains(elementCalculateParam.getElement().getString("number"))) {
                    addSaveDbChildElement(elementCodeKeyMap, dependencyElement, elementCalculateParam, elementDependencyElementMap, calculatedResults);
                }
                if (!elementCalculateResult.getEmptyField()) {
                    isEmptyField = false;
                    if (!elementCalculateResult.getDenominatorZero()) {
                        replaceValue = elementCalculateResult.getValue();
                    }
                }
            }
            /**
             * 进行值的替换，以便后期进行计算
             */
            replaceValueMap.put(originalValue, replaceValue);
        }
        if (isEmptyField) {
            elementCalculateParam.setElementCalculateResult(new ElementCalculateResultDo(
                    element.getLong("id"),
                    element.getString("number"),
                    element.getString("name"),
                    elementCalculateParam.getOrgId(),
                    elementCalculateParam.getStartDate(),
                    elementCalculateParam.getEndDate(),
                    "null",
                    new Date(),
                    elementCalculateParam.getStartDate(),
                    elementCalculateParam.getEndDate(),
                    false
                    , true, element.getInt("timedeviationtype")));
            return;
        }
        logger.info("======elementCode:{}===formula:{};     originalValue:{};       replaceValue:{}", element.getString("number"), formula, SerializationUtils.toJsonString(replaceValueMap.keySet()), SerializationUtils.toJsonString(replaceValueMap.values()));
        // Each reference text is replaced with String.replace, so every occurrence of that text
        // changes; entries are applied in HashMap order.
        for (Map.Entry<String, String> replaceValueEntry : replaceValueMap.entrySet()) {
            formula = formula.replace(replaceValueEntry.getKey(), replaceValueEntry.getValue());
        }
        elementCalculateParam.setFormula(formula);
    }

    /**
     * Makes sure a dependency used by a saved element is also saved under that element's period.
     * The dependency's result is found over its widened cycle. If none covers exactly the current
     * period, a copy carrying the current start and end is flagged and added to calculatedResults;
     * an exact match is just flagged. Example: a May 1–31 calculation using a season-type
     * dependency stores a copy of the April–June value under May. The dependency's own
     * dependencies are handled the same way, with the same period.
     */
    private void addSaveDbChildElement(Map<String, DynamicObject> elementCodeKeyMap, ElementDependencyElementDo dependencyElement, ElementCalculateDo elementCalculateParam, Map<String, List<ElementDependencyElementDo>> elementDependencyElementMap, List<ElementCalculateResultDo> calculatedResults) {
        /*
         * 按依赖元素的计算周期获取其实际起止日期
         */
        Map<String, Date> dependencyActualDate = getDependencyActualDate(elementCodeKeyMap.get(dependencyElement.getElementCode()), elementCalculateParam.getStartDate(), elementCalculateParam.getEndDate());
        ElementCalculateResultDo elementCalculateResult = calculatedResults.stream().filter(p -> p.getElementId().longValue() == dependencyElement.getElementId().longValue() && p.getOrgId().equals(elementCalculateParam.getOrgId()) && p.getStartDate().equals(dependencyActualDate.get("startDate")) && p.getEndDate().equals(DateUtils.getFirstDateOfDay(dependencyActualDate.get("endDate")))).findFirst().orElse(null);
        if (elementCalculateResult == null) {
            return;
        }
        // This lookup compares both dates exactly, while the cycle lookup above compares the end
        // at its day's first moment.
        ElementCalculateResultDo actualDependencyElementResult = calculatedResults.stream().filter(p -> p.getElementId().longValue() == dependencyElement.getElementId().longValue() && p.getOrgId().equals(elementCalculateParam.getOrgId()) && p.getStartDate().equals(elementCalculateParam.getStartDate()) && p.getEndDate().equals(elementCalculateParam.getEndDate())).findFirst().orElse(null);
        if (actualDependencyElementResult == null) {
            // 按当前计算期间复制依赖元素的结果
            actualDependencyElementResult = new ElementCalculateResultDo(elementCalculateResult.getElementId(), elementCalculateResult.getElementCode(), elementCalculateResult.getElementName(), elementCalculateResult.getOrgId(), elementCalculateParam.getStartDate(), elementCalculateParam.getEndDate(), elementCalculateResult.getValue(), elementCalculateResult.getRunTime(), elementCalculateResult.getEleStartDate(), elementCalculateResult.getEleEndDate(), elementCalculateResult.getDenominatorZero(), elementCalculateResult.getEmptyField(), elementCalculateResult.getElementCalCycle());
            actualDependencyElementResult.setSaveDb(true);
            calculatedResults.add(actualDependencyElementResult);
        } else {
            actualDependencyElementResult.setSaveDb(true);
        }
        // Dependencies that have no entry in the map, such as bottom elements, end the recursion.
        List<ElementDependencyElementDo> dependencyElements = elementDependencyElementMap.get(actualDependencyElementResult.getElementCode());
        if (CollectionUtils.isEmpty(dependencyElements)) {
            return;
        }
        for (ElementDependencyElementDo dependencyElementDo : dependencyElements) {
            if (dependencyElementDo.getElementId() == 0) {
                continue;
            }
            addSaveDbChildElement(elementCodeKeyMap, dependencyElementDo, elementCalculateParam, elementDependencyElementMap, calculatedResults);
        }
    }

    /**
     * Widens a period to a dependency's cycle. The season, half-year and year types move the start
     * to the first date of its unit and the end to the last date of its unit; any other type keeps
     * both dates. Example: May 1–31 with a season dependency gives April 1 to June 30. A
     * dependency missing from elementCodeKeyMap, or one without a timedeviationtype, throws
     * NullPointerException.
     */
    private Map<String, Date> getDependencyActualDate(DynamicObject dependencyElement, Date startDate, Date endDate) {
        Map<String, Date> result = new HashMap<>(2);
        result.put("startDate", startDate);
        result.put("endDate", endDate);
        String deviationType = dependencyElement.getString("timedeviationtype");
        if (deviationType.equals(TimeDeviatedEnum.TIME_DEVIATION_SEASON.getDeviatedType())) {
            result.put("startDate", DateUtils.getFirstDateOfSeason(startDate));
            result.put("endDate", DateUtils.getLastDateOfSeason(endDate));
        } else if (deviationType.equals(TimeDeviatedEnum.TIME_DEVIATION_HALF_YEAR.getDeviatedType())) {
            result.put("startDate", DateUtils.getFirstDateOfHalfYear(startDate));
            result.put("endDate", DateUtils.getLastDateOfHalfYear(endDate));
        } else if (deviationType.equals(TimeDeviatedEnum.TIME_DEVIATION_YEAR.getDeviatedType())) {
            result.put("startDate", DateUtils.getFirstDateOfYear(startDate));
            result.put("endDate", DateUtils.getLastDateOfYear(endDate));
        }
        return result;
    }

    /**
     * Evaluates one substituted formula. A preset empty result from replaceFormulaElementWithValue
     * is returned as it is. A formula that RiskCalSerivce finds dividing by zero gives value text
     * "null" with the denominator-zero flag set and the empty flag clear, which dependants read as
     * 0. Otherwise CalculateService evaluates it, and the value is kept as plain decimal text,
     * e.g. 1500 at scale 4 becomes "1500.0000".
     */
    public ElementCalculateResultDo doCalculateElement(ElementCalculateDo elementCalculateParam) {
        if (elementCalculateParam.getElementCalculateResult() != null && elementCalculateParam.getElementCalculateResult().getEmptyField()) {
            return elementCalculateParam.getElementCalculateResult();
        }
        DynamicObject element = elementCalculateParam.getElement();
        String formula = elementCalculateParam.getFormula();
        boolean isDenominatorZero = RiskCalSerivce.isDenominatorZero(formula);
        if (isDenominatorZero) {
            // 分母为0时返回空值并标记
            return new ElementCalculateResultDo(element.getLong("id"), element.getString("number"), element.getString("name"), elementCalculateParam.getOrgId(), elementCalculateParam.getStartDate(), elementCalculateParam.getEndDate(), "null", new Date(), elementCalculateParam.getStartDate(), elementCalculateParam.getEndDate(), true, false, element.getInt("timedeviationtype"));
        }
        // 计算结果保留4位小数
        String value = BigDecimalUtil.setScale(CalculateService.calculate(formula), EleConstant.ELE_CAL_SCALE).toPlainString();
        return new ElementCalculateResultDo(element.getLong("id"), element.getString("number"), element.getString("name"), elementCalculateParam.getOrgId(), elementCalculateParam.getStartDate(), elementCalculateParam.getEndDate(), value, new Date(), elementCalculateParam.getStartDate(), elementCalculateParam.getEndDate(), false, false, element.getInt("timedeviationtype"));
    }


    /**
     * Upserts every flagged result. Existing rows are loaded for all result elements and orgs over
     * the period window of the largest elementCalCycle, whole days included. A result matches a
     * row with the same org, the same element, the exact start date, and the end date at its day's
     * first moment. When several rows match, the one with the latest runtime is updated; with
     * none, a new row is created. All rows go to the database in one save call.
     */
    private void saveElementRecalculateResult(List<ElementCalculateResultDo> elementCalculateResults, List<Long> runOrgIds, Date startDate, Date endDate) {
        List<Long> elementIds = elementCalculateResults.stream().map(ElementCalculateResultDo::getElementId).distinct().collect(Collectors.toList());
        String calType = elementCalculateResults.stream().map(p -> p.getElementCalCycle()).max(Integer::compareTo).orElse(1).toString();
        List<Map<String, Date>> calculateDateMapList = CalUtils.getCalDate(calType, DateUtils.getFirstDateOfMonth(startDate), DateUtils.getLastDateOfMonth(endDate));
        QFilter filter = new QFilter("elementdef", "in", elementIds).and("org", "in", runOrgIds).and("startdata", ">=", DateUtils.getFirstDateOfDay(calculateDateMapList.get(0).get("startdate"))).and("enddata", "<=", DateUtils.getLastDateOfDay(calculateDateMapList.get(calculateDateMapList.size() - 1).get("enddate")));
        List<Long> elementResultIds = QueryServiceHelper.query("tdm_element_result", "id", new QFilter[]{filter}).stream().map(p -> p.getLong("id")).collect(Collectors.toList());
        DynamicObject[] elementResults = BusinessDataServiceHelper.load(elementResultIds.toArray(), EntityMetadataCache.getDataEntityType("tdm_element_result"));
        List<DynamicObject> saveElementResults = new ArrayList<>(elementCalculateResults.size());
        for (ElementCalculateResultDo elementCalculateResult : elementCalculateResults) {
            if (!elementCalculateResult.getSaveDb()) {
                continue;
            }
            // Matching here and the stored enddata both use the first moment of the end date's
            // day, the form getElementCalculateResult compares against.
            Date firstTimeOfEndDate = DateUtils.getFirstDateOfDay(elementCalculateResult.getEndDate());
            Predicate<DynamicObject> predicate = p -> elementCalculateResult.getOrgId().equals(p.getString("org.id")) && p.getLong("elementdef.id") == elementCalculateResult.getElementId() && p.getDate("startdata").compareTo(elementCalculateResult.getStartDate()) == 0 && p.getDate("enddata").compareTo(firstTimeOfEndDate) == 0;
            // 获取最大时间的那条数据，覆盖掉原有元素计算结果
            Optional<DynamicObject> optional = Arrays.stream(elementResults).filter(predicate).sorted((a, b) -> b.getDate("runtime").compareTo(a.getDate("runtime"))).findFirst();
            DynamicObject elementResultObject = optional.orElseGet(this::newElementResultObject);
            // Only a newly created row lacks an org, so org and element are set once; a matched
            // row keeps its own.
            if (elementResultObject.get("org") == null) {
                elementResultObject.set("org", elementCalculateResult.getOrgId());
                elementResultObject.set("elementdef", elementCalculateResult.getElementId());
            }
            elementResultObject.set("element", elementCalculateResult.getElementCode());
            elementResultObject.set("name", elementCalculateResult.getElementName());
            elementResultObject.set("startdata", elementCalculateResult.getStartDate());
            elementResultObject.set("enddata", firstTimeOfEndDate);
            elementResultObject.set("value", elementCalculateResult.getValue());
            elementResultObject.set("runtime", elementCalculateResult.getRunTime());
            elementResultObject.set(EleConstant.ELE_START_DATE, elementCalculateResult.getEleStartDate());
            elementResultObject.set(EleConstant.ELE_END_DATE, elementCalculateResult.getEleEndDate());
            // Every row written here is marked with the element use type.
            elementResultObject.set(EleConstant.USE_TYPE, EleConstant.UseType.ELE);
            elementResultObject.set("isdenominatorzero", elementCalculateResult.getDenominatorZero());
            elementResultObject.set("isemptyfield", elementCalculateResult.getEmptyField());
            saveElementResults.add(elementResultObject);
        }
        SaveServiceHelper.save(saveElementResults.toArray(new DynamicObject[saveElementResults.size()]));
    }

    /**
     * Creates an empty tdm_element_result row; it is only called when no stored row matches a
     * result.
     */
    private DynamicObject newElementResultObject() {
        return BusinessDataServiceHelper.newDynamicObject("tdm_element_result");
    }
}
