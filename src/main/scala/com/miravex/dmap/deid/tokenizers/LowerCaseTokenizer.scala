/*
 * Tokenizes only lower case letters, keeping other characters at their positions.
 */
package com.miravex.dmap.deid.tokenizers

import com.miravex.dmap.deid.tokenizers.alphabet.LowerCaseAlphabet

class LowerCaseTokenizer(val key: String) extends GenericTokenizer(key) {
  override val alphabet = new LowerCaseAlphabet
}
