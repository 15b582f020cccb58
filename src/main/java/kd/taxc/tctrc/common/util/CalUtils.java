package kd.taxc.tctrc.common.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.taxc.tctrc.common.element.TimeDeviatedEnum;

public class CalUtils {

    /**
     * Splits start..end into the whole periods of the cycle (TimeDeviatedEnum type: "1" month,
     * "2" quarter, "3" half year, "4" year; any other type, null included, is month). Each map
     * holds "startdate" (first day, 00:00) and "enddate" (last day, 00:00). The first period is
     * the one holding start, so there is always at least one.
     */
    public static List<Map<String, Date>> getCalDate(String calType, Date start, Date end) {
        TimeDeviatedEnum cycle = TimeDeviatedEnum.getEnumByDeviatedType(calType);
        int months = cycle == null ? 1 : cycle.getDeviatedCount();
        Date periodStart = DateUtils.getFirstDateOfMonth(start);
        periodStart = DateUtils.addMonth(periodStart, -(month(periodStart) % months));
        List<Map<String, Date>> periods = new ArrayList<>();
        do {
            Date next = DateUtils.addMonth(periodStart, months);
            Map<String, Date> period = new HashMap<>(2);
            period.put("startdate", periodStart);
            period.put("enddate", DateUtils.getLastDateOfMonth(DateUtils.addMonth(next, -1)));
            periods.add(period);
            periodStart = next;
        } while (!periodStart.after(end));
        return periods;
    }

    private static int month(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.MONTH);
    }
}
