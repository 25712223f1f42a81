/*
 * Holds a server's address, port and certificate file path, plus an optional SNI server name; each
 * field can be changed through its setter. The copy constructor takes the address, port and
 * certificate path from another instance.
 */
package com.huawei.imsdk;

/**
 * HWMServerInfo
 * 
 */
public class HwMServerInfo {

    private String serverAddress;

    private int port;

    private String certFilePath;

    /**
     * Not a constructor parameter; it stays null until setSniServerName is called.
     */
    private String sniServerName;
    
    /**
     * HWMServerInfo
     * 
     * @param serverAddress
     *            serverAddress
     * @param port
     *            port
     * @param certFilePath
     *            certFilePath
     */
    public HwMServerInfo(String serverAddress, int port, String certFilePath) {
        this.serverAddress = serverAddress;
        this.port = port;
        this.certFilePath = certFilePath;
    }

    /**
     * 
     * HWMServerInfo
     * 
     * @param serverInfo
     *            serverInfo
     */
    public HwMServerInfo(HwMServerInfo serverInfo) {
        this.serverAddress = serverInfo.serverAddress;
        this.port = serverInfo.port;
        this.certFilePath = serverInfo.certFilePath;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getCertFilePath() {
        return certFilePath;
    }

    public void setCertFilePath(String certFilePath) {
        this.certFilePath = certFilePath;
    }

    public String getSniServerName() {
        return sniServerName;
    }

    public void setSniServerName(String sniServerName) {
        this.sniServerName = sniServerName;
    }

}
