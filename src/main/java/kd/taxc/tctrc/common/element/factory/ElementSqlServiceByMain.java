package kd.taxc.tctrc.common.element.factory;

/**
 * Main tables (tcvat_nsrxx, tdm_finance_main): read like any master table.
 */
public class ElementSqlServiceByMain extends ElementSqlServiceByParentDefault {
}
