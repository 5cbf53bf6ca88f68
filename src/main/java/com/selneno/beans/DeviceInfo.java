/*
 * Captures identifying details of the running Android device: the secure Android ID, the static
 * Build fields, the radio firmware version and, when permitted, the hardware serial. These go into
 * one object that can be turned into text and rebuilt from it. The constructor reads everything
 * from the platform once. fromString instead parses text with m_2.b and copies all sixteen values
 * from the parsed instance, so both paths fill the same fields. The inherited toString produces
 * the text form.
 */
package com.selneno.beans;

import B.e_2;

import O2.m_2;

import P2.b_2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

public class DeviceInfo extends JsonBean {

    /**
     * TargetApi only affects lint, so the constructor still checks SDK_INT itself before calling
     * Build.getSerial, and lower API levels take the Build.SERIAL path.
     */
    @TargetApi(26)
    public DeviceInfo(Context context) {
        // ANDROID_ID is read through the context's content resolver; the HardwareIds suppression
        // only quiets lint and changes nothing at run time.
        @SuppressLint("HardwareIds") String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        setAndroidid(androidId);
        setBoard(Build.BOARD);
        setBootloader(Build.BOOTLOADER);
        setBrand(Build.BRAND);
        setDevice(Build.DEVICE);
        setFingerprint(Build.FINGERPRINT);
        setHardware(Build.HARDWARE);
        setId(Build.ID);
        setManufacturer(Build.MANUFACTURER);
        setModel(Build.MODEL);
        setProduct(Build.PRODUCT);
        // Build.getRadioVersion may return null when the radio version is not known, and that
        // value is stored unchanged.
        setRadio(Build.getRadioVersion());

        // The serial number is only readable with the phone state permission
        String serial;
        // Any result from e_2.a other than PERMISSION_GRANTED leaves serial as an empty string
        // instead of calling Build.getSerial, which throws a SecurityException when the permission
        // is missing.
        if (e_2.a(context,
                Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            serial = "";
        } else {
            // From API 26 the serial comes from Build.getSerial; older levels read the
            // Build.SERIAL constant instead.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
                serial = Build.getSerial();
            } else {
                serial = Build.SERIAL;
            }
        }
        setSerial(serial);
        setTags(Build.TAGS);
        // Build.TYPE is stored under build_type, not under a field named type.
        setBuild_type(Build.TYPE);
        setUser(Build.USER);
    }

    public void fromString(String bean) {
        m_2 gson = new m_2();
        // Parsing creates a separate DeviceInfo; the setters below then overwrite every value this
        // instance's constructor read from the platform with the parsed ones.
        DeviceInfo di = gson.b(DeviceInfo.class, bean);
        setAndroidid(di.getAndroidid());
        setBoard(di.getBoard());
        setBootloader(di.getBootloader());
        setBrand(di.getBrand());
        setDevice(di.getDevice());
        setFingerprint(di.getFingerprint());
        setHardware(di.getHardware());
        setId(di.getId());
        setManufacturer(di.getManufacturer());
        setModel(di.getModel());
        setProduct(di.getProduct());
        setRadio(di.getRadio());
        setSerial(di.getSerial());
        setTags(di.getTags());
        setBuild_type(di.getBuild_type());
        setUser(di.getUser());
    }

    @b_2("androidid")
    private String androidid;

    @b_2("board")
    private String board;

    @b_2("bootloader")
    private String bootloader;

    @b_2("brand")
    private String brand;

    @b_2("device")
    private String device;

    @b_2("fingerprint")
    private String fingerprint;

    @b_2("hardware")
    private String hardware;

    /**
     * Holds Build.ID, the build label, not the Android ID, which goes into androidid.
     */
    @b_2("id")
    private String id;

    @b_2("manufacturer")
    private String manufacturer;

    @b_2("model")
    private String model;

    @b_2("product")
    private String product;

    @b_2("radio")
    private String radio;

    /**
     * Empty when READ_PHONE_STATE was not granted at construction time.
     */
    @b_2("serial")
    private String serial;

    @b_2("tags")
    private String tags;

    @b_2("build_type")
    private String build_type;

    @b_2("user")
    private String user;

    public String getAndroidid() {
        return androidid;
    }

    public String getBoard() {
        return board;
    }

    public String getBootloader() {
        return bootloader;
    }

    public String getBrand() {
        return brand;
    }

    public String getBuild_type() {
        return build_type;
    }

    public String getDevice() {
        return device;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public String getHardware() {
        return hardware;
    }

    public String getId() {
        return id;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getModel() {
        return model;
    }

    public String getProduct() {
        return product;
    }

    public String getRadio() {
        return radio;
    }

    public String getSerial() {
        return serial;
    }

    public String getTags() {
        return tags;
    }

    public String getUser() {
        return user;
    }

    public void setAndroidid(String androidid) {
        this.androidid = androidid;
    }

    public void setBoard(String board) {
        this.board = board;
    }

    public void setBootloader(String bootloader) {
        this.bootloader = bootloader;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setBuild_type(String build_type) {
        this.build_type = build_type;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public void setFingerprint(String fingerprint) {
        this.fingerprint = fingerprint;
    }

    public void setHardware(String hardware) {
        this.hardware = hardware;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public void setRadio(String radio) {
        this.radio = radio;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public void setUser(String user) {
        this.user = user;
    }
}
