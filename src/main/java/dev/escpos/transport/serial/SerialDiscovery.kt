/*
 * Declares, for each platform to supply, serial discovery availability and the found ports.
 */
package dev.escpos.transport.serial

import dev.escpos.transport.api.TransportAvailability

public expect val serialDiscoveryAvailability: TransportAvailability

public expect fun serialPorts(): List<SerialPortInfo>
