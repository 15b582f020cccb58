/*
 * Maps each element of a batch, by its number, to the dependencies doGetElementDependencyElement
 * finds for it, using the shared code-keyed element map for lookups. Each batch builds its own
 * map, so the full result is the union of the maps from all futures.
 */
package kd.taxc.tctrc.common.task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tctrc.common.element.ElementCalculateService;
import kd.taxc.tctrc.common.entity.ElementDependencyElementDo;
import kd.taxc.tctrc.common.threadpools.BatchTask;

/**
 * Parses the formulas of non-bottom elements; a batch gives the dependencies keyed by element number.
 */
public class ElementExpressionParseTask extends BatchTask<DynamicObject> {
    private final Map<String, DynamicObject> elementCodeKeyMap;
    private final ElementCalculateService service;

    public ElementExpressionParseTask(List<DynamicObject> elements, Map<String, DynamicObject> elementCodeKeyMap, ElementCalculateService service) {
        super(elements);
        this.elementCodeKeyMap = elementCodeKeyMap;
        this.service = service;
    }

    @Override
    public Object call(List<DynamicObject> batch) {
        // Sized to the batch. If an element number appears twice in the batch, the later result
        // replaces the earlier one.
        Map<String, List<ElementDependencyElementDo>> result = new HashMap<>(batch.size());
        for (DynamicObject element : batch) {
            result.put(element.getString("number"), service.doGetElementDependencyElement(element, elementCodeKeyMap));
        }
        return result;
    }
}
