// Stand-in for the host platform's ProgressBar control: keeps the percentage last set.
package kd.bos.form.control;

public class ProgressBar {
    private int percent;

    public ProgressBar() {
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public int getPercent() {
        return percent;
    }
}
