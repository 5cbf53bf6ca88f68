/*
 * Extends the status and message response with a demo_limit integer that defaults to -1.
 * fromString copies status, message and limit from an m_2.b parse, and toString returns m_2.d's
 * text.
 */
package com.selneno.net.response;

import O2.m_2;

import P2.b_2;

import com.selneno.rest.RestStatus;

public class RespAppRegisterPlus extends RestStatus {

    @b_2("demo_limit")
    private int demo_limit = -1;

    public void fromString(String bean) {
        m_2 gson = new m_2();
        RespAppRegisterPlus rsb = gson.b(RespAppRegisterPlus.class, bean);
        setStatus(rsb.getStatus());
        setMsg(rsb.getMsg());
        setDemoLimit(rsb.getDemoLimit());
    }

    public int getDemoLimit() {
        return demo_limit;
    }

    public void setDemoLimit(int demo_limit) {
        this.demo_limit = demo_limit;
    }

    @Override
    public String toString() {
        return new m_2().d(this);
    }
}
