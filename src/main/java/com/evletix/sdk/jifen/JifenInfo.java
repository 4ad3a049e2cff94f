/*
 * Holds the four values that JifenCharge reads from a point-query reply: a credit count, exkey,
 * template, and the reply's "result" int stored as isSupport. The fields are package-private, so
 * classes in this package can read and write them without the accessors.
 */
package com.evletix.sdk.jifen;

public class JifenInfo {
    int creditnum;
    String exkey;
    String template;
    int isSupport;

    public int getCreditnum() {
        return creditnum;
    }

    public String getExkey() {
        return exkey;
    }

    public int getIsSupport() {
        return isSupport;
    }

    public String getTemplate() {
        return template;
    }

    public void setCreditnum(int creditnum) {
        this.creditnum = creditnum;
    }

    public void setExkey(String exkey) {
        this.exkey = exkey;
    }

    public void setIsSupport(int isSupport) {
        this.isSupport = isSupport;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public JifenInfo(int creditnum, String exkey, String template, int isSupport) {
        this.creditnum = creditnum;
        this.exkey = exkey;
        this.template = template;
        this.isSupport = isSupport;
    }
}
