/*
 * Holds one order's details, with a getter and setter per field and no checks: setters store
 * values as given, and a field never set reads 0 or null. Implementing the empty BasePayer.Order
 * marker is what lets an instance be passed to payWithOrder.
 */
package com.evdavan.pay.bean;

import com.evdavan.pay.BasePayer;

/**
 * The game's order, built by the game and handed to EvdavanPlatform.payment.
 */
public class EvdavanOrder implements BasePayer.Order {

    /**
     * The game's own order number; nothing here checks that it is set or unique.
     */
    private String orderNo;
    /**
     * A plain int with no range check, so zero or negative values are kept as given.
     */
    private int price;
    private String description;
    /**
     * Stored and returned unchanged; this class neither computes nor checks the signature.
     */
    private String verifySign;
    private int areaId;
    private String goodId;
    private int goodNum;
    private String goodInfo;
    private int serverId;
    private String roleId;
    private String roleName;
    /**
     * Free text that this class stores without reading it.
     */
    private String ext;

    public EvdavanOrder() {
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getVerifySign() {
        return verifySign;
    }

    public void setVerifySign(String verifySign) {
        this.verifySign = verifySign;
    }

    public int getAreaId() {
        return areaId;
    }

    public void setAreaId(int areaId) {
        this.areaId = areaId;
    }

    public String getGoodId() {
        return goodId;
    }

    public void setGoodId(String goodId) {
        this.goodId = goodId;
    }

    public int getGoodNum() {
        return goodNum;
    }

    public void setGoodNum(int goodNum) {
        this.goodNum = goodNum;
    }

    public String getGoodInfo() {
        return goodInfo;
    }

    public void setGoodInfo(String goodInfo) {
        this.goodInfo = goodInfo;
    }

    public int getServerId() {
        return serverId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }
}
