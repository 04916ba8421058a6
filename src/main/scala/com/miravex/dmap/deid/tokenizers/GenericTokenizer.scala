package com.miravex.dmap.deid.tokenizers

import com.miravex.dmap.deid.tokenizers.alphabet.TokenizerAlphabet
import com.idealista.fpe.builder.FormatPreservingEncryptionBuilder.ff1Implementation
import com.idealista.fpe.config.{GenericDomain, GenericTransformations}
import com.idealista.fpe.FormatPreservingEncryption
import org.apache.commons.lang3.StringUtils

import java.util.Base64

/**
  * Tokenize values given a secret key and an alphabet
  *
  * @param key base64-encoded secret key for the format preserving encryption
  */
abstract class GenericTokenizer(key: String) extends Tokenizer {
  val alphabet: TokenizerAlphabet
  /**
   * This is lazy because alphabet is an abstract val set by the subclass after this constructor
   * runs. An eager val would build the domain from a null alphabet.
   */
  lazy val fpe: FormatPreservingEncryption = buildEncryption()

  def buildEncryption(): FormatPreservingEncryption = {
    val keyBytes = decodeBase64Key(key)
    val textToIntTransformer = new GenericTransformations(alphabet.availableCharacters())
    val intToTextTransformer = new GenericTransformations(alphabet.availableCharacters())
    val domain = new GenericDomain(alphabet, textToIntTransformer, intToTextTransformer)

    ff1Implementation
      .withDomain(domain)
      .withDefaultPseudoRandomFunction(keyBytes)
      .withDefaultLengthRange()
      .build()
  }

  /**
   * Throws IllegalArgumentException if key is not valid Base64.
   */
  def decodeBase64Key(key: String): Array[Byte] = Base64.getDecoder.decode(key)

  // Retains uniqueness of tokens by using invalid characters from the original value in the tweak (which is not encrypted)
  def getModifiedTweak(plainText: String, tweak: Array[Byte]): Array[Byte] = {
    // For "ab-1" with the lower case alphabet, the bytes of "  -1" are appended. "ab" and "ab-1"
    // therefore encrypt under different tweaks. toByte keeps only the low 8 bits of each char.
    tweak ++ alphabet.getIndicesOfAvailableCharacters(plainText) // otherwise, value with invalid removed == value with invalid characters (collision)
      .foldLeft(plainText)((s, i) => s.updated(i, ' ')) // blank out the characters that get encrypted
      .toCharArray
      .map(_.toByte)
  }

  /*
   * tokenize _ such that the same plainText will always return the same ciphertext
   * @param plainText cleartext to tokenize
   *                  characters outside the alphabet are kept at their positions
   *
   * @param tweak tweak for the encryption, given as a byte array or a string
   * @param padding left pads the value before encryption, which lengthens the returned token
   */
  override def tokenize(plainText: String, tweak: Any = None, padding: Int = 0): String = {
    // The None default lands in the last case.
    val tweakBytes: Array[Byte] = tweak match {
      case tweak: Array[Byte] => tweak
      case tweak: String => tweak.toCharArray.map(_.toByte)
      case _ => Array(0.toByte)
    }

    def internalTokenize(plainText: String, tweak: Array[Byte]): String = {
      val plainTextValid = alphabet.removeInvalidCharacters(plainText)
      if (plainTextValid.isEmpty) { // nothing to tokenize, so return original value
        plainText
      } else {
        // This makes the cipher input one character longer than the valid text, so a single valid
        // character still encrypts as two. Dropping the first output character keeps the token the
        // same length as plainTextValid.
        val plainTextPadded0 = alphabet.availableCharacters()(0) + plainTextValid // prefixed with the first alphabet element, removed after encrypt
        val plainTextPadded =
          // Padding includes the prefix. With two valid characters, padding 5 gives a
          // five-character input and a four-character token. A padding at or below the prefixed
          // length has no effect.
          if (padding > 0 && padding > plainTextPadded0.length)
            StringUtils.leftPad(plainTextPadded0, padding, alphabet.availableCharacters()(0))
          else plainTextPadded0

        val cipherText = fpe.encrypt(plainTextPadded, tweak).substring(1) // remove leading zero element
        alphabet.addCharactersAtIndices(cipherText, alphabet.getMapOfInvalidCharacters(plainText))
      }
    }

    // null in gives null out. An empty string returns "" without building the cipher.
    Option(plainText) match {
      case Some(plainTextStr) =>
        if (plainTextStr.nonEmpty) {
          internalTokenize(plainTextStr, getModifiedTweak(plainTextStr, tweakBytes))
        } else ""
      case None => null
    }
  }
}
