package kd.bos.form.field.events;

/**
 * Stand-in for the host platform's event raised before an F7 (base data) selection list opens.
 * It carries the show parameter of the form about to open; a listener may change it (for
 * example add list filters). The parameter is held as Object: for a list it is a
 * kd.bos.list.ListShowParameter.
 */
public class BeforeF7SelectEvent {

    private final Object formShowParameter;

    public BeforeF7SelectEvent(Object formShowParameter) {
        this.formShowParameter = formShowParameter;
    }

    public Object getFormShowParameter() {
        return formShowParameter;
    }
}
