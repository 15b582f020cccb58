package kd.taxc.tctrc.common.entity;

/**
 * One queued element calculation of TdmEleCalDailogHelper: an org, an element number and one period
 * of the element's cycle, dates as "yyyy-MM-dd" text.
 */
public class ElementResultDo {
    private final String orgId;
    private final String number;
    private final String originalStartDate;
    private final String startDate;
    private final String endDate;
    private final String calType;

    public ElementResultDo(String orgId, String number, String originalStartDate, String startDate, String endDate, String calType) {
        this.orgId = orgId;
        this.number = number;
        this.originalStartDate = originalStartDate;
        this.startDate = startDate;
        this.endDate = endDate;
        this.calType = calType;
    }

    public String getOrgId() {
        return orgId;
    }

    public String getNumber() {
        return number;
    }

    public String getOriginalStartDate() {
        return originalStartDate;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getCalType() {
        return calType;
    }
}
