/*
 * Holds one outgoing request's header numbers and payload. Only sn, objectType, value and time can
 * change after construction.
 */
package com.gallaza.commons.socket;

/**
 * 发往服务器的请求：序号 sn（-1 表示发送时分配），模块号，命令号，数据类型（0 AMF3，1 Java 序列化）及数据
 */
public class Request {

    private int sn;
    private int module;
    private int cmd;
    /**
     * Left at 0 unless set, which selects AMF3 by the codes above.
     */
    private int objectType;
    private Object value;
    private long time;

    public Request(int sn, int module, int cmd) {
        this.sn = sn;
        this.module = module;
        this.cmd = cmd;
    }

    public int getSn() {
        return sn;
    }

    public void setSn(int sn) {
        this.sn = sn;
    }

    public int getModule() {
        return module;
    }

    public int getCmd() {
        return cmd;
    }

    public int getObjectType() {
        return objectType;
    }

    public void setObjectType(int objectType) {
        this.objectType = objectType;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

}
