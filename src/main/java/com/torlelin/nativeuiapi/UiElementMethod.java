/*
 * Describes one method of a UI element and turns it into text: a readable signature from toString
 * and a call string per platform from getCallScript. Instances are filled either by Gson straight
 * from a JSON array, or by initFromJSonWP, which splits each Windows Phone prototype string into
 * return type, name and parameter types. In every call string each parameter gets a fixed
 * placeholder literal chosen by its exact type name. Unknown types get null and a logged warning.
 */
package com.torlelin.nativeuiapi;

import com.torlelin.device.DevicePlatform;
import com.torlelin.device.wp.messages.WPGetMethodsMsg;
import com.torlelin.device.wp.messages.WPMethodMsg;
import com.google.gson.Gson;

import org.apache.log4j.Logger;

public class UiElementMethod {
    private static Logger _log = Logger.getLogger(UiElementMethod.class);

    /**
     * Field names double as JSON property names for initFromJSon, so renaming a field changes
     * which property Gson fills.
     */
    private String mn = null;
    private String prototype = null;
    private String cc = null;
    private String r = null;
    /**
     * Parameter type names in order. Null means no parameter information: the scripts then leave
     * out arguments. An empty array means no parameters.
     */
    private String p[] = null;

    public UiElementMethod() {

    }

    public String getPrototype() {
        return prototype;
    }

    public void setPrototype(String prototype) {
        this.prototype = prototype;
    }

    public String getMn() {
        return mn;
    }

    public void setMn(String mn) {
        this.mn = mn;
    }

    public String getCc() {
        return cc;
    }

    public void setCc(String cc) {
        this.cc = cc;
    }

    public String getR() {
        return r;
    }

    public void setR(String r) {
        this.r = r;
    }

    public String[] getP() {
        return p;
    }

    public void setP(String[] p) {
        this.p = p;
    }

    @Override
    public String toString() {
        // Keeps only the text after the last dot of each type name. For example, r
        // "java.lang.String", mn "getText" and p ["int", "java.lang.CharSequence"] give "String
        // getText(int, CharSequence)".
        StringBuffer methodDesc = new StringBuffer();
        // A null r is written back as "void", so after the first toString, getR also returns
        // "void".
        if (r == null) {
            r = "void";
        }
        String[] fullrt = r.split("\\.");
        methodDesc.append(fullrt[fullrt.length - 1]);
        methodDesc.append(" ");
        methodDesc.append(mn);
        methodDesc.append("(");
        if (p != null) {
            String[] fullpt;
            for (int i = 0; i < p.length; i++) {
                if (i != 0)
                    methodDesc.append(", ");
                fullpt = p[i].split("\\.");
                methodDesc.append(fullpt[fullpt.length - 1]);
            }
        }
        methodDesc.append(")");
        return methodDesc.toString();
    }

    public String getCallScript(DevicePlatform os) {
        switch (os) {
            case ANDROID:
                return getAndroidCallScript();
            case IOS_APP:
            case IOS:
                return getIosCallScript();
            case WP8:
                return getWPCallScript();

        }
        // Any other platform gets an empty script.
        return "";
    }

    private String getWPCallScript() {
        StringBuffer callScript = new StringBuffer();
        // Only these exact simple type names are matched. A dotted name such as System.Int32 takes
        // the unknown branch and becomes null.
        String init = "Byte", s = "SByte", d = "Decimal", i32 = "Int32", ui32 = "UInt32", i64 = "Int64", ui64 = "UInt64",
                i16 = "Int16", ui16 = "UInt16", db = "Double", sg = "Single", c = "Char", st = "String", b = "Boolean";
        // The name sent is the whole prototype, not mn, so it must have been set, as
        // initFromJSonWP does. For prototype "Boolean Focus(String name, Int32 count)" the script
        // is {"name":"Boolean Focus(String name, Int32 count)","arguments":["string", "0"]}.
        callScript.append("{\"name\":\"");
        callScript.append(prototype);
        callScript.append("\"");
        if (p != null) {
            callScript.append(",\"arguments\":[");
            for (int i = 0; i < p.length; i++) {
                if (i != 0)
                    callScript.append(", ");
                String parameterType = p[i];
                if (init.equals(parameterType) || s.equals(parameterType) || d.equals(parameterType) || i32.equals(parameterType) || ui32.equals(parameterType)
                        || i64.equals(parameterType) || ui64.equals(parameterType) || i16.equals(parameterType) || ui16.equals(parameterType)) {
                    callScript.append("\"0\"");
                } else if (db.equals(parameterType) || sg.equals(parameterType)) {
                    callScript.append("\"0.0\"");
                } else if (c.equals(parameterType)) {
                    callScript.append("'a'");
                } else if (st.equals(parameterType)) {
                    callScript.append("\"string\"");
                } else if (b.equals(parameterType)) {
                    callScript.append("\"true\"");
                } else {
                    _log.warn("Unknown type / not primitive: " + parameterType);
                    callScript.append("null");
                }
            }
            callScript.append("]");
        }
        callScript.append("}");
        return callScript.toString();
    }

    private String getIosCallScript() {
        StringBuffer callScript = new StringBuffer();
        // Integer types get "0", floating types get "0.0", char and bool both get "true", and id
        // gets "string". Every value is a quoted JSON string.
        String init = "int", s = "short", l = "long", ui = "unsigned int", us = "unsigned short", ul = "unsigned long", uc = "unsigned char", ll = "long long",
                ull = "unsigned long long",
                d = "double", f = "float", c = "char", id = "id", b = "bool";

        // The JSON object is wrapped in single quotes after invokeMethod:. For example, mn
        // "setAlpha:" with p ["float"] gives
        // invokeMethod:'{"selector":"setAlpha:","arguments":["0.0"]}'.
        callScript.append("invokeMethod:'{");
        callScript.append("\"selector\":\"");
        callScript.append(mn);
        callScript.append("\"");
        if (p != null) {
            callScript.append(",\"arguments\":[");
            for (int i = 0; i < p.length; i++) {
                if (i != 0)
                    callScript.append(", ");
                String parameterType = p[i];
                if (init.equals(parameterType) || s.equals(parameterType) || l.equals(parameterType) || ui.equals(parameterType) || us.equals(parameterType)
                        || ul.equals(parameterType) || uc.equals(parameterType) || ll.equals(parameterType) || ull.equals(parameterType)) {
                    callScript.append("\"0\"");
                } else if (d.equals(parameterType) || f.equals(parameterType)) {
                    callScript.append("\"0.0\"");
                } else if (c.equals(parameterType)) {
                    callScript.append("\"true\"");
                } else if (id.equals(parameterType)) {
                    callScript.append("\"string\"");
                } else if (b.equals(parameterType)) {
                    callScript.append("\"true\"");
                } else {
                    _log.warn("Unknown type / not primitive: " + parameterType);
                    callScript.append("null");
                }
            }
            callScript.append("]");
        }
        callScript.append("}'");
        return callScript.toString();
    }

    private String getAndroidCallScript() {
        // Builds an unquoted call on view. For example, mn "setSelected" with p ["boolean"] gives
        // view.setSelected(true);. A null p gives an empty argument list.
        StringBuffer callScript = new StringBuffer();
        String i = "int", s = "short", l = "long", d = "double", f = "float", c = "char", b = "boolean";
        callScript.append("view.");
        callScript.append(mn);
        callScript.append("(");
        if (p != null) {
            for (int index = 0; index < p.length; index++) {
                if (index != 0)
                    callScript.append(", ");
                String paramType = p[index];
                if (i.equals(paramType) || s.equals(paramType) || l.equals(paramType))
                    callScript.append("0");
                else if (d.equals(paramType) || f.equals(paramType))
                    callScript.append("0.0");
                else if (c.equals(paramType))
                    callScript.append("'a'");
                else if (b.equals(paramType))
                    callScript.append("true");
                else {
                    _log.warn("Unknown type / not primitive: " + paramType);
                    callScript.append("null");
                }
            }
        }
        callScript.append(");");
        return callScript.toString();
    }

    public static UiElementMethod[] initFromJSon(String json) {
        Gson gson = new Gson();
        // The empty array only supplies the UiElementMethod[] class to Gson, which expects a JSON
        // array and fills each element's fields by name.
        return gson.fromJson(json, new UiElementMethod[0].getClass());
    }

    public static UiElementMethod[] initFromJSonWP(String json) {
        Gson gson = new Gson();
        WPGetMethodsMsg msg = gson.fromJson(json, WPGetMethodsMsg.class);
        // An error reply yields an empty array, not null.
        UiElementMethod[] methods = new UiElementMethod[0];
        if (!msg.isError()) {
            methods = new UiElementMethod[msg.getMethods().length];
            String returnTypeAndMethodName, methodName, returnType, prototype;
            int paramOpenIndex, paramCloseIndex, index = 0;
            String paramTypesStr, paramTypeWithValues, paramType;
            String[] paramTypesArray, parmTypeWithValuesArray;
            String[] paramTypes;
            for (WPMethodMsg unMethod : msg.getMethods()) {
                prototype = unMethod.getPrototype();
                // Each prototype must have '(' before ')' and at least two space-separated words
                // before '('. Otherwise substring or the [1] index throws and the whole call
                // fails.
                paramOpenIndex = prototype.indexOf('(');
                paramCloseIndex = prototype.indexOf(')');
                returnTypeAndMethodName = prototype.substring(0, paramOpenIndex);
                returnType = returnTypeAndMethodName.split(" ")[0].trim();
                methodName = returnTypeAndMethodName.split(" ")[1].trim();
                // Only the first word of each comma-separated parameter is kept. So "Boolean
                // Focus(String name, Int32 count)" yields r "Boolean", mn "Focus" and p ["String",
                // "Int32"].
                paramTypesStr = prototype.substring(paramOpenIndex + 1, paramCloseIndex);
                // An empty parameter list leaves p as an empty array, which makes the WP script
                // emit "arguments":[].
                paramTypes = new String[0];
                if (!paramTypesStr.trim().isEmpty()) {
                    paramTypesArray = paramTypesStr.split(",");
                    paramTypes = new String[paramTypesArray.length];
                    for (int i = 0; i < paramTypesArray.length; i++) {
                        paramTypeWithValues = paramTypesArray[i];
                        parmTypeWithValuesArray = paramTypeWithValues.trim().split(" ");
                        paramType = parmTypeWithValuesArray[0].trim();
                        paramTypes[i] = paramType;
                    }
                }
                methods[index] = new UiElementMethod();
                methods[index].setMn(methodName);
                methods[index].setR(returnType);
                methods[index].setP(paramTypes);
                // The prototype is kept whole because getWPCallScript sends it as the name.
                methods[index].setPrototype(prototype);
                index++;
            }
        }
        return methods;
    }


}
