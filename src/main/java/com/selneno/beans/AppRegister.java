/*
 * Holds registration details (name, phone, email, device id and key, registration date, an integer
 * fa_id and a payment status) and moves them to and from text. fromString parses the text into a
 * temporary instance with m_2.b and copies its eight values onto this object through the setters.
 * The inherited toString turns the object back into text.
 */
package com.selneno.beans;

import O2.m_2;

import P2.b_2;

public class AppRegister extends JsonBean {

    public void fromString(String bean) {
        m_2 gson = new m_2();
        // The parse builds a separate object, so this instance changes only through the setter
        // calls that follow, and each copied value is whatever the parsed object holds for that
        // key.
        AppRegister ar = gson.b(AppRegister.class, bean);
        setName(ar.getName());
        setPhone(ar.getPhone());
        setEmail(ar.getEmail());
        setDevice_id(ar.getDevice_id());
        setDevice_key(ar.getDevice_key());
        setDate_of_registration(ar.getDate_of_registration());
        setFa_id(ar.getFa_id());
        setPayment_status(ar.getPayment_status());
    }

    @b_2("name")
    private String name;

    @b_2("phone")
    private String phone;

    @b_2("email")
    private String email;

    @b_2("device_id")
    private String device_id;

    @b_2("device_key")
    private String device_key;

    public String getDate_of_registration() {
        return date_of_registration;
    }

    public String getDevice_id() {
        return device_id;
    }

    public String getDevice_key() {
        return device_key;
    }

    public String getEmail() {
        return email;
    }

    public int getFa_id() {
        return fa_id;
    }

    public String getName() {
        return name;
    }

    public String getPayment_status() {
        return payment_status;
    }

    public String getPhone() {
        return phone;
    }

    public void setDate_of_registration(String date_of_registration) {
        this.date_of_registration = date_of_registration;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public void setDevice_key(String device_key) {
        this.device_key = device_key;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFa_id(int fa_id) {
        this.fa_id = fa_id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPayment_status(String payment_status) {
        this.payment_status = payment_status;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    @b_2("date_of_registration")
    private String date_of_registration;

    /**
     * fa_id is the only int field here; every other field is a String.
     */
    @b_2("fa_id")
    private int fa_id;

    @b_2("payment_status")
    private String payment_status;
}
