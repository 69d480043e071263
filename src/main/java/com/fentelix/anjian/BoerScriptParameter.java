package com.fentelix.anjian;

import java.util.ArrayList;
import java.util.List;

// 脚本语句的参数设置
public class BoerScriptParameter {
    private String[] params; // 参数
    private String scriptStr="";// 原始字符串
    private final String TAG="BoerScriptParameter";
    private BoerScript boer; // 模拟器环境
    /**
     * Splits on commas, then rejoins pieces that belong to one quoted string. For example,
     * `"a,b",3` splits into `"a`, `b"` and `3`, which become the params `"a,b"` and `3`. Null or
     * empty input leaves params null, so size() is 0.
     */
    BoerScriptParameter(BoerScript boerScript,String parameters) throws Exception {
        boer=boerScript;
        if (parameters != null && !parameters.equals("")) {
            String[] pieces=parameters.split(",",-1); // 按逗号分开，先不理会引号内的逗号
            List<String> paramList=new ArrayList<String>();
            int i=0;
            while (i<pieces.length){
                StringBuilder sb = new StringBuilder(pieces[i].trim());
                // 以引号开头的字符串，则找到后引号的结束处
                if (sb.toString().startsWith("\"")) {
                    // A lone `"` or an escaped `\"` at the end does not close the string.
                    if (sb.length()>1 && sb.toString().endsWith("\"") && !sb.toString().endsWith("\\\"")) { // 如果引号就在同一串后面找到了后引号，当做一个字符串就OK
                        paramList.add(sb.toString());
                    }
                    else if (boer.appearNumber(sb.toString().replace("\\\"","\\”"),"\"")%2>0) { // 不是紧接着一个，则寻找下一个结束处
                        boolean found=false;
                        for (int j=i+1;j<pieces.length;j++){
                            // The piece is not trimmed, so a space after the closing quote
                            // prevents a match. With no match the constructor throws.
                            if (pieces[j].endsWith("\"") && !pieces[j].endsWith("\\\"")){// 找到了结尾符号
                                // Rebuilt from the untrimmed pieces with commas put back, so the
                                // quoted text keeps its original spacing and commas.
                                sb=new StringBuilder(pieces[i]);
                                for (int k=i+1;k<=j;k++){
                                    sb.append(",");
                                    sb.append(pieces[k]);
                                }
                                paramList.add(sb.toString());
                                // Moves to the last consumed piece; the i++ below then steps past
                                // it.
                                i=j;
                                found=true;
                                break;
                            }
                        }
                        if (!found){
                            throw new Exception("参数："+sb.toString()+" 不正确");
                        }
                    }
                    else{ // 引号成对出现，则此次结束
                        paramList.add(sb.toString());
                    }
                }
                else {
                    // Stored untrimmed; the getters trim when they read it.
                    paramList.add(pieces[i]);
                }
                i++;
            }
            try {
                params = paramList.toArray(new String[0]);
            }catch (Exception e){
                e.printStackTrace();
            }
            scriptStr=parameters;
        }
    }

    int size(){
        return params==null?0:params.length;
    }

    // 取参数值转为字符串
    String getString(int n) throws Exception {
        // An index past the end gives "", 0 or false in these getters instead of throwing.
        if (params != null && params.length > n) {
            return boer.getString(params[n].trim());
        }
        return "";
    }

    // 直接取参数值，引号也不去掉
    String getStringOrigin(int n){
        if (params != null && params.length > n) {
            return params[n].trim();
        }
        return "";
    }

    // 取参数全部值
    String getStringAll(){
        // If the whole text is quoted, only the outer quotes are removed and the inside is
        // returned as is.
        String str=scriptStr.trim(),temp=str;
        if (str.startsWith("\"") && str.endsWith("\"")){
            return str.substring(1,str.length()-1);
        }
        else{
            str=boer.checkParams(temp);
            if (!str.equals(temp)){
                return str;
            }
        }
        return temp;
    }

    String getStringOriginAll(){
        return scriptStr.trim();
    }

    // 获取参数值，转成int
    int getInt(int n) throws Exception {
        if (params != null && params.length > n) {
            return boer.getInt(params[n].trim());
        }
        return 0;
    }

    // 获取参数值，转成布尔值
    boolean getBoolean(int n) throws Exception {
        if (params != null && params.length > n) {
            return boer.getBoolean(params[n].trim());
        }
        return false;
    }

    @Override
    public String toString() {
        // Joins the pieces with commas again. With no parameters this returns the text "null".
        if (params != null){
            StringBuilder sb=new StringBuilder();
            for(String s:params){
                sb.append(s);
                sb.append(",");
            }
            String asb=sb.toString();
            if (asb.endsWith(",")){
                return asb.substring(0,asb.length()-1);
            }
            return asb;
        }
        return "null";
    }
}
