package kd.taxc.tctrc.common.element.factory;

/**
 * Finance tables (none listed in ElementSqlServiceFactory yet): read like any master table.
 */
public class ElementSqlServiceByFinance extends ElementSqlServiceByParentDefault {
}
