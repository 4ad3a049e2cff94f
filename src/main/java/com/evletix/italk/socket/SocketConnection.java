package com.evletix.italk.socket;

import android.content.Context;
import android.content.Intent;

import com.evletix.italk.util.AppConfig;
import com.evletix.italk.util.LogUtil;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

/**
 * 到 AppConfig.serverHost:socketPort 的长连接。按开头的 u16 总长切帧，每帧交给
 * SocketPacketParser；发出的消息由 MessageEncoder 编码。连上后先发上线请求，再广播
 * CONNECT_SUCCESS；连不上广播 CONNECT_FAIL，断开（出错时关掉连接）广播 DISCONNECT。
 */
public final class SocketConnection {
	public static SocketConnection connection;

	private static final EventLoopGroup group = new NioEventLoopGroup(1,
			new DefaultThreadFactory("italk-socket", true));

	private final Context context;
	private volatile Channel channel;
	/**
	 * 主动关掉的连接：断开后不再重连
	 */
	public boolean closed;
	/**
	 * 断开后 5 秒自己重连；由 SocketMessageReceiver 管重连时关掉它
	 */
	public boolean autoReconnect = true;

	private SocketConnection(Context context) {
		this.context = context;
	}

	public static synchronized SocketConnection getInstance(Context context) {
		if (connection == null) {
			connection = new SocketConnection(context.getApplicationContext());
		}
		return connection;
	}

	public synchronized void connect() {
		if (channel != null) {
			return;
		}
		// 在主线程先建好解析器的 Handler
		SocketPacketParser.initUiHandler();
		Bootstrap bootstrap = new Bootstrap().group(group).channel(NioSocketChannel.class)
				.handler(new ChannelInitializer<SocketChannel>() {
					@Override
					protected void initChannel(SocketChannel ch) {
						ch.pipeline().addLast(new LengthFieldBasedFrameDecoder(65535, 0, 2, -2, 0),
								new FrameHandler(), new MessageEncoder());
					}
				});
		LogUtil.log("italk", "connect " + AppConfig.serverHost + ":" + AppConfig.socketPort);
		ChannelFuture future = bootstrap.connect(AppConfig.serverHost, AppConfig.socketPort);
		channel = future.channel();
		future.addListener(new ChannelFutureListener() {
			@Override
			public void operationComplete(ChannelFuture f) {
				if (!f.isSuccess() && f.channel() == channel) {
					channel = null;
					broadcast("CONNECT_FAIL");
					scheduleReconnect();
				}
			}
		});
	}

	/**
	 * 关掉当前连接；它的断开不再广播
	 */
	public synchronized void disconnect() {
		Channel ch = channel;
		channel = null;
		if (ch != null) {
			ch.close();
		}
	}

	public boolean isConnected() {
		Channel ch = channel;
		return ch != null && ch.isActive();
	}

	public void send(ITalkNetBaseStruct.BaseMessage message) {
		Channel ch = channel;
		if (ch != null && ch.isActive()) {
			ch.writeAndFlush(message);
		}
	}

	private void broadcast(String action) {
		Intent intent = new Intent(action);
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}

	private void scheduleReconnect() {
		if (autoReconnect && !closed) {
			group.schedule(new Runnable() {
				@Override
				public void run() {
					if (!closed) {
						connect();
					}
				}
			}, 5, TimeUnit.SECONDS);
		}
	}

	private final class FrameHandler extends SimpleChannelInboundHandler<ByteBuf> {
		@Override
		public void channelActive(ChannelHandlerContext ctx) {
			ctx.writeAndFlush(new ITalkNetBaseStruct.PresenceReq());
			broadcast("CONNECT_SUCCESS");
		}

		@Override
		protected void channelRead0(ChannelHandlerContext ctx, ByteBuf frame) {
			byte[] data = new byte[frame.readableBytes()];
			frame.readBytes(data);
			SocketPacketParser.parseSocketPackage(ByteBuffer.wrap(data));
		}

		@Override
		public void channelInactive(ChannelHandlerContext ctx) {
			synchronized (SocketConnection.this) {
				if (ctx.channel() != channel) {
					return;
				}
				channel = null;
			}
			broadcast("DISCONNECT");
			scheduleReconnect();
		}

		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
			LogUtil.log("italk", "socket " + cause);
			ctx.close();
		}
	}
}
