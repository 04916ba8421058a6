package com.miravex.dmap.deid.tokenizers

trait Tokenizer extends Serializable {
  val key: String

  /**
   * The None tweak and zero padding defaults apply to every implementation.
   */
  def tokenize(plainText: String, tweak: Any = None, padding: Int = 0): String
}
