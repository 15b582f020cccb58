/*
 * Evaluates a sampling-type risk rule (risktype "2") for one result id and returns its outcome as
 * a map of strings. calVerify first deletes earlier tctrc_result_records for the result id and
 * then loads the rule rows by code. For each rule entry it runs the entry's formula through
 * ElementSqlService, builds one record from the matched field values, and folds the per-entry hits
 * into a single risk flag. getfieldname decides which query columns are copied into a record, and
 * calVariableInSuggestion fills the variables in the suggestion text. A risklevel of "5" with
 * blank details means no risk.
 */
package kd.taxc.tctrc.common.element.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tctrc.common.element.ElementSqlService;
import kd.taxc.tctrc.common.element.IRiskCalService;
import kd.taxc.tctrc.common.element.VariableService;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;
import kd.taxc.tctrc.common.util.StringUtil;

public class SamplingService implements IRiskCalService {
    /**
     * When the rule exists, returns resultid, risklevel, riskscore, json (the level label),
     * riskdesc, result, recordValueList, filterFieldValueList and recordList; otherwise only
     * risklevel, riskscore, riskdesc and json are set. resultid must parse as a long, or the
     * delete throws before anything else runs.
     */
    @Override
    public Map<String, String> calVerify(Map<String, DynamicObject> eleCode2InfoMap, String resultid, String orgid, String riskCode, String originalStartDate,  String startDate, String endDate) {
        //删除风险验证记录
        DeleteServiceHelper.delete("tctrc_result_records", new QFilter[]{new QFilter("resultid", "=", Long.parseLong(resultid))});
        HashMap<String, String> map = new HashMap<>();

        QFilter number = new QFilter("number", "=", riskCode);
        QFilter risktype = new QFilter("risktype", "=", "2");
        // The query flattens the header with both entry collections, so header fields repeat on
        // every row; each row is handled below as one check entry, and header values are read from
        // row 0.
        DynamicObjectCollection riskEntryList = QueryServiceHelper.query("tctrc_risk_sampling", "risklevel,variableids,caltype,suggestion,entryentity.exist as exist,entryentity.title as title, entryentity.tableid as tableid,entryentity.text as text,entryentity.fieldid as fieldid, entryentity.json_tag as json, risklevelentryentity.rlevel as rlevel,risklevelentryentity.riskscore as riskscore", new QFilter[]{number, risktype});

        List<String> recordValueList = new ArrayList<>();

        if(riskEntryList.size() > 0) {
            // Null until the first entry is evaluated; after that it changes only while it is
            // still true, so it ends as the AND of all entry outcomes.
            Boolean isRisk = null;
            map.put("resultid",resultid);
            String risklevel = riskEntryList.get(0).getString("risklevel");
            String riskscore =  riskEntryList.get(0).getString("riskscore");
            String caltype =  riskEntryList.get(0).getString("caltype");

            map.put("risklevel",risklevel);
            map.put("riskscore",riskscore);

            // Level "1" maps to the high label, "2" to medium, and any other value to low; the
            // label is returned under the json key.
            String risklevelDes = risklevel.equalsIgnoreCase("1") ? ResManager.loadKDString("高风险","SamplingService_0","taxc-tctrc-common",new Object[0]) : (risklevel.equalsIgnoreCase("2") ? ResManager.loadKDString("中风险","SamplingService_1","taxc-tctrc-common",new Object[0]) : ResManager.loadKDString("低风险","SamplingService_2","taxc-tctrc-common",new Object[0]));
            map.put("json",risklevelDes);

            String suggestion = riskEntryList.get(0).getString("suggestion");
            map.put("riskdesc",calVariableInSuggestion(eleCode2InfoMap, orgid, originalStartDate, startDate, endDate, riskEntryList, suggestion,caltype));

            //保存验证记录
            List<DynamicObject> recordList=new ArrayList<>();

            // Shared across all entries, so the values from every entry's query end up in one
            // comma-joined list.
            List<String> filterFieldValueList =new ArrayList<>();
            for(DynamicObject riskEntry : riskEntryList){
                List<String> filterFieldNameList = ElementSqlService.getFilterFieldNameList(riskEntry.getString("json"));

                String exist = riskEntry.getString("exist");
                // A blank exist is evaluated as "1" (must exist), but the record below still
                // stores the entry's raw value.
                if (StringUtils.isEmpty(exist)) {
                    exist = "1";
                }

                DynamicObject record = BusinessDataServiceHelper.newDynamicObject("tctrc_result_records");
                record.set("resultid",resultid);
                record.set("exist",riskEntry.get("exist"));
                record.set("title",riskEntry.getString("title"));
                record.set("text",riskEntry.getString("text"));
                record.set("json_tag",riskEntry.getString("json"));
                record.set("fieldid",riskEntry.getString("fieldid"));
                record.set("tableid",riskEntry.get("tableid"));

                // Runs the entry's formula for the org and period; whether any rows come back
                // decides if this entry hit.
                DynamicObjectCollection rows = ElementSqlService.querySql(riskEntry.getString("json"), orgid, originalStartDate, startDate, endDate);
                //验证公式是否有结果
                if (EmptyCheckUtils.isNotEmpty(rows)){
                    DynamicObjectCollection recordEntryList = record.getDynamicObjectCollection("entryentity");
                    String fieldid = riskEntry.getString("fieldid");
                    // fieldid is a comma-separated list of datasource entry ids, for example
                    // "101,102" becomes [101, 102]; each part must parse as a long.
                    QFilter filter = new QFilter("entryentity.id", "in", Arrays.stream(fieldid.split(",")).map(v -> Long.parseLong(v)).collect(Collectors.toList()));
                    DynamicObjectCollection collection = QueryServiceHelper.query("tctb_custom_datasource", "id,name,subname,ischild,entryentity.id,entryentity.fieldsubname,entryentity.fieldname,entryentity.orgstate,entryentity.datastate", new QFilter[]{filter});
                    List<String> fieldname = getfieldname(collection);
                    // Adding id lets the id column be copied as a record line too, alongside the
                    // index taken from it.
                    fieldname.add("id");

                    String filterFieldValue="";
                    // The column set is taken from the first row and applied to every row.
                    DataEntityPropertyCollection properties = rows.get(0).getDataEntityType().getProperties();
                    for (DynamicObject object : rows) {
                        for (IDataEntityProperty property : properties) {
                            String propertyName = property.getName();

                            // Filter-field values are collected before the column check below, so
                            // they are gathered even for columns that are not in fieldname.
                            for(String filterFieldName:filterFieldNameList){
                                if(propertyName.equals(filterFieldName)){
                                    filterFieldValue =object.getString(propertyName);
                                    filterFieldValueList.add(filterFieldValue);
                                }
                            }

                            if(!fieldname.contains(propertyName)){
                                continue;
                            }
                            // Adds one record line per row and selected column, so two rows with
                            // three selected columns give six lines, each keyed by column name and
                            // indexed by the row's id.
                            DynamicObject resultObj  = recordEntryList.addNew();
                            resultObj.set("index", object.get("id"));
                            resultObj.set("key", propertyName);
                            resultObj.set("value", object.get(propertyName));
                            recordValueList.add(String.valueOf(object.get(propertyName)));
                        }
                    }
                }

                boolean currentBiDuiFormulaResultBoolean = EmptyCheckUtils.isNotEmpty(rows);

                // 如果是否存在选择不存在,则检查不到,视为满足总的检查条件,存在检查,即等于公式查询结果
                boolean currentBiDuiWithExistOrNotExistBoolean;
                // With exist "0" the entry hits only when the formula returns no rows; otherwise
                // it hits when rows come back. Example: entries (exist 1, rows), (exist 0, no
                // rows), (exist 1, no rows) give true, true, false, so isRisk ends false.
                if ("0".equals(exist)) {
                    currentBiDuiWithExistOrNotExistBoolean = !currentBiDuiFormulaResultBoolean;
                } else {
                    currentBiDuiWithExistOrNotExistBoolean = currentBiDuiFormulaResultBoolean;
                }
                if(null == isRisk){
                    isRisk = currentBiDuiWithExistOrNotExistBoolean;
                } else if(isRisk) {
                    isRisk =currentBiDuiWithExistOrNotExistBoolean;
                }
                recordList.add(record);
            }
            if(null == isRisk){
                isRisk = Boolean.FALSE;
            }

            // Every record carries the combined flag, not its own entry's outcome.
            for(DynamicObject record :recordList){
                record.set("isrisk",isRisk);
            }
            map.put("result",String.valueOf(isRisk));
            map.put("recordValueList", recordValueList.stream().collect(Collectors.joining(",")));
            map.put("filterFieldValueList",filterFieldValueList.stream().collect(Collectors.joining(",")));
            // Stores only the list's string form, not the record objects.
            map.put("recordList",String.valueOf(recordList));

            // A rule that did not fire is reported as level "5" with a blank score, description
            // and label, yet its records are still saved below with isrisk false.
            if(!isRisk){
                map.put("risklevel","5");
                map.put("riskscore","");
                map.put("riskdesc","");
                map.put("json","");
            }
            SaveServiceHelper.save(recordList.toArray(new DynamicObject[0]));
        } else {
            // No rule matched the code, so no records are written and no result key is set;
            // earlier records for the result id were already deleted at the start.
            map.put("risklevel", "5");
            map.put("riskscore","");
            map.put("riskdesc","");
            map.put("json","");
        }
        return map;
    }

    /**
     * Builds the column names to copy from the query rows, one or two per datasource entry row.
     * For a child source whose entry fieldsubname equals the source subname, the name is
     * subname.fieldname, so subname "e" and fieldname "amt" give "e.amt"; otherwise the plain
     * fieldname is used. For the gl_voucher source, entries with fieldsubname bd_accountview or
     * bd_accountbookstype also add the qualified form, so both names can appear.
     */
    private List<String> getfieldname(DynamicObjectCollection collection) {
        List<String> result = new ArrayList<>();
        for (DynamicObject dynamicObject : collection) {
            boolean ischild = dynamicObject.getBoolean("ischild");
            String subname = dynamicObject.getString("subname");
            String fieldsubname = dynamicObject.getString("entryentity.fieldsubname");
            String name = dynamicObject.getString("entryentity.fieldname");
            if(ischild && fieldsubname.equals(subname)){
                result.add(dynamicObject.getString("subname")+"."+name);
            }else{
                result.add(name);
            }
            if((StringUtil.equals("gl_voucher",dynamicObject.getString("name")) && (StringUtil.equals("bd_accountview",fieldsubname) ||StringUtil.equals("bd_accountbookstype",fieldsubname)))){
                result.add(dynamicObject.getString("subname")+"."+name);
            }
        }
        return result;
    }

    /*
        替换风险说明中的变量
     */
    public  String calVariableInSuggestion(Map<String, DynamicObject> eleCode2InfoMap, String orgid, String originalStartDate, String startDate, String endDate, DynamicObjectCollection riskEntryList, String suggestion,String calType) {
        // Delegates to VariableService.replaceVariable with the org, the three dates and the
        // calculation type; the result becomes riskdesc.
        return VariableService.replaceVariable(eleCode2InfoMap, orgid, suggestion, originalStartDate, startDate, endDate,calType);
    }
}
