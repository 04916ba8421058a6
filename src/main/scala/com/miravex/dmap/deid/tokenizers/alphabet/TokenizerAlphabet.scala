/*
 * Supplies the character set and radix for format-preserving encryption. It also splits a string
 * into characters inside and outside that set and rebuilds it afterwards.
 * getMapOfInvalidCharacters records each outside character by its position,
 * removeInvalidCharacters keeps only the inside ones, and addCharactersAtIndices puts the recorded
 * characters back where they were.
 */
package com.miravex.dmap.deid.tokenizers.alphabet

import com.idealista.fpe.config.Alphabet

abstract class TokenizerAlphabet extends Alphabet with Serializable {

  val CHARACTERS: Array[Char]

  override def availableCharacters():  Array[Char] = CHARACTERS

  override def radix(): Integer = CHARACTERS.length

  def availableCharactersAsString: String = availableCharacters mkString

  def getMapOfInvalidCharacters(string: String): Map[Int, String] =
    s"[^$availableCharactersAsString]".r.findAllMatchIn(string).map(c => c.start -> c.toString).toMap

  def getIndicesOfAvailableCharacters(string: String): Seq[Int] =
    s"[$availableCharactersAsString]".r.findAllMatchIn(string).map(c => c.start).toSeq

  def removeInvalidCharacters(string: String): String =
    s"[$availableCharactersAsString]+".r.findAllMatchIn(string) mkString

  /**
   * Map keys are positions in the rebuilt string, and offset counts the insertions made so far.
   * For example, "abc" with {1 -> "-"} loops over i = 0..3 and gives a, then -, then chars(1) = b,
   * then chars(2) = c, so the result is "a-bc".
   */
  def addCharactersAtIndices(string: String, charactersMap: Map[Int, String]): String = {
    val chars = string.toCharArray
    val builder: StringBuilder = new StringBuilder(chars.length + charactersMap.size)
    var offset = 0

    for (i <- 0 to chars.length + charactersMap.size - 1) {
      if (charactersMap contains i) {
        builder.append(charactersMap(i))
        offset += 1
      }
      else
        builder.append(chars(i - offset))
    }
    builder.toString
  }
}
