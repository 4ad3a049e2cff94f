/*
 * Sorts faces by drawable name as text; zero-padded names keep face02 before face10.
 */
package com.evletix.italk.talk;

import java.util.Comparator;

/**
 * 表情按图片名排序，face01、face02……即内置顺序
 */
public class ExpressionComparator implements Comparator<FaceItem> {
	@Override
	public int compare(FaceItem a, FaceItem b) {
		return String.valueOf(a.value).compareTo(String.valueOf(b.value));
	}
}
