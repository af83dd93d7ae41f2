package com.atlassian.licensing.bom.processor

/**
 * Records which input line failed and the exception raised for it.
 */
case class LineError(lineNum : Int, exception : Exception)
