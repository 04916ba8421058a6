/*
 * Mutable bean with four string properties: an encrypted key and the algorithm, mode and padding
 * scheme names stored beside it. The setters store values as given and the getters return them,
 * with no checks or defaults beyond null.
 */
package com.miravex.cts.common.dcc.vo;

public class ExportKeyVO {
    private String encryptedKey;
    
    private String algorithmUsed;
    
    private String modeUsed;
    
    private String paddingSchemeUsed;

    public String getEncryptedKey() {
        return encryptedKey;
    }

    public String getAlgorithmUsed() {
        return algorithmUsed;
    }

    public String getModeUsed() {
        return modeUsed;
    }

    public String getPaddingSchemeUsed() {
        return paddingSchemeUsed;
    }

    public void setEncryptedKey(String encryptedKey) {
        this.encryptedKey = encryptedKey;
    }

    public void setAlgorithmUsed(String algorithmUsed) {
        this.algorithmUsed = algorithmUsed;
    }

    public void setModeUsed(String modeUsed) {
        this.modeUsed = modeUsed;
    }

    public void setPaddingSchemeUsed(String paddingSchemeUsed) {
        this.paddingSchemeUsed = paddingSchemeUsed;
    }
    
    
}
