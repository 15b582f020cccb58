package kd.taxc.tctrc.common.task.helper;

/**
 * A mutable flag shared through the recursion of EleCheckPlanHelper.createTree.
 */
public class ErrorFlag {

    private boolean error;

    public ErrorFlag(boolean error) {
        this.error = error;
    }

    public boolean isError() {
        return error;
    }

    public void setError(Boolean error) {
        this.error = error;
    }
}
