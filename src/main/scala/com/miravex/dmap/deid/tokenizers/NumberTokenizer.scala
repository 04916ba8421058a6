package com.miravex.dmap.deid.tokenizers

import com.miravex.dmap.deid.tokenizers.alphabet.NumberAlphabet

class NumberTokenizer(val key: String) extends GenericTokenizer(key) {
  override val alphabet = new NumberAlphabet

  /**
   * These overloads take no padding. The '.', '-' and 'E' of a Float or Double string stay in
   * place. A tokenized Int or Long is kept within its type (see tokenizeWithin).
   */
  def tokenize(plainNumber: Int): Int = tokenizeWithin(plainNumber, Int.MinValue, Int.MaxValue).toInt
  def tokenize(plainNumber: Long): Long = tokenizeWithin(plainNumber, Long.MinValue, Long.MaxValue).toLong
  def tokenize(plainNumber: Float): Float = tokenize(plainNumber.toString).toFloat
  def tokenize(plainNumber: Double): Double = tokenize(plainNumber.toString).toDouble

  def tokenize(plainNumber: Int, tweak: Any): Int = tokenizeWithin(plainNumber, Int.MinValue, Int.MaxValue, tweak).toInt
  def tokenize(plainNumber: Long, tweak: Any): Long = tokenizeWithin(plainNumber, Long.MinValue, Long.MaxValue, tweak).toLong
  def tokenize(plainNumber: Float, tweak: Any): Float = tokenize(plainNumber.toString, tweak).toFloat
  def tokenize(plainNumber: Double, tweak: Any): Double = tokenize(plainNumber.toString, tweak).toDouble
}
