/*
 * Supplies the 26 lowercase ASCII letters, in order, as a tokenizer alphabet.
 */
package com.miravex.dmap.deid.tokenizers.alphabet

class LowerCaseAlphabet extends TokenizerAlphabet {
  override val CHARACTERS: Array[Char] = ('a' to 'z').toArray
}
