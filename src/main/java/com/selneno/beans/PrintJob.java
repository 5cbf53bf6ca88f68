/*
 * Describes one print request: the source type, object and URL-encoded content, the copy count, a
 * cash-drawer code, and the target printer's name, address, port and size. Numeric values are kept
 * as strings and converted only by the getInt methods. fromString parses text with m_2.b and
 * copies values from the parsed job. The inherited toString gives the text form.
 */
package com.selneno.beans;

import O2.m_2;

import P2.b_2;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class PrintJob extends JsonBean {

    public void fromString(String bean) {
        m_2 gson = new m_2();
        PrintJob pj = gson.b(PrintJob.class, bean);

        setSrcTp(pj.getSrcTp());
        setSrcObj(pj.getSrcObj());
        setSrc(pj.getSrc());
        setNumCopies(pj.getNumCopies());
        setOpenCashDrawer(pj.getOpenCashDrawer());
        setPrinterName(pj.getPrinterName());
        setPrinterIpAddr(pj.getPrinterIpAddr());
        setPrinterPort(pj.getPrinterPort());
    }

    public String getDecodedSrc() {
        try {
            // URLDecoder turns %XX sequences into UTF-8 characters and + into spaces, so "A%20B+C"
            // becomes "A B C". A malformed escape such as a trailing % throws
            // IllegalArgumentException, which is not caught here.
            return URLDecoder.decode(this.src, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        // Reached only if UTF-8 is reported unsupported, giving an empty string.
        return "";
    }

    public int getIntNumCopies() {
        // numCopies defaults to "1", so a job without a count gives 1; text that is not a number
        // throws NumberFormatException.
        return Integer.parseInt(numCopies);
    }

    public int getIntOpenCashDrawer() {
        // An empty code maps to -1, while a value such as "2" gives 2; non-numeric text throws
        // NumberFormatException.
        if (!openCashDrawer.isEmpty()) {
            return Integer.parseInt(openCashDrawer);
        }
        return -1;
    }

    public int getIntPrinterPort() {
        // printerPort defaults to empty, which makes parseInt throw, so a port must be set first,
        // for example setPrinterPort(9100) stores "9100" and this returns 9100.
        return Integer.parseInt(printerPort);
    }

    @b_2("srcTp")
    public String srcTp = "";

    @b_2("srcObj")
    public String srcObj = "";

    @b_2("src")
    public String src = "";

    @b_2("numCopies")
    public String numCopies = "1";

    @b_2("openCashDrawer")
    public String openCashDrawer = "";

    @b_2("printerName")
    public String printerName = "";

    @b_2("printerIpAddr")
    public String printerIpAddr = "";

    @b_2("printerPort")
    public String printerPort = "";

    @b_2("printerSize")
    public int printerSize = 576;

    public String getNumCopies() {
        return numCopies;
    }

    public String getOpenCashDrawer() {
        return openCashDrawer;
    }

    public String getPrinterIpAddr() {
        return printerIpAddr;
    }

    public String getPrinterName() {
        return printerName;
    }

    public String getPrinterPort() {
        return printerPort;
    }

    public int getPrinterSize() {
        return printerSize;
    }

    public String getSrc() {
        return src;
    }

    public String getSrcObj() {
        return srcObj;
    }

    public String getSrcTp() {
        return srcTp;
    }

    public void setNumCopies(String numCopies) {
        this.numCopies = numCopies;
    }

    public void setOpenCashDrawer(String openCashDrawer) {
        this.openCashDrawer = openCashDrawer;
    }

    public void setPrinterIpAddr(String printerIpAddr) {
        this.printerIpAddr = printerIpAddr;
    }

    public void setPrinterName(String printerName) {
        this.printerName = printerName;
    }

    public void setPrinterPort(String printerPort) {
        this.printerPort = printerPort;
    }

    public void setPrinterSize(int printerSize) {
        this.printerSize = printerSize;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public void setSrcObj(String srcObj) {
        this.srcObj = srcObj;
    }

    public void setSrcTp(String srcTp) {
        this.srcTp = srcTp;
    }

    /**
     * Int overload that stores the port as its decimal text, so getIntPrinterPort parses it back
     * to the same number.
     */
    public void setPrinterPort(int port) {
        this.printerPort = String.valueOf(port);
    }
}
