/*
 * Checks the formula evaluator, the calculation periods and date shifts, and the enum and constant
 * lookups, all as plain calls with no stored data. Formula tokens are separated by spaces, and
 * numeric results are compared after rounding to four places.
 */
package kd.taxc.tctrc.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.taxc.tctrc.common.cal.CalculateService;
import kd.taxc.tctrc.common.cal.eval.tokenizer.ParseException;
import kd.taxc.tctrc.common.constant.TaxConstant;
import kd.taxc.tctrc.common.element.RiskCalSerivce;
import kd.taxc.tctrc.common.element.TimeDeviatedEnum;
import kd.taxc.tctrc.common.enums.RiskHandleGuidanceEnum;
import kd.taxc.tctrc.common.enums.RiskResultEnum;
import kd.taxc.tctrc.common.enums.RiskResultLevelEnum;
import kd.taxc.tctrc.common.task.helper.TdmEleCheckPlanHelper;
import kd.taxc.tctrc.common.util.CalUtils;
import kd.taxc.tctrc.common.util.DateUtils;

/**
 * Formula checks, the arithmetic and period rules they rest on, and the labels and codes.
 */
public class FormulaAndLabelsTest {

    @Test
    void formulaChecks() throws Exception {
        // isDenominatorZero reports division by zero and gives false for a formula it cannot
        // parse, such as the unclosed parenthesis below; the throwing variant raises a different
        // exception for each of the two cases.
        assertTrue(RiskCalSerivce.isDenominatorZero("100 / ( 5 - 5 )"));
        assertFalse(RiskCalSerivce.isDenominatorZero("7 / 2"));
        assertFalse(RiskCalSerivce.isDenominatorZero("( 7 / 2"));
        assertThrows(ArithmeticException.class, () -> RiskCalSerivce.isDenominatorZerothrows("100 / ( 5 - 5 )"));
        assertThrows(ParseException.class, () -> RiskCalSerivce.isDenominatorZerothrows("7 * / 2"));

        // checkFormula passes when the formula parses and evaluates once its references are
        // replaced, and throws ParseException for a doubled operator or an unclosed parenthesis.
        TdmEleCheckPlanHelper.checkFormula("${a|A} + ${b|B} * 2");
        TdmEleCheckPlanHelper.checkFormula("abs( ${a|A} - ${b|B} ) / ( ${c|C} + 1 )");
        assertThrows(ParseException.class, () -> TdmEleCheckPlanHelper.checkFormula("${a|A} + * ${b|B}"));
        assertThrows(ParseException.class, () -> TdmEleCheckPlanHelper.checkFormula("( ${a|A} + ${b|B}"));
        // whole tokens are swapped: not text inside later codes or numbers already put in
        TdmEleCheckPlanHelper.checkFormula("${VAT|T01} / ( 1 + ${Rate|T13} )");
        TdmEleCheckPlanHelper.checkFormula("${A|E01} / ( ${B|E02} - 2 )");
        // Both K20 tokens take the same value, so the denominator is zero and evaluation fails,
        // not parsing.
        assertThrows(ArithmeticException.class, () -> TdmEleCheckPlanHelper.checkFormula("${A|K10} / ( ${B|K20} - ${B|K20} )"));

        // For range bounds, the infinities map to the int limits, blank text maps to zero and
        // non-numeric text maps to null, which getRangeValueString prints as "null"; a null input
        // stays null.
        assertEquals(BigDecimal.valueOf(Integer.MIN_VALUE), RiskCalSerivce.getRangeBigDecimal("-∞"));
        assertEquals(BigDecimal.valueOf(Integer.MAX_VALUE), RiskCalSerivce.getRangeBigDecimal("+∞"));
        assertEquals(BigDecimal.ZERO, RiskCalSerivce.getRangeBigDecimal(""));
        assertNull(RiskCalSerivce.getRangeBigDecimal("abc"));
        assertEquals(new BigDecimal("-12.5"), RiskCalSerivce.getRangeBigDecimal("-12.5"));
        assertEquals("2147483647", RiskCalSerivce.getRangeValueString("+∞"));
        assertEquals("null", RiskCalSerivce.getRangeValueString("abc"));
        assertNull(RiskCalSerivce.getRangeValueString(null));
    }

    @Test
    void arithmeticAndConditions() {
        // Usual precedence applies, evaluated left to right at equal precedence (10 - 4 - 3 is 3,
        // and 8 / 4 / 2 is 1), and a minus right after an operator negates the number.
        assertValue("14", "2 + 3 * 4");
        assertValue("20", "( 2 + 3 ) * 4");
        assertValue("3", "10 - 4 - 3");
        assertValue("1", "8 / 4 / 2");
        assertValue("8", "2 - 3 * -2");
        assertValue("95", "100 + -5");
        assertValue("14", "abs( 3 - 10 ) * 2");
        // Quotients carry more than four places: 1 / 3 rounds to 0.3333 and -2 / 3 to -0.6667
        // under HALF_UP.
        assertValue("0.3333", "1 / 3");
        assertValue("-0.6667", "-2 / 3");
        // Two operands with no operator between them are rejected.
        assertThrows(IllegalArgumentException.class, () -> CalculateService.calculate("2 3"));

        // Conditions accept <> and != for not-equal and = and == for equal, compare numbers by
        // value (5=5.00), and bind && tighter than ||; an empty condition is false.
        assertTrue(CalculateService.check("(1200>1000)&&(3<>4)"));
        assertTrue(CalculateService.check("(1>2)&&(1>2)||(2>1)"));
        assertFalse(CalculateService.check("(1>2)||(2<2)"));
        assertFalse(CalculateService.check("1 + 1 == 2 && 3 != 3"));
        assertTrue(CalculateService.check("(5=5.00)&&(4<=4)&&(4>=4)&&(-1<0)"));
        assertFalse(CalculateService.check(""));
    }

    private static void assertValue(String expected, String formula) {
        // compareTo ignores scale, so "14" matches 14.0000.
        BigDecimal value = CalculateService.calculate(formula).setScale(4, RoundingMode.HALF_UP);
        assertEquals(0, new BigDecimal(expected).compareTo(value), formula + " gave " + value);
    }

    @Test
    void periodsAndDateSteps() {
        // Each period type widens the range to whole periods (type 1 months, 2 quarters, 3
        // half-years, 4 years), so 2023-11-15 to 2024-02-10 becomes four whole months; a null type
        // keeps the range as given.
        assertEquals("2023-11-01~2023-11-30,2023-12-01~2023-12-31,2024-01-01~2024-01-31,2024-02-01~2024-02-29",
                periods("1", "2023-11-15", "2024-02-10"));
        assertEquals("2023-10-01~2023-12-31,2024-01-01~2024-03-31,2024-04-01~2024-06-30",
                periods("2", "2023-11-01", "2024-05-31"));
        assertEquals("2023-07-01~2023-12-31,2024-01-01~2024-06-30", periods("3", "2023-08-01", "2024-03-31"));
        assertEquals("2023-01-01~2023-12-31,2024-01-01~2024-12-31", periods("4", "2023-05-01", "2024-01-31"));
        assertEquals("2024-03-01~2024-03-31", periods(null, "2024-03-01", "2024-03-31"));
        // A period's end date is at midnight, not at the end of the day.
        Date end = CalUtils.getCalDate("2", DateUtils.stringToDate("2024-01-01"), DateUtils.stringToDate("2024-03-31")).get(0).get("enddate");
        assertEquals("2024-03-31 00:00:00.000", DateUtils.format(end, "yyyy-MM-dd HH:mm:ss.SSS"));

        Date may = DateUtils.stringToDate("2024-05-15 10:30:00");
        // The season, half-year and year bounds of 2024-05-15 10:30 drop the time, while
        // getLastDateOfDay runs to the last millisecond of the day.
        assertEquals("2024-04-01 00:00:00~2024-06-30 00:00:00", hms(DateUtils.getFirstDateOfSeason(may), DateUtils.getLastDateOfSeason(may)));
        assertEquals("2024-01-01 00:00:00~2024-06-30 00:00:00", hms(DateUtils.getFirstDateOfHalfYear(may), DateUtils.getLastDateOfHalfYear(may)));
        assertEquals("2024-01-01 00:00:00~2024-12-31 00:00:00", hms(DateUtils.getFirstDateOfYear(may), DateUtils.getLastDateOfYear(may)));
        assertEquals("2024-05-15 23:59:59.999", DateUtils.format(DateUtils.getLastDateOfDay(may), "yyyy-MM-dd HH:mm:ss.SSS"));

        // getDeviatedDate moves later with "-" and earlier with "+", by count periods of the given
        // type, and keeps the month end: 2024-01-31 shifted one quarter is 2024-04-30.
        assertEquals("2024-04-30", TimeDeviatedEnum.getDeviatedDate("2024-01-31", "-", 1, "2"));
        assertEquals("2023-05-15", TimeDeviatedEnum.getDeviatedDate("2024-05-15", "+", 1, "4"));
        assertEquals("2024-03-01", TimeDeviatedEnum.getDeviatedDate("2024-03-01", "+", 0, "1"));
        // getDeviatedDateByMonth accepts a time part, moves earlier with "-" and later with "+",
        // and clamps to the month end: 2024-03-31 one month back is 2024-02-29.
        assertEquals("2024-02-29", TimeDeviatedEnum.getDeviatedDateByMonth("2024-03-31 00:00:00", 1, "-"));
        assertEquals("2025-01-31", TimeDeviatedEnum.getDeviatedDateByMonth("2024-12-31", 1, "+"));
    }

    private static String periods(String calType, String start, String end) {
        // DateUtils.format with no pattern gives yyyy-MM-dd here, so each period prints as
        // start~end.
        return CalUtils.getCalDate(calType, DateUtils.stringToDate(start), DateUtils.stringToDate(end)).stream()
                .map((Map<String, Date> p) -> DateUtils.format(p.get("startdate")) + "~" + DateUtils.format(p.get("enddate")))
                .collect(Collectors.joining(","));
    }

    private static String hms(Date first, Date last) {
        return DateUtils.formatHMS(first) + "~" + DateUtils.formatHMS(last);
    }

    @Test
    void labelsAndCodes() {
        // Lookups differ on unknown keys: RiskResultEnum gives null for key 9 and
        // RiskHandleGuidanceEnum gives null for a null type, while RiskResultLevelEnum falls back
        // to CUSTOM_RISK for x.
        assertEquals("tctrc_risk_result_sample", RiskResultEnum.getFormIdByKey("2"));
        assertNull(RiskResultEnum.getFormIdByKey("9"));
        assertEquals("数据比对", RiskResultEnum.VERIFY.getTitle());
        assertSame(RiskResultLevelEnum.HIGH_LEVEL_RISK, RiskResultLevelEnum.getEnumByCode("1"));
        assertEquals("无风险", RiskResultLevelEnum.getEnumByCode("5").getName().loadKDString());
        assertSame(RiskResultLevelEnum.CUSTOM_RISK, RiskResultLevelEnum.getEnumByCode("x"));
        assertEquals("guideentity2", RiskHandleGuidanceEnum.getEnumByGuidanceType("3").getDocumentKey());
        assertNull(RiskHandleGuidanceEnum.getEnumByGuidanceType(null));

        // The description is built from the sign, the count and the period type; a zero count
        // gives the no-shift label whatever the type.
        assertEquals("向前偏移2个季度", TimeDeviatedEnum.getDeviatedDesc("+", 2, "2"));
        assertEquals("向后偏移1个月度", TimeDeviatedEnum.getDeviatedDesc("-", 1, "1"));
        assertEquals("不偏移", TimeDeviatedEnum.getDeviatedDesc("+", 0, "4"));
        // A shift counts as year on year when count periods add up to twelve months, which holds
        // for 4 quarters or 12 months but not for 3 quarters.
        assertTrue(TimeDeviatedEnum.checkIsYearOnYear("2", 4));
        assertTrue(TimeDeviatedEnum.checkIsYearOnYear("1", 12));
        assertFalse(TimeDeviatedEnum.checkIsYearOnYear("2", 3));

        assertEquals("一般纳税人", TaxConstant.getTaxTypeCardMap().get(TaxConstant.TAXPAYER_TYPE_YBNSR));
        assertEquals("按期汇总", TaxConstant.getTaxTypeCardMap().get(TaxConstant.LEVY_TYPE_AQHZ));
        assertEquals("整季度", TaxConstant.getTaxLimitNameMap().get(TaxConstant.TAX_LIMIT_SEASON));
        assertEquals("城市维护建设税", TaxConstant.getCswhjssName());
    }
}
