package com.evletix.italk.socket;

/**
 * 手表通讯录页面的标记接口，登记在 WatchSocketManager
 */
public interface SocketCallback {
}
