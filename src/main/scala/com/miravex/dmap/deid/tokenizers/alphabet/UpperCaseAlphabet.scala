/*
 * Supplies the 26 uppercase ASCII letters, in order, as a tokenizer alphabet.
 */
package com.miravex.dmap.deid.tokenizers.alphabet

class UpperCaseAlphabet extends TokenizerAlphabet {
  override val CHARACTERS: Array[Char] = ('A' to 'Z').toArray
}
