/*
 * Collects bytes appended in any number of calls into one growing array and returns a copy of what
 * has been written so far. Every public method is synchronized, so the private helpers they call
 * run under the same lock. mOffset counts the bytes written. release drops the array, and the next
 * call that runs check allocates a fresh default-size one through reset.
 */
package com.zm.aee;

/**
 * 线程安全的不定长byte缓存池
 */
public class ByteCache {

	private static final int DEFAULT_CACHE_LENGTH = 1024 * 100;// 默认缓存大小

	private byte[] mCache = null;

	private int mOffset = 0;

	private ByteCache() {
		mCache = new byte[DEFAULT_CACHE_LENGTH];
	}

	private void check() {
		if (mCache == null) {
			reset();
		}
	}

	/**
	 * 扩充缓存大小，保证可以再存放addLen个字节；
	 */
	private void expandBuffer(int addLen) {
		// The array grows to the smallest whole multiple of its current length that fits; e.g.
		// 102400 bytes with 100000 used and 5000 more needed gives 204800.
		int len = mCache == null || mCache.length == 0 ? DEFAULT_CACHE_LENGTH
				: mCache.length;
		if (mOffset + addLen > len) {
			int capacityInc = 1;
			while (capacityInc * len < mOffset + addLen) {
				capacityInc++;
			}
			int newCapcaity = capacityInc * len;
			byte[] data = new byte[newCapcaity];
			if (mCache != null && mCache.length > 0) {
				System.arraycopy(mCache, 0, data, 0, mOffset);
			}
			mCache = data;
		} else if (mCache == null || mCache.length == 0) {
			mCache = new byte[len];
		}
	}

	/**
	 * 创建实例
	 */
	public static ByteCache newInstance() {
		return new ByteCache();
	}

	/**
	 * 追加单字节
	 */
	public synchronized ByteCache append(byte b) {
		check();
		expandBuffer(1);
		mCache[mOffset] = b;
		mOffset++;
		return this;
	}

	/**
	 * 追加
	 */
	public synchronized ByteCache append(byte[] value) {
		check();
		if (value == null || value.length <= 0) {
			return this;
		}
		expandBuffer(value.length);
		System.arraycopy(value, 0, mCache, mOffset, value.length);
		mOffset += value.length;
		return this;
	}

	/**
	 * 追加
	 */
	public synchronized ByteCache append(byte[] value, int offset, int len) {
		check();
		if (value == null || offset < 0 || len == 0
				|| offset + len > value.length) {
			return this;
		}
		expandBuffer(len);
		System.arraycopy(value, offset, mCache, mOffset, len);
		mOffset += len;
		return this;
	}

	/**
	 * 获取实际数组
	 */
	public synchronized byte[] getCache() {
		check();
		byte[] cache = null;
		// The copy holds only the written bytes, so later appends don't change it.
		if (mOffset == 0) {
			cache = new byte[0];
		} else {
			cache = new byte[mOffset];
			System.arraycopy(mCache, 0, cache, 0, mOffset);
		}
		return cache;
	}

	/**
	 * 获取长度
	 */
	public synchronized int length() {
		return mOffset;
	}

	/**
	 * 释放缓存
	 */
	public synchronized void release() {
		mCache = null;
		mOffset = 0;
	}

	/**
	 * 重置
	 */
	public synchronized void reset() {
		if (mCache == null) {
			mCache = new byte[DEFAULT_CACHE_LENGTH];
		}
		mOffset = 0;
	}
}
