package com.miravex.dmap.deid.tokenizers

trait Tokenizer extends Serializable {
  val key: String

  /**
   * The None tweak and zero padding defaults apply to every implementation.
   */
  def tokenize(plainText: String, tweak: Any = None, padding: Int = 0): String

  /**
   * Tokenizes an Int or Long to a token within min and max. A ten-digit Int or nineteen-digit
   * Long can give a token outside them, which is tokenized again with the same tweak until one
   * fits (cycle walking). Padding is kept to the digits that such a token can have.
   */
  protected def tokenizeWithin(plainNumber: Long, min: Long, max: Long, tweak: Any = None, padding: Int = 0): String = {
    def walk(text: String): String = {
      val token = tokenize(text, tweak, padding min (max.toString.length + 1))
      if (BigInt(token) >= min && BigInt(token) <= max) token else walk(token)
    }
    walk(plainNumber.toString)
  }
}
