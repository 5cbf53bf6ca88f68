/*
 * Gives every subclass a toString returning m_2.d's text for that object.
 */
package com.selneno.beans;

import O2.m_2;

public class JsonBean {
    public String toString() {
        return new m_2().d(this);
    }
}
