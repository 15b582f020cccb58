package kd.taxc.tctrc.common.element.factory;

/**
 * VAT summary tables: read like any master table.
 */
public class ElementSqlServiceBySummary extends ElementSqlServiceByParentDefault {
}
