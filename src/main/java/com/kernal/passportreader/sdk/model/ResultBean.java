/*
 * A Serializable record filled only through setters and carried in a Bundle under "ResultBean",
 * which MainActivity reads back with getSerializable. Only the front text fields, idNo,
 * issuingOrganization and expiryDate have getters. The copy flags, picture paths, start and end
 * dates and resultType can be set but not read from this class.
 */
package com.kernal.passportreader.sdk.model;

import java.io.Serializable;

/**
 * What a scan read: the front fields, the back fields and the saved picture paths. resultType is
 * the scan type (0 both sides, 1 front, 2 back).
 */
public class ResultBean implements Serializable {
    /**
     * No range check is made; the class comment gives 0, 1 and 2 as the values.
     */
    private int resultType;
    private String name;
    private String sex;
    private String nation;
    private String birth;
    private String address;
    private String idNo;
    /**
     * The copy flags are kept as strings rather than booleans, and nothing in this class reads
     * them.
     */
    private String isFrontCopy;
    private String frontFullPath;
    private String frontCutPath;
    private String frontHeadPath;
    private String issuingOrganization;
    private String expiryDate;
    /**
     * Only expiryDate among the three dates has a getter, so only it reaches MainActivity's
     * display.
     */
    private String startDate;
    private String endDate;
    private String isBackCopy;
    private String backFullPath;
    private String backCutPath;

    public void setResultType(int resultType) {
        this.resultType = resultType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getSex() {
        return sex;
    }

    public void setNation(String nation) {
        this.nation = nation;
    }

    public String getNation() {
        return nation;
    }

    public void setBirth(String birth) {
        this.birth = birth;
    }

    public String getBirth() {
        return birth;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public void setIdNo(String idNo) {
        this.idNo = idNo;
    }

    /**
     * MainActivity stores this as its last ID number only when it is non-null.
     */
    public String getIdNo() {
        return idNo;
    }

    public void setIsFrontCopy(String isFrontCopy) {
        this.isFrontCopy = isFrontCopy;
    }

    public void setFrontFullPath(String frontFullPath) {
        this.frontFullPath = frontFullPath;
    }

    public void setFrontCutPath(String frontCutPath) {
        this.frontCutPath = frontCutPath;
    }

    public void setFrontHeadPath(String frontHeadPath) {
        this.frontHeadPath = frontHeadPath;
    }

    public void setIssuingOrganization(String issuingOrganization) {
        this.issuingOrganization = issuingOrganization;
    }

    public String getIssuingOrganization() {
        return issuingOrganization;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public void setIsBackCopy(String isBackCopy) {
        this.isBackCopy = isBackCopy;
    }

    public void setBackFullPath(String backFullPath) {
        this.backFullPath = backFullPath;
    }

    public void setBackCutPath(String backCutPath) {
        this.backCutPath = backCutPath;
    }
}
