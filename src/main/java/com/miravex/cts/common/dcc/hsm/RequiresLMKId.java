package com.miravex.cts.common.dcc.hsm;

/**
 * If a command uses LMK ID or Id prefix, this interface should be implemented.
 *
 * Some commands will use the setter of this interface to set the property
 * (Setter Injection).
 * 
 */
public interface RequiresLMKId {
    /**
     * Null when no LMK ID is set. CryptoRequest dumps then leave it out.
     */
    String getLmkID();

    void setLmkID(String lmkID);
}
