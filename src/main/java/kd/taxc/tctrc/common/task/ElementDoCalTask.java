/*
 * Runs ElementSqlService.calElement for each queued item of one batch. The element info and
 * code-name maps are shared by all batches and only passed through. The result cache and result
 * list are created anew in each call, so batches share no mutable state of their own.
 */
package kd.taxc.tctrc.common.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tctrc.common.element.ElementSqlService;
import kd.taxc.tctrc.common.entity.ElementResultDo;
import kd.taxc.tctrc.common.threadpools.BatchTask;

/**
 * Calculates and saves the queued element results; each batch keeps its own result cache.
 */
public class ElementDoCalTask extends BatchTask<ElementResultDo> {
    private final Map<String, DynamicObject> eleCode2InfoMap;
    private final Map<String, String> codeNameMappings;

    public ElementDoCalTask(List<ElementResultDo> elementResultDoList, Map<String, DynamicObject> eleCode2InfoMap, Map<String, String> codeNameMappings) {
        super(elementResultDoList);
        this.eleCode2InfoMap = eleCode2InfoMap;
        this.codeNameMappings = codeNameMappings;
    }

    @Override
    public Object call(List<ElementResultDo> batch) {
        // Filled by calElement across the loop and scoped to this batch, so later items of the
        // same batch can reuse earlier results while other batches recompute theirs.
        Map<String, Map<String, String>> eleKey2EleResultMap = new HashMap<>(16);
        List<DynamicObject> elementResultList = new ArrayList<>(16);
        // A new service for each batch, so no service instance crosses threads.
        ElementSqlService elementSqlService = new ElementSqlService();
        for (ElementResultDo item : batch) {
            elementSqlService.calElement(codeNameMappings, eleCode2InfoMap, eleKey2EleResultMap, elementResultList, item.getOrgId(),
                    item.getNumber(), item.getOriginalStartDate(), item.getStartDate(), item.getEndDate(), item.getCalType());
        }
        // Returns null, so the future gives no value; a caller can only wait on it or see its
        // exception.
        return null;
    }
}
