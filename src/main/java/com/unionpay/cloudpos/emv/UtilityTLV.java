/*
 * Builds and parses flat TLV byte records. addTlvData appends one record (a two-byte tag, a length
 * prefix, then the value) to existing data. getTlvData walks the records in order and returns the
 * value of the first record whose tag matches. Both use the same length rule: lengths up to 127
 * take one byte, and longer lengths take a 0x80|count byte followed by big-endian bytes from
 * getLenBytes, which getLength decodes.
 */
package com.unionpay.cloudpos.emv;

import java.util.Arrays;

class UtilityTLV {
	static byte[] addTlvData(byte[] originalData, byte[] tagData,
			byte[] value) {
		// check tagData
		if (tagData == null || value == null || tagData.length != 2)
			return null;
		// Length prefix
		byte[] newLength = null;
		// For example, a 300-byte value gets {0x01,0x2C} from getLenBytes, so the prefix becomes
		// {0x82,0x01,0x2C}.
		if (value.length > 127) {
			newLength = getLenBytes(value.length);
			byte[] tmpLength = new byte[newLength.length + 1];
			System.arraycopy(newLength, 0, tmpLength, 1, newLength.length);
			tmpLength[0] = (byte) (newLength.length | 0X80);
			newLength = tmpLength;
		} else {
			newLength = new byte[] { (byte) value.length };
		}

		byte[] result = null;
		int start = 0;
		if (originalData == null) {
			result = new byte[tagData.length + newLength.length + value.length];
		} else {
			result = Arrays.copyOf(originalData, originalData.length
					+ tagData.length + newLength.length + value.length);
			start = originalData.length;
		}
		System.arraycopy(tagData, 0, result, start, tagData.length);
		start += tagData.length;
		System.arraycopy(newLength, 0, result, start, newLength.length);
		start += newLength.length;
		System.arraycopy(value, 0, result, start, value.length);
		return result;
	}

	/**
	 * Each pass prepends the low byte, giving big-endian bytes with no leading zero; zero or
	 * negative input returns null.
	 */
	private static byte[] getLenBytes(int data) {
		byte[] result = null;
		int cnt = 0;
		while (data > 0) {
			byte btVal = (byte) (data % 256);
			data = data / 256;
			cnt++;
			byte[] tmp = new byte[cnt];
			if (result != null)
				System.arraycopy(result, 0, tmp, 1, result.length);
			tmp[0] = btVal;
			result = tmp;
		}
		return result;
	}

	/**
	 * Reads the bytes as big-endian unsigned, so {0x01,0x2C} gives 1*256+44 = 300.
	 */
	private static int getLength(byte[] byteLen) {
		int len = 0;
		for (int i = 0; i < byteLen.length; i++) {
			len = len * 256 + (byteLen[i] & 0XFF);
		}
		return len;
	}

	/**
	 * Every tag in data is read with tagData's length, so all tags must share that size; a
	 * truncated record or no match returns null.
	 */
	static byte[] getTlvData(byte[] data, byte[] tagData) {
		byte[] result = null;
		if (data == null || tagData == null || data.length < tagData.length + 1) {
			return null;
		}
		byte[] tlvTemp = new byte[tagData.length];
		for (int start = 0; start < data.length;) {
			if (data.length - start < tagData.length + 1) {
				return null;
			}
			System.arraycopy(data, start, tlvTemp, 0, tagData.length);
			start += tagData.length;
			int len = 0;
			if ((data[start] & 0X80) != 0) {
				int cnt = data[start] & 0X7F;
				start += 1;
				// An int cannot hold more than four length bytes; a four-byte length with its top
				// bit set comes out negative and is rejected below.
				if (cnt > 4 || data.length - start < cnt) {
					return null;
				}
				len = getLength(Arrays.copyOfRange(data, start, start + cnt));
				start += cnt;
			} else {
				// Short form with the top bit clear, so the length is 0 to 127.
				len = data[start];
				start += 1;
			}
			if (len < 0 || data.length - start < len) {
				return null;
			}
			if (Arrays.equals(tlvTemp, tagData)) {
				result = Arrays.copyOfRange(data, start, start + len);
				break;
			} else {
				start += len;
			}
		}
		return result;
	}
}
