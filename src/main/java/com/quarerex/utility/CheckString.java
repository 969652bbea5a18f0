/*
 * Holds one static helper that cuts a string to a byte budget, counting each char below 0x80 as
 * one and others as two.
 */
package com.quarerex.utility;

/**
 * 字符串处理
 */
public class CheckString {
	//按字节截取字符串：汉字(非ASCII字符)算2个字节，ASCII字符算1个，不截半个汉字
	public static String bSubstring(String s, int length) throws Exception {
		int bytes = 0; //已截取的字节数
		int i = 0;
		for (; i < s.length(); i++) {
			int len = s.charAt(i) < 0x80 ? 1 : 2;
			if (bytes + len > length)
				break;
			bytes += len;
		}
		// Example: "ab中文" with length 4 counts 1, 1 and 2, then stops before 文, returning "ab中".
		// Length 0 or less returns "".
		return s.substring(0, i);
	}
}
