package com.evletix.italk.net;

import com.litesuits.http.listener.HttpListener;

/**
 * JSON 接口的回调：onSuccess 收到的是解析好的 BaseRsp 子类对象，调用方自己强转
 */
public class HttpResponseListener extends HttpListener<Object> {
}
