/*
 * Computes SHA-1 over a whole in-memory byte array, returning 20 raw bytes or 40 uppercase hex
 * characters. computeHash resets the five-word state and pads the message to a multiple of 64
 * bytes. It then loads each 64-byte block into words and calls processBlock, which expands the
 * block to 80 words and runs the four 20-round stages. hashState and words are instance fields
 * reused by every call, so one instance must not hash on two threads at once.
 */
package com.jalrevex.ring.scc.android;

public class Sha1Digest{
	 
	  /**
	   * Copied into hashState at the start of every hash.
	   */
	  private final int[] initialHash = {
	      0x67452301,
	      0xEFCDAB89,
	      0x98BADCFE,
	      0x10325476,
	      0xC3D2E1F0
	    };
	 
	  private int[] hashState = new int[5];
	 
	  /**
	   * computeHash fills entries 0-15, and processBlock derives 16-79 and then clears all 80.
	   */
	  private int[] words = new int[80];
	 
	  /**
	   * Meant for shifts 1..31; the unsigned shift brings in zeros so the top bits reappear at the
	   * bottom.
	   */
	  private int rotateLeft(int n, int shift) {
	    return (n << shift) | (n >>> (32 - shift));
	  }
	 
	  private int choose(int x, int y, int z) {
	    return (x & y) | ((~x) & z);
	  }
	 
	  private int majority(int x, int y, int z) {
	    return (x & y) | (x & z) | (y & z);
	  }
	 
	  private int parity(int x, int y, int z) {
	    return x ^ y ^ z;
	  }
	 
	  /**
	   * Masking with 0xFF stops negative bytes from sign-extending; bytes 0x80,0,0,1 give
	   * 0x80000001.
	   */
	  private int readWordBigEndian(byte[] bytes, int start) {
	    int result;
	    result = (bytes[start] & 0xFF) << 24;
	    result |= (bytes[start + 1] & 0xFF) << 16;
	    result |= (bytes[start + 2] & 0xFF) << 8;
	    result |= (bytes[start + 3] & 0xFF);
	 
	    return result;
	  }
	 
	  private void writeWordBigEndian(int n, byte[] target, int offset) {
	    target[offset] = (byte) (n >>> 24);
	    target[offset + 1] = (byte) (n >>> 16);
	    target[offset + 2] = (byte) (n >>> 8);
	    target[offset + 3] = (byte) (n);
	  }
	 
	  /**
	   * The unsigned shift plus mask picks the high nibble even for negative bytes, so -1 prints
	   * as FF.
	   */
	  private static String toHexPair(byte value) {
	    char[] oct = "0123456789ABCDEF".toCharArray();
	    return new String(new char[]{oct[(value >>> 4) & 0xF], oct[value & 0xF]});
	  }
	 
	  private static String toHexString(byte[] bytes) {
	    String result = "";
	    for (int i = 0; i < bytes.length; i++) {
	      result += (toHexPair(bytes[i]));
	    }
	 
	    return result;
	  }
	 
	  /**
	   * For 3 bytes, chunkLength 3 gives 64: 0x80 goes at index 3, zeros at 4..55, and the bit
	   * length 24 at 56..63. For 60 bytes, the 0x80 and 8 length bytes no longer fit, so the
	   * result is 128. Empty input gives 64.
	   */
	  private byte[] padMessage(byte[] message) {
	    int originalLength = message.length;
	    int chunkLength = originalLength % 64;
	 
	    int spaceNeeded;
	 
	    if (chunkLength < 56) {
	      spaceNeeded = originalLength;
	      spaceNeeded -= chunkLength;
	      spaceNeeded += 64;
	    } else if (chunkLength == 56) {
	      spaceNeeded = originalLength + 8;
	      spaceNeeded += 64;
	    } else {
	      spaceNeeded = originalLength;
	      spaceNeeded -= chunkLength;
	      spaceNeeded += 64;
	      spaceNeeded += 64;
	    }
	 
	    byte[] result = new byte[spaceNeeded];
	    System.arraycopy(message, 0, result, 0, message.length);
	 
	    result[originalLength] = (byte) 0x80;
	 
	    for (int i = originalLength + 1; i <= spaceNeeded - 9; i++) {
	      result[i] = 0;
	    }
	 
	    // message length in bits, big endian, in the last 8 bytes
	    long l = ((long) originalLength) * 8;
	    byte b1 = (byte) (l & 0xFF);
	    byte b2 = (byte) ((l >> 8) & 0xFF);
	    result[result.length - 1] = b1;
	    result[result.length - 2] = b2;
	    result[result.length - 3] = (byte) ((l >> 16) & 0xFF);
	    result[result.length - 4] = (byte) ((l >> 24) & 0xFF);
	    result[result.length - 5] = (byte) ((l >> 32) & 0xFF);
	    result[result.length - 6] = (byte) ((l >> 40) & 0xFF);
	    result[result.length - 7] = (byte) ((l >> 48) & 0xFF);
	    result[result.length - 8] = (byte) ((l >> 56) & 0xFF);
	 
	    return result;
	  }
	 
	  private void processBlock() {
	    // Each new word is the XOR of four earlier words rotated left by 1, so words 0-15 must be
	    // loaded before this runs.
	    for (int i = 16; i <= 79; i++) {
	      words[i] = words[i - 3] ^ words[i - 8] ^ words[i - 14] ^ words[i - 16];
	      words[i] = rotateLeft(words[i], 1);
	    }
	 
	    // Working variables a..e live in temp[0..4]; hashState changes only after all 80 rounds.
	    int[] temp = new int[5];
	    for (int i = 0; i < 5; i++) {
	      temp[i] = hashState[i];
	    }
	 
	    // Rounds 0-19 use choose, 20-39 and 60-79 use parity, and 40-59 use majority, each stage
	    // with its own constant.
	    for (int i = 0; i <= 19; i++) {
	      int f = choose(temp[1], temp[2], temp[3]);
	      int k = 0x5A827999;
	      // int addition wraps modulo 2^32, which is the arithmetic SHA-1 needs.
	      int t = rotateLeft(temp[0], 5) + f + temp[4] + words[i] + k;
	      temp[4] = temp[3];
	      temp[3] = temp[2];
	      temp[2] = rotateLeft(temp[1], 30);
	      temp[1] = temp[0];
	      temp[0] = t;
	    }
	 
	    for (int i = 20; i <= 39; i++) {
	      int f = parity(temp[1], temp[2], temp[3]);
	      int k = 0x6ED9EBA1;
	      int t = rotateLeft(temp[0], 5) + f + temp[4] + words[i] + k;
	      temp[4] = temp[3];
	      temp[3] = temp[2];
	      temp[2] = rotateLeft(temp[1], 30);
	      temp[1] = temp[0];
	      temp[0] = t;
	    }
	 
	    for (int i = 40; i <= 59; i++) {
	      int f = majority(temp[1], temp[2], temp[3]);
	      int k = 0x8F1BBCDC;
	      int t = rotateLeft(temp[0], 5) + f + temp[4] + words[i] + k;
	      temp[4] = temp[3];
	      temp[3] = temp[2];
	      temp[2] = rotateLeft(temp[1], 30);
	      temp[1] = temp[0];
	      temp[0] = t;
	    }
	 
	    for (int i = 60; i <= 79; i++) {
	      int f = parity(temp[1], temp[2], temp[3]);
	      int k = 0xCA62C1D6;
	      int t = rotateLeft(temp[0], 5) + f + temp[4] + words[i] + k;
	      temp[4] = temp[3];
	      temp[3] = temp[2];
	      temp[2] = rotateLeft(temp[1], 30);
	      temp[1] = temp[0];
	      temp[0] = t;
	    }
	 
	    // Adds this block's result into the running state that the next block starts from.
	    for (int i = 0; i < 5; i++) {
	      hashState[i] += temp[i];
	    }
	 
	    // The next block reloads 0-15 and recomputes 16-79, so clearing here leaves no data behind
	    // between calls.
	    for (int i = 0; i < words.length; i++) {
	      words[i] = 0;
	    }
	  }
	 
	  private int computeHash(byte[] message) {
	    // Restarting from the initial values makes each call independent of earlier ones.
	    System.arraycopy(initialHash, 0, hashState, 0, initialHash.length);
	 
	    byte[] actualMessage = padMessage(message);
	 
	    // Padding guarantees an exact multiple of 64, so no partial block is left over.
	    int chunkCount = actualMessage.length / 64;
	 
	    for (int chunk = 0; chunk < chunkCount; chunk++) {
	      for (int i = 0; i < 16; i++) {
	        words[i] = readWordBigEndian(actualMessage, (chunk * 64) + (i * 4));
	      }
	      processBlock();
	    }
	 
	    return 20;
	  }
	 
	  public byte[] digest(byte[] input) {
	    computeHash(input);
	    // Each of the 5 state words becomes 4 big-endian bytes, giving 20.
	    byte[] result = new byte[20];
	 
	    for (int i = 0; i < hashState.length; i++) {
	      writeWordBigEndian(hashState[i], result, (i * 4));
	    }
	 
	    return result;
	  }
	 
	  public String digestHex(byte[] input) {
	    return toHexString(digest(input));
	  }
}
