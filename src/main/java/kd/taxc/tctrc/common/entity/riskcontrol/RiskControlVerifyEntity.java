/*
 * Carries one organization's risk-control verification context as a mutable holder: the
 * organization, whether all organizations apply, a declaration form type and version, and a tax
 * type. It is filled through the constructor and changed through setters, and toString gives a
 * readable dump for logging.
 */
package kd.taxc.tctrc.common.entity.riskcontrol;

public class RiskControlVerifyEntity {

    private Long orgId;
    private String orgName;
    /**
     * Boxed Boolean, so it can hold null. It is exposed through getAllOrg and setAllOrg rather
     * than getIsAllOrg.
     */
    private Boolean isAllOrg;
    private String sbbTypeId;
    private String sbbTypeName;
    private Long taxTypeId;
    private String taxTypeName;
    private String sbbVersion;

    /**
     * Takes every field in declaration order. The adjacent String parameters (type id, type name,
     * tax type name, version) can be swapped without a compile error, so argument order matters.
     */
    public RiskControlVerifyEntity(Long orgId, String orgName, Boolean isAllOrg, String sbbTypeId, String sbbTypeName, Long taxTypeId, String taxTypeName, String sbbVersion) {
        this.orgId = orgId;
        this.orgName = orgName;
        this.isAllOrg = isAllOrg;
        this.sbbTypeId = sbbTypeId;
        this.sbbTypeName = sbbTypeName;
        this.taxTypeId = taxTypeId;
        this.taxTypeName = taxTypeName;
        this.sbbVersion = sbbVersion;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getSbbTypeId() {
        return sbbTypeId;
    }

    public void setSbbTypeId(String sbbTypeId) {
        this.sbbTypeId = sbbTypeId;
    }

    public String getSbbTypeName() {
        return sbbTypeName;
    }

    public void setSbbTypeName(String sbbTypeName) {
        this.sbbTypeName = sbbTypeName;
    }

    public Long getTaxTypeId() {
        return taxTypeId;
    }

    public void setTaxTypeId(Long taxTypeId) {
        this.taxTypeId = taxTypeId;
    }

    public String getTaxTypeName() {
        return taxTypeName;
    }

    public void setTaxTypeName(String taxTypeName) {
        this.taxTypeName = taxTypeName;
    }

    public String getSbbVersion() {
        return sbbVersion;
    }

    public void setSbbVersion(String sbbVersion) {
        this.sbbVersion = sbbVersion;
    }

    public Boolean getAllOrg() {
        return isAllOrg;
    }

    public void setAllOrg(Boolean allOrg) {
        isAllOrg = allOrg;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes and the Long and Boolean fields are not, so a
        // null orgName prints as orgName='null'.
        return "RiskControlVerifyEntity{" +
                "orgId=" + orgId +
                ", orgName='" + orgName + '\'' +
                ", isAllOrg=" + isAllOrg +
                ", sbbTypeId='" + sbbTypeId + '\'' +
                ", sbbTypeName='" + sbbTypeName + '\'' +
                ", taxTypeId=" + taxTypeId +
                ", taxTypeName='" + taxTypeName + '\'' +
                ", sbbVersion='" + sbbVersion + '\'' +
                '}';
    }
}
