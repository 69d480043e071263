/*
 * Holds one tag string and one value string, both set by the constructor.
 */
package com.fentelix.anjian;

public class NameValuePair {
    public String tag ="";
    public String value ="";
    public NameValuePair(String t, String v){
        tag =t;
        value =v;
    }
}
