package com.syradex.e_shago.data.sync

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client HTTP du cloud : une table d'enregistrements JSON par nom, pour chaque code entreprise.
 * L'adresse (R.string.cloud_url) est fixée au démarrage par EShagoApp.
 */
object CloudApi {

    lateinit var baseUrl: String

    /** Enregistrements de la table modifiés sur le cloud depuis [since] (0 = tous) */
    fun get(codeEntreprise: String, table: String, since: Long = 0): List<JSONObject> {
        val records = JSONArray(request("GET", "$codeEntreprise/$table?since=$since"))
        return (0 until records.length()).map { records.getJSONObject(it) }
    }

    /** Envoie des enregistrements (ajoutés ou remplacés selon leur id) */
    fun post(codeEntreprise: String, table: String, records: List<JSONObject>) {
        request("POST", "$codeEntreprise/$table", JSONArray(records).toString())
    }

    fun delete(codeEntreprise: String, table: String, id: String) {
        request("DELETE", "$codeEntreprise/$table/$id")
    }

    private fun request(method: String, path: String, body: String? = null): String {
        val connection = URL("$baseUrl/api/$path").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 5000
            connection.readTimeout = 10000
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            if (connection.responseCode !in 200..299) {
                throw IOException("HTTP ${connection.responseCode} pour $method $path")
            }
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }
}
