/*
 * Defines the tagged binary encoding shared with the server: every value is an int type tag
 * followed by its payload, with tag 1 standing for null and tag 200 ending a request. The writers
 * emit a tag and a payload; the readers check the tag and, when it differs, return false, 0 or
 * null without reading any payload. It also holds the result a subclass decodes from a response in
 * code, rows and longValues.
 */
package gogo.gogomusic.common;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;

/** * 网络协议包的数据定义 */
public abstract class Protocol {
	
	/**
	 * Hashes the text's platform-default-charset bytes and returns the digest as 32 lowercase hex
	 * characters, or null when hashing fails.
	 */
	public static String md5(String text){
		try {
			MessageDigest md=MessageDigest.getInstance("MD5");
			md.update(text.getBytes());
			return Protocol.toHex(md.digest());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private static final char[] HEX_DIGITS = new char[] {
		 '0', '1', '2', '3' , '4', '5', '6', '7',
		 '8', '9', 'a', 'b' , 'c', 'd', 'e', 'f' 
		};
	
	private static String toHex(byte[] src){
		StringBuilder dest=new StringBuilder(src.length*2);
		for(int i=0;i<src.length;i++){
			// High nibble first, so byte 0xA3 becomes "a3": (0xA3 & 0xf0) >>> 4 is 10, giving 'a',
			// and 0x03 gives '3'.
			dest.append(HEX_DIGITS[(src[i]&0xf0)>>>4]);
			dest.append(HEX_DIGITS[src[i]&0x0f]);
		}
		return dest.toString();
	}
	
	/**
	 * Set by a subclass to the tag of the payload it decoded.
	 */
	private int code;

	/** * 写一个代表结束数据输入输出的结束包，并关闭输出流。 * @param output */
	public static final void writeEnd(DataOutputStream output) throws IOException {
 // The stream is closed even when writing the end tag fails.
 try {
        output.writeInt(200);
 } finally {
        output.close();
 }
	}

	public static final void writeIntValue(DataOutputStream outputstream, int value) throws IOException {
 outputstream.writeInt(3);
 outputstream.writeInt(value);
	}

	// type tag 1 marks a null value
	public static final void writeString(DataOutputStream outputstream, String s) throws IOException {
 if (s == null) {
        outputstream.writeInt(1);
} else {
        outputstream.writeInt(7);
        outputstream.writeUTF(s);
}

	}

	public static final void writeBytes(DataOutputStream outputstream, byte[] data) throws IOException {
 if (data == null) {
        outputstream.writeInt(1);
} else {
        outputstream.writeInt(26);
        outputstream.writeInt(data.length);
        outputstream.write(data);
}
	}

	public static final void writeIntArray(DataOutputStream outputstream, int[] value) throws IOException {
 if (value == null) {
        outputstream.writeInt(1);
} else {
        outputstream.writeInt(20);
        int len = value.length;
        outputstream.writeInt(len);
        for (int i = 0; i < len; i++) {
        outputstream.writeInt(value[i]);
}
}
	}

	public static final void writeLongArray(DataOutputStream outputstream, long[] value) throws IOException {
 if (value == null) {
        outputstream.writeInt(1);
} else {
        outputstream.writeInt(23);
        int len = value.length;
        outputstream.writeInt(len);
        for (int i = 0; i < len; i++) {
        outputstream.writeLong(value[i]);
}
}
	}

	/**
	 * writeUTF cannot write a null element, which is why sendStrings replaces nulls before calling
	 * this.
	 */
	public static final void writeStringArray(DataOutputStream outputstream, String[] value) throws IOException {
 if (value == null) {
        outputstream.writeInt(1);
} else {
        outputstream.writeInt(25);
        int len = value.length;
        outputstream.writeInt(len);
        for (int i = 0; i < len; i++) {
        outputstream.writeUTF(value[i]);
}
}
	}

	public static final boolean readBoolean(DataInputStream input) throws IOException {
 int type = input.readInt();
 if (type == 2) {
        return input.readBoolean();
}
 return false;
	}

	public static final int readIntValue(DataInputStream input) throws IOException {
 int type = input.readInt();
 if (type == 3) {
        return input.readInt();
}

 return 0;

	}

	public static final void writeIntQuietly(DataOutputStream outputstream, int itemValue) {
 try {
        outputstream.writeInt(itemValue);
} catch (IOException e) {
        e.printStackTrace();
}
	}

	/**
	 * Codes 501 through 998 count as errors; 500 and 999 themselves do not.
	 */
	public static final boolean isErrorCode(int command) {
 return command > 500 && command < 999;
	}

	public static final long[] readLongArray(DataInputStream in) throws IOException {
 int type = in.readInt();
 if (type == 23) {
        int len = readLength(in);
        // Capacity starts at no more than 64 and doubles up to len as elements arrive, so a large
        // declared length is not allocated before its data is read; with len 200 it grows 64, 128,
        // then 200, ending with exactly len elements.
        long[] rt = new long[Math.min(len, 64)];
        for (int i = 0; i < len; i++) {
        if (i == rt.length) {
                rt = Arrays.copyOf(rt, (int) Math.min((long) len, rt.length * 2L));
        }
        rt[i] = in.readLong();
}
        return rt;
}
 return null;

	}

	public static final String[] readStringArray(DataInputStream in) throws IOException {
 int type = in.readInt();
 if (type == 25) {
        int len = readLength(in);
        ArrayList<String> rt = new ArrayList<String>(Math.min(len, 64));
        for (int i = 0; i < len; i++) {
        rt.add(in.readUTF());
}
        return rt.toArray(new String[rt.size()]);
}
 return null;
	}

	private static int readLength(DataInputStream in) throws IOException {
 int len = in.readInt();
 // A negative length is rejected as corrupt input before it reaches array or list allocation.
 if (len < 0) {
        throw new IOException("invalid array length: " + len);
 }
 return len;
	}

	public static final ArrayList<String[]> readStringRows(DataInputStream in) throws IOException {
 int type = in.readInt();
 if (type == 100) {
        // A negative row count yields an empty list, and a row whose tag is not 25 is stored as
        // null.
        int len = in.readInt();
        ArrayList<String[]> rt = new ArrayList<String[]>();
        for (int i = 0; i < len; i++) {
        rt.add(readStringArray(in));
}
        return rt;
}
 return null;
	}

	public static final int readIntQuietly(DataInputStream input) {
 try {
        // A read failure gives 0, which callers compare with the expected version and so treat as
        // a mismatch.
        return input.readInt();
} catch (IOException e) {
        e.printStackTrace();
}
 return 0;
	}

	public int getCode() {
 return code;
	}

	/** * @param code the code to set */
	public void setCode(final int code) {
 this.code = code;
	}
	
	public ArrayList<String[]> rows;
	public long[] longValues;
}
