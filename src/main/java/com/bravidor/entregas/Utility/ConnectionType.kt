/*
 * Defines a closed set of three connection kinds: Wifi, Mobile and Unknown.
 */
package com.bravidor.entregas.Utility

enum class ConnectionType {
    Wifi,
    Mobile,
    Unknown
}
