package dev.escpos.transport.api

import java.io.IOException

/** Thrown when a transport cannot connect, write or flush. */
public class TransportIOException(message: String, cause: Throwable? = null) : IOException(message, cause)
