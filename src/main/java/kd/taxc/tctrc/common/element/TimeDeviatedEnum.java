/*
 * Defines the four period units (month, quarter, half-year and year) used to shift element and
 * variable dates. Each unit carries a type code, a length in months, a count of units per year and
 * a combo size. The static helpers look a unit up by code or length, turn a direction, count and
 * code into a signed month count, apply it to a formatted date string through DateUtils, and build
 * localized descriptions. Depending on the helper, an unmatched code yields null, 0, an empty
 * string or the month type.
 */
package kd.taxc.tctrc.common.element;

import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.taxc.tctrc.common.enums.MultiLangEnumBridge;
import kd.taxc.tctrc.common.util.DateUtils;

public enum TimeDeviatedEnum {

    /**
     * 按月增加偏移
     */
    TIME_DEVIATION_MONTH("1", new MultiLangEnumBridge("月度", "TimeDeviatedEnum_0","taxc-tctrc-common"),1,13,12),

    /**
     * 按季度增加偏移
     */
    TIME_DEVIATION_SEASON("2",new MultiLangEnumBridge("季度", "TimeDeviatedEnum_1","taxc-tctrc-common"), 3,5,4),

    /**
     * 按半年度增加偏移
     */
    TIME_DEVIATION_HALF_YEAR("3", new MultiLangEnumBridge("半年度", "TimeDeviatedEnum_2","taxc-tctrc-common"),6,3,2),

    /**
     * 按年增加偏移
     */
    TIME_DEVIATION_YEAR("4",new MultiLangEnumBridge("年度", "TimeDeviatedEnum_3","taxc-tctrc-common"), 12,2,1);

    /**
     * 偏移类型 1：月 2：季度 3：半年度 4：年
     */
    private String deviatedType;
    /**
     * 偏移类型对应的数量  月度：1个月,3季度,6半年,12年度
     */
    private Integer deviatedCount;

    /**
     * 同比的月份数
     */
    private Integer yearOnyear;

    /**
     * 用于获取下拉框 列表的数量,范围全包含 如：月 到 年  0-12  共13个值
     */
    private Integer comboValCount;
    
    private MultiLangEnumBridge bridge = null;

    public Integer getDeviatedCount() {
        return deviatedCount;
    }

    public String getDeviatedType() {
        return deviatedType;
    }

    public Integer getComboValCount() {
        return comboValCount;
    }

    TimeDeviatedEnum(String deviatedType,MultiLangEnumBridge bridge, Integer deviatedCount,Integer comboValCount,Integer yearOnyear) {
        this.bridge = bridge;
        this.deviatedType = deviatedType;
        this.deviatedCount = deviatedCount;
        this.comboValCount = comboValCount;
        this.yearOnyear = yearOnyear;
    }
    
    public String getDeviatedTypeMsg() {
		return bridge.loadKDString();
	}
    /**
     * 校验是否通过同比标签增加偏移值,
     * @param deviatedType 基准偏移类型,如：季度 半年度 年度
     * @param deviatedCount 偏移类型数量,3,6,12
     */
    public static boolean checkIsYearOnYear(String deviatedType, Integer deviatedCount){
        //同比的月份数
        for (TimeDeviatedEnum value : TimeDeviatedEnum.values()) {
            //如果基准偏移类型一致且选取的数量一致,则说明是同比的
            if(value.getDeviatedType().equals(deviatedType) && value.getYearOnyear().equals(deviatedCount)){
                // A match means the chosen count of units spans exactly one year, for example code
                // "2" with 4 quarters; a null code or count never matches.
                return true;
            }
        }
        return false;
    }

    /**
     * 获取偏移描述
     * @param deviatedDirection +、-
     * @param deviatedCount 偏移的个数
     * @param deviatedType 偏移的基准  月 季度  半年  年
     */
    public static String getDeviatedDesc(String deviatedDirection,Integer deviatedCount,String deviatedType){
        String deviatedDesc = "";
        // A zero count short-circuits to the "no shift" text. Otherwise the direction text comes
        // first and any direction other than "+" is treated as backward; the unit name follows,
        // and an unknown code adds nothing.
        if(deviatedCount == 0){
            return ResManager.loadKDString("不偏移","TimeDeviatedEnum_4", "taxc-tctrc-common");
        }
        if("+".equals(deviatedDirection)){
            deviatedDesc += String.format(ResManager.loadKDString("向前偏移%s个","TimeDeviatedEnum_5", "taxc-tctrc-common"),deviatedCount);
        }else {
            deviatedDesc += String.format(ResManager.loadKDString("向后偏移%s个","TimeDeviatedEnum_7", "taxc-tctrc-common"),deviatedCount);
        }
        deviatedDesc += getMsgByDeviatedType(deviatedType);
        return deviatedDesc;
    }
    /**
     * 根据偏移类型获取偏移类型名称
     * @param deviatedType 偏移类型 1：月 2：季度 3：半年度 4：年从枚举类里寻找
     */
    public static String getMsgByDeviatedType(String deviatedType){
        for ( TimeDeviatedEnum value : TimeDeviatedEnum.values()) {
            if (value.getDeviatedType().equals(deviatedType)) {
                return value.getDeviatedTypeMsg();
            }
        }
        return "";
    }
    
    public static TimeDeviatedEnum getEnumByDeviatedType(String deviatedType){
        for ( TimeDeviatedEnum deviatedEnum : TimeDeviatedEnum.values()) {
            if (deviatedEnum.getDeviatedType().equals(deviatedType)) {
                return deviatedEnum;
            }
        }
        // Unknown or null codes return null, which RiskElementSqlService treats as a zero-month
        // shift.
        return null;
    }

    /**
     * 根据偏移个数获取偏移类型 在枚举类里查找
     * @param deviatedCount 基准偏移类型数量
     * @return 返回枚举类中对应的原始Code
     */
    public static String getDeviatedTypeByDeviatedCount(Integer deviatedCount){
        for (TimeDeviatedEnum deviatedEnum: TimeDeviatedEnum.values()) {
            if (deviatedEnum.getDeviatedCount().equals(deviatedCount)) {
                return deviatedEnum.getDeviatedType();
            }
        }
        // A length that matches no unit falls back to the month code "1".
        return TIME_DEVIATION_MONTH.getDeviatedType();
    }

    /**
     * 获取指定年月，通过传入基准偏移值(按月 季度 等)和偏移个数获取要偏移的月份
     * @param deviatedDirection "+"则表示向前偏移，"-"则表示向后偏移
     * @param timeDeviatedCount 获取偏移的数量
     * @param deviatedType 获取的偏移类型 1：月   2 ：季度   3：半年度   4：年
     * @return 偏移的月份
     */
    public static Integer getDeviatedMonth(String deviatedDirection,int timeDeviatedCount,String deviatedType){
        // The sign is -1 for every direction except "-", so "+" yields negative months and "-"
        // positive ones. Example: ("+", 2, "2") gives 2 × -1 × 3 = -6; an unknown code gives 0.
        int deviatedSign = -1;
        if("-".equals(deviatedDirection)){
            deviatedSign = 1;
        }
        for (TimeDeviatedEnum deviatedEnum: TimeDeviatedEnum.values()) {
            if (deviatedEnum.getDeviatedType().equals(deviatedType)) {
                return timeDeviatedCount * deviatedSign * deviatedEnum.getDeviatedCount();
            }
        }
        return 0;
    }


    /**
     * 获取指定开始日期偏移后的日期
     * @param dateStr 日期字符串
     * @param deviatedDirection 调整的方向  +，-
     * @param timeDeviatedCount 调整的数量
     * @param deviatedType 时间数量基准类型 月 季度 半年 年 找枚举类寻找
     */
    public static String getDeviatedDate(String dateStr,String deviatedDirection,Integer timeDeviatedCount,String deviatedType){
        Integer deviatedMonth = getDeviatedMonth(deviatedDirection,timeDeviatedCount,deviatedType);
        // A zero shift returns the input string as given, without parsing or reformatting it.
        if(deviatedMonth == 0){
            return dateStr;
        }
        Date date = DateUtils.stringToDate(dateStr);
        Date realDate = DateUtils.addMonth(date,deviatedMonth);
        return DateUtils.format(realDate);
    }

    /**
     * 获取指定开始日期偏移几个月后的日期
     * @param dateStr 日期字符串
     * @param deviatedMonth 偏移的月数
     * @param deviatedDirection 偏移的方向 +，-
     */
    public static String getDeviatedDateByMonth(String dateStr,Integer deviatedMonth,String deviatedDirection){
        if(deviatedMonth == 0){
            return dateStr;
        }
        Date date = DateUtils.stringToDate(dateStr);
        // The signed month count is built by putting the direction in front of the number, so "-"
        // with 3 gives -3 and "+" with 3 gives 3, the opposite sense to getDeviatedMonth. A zero
        // count returns the input unchanged.
        Date realDate = DateUtils.addMonth(date,Integer.parseInt(deviatedDirection + deviatedMonth));
        return DateUtils.format(realDate);
    }

    public Integer getYearOnyear() {
        return yearOnyear;
    }
}
