package kd.taxc.tctrc.common.task;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tctrc.common.element.ElementCalculateService;
import kd.taxc.tctrc.common.entity.ElementCalculateDo;
import kd.taxc.tctrc.common.threadpools.BatchTask;

/**
 * Calculates elements; with a data source map they are bottom elements fetched from their sources,
 * without it formula elements. A batch gives its ElementCalculateDo list with the results set.
 */
public class ElementCalculateTask extends BatchTask<ElementCalculateDo> {
    private final Map<String, List<DynamicObject>> datasourceMap;
    private final ElementCalculateService service;

    public ElementCalculateTask(List<ElementCalculateDo> params, Map<String, List<DynamicObject>> datasourceMap, ElementCalculateService service) {
        super(params);
        this.datasourceMap = datasourceMap;
        this.service = service;
    }

    @Override
    public Object call(List<ElementCalculateDo> batch) {
        for (ElementCalculateDo param : batch) {
            param.setElementCalculateResult(datasourceMap != null ? service.doCalculateBottomElement(param, datasourceMap) : service.doCalculateElement(param));
        }
        return batch;
    }
}
