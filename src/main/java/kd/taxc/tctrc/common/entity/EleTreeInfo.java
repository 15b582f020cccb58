package kd.taxc.tctrc.common.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * One enabled element in the element tree: the elements its formula uses (children) and the
 * formula elements that use it (parents). A formula element without parents is a top element.
 */
public class EleTreeInfo {

    private final String code;
    private final boolean bottom;
    private final List<String> childCodes = new ArrayList<>();
    private final List<String> parentCodes = new ArrayList<>();

    public EleTreeInfo(String code, boolean bottom) {
        this.code = code;
        this.bottom = bottom;
    }

    public String getCode() {
        return code;
    }

    public boolean isBottom() {
        return bottom;
    }

    public List<String> getChildCodes() {
        return childCodes;
    }

    public List<String> getParentCodes() {
        return parentCodes;
    }
}
