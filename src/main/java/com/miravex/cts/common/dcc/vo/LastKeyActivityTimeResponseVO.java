/*
 * Response holding one Date; the getter and setter pass the same mutable Date object through, with
 * no copy made.
 */
package com.miravex.cts.common.dcc.vo;

import java.util.Date;

public class LastKeyActivityTimeResponseVO implements ResponseVO {
    
    private Date lastKeyActivityTime;

    public Date getLastKeyActivityTime() {
        return lastKeyActivityTime;
    }

    public void setLastKeyActivityTime(Date lastKeyActivityTime) {
        this.lastKeyActivityTime = lastKeyActivityTime;
    }

}
