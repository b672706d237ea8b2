/*
 * Enumerates two result codes, each constructed with its four-digit text.
 */
package com.bravidor.entregas.Networking

enum class Codes(string: String) {
    C0001("0001"),
    C0002("0002")
}
