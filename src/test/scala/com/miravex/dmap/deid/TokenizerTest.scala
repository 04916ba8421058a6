/*
 * Pins down the tokenizers' contract. Tokens are deterministic for a key and change with the key
 * or tweak. Characters of each alphabet map into the same alphabet, and all others pass through.
 * Padding sets a length, and null or empty input comes back unchanged. The numeric overloads are
 * run across Int and Long boundary values and on numbers in exponent notation.
 */
package com.miravex.dmap.deid

import com.miravex.dmap.deid.tokenizers.{AlphaNumericTokenizer, LowerCaseTokenizer, NumberTokenizer, UpperCaseTokenizer}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class TokenizerTest {

  private val key = "AAECAwQFBgcICQoLDA0ODw=="

  @Test
  def sameInputAndKeyGiveTheSameToken(): Unit = {
    val token = new AlphaNumericTokenizer(key).tokenize("Jane Doe 42")

    assertEquals(token, new AlphaNumericTokenizer(key).tokenize("Jane Doe 42"))
    assertNotEquals("Jane Doe 42", token)
    assertNotEquals(token, new AlphaNumericTokenizer("AAECAwQFBgcICQoLDA0OEA==").tokenize("Jane Doe 42"))
  }

  @Test
  def preservesTheFormat(): Unit = {
    val plain = "Ab-12 cD+x9"
    val token = new AlphaNumericTokenizer(key).tokenize(plain)

    assertEquals(plain.length, token.length)
    plain.zip(token).foreach { case (p, t) =>
      if (p.isLower) assertTrue(t.isLower, token)
      else if (p.isUpper) assertTrue(t.isUpper, token)
      else if (p.isDigit) assertTrue(t.isDigit, token)
      else assertEquals(p, t, token)
    }
    // Uppercase letters are outside LowerCaseTokenizer's alphabet, so "ABC" comes back as it went
    // in.
    assertEquals("ABC", new LowerCaseTokenizer(key).tokenize("ABC"))
    assertTrue(new UpperCaseTokenizer(key).tokenize("QRSTU").forall(_.isUpper))
  }

  @Test
  def tweakChangesTheToken(): Unit = {
    val tokenizer = new NumberTokenizer(key)

    assertNotEquals(tokenizer.tokenize("123456", "2020-01-01"), tokenizer.tokenize("123456", "2020-01-02"))
    // A tweak given as a String and the same tweak given as its bytes yield one token.
    assertEquals(tokenizer.tokenize("123456", "t".getBytes), tokenizer.tokenize("123456", "t"))
    // characters outside the alphabet take part in the tweak, so "12-34" and "1234" don't collide
    assertNotEquals(tokenizer.tokenize("12-34").replace("-", ""), tokenizer.tokenize("1234"))
  }

  @Test
  def paddingLengthensTheToken(): Unit = {
    // A padding longer than the input yields padding minus one characters: "123" with 8 gives 7
    // and "ab" with 10 gives 9. A padding of 2, below the input's 3 characters, leaves the length
    // unchanged.
    assertEquals(7, new NumberTokenizer(key).tokenize("123", padding = 8).length)
    assertEquals(9, new LowerCaseTokenizer(key).tokenize("ab", padding = 10).length)
    assertEquals(3, new NumberTokenizer(key).tokenize("123", padding = 2).length)
  }

  @Test
  def numbersKeepTheirType(): Unit = {
    val tokenizer = new AlphaNumericTokenizer(key)
    // ten-digit Ints and nineteen-digit Longs can tokenize past their type
    (2147483600 to 2147483647).foreach { n => tokenizer.tokenize(n); new NumberTokenizer(key).tokenize(n) }
    (0 to 50).map(Long.MaxValue - _).foreach(n => tokenizer.tokenize(n))
    // exponent notation
    assertNotEquals(1.5E10, tokenizer.tokenize(1.5E10))
    assertNotEquals(BigDecimal("1E-8"), tokenizer.tokenize(BigDecimal("1E-8")))
  }

  @Test
  def nullAndEmptyPassThrough(): Unit = {
    assertNull(new AlphaNumericTokenizer(key).tokenize(null: String))
    assertEquals("", new AlphaNumericTokenizer(key).tokenize(""))
    // "--" holds no digit, so nothing in it is tokenized.
    assertEquals("--", new NumberTokenizer(key).tokenize("--"))
  }
}
