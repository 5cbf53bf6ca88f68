/*
 * Holds a response's integer status (default 0) and message text (default empty), and toJson
 * returns m_2.d's text for the object.
 */
package com.selneno.rest;

import O2.m_2;

import P2.b_2;

public class RestStatus {
    @b_2("status")
    private int aStatus = 0;

    @b_2("msg")
    private String aMsg = "";

    public String getMsg() {
        return aMsg;
    }

    public int getStatus() {
        return aStatus;
    }

    public void setMsg(String msg) {
        aMsg = msg;
    }

    public void setStatus(int status) {
        aStatus = status;
    }

    public String toJson() {
        return new m_2().d(this);
    }
}
