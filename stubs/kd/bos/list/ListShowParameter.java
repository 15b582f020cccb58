package kd.bos.list;

/**
 * Stand-in for the host platform's show parameter of a list form: it holds the filter
 * parameter whose filters the opened list applies.
 */
public class ListShowParameter {

    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }
}
