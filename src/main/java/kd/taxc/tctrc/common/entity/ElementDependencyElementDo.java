/*
 * Records one element that a formula depends on, with its id, its code and the start and end
 * positions where that reference is replaced in the formula.
 */
package kd.taxc.tctrc.common.entity;

public class ElementDependencyElementDo {
    private Long elementId;
    // 公式中依赖的元素
    private String elementCode;
    // 在公式中做替换的开始位置
    private Integer startIndex;
    // 在公式中做替换的结束位置
    private Integer endIndex;

    /**
     * The positions are stored as given; nothing checks that startIndex is before endIndex or that
     * both fall within the formula.
     */
    public ElementDependencyElementDo(Long elementId, String elementCode, Integer startIndex, Integer endIndex) {
        this.elementId = elementId;
        this.elementCode = elementCode;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    public String getElementCode() {
        return elementCode;
    }

    public void setElementCode(String elementCode) {
        this.elementCode = elementCode;
    }

    public Integer getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(Integer startIndex) {
        this.startIndex = startIndex;
    }

    public Integer getEndIndex() {
        return endIndex;
    }

    public void setEndIndex(Integer endIndex) {
        this.endIndex = endIndex;
    }

    public Long getElementId() {
        return elementId;
    }

    public void setElementId(Long elementId) {
        this.elementId = elementId;
    }
}
