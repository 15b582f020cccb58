package kd.taxc.tctrc.common.element;

/**
 * The element referred to by a data-comparison condition; id is the tdm_element_group id as text.
 */
public class Element {

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
