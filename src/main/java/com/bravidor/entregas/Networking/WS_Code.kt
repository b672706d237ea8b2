/*
 * Translates server result codes into a Spanish message and a success flag. evaluateCode is a
 * stateless lookup in the companion object: only "0001" yields status true, and every other code,
 * whether unknown or null, yields false with a matching message.
 */
package com.bravidor.entregas.Networking

class WS_Code {

    companion object {
        data class Estatus(val message: String, val status: Boolean)

        /**
         * Evaluates a result code returned by the server
         * @param code Code result
         * @return Message and status corresponding to given code
         */
        fun evaluateCode(code: String?): Estatus {
            if (code != null) {
                when {
                    // Matching is by exact string equality, so "1" or " 0001" falls through to the
                    // unknown-code branch.
                    code == "0001" -> return Estatus("Respuesta Exitosa", true)
                    code == "1001" -> return Estatus("Error en conexión a BD", false)
                    code == "1002" -> return Estatus("Usuario no válido", false)
                    code == "1003" -> return Estatus("Sin Registros", false)
                    code == "1004" -> return Estatus("Error al guardar los datos", false)
                    code == "2001" -> return Estatus("Falta parámetro obligatorio", false)
                    code == "2002" -> return Estatus("Método no válido", false)
                    code == "2003" -> return Estatus("Aplicación no válida", false)
                    code == "2004" -> return Estatus("Token no válido, favor de generar uno nuevo antes de consumir servicio", false)
                    else -> return Estatus("Código desconocido", false)
                }
            }

            return Estatus("Código nulo", false)
        }
    }
}
