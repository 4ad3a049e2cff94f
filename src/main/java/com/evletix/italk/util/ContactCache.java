/*
 * Converts display names to toneless lowercase pinyin and caches each result by its exact source
 * text. The pinyin is stored on each contact so ChatFriendComparator can sort by it. Entries leave
 * the cache only through remove.
 */
package com.evletix.italk.util;

import com.evletix.italk.talk.ChatFriend;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.HashMap;
import java.util.List;

/**
 * 联系人显示名的拼音，用于排序和搜索；算过的名字记在缓存里
 */
public class ContactCache {
	private static final HashMap<String, String> pinyinCache = new HashMap<String, String>();
	/**
	 * Shared by every conversion, and configured in the static block below before any call can use
	 * it.
	 */
	private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

	static {
		FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
	}

	/**
	 * 汉字转成不带声调的小写拼音，其他字符照原样（字母转小写）
	 */
	public static String toPinyin(String text) {
		if (text == null) {
			return "";
		}
		// The lock covers only cache reads and writes. Two threads may convert the same text at
		// once, and both produce the same string.
		synchronized (pinyinCache) {
			String cached = pinyinCache.get(text);
			if (cached != null) {
				return cached;
			}
		}
		StringBuilder sb = new StringBuilder();
		for (char c : text.toCharArray()) {
			String[] pinyins = null;
			try {
				pinyins = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				pinyins = null;
			}
			if (pinyins != null && pinyins.length > 0) {
				// For a character with several readings only the first reading is used.
				sb.append(pinyins[0]);
			} else {
				// pinyin4j returns null for non-Chinese characters, which are kept lowercased, so
				// "Li明" becomes "liming".
				sb.append(Character.toLowerCase(c));
			}
		}
		String pinyin = sb.toString();
		synchronized (pinyinCache) {
			pinyinCache.put(text, pinyin);
		}
		return pinyin;
	}

	/**
	 * 按联系人当前的显示名重算拼音
	 */
	public static void update(ChatFriend friend) {
		friend.setPinYin(toPinyin(friend.getShowName()));
	}

	public static void load(List<? extends ChatFriend> friends) {
		for (ChatFriend friend : friends) {
			update(friend);
		}
	}

	/**
	 * 丢掉联系人显示名的缓存拼音，下次按新名字重算
	 */
	public static void remove(ChatFriend friend) {
		synchronized (pinyinCache) {
			// The cache is keyed by the current show name, so call this before the name changes.
			// The null pinyin then sorts as empty.
			pinyinCache.remove(friend.getShowName());
		}
		friend.setPinYin(null);
	}

	/**
	 * 把原昵称记为备注名，联系人仍以旧名字显示
	 */
	public static void useNameAsMarkName(ChatFriend friend) {
		// update runs after the mark name is set, so the pinyin follows the name shown afterwards.
		friend.setMarkName(friend.getNicName());
		update(friend);
	}
}
