/*
 * Logs an uncaught exception, writes its stack trace to a timestamped file under rootDir/crash,
 * then passes it to defaultHandler. context and defaultHandler are public fields set by whoever
 * installs the handler.
 */
package com.evletix.italk.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;

/**
 * 未捕获异常写入崩溃日志，再交给原来的处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static CrashHandler instance;

	public Context context;
	public Thread.UncaughtExceptionHandler defaultHandler;

	public static CrashHandler getInstance() {
		if (instance == null) {
			instance = new CrashHandler();
		}
		return instance;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e("CrashHandler", "uncaught exception in " + thread.getName(), ex);
		File dir = new File(AppConfig.rootDir, "crash");
		dir.mkdirs();
		try {
			PrintWriter writer = new PrintWriter(new FileWriter(new File(dir,
					DateUtil.format("yyyyMMddHHmmss", new Date()) + ".log")));
			ex.printStackTrace(writer);
			writer.close();
		} catch (Exception e) {
			Log.e("CrashHandler", "crash log not written", e);
		}
		// 应用重建时（同一进程内再次 onCreate）读到的原处理器可能就是自己
		if (defaultHandler != null && defaultHandler != this) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}
}
