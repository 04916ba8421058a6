/*
 * Tokenizes only upper case letters, keeping other characters at their positions.
 */
package com.miravex.dmap.deid.tokenizers

import com.miravex.dmap.deid.tokenizers.alphabet.UpperCaseAlphabet

class UpperCaseTokenizer(val key: String) extends GenericTokenizer(key) {
  override val alphabet = new UpperCaseAlphabet
}
