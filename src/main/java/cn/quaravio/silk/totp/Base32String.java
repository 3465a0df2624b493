/*
 * Holds one symbol alphabet plus lookups the constructor precomputes from it: the symbol
 * characters, bits per symbol and a character-to-position map. The shared instance uses 32
 * symbols, and cloning always throws.
 */
package cn.quaravio.silk.totp;

import java.util.HashMap;

public class Base32String {

  private static final Base32String STANDARD = new Base32String("ABCDEFGHIJKLMNOPQRSTUVWXYZ234567");

  public static class DecodingException extends Exception
  {
    public DecodingException(String message)
    {
      super(message);
    }
  }

  private String alphabet;
  private char[] alphabetChars;
  private int lastIndex;
  private int bitsPerSymbol;
  private HashMap<Character, Integer> symbolIndex;
 
  protected Base32String(String alphabet)
  {
    this.alphabet = alphabet;
    alphabetChars = this.alphabet.toCharArray();
    lastIndex = alphabetChars.length - 1;
    // Gives log2 of the length only when the alphabet length is a power of two; 32 symbols give 5.
    bitsPerSymbol = Integer.numberOfTrailingZeros(alphabetChars.length);
    symbolIndex = new HashMap<Character, Integer>();

    for (int i = 0; i < alphabetChars.length; i++) {
      symbolIndex.put(alphabetChars[i], i);
    }
  }

  @Override
  public Object clone() throws CloneNotSupportedException
  {
    throw new CloneNotSupportedException();
  }
}
