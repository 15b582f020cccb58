/*
 * Chooses the element query strategy for a source table from whether it is a child table and from
 * its lowercased name. Each call returns a new instance.
 */
package kd.taxc.tctrc.common.element.factory;

import java.util.HashSet;
import java.util.Set;

public class ElementSqlServiceFactory {

    /**
     * Names are matched after lowercasing the given name, so entries in these sets must be stored
     * in lower case.
     */
    private final static Set<String> serviceByMainList = new HashSet<String>(){{
       add("tcvat_nsrxx");
       add("tdm_finance_main");
    }};
    private final static Set<String> serviceBySummaryList = new HashSet<String>(){{
        add("tcvat_account_summary");
        add("tcvat_deduction_summary");
        add("tcvat_diffdeduct_temp");
        add("tcvat_roll_out_summary");
        add("tcvat_income_add_temp");
    }};
    /**
     * This set has no entries, so its checks in factory never match and the lookup moves on to the
     * next check.
     */
    private final static Set<String> serviceByFinance= new HashSet<String>(){};

    private final static Set<String> serviceCustomDataSourceHelper = new HashSet<String>() {
        {
            add("tpo_declare_main_tsd");
            add("tpo_declare_main_tsc");
            add("itp_proviston_taxes");
            add("gl_balance");
            add("tdm_balance_new");
        }
    };

    public static ElementSqlService factory(boolean ischild, String name) {
        // For parent tables, main-info names get ByMain, summary names get BySummary, and any
        // other name gets the parent default.
        if (!ischild) {
            if(serviceByMainList.contains(name.toLowerCase())){
                return new ElementSqlServiceByMain();
            }else if(serviceBySummaryList.contains(name.toLowerCase())){
                return new ElementSqlServiceBySummary();
            }else if(serviceByFinance.contains(name.toLowerCase())){
                return new ElementSqlServiceByFinance();
            }
            return new ElementSqlServiceByParentDefault();
        }
        // For child tables, custom data source names such as gl_balance get ByMultiData and all
        // others get the sub default. A null name throws on toLowerCase.
        if(serviceByFinance.contains(name.toLowerCase())){
            return new ElementSqlServiceByFinance();
        } else if(serviceCustomDataSourceHelper.contains(name.toLowerCase())){
            return new ElementSqlServiceByMultiData();
        }
        return new ElementSqlServiceBySubDefault();

    }
}
