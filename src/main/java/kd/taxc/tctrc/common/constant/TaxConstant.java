/*
 * Tax code values and their localized display names: enable flags, qualification types, tax
 * categories, levy methods, filing periods, taxpayer types and payment-limit periods. Two static
 * maps are filled once in static blocks when the class initializes. Each map turns a code into
 * text loaded through ResManager, and getters hand out these maps. Separate static methods load
 * the names of single surcharges and property taxes each time they are called.
 */
package kd.taxc.tctrc.common.constant;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

public class TaxConstant {

	public static final String ENABLE = "1";
	public static final String DISABLE = "0";
	//纳税评估
	public static final String APITUDE_TYPE_SOFTWARE = "1";//软件企业
	public static final String APITUDE_TYPE_SERVICE = "2";//服务外包
	public static final String APITUDE_TYPE_AREA = "3";//留抵退税
	public static final String APITUDE_TYPE_TEC = "4";//研发费用加计扣除
	public static final String APITUDE_TYPE_OTHER = "5";//其他

	/**** 税种 start******/
	public static final String TAX_CATEGORY_ZZS = "zzs";				//增值税
	public static final String TAX_CATEGORY_QYSDS = "qysds";			//企业所得税
	public static final String TAX_CATEGORY_QYSDSJB = "qysdsjb";		//企业所得税（居民）
	public static final String TAX_CATEGORY_QYSDSNB = "qysdsnb";			//企业所得税（年报）
	public static final String TAX_CATEGORY_YHS = "yhs";				//印花税
	public static final String TAX_CATEGORY_XFS = "xfs";				//消费税
	public static final String TAX_CATEGORY_HBS = "hbs";				//环保税
	public static final String TAX_CATEGORY_TCWAT = "tcwat";			//废水排污费
	public static final String TAX_CATEGORY_CCXWS = "ccxws";			//车辆购置稅
	public static final String TAX_CATEGORY_FCSCZTDSYS = "fcscztdsys";	//房产税城镇土地使用税
	public static final String TAX_CATEGORY_FCS = "fcs";				//房产税
	public static final String TAX_CATEGORY_tdsys = "tdsys";			//城镇土地使用税
	public static final String TAX_CATEGORY_FJS = "fjsf";			    //附加税费
	public static final String TAX_CATEGORY_FJS_CITY = "cswhjss";		//城建税
	public static final String TAX_CATEGORY_FJS_EDU = "jyffj";		    //教育费附加
	public static final String TAX_CATEGORY_FJS_LOCAL_EDU = "dfjyffj";  //地方教育费附加
	public static final String TAX_CATEGORY_HJBHS = "hjbhs";            //环境保护税
	public static final String TAX_CATEGORY_SZYS = "szys";              //水资源税
	/**
	 * Although they sit in the tax category block, LEVY_TYPE_CZZS and LEVY_TYPE_HDZS are keys of
	 * TAXTYPE_CARD_MAP below, together with taxpayer types and filing periods.
	 */
	public static final String LEVY_TYPE_CZZS="czzs";                   //查账征收
	public static final String LEVY_TYPE_HDZS="hdzs";                   //核定征收
	/******税种 end*********/

	//征收方式
	public static final String LEVY_TYPE_AQHZ="aqhz";                   //按期汇总



	/*****申报期限********/
	public static final String TAX_DEADLINE_AYSB = "aysb";               //按月申报
	public static final String TAX_DEADLINE_AJSB = "ajsb";               //按季申报
	public static final String TAX_DEADLINE_ACSB = "acsb";               //按次申报

	/**
	 * Taxpayer types, filing periods and levy types all share TAXTYPE_CARD_MAP. Their code strings
	 * must stay distinct, or a later put replaces an earlier name.
	 */
	public static final String TAXPAYER_TYPE_YBNSR = "ybnsr";               //一般纳税人
	public static final String TAXPAYER_TYPE_XGMNSR = "xgmnsr";               //小规模纳税人

	/*****申报期限*******/

	/*****自然人税基归集方式维护中的页面缓存********/
	public static final String FIELD_TAX_TYPE = "taxtype";


	/**
	 * Key for caching a default org in the page cache. The value is the same as the constant's
	 * name.
	 */
	public static final String CACHE_DEFAULT_ORG = "CACHE_DEFAULT_ORG";

	/*****缴款限缴方式********/
	public static final String TAX_LIMIT_YEAR = "year";               //整年
	public static final String TAX_LIMIT_HALF_YEAR = "halfyear";      //整半年度
	public static final String TAX_LIMIT_SEASON = "season";          //整季度
	public static final String TAX_LIMIT_MONTH = "month";             //整月

	/**
	 * Orders the payment-limit codes from the shortest period to the longest (month, season, half
	 * year, year), not in declaration order. Lists.newArrayList gives a mutable list that all
	 * callers share.
	 */
	public static final List<String> TAX_LIMITS = Lists.newArrayList(TAX_LIMIT_MONTH,TAX_LIMIT_SEASON,TAX_LIMIT_HALF_YEAR,TAX_LIMIT_YEAR);
	/******缴款限缴方式*******/

	/******附加税费*****/
	public static String getCswhjssName() {
		// Each name getter calls ResManager.loadKDString with the Chinese source text, a resource
		// key and the taxc-tctrc-common project. The text is loaded on every call, not cached.
		return ResManager.loadKDString("城市维护建设税","TaxConstant_12", "taxc-tctrc-common", new Object[0]);
	}
	public static String getJyffjName() {
		return ResManager.loadKDString("教育费附加","TaxConstant_13", "taxc-tctrc-common", new Object[0]);
	}
	public static String getDfjyffjName() {
		return ResManager.loadKDString("地方教育费附加","TaxConstant_14", "taxc-tctrc-common", new Object[0]);
	}
	/**
	 * Property tax name. getCztdsysName below gives the town land use tax name, the other tax in
	 * the combined fcscztdsys category.
	 */
	public static String getFcsName() {
		return ResManager.loadKDString("房产税","TaxConstant_15", "taxc-tctrc-common", new Object[0]);
	}
	public static String getCztdsysName() {
		return ResManager.loadKDString("城镇土地使用税","TaxConstant_16", "taxc-tctrc-common", new Object[0]);
	}
	/*****附加税费********/


	/**
	 * 纳税人类型mapping cardkey
	 */
	private static final Map<String,String> TAXTYPE_CARD_MAP = new HashMap<>();
	static {
		// The eight texts are loaded once, when the class initializes, and are not reloaded for
		// each lookup. A code with no entry, such as a tax category, gets null from get.
		TAXTYPE_CARD_MAP.put(TAXPAYER_TYPE_YBNSR, ResManager.loadKDString("一般纳税人","TaxConstant_0", "taxc-tctrc-common", new Object[0]));
		TAXTYPE_CARD_MAP.put(TAXPAYER_TYPE_XGMNSR, ResManager.loadKDString("小规模纳税人","TaxConstant_1", "taxc-tctrc-common", new Object[0]));
		TAXTYPE_CARD_MAP.put(TAX_DEADLINE_AYSB, ResManager.loadKDString("按月申报","TaxConstant_2", "taxc-tctrc-common", new Object[0]));
		TAXTYPE_CARD_MAP.put(TAX_DEADLINE_AJSB, ResManager.loadKDString("按季申报","TaxConstant_3", "taxc-tctrc-common", new Object[0]));
		TAXTYPE_CARD_MAP.put(TAX_DEADLINE_ACSB, ResManager.loadKDString("按次申报","TaxConstant_4", "taxc-tctrc-common", new Object[0]));
		TAXTYPE_CARD_MAP.put(LEVY_TYPE_CZZS, ResManager.loadKDString("查账征收","TaxConstant_5", "taxc-tctrc-common", new Object[0]));
		TAXTYPE_CARD_MAP.put(LEVY_TYPE_HDZS, ResManager.loadKDString("核定征收","TaxConstant_6", "taxc-tctrc-common", new Object[0]));
		TAXTYPE_CARD_MAP.put(LEVY_TYPE_AQHZ, ResManager.loadKDString("按期汇总","TaxConstant_7", "taxc-tctrc-common", new Object[0]));
	}

	/**
	 * 缴款限缴方式mapping name
	 */
	private static final Map<String,String> TAXLIMIT_NAME_MAP = new HashMap<>();
	static {
		// The keys are the four TAX_LIMIT codes, the same ones listed in TAX_LIMITS, so every
		// entry of that list has a name here.
		TAXLIMIT_NAME_MAP.put(TAX_LIMIT_YEAR, ResManager.loadKDString("整年","TaxConstant_8", "taxc-tctrc-common", new Object[0]));
		TAXLIMIT_NAME_MAP.put(TAX_LIMIT_HALF_YEAR, ResManager.loadKDString("整半年度","TaxConstant_9", "taxc-tctrc-common", new Object[0]));
		TAXLIMIT_NAME_MAP.put(TAX_LIMIT_SEASON, ResManager.loadKDString("整季度","TaxConstant_10", "taxc-tctrc-common", new Object[0]));
		TAXLIMIT_NAME_MAP.put(TAX_LIMIT_MONTH, ResManager.loadKDString("整月","TaxConstant_11", "taxc-tctrc-common", new Object[0]));
	}

	/**
	 * Returns the shared static map itself. A caller's put or remove therefore changes it for
	 * every later caller.
	 */
	public static Map<String,String> getTaxTypeCardMap() {
		return TAXTYPE_CARD_MAP;
	}
	/**
	 * Like getTaxTypeCardMap, returns the shared map instance, not a copy.
	 */
	public static Map<String,String> getTaxLimitNameMap() {
		return TAXLIMIT_NAME_MAP;
	}

}
