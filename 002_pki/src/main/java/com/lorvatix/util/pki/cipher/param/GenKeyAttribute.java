/*
 * Carries key-generation flags as a Mechanism parameter. A fresh instance allows export, leaves
 * both not-flags off and uses key number 0, so only the values a caller sets differ from these.
 */
package com.lorvatix.util.pki.cipher.param;

/**
 * 硬件产生密钥对的属性：是否可导出、是否产生不可导出密钥、是否不加密导出、密钥号。
 */
public class GenKeyAttribute {
    /**
     * Public and also read through getIsExport, so direct writes and setIsExport change the same
     * value.
     */
    public boolean IsExport = true;
    private boolean isNotExportGenKey = false;
    private boolean isNotEncExp = false;
    private int keyNum = 0;

    public GenKeyAttribute() {
    }

    public boolean getIsExport() {
        return IsExport;
    }

    public void setIsExport(boolean isExport) {
        this.IsExport = isExport;
    }

    public boolean getIsNotExportGenKey() {
        return isNotExportGenKey;
    }

    public void SetIsNotExportGenKey(boolean isNotExportGenKey) {
        this.isNotExportGenKey = isNotExportGenKey;
    }

    public boolean getIsNotEncExp() {
        return isNotEncExp;
    }

    public void setNotEncExp(boolean isNotEncExp) {
        this.isNotEncExp = isNotEncExp;
    }

    public int getKeyNum() {
        return keyNum;
    }

    public void setKeyNum(int keyNum) {
        this.keyNum = keyNum;
    }
}
