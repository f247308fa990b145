/*
 * Holds one decoded reply. The header numbers are fixed at construction, and only the payload is
 * attached later through setValue.
 */
package com.gallaza.commons.socket;

/**
 * 服务器的应答：与请求相同的序号 sn（推送消息的 sn 不大于 0），模块号，命令号，数据类型，状态及数据
 */
public class Response {

    private final int sn;
    private final int module;
    private final int cmd;
    private final int objectType;
    /**
     * Carried as given; this class gives its values no meaning.
     */
    private final int status;
    private Object value;

    public Response(int sn, int module, int cmd, int objectType, int status) {
        this.sn = sn;
        this.module = module;
        this.cmd = cmd;
        this.objectType = objectType;
        this.status = status;
    }

    public int getSn() {
        return sn;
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

    public int getStatus() {
        return status;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

}
