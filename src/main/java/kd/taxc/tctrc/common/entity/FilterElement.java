package kd.taxc.tctrc.common.entity;

import kd.taxc.tctrc.common.element.Element;

/**
 * One condition of a data-comparison risk entry (entryentity.json_tag is a JSON array of these):
 * bracketLeft, element, condition (a comparison such as ">"), the contrast (contrasType "element"
 * or "input", see ContrastTypeEnum), bracketRight and operator ("&" or "|", written twice when the
 * conditions are joined).
 */
public class FilterElement {

    private String bracketLeft;
    private Element element;
    private String condition;
    private String contrasType;
    private ContrastValue contrastValue;
    private String bracketRight;
    private String operator;

    public String getBracketLeft() {
        return bracketLeft;
    }

    public void setBracketLeft(String bracketLeft) {
        this.bracketLeft = bracketLeft;
    }

    public Element getElement() {
        return element;
    }

    public void setElement(Element element) {
        this.element = element;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public String getContrasType() {
        return contrasType;
    }

    public void setContrasType(String contrasType) {
        this.contrasType = contrasType;
    }

    public ContrastValue getContrastValue() {
        return contrastValue;
    }

    public void setContrastValue(ContrastValue contrastValue) {
        this.contrastValue = contrastValue;
    }

    public String getBracketRight() {
        return bracketRight;
    }

    public void setBracketRight(String bracketRight) {
        this.bracketRight = bracketRight;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    /**
     * The right side of a condition: another element, or a constant typed in (input).
     */
    public static class ContrastValue {

        private Element element;
        private String input;

        public Element getElement() {
            return element;
        }

        public void setElement(Element element) {
            this.element = element;
        }

        public String getInput() {
            return input;
        }

        public void setInput(String input) {
            this.input = input;
        }
    }
}
