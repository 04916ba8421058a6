/*
 * Supplies the ten decimal digits, in order, as a tokenizer alphabet.
 */
package com.miravex.dmap.deid.tokenizers.alphabet

class NumberAlphabet extends TokenizerAlphabet {
  override val CHARACTERS: Array[Char] = ('0' to '9').toArray
}
